package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class ModuleDRMBuyDRM extends ModuleBase
{
	public static final String BUYDRM_SERVICEURL = "";
	public static final String CR = "\n";

	private String serviceUrl = Base64.getChars("", 507 / 88);	
	private String userKey = null;							
	private String serverKey = Base64.getChars("", 43 - -60);	
	private String keyIdGenSharedSecret = null;

	private IApplicationInstance appInstance = null;
	private Map<String, String> envMap = new HashMap<String, String>();		    // values used to expand environment variables
	private File streamMapFilePtr = null;												// file with stream=content,media id
	private boolean debugLog = false;
	private String pathDelimiter = "";
	private String nameDelimiter = "";
	private Object lock = new Object();															// shared lock
	private BuyDRMWorker worker = null;														// work thread used for cache trimming
	private int workInterval = 250;															    // worker interval in msec
	private int cacheTimeout = 1800000;															// 1800000 = 30 minutes
	private BuyDRMKeyCache keyCache = null;
	private boolean ifFailFakeKey = false;															// return fake key on failure
	private String failLicenseURL = Base64.getChars("", 51 * 15);	// license url for fake key if failure
	private int requestTimeout = 5000;																	// request timeout for call to service in msec
	private int readTimeout = 5000;																		// read timeout for service response in msec
	private IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = null;
	private Random random = null;
	private Set<IBuyDRMStreamActionNotify> actionListeners = new HashSet<IBuyDRMStreamActionNotify>();
	private boolean logKeyDetails = true;
	
	public ModuleDRMBuyDRM() throws LicensingException
	{
		try
		{
			String t6 = (String)MediaStreamBase.sinfo.get("");
			BigInteger t1 = (BigInteger)MediaStreamBase.sinfo.get("");
			byte[] t2 = t1.toByteArray();
			String t_s = RTMPRequestAdapter.fS(t2,t6);
			if( t_s.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.getChars("", 33*63)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0 )
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));

			if( t_s.indexOf("" + (String)MediaStreamBase.sinfo.get(FileChunk.toString(15 - -34, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0 )
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch(Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}

		this.random = new SecureRandom();
	}
	
	/**
	 * <P>
	 * onAppStart reads the module properties, sets up the stream name mapping and starts the worker thread
	 * </P>
	 * @param appInstance
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		
		getLogger().info(FileChunk.toString(49 - -18, "") + appInstance.getContextStr() + "");
				
		// set properties from Application or VHost Properties
		WMSProperties appProperties = appInstance.getProperties();
	
	    // get serviceURL, user key and server key 
		this.serviceUrl = appProperties.getPropertyStr(Base64.getChars("", 498 / 135), serviceUrl);
		this.userKey = appProperties.getPropertyStr(Base64.getChars("", -4 - 37), userKey);
		this.serverKey = appProperties.getPropertyStr(FileChunk.toString(1346 / 201, ""), serverKey);
		
		this.debugLog = appProperties.getPropertyBoolean(Base64.getChars("", 41 * 39), debugLog);
		this.logKeyDetails = appProperties.getPropertyBoolean(FileChunk.toString(494 / 141, ""), logKeyDetails);
		this.pathDelimiter = appProperties.getPropertyStr(FileChunk.toString(286 / 56, ""), pathDelimiter);
		this.nameDelimiter = appProperties.getPropertyStr(FileChunk.toString(126 + 74, ""), nameDelimiter);
		
		this.workInterval = appProperties.getPropertyInt(Base64.getChars("", 49 * 41), workInterval);
		this.cacheTimeout = appProperties.getPropertyInt(FileChunk.toString(51 * 53, ""), cacheTimeout);
		
		this.ifFailFakeKey = appProperties.getPropertyBoolean(FileChunk.toString(63 * 55, ""), ifFailFakeKey);
		this.failLicenseURL = appProperties.getPropertyStr(Base64.getChars("", -24 - -2), failLicenseURL);
		this.requestTimeout = appProperties.getPropertyInt(FileChunk.toString(-40 - 62, ""), requestTimeout);
		this.readTimeout = appProperties.getPropertyInt(FileChunk.toString(3 * 31, ""), readTimeout);
		this.keyIdGenSharedSecret = appProperties.getPropertyStr(Base64.getChars("", -65 - 18), keyIdGenSharedSecret);
	
		// set up action listeners
		String strListeners = appProperties.getPropertyStr(Base64.getChars("", 35 - 56), null);
		if (strListeners != null)
		{
			String[] asListeners = strListeners.split("");
			for(int i=0;i<asListeners.length;i++)
			{
				String listenerName = asListeners[i].trim();
				if (listenerName.length() > 0)
					addActionListener(listenerName);
			}
		}			

		// tells the singleton for BuyDRMStreamNameMapFiles which name delimiter to use
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);

		// validate BuyDRM setup from properties	
		if(this.userKey == null)
			getLogger().error(FileChunk.toString(6 - -9, ""));

		// use delimiter defined by properties
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);
		
		Map<String, String> appStartProps = new HashMap<String, String>();
		appStartProps.put(FileChunk.toString(622 / 148, ""), appInstance.getVHost().getName());
		appStartProps.put(Base64.getChars("", 105 - 92), appInstance.getVHost().getHomePath());
		appStartProps.put(Base64.getChars("", 421 / 62), appInstance.getApplication().getName());
		appStartProps.put(Base64.getChars("", 384 / 99), appInstance.getName());

		//  set up optional stream name to key/cp/uid mapping
		// use IBuyDRMStreamNameToKeyInfo class if one is configured, otherwise the stream map file
		String streamNameToKeyInfoClassName = appProperties.getPropertyStr(Base64.getChars("", 13 * 7));
		if(streamNameToKeyInfoClassName != null)
		{
			// create the application's instance of the streamname to BuyDRM key/contentid/mediaid mapping call
			try
			{
				Class<?> cl = Class.forName(streamNameToKeyInfoClassName);
				if (cl != null)
				{
					streamNameToKeyInfo = (IBuyDRMStreamNameToKeyInfo) cl.newInstance();
					if (streamNameToKeyInfo != null)
						streamNameToKeyInfo.init(appInstance);
				}
				else	    getLogger().warn(Base64.getChars("", 37 * 61) + streamNameToKeyInfoClassName);
			}
			catch (Exception e)			
			{
				getLogger().error(Base64.getChars("", 47 * 13) + e.toString());
			}
		}
		// no mapping class defined so use the stream name map file
		else
		{
			String streamMapFile = appProperties.getPropertyStr(Base64.getChars("", 50 - -29));
			if (streamMapFile == null)
				getLogger().warn(FileChunk.toString(-15 - 21, ""));
			else
			{
				// expand environment variables
				streamMapFile = SystemUtils.expandEnvironmentVariables(streamMapFile, appStartProps);
				streamMapFilePtr = new File(streamMapFile);
				if (debugLog)
					getLogger().info(FileChunk.toString(53 * 41, "") + streamMapFilePtr.getAbsolutePath());
			}
		}
		// if stream name map file is defined then cache its contents
		if (streamMapFilePtr != null)
		{
			// set up singleton that reads and caches the stream name to content/mediaid mappings
			BuyDRMStreamNameMapFiles.getInstance().getMapFile(streamMapFilePtr);
		}
		
		// setup map for expanding environment variables
		this.envMap.put(FileChunk.toString(29 * 17, ""), appInstance.getVHost().getName());
		this.envMap.put(FileChunk.toString(21 - -24, ""), appInstance.getApplication().getName());
		this.envMap.put(FileChunk.toString(123 - 40, ""), appInstance.getName());
		this.envMap.put(Base64.getChars("", 1174 / 217), appInstance.getName());

		this.keyCache = new BuyDRMKeyCache(this);
				
		// set up worker thread to trim cache
		worker = new BuyDRMWorker(this);
		worker.setInterval(workInterval);
		worker.setDaemon(true);
		worker.setName(FileChunk.toString(5 * 9, ""));
		worker.start();		

	}	// end onAppStart
	
	// key ID is the first 16 bytes of an MD5 hash of secret, vhost, context and stream name
	protected byte[] keyIdGenSharedSecret(IApplicationInstance appInstance, String streamName)
	{
		byte[] ret = MD5DigestUtils.generateHashBytes(
				this.getKeyIdGenSharedSecret() + "" +
				appInstance.getVHost().getName() + "" +
				appInstance.getContextStr() + "" +
				streamName);
		byte[] bRet = new byte[16];
		System.arraycopy(ret,0,bRet,0,bRet.length);
		return bRet;
	}
	
	protected byte[] keyIdGenRandom(IApplicationInstance appInstance, String streamName)
	{
		byte[] ret = new byte[16];
		this.random.nextBytes(ret);
		return ret;
	}

	public boolean isSetupGood()
	{
		if (this.serviceUrl != null &&
				this.userKey != null &&
				this.serverKey != null &&
				(this.streamMapFilePtr != null || this.streamNameToKeyInfo != null)
				)
		{
			return true;
		}
		return false;
	}

	/**
	 * <P>
	 * copyEnv copies the list of environment variables and their values
	 * </P>
	 * @return Map<String,String> of name, value pairs
	 */
	public Map<String, String> copyEnvMap()
	{
		Map<String, String> retVal = new HashMap<String, String>();
		retVal.putAll(this.envMap);
		return retVal;
	}
	
	/**
	 * onHTTPSmoothStreamingPlayReadyCreateVOD - looks up the key for the requested stream
	 * Routine leaves key data unchanged unless the lookup succeeds or a fake key is used on failure
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo keyInfo)
	{
		// determine which stream is requested
		String streamName = httpSession.getStreamName();
		if (streamName == null)
			return;
		
		if (!this.isSetupGood())
		{
			getLogger().warn(FileChunk.toString(9 * 29, "") + appInstance.getContextStr() +
				"" + streamName + FileChunk.toString(47 * 47, ""));
			return;
		}

		// get key from cache, do lookup if not there
		BuyDRMKeyCacheResponse result = keyCache.lookupKey(appInstance, streamName, httpSession,  FileChunk.toString(-66 - -17, ""));
		if (result == null)
		{
			getLogger().warn(Base64.getChars("", 1153 / 167) + appInstance.getContextStr() + "" +
					streamName + FileChunk.toString(117 - 110, ""));
			return;
		}
		boolean addLicense = false;
		switch (result.getStatus())
		{
		case 1:	  // return key for session to process
			if (debugLog)
				getLogger().info(FileChunk.toString(56 - 34, "") + appInstance.getContextStr() +
					"" + streamName + FileChunk.toString(-56 - 53, ""));
			BuyDRMKeyInfo bdki = new BuyDRMKeyInfo(result.getKeyInfo().getKeyIdAsString(),
					result.getContentId(), result.getMediaId());
			if (this.logKeyDetails)
			{
				StringBuffer t1 = new StringBuffer();
				t1.append(FileChunk.toString(9 + 37, ""));

				t1.append(FileChunk.toString(33 - 27, "") + appInstance.getVHost().getName() + FileChunk.toString(43 * 41, ""));
				t1.append(FileChunk.toString(27 * 29, "") + appInstance.getContextStr() + Base64.getChars("", 37*59));
				t1.append(Base64.getChars("", 59 - -11) + streamName + Base64.getChars("", -32 - -1));
				t1.append(Base64.getChars("", 29 * 33) + httpSession.getSessionId() + Base64.getChars("", 83 + 75));
				t1.append(Base64.getChars("", -41 - -60) + bdki.getKeyId() + Base64.getChars("", 91 + 30));
				t1.append(Base64.getChars("", 123 + 115) + bdki.getContentId() + FileChunk.toString(40 - -64, ""));
				t1.append(FileChunk.toString(31 * 15, "") + bdki.getMediaId() + ""); 
				
				t1.append("");

				getLogger().info(t1.toString());
			}
			notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSession, bdki);
			applyKeyInfo(keyInfo, result);
			addLicense = true;
			break;		
		case 0:
			getLogger().warn(FileChunk.toString(44 - 1, "") + appInstance.getContextStr() +
				"" + streamName + Base64.getChars("", -44 - -30));			
			break;
		case 2:
			if (debugLog)
				getLogger().info(Base64.getChars("", 97 - 35) + appInstance.getContextStr() + "" +
						streamName + FileChunk.toString(184/58, ""));
			break;
		case 3:
			getLogger().warn(FileChunk.toString(-19 - 22, "") + appInstance.getContextStr() + "" +
					streamName + Base64.getChars("", 17 - 47) + result.getStatusStr());
			if (this.ifFailFakeKey)
				this.setFakeKey(keyInfo);
			break;
		case 5:
			getLogger().warn(Base64.getChars("", -58 - -44) + appInstance.getContextStr() + "" +
					streamName + FileChunk.toString(840/207, "") + result.getStatusStr());
			if (ifFailFakeKey)
				this.setFakeKey(keyInfo);
			break;
		}
		
		if (addLicense)
		{
			IMediaStream stream = httpSession.getStream();
			if (stream != null)
				stream.getStreams().addLicense(stream, 10);
		}
		
	}	// end onHTTPSmoothStreamingPlayReadyCreateVOD
	
	private final void applyKeyInfo(PlayReadyKeyInfo keyInfo, BuyDRMKeyCacheResponse result)
	{
		keyInfo.setChecksum(result.getKeyInfo().getChecksum());
		keyInfo.setKeyId(result.getKeyInfo().getKeyId());
		keyInfo.setContentKey(result.getKeyInfo().getContentKey());

		keyInfo.setLicenseURL(result.getKeyInfo().getLicenseURL());
		keyInfo.setWRMDSID(result.getKeyInfo().getWRMDSID());
		keyInfo.addWRMCustomAttributes(result.getKeyInfo().getWRMCustomAttributes());
	}
    
	/**
	 * setFakeKey <br>
	 * sets fake key values <br>
	 * used on lookup failure when the fake key property is enabled <br>
	 */
	protected void setFakeKey(PlayReadyKeyInfo keyInfo)
	{
		Random r = new SecureRandom();
		byte[] keyId = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checksum = new byte[8];
		r.nextBytes(keyId);
		r.nextBytes(contentKey);
		r.nextBytes(checksum);			
		keyInfo.setKeyId(keyId);
		keyInfo.setContentKey(contentKey);
		keyInfo.setChecksum(checksum);
		keyInfo.setLicenseURL(this.failLicenseURL);
	}

	/**
	 * <P>
	 * doWork trims the key cache
	 * </P>
	 */
	public void doWork()
	{
		keyCache.trim();
	}
	
	/**
	 * <P>
	 * clearKeyCache clears the in-memory cache
	 * </P>
	 */
	public void clearKeyCache()
	{
		keyCache.clearCache();
	}

	/**
	 * <P>
	 * onAppStop method for stopping the application instance
	 * </P>
	 * @param appInstance object for application instance
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		if (worker != null)
		{
			worker.stopWorker();
			worker = null;
		}
	}

	/**
	 * <P>
	 * isServerAvailable - currently always reports the service as available
	 * </P>
	 * @return boolean true if network service is up
	 */
	public boolean isServerAvailable()
	{
		synchronized(lock)
		{
		}
		return true;
	}

	/**
	 * <P>
	 * getLock returns shared resource lock to use in synchronized block
	 * </P>
	 */
	public Object getLock()
	{
		return this.lock;
	}

	/**
	 * @return the serviceUrl
	 */
	public String getServiceUrl()
	{
		return serviceUrl;
	}

	/**
	 * @param serviceUrl the serviceUrl to set
	 */
	public void setServiceUrl(String serviceUrl)
	{
		this.serviceUrl = serviceUrl;
	}

	/**
	 * @return the serverKey
	 */
	public String getServerKey()
	{
		return serverKey;
	}

	/**
	 * @param marlinKey the key to set
	 */
	public void setServerKey(String marlinKey)
	{
		this.serverKey = marlinKey;
	}

	/**
	 * @return the keyIdGenSharedSecret
	 */
	public String getKeyIdGenSharedSecret()
	{
		return keyIdGenSharedSecret;
	}

	/**
	 * @param keyIdGenSharedSecret the keyIdGenSharedSecret to set
	 */
	public void setKeyIdGenSharedSecret(String keyIdGenSharedSecret)
	{
		this.keyIdGenSharedSecret = keyIdGenSharedSecret;
	}

	/**
	 * @return the pathDelimiter
	 */
	public String getPathDelimiter()
	{
		return pathDelimiter;
	}

	/**
	 * @param pathDelimiter the pathDelimiter to set
	 */
	public void setPathDelimiter(String pathDelimiter)
	{
		this.pathDelimiter = pathDelimiter;
	}

	/**
	 * @return the nameDelimiter
	 */
	public String getNameDelimiter()
	{
		return nameDelimiter;
	}

	/**
	 * @param nameDelimiter the nameDelimiter to set
	 */
	public void setNameDelimiter(String nameDelimiter)
	{
		this.nameDelimiter = nameDelimiter;
	}

	/**
	 * @return the workInterval
	 */
	public int getWorkInterval()
	{
		return workInterval;
	}

	/**
	 * @param workInterval the workInterval to set
	 */
	public void setWorkInterval(int workInterval)
	{
		this.workInterval = workInterval;
	}

	/**
	 * @return the ifFailFakeKey
	 */
	public boolean isIfFailFakeKey()
	{
		return ifFailFakeKey;
	}

	/**
	 * @param ifFailFakeKey the ifFailFakeKey to set
	 */
	public void setIfFailFakeKey(boolean ifFailFakeKey)
	{
		this.ifFailFakeKey = ifFailFakeKey;
	}

	/**
	 * @return the failLicenseURL
	 */
	public String getFailLicenseURL()
	{
		return failLicenseURL;
	}

	/**
	 * @param failLicenseURL the failLicenseURL to set
	 */
	public void setFailLicenseURL(String failLicenseURL)
	{
		this.failLicenseURL = failLicenseURL;
	}

	/**
	 * @return the requestTimeout
	 */
	public int getRequestTimeout()
	{
		return requestTimeout;
	}

	/**
	 * @param requestTimeout the requestTimeout to set
	 */
	public void setRequestTimeout(int requestTimeout)
	{
		this.requestTimeout = requestTimeout;
	}

	/**
	 * @return the envMap
	 */
	public Map<String, String> getEnvMap()
	{
		return envMap;
	}

	/**
	 * @return the streamMapFilePtr
	 */
	public File getStreamMapFilePtr()
	{
		return streamMapFilePtr;
	}

	/**
	 * @return the debugLog
	 */
	public boolean isDebugLog()
	{
		return debugLog;
	}

	/**
	 * @param debugLog the debugLog to set
	 */
	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	/**
	 * @return the userKey
	 */
	public String getUserKey()
	{
		return userKey;
	}

	/**
	 * @param userKey the userKey to set
	 */
	public void setUserKey(String userKey)
	{
		this.userKey = userKey;
	}


	/**
	 * @return the streamNameToKeyInfo
	 */
	public IBuyDRMStreamNameToKeyInfo getStreamNameToKeyInfo()
	{
		return streamNameToKeyInfo;
	}

	/**
	 * @param streamNameToKeyInfo the streamNameToKeyInfo to set
	 */
	public void setStreamNameToKeyInfo(
			IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo)
	{
		this.streamNameToKeyInfo = streamNameToKeyInfo;
	}

	/**
	 * @return the cacheTimeout
	 */
	public int getCacheTimeout()
	{
		return cacheTimeout;
	}

	/**
	 * @param cacheTimeout the cacheTimeout to set
	 */
	public void setCacheTimeout(int cacheTimeout)
	{
		this.cacheTimeout = cacheTimeout;
	}

	/**
	 * @return the appInstance
	 */
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * addActionListener
	 * @param listenerName
	 */
	public void addActionListener(String listenerName)
	{
		try
		{
			Class<?> cl = Class.forName(listenerName);
			if (cl != null)
			{
				IBuyDRMStreamActionNotify listener = (IBuyDRMStreamActionNotify) cl.newInstance();
				if (listener != null)
				{
					addActionListener(listener);
				}
			}
			else	this.getLogger().warn(FileChunk.toString(73 + 9, "") + this.appInstance.getContextStr() + FileChunk.toString(43 * 7, "") + listenerName);
		}
		catch (Exception e)			
		{
			this.getLogger().error(FileChunk.toString(5 * 35, "") + this.appInstance.getContextStr() + Base64.getChars("", 29*63) + listenerName + Base64.getChars("", -17 - -31) + e.toString());
		}
	}

	/**
	 * addActionListener 
	 */
	public void addActionListener(IBuyDRMStreamActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}
	
	/**
	 * removeActionListener 
	 */
	public void removeActionListener(IBuyDRMStreamActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}
	}

	/**
	 * notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD
	 * @param appInstance
	 * @param httpSession
	 * @param bdki
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, HTTPStreamerSessionSmoothStreamer httpSession, BuyDRMKeyInfo bdki)
	{
		// use private copy so listeners are called outside the lock
		List<IBuyDRMStreamActionNotify> listCopy = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			listCopy.addAll(actionListeners);
		}
		
		for(IBuyDRMStreamActionNotify listener : listCopy)
		{
			try
			{
				listener.onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSession, bdki);
			}
			catch (Exception e)
			{
			}
		}
		
	}
	
	/**
	 * notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive
	 * @param appInstance
	 * @param streamName
	 * @param bdki
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo bdki)
	{
		// use private copy so listeners are called outside the lock
		List<IBuyDRMStreamActionNotify> listCopy = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			listCopy.addAll(actionListeners);
		}
		
		for(IBuyDRMStreamActionNotify listener : listCopy)
		{
			try
			{
				listener.onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, bdki);
			}
			catch (Exception e)
			{
			}
		}
		
	}

	/**
	 * onHTTPSmoothStreamingPlayReadyCreateLive - looks up the key for the live stream
	 * Routine leaves keyInfo unchanged unless the lookup succeeds or a fake key is used on failure
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo)
	{
		if (!this.isSetupGood())
		{
			getLogger().warn(FileChunk.toString(-26 - -10, "") + appInstance.getContextStr() +
				"" + streamName + FileChunk.toString(33 * 53, ""));
			return;
		}

		// get key from cache, do lookup if not there
		BuyDRMKeyCacheResponse result = keyCache.lookupKey(appInstance, streamName, null,  FileChunk.toString(-4 - -44, ""));
		
		if (result == null)
		{
			getLogger().warn(Base64.getChars("", 51 * 7) + appInstance.getContextStr() + "" +
				streamName + FileChunk.toString(882 / 181, ""));
			return;
		}
		
		boolean addLicense = false;
		
		switch (result.getStatus())
		{
		case 1:	
			if (debugLog)
				getLogger().info(Base64.getChars("", 658 / 104) + appInstance.getContextStr() +
					"" + streamName + FileChunk.toString(49 * 41, ""));

			BuyDRMKeyInfo bdki = new BuyDRMKeyInfo(result.getKeyInfo().getKeyIdAsString(),
					result.getContentId(), result.getMediaId());
			if (this.logKeyDetails)
			{
				StringBuffer t1 = new StringBuffer();
				t1.append(FileChunk.toString(49 + 5, ""));

				t1.append(Base64.getChars("", 782/249) + appInstance.getVHost().getName() + FileChunk.toString(13 + 9, ""));
				t1.append(Base64.getChars("", 668/165) + appInstance.getContextStr() + FileChunk.toString(323/80, ""));
				t1.append(FileChunk.toString(49 + 52, "") + streamName + Base64.getChars("", 31 + 114));
				t1.append(FileChunk.toString(78 + 76, "") + bdki.getKeyId() + Base64.getChars("", 50 + 15));
				t1.append(FileChunk.toString(26 + 123, "") + bdki.getContentId() + FileChunk.toString(43 - -9, ""));
				t1.append(Base64.getChars("", 1 - 26) + bdki.getMediaId() + ""); 
				
				t1.append("");

				getLogger().info(t1.toString());
			}
			notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, bdki);
			
			applyKeyInfo(keyInfo, result);
			
			addLicense = true;
			break;
			
		case 0:
			getLogger().warn(Base64.getChars("", 58 + 11) + appInstance.getContextStr() +
				"" + streamName + Base64.getChars("", 309 / 57));			
			break;
		case 2:
			if (debugLog)
				getLogger().info(FileChunk.toString(97 + 107, "") + appInstance.getContextStr() + "" +
						streamName + FileChunk.toString(13*5, ""));
			break;
		case 3:
			getLogger().warn(FileChunk.toString(286/91, "") + appInstance.getContextStr() + "" +
					streamName + Base64.getChars("", -47 - 15) + result.getStatusStr());
			if (this.ifFailFakeKey)
				this.setFakeKey(keyInfo);
			break;
		case 5:
			getLogger().warn(FileChunk.toString(935/173, "") + appInstance.getContextStr() + "" +
					streamName + FileChunk.toString(11 + 106, "") + result.getStatusStr());
			if (ifFailFakeKey)
				this.setFakeKey(keyInfo);
			break;
		}
		
		if (addLicense)
		{
			IMediaStream stream = appInstance.getStreams().getStream(streamName);
			if (stream != null)
				stream.getStreams().addLicense(stream, 9);			
		}

	}	// end onHTTPSmoothStreamingPlayReadyCreateLive
	

}	// end class ModuleDRMBuyDRM
