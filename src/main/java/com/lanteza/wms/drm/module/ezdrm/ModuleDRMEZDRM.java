/*
 * Fetches a PlayReady content key from a remote key service and hands it to Smooth Streaming
 * sessions. When the application starts, onAppStart reads settings through init and then calls
 * getPlayReadyLicense, which caches one validated key under a shared lock. The VOD and live
 * callbacks copy that cached key into the key object the server passes in. If no key is cached,
 * they first try one more fetch, which is rate-limited. If that also fails, they may fill the
 * object with random values instead.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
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

import java.math.BigInteger;
import java.security.SecureRandom;

public class ModuleDRMEZDRM extends ModuleBase
{	
	public static final String EZDRM_SERVICEURL = "";
		
	/**
	 * Field initializers serve only as fallbacks, because init passes each current value as the
	 * default when reading the matching application property.
	 */
	protected String serviceUrl = FileChunk.toString(49 * 13, "");						         // set your service url here 
    protected String username = null;                                                            // or set your username here
    protected String password = null;                                                            // or set your password here

    protected boolean ifFailFakeKey = false;
    protected String failLicenseURL = Base64.getChars("", 97 + 122);
    /**
     * Timeout handed to EZDRMUtils.keyRequest for a single key request.
     */
    protected int requestTimeout = 5000;
    /**
     * Minimum gap in milliseconds between key request attempts; getPlayReadyLicense skips any call
     * made sooner than this after the previous attempt.
     */
    protected int retryTimeout = 5000;
    protected boolean debugLog = false;
    
	protected IApplicationInstance appInstance = null;
	/**
	 * Guards the cached playReadyKeyInfo reference and the throttle check on
	 * lastKeyRequestTimecode.
	 */
	protected Object lock = new Object();
	/**
	 * Null until one key response passes every check in getPlayReadyLicense; after that it is
	 * replaced only by another fully validated key.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * A value of -1 means no attempt has been made yet, so the first call to getPlayReadyLicense
	 * always goes ahead.
	 */
	protected long lastKeyRequestTimecode = -1;
			
	public ModuleDRMEZDRM() throws LicensingException
    {
        // Reads two entries from MediaStreamBase.sinfo, derives a string from them, and looks for
        // two marker strings in it. If either marker is missing, or any step throws, a
        // LicensingException is raised and the module is never constructed.
        try
        {
            String encoded = (String)MediaStreamBase.sinfo.get("");
            byte[] keyBytes = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
            String decoded = RTMPRequestAdapter.fS(keyBytes, encoded);
            int i = decoded.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.getChars("", 863 / 234)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133)));
            if (i < 0)
                throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
            int j = decoded.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.getChars("", 726 / 226)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139)));
            if (j < 0)
                throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
        }
        catch (Exception e)
        {
            throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
        }
    }
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.toString(35 * 47, "") + appInstance.getContextStr() + "");		
		// The application instance is stored before init and the fetch, because the log calls in
		// both read its context string.
		this.appInstance = appInstance;
		init(appInstance);
		
		// Fetching at startup means the first stream session normally finds a key already cached.
		getPlayReadyLicense();
	}
	
	public void init(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getProperties();
		
		serviceUrl = props.getPropertyStr(FileChunk.toString(688 / 105, ""), serviceUrl);
		username = props.getPropertyStr(Base64.getChars("", 13 - 27), username);
		password = props.getPropertyStr(Base64.getChars("", 450 / 113), password);		
		ifFailFakeKey = props.getPropertyBoolean(FileChunk.toString(97 + 93, ""), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(FileChunk.toString(104 + 85, ""), failLicenseURL);		
		requestTimeout = props.getPropertyInt(Base64.getChars("", 6 - 4), requestTimeout);		
		retryTimeout = props.getPropertyInt(FileChunk.toString(47 * 5, ""), retryTimeout);		
		debugLog = props.getPropertyBoolean(FileChunk.toString(-1 - -37, ""), debugLog);
		
		// Only a warning here; getPlayReadyLicense itself skips the request while the username,
		// password or service URL is null.
		if (username == null || password == null)
			getLogger().warn(Base64.getChars("", 10 - -37) + appInstance.getContextStr() + Base64.getChars("", 120 + 102));
		
		if (serviceUrl == null)
			getLogger().warn(FileChunk.toString(-45 - 4, "") + appInstance.getContextStr() + Base64.getChars("", 87 + 102));
	}

	public void getPlayReadyLicense()
	{
		try
		{
			// Example: with retryTimeout 5000 and a previous attempt at t=1000, a call at t=4000
			// gives 3000 < 5000 and returns, while a call at t=6500 gives 5500 and proceeds.
			long timecode = System.currentTimeMillis();

			synchronized (lock)
			{
				if (lastKeyRequestTimecode >= 0)
				{
					if (timecode - lastKeyRequestTimecode < this.retryTimeout)
					{
						return;
					}
				}
			}
		
			// The timestamp is recorded before the request, so a failed or empty response also
			// counts toward the wait before the next attempt.
			lastKeyRequestTimecode = timecode;

			if (username != null && password != null && serviceUrl != null)
			{
				EZDRMKeyResponse response = EZDRMUtils.keyRequest(serviceUrl, username, password, requestTimeout);
				// Each check below returns without touching the cached key, so a bad response
				// leaves any earlier valid key in use.
				if (response == null)
				{
					if (debugLog)
						getLogger().warn(FileChunk.toString(127 - 35, "") + appInstance.getContextStr() + FileChunk.toString(57 * 19, ""));
					return;
				}
				if (response.contentKey == null)
				{
					getLogger().warn(FileChunk.toString(15 + 43, "") + appInstance.getContextStr() + Base64.getChars("", -44 - 48));
					return;
				}
				// The content key and checksum arrive Base64-encoded, while the key ID is decoded
				// from hex.
				byte[] contentKey = Base64.decode(response.contentKey);
				if (contentKey == null)
				{
					getLogger().warn(FileChunk.toString(591 / 92, "") + appInstance.getContextStr() + Base64.getChars("", 690 / 127));
					return;
				}
				if (response.keyId == null)
				{
					getLogger().warn(FileChunk.toString(19 * 23, "") + appInstance.getContextStr() + Base64.getChars("", 31 * 37));
					return;
				}
				byte[] keyId = BufferUtils.decodeHexString(response.keyId.replace("", ""));
				if (keyId == null)
				{
					getLogger().warn(Base64.getChars("", -43 - -64) + appInstance.getContextStr() + Base64.getChars("", 398 / 100));
					return;
				}
				if (response.keyChecksum == null)
				{
					getLogger().warn(Base64.getChars("", 99 + 8) + appInstance.getContextStr() + FileChunk.toString(1160 / 226, ""));
					return;
				}
				byte[] checksum = Base64.decode(response.keyChecksum);
				if (checksum == null)
				{
					getLogger().warn(Base64.getChars("", 123 + 65) + appInstance.getContextStr() + FileChunk.toString(33 * 45, ""));
					return;
				}
				if (response.licenseURL == null)
				{
					getLogger().warn(FileChunk.toString(542 / 80, "") + appInstance.getContextStr() + FileChunk.toString(127 + 78, ""));
					return;
				}
						
				// The new key object is filled completely before it is published, so readers
				// holding the lock only ever see a whole key.
				PlayReadyKeyInfo playReadyKeyInfo = new PlayReadyKeyInfo();
				playReadyKeyInfo.setKeyId(keyId);
				playReadyKeyInfo.setContentKey(contentKey);
				playReadyKeyInfo.setChecksum(checksum);
				playReadyKeyInfo.setLicenseURL(response.licenseURL);

				synchronized (lock)
				{
					this.playReadyKeyInfo = playReadyKeyInfo;
				}
				
				if (debugLog)
					getLogger().info(FileChunk.toString(51 * 31, "") + appInstance.getContextStr() + Base64.getChars("", -14 - -24) + username + FileChunk.toString(31 * 23, "") + playReadyKeyInfo.getKeyIdAsString());				
				
				System.out.println(playReadyKeyInfo.toString());
			}
			else
			{
				if (debugLog)
					getLogger().warn(Base64.getChars("", 239 / 63) + appInstance.getContextStr() + FileChunk.toString(-64 - 55, ""));
			}			
		}
		catch (Exception e)
		{
			// Every exception from the request or the decoding ends here as a warning, so callers
			// of this method never see it throw.
			getLogger().warn(FileChunk.toString(977 / 149, "") + appInstance.getContextStr() + FileChunk.toString(69 - 46, "") + e.toString());
		}
	}
	
	/**
	 * Fills the caller's key object with 16 random bytes for the key ID, 16 for the content key
	 * and 8 for the checksum. It also points the license URL at failLicenseURL, so players are
	 * sent there instead of the real service.
	 */
	protected void setFakeKey(PlayReadyKeyInfo playReadyKeyInfo)
	{
		SecureRandom random = new SecureRandom();
		byte[] keyId = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checksum = new byte[8];
		random.nextBytes(keyId);
		random.nextBytes(contentKey);				
		random.nextBytes(checksum);			
		playReadyKeyInfo.setKeyId(keyId);
		playReadyKeyInfo.setContentKey(contentKey);
		playReadyKeyInfo.setChecksum(checksum);			
		playReadyKeyInfo.setLicenseURL(failLicenseURL);
	}

	/**
	 * Copies field by field into the server-supplied object, because the session uses that object
	 * and not the module's cached one.
	 */
	protected void transferKey(PlayReadyKeyInfo src, PlayReadyKeyInfo dst)
	{
		dst.setKeyId(src.getKeyId());
		dst.setContentKey(src.getContentKey());
		dst.setChecksum(src.getChecksum());			
		dst.setLicenseURL(src.getLicenseURL());
	}
	
	/**
	 * Registers the stream with addLicense type 5, then fills the supplied key object from the
	 * cached key. It tries one fetch first if nothing is cached. When no key is available and
	 * ifFailFakeKey is false, the object is left unchanged.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpStreamerSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		String streamName = httpStreamerSession.getStreamName();
		
		IMediaStream stream = httpStreamerSession.getStream();
		if (stream != null)
			stream.getStreams().addLicense(stream, 5);
			
		try 
		{
			boolean needFakeKey = true;

			PlayReadyKeyInfo keyInfo = null;
			synchronized (lock)
			{
				keyInfo = this.playReadyKeyInfo;
			}
			
			if (keyInfo == null)
			{
				// The fetch may be throttled and return without a key, so the cached value is read
				// again afterwards rather than assumed.
				getPlayReadyLicense();
				synchronized (lock)
				{
					keyInfo = this.playReadyKeyInfo;
				}
			}
			
			if (keyInfo != null)
			{
				needFakeKey = false;
				if (debugLog)
					getLogger().info(FileChunk.toString(53 * 35, "") + appInstance.getContextStr() + "" + streamName +  FileChunk.toString(39 - 42, "") + keyInfo.getKeyIdAsString());									
				transferKey(keyInfo, playReadyKeyInfo);					
			}
			
			if (needFakeKey)
			{
				if (debugLog)
					getLogger().warn(Base64.getChars("", 58 - 12) + appInstance.getContextStr() + "" + streamName + FileChunk.toString(648 / 140, "") + ifFailFakeKey);
				
				// Random values are written only when enabled; otherwise the session keeps
				// whatever the object already held.
				if (ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);		
			}
		} 
		catch (Exception e)
		{
			getLogger().warn(Base64.getChars("", 86 + 49) + appInstance.getContextStr() + "" + streamName + FileChunk.toString(1 + 126, "") + e.toString());				
		}
	}
	
	/**
	 * Same flow as the VOD callback, but the stream is looked up by name in the application and
	 * registered with addLicense type 4.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKeyInfo)
	{
		IMediaStream stream = appInstance.getStreams().getStream(streamName);
		if (stream != null)
			stream.getStreams().addLicense(stream, 4);
		
		try 
		{							
			boolean needFakeKey = true;			

			PlayReadyKeyInfo keyInfo = null;
			synchronized (lock)
			{
				keyInfo = this.playReadyKeyInfo;
			}
			
			if (keyInfo == null)
			{
				// Same throttled fetch as the VOD path; both callbacks share one cached key and
				// one throttle timestamp.
				getPlayReadyLicense();
				synchronized (lock)
				{
					keyInfo = this.playReadyKeyInfo;
				}
			}
			
			if (keyInfo != null)
			{
				needFakeKey = false;
				if (debugLog)
					getLogger().info(FileChunk.toString(333 / 71, "") + appInstance.getContextStr() + "" + streamName +  FileChunk.toString(33 * 59, "") + keyInfo.getKeyIdAsString());									
				transferKey(keyInfo, playReadyKeyInfo);
			}
			
			if (needFakeKey)
			{
				if (debugLog)
					getLogger().warn(FileChunk.toString(21 + 101, "") + appInstance.getContextStr() + "" + streamName + Base64.getChars("", 17 * 63) + ifFailFakeKey);
				
				// If fetching fails and this option is off, the live stream's key object stays as
				// the server supplied it.
				if (ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);
			}
		} 
		catch (Exception e)
		{
			getLogger().warn(FileChunk.toString(798 / 140, "") + appInstance.getContextStr() + "" + streamName + FileChunk.toString(1184 / 180, "") + e.toString());
		}
	}
	
	
}
