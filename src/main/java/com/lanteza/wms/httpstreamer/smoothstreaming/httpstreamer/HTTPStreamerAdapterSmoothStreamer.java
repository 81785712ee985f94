/*
 * Serves adaptive HTTP streaming requests that arrive as request messages on Apache MINA
 * IoSessions, producing manifests, media and data fragments, a cached policy file and publish
 * replies. service splits traffic in two: messages of type 3 retry a parked request or manage idle
 * connections, and all other messages go to serviceMsg, which picks a handler by URI suffix. The
 * manifest and fragment handlers share one flow: decode the URI, find the application context,
 * resolve the stream name, find or create the HTTP streamer session, then check accept, redirect
 * and stream-domain rules before producing content from a VOD index, a DVR store or a live
 * packetizer. Content that is not ready yet is parked on the connection's RtmpSessionInfo and
 * replayed by service until requestTimeout expires. The manifest writes the session id and the
 * live playlist into the session, and later fragment requests look both up, so a manifest request
 * normally comes before fragment requests.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase
{
	/**
	 * Per-session debug bookkeeping. It holds outstanding fragment requests under string keys and
	 * is created by onISMVData and onISMDData only when debugSessions is non-null.
	 */
	class DebugSession {
		Map<String, DebugRequest> requests = new HashMap<String, DebugRequest>();
		String sessionId = null;
	}

	/**
	 * Debug record of one fragment request that has not been served yet: its fragment type and its
	 * start timecode as text.
	 */
	class DebugRequest {
		int fragmentType = 0;
		String startTimecode = null;
	}

	/**
	 * Background loop that calls dumpDebugRequests on the adapter field about once a second for as
	 * long as the thread lives. The adapter field must be set before start, otherwise every pass
	 * throws and only the error line is printed.
	 */
	class DebugThread extends Thread {
		HTTPStreamerAdapterSmoothStreamer adapter;

		@Override
		public void run() {
			System.out.println(Base64.getChars("",241/36));
			while (true) {
				try {
					adapter.dumpDebugRequests();
					// The one-second pause sets the dump rate. An InterruptedException from this
					// sleep is caught below like any other exception, so an interrupt does not end
					// the loop.
					Thread.sleep(1000);
				} catch (Exception e) {

					// Catching inside the loop keeps the thread running after any failure in a
					// dump or in the sleep.
					System.out.println(FileChunk.toString(34-(-41),"")+e.toString());
				}
			}
		}
	}

	/**
	 * Class used as the logger key for every log call in this adapter.
	 */
	private static final Class<HTTPStreamerAdapterSmoothStreamer> adapterClass = HTTPStreamerAdapterSmoothStreamer.class;
	/**
	 * Static, so it is shared by all adapter instances. When true it enables console tracing and
	 * the info log in canHandle.
	 */
	public static boolean doDebug = false;
	/**
	 * Minimum number of milliseconds between rereads of the policy file in onClientAccessPolicy.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 5000;

	/**
	 * Path template for the policy file. init may replace it from properties, and
	 * getClientAccessPolicyFile expands its variables once a vhost is known.
	 */
	protected String clientAccessPolicyPath = FileChunk.toString(63*5,"");
	/**
	 * Set after variable expansion so the expanded path is reused instead of being expanded again.
	 */
	protected boolean clientAccessPolicyResolved = false;
	/**
	 * Time of the last successful file open in milliseconds. -1 means never read, so the first
	 * request always triggers a read through the null-cache check.
	 */
	protected long lastClientAccessPolicyRead = -1L;
	/**
	 * Cached policy text. While it is null or empty the policy request is answered with 404.
	 */
	protected String clientAccessPolicyStr = null;

	/**
	 * Longest time in milliseconds that a parked request may keep being retried by service,
	 * measured from the message's create time. It is then answered with 404.
	 */
	protected int requestTimeout = 12000;
	/**
	 * Idle time in milliseconds after which a connection flagged close-on-idle is closed once it
	 * has nothing left to write.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle limit for keep-alive connections. It also limits how long a non-zero count of queued
	 * write bytes may stay unchanged before the connection is treated as stalled and closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	
	/**
	 * Debug tracking map keyed by fragment session id. While it is null all debug bookkeeping in
	 * the fragment handlers is skipped. Access is guarded by synchronizing on the map itself.
	 */
	private Map<String, DebugSession> debugSessions = null;
	private DebugThread debugThread = null;
	
	/**
	 * Query parameter names for play start and play duration. The manifest and fragment handlers
	 * read them from request query strings, and the manifest also writes them into its token
	 * placeholders.
	 */
	protected String playStartQueryParameter = Base64.getChars("",694/182);
	protected String playDurationQueryParameter = FileChunk.toString(49*63,"");

	public HTTPStreamerAdapterSmoothStreamer()
	{
		super();
		
		if(debugSessions != null){
			debugThread.start();
		}
	}

	@Override
	public void init()
	{
		// The base class is initialized first so that properties and the vhost state it sets up
		// exist before the lookups below.
		super.init();

		// The manifest and fragment handlers cast this adapter to DvrPlayerAdapterSmoothStreaming,
		// so replacing it with another type would make those casts throw.
		this.dvrPlayerAdapter = new DvrPlayerAdapterSmoothStreaming();
		
		// Each lookup falls back to the current field value, so a missing property keeps the
		// default set in the field declaration. The path is only stored here; its variables are
		// expanded later, on demand.
		clientAccessPolicyPath = properties.getPropertyStr(Base64.getChars("",757/249),clientAccessPolicyPath);
		requestTimeout = getProperties().getPropertyInt(Base64.getChars("",25*53), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(FileChunk.toString(3*41,""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(FileChunk.toString(59-(-27),""), tcpKeepAliveTimeout);
		
		playStartQueryParameter = getProperties().getPropertyStr(FileChunk.toString(19*53,""), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(FileChunk.toString(5*47,""), playDurationQueryParameter);
	}

	@Override
	public boolean canHandle(String uri)
	{
		int fileIndex = uri.indexOf("");
		if(fileIndex >= 0){
			uri = uri.substring(0, fileIndex);
		}
		
		// The base class makes the decision on the shortened URI. With doDebug on, the URI and the
		// result are logged.
		boolean isHandle = super.canHandle(uri);
		if(doDebug)
			WMSLoggerFactory.getLogger(adapterClass).info(FileChunk.toString(1007/200,"")+uri+Base64.getChars("",65+121)+isHandle);
		return isHandle;
	}
	
	/**
	 * Appends one line per outstanding debug request, giving the session key, request key and
	 * fragment type, while holding the map's lock. It prints after the lock is released so console
	 * output does not block the request threads. debugSessions must be non-null, because
	 * synchronizing on null throws NullPointerException.
	 */
	public void dumpDebugRequests()
	{
		StringBuffer out = new StringBuffer();
		
		out.append(Base64.getChars("",27*45));
		synchronized(debugSessions)
		{
			for(String key1:debugSessions.keySet())
			{
				DebugSession session = debugSessions.get(key1);
				// A null value is skipped so one empty slot does not stop the dump.
				if(session == null)
					continue;
				
				for(String key2:session.requests.keySet())
				{
					DebugRequest request = session.requests.get(key2);
					out.append(FileChunk.toString(-29-(-34),"")+key1+""+key2+""+request.fragmentType+"\n");
				}
			}
		}
		if(out.length() > 0)
			System.out.println(out.toString());
	}

	/**
	 * Entry point for each message on a connection. Type 3 messages either replay a parked request
	 * or run the idle, stall and keep-alive checks. Every other type is served at once through
	 * serviceMsg.
	 */
	public void service(IoSession session,RtmpRequestMessage rtmpRequest,RtmpResponseMessage rtmpResponse)
	{
		// One timestamp is taken per call and passed down, so timeout checks and session touches
		// within one call all use the same time.
		long curTime = System.currentTimeMillis();

		if(rtmpRequest.getType() == 3)
		{
			// Per-connection state stored as an IoSession attribute. It carries the parked
			// request, the close-on-idle flag, the write-stall samples and the attached HTTP
			// streamer sessions.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.toString(141/45,""));

			// The parked request is taken and cleared before it is replayed. If the handler still
			// cannot serve it, the handler's finally block parks it again, and isPendingRequest
			// below then reports true.
			RtmpRequestMessage pendingRequestMessage = rtmpSessionInfo.getAndClearPendingRequest();
			if(pendingRequestMessage != null)
			{
				serviceMsg(curTime,session,pendingRequestMessage,rtmpResponse);

				if(rtmpSessionInfo.isPendingRequest())
				{
					// The age is measured from the original message's create time, so repeated
					// retries do not extend the limit. With the default of 12000, a request
					// created at t=0 that is still parked at t=12001 is dropped and answered with
					// 404.
					if(curTime - pendingRequestMessage.getCreateTime() > requestTimeout)
					{
						WMSLoggerFactory.getLogger(adapterClass).warn(Base64.getChars("",-34-8)+requestTimeout);
						// Clearing it stops further replays of the request that just timed out.
						rtmpSessionInfo.getAndClearPendingRequest();
						rtmpResponse.setResponseCode(404);
					}
				}
			}
			else
			{
				long idleTime = curTime - session.getLastIoTime();
				long bytesToWriteCount = session.getScheduledWriteBytes();

				boolean sessionClosed = false;
				// With nothing queued, the stall sample is reset to -1 so a later backlog starts a
				// fresh measurement. The connection is then closed by whichever idle rule applies.
				if(bytesToWriteCount <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					if(rtmpSessionInfo.isCloseOnIdle())
					{
						// A close-on-idle connection uses the shorter tcpTimeToLive, 500 ms by
						// default. Keep-alive connections wait tcpKeepAliveTimeout, 5000 ms by
						// default.
						if(idleTime >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else
					{
						if(idleTime >= tcpKeepAliveTimeout)
						{
							session.close();
							sessionClosed = true;
						}
					}
				}
				else
				{
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					// Stall detection: if the queued byte count equals the previous sample, the
					// connection is closed once more than tcpKeepAliveTimeout has passed since
					// that sample was taken. For example, 3000 bytes queued at t=0 and still 3000
					// at t=5001 closes it. Any change in the count records a new sample and
					// restarts the clock.
					if(lastBytesToWriteBytes != -1 && lastBytesToWriteBytes == bytesToWriteCount)
					{
						if(curTime - lastBytesToWriteTimecode >tcpKeepAliveTimeout)
						{
							session.close();
							sessionClosed = true;
						}
					}
					else
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWriteCount);
						rtmpSessionInfo.setLastBytesToWriteTimecode(curTime);
					}
				}

				if (!sessionClosed)
				{
					// Every HTTP streamer session attached to a still-open connection is touched,
					// which keeps it alive while its connection lives.
					Set<IHTTPStreamerSession> httpStreamerSessionList = rtmpSessionInfo.getHTTPSession();
					Iterator<IHTTPStreamerSession> httpStreamerSessionIterator = httpStreamerSessionList.iterator();
					while(httpStreamerSessionIterator.hasNext())
					{
						IHTTPStreamerSession httpSession = httpStreamerSessionIterator.next();
						httpSession.touch(curTime);
					}
				}
			}
		}
		else
		{
			serviceMsg(curTime,session,rtmpRequest,rtmpResponse);
		}
	}

	/**
	 * Chunked messages go to onPublishChunked with the raw message objects. All other messages are
	 * wrapped in HTTP request and response adapters and dispatched by URI suffix. Any exception is
	 * logged and swallowed, so the response keeps whatever state the handler left it in.
	 */
	public void serviceMsg(long curTime,IoSession session,RtmpRequestMessage rtmpRequest,RtmpResponseMessage rtmpResponse)
	{
		try
		{
			// Each handler reads the same per-connection state again after this dispatcher sets
			// the close-on-idle flag on it.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.getChars("",18-(-22)));
			
			if(rtmpRequest.isChunkedMsg())
			{
				onPublishChunked(curTime,session,rtmpRequest.getVHost(),rtmpRequest,rtmpResponse);
			}
			else
			{
				String uri = rtmpRequest.getPath();
				int fileIndex = uri.indexOf("");
				if(fileIndex >= 0)
					uri = uri.substring(0, fileIndex);
		
				HTTPStreamerRequest request = new HTTPStreamerRequest(rtmpRequest);
				HTTPStreamerResponse response = new HTTPStreamerResponse(rtmpResponse);
		
				IVHost vhost = rtmpRequest.getVHost();
		
				// A request header is compared case-insensitively with a fixed value. A match
				// marks the connection close-on-idle, and anything else, including a missing
				// header, clears the flag.
				String connectionHeader = request.getHeader(FileChunk.toString(-56-(-10),""));
				boolean closeOnIdle = false;
				if(connectionHeader != null && connectionHeader.equalsIgnoreCase(FileChunk.toString(27+4,"")))
				{
					closeOnIdle = true;
				}
				// The flag is stored on every non-chunked request, so the most recent request
				// decides how the next idle tick in service treats the connection.
				rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
				
				// Suffixes are tested in a fixed order and the first match wins. A URI that
				// matches none gets no handler, and its response is left untouched.
				if(uri.endsWith(Base64.getChars("",50-(-12))))
				{
					onManifest(curTime,session,vhost,request,response);
				}
				else if(uri.endsWith(FileChunk.toString(53*49,"")) || uri.endsWith(FileChunk.toString(23*35,"")))
				{
					onISMVData(curTime,session,vhost,request,response);
				}
				else if(uri.endsWith(FileChunk.toString(13+26,"")))
				{
					onISMDData(curTime,session,vhost,request,response);
				}
				else if(uri.endsWith(FileChunk.toString(363/67,"")))
				{
					onClientAccessPolicy(curTime,session,vhost,request,response);
				}
				else if(uri.endsWith(FileChunk.toString(42-8,"")) || uri.indexOf(Base64.getChars("",87+15)) >= 0)
				{
					onPublish(curTime,session,vhost,request,response);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(adapterClass).error(FileChunk.toString(336/62,"")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Expands the path template once, using the vhost name and home path as variables, and then
	 * marks it resolved. Until a vhost is available it returns a File for the unexpanded path and
	 * tries again on the next call.
	 */
	public File getClientAccessPolicyFile()
	{
		if (!clientAccessPolicyResolved && vhost != null)
		{
			Map<String, String> emptyMap = new HashMap<String, String>();
			emptyMap.put(FileChunk.toString(23-28,""), vhost.getName());
			emptyMap.put(FileChunk.toString(-37-22,""), vhost.getHomePath());
			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, emptyMap);
			clientAccessPolicyResolved = true;
		}

		return new File(clientAccessPolicyPath);
	}

	/**
	 * Serves the policy file text from a cache that is refreshed at most once per
	 * CLIENTACCESSPOLICY_READ_FREQUENCY. For example, after a read at t=10000, requests at t=14000
	 * use the cache and a request at t=15001 rereads the file. If the file is missing, the old
	 * cached text stays and lastClientAccessPolicyRead is not advanced, so the next request checks
	 * the file again.
	 */
	public void onClientAccessPolicy(long curTime, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse resp)
	{
		try
		{
			if(clientAccessPolicyStr == null || (curTime-lastClientAccessPolicyRead) > CLIENTACCESSPOLICY_READ_FREQUENCY)
			{
				File clientAccessPolicyFile = getClientAccessPolicyFile();
				if(clientAccessPolicyFile.exists())
				{
					BufferedReader reader = null;
					
					try
					{
						StringBuffer out = new StringBuffer();
						// A read failure is swallowed, which leaves the previous cached text in
						// place. The read time is still updated, so the file is not retried until
						// the interval has passed.
						reader = new BufferedReader(new FileReader(clientAccessPolicyFile));
						String line = null;
					    // Each line gets a newline appended, so the cached text always uses
					    // newline line endings whatever the file used.
					    while ((line = reader.readLine()) != null)
					    	out.append(line+"\n");
					    
					    clientAccessPolicyStr = out.toString();
					}
					catch (Exception e){}
					finally
					{
						if(reader != null)
						{
							try{reader.close();}catch(Exception e){}
						}
					}
					lastClientAccessPolicyRead = curTime;
				}
			}

			// A cache that is null, never successfully read, or empty leads to 404.
			boolean policyFileLoaded = true;
			if(clientAccessPolicyStr == null)
				policyFileLoaded = false;
			else if(clientAccessPolicyStr.length() == 0)
				policyFileLoaded = false;
			
			try
			{
				if(policyFileLoaded)
				{
					resp.setHeader(FileChunk.toString(1076/214,""),"");
					resp.setHeader(Base64.getChars("",51-(-47)),"");
					resp.setHeader(Base64.getChars("",100-94),"");
					// getBytes uses the platform default charset.
					resp.getOutputStream().write(clientAccessPolicyStr.getBytes());					
				}
				else
				{
					resp.setResponseCode(404);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(adapterClass).error(Base64.getChars("",125+4)+e.toString());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(adapterClass).error(FileChunk.toString(13*43,"")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns the given session, or, when it is null, a new session filled from the request. That
	 * new session is not registered with createSession, so resolveStreamName always receives a
	 * session without a lasting one being created.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpStreamerSession, IHTTPRequest req)
	{
		if(httpStreamerSession == null)
		{
			httpStreamerSession = new HTTPStreamerSessionSmoothStreamer();
			if(req != null){
				httpStreamerSession.extractHTTPRequestInfo(req);
			}
		}
		return httpStreamerSession;
	}

	/**
	 * Builds a session from the request, records its stream domain string, and then registers it
	 * through the base createSession overload under sessionId, which may be null.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest req,IApplicationInstance appInstance,String sessionId,String streamDomainStr)
	{
		IHTTPStreamerSession httpStreamerSession = new HTTPStreamerSessionSmoothStreamer();
		httpStreamerSession.extractHTTPRequestInfo(req);
		httpStreamerSession.addStreamDomainStr(streamDomainStr);
		createSession(httpStreamerSession,appInstance,sessionId);
		return httpStreamerSession;
	}

	/**
	 * Builds and sends a manifest. For DVR, live or repeater sources it first checks that the
	 * stream, or every child in a multi-bitrate playlist, exists and has enough content, and parks
	 * the request when it does not. It then creates and validates the session and produces the
	 * manifest text from a VOD index, a DVR store or live packetizers. Finally it substitutes
	 * tokens and writes the text with playlist cache headers.
	 */
	public void onManifest(long curTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// These two flags decide the finally block's outcome: a handled request is left as it is,
		// a pending one is parked for replay by service, and anything else gets 404. Every early
		// return below ends in one of those outcomes.
		boolean requestHandled = false;
		boolean pendingRequest = false;
		// Read before the try so the finally block can park the request even when parsing fails.
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.getChars("",57-(-27)));

		try
		{
			String uri = req.getHeader(FileChunk.toString(862/138,""));
			if (uri != null)
			{
				uri = HTTPStreamerUtils.urlDecode(uri);
				
				if(doDebug)
					System.out.println(Base64.getChars("",17+98)+uri);
				
				SmoothStreamingURL ssUri = new SmoothStreamingURL(uri,true);
				
				String appName = ssUri.getAppName();
				String appInstanceName = ssUri.getAppInstanceName();
				String streamName = ssUri.getStreamName();
				String queryStr = ssUri.getQueryStr();
				// This map is changed later: the play parameters are removed from it before the
				// query string is rebuilt for the manifest tokens.
				Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);

				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName,getAdapterName(),true);
				if(appContext == null)
				{
					WMSLoggerFactory.getLogger(adapterClass).warn(FileChunk.toString(41*61,"")+uri+FileChunk.toString(-110+115,"")+appName+""+appInstanceName);
				}
				else
				{
					// This stays null when the context is another type. The live branch then falls
					// back to 20000 ms, but the direct casts further down assume this type, and if
					// it is wrong the ClassCastException is caught below and the request ends with
					// 404.
					HTTPStreamerApplicationContextSmoothStreamer httpStreamerAppContext = null;
					if(appContext instanceof HTTPStreamerApplicationContextSmoothStreamer){
						httpStreamerAppContext = (HTTPStreamerApplicationContextSmoothStreamer)appContext;
					}
					
					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);
					
					String streamDomainStr = getStreamDomainStr(appInstance, streamName);
					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					// DVR mode comes from the request's query string, while live and repeater mode
					// come from the application instance, so the same application can serve both.
					boolean isDVR = isDvr(queryStrMap);
					boolean isLiveStreamPacketizerPlaylist = false;

					// Collects the DVR stream version chosen for each stream store name. It goes
					// into DvrSessionInfo so that later fragment requests reuse the same versions.
					Map<String, String> streamDVRVersions = new HashMap<String, String>();
					DvrPlaylistRequest dvrPlaylistRequest = null;
					IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = null;
					
					IHTTPStreamerSmoothStreamerIndex index = null;
					List<String> bitrates = null;
					String dvrId = determineDvrId(isDVR, isRepeater);

					// The requested name is resolved through a phantom session. A null result
					// skips everything below and ends in 404.
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null,req),appInstance,isRepeater,streamName);
					String resolvedStreamName = streamNameParts.resolvedName;
					String streamExt = streamNameParts.streamExt;

					if(resolvedStreamName != null)
					{
						ILiveStreamPacketizer liveStreamPacketizer = null;

						SmoothStreamingLivePlaylist livePlaylist = null;
						if(isDVR)
						{
							// When the content type for the extension is 2, the name refers to a
							// playlist of per-bitrate child streams instead of a single stream.
							isLiveStreamPacketizerPlaylist = appInstance.getMediaReaderContentType(streamExt) == 2;
							if(isLiveStreamPacketizerPlaylist)
							{
								livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appContext, resolvedStreamName, streamExt, createPhantomSessionIfNeeded(null,req));
								if(livePlaylist == null)
								{
									WMSLoggerFactory.getLogger(adapterClass).warn(FileChunk.toString(33-(-38),"")+uri);
									return;
								}
								else
								{
									// Checks every bitrate child. A missing stream manager or
									// store marks failure but the loop continues, so every
									// repeater still gets started. A child name that does not
									// resolve ends the loop early without marking failure.
									boolean streamExtNotFound = false;
									bitrates = livePlaylist.getBitrates();
									List<Long> bitratesLong = bitratesToLongs(bitrates);
									List<IDvrStreamStore> streamStores = new ArrayList<IDvrStreamStore>();
									for(String b:bitrates)
									{
										SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(b);
										HTTPStreamerStreamNameParts child = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, isRepeater, entry.getStreamName());
										String childStreamName = child.resolvedName;
										if(childStreamName == null)
										{
											break;
										}
										
										if(isRepeater)
										{
											startDvrRepeat(appContext, child.repeaterName);
										}
										
										String streamStoreName = childStreamName;
										
										IDvrStreamManager sm = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamStoreName, true);
										if (sm == null)
										{
											// For a repeater a missing source is expected while it
											// connects, so the request is parked. For a
											// non-repeater it is logged and ends in 404.
											if(isRepeater)
												pendingRequest = true;
											else
												WMSLoggerFactory.getLogger(adapterClass).warn(String.format(FileChunk.toString(654/125,""),Base64.getChars("",1110/179),uri,streamStoreName));
											
											streamExtNotFound = true;
											continue;
										}
										String dvrStreamVersion = determineDvrStreamVersion(streamDVRVersions, sm, streamStoreName);
										IDvrStreamStore ss = sm.getStreamStore(dvrStreamVersion);
										if(ss == null)
										{
											if(isRepeater)
												pendingRequest = true;
											else
												WMSLoggerFactory.getLogger(adapterClass).warn(String.format(Base64.getChars("",122+91),Base64.getChars("",-29-(-17)),uri,dvrStreamVersion));
											
											streamExtNotFound = true;
											continue;
										}
										
										streamStores.add(ss);
									}
									
									// At least one child was missing. Return: the finally block
									// parks the request or answers 404, depending on
									// pendingRequest.
									if(streamExtNotFound)
										return;

									// A single playlist request is built from all child stores and
									// the query map. The request is parked until the DVR adapter
									// reports every store ready.
									if(dvrPlaylistRequest == null)
										dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, streamStores, queryStrMap);
									
									if(!dvrPlayerAdapter.isPlaylistReady(streamStores, dvrPlaylistRequest))
									{
										pendingRequest = true;
										streamExtNotFound = true;
									}
									
									if(streamExtNotFound)
										return;

									// The alignment across bitrates is computed once. Its id is
									// stored in DvrSessionInfo so that fragment requests can find
									// it.
									if(dvrMbrPlaylistAlignment == null){
										dvrMbrPlaylistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(appContext, bitratesLong, streamStores);
									}
								}
							}
							else
							{
								if(resolvedStreamName == null)
									return;
								
								if(isRepeater)
								{
									startDvrRepeat(appContext, streamNameParts.repeaterName);
								}
								
								String streamStoreName = resolvedStreamName;

								// Single-stream DVR: same checks as one child above, but any
								// failure returns at once.
								IDvrStreamManager sm = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamStoreName, true);
								if (sm == null)
								{
									if(isRepeater)
										pendingRequest = true;
									else
										WMSLoggerFactory.getLogger(adapterClass).warn(String.format(Base64.getChars("",115-103), FileChunk.toString(90-26,""),uri,streamStoreName));
									
									return;
								}
								String dvrStreamVersion = determineDvrStreamVersion(streamDVRVersions, sm, streamStoreName);
								IDvrStreamStore ss = sm.getStreamStore(dvrStreamVersion);
								
								if(ss == null)
								{
									if(isRepeater)
										pendingRequest = true;
									else
										WMSLoggerFactory.getLogger(adapterClass).warn(String.format(FileChunk.toString(22+7,""),Base64.getChars("",41+58),uri,dvrStreamVersion));
									
									return;
								}

								if(dvrPlaylistRequest == null)
									dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, ss, queryStrMap);
								
								// Not enough recorded content yet, so the request is parked and
								// replayed by service until requestTimeout.
								if(!dvrPlayerAdapter.isPlaylistReady(ss, dvrPlaylistRequest))
								{
									pendingRequest = true;
									return;
								}
							}
						}
						else if(isLive)
						{
							MediaStreamMap streams = appInstance.getStreams();
							isLiveStreamPacketizerPlaylist = appInstance.getMediaReaderContentType(streamExt) == 2;
							// Minimum playlist length a live packetizer must hold before a
							// manifest is served. It comes from the Smooth Streaming app context,
							// or is 20000 when that context is missing.
							int minPLayListDuration = httpStreamerAppContext != null ? httpStreamerAppContext.getMinPlaylistStartDuration() : 20000;

							if(isLiveStreamPacketizerPlaylist)
							{
								livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appContext, resolvedStreamName, streamExt, createPhantomSessionIfNeeded(null,req));
								if(livePlaylist == null)
								{
									WMSLoggerFactory.getLogger(adapterClass).warn(FileChunk.toString(63*7,"")+uri);
									return;
								}
								else
								{
									List<String> bitrates2 = livePlaylist.getBitrates();
			
									boolean streamExtNotFound = false;
									// Every child packetizer must exist and hold at least
									// minPLayListDuration of playlist. A failure marks the request
									// but the loop goes on, so all repeaters get started before
									// the return.
									for(String b:bitrates2)
									{
										SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(b);
										HTTPStreamerStreamNameParts child = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, isRepeater, entry.getStreamName());
										String childStreamName = child.resolvedName;
										if(childStreamName == null)
										{
											break;
										}
			
										if(isRepeater)
										{
											startLiveStreamRepeat(appContext, child.repeaterName);
										}
										
										ILiveStreamPacketizer childPacketizer = streams.getLiveStreamPacketizer(childStreamName, super.liveStreamPacketizer, false);
										if (childPacketizer == null)
										{
											if(isRepeater)
												pendingRequest = true;
											else
												WMSLoggerFactory.getLogger(adapterClass).warn(FileChunk.toString(78-54,"")+childStreamName+Base64.getChars("",37*33)+super.liveStreamPacketizer);
			
											streamExtNotFound = true;
											continue;
										}
										
										// The cast assumes that live packetizers found under this
										// adapter's packetizer name are Smooth Streaming
										// packetizers.
										LiveStreamPacketizerSmoothStreaming lspss = (LiveStreamPacketizerSmoothStreaming)childPacketizer;
										if(!lspss.testPlaylistDuration(minPLayListDuration))
										{
											pendingRequest = true;
											streamExtNotFound = true;
										}
									}
									
									if(streamExtNotFound)
										return;
								}
							}
							else
							{
								if(resolvedStreamName == null)
									return;
								
								if(isRepeater)
								{
									startLiveStreamRepeat(appContext, streamNameParts.repeaterName);
								}

								// Single live stream: a missing packetizer is parked for repeaters
								// and logged then answered with 404 otherwise.
								liveStreamPacketizer = streams.getLiveStreamPacketizer(resolvedStreamName, super.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									if(isRepeater)
									{
										pendingRequest = true;
										return;
									}
									WMSLoggerFactory.getLogger(adapterClass).warn(Base64.getChars("",1445/253)+uri+Base64.getChars("",33*53)+super.liveStreamPacketizer);
			
									return;
								}
								
								LiveStreamPacketizerSmoothStreaming lspss = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
								if(!lspss.testPlaylistDuration(minPLayListDuration))
								{
									pendingRequest = true;
									return;
								}
							}
						}
						
						IHTTPStreamerSession httpSession = null;
						
						boolean isFirstRequest = false;
						if (httpSession == null)
						{
							isFirstRequest = true;
							
							// The session is created with a null id. Its generated id is written
							// into the manifest by token substitution, and fragment requests later
							// find the session by the id they carry.
							httpSession = createSession(req,appInstance,null,streamDomainStr);
						}
						
						if(isFirstRequest)
						{
							// On the first request the session records the extension and resolved
							// name. A DVR session also gets the chosen versions, the playlist
							// request and the alignment id.
							httpSession.setStreamExt(streamExt);
							httpSession.setStreamName(resolvedStreamName);
							
							if(isDVR)
							{
								String dvrMbrPlaylistId = null;
								if(dvrMbrPlaylistAlignment != null)
									dvrMbrPlaylistId = dvrMbrPlaylistAlignment.getId();
										
								httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, streamDVRVersions, dvrPlaylistRequest, dvrMbrPlaylistId));
							}
						}
						
						if(httpSession == null)
						{
							WMSLoggerFactory.getLogger(adapterClass).warn(Base64.getChars("",-28-(-23))+uri+FileChunk.toString(37+97,"")+appName+""+appInstanceName);
						}
						else
						{
							// Attaching the session to the connection lets idle ticks in service
							// touch it.
							rtmpSessionInfo.addHTTPSession(httpSession);
							
							// Validation runs once per session. It sets the packetizer name to
							// match DVR or live mode, calls markSessionValid and sets the session
							// type.
							if(!httpSession.isValidated())
							{
								if(isDVR)
								{
									httpSession.setLiveStreamingPacketizer(dvrPacketizer);
								}
								else
								{
									httpSession.setLiveStreamingPacketizer(super.liveStreamPacketizer);
								}
								
								markSessionValid(appInstance,resolvedStreamName,streamExt,queryStr,FileChunk.toString(10+60,""),httpSession,req.getRemoteAddr());
								httpSession.setSessionType(determineSessionType(isLive, isDVR));
							}
							
							if(isFirstRequest)
							{
								notifySessionCreate(httpSession,appInstance);
							}

							// The checks run in order: rejected sessions get 403, redirected
							// sessions get the redirect, and a stream-domain mismatch gets 403
							// only when protection is active. All three count as handled, so
							// nothing is parked.
							if(!httpSession.isAcceptSession())
							{
								resp.setResponseCode(403);
								requestHandled = true;
							}	
							else if(httpSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(adapterClass).info(Base64.getChars("",19*47)+uri+FileChunk.toString(43*45,"")+httpSession.getSessionId()+Base64.getChars("",52-(-53))+httpSession.getRedirectSessionURL());
								httpSession.doSessionRedirect(resp);
								requestHandled = true;
							}
							else if(!httpSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive()){
								resp.setResponseCode(403);
								requestHandled = true;
							}
							else
							{
								httpSession.touch(curTime);
								
								// The playlist is stored on the session because onISMVData reads
								// it to map fragment bitrates to child streams.
								if(isLiveStreamPacketizerPlaylist)
								{
									((HTTPStreamerSessionSmoothStreamer)httpSession).setLivePlaylist(livePlaylist);
								}
								
								if(httpSession.isActive())
								{
									// Play start and duration default to the session's values and
									// can be overridden by the query. An unparseable value such as
									// "abc" keeps the default. remove, not get, keeps these
									// parameters out of the rebuilt query string.
									long playStart = httpSession == null?0L:httpSession.getPlayStart();
									long playDuration = httpSession == null?-1L:httpSession.getPlayDuration();
									
									String timeParam = queryStrMap.remove(playStartQueryParameter);
									if(timeParam != null)
									{
										try{playStart = Long.parseLong(timeParam);}catch(Exception eAsignTime){}
										
									}
									
									timeParam = queryStrMap.remove(playDurationQueryParameter);
									if(timeParam != null)
									{
										try{playDuration = Long.parseLong(timeParam);}catch(Exception eAsignTime){}
									}
									
									// The rest of the query plus the session's user query string
									// form the filter text that goes into the manifest tokens.
									String playlistRequestQueryStr = HTTPUtils.assembleQueryStr(queryStrMap);
									
									String userQueryStr = httpSession.getUserQueryStr();
									if(userQueryStr != null){
										if(playlistRequestQueryStr.length() > 0)
											playlistRequestQueryStr+="";
										 playlistRequestQueryStr+=userQueryStr;
									}

									String responseStr = "";
									// Fixed at true in this method, so token substitution below
									// always runs.
									boolean processTokens = true;
									
									if(!isLive && !isDVR)
									{
										// VOD: the session's index supplies the manifest text. A
										// null index returns and ends in 404. The index's stream
										// names are added to the session's allowed domain strings.
										index = ((HTTPStreamerSessionSmoothStreamer)httpSession).getIndex(httpSession, appContext, streamExt, resolvedStreamName, playStart,playDuration);
										
										if(index == null)
											return;
										
										httpSession.addStreamDomainStrs(index.getStreamNames());
										
										responseStr = index.getPlaylistStr();
									}
									else if(isDVR)
									{
										if(!isLiveStreamPacketizerPlaylist)
										{
											String streamStoreName = resolvedStreamName;

											IDvrStreamManager sm = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamStoreName, true);
											if (sm == null){
												return;
											}

											// The session's recorded DVR version is used here, so
											// the manifest matches the store that was checked
											// earlier.
											IDvrStreamStore ss = sm.getStreamStore(getOrDetermineDvrStreamVersion(sm, httpSession, streamStoreName));
											if(ss == null){
												return;
											}
											
											if(dvrPlaylistRequest == null)
												dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, ss, queryStrMap);
											
											// An empty or null absolute playlist returns and ends
											// in 404.
											byte[] playlistBytes = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getAbsolutePlaylist(appContext, ss, dvrPlaylistRequest);
											if(ArrayUtils.isEmpty(playlistBytes))
												return;
											
											responseStr = new String(playlistBytes);
										}
										else if(livePlaylist != null)
										{
											// Multi-bitrate DVR: each child's manifest label is
											// either its SMIL bitrate (the entry's video bitrate
											// when positive) or a value computed from the store by
											// calcBitrate at playlistNowSec. Children without a
											// manager or store are skipped.
											DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
											DvrPlaylistRequest sessionDvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
											
											long playlistNowSec = 0;
											
											Map<String, String> bitrateMap =  new HashMap<String, String>();
											boolean isUnique = true;
											boolean useSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();
											for(String b:livePlaylist.getBitrates())
											{
												SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(b);
												
												HTTPStreamerStreamNameParts child = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, isRepeater, entry.getStreamName());
												String childStreamName = child.resolvedName;
												if(childStreamName == null)
													break;
												
												String streamStoreName = childStreamName;

												IDvrStreamManager sm = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamStoreName, true);
												if (sm == null){
													continue;
												}

												IDvrStreamStore ss = sm.getStreamStore(getOrDetermineDvrStreamVersion(sm, httpSession, streamStoreName));
												if(ss == null){
													continue;
												}
												
												String bitrate = b;
												if(entry.getEntryBitrateVideo() > 0){
													bitrate = entry.getEntryBitrateVideo()+"";
												}

												// playlistNowSec is the session playlist request's
												// start converted to this store's time scale. It
												// carries over to later children and stays 0 when no
												// session request exists.
												if(sessionDvrPlaylistRequest != null)
												{
													DvrPlaylistRequest convertedDvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(ss, sessionDvrPlaylistRequest);
													if(convertedDvrPlaylistRequest != null)
														playlistNowSec = convertedDvrPlaylistRequest.getPlaylistStart();
												}

												String bitrateValue = useSMILBitrates?bitrate:dvrPlayerAdapter.calcBitrate(ss, 9, playlistNowSec)+"";
												// Labels must be distinct. If two children give the
												// same value, for example both compute 800000,
												// isUnique turns false and no remap is applied, so
												// the playlist keeps its original keys.
												if(!bitrateMap.containsValue(bitrateValue))
												{
													bitrateMap.put(b, bitrateValue);
												}
												else
												{
													isUnique = false;
												}
											}
											
											if(isUnique)
												livePlaylist.remapBitrates(bitrateMap);
											
											// The DVR adapter renders the whole manifest from the
											// possibly remapped playlist, the session's DVR info
											// and the alignment.
											responseStr = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getMultibitratePlaylist(appContext, queryStrMap, appInstance, dvrSessionInfo, resolvedStreamName, !useSMILBitrates, livePlaylist, sessionDvrPlaylistRequest, dvrMbrPlaylistAlignment);

											if(httpSession != null)
											{
												List<String>streamNames = livePlaylist.getStreamNames();
												httpSession.addStreamDomainStrs(streamNames);
												if(isRepeater)
												{
													// Repeater child streams are locked to the DVR
													// packetizer and repeater on the session.
													httpSession.lockRepeaterStreams(streamNames, dvrPacketizer, dvrRepeater, appContext.getStreamTypeStr());
												}
											}
										}
									}
									else if(isLive)
									{
										if(!isLiveStreamPacketizerPlaylist)
										{
											if(liveStreamPacketizer == null)
												return;
											
											// Single live stream: two placeholders in the
											// packetizer's manifest XML are replaced with its
											// current video and audio bitrates.
											String ism = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getXMLISMC();
											int videobitrate = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoBitrate();
											int audiobitrate = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioBitrate();
											responseStr = ism.replace(FileChunk.toString(-12-(-48),""), videobitrate+"").replace(Base64.getChars("",15+67), audiobitrate+"");
										}
										else if(livePlaylist != null)
										{	
											// Multi-bitrate live: the first pass below builds the
											// bitrate remap and picks the audio source, which is
											// the playlist's audio stream if it has a packetizer,
											// otherwise the first child that has one. The second
											// pass builds one video quality level per child and
											// takes all the other section XML from the audio
											// source's packetizer.
											String xmlSmoothStreamingMedia = "";
											boolean isVideo = false;
											String xmlStreamIndexVideo = "";
											String xmlQualityLevelVideo = "";
											String xmlSamplesVideo = "";
											boolean isAudio = false;
											boolean isData = false;
											boolean isProtection = false;
											String xmlStreamIndexAudio = "";
											String xmlQualityLevelAudio = "";
											String xmlSamplesAudio = "";
											String xmlData = "";
											String xmlProtection = "";
											
											MediaStreamMap streams = appInstance.getStreams();
											
											Map<String, String> bitrateMap =  new HashMap<String, String>();
											boolean isUnique = true;
											boolean useSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();
											String firstResolvedStreamName = null;
											String playlistAudio = livePlaylist.getAudioStreamName();
											String audioResolvedStreamName = null;
											for(String b:livePlaylist.getBitrates())
											{
												SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(b);
												
												HTTPStreamerStreamNameParts child = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, isRepeater, entry.getStreamName());
												String childStreamName = child.resolvedName;
												if(childStreamName == null)
													break;
						
												ILiveStreamPacketizer childPacketizer = streams.getLiveStreamPacketizer(childStreamName, super.liveStreamPacketizer, false);
												if (childPacketizer == null)
													continue;
												
												LiveStreamPacketizerSmoothStreaming lspss = (LiveStreamPacketizerSmoothStreaming)childPacketizer;
												
												if(firstResolvedStreamName == null)
													firstResolvedStreamName = childStreamName;
												
												if(childStreamName.equals(playlistAudio))
													audioResolvedStreamName = childStreamName;
												
												String bitrate = b;
												if(entry.getEntryBitrateVideo() > 0){
													bitrate = entry.getEntryBitrateVideo()+"";
												}
												
												// Without SMIL bitrates the label is the
												// packetizer's measured video bitrate. Duplicate
												// labels cancel the remap exactly as in the DVR
												// branch.
												String bitrateValue = useSMILBitrates?bitrate:lspss.getVideoBitrate()+"";
												if(!bitrateMap.containsValue(bitrateValue))
												{
													bitrateMap.put(b, bitrateValue);
												}
												else
												{
													isUnique = false;
												}
											}
											
											if(isUnique)
												livePlaylist.remapBitrates(bitrateMap);
											
											if(audioResolvedStreamName == null)
												audioResolvedStreamName = firstResolvedStreamName;
											
											int streamindexidx = 0;
											for(String b:livePlaylist.getBitrates())
											{
												SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(b);
												
												HTTPStreamerStreamNameParts child = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, isRepeater, entry.getStreamName());
												String childStreamName = child.resolvedName;
												if(childStreamName == null)
													break;
												
												ILiveStreamPacketizer childPacketizer = streams.getLiveStreamPacketizer(childStreamName, super.liveStreamPacketizer, false);
												if (childPacketizer == null)
													continue;

												LiveStreamPacketizerSmoothStreaming lspss = (LiveStreamPacketizerSmoothStreaming)childPacketizer;
												// In each child's quality level XML, one placeholder
												// is replaced with the child's bitrate key b and
												// another with a prefix plus the running index, so
												// the levels are numbered 0, 1, 2 in playlist order.
												String qualityLevelVideo = lspss.getXMLQualityLevelVideo().replace(FileChunk.toString(37*33,""), b).replace(FileChunk.toString(-63-(-5),""), FileChunk.toString(17*31,"")+streamindexidx+"");
												
												// After the loop this counts the children that had
												// packetizers. That count is written into the video
												// stream index header when the manifest is
												// assembled.
												streamindexidx++;
												if(childStreamName.equals(audioResolvedStreamName))
												{
													// The section flags come only from the audio
													// source's packetizer. Children other than the audio
													// source contribute only their video quality level,
													// appended in the else branch.
													isVideo = lspss.isXMLIsVideo();
													isAudio = lspss.isXMLIsAudio();
													isData = lspss.isXMLIsData();
													isProtection = lspss.isXMLIsProtection();
													String qualityLevelAudio = lspss.getXMLQualityLevelAudio();
													
													int audioBitrate = lspss.getAudioBitrate();
													String bitrateAudio = audioBitrate+"";
													
													String bitrateAudioStr = null;
													// The audio label is the playlist entry's audio
													// bitrate if positive, else the playlist's audio
													// bitrate string. It replaces the packetizer's value
													// only when SMIL bitrates are in use.
													if(livePlaylist.getEntryBitrateAudio() > 0){
														bitrateAudioStr = livePlaylist.getEntryBitrateAudio()+"";
													}
													else if(livePlaylist.getAudioBitrate() != null){
														bitrateAudioStr = livePlaylist.getAudioBitrate();
													}
													
													if(useSMILBitrates && bitrateAudioStr != null)
														bitrateAudio = bitrateAudioStr;
													
													qualityLevelAudio = qualityLevelAudio.replace(Base64.getChars("",346/90), bitrateAudio);
													
													xmlSmoothStreamingMedia = lspss.getXMLSmoothStreamingMedia();
													xmlStreamIndexVideo = lspss.getXMLStreamIndexVideo();
													xmlQualityLevelVideo = qualityLevelVideo;
													xmlSamplesVideo = lspss.getXMLSamplesVideo();
													xmlStreamIndexAudio = lspss.getXMLStreamIndexAudio();
													xmlQualityLevelAudio	= qualityLevelAudio;
													xmlSamplesAudio = lspss.getXMLSamplesAudio();
													xmlData = lspss.getXMLData();
													xmlProtection	= lspss.getXMLProtection();
												}
												else
													xmlQualityLevelVideo += qualityLevelVideo;
											}
											
											// The sections are assembled in a fixed order: wrapper
											// start, root element, audio, video, data, protection,
											// wrapper end. If no audio source matched, all flags
											// are false and only the wrapper and an empty root are
											// written.
											StringBuffer sb = new StringBuffer();
											sb.append(Base64.getChars("",9+112));
											sb.append(xmlSmoothStreamingMedia);
											if(isAudio)
											{
												sb.append(xmlStreamIndexAudio);
												sb.append(xmlQualityLevelAudio);
												sb.append(xmlSamplesAudio);
												sb.append(FileChunk.toString(518/141,""));
											}
							
											if(isVideo)
											{
												sb.append(xmlStreamIndexVideo.replace(Base64.getChars("",498/154), streamindexidx+""));
												sb.append(xmlQualityLevelVideo);
												sb.append(xmlSamplesVideo);
												sb.append(Base64.getChars("",671/219));
											}
											
											if(isData)
											{
												sb.append(xmlData);
											}
											
											if(isProtection)
											{
												sb.append(xmlProtection);
											}
											
											sb.append(Base64.getChars("",382/81));
											
											responseStr = sb.toString();
											
											if(httpSession != null)
											{
												List<String>streamNames = livePlaylist.getStreamNames();
												httpSession.addStreamDomainStrs(streamNames);
												if(isRepeater)
												{
													// Repeater streams are locked to the live packetizer
													// and repeater on the session.
													httpSession.lockRepeaterStreams(streamNames, super.liveStreamPacketizer, liveStreamRepeater, appContext.getStreamTypeStr());
												}
											}
										}
									}
										
									httpSession.touch(curTime);

									if(processTokens)
									{
										String filterParamStr = playlistRequestQueryStr;
										filterParamStr = filterParamStr.replace("", Base64.getChars("",11*51));
										
										// Placeholders in the manifest are replaced with the
										// configured play parameter names, the filter query text,
										// and the session id that fragment requests will send
										// back.
										responseStr = responseStr.replace(FileChunk.toString(1312/253,""), playStartQueryParameter).replace(FileChunk.toString(51*9,""),playDurationQueryParameter);
										responseStr = responseStr.replace(Base64.getChars("",-48-(-64)), filterParamStr.length() > 0?""+filterParamStr:"");
										responseStr = responseStr.replace(Base64.getChars("",843/175), filterParamStr.length() > 0?""+filterParamStr+FileChunk.toString(-64-40,""):"");
										responseStr = responseStr.replace(FileChunk.toString(-27-(-4),""), httpSession.getSessionId());
									}
									
									if(doDebug)
										System.out.println(FileChunk.toString(45*47,"")+responseStr);
									
									if(httpSession != null){
										httpSession.addUserHTTPHeaders(resp);
									}
									
									// Fixed response headers, one carrying the context's playlist
									// cache setting and one the current HTTP date. The session's
									// user headers are added first.
									resp.setHeader(Base64.getChars("",207/39), "");
									resp.setHeader(Base64.getChars("",66+112), "");
									
									resp.setHeader(FileChunk.toString(1003/239,""), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlPlaylist());
									resp.setHeader(FileChunk.toString(55*61,""), getHTTPDate());
									
									// getBytes uses the platform default charset, and the same
									// byte count feeds the performance counter.
									byte[] dataBytes = responseStr.getBytes();
									resp.getOutputStream().write(dataBytes);
									requestHandled = true;
									
									httpSession.touch(curTime);

									// The counter records the body length plus the response header
									// size as one outgoing message.
									if(dataBytes != null && httpSession != null)
										httpSession.getIOPerformanceCounter().incrementMessagesOut(dataBytes.length+resp.getHeaderSize(), 1);
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(adapterClass).error(Base64.getChars("",867/154)+e.toString());
			e.printStackTrace();
		}
		finally
		{
			if(!requestHandled)
			{
				if(pendingRequest)
				{
					// The cast holds because serviceMsg wraps each request in an
					// HTTPStreamerRequest. The underlying message is what service later replays.
					rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
				}
				else
				{
					resp.setResponseCode(404);
				}
			}
		}
	}

	/**
	 * Serves one audio or video fragment. The fragment id parsed from the URI gives the session
	 * id, type, bitrate and timecode or chunk index. The packet data comes from the VOD index, the
	 * DVR store or the live packetizer, for multi-bitrate streams through the playlist stored on
	 * the session by the manifest. A fragment that does not exist yet is parked for replay, and
	 * writing copies every packet fragment straight to the output stream.
	 */
	public void onISMVData(long curTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean requestHandled = false;
		boolean pendingRequest = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.getChars("",5*45));

		try
		{
			String uri = req.getHeader(Base64.getChars("",296/52));
			if (uri != null)
			{
				uri = HTTPStreamerUtils.urlDecode(uri);

				SmoothStreamingURL ssUri = new SmoothStreamingURL(uri,true);
				
				String appName = ssUri.getAppName();
				String appInstanceName = ssUri.getAppInstanceName();
				String streamName = ssUri.getStreamName();
				String queryStr = ssUri.getQueryStr();
				Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
				
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName,getAdapterName(),true);
				if(appContext == null)
				{
					WMSLoggerFactory.getLogger(adapterClass).warn(Base64.getChars("",5*19)+uri+Base64.getChars("",19*57)+appName+""+appInstanceName);
					return;
				}
				
				HTTPStreamerApplicationContextSmoothStreamer httpStreamerAppContext = null;
				if(appContext instanceof HTTPStreamerApplicationContextSmoothStreamer){
					httpStreamerAppContext = (HTTPStreamerApplicationContextSmoothStreamer)appContext;
				}
				
				IApplicationInstance appInstance = appContext.getAppInstance();
				setThreadContext(appInstance);
				
				String streamDomainStr = getStreamDomainStr(appInstance, streamName);
				boolean isLiveStreamPacketizerPlaylist = false;
				boolean isLive = isLive(appInstance);
				boolean isRepeater = isRepeater(appInstance);
				boolean isDVR = isDvr(queryStrMap);
				String dvrId = determineDvrId(isDVR, isRepeater);

				// A URI that does not parse as a fragment id is logged and answered with 404.
				SmoothStreamerFragmentId fragmentId = SmoothStreamerFragmentId.parseURL(uri);
				if(fragmentId == null)
				{
					WMSLoggerFactory.getLogger(adapterClass).warn(FileChunk.toString(484/160,"")+uri+"");
					return;
				}
				
				DebugSession debugSession = null;
				DebugRequest debugRequest = null;
				// Debug tracking runs only when the map exists. The lookup and the insert are done
				// under one lock so concurrent requests do not create duplicate sessions.
				if(debugSessions != null)
				{
					synchronized(debugSessions)
					{
						debugSession = debugSessions.get(fragmentId.getSessionId());
						if(debugSession == null)
						{
							debugSession = new DebugSession();
							debugSession.sessionId = fragmentId.getSessionId();
							debugSessions.put(debugSession.sessionId, debugSession);
						}
						
						debugRequest = debugSession.requests.get(fragmentId.getChunkId()+"");
						if(debugRequest == null)
						{
							debugRequest = new DebugRequest();
							debugRequest.fragmentType = fragmentId.getFragmentType();
							debugRequest.startTimecode = fragmentId.getStartTimecode()+"";
							debugSession.requests.put(debugRequest.startTimecode, debugRequest);
						}
						
					}
				}
				
				// The session is looked up by the URI's session id in the vhost-wide session table
				// and created under that id if absent. With no id in the URI, session2 stays null
				// and the request ends in 404.
				String sessionId = fragmentId.getSessionId();
				IApplicationInstance httpStreamerAppInstance = appInstance;
				HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
				IHTTPStreamerSession session2 = null;
				boolean isFirstRequest = false;
				if(sessionId != null)
				{
					session2 = httpStreamerContext.getSessions().getSession(sessionId);
					if(session2 == null)
					{
						isFirstRequest = true;
						session2 = createSession(req,httpStreamerAppInstance,sessionId,streamDomainStr);
					}
				}

				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(session2,req),appInstance,isRepeater,streamName);
				String resolvedStreamName = streamNameParts.resolvedName;

				if(resolvedStreamName == null)
				{
					return;
				}
				
				if(isFirstRequest)
				{
					session2.setStreamExt(streamNameParts.streamExt);
					session2.setStreamName(resolvedStreamName);
					
					// Sessions created here get DvrSessionInfo without versions or a playlist
					// request, so getOrDetermineDvrStreamVersion picks the versions later.
					if(isDVR)
						session2.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
				}

				boolean validStream = true;
				
				if(session2 != null)
				{
					if(!session2.isValidated())
					{
						markSessionValid(appInstance,resolvedStreamName,streamNameParts.streamExt,queryStr,FileChunk.toString(94-67,""),session2,req.getRemoteAddr());
					}

					session2.touch(curTime);
					
					boolean isActive = session2.isActive();
					int sessionType = session2.getSessionType();

					rtmpSessionInfo.addHTTPSession(session2);

					// An inactive session leaves requestHandled false, so the request gets 404.
					if(!isActive)
					{
						validStream = false;
					}
					else
					{
						if(isFirstRequest)
						{
							notifySessionCreate(session2,httpStreamerAppInstance);
						}
						
						if(!session2.isAcceptSession())
						{
							resp.setResponseCode(403);
							requestHandled = true;
						}	
						else if(session2.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(adapterClass).info(FileChunk.toString(61*59,"")+uri+FileChunk.toString(64-17,"")+session2.getSessionId()+FileChunk.toString(4-(-5),"")+session2.getRedirectSessionURL());
							session2.doSessionRedirect(resp);
							requestHandled = true;
						}
						else if(!session2.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive()){
							resp.setResponseCode(403);
							requestHandled = true;
						}
						else
						{
							// Same defaults and overrides as in onManifest, but read with get,
							// since the query map is not rebuilt here.
							long playStart = session2 == null?0L:session2.getPlayStart();
							long playDuration = session2 == null?-1L:session2.getPlayDuration();
							
							String timeParam = queryStrMap.get(playStartQueryParameter);
							if(timeParam != null)
							{
								try{playStart = Long.parseLong(timeParam);}catch(Exception eAsignTime){}
							}

							timeParam = queryStrMap.get(playDurationQueryParameter);
							if(timeParam != null)
							{
								try{playDuration = Long.parseLong(timeParam);}catch(Exception eAsignTime){}
							}
							
							PacketFragmentList pktFragmentArray = null;
							
							if (!isDVR && !isLive)
							{
								// VOD: a null index returns and ends in 404. Otherwise the
								// fragment is looked up by type, bitrate, start timecode and the
								// info flag.
								IHTTPStreamerSmoothStreamerIndex index = ((HTTPStreamerSessionSmoothStreamer)session2).getIndex(session2, appContext, streamNameParts.streamExt, streamNameParts.resolvedName, playStart,playDuration);
								if(index == null)
								{
									// Return 404 because no index is available
									return;
								}
								
								pktFragmentArray = index.getFragment(fragmentId.getFragmentType(),fragmentId.getBitrate(),fragmentId.getStartTimecode(), fragmentId.isInfo());
								((HTTPStreamerSessionSmoothStreamer)session2).logVODFragment(fragmentId,pktFragmentArray);
							}
							else if(isDVR)
							{
								isLiveStreamPacketizerPlaylist = appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2;
								
								int fragmentType = fragmentId.getFragmentType();
								// Only audio (8) and video (9) fragments are served
								if(fragmentType != 9 && fragmentType != 8)
									return;
								
								// The start timecode divided by 10000, used for time-based DVR
								// lookups. For example, 50000000 gives 5000.
								long createTime = fragmentId.getStartTimecode() / 10000L;
								
								// Single-stream DVR always looks the fragment up by time in the
								// store of the session's recorded version.
								if(!isLiveStreamPacketizerPlaylist)
								{
									if(isRepeater)
									{
										startDvrRepeat(httpStreamerAppContext, streamNameParts.repeaterName);
									}
									
									String streamStoreName = resolvedStreamName;

									IDvrStreamManager sm = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamStoreName, true);
									if (sm == null)
									{
										WMSLoggerFactory.getLogger(adapterClass).warn(String.format(Base64.getChars("",59*63), Base64.getChars("",54-(-61)),uri,streamStoreName));
										return;
									}
									
									String dvrStreamVersion = getOrDetermineDvrStreamVersion(sm, session2, streamStoreName);
									IDvrStreamStore ss = sm.getStreamStore(dvrStreamVersion);
									if(ss == null)
									{
										WMSLoggerFactory.getLogger(adapterClass).warn(String.format(FileChunk.toString(122/32,""),Base64.getChars("",-2-(-31)),uri,dvrStreamVersion));
										return;
									}
									
									pktFragmentArray = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, ss, fragmentType, createTime);
								}
								else
								{
									// Multi-bitrate DVR needs the playlist stored on the session
									// by onManifest. Without it the request gets 404.
									SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer)session2).getLivePlaylist();
									if(livePlaylist == null)
										return;
									
									if(fragmentType == 8)
									{
										// The first entry will be the audio stream name.
										SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(0);
										streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(session2,req),appInstance,isRepeater,entry.getStreamName());
										resolvedStreamName = streamNameParts.resolvedName;
										if(resolvedStreamName == null)
											return;

										if(isRepeater)
										{
											startDvrRepeat(httpStreamerAppContext, streamNameParts.repeaterName);
										}
										
										String streamStoreName = resolvedStreamName;

										IDvrStreamManager sm = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamStoreName, true);
										if (sm == null){
											return;
										}

										IDvrStreamStore ss = sm.getStreamStore(getOrDetermineDvrStreamVersion(sm, session2, streamStoreName));
										if(ss == null){
											return;
										}

										// With a chunk section the fragment is found by index,
										// offset by the session's first chunk index. For example,
										// chunk 3 with a first index of 100 reads index 103.
										// Without it the lookup is by time.
										if (fragmentId.hasChunksSection())
										{
											long chunkIndex = fragmentId.getChunkId();
											long firstChunkIndex = getSessionFirstChunkIndex(session2);
											
											IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = dvrPlayerAdapter.getPlaylistAlignment(session2);
											pktFragmentArray = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, ss, fragmentType, chunkIndex+firstChunkIndex, dvrMbrPlaylistAlignment);
										}
										else
										{
											pktFragmentArray = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, ss, fragmentType, createTime);
										}
									}
									else if(fragmentType == 9)
									{
										// The video child is chosen by the fragment's bitrate as a
										// string key, falling back to entry 0 when no entry
										// matches.
										SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(fragmentId.getBitrate()+"");
										if(entry == null){
											entry = livePlaylist.get(0);
										}
										
										streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(session2,req),appInstance,isRepeater,entry.getStreamName());
										resolvedStreamName = streamNameParts.resolvedName;
										if(resolvedStreamName == null)
											return;

										if(isRepeater)
										{
											startDvrRepeat(httpStreamerAppContext, streamNameParts.repeaterName);
										}
										
										String streamStoreName = resolvedStreamName;

										IDvrStreamManager sm = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamStoreName, true);
										if (sm == null){
											return;
										}

										IDvrStreamStore ss = sm.getStreamStore(getOrDetermineDvrStreamVersion(sm, session2, streamStoreName));
										if(ss == null){
											return;
										}

										if (fragmentId.hasChunksSection())
										{
											long chunkIndex = fragmentId.getChunkId();
											long firstChunkIndex = getSessionFirstChunkIndex(session2);
											
											IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = dvrPlayerAdapter.getPlaylistAlignment(session2);
											pktFragmentArray = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, ss, fragmentType, chunkIndex+firstChunkIndex, dvrMbrPlaylistAlignment);
										}
										else
										{
											pktFragmentArray = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, ss, fragmentType, createTime);
										}
										
										// If a non-first child has no fragment, the same lookup is
										// retried once on entry 0 so the player still gets video.
										if(pktFragmentArray == null && entry.getIndex() > 0)
										{
											entry = livePlaylist.get(0);

											streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(session2,req),appInstance,isRepeater,entry.getStreamName());
											resolvedStreamName = streamNameParts.resolvedName;
											if(resolvedStreamName == null)
												return;
											
											streamStoreName = resolvedStreamName;
											
											sm = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamStoreName, true);
											if (sm == null){
												return;
											}

											ss = sm.getStreamStore(getOrDetermineDvrStreamVersion(sm, session2, streamStoreName));
											if(ss == null){
												return;
											}
											
											if (fragmentId.hasChunksSection())
											{
												long chunkIndex = fragmentId.getChunkId();
												long firstChunkIndex = getSessionFirstChunkIndex(session2);
												
												IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = dvrPlayerAdapter.getPlaylistAlignment(session2);
												pktFragmentArray = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, ss, fragmentType, chunkIndex+firstChunkIndex, dvrMbrPlaylistAlignment);
											}
											else
											{
												pktFragmentArray = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, ss, fragmentType, createTime);
											}
										}
									}
								}
							}
							else if(isLive)
							{
								isLiveStreamPacketizerPlaylist = appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2;
								
								MediaStreamMap streams = appInstance.getStreams();
								
								ILiveStreamPacketizer liveStreamPacketizer = null;
								// Key frame alignment tolerance from the Smooth Streaming context.
								// It is passed to every live video fragment lookup below.
								int keyFrameAtlignTolerance = httpStreamerAppContext.getKeyFrameAlignmentTolerance();
								
								if(isLiveStreamPacketizerPlaylist)
								{
									SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer)session2).getLivePlaylist();
									if(livePlaylist == null)
										return;
									
									// Multi-bitrate live mirrors the DVR case. Audio always comes
									// from entry 0, video from the entry matching the bitrate,
									// with one retry on entry 0 when a non-first child returns
									// nothing.
									if(fragmentId.getFragmentType() == 8)
									{
										// The first entry will be the audio stream name.
										SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(0);
										streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(session2,req),appInstance,isRepeater,entry.getStreamName());
										resolvedStreamName = streamNameParts.resolvedName;
										if(resolvedStreamName == null)
											return;

										liveStreamPacketizer = streams.getLiveStreamPacketizer(resolvedStreamName, super.liveStreamPacketizer, false);
										if (liveStreamPacketizer == null)
											return;

										pktFragmentArray = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioPacket(fragmentId.getStartTimecode(),fragmentId.isInfo());
									}
									else if(fragmentId.getFragmentType() == 9)
									{
										SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(fragmentId.getBitrate()+"");
										if(entry == null){
											entry = livePlaylist.get(0);
										}
										
										streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(session2,req),appInstance,isRepeater,entry.getStreamName());
										resolvedStreamName = streamNameParts.resolvedName;
										if(resolvedStreamName == null)
											return;
										
										liveStreamPacketizer = streams.getLiveStreamPacketizer(resolvedStreamName, super.liveStreamPacketizer, false);
										if (liveStreamPacketizer == null)
											return;
										
										pktFragmentArray = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(fragmentId.getStartTimecode(),fragmentId.isInfo(), keyFrameAtlignTolerance);
										
										if(pktFragmentArray == null && entry.getIndex() > 0)
										{
											entry = livePlaylist.get(0);
											streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(session2,req),appInstance,isRepeater,entry.getStreamName());
											resolvedStreamName = streamNameParts.resolvedName;
											if(resolvedStreamName == null)
												return;
											
											liveStreamPacketizer = streams.getLiveStreamPacketizer(resolvedStreamName, super.liveStreamPacketizer, false);
											if (liveStreamPacketizer == null)
												return;
	
											pktFragmentArray = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(fragmentId.getStartTimecode(),fragmentId.isInfo(), keyFrameAtlignTolerance);
										}
									}
								}
								else
								{
									// Single live stream: the fragment type picks the video or
									// audio lookup. Any other type leaves the result null, so the
									// request is parked.
									liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
									if (liveStreamPacketizer == null)
									{
										WMSLoggerFactory.getLogger(adapterClass).warn(FileChunk.toString(43*29,"")+uri+FileChunk.toString(52+118,"")+super.liveStreamPacketizer);
										return;
									}

									if (fragmentId.getFragmentType() == 9)
									{
										pktFragmentArray = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(fragmentId.getStartTimecode(),fragmentId.isInfo(), keyFrameAtlignTolerance);
									}
									else if(fragmentId.getFragmentType() == 8)
									{
										pktFragmentArray = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioPacket(fragmentId.getStartTimecode(),fragmentId.isInfo());
									}
								}
								
								((HTTPStreamerSessionSmoothStreamer)session2).logLiveFragment(fragmentId,pktFragmentArray);
							}
								
							// A fragment that does not exist yet, for example a live fragment not
							// yet packetized, is parked and replayed by service until
							// requestTimeout.
							if(pktFragmentArray == null)
							{
								if(doDebug)
									System.out.println(FileChunk.toString(55*61,"")+uri+"");
								
								pendingRequest = true;
							}
							else
							{
								// The play event is logged only once per session, on the first
								// fragment actually served.
								if(!session2.checkAndSetPlayLogged())
									WMSLoggerFactory.getLogger(adapterClass).info(null, session2.getStream(), Base64.getChars("",1265/192), "", 200, session2.getStreamName());
								
								if(session2 != null){
									session2.addUserHTTPHeaders(resp);
								}
								
								resp.setHeader(FileChunk.toString(-10-25,""),"");
								resp.setHeader(FileChunk.toString(1003/160,""),"");
								resp.setHeader(Base64.getChars("",1057/181),((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlMediaChunk());
								resp.setHeader(Base64.getChars("",107+123), getHTTPDate());
								OutputStream dos = resp.getOutputStream();
								// When the output stream supports it, the faster write interface
								// is used. Either way each packet fragment is written from its own
								// buffer, offset and length.
								IFasterByteArrayWriteReference fastByteArrayWrite = null;
								if(dos instanceof IFasterByteArrayWriteReference){
									 fastByteArrayWrite = (IFasterByteArrayWriteReference)dos;
								}
								
								// Despite its name, this sums the bytes written. That sum feeds
								// the stream and session counters below.
								int duration = 0;
								for(IPacketFragment pkt:pktFragmentArray.getFragments())
								{
									if(fastByteArrayWrite != null){
										fastByteArrayWrite.write(pkt.getBuffer(), pkt.getOffset(), pkt.getLen(), true);
									}
									else{
										dos.write(pkt.getBuffer(), pkt.getOffset(), pkt.getLen());
									}
									
									duration += pkt.getLen();
								}
								
								if(session2 != null)
								{
									IMediaStream stream = session2.getStream();
									if(stream != null){
										stream.getMediaIOPerformance().incrementMessagesOut(duration,1);
									}
	
									// The session counter also includes the response header size.
									// The stream counter gets only the body bytes.
									session2.getIOPerformanceCounter().incrementMessagesOut(duration+resp.getHeaderSize(),1);
								}

								if(doDebug)
									System.out.println(Base64.getChars("",13*3)+uri+Base64.getChars("",19*11)+duration);
								
								requestHandled = true;
								
								// Once served, the debug entry for this timecode is removed, so
								// the dump shows only requests that are still outstanding.
								if(debugSessions != null)
								{
									synchronized(debugSessions)
									{
										if(debugRequest != null)
											debugSession.requests.remove(fragmentId.getStartTimecode()+"");
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(adapterClass).error(Base64.getChars("",85+38)+e.toString());
			e.printStackTrace();
		}
		finally
		{
			if(!requestHandled)
			{
				if(pendingRequest)
				{
					rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
				}
				else
				{
					resp.setResponseCode(404);
				}
			}
		}
	}

	/**
	 * Serves a data fragment, but only for live non-DVR streams, from the live packetizer's data
	 * packet at the fragment's start timecode. It shares the URI parsing, session lookup and
	 * validation flow of onISMVData. DVR and non-live requests pass the checks but produce
	 * nothing, so they end in 404.
	 */
	public void onISMDData(long curTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean requestHandled = false;
		boolean pendingRequest = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.toString(-53-59,""));

		try
		{
			String uri = req.getHeader(Base64.getChars("",496/161));
			if (uri != null)
			{
				uri = HTTPStreamerUtils.urlDecode(uri);

				SmoothStreamingURL ssUri = new SmoothStreamingURL(uri,true);
				
				String appName = ssUri.getAppName();
				String appInstanceName = ssUri.getAppInstanceName();
				String streamName = ssUri.getStreamName();
				String queryStr = ssUri.getQueryStr();
				Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);

				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName,getAdapterName(),true);
				if(appContext == null)
				{
					WMSLoggerFactory.getLogger(adapterClass).warn(FileChunk.toString(51*35,"")+uri+Base64.getChars("",58-50)+appName+""+appInstanceName);
					return;
				}
				
				HTTPStreamerApplicationContextSmoothStreamer httpStreamerAppContext = null;
				if(appContext instanceof HTTPStreamerApplicationContextSmoothStreamer){
					httpStreamerAppContext = (HTTPStreamerApplicationContextSmoothStreamer)appContext;
				}

				IApplicationInstance appInstance = appContext.getAppInstance();
				setThreadContext(appInstance);
				
				String streamDomainStr = getStreamDomainStr(appInstance, streamName);
				boolean isLiveStreamPacketizerPlaylist = false;
				boolean isLive = isLive(appInstance);
				boolean isRepeater = isRepeater(appInstance);
				boolean isDVR = isDvr(queryStrMap);
				String dvrId = determineDvrId(isDVR, isRepeater);
				
				// A URI that does not parse as a fragment id is logged and answered with 404.
				SmoothStreamerFragmentId fragmentId = SmoothStreamerFragmentId.parseURL(uri);
				if(fragmentId == null)
				{
					WMSLoggerFactory.getLogger(adapterClass).warn(Base64.getChars("",351/110)+uri+"");
					return;
				}

				DebugSession debugSession = null;
				DebugRequest debugRequest = null;
				if(debugSessions != null)
				{
					synchronized(debugSessions)
					{
						debugSession = debugSessions.get(fragmentId.getSessionId());
						if(debugSession == null)
						{
							debugSession = new DebugSession();
							debugSession.sessionId = fragmentId.getSessionId();
							debugSessions.put(debugSession.sessionId, debugSession);
						}
						
						debugRequest = debugSession.requests.get(fragmentId.getChunkId()+"");
						if(debugRequest == null)
						{
							debugRequest = new DebugRequest();
							debugRequest.fragmentType = fragmentId.getFragmentType();
							debugRequest.startTimecode = fragmentId.getStartTimecode()+"";
							debugSession.requests.put(debugRequest.startTimecode, debugRequest);
						}
						
					}
				}
				
				String sessionId = fragmentId.getSessionId();
				IApplicationInstance httpStreamerAppInstance = appInstance;

				HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
				IHTTPStreamerSession session2 = null;
				boolean isFirstRequest = false;
				if(sessionId != null)
				{
					// The session is looked up by the URI's session id and created under that id
					// if it does not exist yet. A missing id leaves session2 null and leads to
					// 404.
					session2 = httpStreamerContext.getSessions().getSession(sessionId);
					if(session2 == null)
					{
						isFirstRequest = true;
						session2 = createSession(req,httpStreamerAppInstance,sessionId,streamDomainStr);
					}
				}

				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(session2,req),appInstance,isRepeater,streamName);
				String resolvedStreamName = streamNameParts.resolvedName;

				if(resolvedStreamName == null)
				{
					return;
				}

				if(isFirstRequest)
				{
					session2.setStreamExt(streamNameParts.streamExt);
					session2.setStreamName(resolvedStreamName);
					
					if(isDVR)
						session2.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
				}
				
				boolean validStream = true;
				
				if(session2 != null)
				{
					if(!session2.isValidated())
					{
						markSessionValid(appInstance,resolvedStreamName,streamNameParts.streamExt,queryStr,FileChunk.toString(411/67,""),session2,req.getRemoteAddr());
					}

					session2.touch(curTime);
					
					boolean isActive = session2.isActive();
					int sessionType = session2.getSessionType();

					rtmpSessionInfo.addHTTPSession(session2);

					// An inactive session produces no data and falls through to 404.
					if(!isActive)
					{
						validStream = false;
					}
					else
					{
						if(isFirstRequest)
						{
							notifySessionCreate(session2,httpStreamerAppInstance);
						}
						
						if(!session2.isAcceptSession())
						{
							resp.setResponseCode(403);
							requestHandled = true;
						}	
						else if(session2.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(adapterClass).info(FileChunk.toString(474/73,"")+uri+Base64.getChars("",103+45)+session2.getSessionId()+Base64.getChars("",49-47)+session2.getRedirectSessionURL());
							session2.doSessionRedirect(resp);
							requestHandled = true;
						}
						else if(!session2.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive()){
							resp.setResponseCode(403);
							requestHandled = true;
						}
						else
						{
							if (!isDVR && isLive)
							{
								ILiveStreamPacketizer liveStreamPacketizer = null;
								// A missing packetizer is only logged, so the request ends in 404
								// rather than being parked.
								liveStreamPacketizer = appInstance.getStreams().getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									WMSLoggerFactory.getLogger(adapterClass).warn(FileChunk.toString(-42-7,"")+uri+FileChunk.toString(525/83,"")+super.liveStreamPacketizer);
								}
								else
								{
									byte[] dataBytes = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getDataPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());
									// Data not yet available at this timecode is parked for replay
									// by service.
									if(dataBytes == null)
									{
										if(doDebug)
											System.out.println(Base64.getChars("",26+103)+uri+"");
										
										pendingRequest = true;
									}
									else 
									{
										if(!session2.checkAndSetPlayLogged())
											WMSLoggerFactory.getLogger(adapterClass).info(null, session2.getStream(), Base64.getChars("",21*63), "", 200, session2.getStreamName());
										
										if(session2 != null){
											session2.addUserHTTPHeaders(resp);
										}
										
										if(!session2.checkAndSetPlayLogged())
											WMSLoggerFactory.getLogger(adapterClass).info(null, session2.getStream(), FileChunk.toString(94-42,""), "", 200, session2.getStreamName());
										
										if(session2 != null){
											session2.addUserHTTPHeaders(resp);
										}
										
										resp.setHeader(FileChunk.toString(242/45,""),"");
										resp.setHeader(Base64.getChars("",22+100),"");
										// The data chunk cache setting comes from the Smooth
										// Streaming context. The cast throws if the context is
										// another type, and the handler's catch turns that into
										// 404.
										resp.setHeader(FileChunk.toString(59*55,""),((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlDataChunk() );
										resp.setHeader(FileChunk.toString(-11-(-1),""), getHTTPDate());
										
										resp.getOutputStream().write(dataBytes);
										requestHandled = true;
										
										if(doDebug)
											System.out.println(FileChunk.toString(43*39,"")+uri+Base64.getChars("",394/58)+dataBytes.length);
										
										requestHandled = true;
										
										if(debugSessions != null)
										{
											synchronized(debugSessions)
											{
												if(debugRequest != null)
													debugSession.requests.remove(fragmentId.getStartTimecode()+"");
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(adapterClass).error(FileChunk.toString(983/165,"")+e.toString());
			e.printStackTrace();
		}
		finally
		{
			if(!requestHandled)
			{
				if(pendingRequest)
				{
					rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
				}
				else
				{
					resp.setResponseCode(404);
				}
			}
		}
	}
	
	/**
	 * Returns the DVR first chunk index recorded on the session, or 0 when there is no session or
	 * no DVR info. Index-based fragment lookups add it to the requested chunk id.
	 */
	private final long getSessionFirstChunkIndex(IHTTPStreamerSession session2)
	{
		long firstChunkIndex = 0;
		if(session2 != null)
		{
			DvrSessionInfo dvrSessionInfo = session2.getDvrSessionInfo();
			if(dvrSessionInfo != null)
				firstChunkIndex = dvrSessionInfo.getFirstChunkIndex();
		}
		
		return firstChunkIndex;
	}
	
	/**
	 * Handles chunked publish messages on the raw message objects. When the message has a header,
	 * it checks the application and runs its HTTP authenticator, and a failed check returns before
	 * the body is looked at. When the body ends with the terminating chunk, it answers 200.
	 */
	public void onPublishChunked(long curTime, IoSession session, IVHost vhost, RtmpRequestMessage req, RtmpResponseMessage resp)
	{
		System.out.println(Base64.getChars("",51*9));
		
		int bodySize = req.getContentLength();
		int headerSize = req.getHeaderLength();
		ByteBuffer buff = req.getBody();
		
		if(headerSize > 0)
		{
			HTTPStreamerRequest httpReq = new HTTPStreamerRequest(req);
			
			String userAgent = httpReq.getHeader(FileChunk.toString(18-10,""));
			if(userAgent != null)
			{
				System.out.println(FileChunk.toString(124-56,"")+userAgent);
				
				int lastIndex = userAgent.toLowerCase().indexOf(FileChunk.toString(7*59,""));
				// The URI is the header value up to a fixed marker. If the marker is absent,
				// indexOf returns -1 and substring throws, which serviceMsg catches and logs.
				String uri = userAgent.substring(0, lastIndex);
				SmoothStreamingURL ssUri = new SmoothStreamingURL(uri,false);
				
				String appName = ssUri.getAppName();
				String appInstanceName = ssUri.getAppInstanceName();
				String streamName = ssUri.getStreamName();
				String queryStr = ssUri.getQueryStr();
				Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
				
				System.out.println(Base64.getChars("",-64-(-10))+appName+""+appInstanceName);
				
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName,getAdapterName(),true);
				if(appContext == null)
				{
					WMSLoggerFactory.getLogger(adapterClass).warn(FileChunk.toString(41-29,"")+userAgent+Base64.getChars("",7*43) +appName+""+appInstanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer httpStreamerAppContext = null;
					if(appContext instanceof HTTPStreamerApplicationContextSmoothStreamer){
						httpStreamerAppContext = (HTTPStreamerApplicationContextSmoothStreamer)appContext;
					}
					
					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);
		
					// Authentication runs only when the context has a handler, and the handler
					// must also implement IAuthenticateHTTPProvider or the cast throws.
					IAuthenticate auth = httpStreamerAppContext.getAuthenticateHandler();
					if (auth != null)
					{
						// On a failed check some headers are set and others removed, and the
						// method returns with no further response code set here.
						if (!((IAuthenticateHTTPProvider)auth).authenticateHTTPProvider(vhost, httpReq, new HTTPStreamerResponse(resp)))
						{
							//Permission Denied
							resp.setHeader(FileChunk.toString(2+87,""), "");
							resp.setHeader(FileChunk.toString(33*59,""), "");
							resp.setHeader(Base64.getChars("",120+37), getHTTPDate());
							resp.removeHeader(Base64.getChars("",-48-(-1)));
							resp.removeHeader(FileChunk.toString(554/82,""));
							
							return;
						}
					}
				}
			}
		}
		
		if(bodySize > 0)
		{
			byte chunkBody[] = new byte[bodySize];
			// The body starts right after the header bytes. The buffer must hold headerSize plus
			// bodySize bytes, otherwise get throws BufferUnderflowException.
			buff.position(headerSize);
			buff.get(chunkBody);
			
			System.out.println(Base64.getChars("",724/235)+chunkBody.length);
			
			if(chunkBody.length >= 5)
			{
				// Body ends with the terminating chunk "0\r\n\r\n"
				if( chunkBody[chunkBody.length-5] == (byte)0x30 &&	//0
					chunkBody[chunkBody.length-4] == (byte)0x0D &&	//\r
					chunkBody[chunkBody.length-3] == (byte)0x0A &&	//\n
					chunkBody[chunkBody.length-2] == (byte)0x0D &&	//\r
					chunkBody[chunkBody.length-1] == (byte)0x0A ) 	//\n
				{
					// Only a body ending with the terminator gets 200 and the reply headers. Any
					// other body leaves the response untouched, waiting for further chunks.
					resp.setResponseCode(200);
					resp.setHeader(Base64.getChars("",57*7), "");
					resp.setHeader(FileChunk.toString(5+45,""), "");
					resp.setHeader(Base64.getChars("",832/167), getHTTPDate());
					resp.removeHeader(FileChunk.toString(33*11,""));
					resp.removeHeader(FileChunk.toString(105+2,""));
					resp.removeHeader(Base64.getChars("",668/112));
					
					System.out.println(FileChunk.toString(212/37,""));
				}
			}
		}
	}

	/**
	 * Handles non-chunked publish requests. It prints the raw header and body for tracing, trims
	 * the URI at a marker to find the application, and then answers one suffix with an
	 * authentication check and 200 and another suffix with 404. pendingRequest is never set here,
	 * so a request matching neither suffix ends in 404 in the finally block.
	 */
	public void onPublish(long curTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean requestHandled = false;
		boolean pendingRequest = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.toString(31*39,""));

		System.out.println(FileChunk.toString(543/83,""));
		
		byte[] headerBytes = req.getHeaderBytes();
		if(headerBytes != null)
			System.out.println(Base64.getChars("",1224/251)+headerBytes.length+FileChunk.toString(800/116,"")+DebugUtils.formatBytes(headerBytes));
		byte[] bodyBytes = req.getMsgBytes();
		if(bodyBytes != null)
			System.out.println(FileChunk.toString(53*63,"")+bodyBytes.length+FileChunk.toString(43-(-13),"")+DebugUtils.formatBytes(bodyBytes));
		
		try
		{
			String uri = req.getHeader(FileChunk.toString(991/229,""));	
			if (uri != null)
			{
				uri = HTTPStreamerUtils.urlDecode(uri);
				
				if(doDebug)
					System.out.println(Base64.getChars("",-27-(-41))+uri);
					
				// The marker must occur in the decoded URI. If it does not, substring throws and
				// the catch below logs it before the finally block answers 404.
				int lastIndex = uri.toLowerCase().indexOf(FileChunk.toString(38-(-47),""));
				String justResourceStr = uri.substring(0, lastIndex);
				SmoothStreamingURL ssUri = new SmoothStreamingURL(justResourceStr,false);
				
				String appName = ssUri.getAppName();
				String appInstanceName = ssUri.getAppInstanceName();
				String streamName = ssUri.getStreamName();
				String queryStr = ssUri.getQueryStr();
				Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);

				System.out.println(FileChunk.toString(39*27,"")+appName+""+appInstanceName);
					
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName,getAdapterName(),true);
				if(appContext == null)
				{
					WMSLoggerFactory.getLogger(adapterClass).warn(FileChunk.toString(69-36,"")+uri+Base64.getChars("",161/52) +appName+""+appInstanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer httpStreamerAppContext = null;
					if(appContext instanceof HTTPStreamerApplicationContextSmoothStreamer){
						httpStreamerAppContext = (HTTPStreamerApplicationContextSmoothStreamer)appContext;
					}

					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);
					
					String streamDomainStr = getStreamDomainStr(appInstance, streamName);
					
					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDVR = isDvr(queryStrMap);
					
					long contentLength = req.getContentLength();
												
					System.out.println(FileChunk.toString(24-49,"")+contentLength);
				
					System.out.println(Base64.getChars("",90+108)+uri);					
					if(uri.endsWith(Base64.getChars("",126/32)))
					{
						// A null Smooth Streaming context makes this call throw, which the catch
						// turns into 404.
						IAuthenticate auth = httpStreamerAppContext.getAuthenticateHandler();
						// On a failed check the headers are adjusted and the request is marked
						// handled, so the finally block adds no 404. On success the same header
						// changes come with a 200.
						if (auth != null && !((IAuthenticateHTTPProvider)auth).authenticateHTTPProvider(vhost, req, resp))
						{
							//Permission Denied
							resp.setHeader(FileChunk.toString(4+115,""), "");
							resp.setHeader(FileChunk.toString(17-(-26),""), "");
							resp.setHeader(Base64.getChars("",37*17), getHTTPDate());
							resp.removeHeader(FileChunk.toString(109+79,""));
							resp.removeHeader(Base64.getChars("",541/141));
							requestHandled = true;
						}
						else
						{
							resp.setHeader(Base64.getChars("",61-12), "");
							resp.setHeader(FileChunk.toString(17*23,""), "");
							resp.setHeader(Base64.getChars("",63+102), getHTTPDate());
							resp.removeHeader(Base64.getChars("",177/57));
							resp.removeHeader(Base64.getChars("",63*7));
							resp.setResponseCode(200);
							requestHandled = true;
						}
					}
					else if(uri.endsWith(Base64.getChars("",-32-(-46))))
					{
						resp.setHeader(FileChunk.toString(39-(-27),""), "");
						resp.setHeader(FileChunk.toString(15*25,""), "");
						resp.setHeader(FileChunk.toString(9*55,""), getHTTPDate());
						resp.removeHeader(FileChunk.toString(933/251,""));
						resp.removeHeader(Base64.getChars("",-36-48));
						// This suffix is always answered with 404 and the reply headers, and is
						// marked handled.
						resp.setResponseCode(404);
						requestHandled = true;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(adapterClass).error(Base64.getChars("",7*5)+e.toString());
			e.printStackTrace();
		}
		finally
		{
			if(!requestHandled)
			{
				if(pendingRequest)
				{
					rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
				}
				else
				{
					resp.setResponseCode(404);
				}
			}
		}
	}

}
