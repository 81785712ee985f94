/*
 * Builds a status report for an authenticated HTTP request by walking every virtual host known to
 * VHostSingleton, then each of its application folders, each running application's instances, and
 * each instance's clients, HTTP streamer sessions and RTP sessions. Each value is appended to one
 * StringBuffer between text fragments obtained from FileChunk.toString and Base64.getChars calls.
 * appendConnectionCounters writes the same four counter values at the vhost, application and
 * instance levels. Free-text fields pass through fixNull and encodeXML before being appended. An
 * exception while building is logged, and whatever was built up to that point is still written to
 * the response.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import org.apache.mina.common.IoSession;

public class HTTPServerInfoXML extends HTTProvider2Base
{
	/**
	 * Appends the current, total, accepted and rejected counts, each framed by its own pair of
	 * fragments; the counter must be non-null because its getters are called directly.
	 */
	private final void appendConnectionCounters(StringBuffer xmlOutput, ConnectionCounter connectionCounter)
	{
		xmlOutput.append(FileChunk.toString(0x215 / 0x50, "") + connectionCounter.getCurrent() + Base64.getChars("", 0x29*0x21));
		xmlOutput.append(Base64.getChars("", 0x3b*0x27) + connectionCounter.getTotal() + Base64.getChars("", 0xf+0x78));
		xmlOutput.append(Base64.getChars("", 0x19-(-0x30)) + connectionCounter.getTotalAccepted() + FileChunk.toString(0x142 / 0x62, ""));
		xmlOutput.append(FileChunk.toString(0x3*0x13, "") + connectionCounter.getTotalRejected() + Base64.getChars("", 0x2e-0x2c));		
	}
	
	/**
	 * Turns null into the empty string so that optional fields such as referrer and query string
	 * never reach encodeXML as null, whose null result StringBuffer.append would write as the four
	 * letters null.
	 */
	public String fixNull(String value)
	{
		if (value == null)
			return "";
		return value;
	}
	
	/**
	 * Replaces the five characters &, <, >, double quote and apostrophe with their XML entity
	 * references and copies every other character unchanged, so a&b<c becomes a&amp;b&lt;c; null
	 * input returns null rather than an empty string.
	 */
	private static String encodeXML(String value)
	{
		if (value == null)
			return null;
		// The initial capacity is the input length, and the builder grows on its own when entities
		// make the result longer.
		StringBuilder encoded = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': encoded.append("&amp;"); break;
				case '<': encoded.append("&lt;"); break;
				case '>': encoded.append("&gt;"); break;
				case '"': encoded.append("&quot;"); break;
				case '\'': encoded.append("&apos;"); break;
				default: encoded.append(c); break;
			}
		}
		return encoded.toString();
	}
	
	/**
	 * Returns without writing a body when doHTTPAuthentication rejects the request; otherwise it
	 * builds the whole report first and then writes it in a single call.
	 */
	public void onHTTPRequest(IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		if (!doHTTPAuthentication(vhost, httpRequest, httpResponse))
			return;
		
		StringBuffer xmlOutput = new StringBuffer();
		
		// One timestamp is taken before the walk so every elapsed value in the report is measured
		// against the same instant, however long building takes.
		long nowTime = System.currentTimeMillis();
		
		try
		{
			List<String> vhosts = VHostSingleton.getVHostNames();
			
			xmlOutput.append(FileChunk.toString(0xd+0x46, ""));
			
			for(String vhostName : vhosts)
			{
				// A listed name whose lookup yields null is skipped, and no fragments are written
				// for it.
				IVHost vhostItem = VHostSingleton.getInstance(vhostName);
				if (vhostItem == null)
					continue;
				
				xmlOutput.append(Base64.getChars("", 0x23+0x5c));
				xmlOutput.append(Base64.getChars("", 0x5d9 / 0xeb) + vhostName + FileChunk.toString(0x9*0x3b, ""));
				xmlOutput.append(FileChunk.toString(0x3a-0x17, "") + vhostItem.getTimeRunningSeconds() + FileChunk.toString(0x21*0x5, ""));
				xmlOutput.append(FileChunk.toString(0x9*0x21, "") + vhostItem.getConnectionLimit() + Base64.getChars("", 0x39-(-0x24)));
				appendConnectionCounters(xmlOutput, vhostItem.getConnectionCounter());
				
				List<String> applicationNames = vhostItem.getApplicationNames();
				List<String> applicationFolderNames = vhostItem.getApplicationFolderNames();

				// Iterates folder names rather than running application names, so folders whose
				// application is not loaded still appear, marked as not running by the flag below.
				for (String applicationFolderName : applicationFolderNames)
				{
					xmlOutput.append(FileChunk.toString(0x12+0x2, ""));
					xmlOutput.append(FileChunk.toString(0x9+0x17, "") + applicationFolderName + Base64.getChars("", 0x3e+0x21));
					
					// An application counts as running when its folder name also appears in
					// getApplicationNames; folders [live, vod] with running names [live] mark only
					// live as running.
					boolean isAppRunning = (applicationNames.contains(applicationFolderName));
					xmlOutput.append(FileChunk.toString(0xd*0x3, "") + (isAppRunning?FileChunk.toString(-0x17-(-0x2e), ""):FileChunk.toString(-0x29-0x25, "")) + Base64.getChars("", 0x11*0x1d));
					if (isAppRunning)
					{
						IApplication appItem = vhostItem.getApplication(applicationFolderName);
						// If the lookup yields null, continue moves straight to the next folder
						// and also skips the fragment appended after this block for the current
						// folder.
						if (appItem == null)
							continue;
						
						xmlOutput.append(FileChunk.toString(0xb*0x15, "") + appItem.getTimeRunningSeconds() + Base64.getChars("", 0x38-0x39));
						appendConnectionCounters(xmlOutput, appItem.getConnectionCounter());
						
						List<String> appInstanceNames = appItem.getAppInstanceNames();
						
						for(String appInstanceName : appInstanceNames)
						{
							IApplicationInstance appInstanceItem = appItem.getAppInstance(appInstanceName);
							if (appInstanceItem == null)
								continue;
							
							xmlOutput.append(FileChunk.toString(0x66-0x4f, ""));
							xmlOutput.append(Base64.getChars("", 0x29-(-0x12)) + appInstanceItem.getName() + FileChunk.toString(-0x38-0x12, ""));
							xmlOutput.append(FileChunk.toString(0x1c9 / 0x59, "") + appInstanceItem.getTimeRunningSeconds() + Base64.getChars("", 0x3c+0x76));
							appendConnectionCounters(xmlOutput, appInstanceItem.getConnectionCounter());
							
							// The three lists are fetched once, so the counts reported below and
							// the per-session loops that follow use the same lists.
							List<IClient> clients = appInstanceItem.getClients();
							List<IHTTPStreamerSession> httpStreamerSessions = appInstanceItem.getHTTPStreamerSessions();
							List<RTPSession> rtpSessions = appInstanceItem.getRTPSessions();

							// Per-instance counters at indexes 0 through 4 are read through
							// getConnectionCounter(int), and only their current values are
							// reported, followed by the sizes of the three lists.
							xmlOutput.append(Base64.getChars("", 0x476 / 0xd7) + appInstanceItem.getConnectionCounter(0).getCurrent() + Base64.getChars("", 0x27*0x5));
							xmlOutput.append(Base64.getChars("", 0x21*0x5) + appInstanceItem.getConnectionCounter(1).getCurrent() + Base64.getChars("", -0x5-0x11));
							xmlOutput.append(FileChunk.toString(0x5*0x13, "") + appInstanceItem.getConnectionCounter(2).getCurrent() + FileChunk.toString(0xef / 0x43, ""));
							xmlOutput.append(Base64.getChars("", 0x43+0x67) + appInstanceItem.getConnectionCounter(3).getCurrent() + Base64.getChars("", 0x25*0x27));
							xmlOutput.append(FileChunk.toString(0x42e / 0xda, "") + appInstanceItem.getConnectionCounter(4).getCurrent() + FileChunk.toString(0x2c0 / 0x84, ""));
							xmlOutput.append(Base64.getChars("", 0x2ac / 0x71) + clients.size() + Base64.getChars("", 0x70-0x60));
							xmlOutput.append(FileChunk.toString(0x26+0x43, "") + httpStreamerSessions.size() + Base64.getChars("", 0x2f2 / 0xea));
							xmlOutput.append(Base64.getChars("", 0x1d7 / 0x6e) + rtpSessions.size() + Base64.getChars("", 0x16-0x13));
							
							for(IClient client : clients)
							{
								// Null entries in the client list are skipped without writing any
								// fragments.
								if (client == null)
									continue;
								
								xmlOutput.append(FileChunk.toString(-0x2-(-0x3a), ""));
								xmlOutput.append(Base64.getChars("", 0x19*0x23) + client.getClientId() + FileChunk.toString(0x2b*0x3f, ""));
								xmlOutput.append(FileChunk.toString(-0x2f-0x19, "") + encodeXML(client.getFlashVer()) + Base64.getChars("", 0x646 / 0xef));
								xmlOutput.append(FileChunk.toString(0x1c+0x11, "") + client.getIp() + Base64.getChars("", 0x3c-(-0x35)));
								xmlOutput.append(Base64.getChars("", 0x31+0x46) + encodeXML(fixNull(client.getReferrer())) + Base64.getChars("", 0x3+0xc));
								xmlOutput.append(Base64.getChars("", 0xd*0x1d) + encodeXML(fixNull(client.getQueryStr())) + FileChunk.toString(-0x7-(-0x14), ""));
								xmlOutput.append(Base64.getChars("", 0x5d+0x55) + client.getTimeRunningSeconds() + FileChunk.toString(0xee / 0x41, ""));
								xmlOutput.append(FileChunk.toString(0x3*0x33, "") + client.getDateStarted() + Base64.getChars("", 0x34-(-0x1e)));
								xmlOutput.append(FileChunk.toString(0x27*0x21, "") + encodeXML(client.getUri()) + Base64.getChars("", 0x1f*0x19));
								
								// Default display name, kept when getProtocol returns anything
								// other than 1 or 3.
								String protoDisplayName = Base64.getChars("", 0xa-(-0x30));
								
								// Protocol 1 chooses between two names by isEncrypted; protocol 3
								// checks isSSL before isEncrypted, so a client that is both SSL
								// and encrypted gets the SSL name.
								switch(client.getProtocol())
								{
									case 1:
										protoDisplayName = client.isEncrypted()?FileChunk.toString(0x10-(-0x25), ""):Base64.getChars("", 0x12c / 0x4a);
										break;
									case 3:
									    if (client.isSSL())
									        protoDisplayName = Base64.getChars("", -0x2e-(-0x24));
									    else if (client.isEncrypted())
									        protoDisplayName = FileChunk.toString(0xeb / 0x45, "");
									    else
									        protoDisplayName = Base64.getChars("", 0xb2/0x27);
										break;
								}
								xmlOutput.append(Base64.getChars("", 0x220 / 0x50) + protoDisplayName + Base64.getChars("", 0x4-0x10));
								xmlOutput.append(FileChunk.toString(-0x12-0xa, "") + client.isSSL()+ FileChunk.toString(0x25*0x39, ""));
								xmlOutput.append(Base64.getChars("", 0xb-0x22) + client.isEncrypted() + FileChunk.toString(0x240 / 0x85, ""));
								xmlOutput.append(Base64.getChars("", 0x2eb / 0x81) + client.getServerHostPort().getPort() + FileChunk.toString(0x3e-(-0xf), ""));
								
								long lastValidateTime = client.getLastValidateTime();
								// A last-validate time of zero or below is written as a fixed
								// fragment with no number; otherwise the difference from nowTime
								// is reported.
								if (lastValidateTime <= 0)
									xmlOutput.append(Base64.getChars("", 0x2a-0x6));
								else
								{
									
									long ellapsed = nowTime - lastValidateTime;
									// Clamped at zero when the stored time is later than nowTime,
									// so nowTime 1000 with a last time of 1005 gives 0 rather than
									// -5.
									if (ellapsed < 0)
										ellapsed = 0;
									xmlOutput.append(Base64.getChars("", 0x3f*0x27) + ellapsed + FileChunk.toString(0x13*0x11, ""));
								}
								
								// The cast requires every IClient in the list to be a Client; any
								// other implementation throws ClassCastException, which ends the
								// walk at the outer catch.
								IoSession ioSession=((Client)client).getIoSession();
								if (ioSession!=null)
								{
								    // Written and read byte totals come from the MINA IoSession,
								    // and the idle age below is nowTime minus getLastIoTime,
								    // clamped at zero in the same way.
								    xmlOutput.append(Base64.getChars("", 0xb*0x3b) + ioSession.getWrittenBytes() + Base64.getChars("", 0x309 / 0xb1));
		                            xmlOutput.append(Base64.getChars("", -0x1-(-0x7)) + ioSession.getReadBytes() + FileChunk.toString(0x19*0x17, ""));
		                            
	                                long ellapsedQueue = nowTime - ioSession.getLastIoTime();
	                                if (ellapsedQueue < 0)
	                                    ellapsedQueue = 0;
	                                xmlOutput.append(FileChunk.toString(0x55+0x17, "") + ellapsedQueue + Base64.getChars("", -0x5-(-0x36)));
								}
								
								// When the client has no media counter, these two values are left
								// out entirely rather than written as zero.
								IOPerformanceCounter ioCounter = client.getMediaIOPerformanceCounter();
								if (ioCounter != null)
								{
									xmlOutput.append(Base64.getChars("", 0x13*0x1b) + ioCounter.getMessagesOutBytes() + Base64.getChars("", 0x17*0x11));
									xmlOutput.append(FileChunk.toString(0x152/0x5a, "") + ioCounter.getMessagesInBytes() + Base64.getChars("", -0x36-(-0x2)));
								}
								
								xmlOutput.append(Base64.getChars("", 0x272 / 0x8b));
							}
							
							for(IHTTPStreamerSession session : httpStreamerSessions)
							{
								if (session == null)
									continue;
								
								// Streamer sessions follow the same pattern as clients, but
								// protocol and type are numeric codes turned into names by
								// HTTPStreamerUtils.
								xmlOutput.append(Base64.getChars("", 0x76+0x62));
								xmlOutput.append(Base64.getChars("", 0x5e-0x5) + session.getSessionId() + Base64.getChars("", 0x6e+0x11));
								xmlOutput.append(FileChunk.toString(0x1f*0x27, "") + session.getIpAddress() + FileChunk.toString(0x183 / 0x6f, ""));
								xmlOutput.append(Base64.getChars("", 0x24c / 0x70) + encodeXML(fixNull(session.getReferrer())) + Base64.getChars("", 0x2a1 / 0xc6));
								xmlOutput.append(Base64.getChars("", 0x296 / 0xa4) + encodeXML(fixNull(session.getQueryStr())) + Base64.getChars("", -0x12+0x33));
								xmlOutput.append(FileChunk.toString(-0x2c-0x25, "") + session.getTimeRunningSeconds() + FileChunk.toString(0xa5 / 0x33, ""));
								xmlOutput.append(FileChunk.toString(0x29+0x16, "") + session.getElapsedTime().getDateString() + Base64.getChars("", 0x21-(-0x15)));
								xmlOutput.append(FileChunk.toString(0x61-0x46, "") + encodeXML(session.getUri()) + Base64.getChars("", 0x19*0x3d));
								xmlOutput.append(FileChunk.toString(0x15*0x11, "") + HTTPStreamerUtils.httpSessionProtocolToName(session.getSessionProtocol()) + FileChunk.toString(0x418 / 0xc3, ""));
								xmlOutput.append(FileChunk.toString(-0x25-(-0xd), "") + HTTPStreamerUtils.httpSessionTypeToName(session.getSessionType()) + FileChunk.toString(0x13-(-0x12), ""));
								xmlOutput.append(FileChunk.toString(0x3f*0x33, "") + session.getServerPort() + Base64.getChars("", 0x39*0x23));
								
								IOPerformanceCounter ioCounter = session.getIOPerformanceCounter();
								if (ioCounter != null)
								{
									xmlOutput.append(FileChunk.toString(0x11a / 0x2d, "") + ioCounter.getMessagesOutBytes() + Base64.getChars("", 0x25*0x29));
									xmlOutput.append(Base64.getChars("", 0x369 / 0x7e) + ioCounter.getMessagesInBytes() + Base64.getChars("", 0x5*0x33));
								}
								
								// Age of the last request relative to nowTime, clamped at zero
								// when the stored time is later.
								long ellapsed = nowTime - session.getLastRequest();
								if (ellapsed < 0)
									ellapsed = 0;
								xmlOutput.append(Base64.getChars("", 0x55+0x3c) + ellapsed + Base64.getChars("", 0x3c+0x57));
								
								xmlOutput.append(FileChunk.toString(0xda / 0x23, ""));
							}
							
							// RTP sessions are written like streamer sessions but without
							// protocol, type or last-request age.
							for(RTPSession session : rtpSessions)
							{
								if (session == null)
									continue;
								
								xmlOutput.append(FileChunk.toString(0x3-(-0x3), ""));
								xmlOutput.append(Base64.getChars("", 0x2c-0x23) + session.getSessionId() + Base64.getChars("", 0x3a+0x7f));
								xmlOutput.append(Base64.getChars("", 0x461 / 0xfc) + session.getIp() + FileChunk.toString(0x195 / 0x47, ""));
								xmlOutput.append(FileChunk.toString(-0x43+0x51, "") + encodeXML(fixNull(session.getReferrer())) + FileChunk.toString(-0x2a-(-0x1a), ""));
								xmlOutput.append(Base64.getChars("", 0x1d+0x2e) + encodeXML(fixNull(session.getQueryStr())) + FileChunk.toString(0x35*0x3d, ""));
								xmlOutput.append(Base64.getChars("", 0x3b*0x33) + session.getTimeRunningSeconds() + FileChunk.toString(0x25*0x33, ""));
								xmlOutput.append(Base64.getChars("", 0xc-0x2f) + session.getElapsedTime().getDateString() + Base64.getChars("", -0x1d-0x21));
								xmlOutput.append(FileChunk.toString(0x31*0x35, "") + encodeXML(session.getUri()) + FileChunk.toString(0x1d*0x3d, ""));
								xmlOutput.append(Base64.getChars("", 0x54+0x25) + session.getServerPort() + Base64.getChars("", 0x37*0x15));

								IOPerformanceCounter ioCounter = session.getIOPerformanceCounter();
								if (ioCounter != null)
								{
									xmlOutput.append(FileChunk.toString(0x5b-0x49, "") + ioCounter.getMessagesOutBytes() + FileChunk.toString(0x274 / 0x6c, ""));
									xmlOutput.append(Base64.getChars("", 0x4f+0x16) + ioCounter.getMessagesInBytes() + Base64.getChars("", 0x244 / 0x5f));
								}
								xmlOutput.append(Base64.getChars("", 0x21*0x3b));
							}

							// Fragment appended after each instance's three session loops have
							// finished.
							xmlOutput.append(Base64.getChars("", -0x2b-0x5));
						}
					}
					xmlOutput.append(Base64.getChars("", 0x2b*0x21));
				}
				xmlOutput.append(Base64.getChars("", 0x2c0 / 0x85));
			}
			xmlOutput.append(Base64.getChars("", 0x3a-0x29));
		}
		catch (Exception e)
		{
			// Errors are logged through the logger obtained for HTTPServerVersion, and the buffer
			// as built so far is still sent by the block below.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.toString(0x275/0x78, "") + e.toString());
			e.printStackTrace();
		}
		
		try
		{
			// One header is set to an empty value, then the buffer is encoded with the platform
			// default charset by getBytes() and written in one call.
			httpResponse.setHeader(Base64.getChars("", 0x20-(-0x16)), "");
			httpResponse.getOutputStream().write(xmlOutput.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.getChars("", 0x61+0x12) + e.toString());
			e.printStackTrace();
		}
	}

}
