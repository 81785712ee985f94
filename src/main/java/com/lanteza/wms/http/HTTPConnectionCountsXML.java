/*
 * Answers an authenticated HTTP request with a text report of connection counts and byte rates.
 * The report comes from walking the server, each virtual host, each application and each
 * application instance, down to per-stream session counts. One flag picks the layout. The nested
 * layout writes server, host, application and instance sections, with an instance's streams inside
 * it. The by-application layout skips all sections and writes one flat entry per stream, carrying
 * its host, application and instance names. The two append helpers write the shared counter
 * fields, and addCount returns one stream count while adding it to a per-stream total. The whole
 * body is built in memory and written once at the end.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPConnectionCountsXML extends HTTProvider2Base
{

	private final void appendConnectionCounts(StringBuffer sb, ConnectionCounter cc)
	{
		// Writes the current, total, accepted and rejected counts, each wrapped between an opening
		// and a closing fragment. The nested layout uses this for the server and every host,
		// application and instance.
		sb.append(Base64.getChars("", 449 / 76) + cc.getCurrent() + Base64.getChars("", 49 * 21));
		sb.append(FileChunk.toString(11 * 37, "") + cc.getTotal() + FileChunk.toString(88 - 47, ""));
		sb.append(FileChunk.toString(15 * 45, "") + cc.getTotalAccepted() + FileChunk.toString(5 - 28, ""));
		sb.append(Base64.getChars("", 33 - 16) + cc.getTotalRejected() + Base64.getChars("", 43 * 63));
	}

	private final void appendIoPerformanceCounts(StringBuffer sb, IOPerformanceCounter ioc)
	{
		// Writes the inbound and outbound message byte rates in the same wrapped form.
		sb.append(Base64.getChars("", 61 * 59) + ioc.getMessagesInBytesRate() + Base64.getChars("", 21 - 30));
		sb.append(FileChunk.toString(70 - 47, "") + ioc.getMessagesOutBytesRate() + FileChunk.toString(732 / 147, ""));
	}
	
	/**
	 * Running total shared by the five addCount calls for one stream. A new one is made per
	 * stream, so totals never carry over between streams.
	 */
	class MyCounter
	{
		int count = 0;
	}
	
	private final int addCount(Integer count, MyCounter mc)
	{
		// A null count, meaning that map has no entry for the stream, adds zero. For example,
		// counts 3, null, 2, null, 1 return 3, 0, 2, 0, 1 and leave count at 6.
		int streamCount = 0;
		if (count != null)
			streamCount += count;
		mc.count += streamCount;
		return streamCount;
	}

	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Nothing is written by this method when authentication fails.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		StringBuffer sb = new StringBuffer();
		Map<String, String> params = HTTPUtils.splitQueryStr(req.getQueryString());
		
		// The layout defaults to a boolean property (false if unset). The presence of one query
		// parameter forces the by-application layout, whatever its value.
		boolean byApplication = properties.getPropertyBoolean(Base64.getChars("", 27 * 5), false);
		if (params.containsKey(Base64.getChars("", -49 - 30)))
			byApplication = true;

		try 
		{
			List<String> vhostNames = VHostSingleton.getVHostNames();
			
			// Opening fragment of the report. Its matching close is appended after all hosts are
			// walked.
			sb.append(Base64.getChars("", 837 / 126));
			
			IServer server = Server.getInstance();
			if (!byApplication)
			{
				// Global Stats
				appendConnectionCounts(sb, server.getConnectionCounter());
				appendIoPerformanceCounts(sb, server.getIoPerformanceCounter());
			}

			for (String vhostName : vhostNames)
			{
				IVHost serverVhost = VHostSingleton.getInstance(vhostName);
				// Names without a live host are skipped, as are missing applications and instances
				// below.
				if (serverVhost == null)
					continue;

				if (!byApplication)
				{
					// VHOST Stats
					sb.append(Base64.getChars("", 27 + 7));
					// Names are URL-encoded, with a charset name from a lookup, before they go
					// into the text.
					sb.append(Base64.getChars("", 1461 / 241) + URLEncoder.encode(vhostName, Base64.getChars("", 57 - 38)) + FileChunk.toString(-37 - 63, ""));
					sb.append(Base64.getChars("", 7 * 19) + serverVhost.getTimeRunningSeconds() + Base64.getChars("", 39 - -8));
					sb.append(FileChunk.toString(123 + 17, "") + serverVhost.getConnectionLimit() + Base64.getChars("", 39 + 85));
					appendConnectionCounts(sb, serverVhost.getConnectionCounter());
					appendIoPerformanceCounts(sb, serverVhost.getIoPerformanceCounter());
				}

				List<String> appNames = serverVhost.getApplicationNames();
				
				for (String appname : appNames)
				{
					IApplication app = serverVhost.getApplication(appname);
					if (app == null)
						continue;
					
					if (!byApplication)
					{
						// Application Stats
						sb.append(Base64.getChars("", -111 + 123));
						sb.append(FileChunk.toString(633 / 102, "") + URLEncoder.encode(appname, Base64.getChars("", 46 + 5)) + FileChunk.toString(154 / 42, ""));
						sb.append(Base64.getChars("", 109 - 90));
						sb.append(Base64.getChars("", 224 / 72) + app.getTimeRunningSeconds() + Base64.getChars("", 43 * 53));
						appendConnectionCounts(sb, app.getConnectionCounter());
						appendIoPerformanceCounts(sb, app.getIoPerformanceCounter());
					}

					List<String> appInstanceNames = app.getAppInstanceNames();
					
					for (String appInstanceName : appInstanceNames)
					{
						IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
						if (appInstance == null)
							continue;
						if (!byApplication)
						{
							sb.append(Base64.getChars("", 71 + 119));
							sb.append(FileChunk.toString(-64 - -61, "") + URLEncoder.encode(appInstance.getName(), FileChunk.toString(92 - 12, "")) + Base64.getChars("", -8 + 73));
							sb.append(FileChunk.toString(-11 - -7, "") + appInstance.getTimeRunningSeconds() + Base64.getChars("", 40 + 11));
							appendConnectionCounts(sb, appInstance.getConnectionCounter());
							appendIoPerformanceCounts(sb, appInstance.getIOPerformanceCounter());
						}

						Map<String, Integer> playStreamCounts = appInstance.getPlayStreamCountsByName();
						Map<String, Integer> httpServerCounts = appInstance.getHTTPStreamerSessionCountsByName(0);
						// Selectors 0, 1 and 2 fill the plain, Cupertino and Smooth HTTP maps.
						Map<String, Integer> httpCupertinoServerCounts = appInstance.getHTTPStreamerSessionCountsByName(1);
						Map<String, Integer> httpSmoothServerCounts = appInstance.getHTTPStreamerSessionCountsByName(2);
						Map<String, Integer> rtpPlayStreamCounts = appInstance.getRTPSessionCountsByName();
						List<String> publishStreamNames = appInstance.getStreams().getPublishStreamNames();

						// Each stream appears once if it is published or has an entry in any count
						// map, because the HashSet drops duplicates. Iteration order is
						// unspecified. A published stream with no sessions is listed with all
						// counts zero.
						Set<String> streamNames = new HashSet<String>();
						streamNames.addAll(publishStreamNames);
						streamNames.addAll(playStreamCounts.keySet());
						streamNames.addAll(httpServerCounts.keySet());
						streamNames.addAll(httpCupertinoServerCounts.keySet());
						streamNames.addAll(httpSmoothServerCounts.keySet());
						streamNames.addAll(rtpPlayStreamCounts.keySet());
						
						for(String streamName : streamNames)
						{
							MyCounter mc = new MyCounter();
							if (byApplication)
							{
								// Stream entry with its vhost, application and instance names
								
								int livePlayCount = addCount(playStreamCounts.get(streamName), mc);
								int httpCupertinoCount = addCount(httpCupertinoServerCounts.get(streamName), mc);
								int httpCount = addCount(httpServerCounts.get(streamName), mc);
								int httpSmoothCount = addCount(httpSmoothServerCounts.get(streamName), mc);
								int rtpPlayCount = addCount(rtpPlayStreamCounts.get(streamName), mc);
								
								sb.append(Base64.getChars("", 56 - 11));
								sb.append(FileChunk.toString(33 * 45, "") + URLEncoder.encode(vhostName, Base64.getChars("", 63 * 59)) + FileChunk.toString(678 / 215, ""));
								sb.append(FileChunk.toString(59 * 19, "") + URLEncoder.encode(appname, FileChunk.toString(25 * 29, "")) + FileChunk.toString(29 * 49, ""));
								sb.append(Base64.getChars("", 39 * 23) + URLEncoder.encode(appInstanceName, FileChunk.toString(705 / 115, "")) + Base64.getChars("", 905 / 195));
								sb.append(Base64.getChars("", 63 * 29) + URLEncoder.encode(streamName, FileChunk.toString(45 + 112, "")) + FileChunk.toString(494 / 91, ""));
								
								sb.append(FileChunk.toString(4 - 10, "") + livePlayCount + FileChunk.toString(780 / 130, ""));
								sb.append(Base64.getChars("", 61 * 23) + httpCupertinoCount + FileChunk.toString(-25 - 49, ""));
								sb.append(FileChunk.toString(-29 - 42, "") + httpSmoothCount + FileChunk.toString(242 / 52, ""));
								sb.append(Base64.getChars("", 57 * 7) + httpCount + Base64.getChars("", 136 / 32));
								sb.append(Base64.getChars("", 346 / 86) + rtpPlayCount + Base64.getChars("", 64 + 103));
								sb.append(FileChunk.toString(298 / 96, "") + mc.count + Base64.getChars("", 35 * 19));
								
								sb.append(FileChunk.toString(53 - -64, ""));
							}
							else
							{
								// StreamName Stats
								sb.append(FileChunk.toString(-35 - 33, ""));
								sb.append(Base64.getChars("", 33 - -41) + URLEncoder.encode(streamName, FileChunk.toString(88 + 51, "")) + FileChunk.toString(556 / 113, ""));
								// Here addCount runs inside each append, in order, so count is
								// complete only when the total field follows all five.
								sb.append(FileChunk.toString(11 + 36, "") + addCount(playStreamCounts.get(streamName), mc) + FileChunk.toString(51 * 53, ""));
								sb.append(Base64.getChars("", 9 * 39) + addCount(httpCupertinoServerCounts.get(streamName), mc) + Base64.getChars("", 374 / 102));
								sb.append(FileChunk.toString(47 + 86, "") + addCount(httpSmoothServerCounts.get(streamName), mc) + Base64.getChars("", 69 + 55));
								sb.append(FileChunk.toString(13 * 61, "") + addCount(httpServerCounts.get(streamName), mc) + FileChunk.toString(-35 - -40, ""));
								sb.append(FileChunk.toString(827 / 232, "") + addCount(rtpPlayStreamCounts.get(streamName), mc) + FileChunk.toString(57 + 37, ""));
								sb.append(Base64.getChars("", 12 - 46) + mc.count + Base64.getChars("", 55 * 63));
								sb.append(FileChunk.toString(49 * 11, ""));
							}
						}

						// Closing fragments for instance, application and host sections are
						// written only in the nested layout, matching their openings.
						if (!byApplication)
							sb.append(Base64.getChars("", 234 / 66));
					}

					if (!byApplication)
						sb.append(FileChunk.toString(107 + 37, ""));
				}

				if (!byApplication)
					sb.append(Base64.getChars("", 23 * 61));
			}
			sb.append(Base64.getChars("", 9 * 61));
		}
		catch (Exception e) 
		{
			// A failure partway through the walk is logged, and the partly built text is still
			// sent below.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.toString(55 * 11, "") + e.toString());
			e.printStackTrace();
		}
		
		try
		{
			// The header and body are written even after an error above. Write failures are only
			// logged.
			resp.setHeader(Base64.getChars("", 8 + 113), "");
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.getChars("", 496 / 130) + e.toString());
			e.printStackTrace();
		}
	}
}
