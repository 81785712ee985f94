/*
 * Runs the server's license check: it gathers host identity (network addresses, a serial number
 * read from MediaStreamBase.sinfo, version text and the server and session GUIDs), then tries
 * license hosts one by one through three HTTP round trips that share one SubSes session, and posts
 * an encoded system and usage report. Reports that cannot be sent are kept RC4-encrypted and
 * hex-encoded in a small file under the server home, and are replayed after the next successful
 * validation. cs runs the first check on the caller's thread and, on success, arms lastCheckTime.
 * After that, pg starts a daemon MR thread whenever checkInterval has passed, and checkRunning,
 * guarded by the instance monitor, allows only one such thread at a time. Several failure paths
 * log a notice and end the process with System.exit.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.time.FastDateFormat;

public class SubCL
{
	/**
	 * Connect timeout in milliseconds that httpRequest passes to
	 * HttpURLConnection.setConnectTimeout; 8000 means eight seconds. No read timeout is set, so a
	 * host that accepts the connection but never answers can stall a check.
	 */
	private int connectTimeout = 8000;
	/**
	 * The five identity fields below are filled by collectHostInfo. The first three are copied
	 * into each SubSes, and the two GUIDs are written straight into every report by
	 * buildSystemReport.
	 */
	private String wowzaProVersion = null;
	private String macAddress = null;
	private String serialNumber = null;
	private String serverGUID = null;
	private String sessionGUID = null;

	/**
	 * -1 means cs has not yet finished a successful check. pg schedules nothing while the value is
	 * -1, so background checks start only after cs succeeds.
	 */
	private long lastCheckTime = -1;
	/**
	 * True while an MR thread is running a check. pg sets it and MR clears it, both while holding
	 * this instance's monitor.
	 */
	private boolean checkRunning = false;
	/**
	 * Written into each report before being incremented, so the first report built by this
	 * instance carries 0, the second 1, and so on.
	 */
	private int sessionCount = 0;

	/**
	 * Gap between background checks in milliseconds: 1000 * 60 * 60 = 3,600,000, one hour. cs may
	 * replace it with a whole number of hours read from the license text.
	 */
	private int checkInterval = 1000 * 60 * 60;
	
	/**
	 * Stays null, meaning direct connections, unless the constructor finds a proxy host property.
	 * The user and password are used only when both are non-null and a proxy is set.
	 */
	private Proxy proxy = null;
	private String proxyUser = null;
	private String proxyPassword = null;
	
	/**
	 * The thread running the current background check, or null when none runs. MR sets it back to
	 * null under the monitor when it finishes.
	 */
	private MR checkThread = null;
	
	/**
	 * Reads proxy settings from the server properties when a Server instance exists; the port
	 * defaults to 8080 when its property is absent. Any exception is swallowed, which leaves the
	 * fields as far as they got, so a failure before the proxy is built means direct connections.
	 */
	public SubCL()
	{
		try
		{
			IServer server = Server.getInstance();
			if (server != null)
			{
				String proxyHost = server.getProperties().getPropertyStr(Base64.getChars(new String(""), 39 * 29), null);
				if (proxyHost != null)
				{
					int proxyPort = server.getProperties().getPropertyInt(FileChunk.toString(-39 - 53, ""), 8080);
					proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
				}
				proxyUser = server.getProperties().getPropertyStr(FileChunk.toString(-66 - -8, ""), proxyUser);
				proxyPassword = server.getProperties().getPropertyStr(Base64.getChars(new String(""), 14 - 8), proxyPassword);
			}
		}
		catch(Exception e)
		{
		}
	}
	
	public int gct()
	{
		return connectTimeout;
	}

	/**
	 * The new value applies to connections opened after the call; one already open keeps its
	 * timeout.
	 */
	public void sct(int connectTimeout)
	{
		this.connectTimeout = connectTimeout;
	}

	/**
	 * Joins each map entry as key, fixed separator and value, with a second fixed separator
	 * between entries. Order follows the map's key iteration, which for the HashMap callers pass
	 * is not defined, so the server side must not depend on parameter order. An empty map yields
	 * an empty string.
	 */
	private final String encodeParams(Map<String, String> params)
	{
		Iterator<String> i = params.keySet().iterator();
		StringBuffer s = new StringBuffer();
		while (i.hasNext())
		{
			String key = i.next();
			String value = params.get(key);

			// The separator is added only once something has been written, so the result neither
			// starts nor ends with one.
			if (s.length() > 0)
				s.append(Base64.getChars(new String(""), 53 * 31));

			s.append(key + Base64.getChars(new String(""), 58 + 53) + value + new String(""));
		}

		return s.toString();
	}

	/**
	 * Sends one HTTP request and returns the whole response body. When responseHeaders is given,
	 * it is filled with every response header after the body has been read. Any I/O failure,
	 * including a non-success HTTP status raised by getInputStream, is thrown to the caller, and
	 * each step method turns it into status 4.
	 */
	private final byte[] httpRequest(String httpUrl, String method, byte[] bodyData, Map<String, String> requestHeaders, Map<String, List<String>> responseHeaders) throws Exception
	{
		HttpURLConnection c = null;
		DataOutputStream os = null;
		DataInputStream is = null;
		ByteArrayOutputStream bos = null;
		
		URL url = new URL(httpUrl);
		if (proxy != null)
		{
			c = (HttpURLConnection)url.openConnection(proxy);
			
			// The proxy credential header is built from the user and password joined into one
			// string and Base64-encoded; it is added only on the proxy path.
			if (proxyUser != null & proxyPassword != null)
			{
				c.setRequestProperty(FileChunk.toString(47 * 31, ""), FileChunk.toString(39 * 37, "") + Base64.encodeBytes(new String(proxyUser + new String("") + proxyPassword).getBytes()));
			}
		}
		else 
		{
			c = (HttpURLConnection)url.openConnection();
		}
		
		// The timeout covers only connection setup; reading the body has no limit.
		c.setConnectTimeout(gct());
		if (method != null)
			c.setRequestMethod(method);
		c.setDoInput(true);
		// Output is enabled even for requests without a body; no body is written in that case.
		c.setDoOutput(true);
		c.setUseCaches(false);
		c.setRequestProperty(FileChunk.toString(892 / 161, ""), "");

		// Carries the body length as a decimal string, for example 512 for a 512-byte body.
		if (bodyData != null)
			c.setRequestProperty(Base64.getChars(new String(""), -16 - 49), bodyData.length + new String(""));

		// Caller headers are applied after the fixed ones, so a caller key equal to a fixed one
		// replaces it.
		if (requestHeaders != null)
		{
			Set<String> keySet = requestHeaders.keySet();
			Iterator<String> i = keySet.iterator();
			while (i.hasNext())
			{
				String key = i.next();
				String value = requestHeaders.get(key);
				c.setRequestProperty(key, value);
			}
		}

		// The body must be written before getInputStream, because reading the response is what
		// completes the request; writing afterwards would fail.
		if (bodyData != null)
		{
			os = new DataOutputStream(c.getOutputStream());
			os.write(bodyData);
			os.flush();
		}

		is = new DataInputStream(c.getInputStream());
		bos = new ByteArrayOutputStream();
		DataOutputStream bdos = new DataOutputStream(bos);

		// Reads in chunks of up to 64 KiB until read returns -1 at end of stream, with a 1 ms
		// pause per chunk. A 150,000-byte body takes at least three reads, 65,536 + 65,536 +
		// 18,928, though read may return less per call.
		int maxPart = 65536;
		byte[] chunk = new byte[maxPart];

		int readSize = 0;
		while (true)
		{
			readSize = is.read(chunk, 0, maxPart);
			if (readSize == -1)
				break;
			bdos.write(chunk, 0, readSize);
			Thread.sleep(1);
		}

		// Headers are copied only after the body has been read in full, so on any earlier
		// exception the caller's map stays empty.
		if (responseHeaders != null)
			responseHeaders.putAll(c.getHeaderFields());
		is.close();
		is = null;
		return bos.toByteArray();
	}

	/**
	 * First step of checkHost: sends fixed parameters and a fresh client nonce from ses, then
	 * requires the reply to carry an accepted challenge, a server nonce and a realm, which it
	 * stores in ses for performKeyExchange. Returns 0 on success, 2 when any of those is missing
	 * or refused, 4 when the request fails, 5 on an unexpected status value, and 1 when an
	 * exception escapes.
	 */
	private final int performAuthHandshake(String url, SubSes ses)
	{
		int checkStatus = 1;
		try
		{
			Map<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
			Map<String, String> requestHeaders = new HashMap<String, String>();

			Map<String, String> data = new HashMap<String, String>();
			data.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			data.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(22)));
			data.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)), ses.generateNonce());
			data.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)), RTMPRequestAdapter.fN(ModuleConnect.getNS(26)));

			// All parameters travel in a single request header built by encodeParams. A second
			// header carries the session's cookies, which keeps the three steps on one server-side
			// session.
			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(data));
			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());

			try
			{
				httpRequest(url, null, null, requestHeaders, responseHeaders);
			}
			catch (Exception e)
			{
				// A network failure returns 4 at once, so checkHost can tell an unreachable host
				// from a refused one.
				return 4;
			}

			// Every later lookup reads this flattened map made by ses from the multi-valued
			// response headers, not the raw headers.
			Map<String, String> reqHeaders = ses.processHeaders(responseHeaders);

			String reqHeaderStatus = reqHeaders.get(FileChunk.toString(69 - 47, ""));
			// Any status other than the expected one gives 5. If the status header is absent, get
			// returns null and equals throws, which the outer catch turns into 1.
			if (!reqHeaderStatus.equals(FileChunk.toString(-34 - 45, "")))
			{
				checkStatus = 5;
			}
			else
			{
				String reqError = reqHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)));
				if (reqError == null)
				{
					checkStatus = 2;
				}
				else
				{
					// The server's challenge is checked by ses against a fixed value; a rejected
					// challenge ends the handshake with 2, the same as a missing one.
					if (!ses.authorize(reqError, RTMPRequestAdapter.fN(ModuleConnect.getNS(26))))
					{
						checkStatus = 2;
					}
					else
					{
						String reqServerNonce = reqHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)));
						// The nonce is stored before the null test, so a reply without one clears
						// any earlier value in ses. performKeyExchange then leaves out the
						// authorize response.
						ses.setServerNonce(reqServerNonce);
						if (reqServerNonce == null)
						{
							checkStatus = 2;
						}
						else
						{
							String reqServerRealm = reqHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)));
							ses.setServerRealm(reqServerRealm);
							if (reqServerRealm == null)
							{
								checkStatus = 2;
							}
							else
							{
								// 0 only when the challenge was accepted and both the server nonce
								// and the realm arrived.
								checkStatus = 0;
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}

		return checkStatus;
	}

	/**
	 * Second step: answers the server's challenge and swaps key material. It sends an authorize
	 * response (only if ses holds both server nonce and realm) plus the local key from
	 * ses.getDHKey. From the server's key in the reply, ses derives the encryption key that
	 * performSerialValidation and sendReport use through encodeToStr. Returns 6 when the server
	 * key is missing or no key results; the other codes mean the same as in performAuthHandshake.
	 */
	private final int performKeyExchange(String url, SubSes ses)
	{
		int checkStatus = 1;
		try
		{
			Map<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
			Map<String, String> requestHeaders = new HashMap<String, String>();

			Map<String, String> data = new HashMap<String, String>();
			data.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			data.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(23)));

			String reqServerNonce = ses.getServerNonce();
			if (reqServerNonce != null)
			{
				String reqServerRealm = ses.getServerRealm();
				if (reqServerRealm != null)
				{
					// Realm is read only after the nonce is known to be present; if either is
					// missing the parameter is left out and the server decides.
					data.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)), ses.getAuhtorizeResponse(reqServerNonce, reqServerRealm));
				}
			}

			data.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(17)), ses.getDHKey());

			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(data));
			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());

			try
			{
				httpRequest(url, null, null, requestHeaders, responseHeaders);
			}
			catch (Exception e)
			{
				return 4;
			}

			Map<String, String> reqHeaders = ses.processHeaders(responseHeaders);

			String reqHeaderStatus = reqHeaders.get(FileChunk.toString(887 / 214, ""));
			if (!reqHeaderStatus.equals(Base64.getChars(new String(""), 134 / 38)))
			{
				checkStatus = 5;
			}
			else
			{
				String reqDHKey = reqHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(18)));
				if (reqDHKey == null)
				{
					checkStatus = 6;
				}
				else
				{
					// The result is judged by reading getEncKey afterwards, not by a return value,
					// so a failed derivation must leave the key null to be seen as failure.
					ses.calculateEncryptionKey(reqDHKey);
					if (ses.getEncKey() == null)
					{
						checkStatus = 6;
					}
					else
					{
						checkStatus = 0;
					}
				}
			}
		}
		catch (Exception e)
		{
		}

		return checkStatus;
	}

	/**
	 * Third step: sends the serial number encoded by ses, and a flag parameter whose value depends
	 * on the license text. The reply must carry a value equal to what ses computes locally from
	 * the same serial. Returns 3 when that value is missing or wrong, 7 when the optional second
	 * value is present and wrong, and 0 otherwise. MR ends the process on 7, and runLicenseCheck
	 * stops trying further hosts on both 3 and 7.
	 */
	private final int performSerialValidation(String url, SubSes ses)
	{
		int checkStatus = 1;
		try
		{
			Map<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
			Map<String, String> requestHeaders = new HashMap<String, String>();

			Map<String, String> data = new HashMap<String, String>();
			data.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			data.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(24)));

			// A null serial number throws here, and the outer catch turns that into status 1.
			byte[] sn = ses.getSerialNumber().getBytes();

			data.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(20)), ses.encodeToStr(sn, 0, sn.length));
			// Sets the flag's default value; the block below may replace it.
			data.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(129)));

			try
			{
				// The license text is made by RTMPRequestAdapter.fS from a BigInteger's bytes and
				// a key, both taken from sinfo. The same lookup recurs throughout this class. If
				// the text contains a marker, the flag gets its other value; any exception keeps
				// the default.
				String key = (String)MediaStreamBase.sinfo.get(new String(""));
				if (RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get(new String(""))).toByteArray(), key).indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(127))) >= 0)
					data.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(130)));
			}
			catch (Exception e)
			{
			}

			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(data));
			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());

			try
			{
				httpRequest(url, null, null, requestHeaders, responseHeaders);
			}
			catch (Exception e)
			{
				return 4;
			}

			Map<String, String> reqHeaders = ses.processHeaders(responseHeaders);

			String reqHeaderStatus = reqHeaders.get(Base64.getChars(new String(""), 1694 / 244));
			if (!reqHeaderStatus.equals(Base64.getChars(new String(""), 15 * 21)))
			{
				checkStatus = 5;
			}
			else
			{
				String reqValidateResponse = reqHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(21)));
				if (reqValidateResponse == null)
				{
					checkStatus = 3;
				}
				else
				{
					// check that the response matches the expected one for this serial number
					if (!reqValidateResponse.equals(ses.getValidateResponse(ses.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
					{
						checkStatus = 3;
					}
					else
					{
						// The second value is optional; when present it is checked against the
						// same locally computed value as the first.
						String reqValidateResponse2 = reqHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getN(170)));
						if (reqValidateResponse2 != null)
						{
							// the optional second response must match as well
							if (!reqValidateResponse2.equals(ses.getValidateResponse(ses.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
							{
								checkStatus = 7;
							}
							else
							{
								checkStatus = 0;
							}
						}
						else
						{
							checkStatus = 0;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}

		return checkStatus;
	}

	/**
	 * Builds the plain-text report: one line per item, each a fixed label followed by a value and
	 * a newline. It covers version, network addresses, serial number, report counter, GUIDs,
	 * several system properties, processor count, interface names and, when not empty, the license
	 * usage section. Each property read has its own fallback text for an exception. An unset
	 * property is appended as the text null by string concatenation. An exception anywhere else
	 * stops the report where it is, and the partial buffer is returned.
	 */
	private final StringBuffer buildSystemReport(SubSes ses)
	{
		StringBuffer buff = new StringBuffer();
		try
		{
			buff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(27)) + new String("") + RTMPRequestAdapter.fN(ModuleConnect.getNS(35)) + "\n");
			buff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(28)) + new String("") + ses.getWowzaProVersion() + "\n");
			buff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(29)) + new String("") + ses.getMacAddress() + "\n");
			buff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(30)) + new String("") + ses.getSerialNumber() + "\n");
			buff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(70)) + new String("") + sessionCount + "\n");
			buff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(87)) + new String("") + serverGUID + "\n");
			buff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(94)) + new String("") + sessionGUID + "\n");

			String value = null;

			Base64.getChars(new String(""), 23 * 17);
			try
			{
				value = System.getProperty(Base64.getChars(new String(""), 61 * 41));
			}
			catch (Exception e)
			{
				value = FileChunk.toString(41 * 19, "");
			}
			buff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(79)) + new String("") + value + "\n");

			FileChunk.toString(-10 - 14, "");
			try
			{
				value = System.getProperty(FileChunk.toString(3 - 9, ""));
			}
			catch (Exception e)
			{
				value = Base64.getChars(new String(""), 109 - 26);
			}
			buff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(80)) + new String("") + value + "\n");

			FileChunk.toString(41 * 43, "");
			try
			{
				value = System.getProperty(Base64.getChars(new String(""), 841 / 213));
			}
			catch (Exception e)
			{
				value = Base64.getChars(new String(""), 226 / 44);
			}
			buff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(81)) + new String("") + value + "\n");

			Base64.getChars(new String(""), 10 + 52);
			try
			{
				// Processor count as the JVM reports it, converted to text.
				value = Runtime.getRuntime().availableProcessors() + new String("");
			}
			catch (Exception e)
			{
				value = Base64.getChars(new String(""), 66 - 5);
			}
			buff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(82)) + new String("") + value + "\n");

			FileChunk.toString(1333 / 200, "");
			try
			{
				value = System.getProperty(Base64.getChars(new String(""), 50 - -36));
			}
			catch (Exception e)
			{
				value = Base64.getChars(new String(""), 5 - -39);
			}
			buff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(83)) + new String("") + value + "\n");

			Base64.getChars(new String(""), 11 * 51);
			try
			{
				value = System.getProperty(FileChunk.toString(-20 - 42, ""));
			}
			catch (Exception e)
			{
				value = FileChunk.toString(59 * 63, "");
			}
			buff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(84)) + new String("") + value + "\n");

			Base64.getChars(new String(""), 43 * 17);
			try
			{
				value = System.getProperty(Base64.getChars(new String(""), 930 / 206));
			}
			catch (Exception e)
			{
				value = Base64.getChars(new String(""), 126 + 65);
			}
			buff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(85)) + new String("") + value + "\n");

			Base64.getChars(new String(""), -36 - -50);
			try
			{
				value = System.getProperty(Base64.getChars(new String(""), 509 / 95));
			}
			catch (Exception e)
			{
				value = Base64.getChars(new String(""), 15 * 17);
			}
			buff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(86)) + new String("") + value + "\n");

			// Each entry of this sinfo list is split and only its first field is kept; the fields
			// are joined into one line. If sinfo has no such list, the loop throws, the outer
			// catch returns the report so far, and sessionCount is not incremented.
			List<String> macInterfaceNames = (List<String>)MediaStreamBase.sinfo.get(FileChunk.toString(-55 - 47, ""));
			String interfaceNames = "";
			for (String itemStr : macInterfaceNames)
			{
				String[] items = itemStr.split(FileChunk.toString(11 * 17, ""));
				// An entry whose split yields no fields is skipped.
				if (items.length < 1)
					continue;
				if (interfaceNames.length() > 0)
					interfaceNames += new String("");
				interfaceNames += items[0];
			}

			buff.append(RTMPRequestAdapter.fN(ModuleConnect.getN(157)) + new String("") + interfaceNames + "\n");

			// The license section is added only when buildLicenseReport returns something, which
			// it does only when the license text has its marker and nothing throws.
			String licenseLog = buildLicenseReport();
			if (licenseLog.length() > 0)
				buff.append(RTMPRequestAdapter.fN(ModuleConnect.getN(158)) + new String("") + licenseLog + "\n");

			// Only reports built without an exception advance the counter.
			sessionCount++;
		}
		catch (Exception e)
		{
		}

		return buff;
	}

	/**
	 * Builds the license usage section, or returns an empty string. When the license text contains
	 * a marker, it counts feature markers and reads a numeric field from the text. It then
	 * collects and resets counters from the server's usage trackers and formats them into four
	 * parts joined in fixed order. Any exception, such as an unparseable number or a missing sinfo
	 * entry, discards everything and returns the empty string.
	 */
	private final String buildLicenseReport()
	{
		String retv = "";
		try
		{
			int hideWmv = 0;
			int hideRtp = 0;
			int hideHls = 0;
			int hideMdp = 0;

			String key = (String)MediaStreamBase.sinfo.get(new String(""));
			String licenseStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get(new String(""))).toByteArray(), key);
			// Each marker adds one only when found past position 0, because the test is > 0, not
			// >= 0. Two markers per family give a count of 2, which the >= 2 tests below need.
			// hideMdp has a single marker and uses > 0.
			if (licenseStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(168))) >= 0)
			{
				if (licenseStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(134))) > 0)
					hideWmv++;
				if (licenseStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(140))) > 0)
					hideWmv++;

				if (licenseStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(136))) > 0)
					hideRtp++;
				if (licenseStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(142))) > 0)
					hideRtp++;

				if (licenseStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(138))) > 0)
					hideHls++;
				if (licenseStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(144))) > 0)
					hideHls++;

				if (licenseStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(148))) > 0)
					hideMdp++;

				int transcoderVersion = 0;
				// The text is split into lines and each line into two fields; lines with any other
				// field count are skipped. Integer.parseInt throws on a non-number, and the whole
				// section is lost through the outer catch.
				String[] lines = licenseStr.split(FileChunk.toString(25 * 7, ""));
				for (int i = 0; i < lines.length; i++)
				{
					String line = lines[i];
					String[] valueStrs = line.split(FileChunk.toString(41 + 64, ""));
					if (valueStrs.length != 2)
						continue;
					String value = valueStrs[1];
					if (valueStrs[0].equals(new String("")))
						transcoderVersion = Integer.parseInt(value);
				}

				{
					Server server = Server.getInstance();
					byte[] msk = ((BigInteger)MediaStreamBase.sinfo.get(Base64.getChars(new String(""), -48 - -57))).toByteArray();
					byte[] activationId = ((BigInteger)MediaStreamBase.sinfo.get(Base64.getChars(new String(""), 12 - -47))).toByteArray();
					// The expected tag: each byte of ModuleConnect.lc XORed with msk[(i + 11) %
					// msk.length] and then with activationId[(i + 6) % activationId.length]. With
					// an 8-byte msk and a 4-byte activationId, byte 0 uses msk[3] and
					// activationId[2].
					byte[] check = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, check, 0, ModuleConnect.lc.length);
					for (int i = 0; i < ModuleConnect.lc.length; i++)
					{
						check[i] ^= msk[(i + 11) % msk.length];
						check[i] ^= activationId[(i + 6) % activationId.length];
					}

					boolean[][] psusage = null;
					{
						Server.ProtocolUsageSessionTracker tracker = server.getProtocolUsageTracker();

						// check2 starts as lc XORed with msk only and is passed to getAndClear.
						// The byte loop after the call passes only if getAndClear has turned
						// check2 into exactly check, that is, applied the activationId part in
						// place. Any differing byte logs the pair of bytes and ends the process.
						byte[] check2 = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, check2, 0, ModuleConnect.lc.length);
						for (int i = 0; i < ModuleConnect.lc.length; i++)
							check2[i] ^= msk[(i + 11) % msk.length];

						psusage = tracker.getAndClear(check2);

						for (int i = 0; i < ModuleConnect.lc.length; i++)
						{
							if (check2[i] != check[i])
							{
								WMSLoggerFactory.getLogger(null).error(FileChunk.toString(1289 / 195, "") + check2[i] + new String("") + check[i]);
								System.exit(1);
							}
						}
					}

					// Same pattern as the protocol tracker above, repeated for each license
					// tracker index: a fresh check2, counters read into their own array, then the
					// same byte comparison with exit on mismatch.
					long[] sclimit = null;
					{
						Server.LicenseSessionTracker tracker = server.getLicenseTracker(11);

						byte[] check2 = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, check2, 0, ModuleConnect.lc.length);
						for (int i = 0; i < ModuleConnect.lc.length; i++)
							check2[i] ^= msk[(i + 11) % msk.length];

						sclimit = tracker.getAndClear(check2);

						for (int i = 0; i < ModuleConnect.lc.length; i++)
						{
							if (check2[i] != check[i])
							{
								WMSLoggerFactory.getLogger(null).error(Base64.getChars(new String(""), 62 - -21) + check2[i] + new String("") + check[i]);
								System.exit(1);
							}
						}
					}

					long[] nvr = null;
					{
						Server.LicenseSessionTracker tracker = server.getLicenseTracker(12);

						byte[] check2 = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, check2, 0, ModuleConnect.lc.length);
						for (int i = 0; i < ModuleConnect.lc.length; i++)
							check2[i] ^= msk[(i + 11) % msk.length];

						nvr = tracker.getAndClear(check2);

						for (int i = 0; i < ModuleConnect.lc.length; i++)
						{
							if (check2[i] != check[i])
							{
								WMSLoggerFactory.getLogger(null).error(Base64.getChars(new String(""), 12 + 13) + check2[i] + new String("") + check[i]);
								System.exit(1);
							}
						}
					}

					long[] encsrc = null;
					{
						Server.LicenseSessionTracker tracker = server.getLicenseTracker(14);

						byte[] check2 = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, check2, 0, ModuleConnect.lc.length);
						for (int i = 0; i < ModuleConnect.lc.length; i++)
							check2[i] ^= msk[(i + 11) % msk.length];

						encsrc = tracker.getAndClear(check2);

						for (int i = 0; i < ModuleConnect.lc.length; i++)
						{
							if (check2[i] != check[i])
							{
								WMSLoggerFactory.getLogger(null).error(FileChunk.toString(9 + 113, "") + check2[i] + new String("") + check[i]);
								System.exit(1);
							}
						}
					}

					long[] stor = null;
					{
						Server.LicenseSessionTracker tracker = server.getLicenseTracker(15);

						byte[] check2 = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, check2, 0, ModuleConnect.lc.length);
						for (int i = 0; i < ModuleConnect.lc.length; i++)
							check2[i] ^= msk[(i + 11) % msk.length];

						stor = tracker.getAndClear(check2);

						for (int i = 0; i < ModuleConnect.lc.length; i++)
						{
							if (check2[i] != check[i])
							{
								WMSLoggerFactory.getLogger(null).error(FileChunk.toString(6 - -47, "") + check2[i] + new String("") + check[i]);
								System.exit(1);
							}
						}
					}

					long[] adapt = null;
					{
						Server.LicenseSessionTracker tracker = server.getLicenseTracker(16);

						byte[] check2 = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, check2, 0, ModuleConnect.lc.length);
						for (int i = 0; i < ModuleConnect.lc.length; i++)
							check2[i] ^= msk[(i + 11) % msk.length];

						adapt = tracker.getAndClear(check2);

						for (int i = 0; i < ModuleConnect.lc.length; i++)
						{
							if (check2[i] != check[i])
							{
								WMSLoggerFactory.getLogger(null).error(Base64.getChars(new String(""), -38 - 6) + check2[i] + new String("") + check[i]);
								System.exit(1);
							}
						}
					}

					long[] security = null;
					{
						Server.LicenseSessionTracker tracker = server.getLicenseTracker(17);

						byte[] check2 = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, check2, 0, ModuleConnect.lc.length);
						for (int i = 0; i < ModuleConnect.lc.length; i++)
							check2[i] ^= msk[(i + 11) % msk.length];

						security = tracker.getAndClear(check2);

						for (int i = 0; i < ModuleConnect.lc.length; i++)
						{
							if (check2[i] != check[i])
							{
								WMSLoggerFactory.getLogger(null).error(Base64.getChars(new String(""), -65 - 24) + check2[i] + new String("") + check[i]);
								System.exit(1);
							}
						}
					}

					long[] httppush = null;
					{
						Server.LicenseSessionTracker tracker = server.getLicenseTracker(18);

						byte[] check2 = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, check2, 0, ModuleConnect.lc.length);
						for (int i = 0; i < ModuleConnect.lc.length; i++)
							check2[i] ^= msk[(i + 11) % msk.length];

						httppush = tracker.getAndClear(check2);

						for (int i = 0; i < ModuleConnect.lc.length; i++)
						{
							if (check2[i] != check[i])
							{
								WMSLoggerFactory.getLogger(null).error(Base64.getChars(new String(""), 700 / 232) + check2[i] + new String("") + check[i]);
								System.exit(1);
							}
						}
					}

					long[] flash = null;
					{
						Server.LicenseSessionTracker tracker = server.getLicenseTracker(19);

						byte[] check2 = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, check2, 0, ModuleConnect.lc.length);
						for (int i = 0; i < ModuleConnect.lc.length; i++)
							check2[i] ^= msk[(i + 11) % msk.length];

						flash = tracker.getAndClear(check2);

						for (int i = 0; i < ModuleConnect.lc.length; i++)
						{
							if (check2[i] != check[i])
							{
								WMSLoggerFactory.getLogger(null).error(FileChunk.toString(15 - -5, "") + check2[i] + new String("") + check[i]);
								System.exit(1);
							}
						}
					}

					long[] edge = null;
					{
						Server.LicenseSessionTracker tracker = server.getLicenseTracker(13);

						byte[] check2 = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, check2, 0, ModuleConnect.lc.length);
						for (int i = 0; i < ModuleConnect.lc.length; i++)
							check2[i] ^= msk[(i + 11) % msk.length];

						edge = tracker.getAndClear(check2);

						for (int i = 0; i < ModuleConnect.lc.length; i++)
						{
							if (check2[i] != check[i])
							{
								WMSLoggerFactory.getLogger(null).error(Base64.getChars(new String(""), 97 - 67) + check2[i] + new String("") + check[i]);
								System.exit(1);
							}
						}
					}

					long[] alive = null;
					{
						Server.LicenseSessionTracker tracker = server.getLicenseTracker(1);

						byte[] check2 = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, check2, 0, ModuleConnect.lc.length);
						for (int i = 0; i < ModuleConnect.lc.length; i++)
							check2[i] ^= msk[(i + 11) % msk.length];

						alive = tracker.getAndClear(check2);

						for (int i = 0; i < ModuleConnect.lc.length; i++)
						{
							if (check2[i] != check[i])
							{
								WMSLoggerFactory.getLogger(null).error(Base64.getChars(new String(""), 15 * 31) + check2[i] + new String("") + check[i]);
								System.exit(1);
							}
						}
					}

					long[] rep = null;
					{
						Server.LicenseSessionTracker tracker = server.getLicenseTracker(2);

						byte[] check2 = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, check2, 0, ModuleConnect.lc.length);
						for (int i = 0; i < ModuleConnect.lc.length; i++)
							check2[i] ^= msk[(i + 11) % msk.length];

						rep = tracker.getAndClear(check2);

						for (int i = 0; i < ModuleConnect.lc.length; i++)
						{
							if (check2[i] != check[i])
							{
								WMSLoggerFactory.getLogger(null).error(FileChunk.toString(-22 - 38, "") + check2[i] + new String("") + check[i]);
								System.exit(1);
							}
						}
					}

					// First part: for each tracker that returned counters, its values at indexes
					// 0, 1 and 2 are appended, each after its own label. A tracker that returned
					// null contributes nothing.
					StringBuffer buff = new StringBuffer();
					buff.append(new String(""));
					buff.append(FileChunk.toString(444 / 110, ""));
					// The HLS flag takes one value only when both of its markers were found
					// (hideHls >= 2), and the other value otherwise.
					buff.append(Base64.getChars(new String(""), -40 - -2) + (hideHls >= 2 ? FileChunk.toString(15 * 59, "") : Base64.getChars(new String(""), 17 - 18)) + new String(""));
					buff.append(FileChunk.toString(1010 / 175, "") + transcoderVersion + new String(""));
					buff.append(Base64.getChars(new String(""), -53 - -57) + (hideMdp > 0 ? Base64.getChars(new String(""), -33 - -43) : Base64.getChars(new String(""), 476 / 78)) + new String(""));

					if (alive != null)
					{
						buff.append(FileChunk.toString(98 - 70, "") + alive[0] + new String(""));
						buff.append(FileChunk.toString(5 - 42, "") + alive[1] + new String(""));
						buff.append(Base64.getChars(new String(""), 156 / 36) + alive[2] + new String(""));
					}
					if (rep != null)
					{
						buff.append(FileChunk.toString(59 + 18, "") + rep[0] + new String(""));
						buff.append(FileChunk.toString(91 + 10, "") + rep[1] + new String(""));
						buff.append(Base64.getChars(new String(""), 31 * 61) + rep[2] + new String(""));
					}
					if (sclimit != null)
					{
						buff.append(Base64.getChars(new String(""), 13 * 19) + sclimit[0] + new String(""));
						buff.append(Base64.getChars(new String(""), 695 / 107) + sclimit[1] + new String(""));
						buff.append(FileChunk.toString(13 - -49, "") + sclimit[2] + new String(""));
					}
					if (nvr != null)
					{
						buff.append(Base64.getChars(new String(""), -65 - -4) + nvr[0] + new String(""));
						buff.append(FileChunk.toString(44 + 122, "") + nvr[1] + new String(""));
						buff.append(FileChunk.toString(19 * 33, "") + nvr[2] + new String(""));
					}
					if (edge != null)
					{
						buff.append(FileChunk.toString(-60 + 72, "") + edge[0] + new String(""));
						buff.append(Base64.getChars(new String(""), 311 / 96) + edge[1] + new String(""));
						buff.append(FileChunk.toString(63 * 19, "") + edge[2] + new String(""));
					}
					if (encsrc != null)
					{
						buff.append(FileChunk.toString(63 - 28, "") + encsrc[0] + new String(""));
						buff.append(FileChunk.toString(18 - -28, "") + encsrc[1] + new String(""));
						buff.append(Base64.getChars(new String(""), 27 + 7) + encsrc[2] + new String(""));
					}
					if (stor != null)
					{
						buff.append(Base64.getChars(new String(""), -31 - 24) + stor[0] + new String(""));
						buff.append(FileChunk.toString(3 * 15, "") + stor[1] + new String(""));
						buff.append(FileChunk.toString(45 * 19, "") + stor[2] + new String(""));
					}
					if (adapt != null)
					{
						buff.append(FileChunk.toString(99 + 41, "") + adapt[0] + new String(""));
						buff.append(FileChunk.toString(26 + 32, "") + adapt[1] + new String(""));
						buff.append(FileChunk.toString(29 * 35, "") + adapt[2] + new String(""));
					}
					if (security != null)
					{
						buff.append(Base64.getChars(new String(""), -57 - -31) + security[0] + new String(""));
						buff.append(Base64.getChars(new String(""), 39 * 33) + security[1] + new String(""));
						buff.append(FileChunk.toString(41 * 23, "") + security[2] + new String(""));
					}
					if (httppush != null)
					{
						buff.append(FileChunk.toString(298 / 90, "") + httppush[0] + new String(""));
						buff.append(Base64.getChars(new String(""), 10 - -13) + httppush[1] + new String(""));
						buff.append(Base64.getChars(new String(""), 33 - 9) + httppush[2] + new String(""));
					}
					if (flash != null)
					{
						buff.append(FileChunk.toString(-1 - 23, "") + flash[0] + new String(""));
						buff.append(Base64.getChars(new String(""), 51 * 57) + flash[1] + new String(""));
						buff.append(Base64.getChars(new String(""), 5 + 95) + flash[2] + new String(""));
					}

					// Drops the last character appended before the closing text; the policy,
					// feature and protocol parts below do the same.
					buff.setLength(buff.length() - 1);
					buff.append(new String(""));

					// Policy part: tracker 3 goes through the same tag check. Only whether its
					// value at index 1 is positive is reported, next to the RTP flag, which again
					// needs both markers.
					String policyRef = null;
					{
						Server.LicenseSessionTracker tracker = server.getLicenseTracker(3);

						byte[] check2 = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, check2, 0, ModuleConnect.lc.length);
						for (int i = 0; i < ModuleConnect.lc.length; i++)
							check2[i] ^= msk[(i + 11) % msk.length];

						long[] values = tracker.getAndClear(check2);

						for (int i = 0; i < ModuleConnect.lc.length; i++)
						{
							if (check2[i] != check[i])
							{
								WMSLoggerFactory.getLogger(null).error(Base64.getChars(new String(""), 28 + 63) + check2[i] + new String("") + check[i]);
								System.exit(1);
							}
						}

						StringBuffer policyBuff = new StringBuffer();
						policyBuff.append(new String(""));
						policyBuff.append(FileChunk.toString(1005 / 192, ""));
						policyBuff.append(FileChunk.toString(52 - 2, "") + (hideRtp >= 2 ? Base64.getChars(new String(""), 8 - 29) : Base64.getChars(new String(""), 95 + 115)) + new String(""));
						if (values != null)
							policyBuff.append(Base64.getChars(new String(""), 59 * 57) + (values[1] > 0 ? FileChunk.toString(91 + 41, "") : FileChunk.toString(3 + 51, "")) + new String(""));
						policyBuff.setLength(policyBuff.length() - 1);
						policyBuff.append(new String(""));
						policyRef = policyBuff.toString();
					}

					long[] cdnDownloads = null;
					{
						Server.LicenseSessionTracker tracker = server.getLicenseTracker(4);

						byte[] check2 = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, check2, 0, ModuleConnect.lc.length);
						for (int i = 0; i < ModuleConnect.lc.length; i++)
							check2[i] ^= msk[(i + 11) % msk.length];

						cdnDownloads = tracker.getAndClear(check2);

						for (int i = 0; i < ModuleConnect.lc.length; i++)
						{
							if (check2[i] != check[i])
							{
								WMSLoggerFactory.getLogger(null).error(FileChunk.toString(116 + 24, "") + check2[i] + new String("") + check[i]);
								System.exit(1);
							}
						}
					}

					long[] tcpCon = null;
					{
						Server.LicenseSessionTracker tracker = server.getLicenseTracker(9);

						byte[] check2 = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, check2, 0, ModuleConnect.lc.length);
						for (int i = 0; i < ModuleConnect.lc.length; i++)
							check2[i] ^= msk[(i + 11) % msk.length];

						tcpCon = tracker.getAndClear(check2);

						for (int i = 0; i < ModuleConnect.lc.length; i++)
						{
							if (check2[i] != check[i])
							{
								WMSLoggerFactory.getLogger(null).error(FileChunk.toString(-59 - 38, "") + check2[i] + new String("") + check[i]);
								System.exit(1);
							}
						}
					}

					long[] tcpDownload = null;
					{
						Server.LicenseSessionTracker tracker = server.getLicenseTracker(5);

						byte[] check2 = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, check2, 0, ModuleConnect.lc.length);
						for (int i = 0; i < ModuleConnect.lc.length; i++)
							check2[i] ^= msk[(i + 11) % msk.length];

						tcpDownload = tracker.getAndClear(check2);

						for (int i = 0; i < ModuleConnect.lc.length; i++)
						{
							if (check2[i] != check[i])
							{
								WMSLoggerFactory.getLogger(null).error(FileChunk.toString(-16 - -59, "") + check2[i] + new String("") + check[i]);
								System.exit(1);
							}
						}
					}

					long[] cupertino = null;
					{
						Server.LicenseSessionTracker tracker = server.getLicenseTracker(10);

						byte[] check2 = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, check2, 0, ModuleConnect.lc.length);
						for (int i = 0; i < ModuleConnect.lc.length; i++)
							check2[i] ^= msk[(i + 11) % msk.length];

						cupertino = tracker.getAndClear(check2);

						for (int i = 0; i < ModuleConnect.lc.length; i++)
						{
							if (check2[i] != check[i])
							{
								WMSLoggerFactory.getLogger(null).error(Base64.getChars(new String(""), 19 * 45) + check2[i] + new String("") + check[i]);
								System.exit(1);
							}
						}
					}

					long[] http = null;
					{
						Server.LicenseSessionTracker tracker = server.getLicenseTracker(6);

						byte[] check2 = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, check2, 0, ModuleConnect.lc.length);
						for (int i = 0; i < ModuleConnect.lc.length; i++)
							check2[i] ^= msk[(i + 11) % msk.length];

						http = tracker.getAndClear(check2);

						for (int i = 0; i < ModuleConnect.lc.length; i++)
						{
							if (check2[i] != check[i])
							{
								WMSLoggerFactory.getLogger(null).error(FileChunk.toString(559 / 150, "") + check2[i] + new String("") + check[i]);
								System.exit(1);
							}
						}
					}

					long[] udpCon = null;
					{
						Server.LicenseSessionTracker tracker = server.getLicenseTracker(7);

						byte[] check2 = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, check2, 0, ModuleConnect.lc.length);
						for (int i = 0; i < ModuleConnect.lc.length; i++)
							check2[i] ^= msk[(i + 11) % msk.length];

						udpCon = tracker.getAndClear(check2);

						for (int i = 0; i < ModuleConnect.lc.length; i++)
						{
							if (check2[i] != check[i])
							{
								WMSLoggerFactory.getLogger(null).error(Base64.getChars(new String(""), 17 + 94) + check2[i] + new String("") + check[i]);
								System.exit(1);
							}
						}
					}

					// Feature part: for each of these trackers, only whether its value at index 1
					// is positive is reported, not the counts. The WMV flag needs both markers.
					StringBuffer buff2 = new StringBuffer();

					buff2.append(new String(""));
					buff2.append(Base64.getChars(new String(""), 40 - -16));
					buff2.append(FileChunk.toString(640 / 104, "") + (hideWmv >= 2 ? FileChunk.toString(193 / 64, "") : FileChunk.toString(47 * 11, "")) + new String(""));
					if (cdnDownloads != null)
						buff2.append(FileChunk.toString(74 + 53, "") + (cdnDownloads[1] > 0 ? Base64.getChars(new String(""), 657 / 122) : FileChunk.toString(43 * 17, "")) + new String(""));
					if (tcpDownload != null)
						buff2.append(Base64.getChars(new String(""), 1713 / 254) + (tcpDownload[1] > 0 ? FileChunk.toString(-51 - 7, "") : FileChunk.toString(5 * 49, "")) + new String(""));
					if (http != null)
						buff2.append(FileChunk.toString(-45 - -31, "") + (http[1] > 0 ? Base64.getChars(new String(""), 304 / 48) : FileChunk.toString(111 - 87, "")) + new String(""));
					if (udpCon != null)
						buff2.append(Base64.getChars(new String(""), 59 * 31) + (udpCon[1] > 0 ? Base64.getChars(new String(""), 79 + 8) : Base64.getChars(new String(""), -23 - 16)) + new String(""));
					if (tcpCon != null)
						buff2.append(Base64.getChars(new String(""), 630 / 170) + (tcpCon[1] > 0 ? FileChunk.toString(17 * 45, "") : Base64.getChars(new String(""), 76 - 51)) + new String(""));
					if (cupertino != null)
						buff2.append(Base64.getChars(new String(""), 25 * 3) + (cupertino[1] > 0 ? FileChunk.toString(7 * 11, "") : Base64.getChars(new String(""), -19 - 56)) + new String(""));
					buff2.setLength(buff2.length() - 1);
					buff2.append(new String(""));
					String features2 = buff2.toString();

					StringBuffer buff3 = new StringBuffer();

					buff3.append(new String(""));
					buff3.append(Base64.getChars(new String(""), 101 - 35));

					// Protocol part: row 1 of the protocol tracker's table, columns 0 to 10,
					// eleven flags in all, is appended; row 0 is not reported. When the tracker
					// returns null, the part holds only its fixed opening and closing text.
					if (psusage != null)
					{
						buff3.append(FileChunk.toString(-51 - 20, "") + psusage[1][0] + new String(""));
						buff3.append(FileChunk.toString(29 * 37, "") + psusage[1][1] + new String(""));
						buff3.append(FileChunk.toString(1 - -22, "") + psusage[1][2] + new String(""));
						buff3.append(FileChunk.toString(29 * 5, "") + psusage[1][3] + new String(""));
						buff3.append(FileChunk.toString(61 * 29, "") + psusage[1][4] + new String(""));
						buff3.append(Base64.getChars(new String(""), 615 / 184) + psusage[1][5] + new String(""));
						buff3.append(Base64.getChars(new String(""), 69 + 32) + psusage[1][6] + new String(""));
						buff3.append(FileChunk.toString(601 / 114, "") + psusage[1][7] + new String(""));
						buff3.append(Base64.getChars(new String(""), 57 * 49) + psusage[1][8] + new String(""));
						buff3.append(Base64.getChars(new String(""), 3 * 13) + psusage[1][9] + new String(""));
						buff3.append(FileChunk.toString(53 - 7, "") + psusage[1][10] + new String(""));

						buff3.setLength(buff3.length() - 1);
					}
					buff3.append(new String(""));
					String plys = buff3.toString();

					// The four parts are joined with fixed text between them in this order:
					// counters, policy, features, protocol usage.
					retv += buff.toString() + new String("") + policyRef + new String("") + features2 + new String("") + plys + new String("");
				}
			}
		}
		catch (Exception e)
		{
		}

		return retv;
	}

	/**
	 * Location of the file holding unsent reports, under the server home from
	 * Bootstrap.getServerHome(2). It is null when no home is known, and every caller then skips
	 * the file.
	 */
	private final File getLogFile()
	{
		File logFile = null;
		String home = Bootstrap.getServerHome(2);
		if (home != null)
		{
			String logFilePath = home + Base64.getChars(new String(""), 435 / 129);
			logFile = new File(logFilePath);
		}
		return logFile;
	}

	/**
	 * Tests that the report file can be written and read back. It appends a marker line with a
	 * random long, rereads the file, and returns true only if that exact line is found. For
	 * example, if nextLong gives 42, the line is the fixed prefix followed by 42. The marker line
	 * stays in the file. Any failure gives false, and runLicenseCheck then stores no fallback
	 * report.
	 */
	private final boolean checkLogFileWritable()
	{
		boolean writable = false;

		try
		{
			File logFile = getLogFile();
			if (logFile != null)
			{
				// Seeded with the current time, so two probes in the same millisecond would write
				// the same marker.
				Random r = new Random(System.currentTimeMillis());

				long id = r.nextLong();
				String logLine = FileChunk.toString(120 - 68, "") + id;

				BufferedWriter logWriter = null;
				try
				{
					logWriter = new BufferedWriter(new FileWriter(logFile, true));
					logWriter.write(logLine + new String("\n"));
				}
				catch (Exception e1)
				{
				}
				// Closing flushes the BufferedWriter; without it the marker might not reach the
				// file before it is read back.
				try
				{
					if (logWriter != null)
						logWriter.close();
					logWriter = null;
				}
				catch (Exception e2)
				{
				}

				// Only nonblank, trimmed lines that pass the prefix test are kept for the lookup.
				List<String> lines = new ArrayList<String>();
				BufferedReader logReader = null;
				try
				{
					logReader = new BufferedReader(new FileReader(logFile));
					String line;
					while ((line = logReader.readLine()) != null)
					{
						line = line.trim();
						if (line.length() <= 0)
							continue;

						if (!line.startsWith(new String("")))
							continue;

						lines.add(line);
					}
				}
				catch (Exception e1)
				{
				}

				try
				{
					if (logReader != null)
						logReader.close();
				}
				catch (Exception e2)
				{
				}

				if (lines.contains(logLine))
					writable = true;
			}
		}
		catch (Exception e)
		{
		}

		return writable;
	}

	/**
	 * One stored report. date is the report time written to the file. dateText, the GMT-formatted
	 * time, is filled only when a line is read back and is sent as the log time stamp. text is the
	 * report body.
	 */
	class DelayedLogLine
	{
		Date date = null;
		String dateText = null;
		String text = null;
	}

	/**
	 * Reads stored reports and empties the store: every line is read, the file is deleted, and
	 * each line is hex-decoded and RC4-decrypted with a key derived from the admin GUID. It keeps
	 * lines that have the expected framing and at least four fields, and rebuilds each into a
	 * DelayedLogLine. It returns an empty list when there is no file. The file is deleted before
	 * the GUID is checked, so with no admin GUID the stored reports are lost.
	 */
	private final List<DelayedLogLine> readDelayedLogLines()
	{
		List<DelayedLogLine> logLines = new ArrayList<DelayedLogLine>();
		try
		{
			File logFile = getLogFile();
			if (logFile != null && logFile.exists())
			{
				List<String> rawLines = new ArrayList<String>();

				BufferedReader logReader = null;
				try
				{
					logReader = new BufferedReader(new FileReader(logFile));
					String line;
					while ((line = logReader.readLine()) != null)
					{
						line = line.trim();
						if (line.length() <= 0)
							continue;

						// Lines passing this prefix test are left out of the report list;
						// everything else is treated as an encrypted report.
						if (line.startsWith(new String("")))
							continue;
						rawLines.add(line);
					}
				}
				catch (Exception e1)
				{
				}

				try
				{
					if (logReader != null)
						logReader.close();
				}
				catch (Exception e2)
				{
				}

				try
				{
					// Deletes the store before decoding, so lines that fail to decode are dropped
					// too. Callers that keep lines must write them back, as writeDelayedLogLines
					// and checkHost do.
					logFile.delete();
				}
				catch (Exception e)
				{
				}

				if (rawLines.size() > 0)
				{
					Server server = Server.getInstance();
					String guid = server.getAdminGUID();
					if (guid != null)
					{
						// The key is the 16-byte MD5 of the admin GUID joined with fixed text. It
						// must match the derivation in writeDelayedLogLines exactly, or no stored
						// line decodes.
						byte[] guidBytes = MD5DigestUtils.generateHashBytes(guid + new String("") + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));

						for (String r : rawLines)
						{
							try
							{
								// A new cipher for every line, because each line was encrypted
								// with a fresh key state. Decoding uses the same encrypt call,
								// which works because the keystream XOR is its own inverse. A bad
								// hex line throws and leaves r as the raw line, which then fails
								// the framing checks.
								RC4 enc1 = new RC4();
								enc1.setKey(guidBytes, 0, 16);
								byte[] dec = BufferUtils.decodeHexString(r);
								enc1.encrypt(dec, 0, dec.length);
								r = new String(dec);
							}
							catch (Exception e)
							{
							}

							if (r == null)
								continue;

							// Both the start and end markers must be present; this rejects lines
							// decrypted with the wrong key.
							if (!r.startsWith(Base64.getChars(new String(""), -22 - -25)))
								continue;

							if (!r.endsWith(Base64.getChars(new String(""), 101 - 29)))
								continue;

							// Field 2 holds the time in milliseconds and field 3 the Base64 text;
							// fields 0 and 1 are not read.
							String[] parts = r.split(Base64.getChars(new String(""), 88 + 85));
							if (parts.length < 4)
								continue;

							long logTime = 0;
							try
							{
								// An unparseable time stays 0, so the line is still kept, dated at
								// the 1970 epoch.
								logTime = Long.parseLong(parts[2]);
							}
							catch (Exception e)
							{
							}

							Date logDate = null;
							String logText = null;
							try
							{
								logDate = new Date(logTime);
								logText = new String(Base64.decode(parts[3]));
							}
							catch (Exception e)
							{
							}
							if (logDate != null && logText != null)
							{
								DelayedLogLine logLine = new DelayedLogLine();
								// dateText is formatted in GMT whatever the server's zone, with
								// fixed text appended.
								FastDateFormat fdf = FastDateFormat.getInstance(FileChunk.toString(58 - 25, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
								logLine.date = logDate;
								logLine.dateText = fdf.format(logDate) + Base64.getChars(new String(""), -17 - -23);
								logLine.text = logText;

								logLines.add(logLine);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}

		return logLines;
	}

	/**
	 * Appends reports to the store, which holds at most ten. It first reads and clears the
	 * existing entries, appends the new ones after them, and drops from the front until ten
	 * remain. For example, 8 stored plus 4 new gives 12, the 2 oldest are removed, and 10 are
	 * written. Each entry is framed, RC4-encrypted with the same GUID-derived key and written as
	 * one hex line. With no admin GUID nothing is read or written, and the new lines are dropped.
	 */
	private final void writeDelayedLogLines(List<DelayedLogLine> logLines)
	{
		try
		{
			File logFile = getLogFile();
			if (logFile != null)
			{
				Server server = Server.getInstance();
				String guid = server.getAdminGUID();
				if (guid != null)
				{
					List<DelayedLogLine> combinedLogLines = readDelayedLogLines();
					if (combinedLogLines != null)
					{
						combinedLogLines.addAll(logLines);
						while (combinedLogLines.size() > 10)
							combinedLogLines.remove(0);

						byte[] guidBytes = MD5DigestUtils.generateHashBytes(guid + new String("") + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));

						BufferedWriter logWriter = null;
						try
						{
							// Append mode on a file that readDelayedLogLines has just deleted
							// creates a fresh file, so it ends up holding only the merged list.
							logWriter = new BufferedWriter(new FileWriter(logFile, true));

							for (DelayedLogLine logLine : combinedLogLines)
							{
								if (logLine.text == null)
									continue;
								if (logLine.date == null)
									continue;
								// The report text is Base64-encoded first, so newlines inside a
								// report cannot break the one-line-per-entry format.
								String text64 = Base64.encodeBytes(logLine.text.getBytes(), 8);
								String logLineData = FileChunk.toString(5 * 61, "") + logLine.date.getTime() + new String("") + text64 + FileChunk.toString(57 - -10, "");

								// A fresh cipher per line, matching the per-line decoding in
								// readDelayedLogLines.
								RC4 enc1 = new RC4();
								enc1.setKey(guidBytes, 0, 16);
								byte[] bdata = logLineData.getBytes();
								enc1.encrypt(bdata, 0, bdata.length);
								String enc1Str = BufferUtils.encodeHexString(bdata);

								logWriter.write(enc1Str + "\n");
							}
						}
						catch (Exception e1)
						{
						}

						try
						{
							if (logWriter != null)
								logWriter.close();
							logWriter = null;
						}
						catch (Exception e2)
						{
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Tells runLicenseCheck where checkHost stopped: 0 full success, 1 handshake, 2 key exchange,
	 * 3 serial validation, 4 report upload.
	 */
	class CSIResults
	{
		int status = 0;
	}

	/**
	 * Uploads one report. It appends to the caller's buffer a line saying whether this is a
	 * replayed report and, for replays, a line with its time stamp. The whole text is encoded
	 * through ses and sent as the body with an explicit method. Returns 0 on the expected status,
	 * 5 on any other, 4 when the request fails and 1 on other exceptions. The caller's buffer is
	 * changed, which is why checkHost wraps stored text in a new buffer.
	 */
	private final int sendReport(String url, SubSes ses, StringBuffer buff, boolean isLogLine, String logTimeStamp)
	{
		int checkStatus = 1;
		try
		{
			Map<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
			Map<String, String> requestHeaders = new HashMap<String, String>();

			Map<String, String> data = new HashMap<String, String>();
			data.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			data.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(25)));
			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(data));
			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());

			// compose body
			buff.append(RTMPRequestAdapter.fN(ModuleConnect.getN(159)) + new String("") + (isLogLine ? Base64.getChars(new String(""), 68 + 28) : FileChunk.toString(434 / 96, "")) + new String("\n"));

			if (isLogLine)
				buff.append(RTMPRequestAdapter.fN(ModuleConnect.getN(160)) + new String("") + logTimeStamp + new String("\n"));

			byte[] bbuff = buff.toString().getBytes();
			String bbuffStr = ses.encodeToStr(bbuff, 0, bbuff.length);

			try
			{
				httpRequest(url, FileChunk.toString(15 + 121, ""), bbuffStr.getBytes(), requestHeaders, responseHeaders);
			}
			catch (Exception e)
			{
				return 4;
			}

			Map<String, String> reqHeaders = ses.processHeaders(responseHeaders);

			String rstatus = reqHeaders.get(Base64.getChars(new String(""), 29 * 25));
			if (!rstatus.equals(FileChunk.toString(262 / 87, "")))
			{
				checkStatus = 5;
			}
			else
			{
				checkStatus = 0;
			}

		}
		catch (Exception e)
		{
		}
		return checkStatus;
	}

	/**
	 * Compares the first lc.length bytes of sdata with lc XORed with msk[(i + 11) % msk.length].
	 * For each differing byte it logs the second notice and, unless the license text contains a
	 * marker, ends the process. With the marker it logs once per differing byte and returns. A
	 * too-short sdata throws out to cs, which does not catch it.
	 */
	private final void verifyChecksum(byte[] sdata)
	{
		byte[] check1 = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, check1, 0, ModuleConnect.lc.length);
		byte[] msk = ((BigInteger)MediaStreamBase.sinfo.get(Base64.getChars(new String(""), -69 + 98))).toByteArray();
		for (int i = 0; i < check1.length; i++)
			check1[i] ^= msk[(i + 11) % msk.length];
		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			if (sdata[i] != check1[i])
			{
				this.logSecondNotice();
				String key = (String)MediaStreamBase.sinfo.get(new String(""));
				String check = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get(new String(""))).toByteArray(), key);
				if (check.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.getChars(new String(""), -5 - 30));
					System.exit(1);
				}
			}
		}
	}

	/**
	 * Runs one license check off the caller's thread for pg. Afterwards it clears checkRunning and
	 * checkThread under the owner's monitor so pg can schedule the next check; no result other
	 * than 7 has any further effect. It does not change lastCheckTime, so the interval counts from
	 * when the check started.
	 */
	class MR extends Thread
	{
		SubCL owner = null;

		public MR(SubCL owner)
		{
			this.owner = owner;
		}

		@Override
		public void run()
		{
			int checkStatus = owner.runLicenseCheck();
			synchronized(owner)
			{
				owner.checkRunning = false;
				owner.checkThread = null;
			}
			// Status 7, a wrong second validation value, logs and ends the process. A background
			// failure of any other kind is only logged through the report file.
			if (checkStatus == 7)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.toString(1421 / 218, ""));
				System.exit(1);
			}
		}
	}
	
	/**
	 * Cheap enough to call often. It starts a background check only when cs has armed
	 * lastCheckTime, no check is running and checkInterval has passed. With the default 3,600,000
	 * and a last check at t, a call at t + 3,599,999 does nothing and one at t + 3,600,000 starts
	 * a check. All exceptions, including a failed thread start, are swallowed.
	 */
	public void pg()
	{
		try
		{
			long t = System.currentTimeMillis();
			synchronized(this)
			{
			    if (lastCheckTime != -1 && !checkRunning && (t - lastCheckTime) >= checkInterval)
				{
			    	// All three fields change under the monitor in one step, so two threads
			    	// calling at once cannot both start a check.
			    	lastCheckTime = t;
			    	checkRunning = true;
	
			    	checkThread = new MR(this);
			    	// A daemon thread, so a running check does not keep the JVM alive at shutdown.
			    	checkThread.setDaemon(true);
			    	checkThread.start();
			    }
			}
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * Logs an error made from the code, or errorStr when given, and fixed text, followed by
	 * message texts 67 to 76 (78 - 11 to 86 - 10). Blank texts are skipped, each other text is
	 * also printed to standard output, and texts are joined with single spaces; the final trailing
	 * space is removed.
	 */
	private final void logErrorMessage(int errorCode, String errorStr)
	{
		String detail = new String("");
		for (int i = 78 - 11; i <= 86 - 10; i++)
		{
			String logStr = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (logStr.trim().equals(new String("")))
				continue;
			System.out.println(logStr);
			if (!logStr.endsWith(new String(" ")))
				logStr += new String(" ");
			detail += logStr;
		}

		String msg = null;
		if (errorStr == null)
			msg = new String("") + errorCode + FileChunk.toString(40 - -6, "") + detail;
		else
			msg = new String("") + errorStr + Base64.getChars(new String(""), 23 + 100) + detail;

		if (msg.endsWith(new String(" ")))
			msg = msg.substring(0, msg.length() - 1);

		WMSLoggerFactory.getLogger(null).error(msg);
	}

	/**
	 * Joins message texts 86 to 94 (93 - 7 to 103 - 9) the same way as logErrorMessage, printing
	 * each and logging the joined line as one error. It is used for statuses 3 and 7 and for a
	 * failed verifyChecksum.
	 */
	private final void logSecondNotice()
	{
		String detail = new String("");
		for (int i = 93 - 7; i <= 103 - 9; i++)
		{
			String logStr = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (logStr.trim().equals(new String("")))
				continue;
			System.out.println(logStr);
			if (!logStr.endsWith(new String(" ")))
				logStr += new String(" ");
			detail += logStr;
		}

		if (detail.endsWith(new String(" ")))
			detail = detail.substring(0, detail.length() - 1);

		WMSLoggerFactory.getLogger(null).error(detail);
	}

	/**
	 * Same as logSecondNotice over texts 77 to 85 (84 - 7 to 94 - 9); it is used by cs for every
	 * other failing status.
	 */
	private final void logFirstNotice()
	{
		String detail = new String("");
		for (int i = 84 - 7; i <= 94 - 9; i++)
		{
			String logStr = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (logStr.trim().equals(new String("")))
				continue;
			System.out.println(logStr);
			if (!logStr.endsWith(new String(" ")))
				logStr += new String(" ");
			detail += logStr;
		}

		if (detail.endsWith(new String(" ")))
			detail = detail.substring(0, detail.length() - 1);

		WMSLoggerFactory.getLogger(null).error(detail);
	}

	/**
	 * Runs the first license check synchronously: verifies b against the expected tag, collects
	 * host data and runs runLicenseCheck. On success it transforms b in place, registers a copy of
	 * it together with this object in a shared sinfo list, and arms lastCheckTime so pg begins
	 * background checks. On failure only a notice is logged, lastCheckTime stays -1 and no
	 * background checks follow.
	 */
	public void cs(byte[] b)
	{
		int checkStatus = 0;

		verifyChecksum(b);

		collectHostInfo();

		checkStatus = runLicenseCheck();

		try
		{
			// Statuses 3 and 7 always stand. Any other failure, such as unreachable hosts, is
			// treated as success when the license text contains a marker.
			if (checkStatus != 0)
			{
				switch (checkStatus)
				{
					case CHECK_STATUS_INVALIDSV:
					case CHECK_STATUS_INVALIDVALUE:
						break;
					default:
						{
							String key = (String)MediaStreamBase.sinfo.get(new String(""));
							String check = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get(new String(""))).toByteArray(), key);
							if (check.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) >= 0)
								checkStatus = 0;
						}
						break;
				}
			}
		}
		catch (Exception e)
		{
		}

		try
		{
			String key = (String)MediaStreamBase.sinfo.get(new String(""));
			String check = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get(new String(""))).toByteArray(), key);
			// The interval in hours is read from the two characters at offsets 8 and 9 after the
			// marker. For example, 04 there gives 4 and an interval of 14,400,000 ms. Text that is
			// not a number leaves hours at 1, resetting the interval to one hour. Text too short
			// for substring throws, and the interval stays as it was.
			if (check.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128))) >= 0)
			{
				int i = check.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128)));

				String val = check.substring(i + 8, i + 10);
				int hours = 1;
				try
				{
					hours = Integer.parseInt(val);
				}
				catch (Exception e)
				{
				}

				checkInterval = 1000 * 60 * 60 * hours;

			}
		}
		catch (Exception e)
		{
		}

		// The second notice goes with serial validation failures (3 and 7), the first with all
		// other failures that were not forgiven.
		if (checkStatus != 0)
		{
			switch (checkStatus)
			{
				case CHECK_STATUS_INVALIDSV:
				case CHECK_STATUS_INVALIDVALUE:
					logSecondNotice();
					break;
				default:
					logFirstNotice();
					break;
			}
		}
		else
		{
			// Each byte of b is XORed with enc5[(i + 8) % enc5.length]; with a 5-byte enc5, byte 0
			// uses enc5[3]. The caller's array is changed in place.
			byte[] enc5 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.getChars(new String(""), 1571 / 233))).toByteArray();
			for (int i = 0; i < b.length; i++)
				b[i] ^= enc5[(i + 8) % enc5.length];

			Map<String, Object> nodes = (Map<String, Object>)MediaStreamBase.sinfo.get(FileChunk.toString(-3 - -14, ""));
			if (nodes != null)
			{
				Set<String> keys = nodes.keySet();
				Iterator<String> i = keys.iterator();
				while (i.hasNext())
				{
					String key = i.next();
					if (key.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115))))
					{
						List<Object> values = (List<Object>)nodes.get(key);
						// A copy is stored, so later changes by the caller to b do not reach the
						// shared list.
						byte[] nb = new byte[b.length];
						System.arraycopy(b, 0, nb, 0, b.length);
						// Locks the list itself so the copy and this object are added as one
						// adjacent pair for any code that locks the same list.
						synchronized(values)
						{
							values.add(nb);
							values.add(this);
						}
					}
				}
			}

			synchronized(this)
			{
				// Arming happens only here, after a fully successful first check.
				lastCheckTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Fills the identity fields: a version string from MediaStreamBase.p and ReleaseInfo, the
	 * serial from sinfo, and the address list. For each network interface, a method looked up by
	 * name through reflection returns a byte array. Each byte becomes two-character uppercase hex,
	 * all-zero results are skipped, and the rest are sorted and de-duplicated in a TreeSet, then
	 * joined. With no usable address a fixed text is used.
	 */
	private final void collectHostInfo()
	{
		String wowzapro = MediaStreamBase.p + new String(" ") + ReleaseInfo.getVersion() + FileChunk.toString(669 / 115, "") + ReleaseInfo.getBuildNumber();

		String macAddress = null;
		String serialNumber = (String)MediaStreamBase.sinfo.get(Base64.getChars(new String(""), 64 + 125));

		try
		{
			SortedSet<String> nets = new TreeSet<String>();

			Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
			while (e.hasMoreElements())
			{
				try
				{
					NetworkInterface net = e.nextElement();
					if (net == null)
					{
						// A null interface logs an error and, without the license marker, ends the
						// process. With the marker, the next line throws and the inner catch skips
						// that interface.
						this.logErrorMessage(CHECK_ERROR_NULLNIC, null);
						String key = (String)MediaStreamBase.sinfo.get(new String(""));
						String check = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get(new String(""))).toByteArray(), key);
						if (check.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(FileChunk.toString(1049 / 228, ""));
							System.exit(1);
						}
					}

					Class nc = net.getClass();
					if (nc == null)
					{
						this.logErrorMessage(CHECK_ERROR_NULLNC, null);
						String key = (String)MediaStreamBase.sinfo.get(new String(""));
						String check = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get(new String(""))).toByteArray(), key);
						if (check.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(FileChunk.toString(3 - 41, ""));
							System.exit(1);
						}
					}

					Method ncMethod = nc.getMethod(Base64.getChars(new String(""), 21 * 7));
					if (ncMethod == null)
					{
						this.logErrorMessage(CHECK_ERROR_NULLCGV, null);
						String key = (String)MediaStreamBase.sinfo.get(new String(""));
						String check = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get(new String(""))).toByteArray(), key);
						if (check.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(FileChunk.toString(-4 - 12, ""));
							System.exit(1);
						}
					}

					// A null result means the interface has no address of this kind and is
					// skipped.
					byte[] macAddressB = (byte[])ncMethod.invoke(net, new Object[]
					{});

					if (macAddressB == null)
						continue;

					String an = null;
					boolean zc = true;
					for (int i = 0; i < macAddressB.length; i++)
					{
						// Masking with 0xff turns a signed byte into 0..255. For example, byte -1
						// becomes 255, giving FF, and byte 10 gives A, which is shorter than two
						// characters and so gets a prefix.
						int val = (int)macAddressB[i] & 0xff;
						if (val > 0)
							zc = false;
						String bs = Integer.toHexString(val).toUpperCase();
						if (bs.length() < 2)
							bs = new String("") + bs;
						if (i > 0)
							an = an + new String("") + bs;
						else
							an = new String("") + bs;
					}

					// An address whose bytes are all 0 is left out; a single non-zero byte is
					// enough to keep it.
					if (!zc)
						nets.add(an);
				}
				catch (Exception e1)
				{
				}
			}

			// TreeSet order makes the joined string the same on every run whatever order the
			// system lists interfaces in.
			for (String net : nets)
			{
				if (macAddress == null)
					macAddress = new String("");
				else
					macAddress += new String("");
				macAddress += net;
			}

			if (macAddress == null)
				macAddress = Base64.getChars(new String(""), 33 - -2);
		}
		catch (Exception e)
		{
			this.logErrorMessage(CHECK_ERROR_EXCEPTION, null);
			String key = (String)MediaStreamBase.sinfo.get(new String(""));
			String check = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get(new String(""))).toByteArray(), key);
			if (check.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.getChars(new String(""), 109 + 32));
				System.exit(1);
			}
		}

		{
			// Fields are set even after a failed enumeration, so a later report carries the
			// fallback or partial address text.
			this.wowzaProVersion = wowzapro;
			this.macAddress = macAddress;
			this.serialNumber = serialNumber;

			Server server = Server.getInstance();
			serverGUID = server.getServerGUID();
			sessionGUID = Server.getInstance().getSessionGUID();
		}
	}

	/**
	 * Tries each license host in turn and returns the last status. The host lists are chosen by
	 * comparing an OS system property with a fixed value. Each entry is resolved to an IPv4
	 * address, with the hostname at the same index used when resolution fails. Trying stops at
	 * status 0, 3 or 7. If every host failed at handshake or key exchange and the report file
	 * passes checkLogFileWritable, one report is stored for later.
	 */
	private final int runLicenseCheck()
	{
		int retv = 1;
		String os = System.getProperty(RTMPRequestAdapter.fN(ModuleConnect.getN(99)));

		String ips = RTMPRequestAdapter.fN(ModuleConnect.getN(65)); 
		String hostnames = RTMPRequestAdapter.fN(ModuleConnect.getN(66));

		if (os != null && os.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getN(100))))
		{
			ips = RTMPRequestAdapter.fN(ModuleConnect.getN(97));
			hostnames = RTMPRequestAdapter.fN(ModuleConnect.getN(98));
		}

		String ipArray[] = ips.split(Base64.getChars(new String(""), 696 / 177));
		String hostArray[] = hostnames.split(FileChunk.toString(-41 - 6, ""));

		boolean resolveCorrect = true;
		int ai = 0;
		for (ai = 0; ai < ipArray.length; ai++)
		{
			String url = null;
			try
			{
				url = Inet4Address.getByName(ipArray[ai]).getHostAddress();
			}
			catch (Exception e)
			{
				url = null;
			}
			if (url == null)
				url = hostArray[ai];

			{
				CSIResults results = new CSIResults();
				retv = checkHost(url, results);
				// Only stops at step 1 or 2 keep this true. A host that passed the key exchange
				// and then failed sets it false, and so does a full success, though success also
				// ends the loop at once.
				if (!(results.status > 0 && results.status <= 2))
					resolveCorrect = false;
			}
			if (retv == CHECK_STATUS_VALID || retv == CHECK_STATUS_INVALIDSV || retv == CHECK_STATUS_INVALIDVALUE)
				break;
		}

		// ai equals the host count only when no break happened. For example, with two hosts that
		// both fail the handshake, ai is 2, resolveCorrect is true, and a report is stored if the
		// file is writable.
		if (ai == ipArray.length && resolveCorrect && checkLogFileWritable())
		{
			SubSes ses = new SubSes();
			ses.setSerialNumber(serialNumber);
			ses.setMacAddress(this.macAddress);
			ses.setWowzaProVersion(this.wowzaProVersion);
			StringBuffer sl = this.buildSystemReport(ses);
			if (sl != null)
			{
				List<DelayedLogLine> logLines = new ArrayList<DelayedLogLine>();
				DelayedLogLine logLine = new DelayedLogLine();
				logLine.text = sl.toString();
				logLine.date = new Date();
				logLines.add(logLine);
				writeDelayedLogLines(logLines);
			}
		}
		
		return retv;
	}
	
	/**
	 * Runs the three steps against one host with a new SubSes, then replays stored reports and
	 * sends a fresh one. Any failure jumps to the catch with status naming the step. After the
	 * try, whatever the result, it enforces a date range from the license text when a marker is
	 * present, comparing against the server's Date header. Outside the range it logs and ends the
	 * process with exit code 0.
	 */
	private final int checkHost(String host, CSIResults results)
	{
		int retv = 1;
		SubSes ses = new SubSes();
		ses.setSerialNumber(serialNumber);
		ses.setMacAddress(this.macAddress);
		ses.setWowzaProVersion(this.wowzaProVersion);

		// The URL is a fixed prefix, the resolved address or hostname, and a fixed suffix.
		String url =  Base64.getChars(new String(""), -14 - -61) + host + RTMPRequestAdapter.fN(ModuleConnect.getN(95));
		int status = 0;
		try
		{
			retv = performAuthHandshake(url, ses);
			if (retv != CHECK_STATUS_VALID)
			{
				status = 1;
				throw new Exception();
			}

			retv = performKeyExchange(url, ses);
			if (retv != CHECK_STATUS_VALID)
			{
				status = 2;
				throw new Exception();
			}

			retv = performSerialValidation(url, ses);
			if (retv != CHECK_STATUS_VALID)
			{
				status = 3;
				throw new Exception();
			}

			// Reading empties the store. Stored reports are sent while every upload succeeds;
			// after the first failure the rest are kept for rewriting, so none is lost or sent
			// twice by this loop.
			List<DelayedLogLine> delayedLogLines = readDelayedLogLines();
			List<DelayedLogLine> newDelayedLogLines = new ArrayList<DelayedLogLine>();
			for (DelayedLogLine logLine : delayedLogLines)
			{
				// A new buffer, because sendReport appends to it and the original text must stay
				// intact if the report is kept.
				StringBuffer sl = new StringBuffer(logLine.text);

				if (retv == CHECK_STATUS_VALID)
					retv = sendReport(url, ses, sl, true, logLine.dateText);
				else
					newDelayedLogLines.add(logLine);
			}

			// The fresh report is built, and sessionCount advanced, even when it ends up stored
			// instead of sent.
			StringBuffer sl = this.buildSystemReport(ses);
			if (retv == CHECK_STATUS_VALID)
				retv = sendReport(url, ses, sl, false, null);
			else
			{
				DelayedLogLine logLine = new DelayedLogLine();
				logLine.text = sl.toString();
				logLine.date = new Date();

				newDelayedLogLines.add(logLine);
			}

			// Kept reports, replays that were not sent plus the fresh one if its upload failed, go
			// back into the store, capped at ten.
			if (newDelayedLogLines.size() > 0)
				writeDelayedLogLines(newDelayedLogLines);

			if (retv != CHECK_STATUS_VALID)
			{
				status = 4;
				throw new Exception();
			}

			retv = CHECK_STATUS_VALID;
		}
		catch (Exception e)
		{
		}

		results.status = status;

		String key = (String)MediaStreamBase.sinfo.get(new String(""));
		String check = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get(new String(""))).toByteArray(), key);
		if (check.indexOf(FileChunk.toString(485 / 134, "")) >= 0)
		{
			// Both bounds stay 0 when no matching range line is found, and the test below then
			// compares the server date against 0 and 0.
			int startDate = 0;
			int endDate = 0;
			// Lines must split into exactly two fields. The value must hold exactly two range
			// parts, each joined with fixed text and parsed as an integer.
			String[] lines = check.split(FileChunk.toString(25 + 36, ""));
			for (int i = 0; i < lines.length; i++)
			{
				String line = lines[i];
				String[] valueStrs = line.split(Base64.getChars(new String(""), 41 * 25));
				if (valueStrs.length != 2)
					continue;
				String value = valueStrs[1];
				if (valueStrs[0].equals(new String("")))
				{
					String[] dateRange = value.split(Base64.getChars(new String(""), 1520 / 232));
					if (dateRange.length != 2)
						continue;
					startDate = Integer.parseInt(Base64.getChars(new String(""), 23 * 49) + dateRange[0]);
					endDate = Integer.parseInt(Base64.getChars(new String(""), 108 + 116) + dateRange[1]);
				}
			}

			// No enforcement happens when the session saw no date header, for example when the
			// first request failed.
			Date serverDate = ses.getLastHeaderDate();
			if (serverDate != null)
			{
				FastDateFormat fdf = FastDateFormat.getInstance(Base64.getChars(new String(""), 3 * 61), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				// The server's date is formatted in the default time zone and parsed as an
				// integer, so the range test is a plain numeric comparison with the two bounds.
				int nowDate = Integer.parseInt(fdf.format(serverDate));

				if (nowDate < startDate || nowDate > endDate)
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					System.exit(0);
				}
			}
		}

		return retv;
	}

	/**
	 * Codes passed to logErrorMessage by collectHostInfo; 4 and 5 are not used here.
	 */
	private static final int CHECK_ERROR_NULLNIC = 1;
	private static final int CHECK_ERROR_NULLNC = 2;
	private static final int CHECK_ERROR_NULLCGV = 3;
	private static final int CHECK_ERROR_EXCEPTION = 6;

	/**
	 * The step methods also return 1, 2, 4, 5 and 6 as literals. Only these three get names,
	 * because runLicenseCheck stops trying hosts on them, and cs never forgives 3 or 7.
	 */
	private static final int CHECK_STATUS_VALID = 0;
	private static final int CHECK_STATUS_INVALIDSV = 3;
	private static final int CHECK_STATUS_INVALIDVALUE = 7;

}
