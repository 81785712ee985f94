/*
 * Decodes base64 credentials from a request header, splits them into a user name and password, and
 * checks them against a password provider for both RTSP and HTTP requests. One of the two init
 * overloads must run first. Each sets the realm and the password file, and the
 * application-instance overload also sets an optional provider class. The authenticate methods
 * only read those fields. The RTSP path keeps a successful result in the authenticated field for
 * the life of the instance, while the HTTP path checks every request again. On failure both paths
 * answer with status 401 and a challenge header built by buildChallenge.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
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
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;

public class AuthenticateBasic implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider {
	/**
	 * Configuration item whose properties both init overloads read.
	 */
	private AuthenticationItem authItem = null;

	// Local work parameters.
	private boolean authenticated = false;
	/**
	 * Optional realm; when it is null, buildChallenge leaves it out of the challenge.
	 */
	private String realm = null;
	/**
	 * Password file path after variable expansion; it stays null when no path property is
	 * configured, and then only a provider class can supply passwords.
	 */
	private File passwordFile = null;
	/**
	 * Set only by the application-instance init; when non-null it takes precedence over
	 * passwordFile.
	 */
	private String providerClassName = null;

	/**
	 * Reads the realm and provider class name, passing the current field values as defaults so
	 * that unset properties leave them null. It then expands substitution variables in the
	 * optional password file path.
	 */
	public void init(IApplicationInstance applicationInstance, AuthenticationItem authItem) {
		this.authItem = authItem;
		this.realm = this.authItem.getProperties().getPropertyStr(Base64.getChars("", -42 + 126), realm);
		this.providerClassName = this.authItem.getProperties().getPropertyStr(Base64.getChars("", 57 - -37), providerClassName);
		
		String filePath = this.authItem.getProperties().getPropertyStr(Base64.getChars("", 41 * 13), null);
		if (filePath != null)
		{
			// Substitutions offered to expandEnvironmentVariables for the configured path: vhost
			// name, vhost home path, application name and instance name.
			HashMap<String, String> substitutionVars = new HashMap<String, String>();
			IVHost vhost = applicationInstance.getVHost();
			substitutionVars.put(Base64.getChars("", 21 - 23), vhost.getName());
			substitutionVars.put(Base64.getChars("", 842 / 145), vhost.getHomePath());
			substitutionVars.put(Base64.getChars("", 15 + 108), applicationInstance.getApplication().getName());
			substitutionVars.put(Base64.getChars("", -45 - 45), applicationInstance.getName());
			filePath = SystemUtils.expandEnvironmentVariables(filePath, substitutionVars);
			
			passwordFile = new File(filePath);
		}
	}

	/**
	 * Vhost-level setup reads no provider class name, so the password file is the only password
	 * source; substitutions cover only the vhost name and home path.
	 */
	public void init(IVHost vhost, AuthenticationItem authItem) {
		this.authItem = authItem;
		this.realm = this.authItem.getProperties().getPropertyStr(Base64.getChars("", 37 * 19), realm);
		String filePath = this.authItem.getProperties().getPropertyStr(Base64.getChars("", 84 + 78), null);
		if (filePath != null)
		{
			HashMap<String, String> substitutionVars = new HashMap<String, String>();
			substitutionVars.put(Base64.getChars("", 49 * 27), vhost.getName());
			substitutionVars.put(Base64.getChars("", -60 - 43), vhost.getHomePath());
			filePath = SystemUtils.expandEnvironmentVariables(filePath, substitutionVars);
			
			passwordFile = new File(filePath);
		}
	}

	/**
	 * Compares the UTF-8 bytes of both strings with MessageDigest.isEqual, which checks the whole
	 * arrays rather than returning at the first differing byte. expected must be non-null, and
	 * both callers check that first.
	 */
	private static boolean passwordMatches(String expected, String actual) {
		return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), actual.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Starts from a fixed prefix and appends the realm part only when a realm is configured; both
	 * 401 replies use the result as their challenge header.
	 */
	private final String buildChallenge() {
		String header = FileChunk.toString(61 + 18, "");
		if (realm != null)
		{
			header += Base64.getChars("", 60 - 23) + realm + "";
		}
		return header;
	}

	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses) {
		// Once any request on this instance succeeds, authenticated stays true and every later
		// call returns true without reading headers.
		if (authenticated)
			return true;

		boolean authSuccess = false;
		// initialize with credentials
		String userName = null;
		String userPass = null;

		// Authorization: Basic <base64 encoded credentials>
		String authLine = rtspRequest.getHeader(Base64.getChars("", 35 - -62));
		if (authLine != null)
		{
			authLine = authLine.trim();			
			// When the lowercase header starts with the fixed prefix, its first six characters are
			// dropped; otherwise the whole trimmed value is decoded.
			if (authLine.toLowerCase().startsWith(Base64.getChars("", 47 * 15)))
				authLine = authLine.substring(6);

			// base64 decode the string
			byte[] byteCredentials = Base64.decode(authLine.trim());
			String credentials = new String(byteCredentials);

			if (credentials != null)
			{
				int splitPos = credentials.indexOf("");
				// Text before the separator becomes the user name and the rest the password.
				// Without a separator userPass stays null and the username-only branch below
				// applies.
				if (splitPos >= 0)
				{
					userName = credentials.substring(0, splitPos);
					userPass = credentials.substring(splitPos + 1);
				}
				else
				{
					// Username only authentication
					userName = credentials;
				}
			}

			// A configured provider class wins over the password file. With neither, the request
			// fails and a warning naming passwordFile is logged.
			IAuthenticateUsernamePasswordProvider passwordProvider = null;
			if (providerClassName != null) {
				passwordProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
			} else {
				if (passwordFile != null) {
					passwordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
				}
			}

			if (passwordProvider != null) {
				// The provider gets the RTP session before any lookup is made.
				passwordProvider.setRTPSession(rtpSession);
				if (userName != null && userPass != null) {
					String userPassDef = passwordProvider.getPassword(userName);
					if (userPassDef != null && passwordMatches(userPassDef, userPass))
					{
						authSuccess = true;
						authenticated = true;
					}
				} else {
					// A user name alone passes only if the provider knows the user and stores no
					// password for it.
					if (passwordProvider.userExists(userName) && passwordProvider.getPassword(userName) == null) {
						authSuccess = true;
						authenticated = true;
					}
				}
			} else {
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(FileChunk.toString(785 / 219, "") + passwordFile);
			}
		}

		// Failure reply: a 401 status that echoes the request CSeq and the session id and carries
		// the challenge header, queued on rtspResponses for the caller to send.
		if (!authSuccess) {
			RTPRequestStatus reqStatus = new RTPRequestStatus();
			RTSPStatics.setStatus(reqStatus, 401);

			RTSPResponseMessage responseRTSPMessage = new RTSPResponseMessage();
			responseRTSPMessage.setResponseCode(reqStatus.getResponseCode());
			responseRTSPMessage.setResponseMessage(reqStatus.getResponseMessage());
			responseRTSPMessage.setHeader(Base64.getChars("", 366 / 55), buildChallenge());
			responseRTSPMessage.setCSeq(rtspRequest.getCSeq());
			responseRTSPMessage.setSession(rtpSession.getSessionId());
			rtspResponses.addMessage(responseRTSPMessage);
		}

		return authSuccess;
	}


	/**
	 * Runs the same credential check as authenticateRTSP but caches nothing, so each HTTP request
	 * must carry credentials; the provider gets the vhost instead of an RTP session.
	 */
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse res)
	{
		boolean authSuccess = false;

		// initialize with credentials
		String userName = null;
		String userPass = null;

		// Authorization: Basic <base64 encoded credentials>
		String authLine = req.getHeader(FileChunk.toString(65 + 78, ""));
		if (authLine != null)
		{
			authLine = authLine.trim();			
			if (authLine.toLowerCase().startsWith(Base64.getChars("", 41 * 57)))
				authLine = authLine.substring(6);
			
			// base64 decode the string
			byte[] byteCredentials = Base64.decode(authLine.trim());
			String credentials = new String(byteCredentials);

			if (credentials != null)
			{
				int splitPos = credentials.indexOf("");
				if (splitPos >= 0)
				{
					userName = credentials.substring(0, splitPos);
					userPass = credentials.substring(splitPos + 1);
				}
				else
				{
					// Username only authentication
					userName = credentials;
				}
			}
			
			IAuthenticateUsernamePasswordProvider passwordProvider = null;
			if (providerClassName != null) {
				passwordProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
			} else {
				if (passwordFile != null) {
					passwordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
				}
			}
			
			if (passwordProvider != null) {
				passwordProvider.setVHost(vhost);
				if (userName != null && userPass != null) {
					String userPassDef = passwordProvider.getPassword(userName);
					if (userPassDef != null && passwordMatches(userPassDef, userPass))
					{
						authSuccess = true;
					}
				} else {
					if (passwordProvider.userExists(userName) && passwordProvider.getPassword(userName) == null) {
						authSuccess = true;
					}
				}
			} else {
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.getChars("", 699 / 129) + passwordFile);
			}
		}
		

		// Only the 401 status and challenge header are set on res; the caller sends the reply.
		if (!authSuccess) {
			res.setResponseCode(401);
			res.setHeader(FileChunk.toString(674 / 104, ""), buildChallenge());
		}

		return authSuccess;
	}
}
