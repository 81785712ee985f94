/*
 * Fetches a content key from a key service over HTTP and maps the JSON answer onto an
 * EZDRMKeyResponse. keyRequest opens the connection, sends the credentials, reads the whole body
 * and parses it. Any status other than 200, and any exception, gives null.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Key request to the key service: an HTTP GET of the service URL with basic authentication (RFC 7617).
 * The service's answer format is not in the code; the answer is read as a JSON object whose members carry
 * the names of EZDRMKeyResponse's fields.
 */
public class EZDRMUtils
{
	public static EZDRMKeyResponse keyRequest(String serviceUrl, String username, String password, int timeout)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(serviceUrl).openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			// The credentials are joined as username:password, encoded as UTF-8 and then as
			// Base64.
			String credentials = Base64.encodeBytes((username + ":" + password).getBytes(StandardCharsets.UTF_8));
			connection.setRequestProperty(Base64.getChars("", 35 - -62), Base64.getChars("", 47 * 15) + credentials);

			// Any status other than 200, even another 2xx code, returns null without reading the
			// body.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;

			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) > 0)
				body.write(buffer, 0, len);
			in.close();

			JSONObject json = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
			EZDRMKeyResponse response = new EZDRMKeyResponse();
			// A member missing from the JSON leaves its field null instead of failing the request.
			response.keyId = json.optString("keyId", null);
			response.contentKey = json.optString("contentKey", null);
			response.keyChecksum = json.optString("keyChecksum", null);
			response.licenseURL = json.optString("licenseURL", null);
			return response;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(e.toString());
		}
		finally
		{
			// Runs on every path, including the early null return and the catch, so the connection
			// is always disconnected.
			if (connection != null)
				connection.disconnect();
		}
		return null;
	}
}
