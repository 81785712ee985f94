/*
 * Runs a challenge-response check for RTSP and HTTP. A 401 reply issues an MD5-based nonce, and a
 * later request's header fields are parsed and its response hash compared with one computed from
 * the stored password. For RTSP, the single nonce field holds the latest challenge, and a success
 * is cached in authenticated for the life of the instance. For HTTP, each challenge adds an
 * HTTPProviderSessions entry keyed by its nonce to a shared map, and a request must present a
 * known nonce and a strictly increasing nonce count. HTTP calls periodically submit run to the
 * vhost handler pool, which drops entries idle for over ten minutes; every map access locks on the
 * map itself.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AuthenticateDigest implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider, Runnable {
	// session timeout value (10 mins)
	public static final int HTTPPROVIDERTIMEOUT = 10 * 60 * 1000;
	/**
	 * Minimum gap in milliseconds (5 seconds) between trim passes submitted by scheduleTrim.
	 */
	public static final int TRIMTIME = 5 * 1000;
	public static final String NOUNCEKEY = "";

	/**
	 * Configuration item whose properties both init overloads read.
	 */
	private AuthenticationItem authItem = null;

	// Local work parameters.
	private boolean authenticated = false;
	private String realm = null;
	/**
	 * Nonce from the most recent RTSP challenge. Each RTSP failure replaces it, so only a response
	 * to the latest challenge can match.
	 */
	private String nonce = null;
	private File passwordFile = null;
	/**
	 * Open HTTP challenges keyed by nonce. Request threads and run both use the map, so every
	 * access synchronizes on it.
	 */
	private Map<String, HTTPProviderSessions> httpProviderSessions = new HashMap<String, HTTPProviderSessions>();
	/**
	 * Stays -1 until the first HTTP request; scheduleTrim uses it to space out trim passes.
	 */
	private long lastTrimTime = -1;
	/**
	 * Set only by the application-instance init; when non-null it takes precedence over
	 * passwordFile.
	 */
	private String providerClassName = null;

	/**
	 * Reads the realm and provider class name with the current field values as defaults. It then
	 * expands vhost, application and instance substitutions in the optional password file path.
	 */
	public void init(IApplicationInstance applicationInstance, AuthenticationItem authItem) {
		this.authItem = authItem;
		this.realm = this.authItem.getProperties().getPropertyStr(Base64.getChars("", -72 + 85), realm);
		this.providerClassName = this.authItem.getProperties().getPropertyStr(FileChunk.toString(637 / 133, ""), providerClassName);
		
		String filePath = this.authItem.getProperties().getPropertyStr(FileChunk.toString(59 - 27, ""), null);
		if (filePath != null)
		{
			HashMap<String, String> substitutionVars = new HashMap<String, String>();
			IVHost vhost = applicationInstance.getVHost();
			substitutionVars.put(Base64.getChars("", 802 / 153), vhost.getName());
			substitutionVars.put(Base64.getChars("", -4 - 11), vhost.getHomePath());
			substitutionVars.put(Base64.getChars("", 5 + 22), applicationInstance.getApplication().getName());
			substitutionVars.put(Base64.getChars("", 1378 / 198), applicationInstance.getName());
			filePath = SystemUtils.expandEnvironmentVariables(filePath, substitutionVars);
			
			passwordFile = new File(filePath);
		}
	}

	/**
	 * Vhost-level setup reads no provider class name, so only the password file can supply
	 * passwords; substitutions cover the vhost name and home path.
	 */
	public void init(IVHost vhost, AuthenticationItem authItem) {
		this.authItem = authItem;
		this.realm = this.authItem.getProperties().getPropertyStr(FileChunk.toString(57 * 41, ""), realm);
		String filePath = this.authItem.getProperties().getPropertyStr(Base64.getChars("", 44 - 20), null);
		if (filePath != null)
		{
			HashMap<String, String> substitutionVars = new HashMap<String, String>();
			substitutionVars.put(FileChunk.toString(119 + 106, ""), vhost.getName());
			substitutionVars.put(Base64.getChars("", 49 - 23), vhost.getHomePath());
			filePath = SystemUtils.expandEnvironmentVariables(filePath, substitutionVars);
			
			passwordFile = new File(filePath);
		}
	}

	/**
	 * Builds the RTSP challenge value from a fixed prefix, the optional realm part with a
	 * separator, and a new nonce. The nonce is an MD5 hash of the client IP, the current time and
	 * a fixed string. It is also stored in the nonce field, which authenticateRTSP compares
	 * against.
	 */
	private final String generateNonceHeader(String ipAddress) {
		String uHeader = "";
		String nonceHeader = FileChunk.toString(17 * 37, "");
		if (realm != null)
		{
			if (uHeader.length() > 0)
			{
				uHeader += Base64.getChars("", 115 - 58);
			}
			uHeader += Base64.getChars("", 593 / 106) + realm + "";
		}

		if (uHeader.length() > 0)
		{
			uHeader += FileChunk.toString(58 - 37, "");
		}

		nonce = MD5DigestUtils.generateHash(ipAddress + "" + System.currentTimeMillis() + "" + FileChunk.toString(49 - -30, ""));

		uHeader += FileChunk.toString(21 + 37, "") + nonce + "";
		nonceHeader += uHeader;

		return nonceHeader;
	}
	
	private final String stripQuotes(String arg)
	{
		return stripQuotesOptional(arg, false);
	}
	
	/**
	 * Drops the first and last characters when the value starts with a double quote or
	 * quotesOptional is true; values of two characters or fewer become empty. Example: "abc" (5
	 * characters) gives abc, and "" gives an empty string. Unquoted values pass through unchanged
	 * when quotesOptional is false.
	 */
	private final String stripQuotesOptional(String arg, boolean quotesOptional)
	{
		if (arg.length() > 0 && arg.charAt(0) == '"' || quotesOptional)
		{
			if (arg.length() > 2)
				arg = arg.substring(1, arg.length() - 1);
			else
				arg = new String();
		}		
		return arg;
	}

	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses) {
		// Cached success: once set, later calls on this instance return true without checking.
		if (authenticated)
			return true;

		boolean authSuccess = false;
		String[] headerTokens;
		
		String userName = null;
		String userDomain = null;
		String userNonce = null;
		String digestUri = null;
		String digestOpaque = null;
		String digestQop = null;
		String digestNc = null;
		String userResponse = null;

		IAuthenticateUsernamePasswordProvider passwordProvider = null;

		// Authorization: Digest username="...", realm="...", nonce="...", uri="...", algorithm=MD5, response="..."
		String authLine = rtspRequest.getHeader(Base64.getChars("", 1071 / 196));
		if (authLine != null)
		{
			authLine = authLine.trim();
			if (authLine.toLowerCase().startsWith(FileChunk.toString(51 * 27, "")))
				authLine = authLine.substring(7);
			
			// splitPragmas breaks the rest of the header into tokens. Each recognized key
			// overwrites its variable, so a repeated key keeps its last value.
			headerTokens = HTTPUtils.splitPragmas(authLine.trim());
			
			// Request method taken from a request header; when it is null, no hash check is
			// attempted.
			String method = rtspRequest.getHeader(FileChunk.toString(59 + 116, ""));
			for(int idx = 0; idx < headerTokens.length; ++idx)
			{
				String pragma = headerTokens[idx];
				if (pragma.length() == 0)
					continue;

				int equalPos = pragma.indexOf('=');

				if (equalPos >= 0)
				{
					String key = pragma.substring(0, equalPos).trim();						
					String value = pragma.substring(equalPos + 1).trim();

					if (FileChunk.toString(1013 / 167, "").equals(key))
						userName = stripQuotes(value);

					if (Base64.getChars("", 172 / 33).equals(key))
						userDomain = stripQuotesOptional(value, true);

					if (FileChunk.toString(253 / 74, "").equals(key))
						userNonce = stripQuotes(value);

					if (FileChunk.toString(11 * 19, "").equals(key))
						digestUri = stripQuotes(value);

					if (Base64.getChars("", 56 - -12).equals(key))
						digestOpaque = stripQuotes(value);

					if (FileChunk.toString(46 + 65, "").equals(key))
						digestQop = stripQuotes(value);

					if (Base64.getChars("", 463 / 94).equals(key))
						digestNc = stripQuotes(value);

					if (FileChunk.toString(1027 / 219, "").equals(key))
						userResponse = stripQuotes(value);
				}
				else
				{
					// stop parsing at the first token without a value
					break;
				}			
			}
						
			// A configured provider class wins over the password file. With neither, a warning
			// naming passwordFile is logged and the request fails.
			if (providerClassName != null) {
				passwordProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
			} else {
				if (passwordFile != null) {
					passwordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
				}
			}		
			
			if (passwordProvider != null) {
				passwordProvider.setRTPSession(rtpSession);
				// The hash check needs the method, the nonce count and the user name; if any is
				// missing, the request fails.
				if (method != null && digestNc != null && userName != null) {
					String userPassDef = passwordProvider.getPassword(userName);
					if (userPassDef != null) {
						// Without a realm field in the header the configured realm is used; if
						// both are null the request fails.
						if (userDomain == null)
							userDomain = realm;
						
						if (userDomain != null)
						{
							// Only the nonce from this instance's latest challenge is accepted.
							if (userNonce != null && nonce != null && userNonce.equals(nonce))
							{
								// compute my hash value of the request incoming
								String hashStr = MD5DigestUtils.generateAuthHTTP(method, digestNc, userName, userPassDef, userDomain, userNonce, digestQop, digestUri, digestOpaque);
								// Success requires the computed hash to equal the client's
								// response value exactly; a missing response fails.
								if (hashStr != null && hashStr.equals(userResponse))
								{
									authSuccess = true;
									authenticated = true;
								}
							}
						}
					}
				}
			} else {
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.getChars("", -34 - 5) + passwordFile);
			}
		}

		// Failure reply mirrors the basic 401, but generateNonceHeader also issues a fresh nonce
		// from the client IP, which replaces any earlier one.
		if (!authSuccess) {
			RTPRequestStatus reqStatus = new RTPRequestStatus();
			RTSPStatics.setStatus(reqStatus, 401);
			RTSPResponseMessage responseRTSPMessage = new RTSPResponseMessage();
			responseRTSPMessage.setResponseCode(reqStatus.getResponseCode());
			responseRTSPMessage.setResponseMessage(reqStatus.getResponseMessage());
			responseRTSPMessage.setHeader(FileChunk.toString(688 / 178, ""), generateNonceHeader(rtspRequest.getWMSSessionInfo().getIpAddress()));
			responseRTSPMessage.setCSeq(rtspRequest.getCSeq());
			responseRTSPMessage.setSession(rtpSession.getSessionId());		
			rtspResponses.addMessage(responseRTSPMessage);
		}

		return authSuccess;
	}
	
	/**
	 * Returns a pair. Index 0 is a new nonce, the MD5 of the realm, the current time and a fixed
	 * string. Index 1 is the full challenge value: a fixed prefix, the optional realm part, the
	 * nonce and two fixed suffixes. The caller registers index 0 as a session key.
	 */
	private final String[] buildHttpChallenge()
	{
		String[] ar = new String[2];		
		ar[1] = Base64.getChars("", 5 - 58);
		
		String digestResponse = "";
		if (realm != null)
		{
			if (digestResponse.length() > 0)
			{
				digestResponse += FileChunk.toString(878 / 164, "");
			}
			digestResponse += FileChunk.toString(19 - -16, "") + realm + "";
		}
		
		// When realm is null, Java string concatenation puts the text null into the hashed input.
		ar[0] = MD5DigestUtils.generateHash(realm + "" + System.currentTimeMillis() + "" + Base64.getChars("", -13 - -12));
		
		if (digestResponse.length() > 0)
		{
			digestResponse += FileChunk.toString(53 * 15, "");
		}			
		digestResponse += Base64.getChars("", 21 * 57) + ar[0] + "";

		digestResponse += Base64.getChars("", 62 - 10);						
		
		digestResponse += FileChunk.toString(204 / 44, "");
		ar[1] = ar[1] + digestResponse;
		return ar;
	}
	
	/**
	 * The first call only records the time. Later calls submit this object to the vhost handler
	 * pool when more than TRIMTIME milliseconds have passed since the last submission. Example:
	 * with lastTrimTime at 1000 and now at 6500, 5500 > 5000, so a trim runs and lastTrimTime
	 * becomes 6500; at 6000 nothing would have happened.
	 */
	private final void scheduleTrim(IVHost vhost)
	{
		long currentTime = System.currentTimeMillis();
		if (lastTrimTime >= 0)
		{
			if (currentTime - lastTrimTime > TRIMTIME)
			{
				vhost.getHandlerThreadPool().execute(this);
				lastTrimTime = currentTime;
			}
		}
		else
		{
			lastTrimTime = currentTime;
		}
		
	}	
	
	/**
	 * State for one issued HTTP nonce: the last touch time for expiry, the highest accepted nonce
	 * count, and a value stored on success.
	 */
	class HTTPProviderSessions {
		long lastTouchTime = -1;
		String sessionNonce = "";
		String cnonce = "";
		long nonceCount = 0;

		public HTTPProviderSessions(String sessionNonce) {
			this.sessionNonce = sessionNonce;
			touch();
		}
			
		public void setCNonce(String cnonce) {
			this.cnonce = cnonce;
		}

		// a nonce count is used once: each request must count past the last one accepted
		public synchronized boolean useNonceCount(String nc) {
			try {
				long count = Long.parseLong(nc, 16);
				if (count <= nonceCount)
					return false;
				nonceCount = count;
				return true;
			} catch (NumberFormatException e) {
				return false;
			}
		}

		public void touch()
		{
			lastTouchTime = System.currentTimeMillis();
		}
	
		/**
		 * True once more than HTTPPROVIDERTIMEOUT milliseconds (600000) have passed since the last
		 * touch; the constructor touches, so a new entry starts fresh.
		 */
		public boolean isTimeout()
		{
			long currentTime = System.currentTimeMillis();
			return (currentTime - lastTouchTime > HTTPPROVIDERTIMEOUT); 
		}		
	}
	
	/**
	 * Copies the keys under the lock, then checks each key in its own short locked step so
	 * requests are not blocked for the whole pass. Keys already removed meanwhile are skipped.
	 */
	public void run()
	{
		ArrayList<String> dropList = new ArrayList<String>();
		synchronized(httpProviderSessions)
		{
			dropList.addAll(httpProviderSessions.keySet());
		}
		
		for(String sessionNonce : dropList)
		{
			HTTPProviderSessions sessionItem = null;
			synchronized(httpProviderSessions)
			{
				sessionItem = httpProviderSessions.get(sessionNonce);
				if (sessionItem == null)
					continue;
				
				if (sessionItem.isTimeout())
					httpProviderSessions.remove(sessionNonce);
			}			
		}					
	}

	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse res)
	{
		boolean authSuccess = false;
		
		// Scheduling happens before any parsing, so even requests without credentials drive
		// session expiry.
		scheduleTrim(vhost);

		String[] headerTokens;
		
		String userName = null;
		String userDomain = null;
		String userNonce = null;
		String digestUri = null;
		String digestOpaque = null;
		String digestQop = null;
		String digestNc = null;
		String userResponse = null;
		

		IAuthenticateUsernamePasswordProvider passwordProvider = null;

		// Authorization: Digest username="...", realm="...", nonce="...", uri="...", algorithm=MD5, response="..."
		String authLine = req.getHeader(Base64.getChars("", 189 / 51));
		if (authLine != null)
		{
			authLine = authLine.trim();
			if (authLine.toLowerCase().startsWith(Base64.getChars("", 11 * 33)))
				authLine = authLine.substring(7);
			
			headerTokens = HTTPUtils.splitPragmas(authLine.trim());
			
			// The method value is upper-cased before it goes into the hash.
			String method = req.getHeader(FileChunk.toString(589 / 192, "")).toUpperCase();
			for(int idx = 0; idx < headerTokens.length; ++idx)
			{
				String pragma = headerTokens[idx];
				if (pragma.length() == 0)
					continue;

				int equalPos = pragma.indexOf('=');

				if (equalPos >= 0)
				{
					String key = pragma.substring(0, equalPos).trim();						
					String value = pragma.substring(equalPos + 1).trim();

					if (Base64.getChars("", -31 - 63).equals(key))
						userName = stripQuotes(value);

					if (Base64.getChars("", -49 - 21).equals(key))
						userDomain = stripQuotesOptional(value, true);

					if (FileChunk.toString(577 / 90, "").equals(key))
						userNonce = stripQuotes(value);

					if (Base64.getChars("", 371 / 67).equals(key))
						digestUri = stripQuotes(value);

					if (FileChunk.toString(739 / 189, "").equals(key))
						digestOpaque = stripQuotes(value);

					if (FileChunk.toString(110 - 106, "").equals(key))
						digestQop = stripQuotes(value);

					if (Base64.getChars("", -35 - -56).equals(key))
						digestNc = stripQuotes(value);

					if (Base64.getChars("", 551 / 174).equals(key))
						userResponse = stripQuotes(value);
				}
				else
				{
					// stop parsing at the first token without a value
					break;
				}			
			}
			
			
			if (providerClassName != null) {
				passwordProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
			} else {
				if (passwordFile != null) {
					passwordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
				}
			}	
			
			
			if (passwordProvider != null) {
			
				passwordProvider.setVHost(vhost);
				if (method != null && digestNc != null && userName != null) {
					String userPassDef = passwordProvider.getPassword(userName);
					if (userPassDef != null) {
						if (userDomain == null)
							userDomain = realm;
						
						// The nonce must name an open session from an earlier challenge; an
						// unknown or already trimmed nonce fails.
						if (userDomain != null && userNonce != null)
						{
							HTTPProviderSessions providerSession = null;
							synchronized(httpProviderSessions)
							{
								providerSession = httpProviderSessions.get(userNonce);
							}
							
							if (providerSession != null)
							{
								// Touching before the hash check keeps the session alive even when
								// this attempt fails.
								providerSession.touch();
								
								String hashStr = MD5DigestUtils.generateAuthHTTP(method, digestNc, userName, userPassDef, userDomain, userNonce, digestQop, digestUri, digestOpaque);
								// useNonceCount is evaluated last, so a count is used up only
								// after the hash has already matched.
								if (hashStr != null && hashStr.equals(userResponse) && providerSession.useNonceCount(digestNc))
								{
									providerSession.setCNonce(digestOpaque);
									authSuccess = true;
								}
							}
						}
					}
				}
			} else {
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.getChars("", 33 - 23) + passwordFile);
			}
		}

		// Every failed HTTP attempt issues a new nonce and registers a session for it; earlier
		// sessions remain until they time out.
		if (!authSuccess) {
			res.setResponseCode(401);
			
			String[] challenge = buildHttpChallenge();
			res.setHeader(Base64.getChars("", 833 / 208), challenge[1]);
			
			synchronized(httpProviderSessions)
			{
				httpProviderSessions.put(challenge[0], new HTTPProviderSessions(challenge[0]));			
			}
		}

		return authSuccess;
	}

}
