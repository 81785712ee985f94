/*
 * Serves DVR chunk requests over HTTP by reading stored chunks out of a DVR stream store and
 * writing them back as one serialized body. service is the entry point: messages of type 3 act as
 * periodic ticks that retry a pending request or close idle and stalled connections, and all other
 * messages go to serviceMsg. serviceMsg normalizes the path and hands matching requests to
 * onDvrChunk. onDvrChunk reuses or creates one streamer session per application instance through
 * sessionIdMap, runs it through validation, domain, accept and redirect checks, then uses
 * canRepeat and collectRawChunks to build the payload. The RtmpSessionInfo stored on the IoSession
 * carries state between calls: the pending request, the close-on-idle flag, the attached streamer
 * sessions and the stalled-write tracking values.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterDvrChunkStreamer extends HTTPStreamerAdapterBase
{
	private static final Class<HTTPStreamerAdapterDvrChunkStreamer> loggerClass = HTTPStreamerAdapterDvrChunkStreamer.class;
	/**
	 * Set once in init from the logger's debug level, so the per-request info logging below costs
	 * nothing when debug is off.
	 */
	protected boolean debugLog = false;
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;
	/**
	 * Milliseconds a pending request may stay pending before service drops it and answers 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Milliseconds of idle time after which a connection flagged close-on-idle is closed once
	 * nothing is queued for writing.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Milliseconds allowed before closing a connection, either one idle with nothing queued or one
	 * whose count of queued bytes has stopped changing.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	protected String chunkMimeType = FileChunk.toString(-35 - 43, "");
	/**
	 * Maps an application instance context string to the id of the single streamer session shared
	 * by every chunk request to that instance.
	 */
	protected Map<String, String> sessionIdMap = new HashMap<String, String>();
	
	/**
	 * Properties override each default above, and a missing property keeps that default, so the
	 * fields stay usable even without configuration.
	 */
	@Override
	public void init() {
		super.init();
		
		this.chunkMimeType = getProperties().getPropertyStr(FileChunk.toString(852 / 128, ""), chunkMimeType);
		this.requestTimeout = getProperties().getPropertyInt(FileChunk.toString(1309 / 228, ""), requestTimeout);
		this.tcpTimeToLive = getProperties().getPropertyInt(Base64.getChars("", 7 * 21), tcpTimeToLive);
		this.tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.getChars("", -56 - 8), tcpKeepAliveTimeout);

		if (WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled()){
			debugLog = true;
		}		
	}
	
	@Override
	public boolean canHandle(String httpRequest)
	{
		// Drops everything from the found index onward before matching, so a trailing proxy
		// segment does not affect the base check.
		int proxyPathIndex = httpRequest.indexOf("");
		if (proxyPathIndex >= 0)
			httpRequest = httpRequest.substring(0, proxyPathIndex);
	
		boolean matchesBasicSetup = super.canHandle(httpRequest);

		boolean canHandle = matchesBasicSetup;
		
		// A request the base matcher rejects is still accepted if its path contains the chunk
		// marker.
		if (!canHandle) {
			canHandle = httpRequest.indexOf(FileChunk.toString(75 + 28, "")) >= 0;
		}

		if (this.debugLog) {
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.toString(13 * 43, "")+httpRequest+Base64.getChars("", 63 * 33)+canHandle);
		}
		
		return canHandle;
	}

	/**
	 * Messages of type 3 carry no request of their own and are used to drive timeouts and retries
	 * for the connection; any other type is handled at once by serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		long timeNow = System.currentTimeMillis();
		if (requestMessage.getType() == 3)
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.toString(19 * 55, ""));

			// Taking the pending request also clears it, so serviceMsg can set it again if the
			// retry still cannot be answered.
			RtmpRequestMessage requestMessagePending = rtmpSessionInfo.getAndClearPendingRequest();
			if (requestMessagePending != null)
			{
				this.serviceMsg(timeNow, session, requestMessagePending, responseMessage);
				if (rtmpSessionInfo.isPendingRequest())
				{
					// A retry that is still pending is dropped once it is older than
					// requestTimeout; for example, created at 1000 ms and still pending at 9500 ms
					// gives 8500 > 8000, so it is cleared and answered 404.
					if (timeNow - requestMessagePending.getCreateTime() > this.requestTimeout)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.getChars("", -49 - -14)+this.requestTimeout);
						rtmpSessionInfo.getAndClearPendingRequest();
						responseMessage.setResponseCode(404);
					}
				}
			}
			else
			{
				boolean sessionClosed = false;
				
				long timePassed = timeNow - session.getLastIoTime();
				long timePassedSinceBytesChanged = 0;
				
				// Bytes still queued on the connection decide which idle rule applies: none queued
				// uses the idle timers, and a positive count uses the stalled-write check.
				long bytesToWrite = session.getScheduledWriteBytes();
				
				// Resetting the tracking to -1 means the next time bytes are queued the
				// stalled-write timer starts fresh.
				if (bytesToWrite <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					// Close-on-idle connections use the shorter tcpTimeToLive; others wait for
					// tcpKeepAliveTimeout since the last I/O.
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (timePassed >= this.tcpTimeToLive)
							session.close();
					}
					else if (timePassed >= this.tcpKeepAliveTimeout)
					{
						session.close();
						sessionClosed=true;
					}
				}
				else
				{
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					
					// The timer restarts whenever the queued byte count changes, so only a count
					// that stays the same counts as stalled; for example, 1200 bytes first seen at
					// 10000 ms and still 1200 at 15001 ms gives 5001 > 5000, so the connection is
					// closed.
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != bytesToWrite)
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						rtmpSessionInfo.setLastBytesToWriteTimecode(timeNow);
					}
					else
					{
						timePassedSinceBytesChanged = timeNow - lastBytesToWriteTimecode;
						if (timePassedSinceBytesChanged > this.tcpKeepAliveTimeout)
						{
							session.close();
							sessionClosed=true;
						}
					}
				}
				
				// Touching each attached streamer session on every tick keeps it alive while its
				// connection stays open.
				if (!sessionClosed)
				{
					for(IHTTPStreamerSession httpStreamerSession : rtmpSessionInfo.getHTTPSession())
					{
						httpStreamerSession.touch(timeNow);
					}
				}
			}
		}
		else
		{
			this.serviceMsg(timeNow, session, requestMessage, responseMessage);
		}
	}
	
	/**
	 * Exceptions are caught and logged here, so a failed request gets no status from this method
	 * and no error reaches service.
	 */
	public void serviceMsg(long timeNow, IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.getChars("", 687 / 189));
			
			String localFile = requestMessage.getPath();

			if (localFile.endsWith(FileChunk.toString(-33 - -3, "")))
				localFile = localFile.substring(0, localFile.length()-1);
			
			if (debugLog) {
				WMSLoggerFactory.getLogger(loggerClass).info(Base64.getChars("", 77 - 19)+localFile);
			}
			
			HTTPStreamerRequest streamerRequest = new HTTPStreamerRequest(requestMessage);
			HTTPStreamerResponse streamerResponse = new HTTPStreamerResponse(responseMessage);

			IVHost vhost = requestMessage.getVHost();

			// The close-on-idle flag is taken from this request header on every request, so the
			// latest request decides which idle rule service applies.
			String requestHeader = streamerRequest.getHeader(FileChunk.toString(59 + 113, ""));
			boolean closeOnIdle = false;
			if (requestHeader != null && requestHeader.equalsIgnoreCase(Base64.getChars("", 21 * 13)))
				closeOnIdle = true;
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
			
			int proxyPathIndex = localFile.indexOf("");
			if (proxyPathIndex >= 0)
				localFile = localFile.substring(0, proxyPathIndex);
			
			// Only paths with the chunk suffix are answered; every other path returns without
			// setting a response.
			if (localFile.endsWith(Base64.getChars("", 31 * 59)))
			{
				this.onDvrChunk(timeNow, session, vhost, streamerRequest, streamerResponse);
				return;
			}
			else
			{
				return;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.toString(52 - -46, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Builds a streamer session from the request headers, then registers it through the base
	 * createSession(session, appInst, streamName) overload.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest req, IApplicationInstance appInst, String streamName, String streamDomainStr)
	{
		IHTTPStreamerSession session = new HTTPStreamerSessionDvrChunk();
		session.setReferrer(req.getHeader(FileChunk.toString(100 + 85, "")));
		
		// The port comes from the text after the separator in this header; if that text does not
		// parse, the request's own server port is kept while the host is still cut at the
		// separator.
		String serverHostPort = req.getHeader(FileChunk.toString(517 / 106, ""));
		int serverPort = req.getServerPort();
		if (serverHostPort != null) {
			int hostColonPort = serverHostPort.indexOf("");
			if (hostColonPort >= 0) {
				try {
					serverPort = Integer.parseInt(serverHostPort.substring(hostColonPort + 1));
				} catch(Exception ignore) {}
				
				serverHostPort = serverHostPort.substring(0,hostColonPort);
			}
		}
		
		session.setServerIp(serverHostPort);
		session.setServerPort(serverPort);
		
		String httpUri = req.getHeader(Base64.getChars("", 63 * 3));
		String queryString = null;
		if (httpUri != null)
		{
			httpUri = HTTPStreamerUtils.urlDecode(httpUri);
			int qsIndex = httpUri.indexOf("");
			// The check is strictly greater than zero, so a separator at position 0 leaves the
			// whole value as the URI with no query string.
			if (qsIndex > 0)
			{
				queryString = httpUri.substring(qsIndex+1);
				httpUri = httpUri.substring(0, qsIndex);
			}
		}
		
		session.setUri(httpUri);
		session.setQueryStr(queryString);
		session.setUserAgent(req.getHeader(FileChunk.toString(-40 - 46, "")));
		session.setCookieStr(req.getHeader(FileChunk.toString(17 * 59, "")));
		String remAddr = req.getRemoteAddr();
		session.setIpAddress(remAddr);
		session.addStreamDomainStr(streamDomainStr);
		this.createSession(session, appInst, streamName);
		return session;
	}
	
	/**
	 * Answers one chunk request; every refusal sets 403, and any path that sets no status (no URL
	 * header, no application context, an inactive session or an exception) ends with 404 at the
	 * bottom.
	 */
	public void onDvrChunk(long timeNow, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp) 
	{
		boolean httpStatusResponseDone = false;
		boolean isPending = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.toString(121 + 25, ""));

		int baseWriteCount = 0;
		try 
		{
			String urlParamPath = req.getHeader(FileChunk.toString(27 * 25, ""));
			if (urlParamPath != null) {
				urlParamPath = HTTPStreamerUtils.urlDecode(urlParamPath);

				if (debugLog) {
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars("", 38 - 17),Base64.getChars("", 15 - 58),urlParamPath));
				}
				
				// The decoded URL supplies the application, instance, versioned stream name and
				// query; the base name without the version is used for session and domain checks,
				// and the original name for DVR lookups.
				DvrStreamingURL chunkRepeaterURL = new DvrStreamingURL(urlParamPath, 2);
				String appName = chunkRepeaterURL.getAppName();
				String appInstName = chunkRepeaterURL.getAppInstanceName();
				String streamNameOrig = chunkRepeaterURL.getStreamName();
				String streamNameBase = DvrStreamManagerUtils.parseVersionedStreamForBase(streamNameOrig);
				String queryString = chunkRepeaterURL.getQueryStr();
				
				String adapterName = this.getAdapterName();
				// The final true argument is passed to the base lookup; a null result only logs a
				// warning and falls through to 404.
				IHTTPStreamerApplicationContext httpAppContext = this.getHTTPStreamerAppContext(vhost, appName, appInstName, adapterName, true);
				if (httpAppContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars("", 42 + 116),Base64.getChars("", 216 / 59),urlParamPath,adapterName));
				}
				else
				{
					IApplicationInstance appInst = httpAppContext.getAppInstance();
					this.setThreadContext(appInst);
					// The domain string depends only on the vhost and application instance, as
					// getStreamDomainStr shows.
					String streamDomainStr = this.getStreamDomainStr(appInst, streamNameBase);

					boolean isChunkRepeaterVHost = true;
					boolean isChunkRepeaterAppInst = this.isRepeater(appInst);

					String dvrApplicationId = this.determineDvrId(isChunkRepeaterVHost, isChunkRepeaterAppInst);
					
					DvrChunkFragmentId fragmentID = DvrChunkFragmentId.parseURL(urlParamPath);
					
					// A session id found in the map but no longer in the vhost's session list also
					// leads to a new session, which replaces the id in the map.
					String httpSessionId = sessionIdMap.get(appInst.getContextStr());
		
					HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
					IHTTPStreamerSession mainHttpStreamerSession = null;
					if (httpSessionId != null)
						mainHttpStreamerSession = httpStreamerContext.getSessions().getSession(httpSessionId);
					boolean newSession = false;
					if (mainHttpStreamerSession == null)
					{
						mainHttpStreamerSession = createSession(req, appInst, httpSessionId, streamDomainStr);
						sessionIdMap.put(appInst.getContextStr(), mainHttpStreamerSession.getSessionId());
						newSession = true;
					}
					
					HTTPStreamerStreamNameParts resolvedStreamNameParts = this.resolveStreamName(mainHttpStreamerSession, appInst, isChunkRepeaterAppInst, streamNameBase);
					boolean isSessionActive = true;
					if(mainHttpStreamerSession != null)
					{
						// Validation is attempted only for sessions not yet validated, and the
						// result is checked again just below.
						if(!mainHttpStreamerSession.isValidated())
							this.markSessionValid(appInst, resolvedStreamNameParts.resolvedName, resolvedStreamNameParts.streamExt, queryString, FileChunk.toString(61 - 22, ""), mainHttpStreamerSession, req.getRemoteAddr());

						mainHttpStreamerSession.touch(timeNow);
						isSessionActive = mainHttpStreamerSession.isActive();
						
						rtmpSessionInfo.addHTTPSession(mainHttpStreamerSession);
					}
					
					if (!mainHttpStreamerSession.isValidated())
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.toString(758 / 174, ""));
						resp.setResponseCode(403);
						httpStatusResponseDone = true;
					}
					else
					{
						// Create notifications are sent only for new sessions that passed
						// validation, so a rejected new session produces none.
						if (newSession)
							this.notifySessionCreate(mainHttpStreamerSession, appInst);
						// A mismatched domain string is refused only when domain protection is
						// active for this application context.
						if (!mainHttpStreamerSession.isValidStreamDomainStr(streamDomainStr) && httpAppContext.isStreamDomainProtectionActive())
						{
							if (debugLog)
							{
								WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars("", 27 - 14),FileChunk.toString(369 / 68, ""), urlParamPath,streamDomainStr));
							}
							resp.setResponseCode(403);
							httpStatusResponseDone = true;
						}
						else if (!isSessionActive)
						{
							// inactive session gets a 404 below
						}
						else if (mainHttpStreamerSession != null && !mainHttpStreamerSession.isAcceptSession())
						{
							if (debugLog)
							{
								WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.toString(38 + 30, ""),FileChunk.toString(-15 - -55, ""), urlParamPath));
							}
							resp.setResponseCode(403);
							httpStatusResponseDone = true;
						}
						else if(mainHttpStreamerSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.toString(-17 - 16, "")+urlParamPath+FileChunk.toString(727 / 233, "")+mainHttpStreamerSession.getSessionId()+FileChunk.toString(-36 - -31, "")+mainHttpStreamerSession.getRedirectSessionURL());
							mainHttpStreamerSession.doSessionRedirect(resp);
							httpStatusResponseDone = true;
						}
						else
						{
							// A missing DVR stream manager for the versioned name is refused with
							// 403 before any fragment indexes are used.
							IDvrStreamManager dvrStreamManager = this.getDvrStreamManager(appInst, dvrApplicationId, streamNameOrig);
							if (dvrStreamManager == null)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars("", 91 - 47),Base64.getChars("", 118 + 6),urlParamPath,streamNameOrig));
								resp.setResponseCode(403);
								httpStatusResponseDone = true;
							}
							else
							{
								// The fragment id gives the list of chunk types and an inclusive
								// index range to gather.
								ArrayList<Integer> durablePlayList = fragmentID.getTypes();
								int startNumber = fragmentID.getStartIndex();
								int endNumber = fragmentID.getEndIndex();
							
								if (!this.canRepeat(dvrStreamManager, streamNameOrig, durablePlayList, startNumber, endNumber))
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars("", 27 * 61),Base64.getChars("", 65 + 81),urlParamPath,streamNameOrig));
									resp.setResponseCode(403);
									httpStatusResponseDone = true;
								}
								else
								{
									DvrRawChunksHolder rawChunksHolder = this.collectRawChunks(dvrStreamManager, streamNameOrig, durablePlayList, startNumber, endNumber);
									// An empty holder is refused, which includes an end index
									// below the start index and a range where every lookup missed.
									if (rawChunksHolder == null || rawChunksHolder.getNumberChunks() <= 0)
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars("", 102 + 5),FileChunk.toString(63 - -35, ""),urlParamPath,streamNameOrig,startNumber,endNumber));
										resp.setResponseCode(403);
										httpStatusResponseDone = true;
									}
									else
									{
										// The play event is logged once per session;
										// checkAndSetPlayLogged marks it so later chunks skip
										// this.
										if (!mainHttpStreamerSession.checkAndSetPlayLogged())
										{
											WMSLoggerFactory.getLogger(loggerClass).info(null, mainHttpStreamerSession.getStream(),FileChunk.toString(31 * 29, ""), "", 200, mainHttpStreamerSession.getStreamName());
										}

										// Headers are set before the output stream is fetched and
										// written.
										resp.setHeader(FileChunk.toString(198 / 37, ""), this.chunkMimeType);
										
										// The application context must be the DVR chunk subclass;
										// any other type makes this cast throw, and the catch
										// below leaves a 404.
										resp.setHeader(Base64.getChars("", 639 / 121), ((HTTPStreamerApplicationContextDvrChunkStreamer)httpAppContext).getCacheControl());
										resp.setHeader(FileChunk.toString(1316 / 205, ""), getHTTPDate());
										
										OutputStream outStr = resp.getOutputStream();
										
										IFasterByteArrayWriteReference fastWriteRef = null;
										if (outStr instanceof IFasterByteArrayWriteReference)
											fastWriteRef = (IFasterByteArrayWriteReference)outStr;
										
										// A null serialization is refused with 403 even though
										// chunks were collected.
										byte[] rawBytes = rawChunksHolder.serialize();
										if (rawBytes == null)
										{
											WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.getChars("", 350 / 66),FileChunk.toString(23 * 11, ""),urlParamPath,streamNameOrig,startNumber,endNumber));
											resp.setResponseCode(403);
											httpStatusResponseDone = true;
										}
										else
										{
											// When the output stream supports it, the fast write
											// path is used with its extra boolean argument;
											// otherwise a plain stream write is used.
											if (fastWriteRef != null)
												fastWriteRef.write(rawBytes, 0, rawBytes.length, true);
											else
												outStr.write(rawBytes, 0, rawBytes.length);
													
											// With baseWriteCount at 0, the count is the
											// serialized length; for example, 5000 payload bytes
											// with a 180-byte header adds 5000 to the stream
											// counter and 5180 to the session counter.
											int writeCount = baseWriteCount + rawBytes.length;
											
											if (mainHttpStreamerSession != null)
											{
												IMediaStream stream = mainHttpStreamerSession.getStream();
												if (stream != null) 
												{
													stream.getMediaIOPerformance().incrementMessagesOut(writeCount, 1L);
												}
												mainHttpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(writeCount + resp.getHeaderSize(), 1L);
											}
												 
											httpStatusResponseDone = true;
										}
									}			
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.toString(1059 / 202, "")+e.toString());
			e.printStackTrace();
		}
		
		// isPending selects between storing the request for a later retry by service and answering
		// 404.
		if (!httpStatusResponseDone)
		{
			if (isPending)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
				resp.setResponseCode(404);
		}
	}
	
	/**
	 * The stream name is ignored, so every stream in one application instance shares the same
	 * domain string.
	 */
	@Override
	public String getStreamDomainStr(IApplicationInstance appInst, String streamName)
	{
		return appInst.getVHost().getName()+""+appInst.getContextStr();			
	}
	
	/**
	 * Refuses when there is no manager or no store for the versioned name, and refuses an
	 * encrypted store when the manager's repeater shared secret is empty.
	 */
	protected boolean canRepeat(IDvrStreamManager dvrStreamManager, String streamNameOrig, ArrayList<Integer> durablePlayList, int startNumber, int endNumber)
	{
		if (dvrStreamManager == null)
			return false;

		if (debugLog) 
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars("", 6 - 16),FileChunk.toString(-26 - 41, ""),dvrStreamManager.getContextStr()+""+streamNameOrig,startNumber,endNumber));
		}
		
		IDvrStreamStore streamStoreForVersion = dvrStreamManager.getStreamStore(streamNameOrig);
		if (streamStoreForVersion == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars("", 440 / 91),Base64.getChars("", 51 * 51),dvrStreamManager.getContextStr()+""+streamNameOrig));
			return false;
		}
		
		if(streamStoreForVersion.hasEncryption())
		{
			if(StringUtils.isEmpty(dvrStreamManager.getEncryptionRepeaterSharedSecret()))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.toString(49 * 21, ""),FileChunk.toString(-59 - -52, ""),streamStoreForVersion.getContextStr()));
				return false;
			}		
		}
		
		return true;
	}
	
	/**
	 * Returns null only when there is no manager or store; otherwise it returns a holder, which
	 * may be empty or partly filled.
	 */
	private final DvrRawChunksHolder collectRawChunks(IDvrStreamManager dvrStreamManager, String streamNameOrig, ArrayList<Integer> durablePlayList, int startNumber, int endNumber)
	{
		if (dvrStreamManager == null)
			return null;

		DvrRawChunksHolder chunksHolder = null;
		
		if (debugLog) 
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.toString(90 - 62, ""),FileChunk.toString(232 / 74, ""),dvrStreamManager.getContextStr()+""+streamNameOrig,startNumber,endNumber));
		}
		
		IDvrStreamStore streamStoreForVersion = null;
		
		streamStoreForVersion = dvrStreamManager.getStreamStore(streamNameOrig);
		
		if (streamStoreForVersion == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.toString(104 + 90, ""),FileChunk.toString(35 - 57, ""),dvrStreamManager.getContextStr()+""+streamNameOrig));
			return null;
		}
		
		chunksHolder = new DvrRawChunksHolder();
		
		try
		{
			// The range is inclusive and grouped by index first, so start 4, end 6 and two types
			// give up to six lookups in the order (4,t1), (4,t2), (5,t1), (5,t2), (6,t1), (6,t2).
			for(int chunk = startNumber ; chunk <= endNumber ; chunk++)
			{
				for(int type: durablePlayList)
				{
					DvrChunk dvrChunk = streamStoreForVersion.getDvrChunkByIndex(type, chunk);
					// Missing chunks are logged and skipped rather than failing the request, so
					// the result may have gaps.
					if(dvrChunk != null) {
						if (debugLog) 
						{
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars("", -37 - 16),Base64.getChars("", 688 / 112),type,chunk));
						}
						addChunkToHolder(chunksHolder, type, chunk, dvrChunk);
					}
					else
					{						
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars("", 43 * 23),FileChunk.toString(-31 - 1, ""),streamStoreForVersion.getContextStr(),type,chunk));
					}
				}
			}
		}
		catch (Exception e)
		{
			// An exception stops the loop, but the chunks added before it are still returned.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.toString(-41 - 1, ""),FileChunk.toString(21 + 109, ""),streamStoreForVersion.getContextStr(),e.getMessage()),e);
			e.printStackTrace();
		}
		if (debugLog) 
		{
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.toString(-10 - -58, "")+chunksHolder+Base64.getChars("", 63 * 45)+chunksHolder.getNumberChunks());
		}
		return chunksHolder;
	}

	private final IDvrStreamManager getDvrStreamManager(IApplicationInstance appInstance, String appInstanceName, String versionedStreamName)
	{
		if (debugLog) 
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.toString(-11 + 64, ""),FileChunk.toString(60 - -39, ""), appInstance.getContextStr()+""+versionedStreamName));
		}
		// The final true argument is passed to the DVR manager lookup for this application
		// instance and versioned stream name.
		IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, appInstanceName, versionedStreamName, true);
		
		return dvrStreamManager;
	}
	
	/**
	 * Wraps one chunk with its type and index so that serialize can write them in the order they
	 * were added.
	 */
	private final void addChunkToHolder(DvrRawChunksHolder rawChunksHolder, int type, int chunkNumber, DvrChunk chunk)
	{	
		DvrRawChunkBlock rawChunk = new DvrRawChunkBlock(type, chunkNumber, chunk);
		rawChunksHolder.addChunk(rawChunk);
	}
}
