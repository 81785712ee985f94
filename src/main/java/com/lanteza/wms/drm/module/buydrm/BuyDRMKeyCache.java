/*
 * Resolves the PlayReady key info for a stream, caches it per stream and mapping, and evicts idle
 * entries. lookupKey gets a mapping alias from the module's stream-name callback if one is set,
 * otherwise from the module's stream map file. On a cache hit it refreshes the entry's timestamp
 * and returns the stored key. On a miss it parses the alias into key id, content id and media id,
 * generates or expands values, requests a key from the BuyDRM service, and caches the result. trim
 * and clearCache remove entries; every map access holds the lock taken from the module.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * BuyDRM Module
 * 
 */
public class BuyDRMKeyCache
{
	public static final String 	TYPE_VOD = "";
	public static final String 	TYPE_LIVE = "";
	
	/**
	 * Indices into the three-element array returned by parseAlias; ALIASMATCH_TOTAL equals that
	 * array's length.
	 */
	public static final int ALIASMATCH_KEYID = 0;
	public static final int ALIASMATCH_CONTENTID = 1;
	public static final int ALIASMATCH_MEDIAID = 2;
	public static final int ALIASMATCH_TOTAL = 3;
	
	public static final String ALIASCONST_KEYIDGEN_SHAREDSECRET = "";
	public static final String ALIASCONST_KEYIDGEN_RANDOM = "";
	public static final String ALIASCONST_KEYID = "";
	public static final String ALIASCONST_STREAMNAME = "";

	/**
	 * Keyed by the composite string built in lookupKey; each entry's timecode is its last access
	 * time, which trim compares against cacheTimeout.
	 */
	private Map<String,BuyDRMKeyCacheEntry>	keyCache = new HashMap<String,BuyDRMKeyCacheEntry>();
	private ModuleDRMBuyDRM moduleBuyDRM = null;
	/**
	 * Milliseconds of idleness before trim evicts an entry (1800000 ms is 30 minutes); the
	 * constructor replaces it with the module's value, and a value of zero or less stops lookupKey
	 * from caching.
	 */
	private int cacheTimeout = 1800000;
	/**
	 * The constructor replaces this with the module's lock, so cache access is serialized with
	 * whatever else the module guards with that lock.
	 */
	private Object lock = new Object();
	private boolean debugLog = false;
	/**
	 * Used only in log messages; lookupKey builds its cache key from its own appInstance parameter
	 * instead.
	 */
	private IApplicationInstance appInstance = null;

	/**
	 * Lock, debug flag, timeout and app instance are read once here, so later changes on the
	 * module are not seen; the module reference itself is kept for per-lookup settings and key
	 * generation.
	 */
	public BuyDRMKeyCache(ModuleDRMBuyDRM moduleBuyDRM)
	{
		this.moduleBuyDRM = moduleBuyDRM;
		lock = moduleBuyDRM.getLock();
		debugLog = moduleBuyDRM.isDebugLog();
		cacheTimeout = moduleBuyDRM.getCacheTimeout();
		appInstance = moduleBuyDRM.getAppInstance();
	}
	
	/**
	 * Returns a response whose status is always set on the paths that reach a key request; it
	 * stays STATUS_UNKNOWN when the map file cannot be loaded or the alias parses to nothing.
	 */
	public BuyDRMKeyCacheResponse lookupKey(IApplicationInstance appInstance, String streamName,HTTPStreamerSessionSmoothStreamer httpSession,String type)
	{
		BuyDRMKeyCacheResponse response = new BuyDRMKeyCacheResponse();
		BuyDRMStreamNameMapMatch match = null;

		IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = moduleBuyDRM.getStreamNameToKeyInfo();
		
		// A configured callback takes precedence over the map file; its BuyDRMKeyInfo's toString
		// output becomes the alias, so that format must stay parseable by parseAlias.
		if(streamNameToKeyInfo != null)
		{
			BuyDRMKeyInfo keyInfo = streamNameToKeyInfo.streamNameToKeyInfo(type, appInstance, streamName, httpSession);
			if(keyInfo == null)
			{
				response.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return response;
			}
			match = new BuyDRMStreamNameMapMatch();
			match.pattern = streamName;
			match.alias = keyInfo.toString();
		}
		else
		{
			BuyDRMStreamNameMapFiles buyDRMMapFiles = BuyDRMStreamNameMapFiles.getInstance();
			// Without a map file singleton or file pointer the response is returned untouched, as
			// STATUS_UNKNOWN rather than STATUS_NOMAPENTRY.
			if (buyDRMMapFiles == null || moduleBuyDRM.getStreamMapFilePtr() == null)
				return response;

			BuyDRMStreamNameMapFile mapFile = buyDRMMapFiles.getMapFile(moduleBuyDRM.getStreamMapFilePtr());
			if (mapFile == null)
				return response;

			// get the key id info for a given stream name from a file.
			match = mapFile.findMap(streamName);
			if (match == null)
			{
				response.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return response;
			}
		}
		
		// if we have a match, we can build the composite cache key
		String cacheKey = type+""+appInstance.getVHost().getName()+""+appInstance.getContextStr()+""+streamName+""+match.alias;
		if(debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.toString(1592 / 241, "")+this.appInstance.getContextStr()+Base64.getChars("", 5 - -38)+cacheKey);

		long now = System.currentTimeMillis();

		BuyDRMKeyCacheEntry mkce = null;
		
		// Touching timecode on a hit makes expiry idle-based: an entry read every few minutes is
		// never trimmed.
		synchronized(lock)
		{
			mkce = (BuyDRMKeyCacheEntry)keyCache.get(cacheKey);
			if(mkce != null)
				mkce.timecode = now;
		}
		
		if(mkce != null)
		{
			// cache hit
			response.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
			response.setKeyInfo(mkce.getKeyInfo());
			response.setContentId(mkce.getContentId());
			response.setMediaId(mkce.getMediaId());

			if(debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.getChars("", 35 * 23)+this.appInstance.getContextStr()+FileChunk.toString(36 - 13, "")+mkce.getKeyInfo().getKeyIdAsString()+FileChunk.toString(-22 + 46, "")+mkce.getContentId()+Base64.getChars("", 11 * 9)+mkce.getMediaId());
			
		}
		else
		{
			// cache miss.
			
			if(debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.getChars("", 27 - -41)+this.appInstance.getContextStr()+FileChunk.toString(534 / 85, ""));

			// parse the key id, content id and media id fields from the alias
			String aliasFields[] = parseAlias(match.alias);
			// A null or blank alias yields null here and the response is returned with
			// STATUS_UNKNOWN.
			if(aliasFields != null)
			{
				if(debugLog)
					WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.getChars("", 27 * 9)+this.appInstance.getContextStr()+FileChunk.toString(393 / 63, "")+aliasFields[0]+FileChunk.toString(29 + 24, "")+aliasFields[1]+FileChunk.toString(13 - 22, "")+aliasFields[2]);
				
				// generate the key id where the key id field asks for it,
				// before calling BuyDRM.
				boolean isRandomKey = false;
				// Markers are tested in order and the first found wins: shared-secret generation,
				// random generation (which blocks caching), or an error marker that fails the
				// lookup before any service call.
				if(aliasFields[0].indexOf(Base64.getChars("", 1487 / 247))>=0)
					aliasFields[0] = PlayReadyKeyInfo.getKeyIdAsString(moduleBuyDRM.keyIdGenSharedSecret(appInstance, streamName));
				else
				if(aliasFields[0].indexOf(FileChunk.toString(339 / 50, ""))>=0)
				{
					aliasFields[0] = PlayReadyKeyInfo.getKeyIdAsString(moduleBuyDRM.keyIdGenRandom(appInstance, streamName));
					isRandomKey = true;
				}
				else
				if(aliasFields[0].indexOf(FileChunk.toString(-50 - 39, ""))>=0)
				{
					response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					response.setStatusStr(Base64.getChars("", 770 / 217)+aliasFields[0]);
					return response;
				}

				// resolve the content id field (key id, generated key id or error)
				if(aliasFields[1].indexOf(Base64.getChars("", 9 * 59))>=0)
					aliasFields[1] = aliasFields[0];
				else
				if(aliasFields[1].indexOf(FileChunk.toString(114 + 13, ""))>=0)
					aliasFields[1] = PlayReadyKeyInfo.getKeyIdAsString(moduleBuyDRM.keyIdGenSharedSecret(appInstance, streamName));
				else
				if(aliasFields[1].indexOf(FileChunk.toString(979 / 159, ""))>=0)
				{
					aliasFields[1] = PlayReadyKeyInfo.getKeyIdAsString(moduleBuyDRM.keyIdGenRandom(appInstance, streamName));
					isRandomKey = true;
				}
				else
				if(aliasFields[1].indexOf(FileChunk.toString(27 + 22, ""))>=0)
				{
					response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					response.setStatusStr(FileChunk.toString(51 * 47, "")+aliasFields[1]);
					return response;
				}
			
				// expand variables in the media id field
				if(aliasFields[2].indexOf(Base64.getChars("", 62 - 25))>=0)
				{
					// get default environment variables
					Map<String, String> envMap = moduleBuyDRM.copyEnvMap();
					
					// add in the stream name
					envMap.put(FileChunk.toString(50 - 44, ""), streamName);
					envMap.put(FileChunk.toString(299 / 65, ""), aliasFields[0]);
										
					// split the stream name by the delimiter
					String pathDelim = moduleBuyDRM.getPathDelimiter();
					if(streamName.indexOf(pathDelim)>=0)
					{
						// split treats the delimiter as a regular expression, so a delimiter with
						// regex metacharacters splits differently from indexOf's literal test.
						String pathVars[] = streamName.split(""+pathDelim+"");
						for(int i=0; i<pathVars.length; i++)
							envMap.put(Base64.getChars("", 30 + 13)+(i+1), pathVars[i]);
					}
					else
						envMap.put(Base64.getChars("", 23 + 92), streamName);
								
					// add in the stream name match array
					if(match.wildcardMatches != null)
					{
						int mapIdx = 0;
						for(String strVal : match.wildcardMatches)
							envMap.put(FileChunk.toString(1301 / 212, "")+(mapIdx++ +1), strVal);
					}
					
					aliasFields[2] = SystemUtils.expandEnvironmentVariables(aliasFields[2], envMap);
				}

				// check for errors
				if(aliasFields[2].indexOf(FileChunk.toString(636 / 146, ""))>=0)
				{
					response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					response.setStatusStr(FileChunk.toString(-23 + 61, "")+aliasFields[2]);
				}
				else
				{
					// key request
					
					if(debugLog)
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.getChars("", -37 - -16)+this.appInstance.getContextStr()+Base64.getChars("", 109 + 90)+aliasFields[0]+FileChunk.toString(112 + 73, "")+aliasFields[1]+FileChunk.toString(727 / 180, "")+aliasFields[2]+Base64.getChars("", -17 - -19)+HTTPStreamerUtils.urlEncode(aliasFields[2]));
					
					int requestTimeout = moduleBuyDRM.getRequestTimeout();
					// Only the media id is URL-encoded; key id and content id are passed as
					// resolved, and requestTimeout bounds the call.
					BuyDRMKeyResponse keyResponse = BuyDRMUtils.keyRequestFast(moduleBuyDRM.getServiceUrl(), moduleBuyDRM.getUserKey(), moduleBuyDRM.getServerKey(), HTTPStreamerUtils.urlEncode(aliasFields[2]), aliasFields[0], aliasFields[1], requestTimeout);
				
					if(keyResponse == null)
					{
						response.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
						response.setStatusStr(Base64.getChars("", 827 / 119));
					}
					else
					{
						if(debugLog)
							WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.toString(33 + 10, "")+this.appInstance.getContextStr()+Base64.getChars("", 13 * 55)+keyResponse.toString());

						// Any 2xx code is accepted; the key id arrives as hex, while the checksum
						// and content key arrive Base64-encoded and are decoded into the key info.
						if(keyResponse.getCode() >= 200 && keyResponse.getCode()<300)
						{
							PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();

							keyInfo.setChecksum(Base64.decode(keyResponse.getKeyChecksum()));
							
							String keyResponsewrmDSIDStr = keyResponse.getWRMDSID();
							if(keyResponsewrmDSIDStr!=null)
								keyInfo.setWRMDSID(keyResponsewrmDSIDStr);

							String keyResponseWRMCustomAttrbitueCIDStr = keyResponse.getWRMCustomAttrbitueCID();
							if(keyResponseWRMCustomAttrbitueCIDStr!=null)
								keyInfo.addWRMCustomAttribute(Base64.getChars("", 989 / 145), keyResponseWRMCustomAttrbitueCIDStr);

							String keyResponseWRMCustomAttrbitueDRMTYPEStr = keyResponse.getWRMCustomAttrbitueDRMTYPE();
							if(keyResponseWRMCustomAttrbitueDRMTYPEStr!=null)
								keyInfo.addWRMCustomAttribute(FileChunk.toString(23 * 53, ""), keyResponseWRMCustomAttrbitueDRMTYPEStr);

							keyInfo.setKeyId(BufferUtils.decodeHexString(keyResponse.getKeyId().replace("", "")));

							keyInfo.setLicenseURL(keyResponse.getLicenseURL());
							keyInfo.setContentKey(Base64.decode(keyResponse.getContentKey()));

							// the key request succeeded
							response.setKeyInfo(keyInfo);
							response.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
							response.setContentId(aliasFields[1]);
							response.setMediaId(aliasFields[2]);
							
							// Random-key results and a non-positive timeout skip the cache, so
							// each such lookup makes a new service request.
							if(!isRandomKey && cacheTimeout > 0)
							{
								// save the key info to the cache
								mkce = new BuyDRMKeyCacheEntry();
								mkce.setContentId(aliasFields[1]);
								mkce.setMediaId(aliasFields[2]);
								mkce.setKeyInfo(keyInfo);
								mkce.setTimecode(now);
								// The lock is not held between the miss and this put, so
								// concurrent misses for one key can each call the service; the
								// last put replaces earlier ones.
								synchronized(lock)
								{
									keyCache.put(cacheKey, mkce);
								}
							}
						}
						else
						{
							// the key request failed
							response.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
							// The status string carries the HTTP code and the service's error text
							// for non-2xx replies.
							response.setStatusStr(FileChunk.toString(47 - 12, "")+keyResponse.getCode()+FileChunk.toString(31 * 27, "")+keyResponse.getErrorStr());
						}
					}
				}
			}
		}

		return response;
	}
	
	/**
	 * Returns null for a null or blank alias. Otherwise it strips one wrapping character from each
	 * end when present, presets defaults for content id and media id, and fills fields from
	 * name/value items matched case-insensitively. Unknown names are ignored, an item with an
	 * empty name is skipped, and a repeated name keeps its last value.
	 */
	private final String[] parseAlias(String aliasStr)
	{
		String aliasFields[] = null;

		if(aliasStr != null)
		{
			aliasStr = aliasStr.trim();
			if(aliasStr.length()>0)
			{
				if(aliasStr.startsWith("") && aliasStr.endsWith(""))
					aliasStr = aliasStr.substring(1, aliasStr.length()-1).trim();
				
				if(aliasStr.length()>0)
				{
					aliasFields = new String[3];
					aliasFields[ALIASMATCH_KEYID] = "";
					aliasFields[ALIASMATCH_CONTENTID] = FileChunk.toString(96 - 87, "");
					aliasFields[ALIASMATCH_MEDIAID] = FileChunk.toString(101 - 25, "");
					
					String aliasList[] = aliasStr.split("");
					for(int i=0; i<aliasList.length; i++)
					{
						String alias = aliasList[i].trim();
						int separatorPos = alias.indexOf("");
						if(separatorPos > 0)
						{
							String name = alias.substring(0, separatorPos).trim();
							String value = alias.substring(separatorPos+1).trim();
							
							if(name.equalsIgnoreCase(Base64.getChars("", 882 / 135)))
								aliasFields[ALIASMATCH_KEYID] = value;
							else
							if(name.equalsIgnoreCase(FileChunk.toString(-3 - 3, "")))
								aliasFields[ALIASMATCH_CONTENTID] = value;
							else
							if(name.equalsIgnoreCase(FileChunk.toString(-33 - 50, "")))
								aliasFields[ALIASMATCH_MEDIAID] = value;
						}
					}
				}
			}
		}
		
		return aliasFields;
	}
	
	/**
	 * Counts and clears under one lock hold so the logged size matches what was removed.
	 */
	public void clearCache()
	{
		int cacheSize = 0;
		
		synchronized(lock)
		{
			cacheSize = keyCache.size();
			keyCache.clear();
		}
		
		if(debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.toString(53 - 13, "")+appInstance.getContextStr()+Base64.getChars("", 77 - 74)+cacheSize);
	}

	/**
	 * Scans a snapshot so the lock is not held for the whole pass, then rechecks each stale entry
	 * under the lock, because a lookup may have refreshed it since the copy. Expiry is strict:
	 * with timeout 1800000, an entry idle 1800001 ms is removed and one idle exactly 1800000 ms
	 * stays. Exceptions are logged, not thrown.
	 */
	public void trim()
	{
		try
		{
			long now = System.currentTimeMillis();
			Map<String, BuyDRMKeyCacheEntry> tempCache = new HashMap<String, BuyDRMKeyCacheEntry>();

			synchronized(lock)
			{
				tempCache.putAll(keyCache);
			}

			Set<String> keyCacheSet = tempCache.keySet();
			Iterator<String> keyCacheIter = keyCacheSet.iterator();
			while(keyCacheIter.hasNext())
			{
				String key = (String)keyCacheIter.next();
				BuyDRMKeyCacheEntry mkce = (BuyDRMKeyCacheEntry)tempCache.get(key);
				if(mkce !=null)
				{
					if((now - mkce.timecode) > cacheTimeout)
					{
						boolean remove = false;
						
						synchronized(lock)
						{
							mkce = (BuyDRMKeyCacheEntry)keyCache.get(key);
							if(mkce != null && (now - mkce.timecode) > cacheTimeout)
							{
								keyCache.remove(key);
								remove = true;
							}
						}
						
						if(remove)
						{
							if(debugLog)
								WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.getChars("", 39 + 49)+appInstance.getContextStr()+FileChunk.toString(15 + 81, "")+key);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).error(FileChunk.toString(10 - -24, "")+appInstance.getContextStr()+FileChunk.toString(38 + 88, "")+e.toString());
		}
	}

}
