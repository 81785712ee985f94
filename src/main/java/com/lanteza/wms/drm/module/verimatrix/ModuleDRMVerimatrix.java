/*
 * Supplies per-chunk encryption keys for Cupertino HTTP streaming, both live and on demand, from a
 * remote key server. onAppStart reads application properties, builds a stream-to-resource mapper
 * and a key prefetch cache, and starts a background pinger; onAppStop shuts the cache and pinger
 * down. For each chunk the streaming layer calls one of the two key callbacks with a status value.
 * The callback maps the stream name to a resource, lets fillInResource turn the rotate interval
 * into chunk counts, picks a key position from the chunk number, and reads keys through the
 * prefetch cache. One lock guards server availability and key delivery flags across threads.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class ModuleDRMVerimatrix extends ModuleBase
{
	public static final String SESSIONPROPNAME = "";
	public static final String KEYPROPNAME = "";

	public static final String VTYPE_LIVE = "";
	public static final String VTYPE_VOD = "";

	/**
	 * Byte length of every key buffer built here, whether placeholder or random fallback.
	 */
	public static final int CUPERTINO_KEYLENGTH = 16;
	
	protected boolean debugLog = false;
	protected boolean useBackdoorURL = false;
	
	protected String serverIpAddress = null;
	protected int serverPort = 12684;
	protected boolean serverSecure = false;
	
	/**
	 * When true, a failed key lookup hands out random bytes and failLicenseURL instead of leaving
	 * the chunk's key info unset.
	 */
	protected boolean ifFailFakeKey = false;
	protected String failLicenseURL = FileChunk.toString(13 - -35, "");
	
	protected int requestTimeout = 5000;
	protected int pingTimeout = 4000;
	protected int pingInterval = 4000;
	/**
	 * Zero means no rotation by default; a positive value is divided by the chunk duration targets
	 * in fillInResource.
	 */
	protected int keyRotateInterval = 0;
	/**
	 * Used when the mapper returns a negative positionCount; key positions wrap modulo this count.
	 */
	protected int defaultPositionCount = 1;
	
	/**
	 * When true, on-demand key positions come from the HTTP session id rather than from the chunk
	 * number.
	 */
	protected boolean vodPerSessionKeys = false;
	
	/**
	 * When true, status 1 asks the server to create keys before any lookup.
	 */
	protected boolean callCreate = false;
	
	protected String streamToResourceMapperPath = FileChunk.toString(10 - 22, "");
	
	protected String cupertinoLiveStreamPacketizer = Base64.getChars("", -2 - -29);

	
	protected IApplicationInstance appInstance = null;
	
	protected VerimatrixPinger pinger = null;
	/**
	 * Built eagerly but only usable after loadConfig calls init on it.
	 */
	protected VerimatrixPreFetchRunner preFetchCache = new VerimatrixPreFetchRunner();
	
	/**
	 * Written by ping() under lock; read together with the address by isServerAvailable.
	 */
	protected boolean serverAvailable = true;
	/**
	 * Guards serverAvailable, serverIpAddress reads and each VerimatrixKey.delivered flag.
	 */
	protected Object lock = new Object();
	
	protected IVerimatrixStreamToResourceMapper streamToResourceMapper = null;
	
	/**
	 * Defaults only; loadConfig replaces both with the packetizer and streamer targets, in the
	 * same units as the rotate interval.
	 */
	protected int liveChunkDurationTarget = 10000;
	protected int vodChunkDurationTarget = 10000;
	/**
	 * Null until loadConfig runs, so loadConfig must precede any fallback key, which synchronizes
	 * on and draws from it.
	 */
	protected Random rnd = null;
	
	/**
	 * Reads values from a shared info map, turns one number's bytes and an id into a string s,
	 * then requires two further built strings to occur in s. A miss or any exception ends in
	 * LicensingException, so the module cannot be constructed.
	 */
	public ModuleDRMVerimatrix() throws LicensingException
	{
		try
		{
			boolean found;
		    String sid = (String)MediaStreamBase.sinfo.get("");
		
			String s = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sid);
			String m;
		    
			m = ""+(String)MediaStreamBase.sinfo.get(Base64.getChars("", -44 - 24))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(133));
		    found = s.indexOf(m) >= 0;
		
			if (!found)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						
			m = ""+(String)MediaStreamBase.sinfo.get(Base64.getChars("", 1705 / 249))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(139));
			found = s.indexOf(m) >= 0;
			if (!found)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	/**
	 * Per-index (on demand) or per-packetizer (live) state; keyPending starts true so the first
	 * eligible chunk always gets a key, and keySent records that one was ever set.
	 */
	class VerimatrixSession
	{
		String keyId = null;
		String sessionId = null;
		boolean keyPending = true;
		boolean keySent = false;
	}

	/**
	 * Carries resource, position and session from status 2 to status 3 through the key info's
	 * properties, so the real bytes can be fetched later.
	 */
	class VerimatrixKey
	{
		boolean delivered = false;
		long resourceId = -1;
		long position = 0;
		String sessionId = null;
	}

	/**
	 * loadConfig must finish first because the pinger's interval and the server address come from
	 * it.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.getChars("", 111 - 23)+appInstance.getContextStr()+"");
		this.appInstance = appInstance;
		loadConfig();
		
		startPinger();
	}
	
	/**
	 * Deactivates the prefetch cache before stopping the pinger, whose ping() also trims that
	 * cache.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.getChars("", 57 * 53)+appInstance.getContextStr()+"");
		
		preFetchCache.deactivate();
		
		stopPinger();
	}
	
	/**
	 * Runs per on-demand chunk: status 1 optionally creates keys and records a key id, status 2
	 * sets a key URL and placeholder bytes, status 3 replaces them with the real key. Any other
	 * status does nothing.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo keyInfo, long chunkNumber, int forcedKeyStatus)
	{
		VerimatrixResource verimatrixResource = null;
		VerimatrixSession verimatrixSession = (VerimatrixSession)index.getProperties().get(Base64.getChars("", 278 / 87));
		// The first call for an index creates its session and stores it on the index properties,
		// so every later chunk of that index shares it.
		if (verimatrixSession == null)
		{
			verimatrixSession = new VerimatrixSession();
			verimatrixSession.sessionId = Base64.getChars("", 119 - 97);
			index.getProperties().put(FileChunk.toString(-17 - 52, ""), verimatrixSession);
			IMediaStream stream = httpSession.getStream();
			if (stream != null)
				stream.getStreams().addLicense(stream, 7);
		}
		
		String streamName = index.getStreamName();
		// May be null when no mapping exists; each status branch checks this before use.
		VerimatrixResourceToStream verimatrixResourceToStream = streamToResource(streamName, httpSession);
		
		String sessionId = httpSession.getStreamName();
		
		switch(forcedKeyStatus)
		{
			case 1:
				{
					if (verimatrixResourceToStream != null)
					{
						if (callCreate)
						{
							if (debugLog)
								getLogger().info(FileChunk.toString(108 + 122, "")+appInstance.getContextStr()+""+sessionId+""+chunkNumber+Base64.getChars("", 199 / 43)+verimatrixResourceToStream.resourceId+FileChunk.toString(53 - 62, "")+verimatrixResourceToStream.positionCount+FileChunk.toString(1370 / 235, "")+verimatrixSession.sessionId);
							createKey(verimatrixResourceToStream.resourceId, verimatrixResourceToStream.positionCount, verimatrixSession.sessionId);
						}

						// Position 0 is looked up only to learn the key id, which status 2
						// requires before it sends anything.
						int position = 0;
						verimatrixResource = getKey(verimatrixResourceToStream.resourceId, position, verimatrixSession.sessionId);
						if (verimatrixResource != null)
						{
							verimatrixSession.keyId = verimatrixResource.keyId;
							getLogger().info(FileChunk.toString(1511 / 253, "")+appInstance.getContextStr()+""+sessionId+FileChunk.toString(-17 - 45, "")+verimatrixResource.keyId);
						}
						else
						{
							getLogger().warn(FileChunk.toString(847 / 162, "")+appInstance.getContextStr()+""+sessionId+FileChunk.toString(-12 - -57, "")+position+FileChunk.toString(3 - -49, ""));
						}
					}
					else
					{
						getLogger().warn(Base64.getChars("", 63 * 33)+appInstance.getContextStr()+""+sessionId+Base64.getChars("", -62 - 13));
					}
				}
				break;
			case 2:
				{
					// Without a key id from status 1 nothing is sent; the else branch warns and
					// may fall back to random bytes.
					if (verimatrixResourceToStream != null && verimatrixSession.keyId != null)
					{
						int position = 0;
						boolean sendKey = false;

						// Per-session keys and non-rotating resources send only while a key is
						// pending; rotating resources also send at every rotation boundary.
						if (vodPerSessionKeys)
						{
							sendKey = verimatrixSession.keyPending;
						}
						else if ((verimatrixResourceToStream.rotateInterval > 0))
						{
							// With vodRotateChunks 3, chunks 1, 4 and 7 satisfy (chunk-1) % 3 ==
							// 0; chunk 5 sends only if a key is still pending.
							sendKey = ((((chunkNumber-1) % verimatrixResourceToStream.vodRotateChunks) == 0) || verimatrixSession.keyPending);
						}
						else
						{
							sendKey = verimatrixSession.keyPending;
						}
						
						if (sendKey)
						{
							long keyPos = 0;
							if (vodPerSessionKeys)
							{
								int i = 0;
								try
								{
									// A non-numeric session id leaves i at 0, giving position 0.
									i = Integer.parseInt(httpSession.getSessionId());
								}
								catch (Exception e)
								{}
								// Example: session id 17 with positionCount 4 gives position 1.
								keyPos = i % verimatrixResourceToStream.positionCount;
							}
							else if (verimatrixResourceToStream.rotateInterval > 0)
							{
								// Example: chunk 7, vodRotateChunks 3, positionCount 2 gives (6 /
								// 3) % 2 = 0; chunk 10 gives 3 % 2 = 1.
								keyPos = ((chunkNumber-1) / verimatrixResourceToStream.vodRotateChunks) % verimatrixResourceToStream.positionCount;
							}
							
							// Placeholder buffer of the key length; status 3 replaces it with the
							// server's bytes.
							byte[] fakeKey = new byte[CUPERTINO_KEYLENGTH];							
														
							// The URL carries key id, resource id, session id and position, so the
							// key request identifies exactly which key to serve.
							String encURL = verimatrixSession.keyId+FileChunk.toString(94 + 47, "")+verimatrixResourceToStream.resourceId+FileChunk.toString(3 - -22, "")+verimatrixSession.sessionId+FileChunk.toString(63 * 5, "")+keyPos;
							
							VerimatrixKey verimatrixKey = new VerimatrixKey();
							verimatrixKey.delivered = false;
							verimatrixKey.resourceId = verimatrixResourceToStream.resourceId;
							verimatrixKey.sessionId = verimatrixSession.sessionId;
							verimatrixKey.position = keyPos;
							
							keyInfo.setEncUrl(encURL);
							keyInfo.setEncKeyBytes(fakeKey);
							// Stored on the key info so the status 3 call for the same key info
							// can recover the resource, position and session.
							keyInfo.getProperties().setProperty(Base64.getChars("", 7 * 25), verimatrixKey);
							// Clearing keyPending makes later chunks reuse this key until the next
							// rotation boundary.
							verimatrixSession.keyPending = false;
							verimatrixSession.keySent = true;
							if (debugLog)
								getLogger().info(FileChunk.toString(11 * 3, "")+appInstance.getContextStr()+""+sessionId+""+chunkNumber+FileChunk.toString(12 + 12, "")+verimatrixResourceToStream.resourceId+Base64.getChars("", 62 - -44)+keyPos+Base64.getChars("", 51 * 29)+encURL);
						}
					}
					else
					{
						getLogger().warn(Base64.getChars("", 37 * 27)+appInstance.getContextStr()+""+sessionId+Base64.getChars("", 337 / 104));
						if (ifFailFakeKey)
						{
							byte[] keyBytes = new byte[CUPERTINO_KEYLENGTH];
							synchronized(rnd)
							{
								rnd.nextBytes(keyBytes);
							}
							keyInfo.setEncUrl(failLicenseURL);
							keyInfo.setEncKeyBytes(keyBytes);
							getLogger().warn(FileChunk.toString(27 + 70, "")+appInstance.getContextStr()+""+sessionId+""+chunkNumber+Base64.getChars("", 10 + 52)+failLicenseURL);
						}
					}
				}
				break;
			case 3:
				{
					if (verimatrixResourceToStream != null)
					{
						// Absent when status 2 sent no key for this key info, in which case
						// nothing happens.
						VerimatrixKey verimatrixKey = (VerimatrixKey)keyInfo.getProperties().getProperty(Base64.getChars("", 5 * 45));
						if (verimatrixKey != null)
						{
							boolean sentKey = false;
							boolean delivered = false;
							// Read under lock because another request thread may set delivered at
							// the same time.
							synchronized(lock)
							{
								delivered = verimatrixKey.delivered;
							}
							if (delivered == false)
							{
								boolean keyFound = false;
								verimatrixResource = getKey(verimatrixKey.resourceId, verimatrixKey.position, verimatrixKey.sessionId);
								if (verimatrixResource == null || verimatrixResource.keyBytes == null)
								{
									if (verimatrixResource == null)
										getLogger().warn(Base64.getChars("", 435 / 65)+appInstance.getContextStr()+""+sessionId+""+chunkNumber+Base64.getChars("", 94 - 84)+verimatrixKey.position+Base64.getChars("", 1121 / 201));
									else
										getLogger().warn(Base64.getChars("", 1133 / 212)+appInstance.getContextStr()+""+sessionId+""+chunkNumber+FileChunk.toString(21 * 59, "")+verimatrixKey.position+FileChunk.toString(19 * 63, ""));
								}
								else
								{
									// Bytes and the delivered flag are updated together so a
									// reader under the lock sees both or neither.
									synchronized(lock)
									{
										keyInfo.setEncKeyBytes(verimatrixResource.keyBytes);
										verimatrixKey.delivered = true;
									}
									keyFound = true;
									sentKey = true;
									if (debugLog)
										getLogger().info(FileChunk.toString(-24 - -16, "")+appInstance.getContextStr()+""+sessionId+""+chunkNumber+Base64.getChars("", 1347 / 207)+verimatrixKey.resourceId+FileChunk.toString(47 * 31, "")+verimatrixKey.position+FileChunk.toString(1058 / 212, "")+BufferUtils.encodeHexString(verimatrixResource.keyBytes));

									// Warms the cache for the next rotation; example position 1
									// with positionCount 2 prefetches position 0.
									if (verimatrixResourceToStream.rotateInterval > 0)
									{
										long nextKeyPos = (verimatrixKey.position + 1) % verimatrixResourceToStream.positionCount;
										preFetchKey(verimatrixResourceToStream.resourceId, nextKeyPos, verimatrixSession.sessionId);
									}
								}
								
								// The fallback replaces both URL and bytes and marks the key
								// delivered, so later status 3 calls skip it.
								if (!sentKey && ifFailFakeKey)
								{
									byte[] keyBytes = new byte[CUPERTINO_KEYLENGTH];
									synchronized(rnd)
									{
										rnd.nextBytes(keyBytes);
									}
									synchronized(lock)
									{
										keyInfo.setEncUrl(failLicenseURL);
										keyInfo.setEncKeyBytes(keyBytes);
										verimatrixKey.delivered = true;
									}
									getLogger().warn(Base64.getChars("", 98 + 21)+appInstance.getContextStr()+""+sessionId+""+chunkNumber+Base64.getChars("", 28 + 111)+failLicenseURL);
								}
							}
						}
					}
				}
				break;
		}
	}


	/**
	 * Live packetizing uses status 1 to optionally create keys and status 3 to set URL and bytes
	 * directly from the server result; there is no placeholder step.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer livePacketizer, String streamName, CupertinoEncInfo keyInfo, long chunkNumber, int forcedKeyStatus)
	{
		VerimatrixResource verimatrixResource = null;
		VerimatrixSession verimatrixSession = (VerimatrixSession)livePacketizer.getProperties().get(FileChunk.toString(15 - -14, ""));
		if (verimatrixSession == null)
		{
			verimatrixSession = new VerimatrixSession();
			verimatrixSession.sessionId = Base64.getChars("", 59 * 7);
			livePacketizer.getProperties().put(Base64.getChars("", 59 * 29), verimatrixSession);
			appInstance.getStreams().addLicense(livePacketizer, 6);
		}

		// Null when the mapper has no resource for this stream; status 3 then sets nothing unless
		// the fallback applies.
		VerimatrixResourceToStream verimatrixResourceToStream = streamToResource(streamName, livePacketizer);
		
		// For live the stream name stands in as the session label in log lines.
		String sessionId = streamName;

		switch(forcedKeyStatus)
		{
			// Live status 1 only creates keys; no key id is recorded.
			case 1:
				{
					if (verimatrixResourceToStream != null)
					{
						if (callCreate)
						{
							if (debugLog)
								getLogger().info(Base64.getChars("", 416 / 71)+appInstance.getContextStr()+""+sessionId+""+chunkNumber+FileChunk.toString(59 * 5, "")+verimatrixResourceToStream.resourceId+FileChunk.toString(125 + 91, "")+verimatrixResourceToStream.positionCount+Base64.getChars("", -66 - -21)+verimatrixSession.sessionId);
							createKey(verimatrixResourceToStream.resourceId, verimatrixResourceToStream.positionCount, verimatrixSession.sessionId);
						}
					}
					else
					{
						getLogger().warn(Base64.getChars("", 11 - 39)+appInstance.getContextStr()+""+sessionId+FileChunk.toString(1558 / 253, ""));
					}
				}
				break;
			case 3:
				{
					boolean keyFound = false;
					if (verimatrixResourceToStream != null)
					{
						boolean sendKey = false;
						if (verimatrixResourceToStream.rotateInterval > 0)
						{
							// With liveRotateChunks 3, chunks 1, 4, 7 are boundaries; in between,
							// a key is fetched only while one is pending.
							sendKey = (((chunkNumber-1) % verimatrixResourceToStream.liveRotateChunks) == 0 || verimatrixSession.keyPending);
						}
						else
						{
							sendKey = verimatrixSession.keyPending;
						}

						if (sendKey)
						{
							long keyPos = 0;
							if (verimatrixResourceToStream.rotateInterval > 0)								
								keyPos = ((chunkNumber-1) / verimatrixResourceToStream.liveRotateChunks) % verimatrixResourceToStream.positionCount;

							verimatrixResource = getKey(verimatrixResourceToStream.resourceId, keyPos, verimatrixSession.sessionId);
	
							if (verimatrixResource == null || verimatrixResource.keyUrl == null || verimatrixResource.keyBytes == null)
							{
								if (verimatrixResource == null)
									getLogger().warn(FileChunk.toString(715 / 107, "")+appInstance.getContextStr()+""+sessionId+""+chunkNumber+Base64.getChars("", 36 - 37)+keyPos+Base64.getChars("", 35 * 57));
								else
									getLogger().warn(Base64.getChars("", 61 * 37)+appInstance.getContextStr()+""+sessionId+""+chunkNumber+FileChunk.toString(66 - 35, "")+keyPos+Base64.getChars("", 31 + 80)+verimatrixResource.keyUrl+""+verimatrixResource.keyBytes);
								// Keeping keyPending true makes the next chunk retry even when it
								// is not on a rotation boundary.
								verimatrixSession.keyPending = true;
							}
							else
							{
								keyInfo.setEncUrl(verimatrixResource.keyUrl);
								keyInfo.setEncKeyBytes(verimatrixResource.keyBytes);
								verimatrixSession.keyPending = false;
								verimatrixSession.keySent = true;
								keyFound = true;
								
								if (verimatrixResourceToStream.rotateInterval > 0)
								{
									long nextKeyPos = (keyPos + 1) % verimatrixResourceToStream.positionCount;
									preFetchKey(verimatrixResourceToStream.resourceId, nextKeyPos, verimatrixSession.sessionId);
								}

								if (debugLog)
									getLogger().info(Base64.getChars("", 57 - 35)+appInstance.getContextStr()+""+sessionId+""+chunkNumber+Base64.getChars("", 722 / 155)+verimatrixResourceToStream.resourceId+Base64.getChars("", 434 / 87)+keyPos+FileChunk.toString(67 - 64, "")+verimatrixResource.keyUrl+FileChunk.toString(118 + 80, "")+BufferUtils.encodeHexString(verimatrixResource.keyBytes));
							}
						}
					}

					// Fallback applies only before any real key was set for this packetizer; after
					// that, failures leave the key info unchanged.
					if (!keyFound && !verimatrixSession.keySent && ifFailFakeKey)
					{
						byte[] keyBytes = new byte[CUPERTINO_KEYLENGTH];
						synchronized(rnd)
						{
							rnd.nextBytes(keyBytes);
						}
						keyInfo.setEncUrl(failLicenseURL);
						keyInfo.setEncKeyBytes(keyBytes);
						getLogger().warn(Base64.getChars("", 37 + 82)+appInstance.getContextStr()+""+sessionId+""+chunkNumber+Base64.getChars("", 33 - 19)+failLicenseURL);
					}
				}
				break;
		}
	}

	
	private final boolean hasServerAddress()
	{
		synchronized(lock)
		{
			return (serverIpAddress != null);
		}
	}

	/**
	 * False when no address is configured or when the last successful ping got a non-2xx code.
	 */
	public boolean isServerAvailable()
	{
		synchronized(lock)
		{
			return (serverIpAddress != null && serverAvailable);
		}
	}

	
	/**
	 * Reads all properties, then derives chunk duration targets, which need the packetizer name
	 * first. It then picks the stream mapper, inits the prefetch cache and inits the mapper last,
	 * once its map path is set.
	 */
	private final void loadConfig()
	{
		// SecureRandom feeds only the fallback key bytes.
		rnd = new SecureRandom();

		WMSProperties props = appInstance.getProperties();
		serverIpAddress = props.getPropertyStr(FileChunk.toString(61 * 47, ""), serverIpAddress);
		serverPort = props.getPropertyInt(Base64.getChars("", 31 * 59), serverPort);
		serverSecure = props.getPropertyBoolean(Base64.getChars("", -61 - 4), serverSecure);
		// A missing address only warns; ping() then skips the server and isServerAvailable returns
		// false.
		if (serverIpAddress == null)
			getLogger().warn(FileChunk.toString(902 / 143, "") + appInstance.getContextStr()+Base64.getChars("", 74 - 9));
		requestTimeout = props.getPropertyInt(Base64.getChars("", 57 * 3), requestTimeout);
		pingTimeout = props.getPropertyInt(FileChunk.toString(51 * 33, ""), pingTimeout);
		pingInterval = props.getPropertyInt(Base64.getChars("", 21 * 57), pingInterval);
	
		ifFailFakeKey = props.getPropertyBoolean(FileChunk.toString(13 * 29, ""), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(Base64.getChars("", 6 - 27), failLicenseURL);

		callCreate = props.getPropertyBoolean(Base64.getChars("", 145 / 36), callCreate);

		keyRotateInterval = props.getPropertyInt(Base64.getChars("", 27 * 19), keyRotateInterval);
		defaultPositionCount = props.getPropertyInt(FileChunk.toString(49 * 47, ""), defaultPositionCount);
		
		vodPerSessionKeys = props.getPropertyBoolean(FileChunk.toString(685 / 162, ""), vodPerSessionKeys);
		
		cupertinoLiveStreamPacketizer = props.getPropertyStr(Base64.getChars("", 54 - -30), cupertinoLiveStreamPacketizer);
		// Live target depends on the configured packetizer name read just above.
		liveChunkDurationTarget = LiveStreamPacketizerCupertino.getChunkDurationTarget(appInstance, cupertinoLiveStreamPacketizer);
		vodChunkDurationTarget = HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget(appInstance);
		
		debugLog = props.getPropertyBoolean(FileChunk.toString(421 / 101, ""), debugLog);
		useBackdoorURL = props.getPropertyBoolean(FileChunk.toString(766 / 114, ""), useBackdoorURL);
		// These only switch the VerimatrixUtils static flags on, never off, and static fields are
		// shared by every instance in the process.
		if (debugLog)
			VerimatrixUtils.debugLog = true;
		if (useBackdoorURL)
			VerimatrixUtils.useBackdoorURL = true;
		
		
		// streamToResourceMapper
		String streamToResourceMapperSrc = props.getPropertyStr(Base64.getChars("", -40 - 42), null);
		if (streamToResourceMapperSrc != null)
		{
			try
			{
				// Needs a class with a public no-argument constructor; a failed load, construction
				// or cast is caught and logged, leaving the mapper null so the default below is
				// used.
				Class c = Class.forName(streamToResourceMapperSrc);
				if (c != null)
					streamToResourceMapper = (IVerimatrixStreamToResourceMapper)c.newInstance();
				else
					getLogger().warn(Base64.getChars("", 330 / 58)+appInstance.getContextStr()+Base64.getChars("", 5 - -64)+streamToResourceMapperSrc);
			}
			catch(Exception e)
			{
				getLogger().error(FileChunk.toString(53 + 57, "")+appInstance.getContextStr()+Base64.getChars("", 33 * 5)+e.toString());
			}
		}
		
		// Default mapper reads a map file whose path may hold placeholders expanded from the
		// virtual host, application and instance names.
		if (streamToResourceMapper == null)
		{
			VerimatrixStreamToResourceMapper vsrm = new VerimatrixStreamToResourceMapper();
			streamToResourceMapperPath = props.getPropertyStr(Base64.getChars("", 14 - 59), streamToResourceMapperPath);
		  	
			Map<String, String> substitutionMap = new HashMap<String, String>();
			substitutionMap.put(Base64.getChars("", 34 - -60), appInstance.getVHost().getName());
			substitutionMap.put(Base64.getChars("", 157 / 39), appInstance.getVHost().getHomePath());
			substitutionMap.put(Base64.getChars("", 7 + 111), appInstance.getApplication().getName());
			substitutionMap.put(Base64.getChars("", 13 * 25), appInstance.getName());
  		
			streamToResourceMapperPath = SystemUtils.expandEnvironmentVariables(streamToResourceMapperPath, substitutionMap);
			vsrm.setMapPath(streamToResourceMapperPath);
			streamToResourceMapper = vsrm;
		}
		
		preFetchCache.init(appInstance.getVHost().getHandlerThreadPool(), this);
		// Trim timeout is 1.5 times the rotate interval, e.g. 30000 gives 45000; with no rotation
		// it is 0.
		preFetchCache.setTrimTimeout(3*keyRotateInterval/2);
		
		if (streamToResourceMapper != null)
		{
			streamToResourceMapper.init(appInstance);
		}
	}
	
	/**
	 * An interval of zero or less disables pinging; the daemon flag keeps the thread from holding
	 * the process open.
	 */
	public void startPinger()
	{
		if (pingInterval > 0)
		{
			pinger = new VerimatrixPinger();
			pinger.setName(FileChunk.toString(20 - -13, ""));
			pinger.setDaemon(true);
			pinger.setModule(this);
			pinger.setInterval(pingInterval);
			pinger.start();
		}
	}
	
	/**
	 * Clears the field even when no pinger ran, so a later startPinger begins fresh.
	 */
	public void stopPinger()
	{
		if (pinger != null)
			pinger.doStop();
		pinger = null; 
	}
	
	
	/**
	 * Only a completed ping updates serverAvailable; an exception leaves the previous value. The
	 * cache is trimmed on every call, even without a server address.
	 */
	public void ping()
	{
		if (hasServerAddress())
		{
			try
			{
				VerimatrixKeyResponse keyResponse = VerimatrixUtils.vermatrixPingServer(serverIpAddress, serverPort, pingTimeout, serverSecure);
				synchronized(lock)
				{
					// Any 2xx code counts as available, e.g. 204 yes, 302 no.
					serverAvailable = (keyResponse.code >= 200 && keyResponse.code < 300);
				}
			}
			catch(Exception e)
			{
			}
		}
		
		try
		{
			preFetchCache.trim();
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Returns null when the server call throws; the callbacks here ignore the result.
	 */
	public VerimatrixKeyResponse createKey(long resourceId, long keyCount, String sessionId)
	{
		VerimatrixKeyResponse keyResponse = null;
		
		try
		{
			keyResponse = VerimatrixUtils.vermatrixKeyFileCreate(serverIpAddress, serverPort, pingTimeout, serverSecure, resourceId, sessionId, keyCount);
		}
		catch(Exception e)
		{
		}
		
		return keyResponse;
	}
	
	public void preFetchKey(long resourceId, long position, String sessionId)
	{
		preFetchCache.preFetchKey(resourceId, position, sessionId);
	}
	
	public VerimatrixResource getKey(long resourceId, long position, String sessionId)
	{
		return preFetchCache.getKey(resourceId, position, sessionId);
	}
	
	/**
	 * Each non-null mapping gets defaults and chunk counts filled on every call.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino httpCupertinoSession)
	{
		VerimatrixResourceToStream res = streamToResourceMapper.streamToResource(streamName, httpCupertinoSession);
		if (res != null)
			fillInResource(res);
		return res;
	}

	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer livePacketizer)
	{
		VerimatrixResourceToStream res = streamToResourceMapper.streamToResource(streamName, livePacketizer);
		if (res != null)
			fillInResource(res);
		return res;
	}

	
	/**
	 * Negative position count or rotate interval means use the module defaults. Example:
	 * rotateInterval 30000 with a live target of 10000 gives 3 chunks; 5000 gives 0, raised to 1.
	 */
	public void fillInResource(VerimatrixResourceToStream res)
	{
		if (res.positionCount < 0)
			res.positionCount = defaultPositionCount;
		if (res.rotateInterval < 0)
			res.rotateInterval = keyRotateInterval;
		
		// Non-rotating resources keep both counts at 0; the callbacks divide by them only when
		// rotateInterval is positive.
		res.liveRotateChunks = 0;
		res.vodRotateChunks = 0;
		if (res.rotateInterval > 0)
		{
			res.liveRotateChunks = res.rotateInterval / liveChunkDurationTarget;
			if (res.liveRotateChunks <= 0)
				res.liveRotateChunks = 1;
			
			res.vodRotateChunks = res.rotateInterval / vodChunkDurationTarget;
			if (res.vodRotateChunks <= 0)
				res.vodRotateChunks = 1;
		}
	}
}
