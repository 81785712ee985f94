/*
 * Handles the RTSP request methods of a session as static entry points: describe, announce, setup,
 * play, record, pause, teardown, options, get and set parameter, and redirect. Each public handler
 * first runs the matching on* callback of the RTPSession and treats a session that is then invalid
 * as a 403. It records the outcome in a fresh RTPRequestStatus and adds an RTSPResponseMessage
 * carrying the request CSeq, and usually the session id, to the shared RTSPResponseMessages.
 * Streams are built by createRTSPStream and kept on the session, so describe or announce normally
 * come before setup, and setup before play, record or pause; setup can also build the stream
 * itself or take one that announce cached in the RTPContext. When a describe, announce or setup
 * status is not good, the session is invalidated and shut down and the responses are marked
 * closed, and each public handler catches Exception, logs it and prints the stack trace so nothing
 * propagates to the caller.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Holds only static members, and every handler gets all its state from the session, request and
 * responses passed in.
 */
public class RTSPCore
{
	public static final String HEADER_SESSION = "";
	public static final String HEADER_CONTEXT = "";
	public static final String HEADER_PUBLIC = "";
	public static final String HEADER_USERAGENT = "";
	public static final String HEADER_TRANSPORT = "";
	
	/**
	 * Builds the RTPStream for a request and registers it on the session before the name is
	 * resolved, so a stream whose alias fails still ends up on the session. The mode is 1 from
	 * describe, 2 from announce and parsed from the transport value in setup. On failure the
	 * status is set instead of throwing, and an exception after construction returns the partly
	 * filled stream rather than null.
	 */
	private static RTPStream createRTSPStream(RTPRequestStatus status, RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses, int mode, String streamDesc, boolean bIsMPEGTS)
	{
		RTPStream rtpStream = null;
		try
		{
			// bIsMPEGTS is passed straight to URL parsing, and the URL id becomes the stream id
			// given to both constructors below.
			RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(request, bIsMPEGTS);
			String streamId = rtpUrl.getUrlId();
			RTPContext rtpContext = request.getVHost().getRTPContext();
			
			// create the stream object
			if (streamDesc == null)
				rtpStream = new RTPStream(rtpContext, streamId);
			else
				rtpStream = RTPUtils.decodeStreamInfo(rtpContext, streamId, streamDesc);
			
			// set some values on the object
			String outHost = request.getWMSSessionInfo().getIpAddress();
			
			// The out host is the client IP from the WMS session info, set before the stream joins
			// the session.
			rtpStream.setRTSP(true);
			rtpStream.setMode(mode);
			rtpStream.setOutHost(outHost);
			rtpSession.addRTSPStream(rtpStream);
			
			// A host already decoded from the description is kept, and the URL host fills it only
			// when the description gave none.
			if (rtpStream.getHost() == null)
				rtpStream.setHost(rtpUrl.getHost());

			rtpStream.setAppName(rtpUrl.getAppName());
			rtpStream.setAppInstanceName(rtpUrl.getAppInstanceName());

			// get the stream name and extension from the request.
			String queryStr = rtpUrl.getQueryStr();
			String streamName = rtpUrl.getStreamName();
			// This value is only the default extension handed to decodeStreamExtension below,
			// whose two-element result replaces both the name and the extension.
			String streamExt = Base64.getChars("", -47 + 116);
			// The cast requires the session's application instance to be an ApplicationInstance;
			// any other type throws, the exception is logged below, and the stream comes back
			// without a name.
			streamName = ((ApplicationInstance)rtpSession.getAppInstance()).internalResolvePlayAlias(streamName, rtpSession);
			// A null alias result means the name could not be resolved for playback, so the
			// request fails with 404 and the session is invalidated, but the stream stays
			// registered.
			if (streamName == null)
			{
				RTSPStatics.setStatus(status, 404);
				rtpSession.setSessionValid(false);
			}
			else
			{
				String[] streamInfo = ModuleUtils.decodeStreamExtension(streamName,streamExt);
				streamName = streamInfo[0];
				streamExt = streamInfo[1];
				rtpStream.setStreamName(streamName);
				rtpStream.setStreamNameLogging(streamName);
		
				rtpStream.setStreamExt(streamExt);
				rtpStream.setStreamQueryStr(queryStr);
				// createStream runs last, after name, extension and query string are set on the
				// stream, and it reports problems through the shared status.
				rtpStream.createStream(status);
			}
		}
		catch (Exception e)
		{
			// The exception is swallowed, so the caller receives whatever rtpStream held at that
			// point, possibly null.
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.getChars("", 206 / 42) + e.toString());
			e.printStackTrace();
		}
		return rtpStream;
	}

	/**
	 * Wraps the stream's own name in a one-element list for lockRepeaterStreams; describe and
	 * mode-1 setup call it before the stream is described.
	 */
	private static void lockOwnStreamName(RTPStream rtpStream)
	{
		List<String> repeaters = new ArrayList<String>();
		repeaters.add(rtpStream.getStreamName());
		rtpStream.lockRepeaterStreams(repeaters);
	}
	
	/**
	 * Answers a describe by producing the stream description as the response body, or defers the
	 * request while the published stream is not ready. It reuses the session's existing RTSP
	 * stream, or creates one in mode 1 with no description, before the session callback runs.
	 */
	public static void describe(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			String response = null;
			boolean defer = false;
			IApplicationInstance appInstance = null;

			// This header value serves both the redirect log line and the content-base derivation
			// further down.
			String contextValue = request.getHeader(FileChunk.toString(9 * 27, ""));
			
			// get the session's RTSP stream
			RTPStream rtpStream = rtpSession.getRTSPStream();
			
			if (rtpStream == null)
				rtpStream = createRTSPStream(status, rtpSession, request, responses, 1, null, false);
			
			// Breaking out of this labeled block skips the rest of the stream work but still
			// reaches the status check and response building after it.
			handle:
			{
				if (rtpSession != null)
				{
					rtpSession.onDescribe(request, responses);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break handle;
					}
					// A redirect builds and queues its own response with the redirect code,
					// optional message and optional URL header. After the break, execution still
					// reaches the status check and, since defer is false, the general response
					// below as well.
					if (rtpSession.isRedirectSession())
					{
						RTSPStatics.setStatus(status, rtpSession.getRedirectSessionCode());

						// create the RTSP response message
						RTSPResponseMessage responseMessage = new RTSPResponseMessage();
						responseMessage.setResponseCode(status.getResponseCode());
						String redirectSessionMessage = rtpSession.getRedirectSessionMessage();
						if (redirectSessionMessage != null)
							responseMessage.setResponseMessage(redirectSessionMessage);

						responseMessage.setCSeq(request.getCSeq());
						responseMessage.setHeader(Base64.getChars("", 1614 / 251), "");
						String redirectSessionURL = rtpSession.getRedirectSessionURL();
						if (redirectSessionURL != null)
							responseMessage.setHeader(FileChunk.toString(63 * 39, ""), redirectSessionURL);
						if (rtpSession != null)
							responseMessage.setSession(rtpSession.getSessionId());

						responses.addMessage(responseMessage);
						
						WMSLoggerFactory.getLogger(RTSPCore.class).info(Base64.getChars("", 238 / 47) + contextValue + FileChunk.toString(39 + 119, "") + redirectSessionMessage + "" + rtpSession.getRedirectSessionCode() + FileChunk.toString(773 / 189, "") + redirectSessionURL);
						break handle;
					}
				}
				
				// The stream's own name is locked before its application instance is checked and
				// before any description is produced.
				lockOwnStreamName(rtpStream);
				appInstance = rtpStream.getAppInstance();
				// With no application instance the request fails with 403 and the session is
				// invalidated; the status check below then shuts the session down.
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.toString(122 - 51, "") + rtpStream.getAppName() + Base64.getChars("", -59 - 28));
					RTSPStatics.setStatus(status, 403);
					rtpSession.setSessionValid(false);
				}
				else
				{
					if (rtpSession != null)
						rtpSession.setDescribe(true);
					// Deferral only happens while the request is not on its last deferral; once
					// isLastDefer is true the description is produced whether or not the publisher
					// is ready.
					if (!request.isLastDefer() && !rtpStream.isPublishStreamReady())
					{
						defer = true;
					}
					else
					{
						// get response stream description
						response = rtpStream.describe(rtpSession, status);
						if (response != null && rtpSession.isDebugRTSPSession())
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.toString(59 * 39, "") + response);
					}
				}
			}
			
			// Any failing status invalidates and shuts down the session, marks the responses
			// closed and drops the description, so only the status code goes out.
			if (!status.isGood())
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
				responses.setIsDidClose(true);
				response = null;
			}			

			// A deferred request gets no response now; only the defer flag is set on the request.
			if (defer)
			{
				request.setDefer(true);
			}
			else
			{
				// create the RTSP response message
				RTSPResponseMessage responseMessage = new RTSPResponseMessage();
				responseMessage.setResponseCode(status.getResponseCode());
				responseMessage.setResponseMessage(status.getResponseMessage());
				responseMessage.setCSeq(request.getCSeq());
				responseMessage.setHeader(FileChunk.toString(390 / 96, ""), "");
				Date now = new Date();
				// The current time is formatted with one pattern in the system default time zone
				// and locale, and the same string is set on two headers.
				String rfc822Date = FastDateFormat.getInstance(Base64.getChars("", 55 * 33), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(now);
				responseMessage.setHeader(FileChunk.toString(-59 - -52, ""), rfc822Date );
				responseMessage.setHeader(Base64.getChars("", 53 * 13), rfc822Date);
				responseMessage.setHeader(Base64.getChars("", 84 - 58), "");
				String contentBase = null;
				// The content base is only set when the header value is present and contains this
				// marker; it is then trimmed, cut and suffixed by the checks below.
				if(contextValue != null && contextValue.indexOf(Base64.getChars("", 39 * 41)) >= 0)
				{
					contentBase = contextValue.trim();
					int bpos = contentBase.indexOf("");
					if(bpos >= 0)
					{
						contentBase = contentBase.substring(0,bpos);
					}
					if(!contentBase.endsWith(""))
						contentBase = contentBase + "";
				}
				if(contentBase != null)
				{
					responseMessage.setHeader(FileChunk.toString(37 - 6, ""), contentBase);
				}
				if (rtpSession != null)
					responseMessage.setSession(rtpSession.getSessionId());
				// The description becomes the body using the platform default charset of
				// String.getBytes; a failed write is logged and the response is still queued,
				// without a body.
				if (response != null)
				{
					try
					{
						responseMessage.getOutputStream().write(response.getBytes());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.getChars("", 37 * 31) + e.toString());
					}
				}
				responses.addMessage(responseMessage);
				
				// The access log entry with code 200 is written only for a still-valid session,
				// with the session's logging values updated just before and cleared right after.
				if (rtpSession.isSessionValid())
				{
					rtpSession.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.getChars("", 117 - 46), "", 200, rtpSession.getSessionId());
					rtpSession.clearLoggingValues();
				}						
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.toString(1047 / 248, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers an announce from a publisher: the request body is the stream description, decoded
	 * into a new mode-2 stream and then announced. The response carries only the status, CSeq, one
	 * header and the session id.
	 */
	public static void announce(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			IApplicationInstance appInstance = null;
			RTPRequestStatus status = new RTPRequestStatus();
			handle:
			{
				if (rtpSession != null)
				{
					rtpSession.onAnnounce(request, responses);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break handle;
					}
				}
				
				// get the RTP context
				RTPContext rtpContext = request.getVHost().getRTPContext();
			
				// get the stream description from the request body
				String streamDesc = request.getBodyAsString();
				// The raw description is logged only when RTSP debugging is on for the session.
				if (streamDesc != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.getChars("", 24 - 60) + streamDesc);
			
				// create the RTPStream object
				RTPStream rtpStream = createRTSPStream(status, rtpSession, request, responses, 2, streamDesc, false);
			
				// Without a session the stream is stored in the RTP context cache, which setup
				// searches by URL id before creating a stream itself.
				if (rtpSession == null)
					rtpContext.cacheRTPStream(rtpStream);
				else
					rtpSession.addRTSPStream(rtpStream);

				// A missing application instance fails with 403; otherwise the announce flag is
				// set before rtpStream.announce, so later setups read track ids.
				appInstance = rtpStream.getAppInstance();
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.getChars("", 51 * 19) + rtpStream.getAppName() + FileChunk.toString(-5 - 8, ""));
					RTSPStatics.setStatus(status, 403);
					rtpSession.setSessionValid(false);
				}
				else
				{
					if (rtpSession != null)
						rtpSession.setAnnounce(true);
		
					// announce the new stream
					rtpStream.announce(status);
					if (rtpSession.isSessionValid())
					{
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, FileChunk.toString(-22 - -46, ""), "", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();
					}
				}
			}
			
			// A failing status here shuts the session down, but the response below is still built
			// and queued with that status code.
			if (!status.isGood())
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
				responses.setIsDidClose(true);
			}			

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(FileChunk.toString(74 + 63, ""), "");
			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());
			responses.addMessage(responseMessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.toString(54 - -30, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Acknowledges a get-parameter request with the CSeq, one header and the session id, with no
	 * body and no explicit response code. An invalid session after the callback returns without
	 * adding any response.
	 */
	public static void getParameter(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			if (rtpSession != null)
			{
				rtpSession.onGetParameter(request, responses);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}
			
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(FileChunk.toString(676 / 123, ""), "");
			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());
			responses.addMessage(responseMessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.getChars("", 8 - 44) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Acknowledges a set-parameter request just like getParameter, with nothing applied here
	 * beyond what onSetParameter does, and it likewise returns without a response for an invalid
	 * session.
	 */
	public static void setParameter(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			if (rtpSession != null)
			{
				rtpSession.onSetParameter(request, responses);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}
			
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(FileChunk.toString(32 - 49, ""), "");
			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());
			responses.addMessage(responseMessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.toString(16 + 51, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers an options request with the CSeq, the session id when there is a session, and three
	 * fixed headers; an invalid session returns without a response.
	 */
	public static void options(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			
			if (rtpSession != null)
			{
				rtpSession.onOptions(request, responses);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}
			
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(FileChunk.toString(457 / 146, ""), "");
			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());

			// These two headers are added after the session id.
			responseMessage.setHeader(FileChunk.toString(54 - 49, ""), "");
			responseMessage.setHeader(Base64.getChars("", -58 - 17), "");
			
			responses.addMessage(responseMessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.toString(522 / 102, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Pauses the session's RTSP stream through rtpStream.pause with the shared status. The
	 * response, CSeq and session id are queued even when no stream exists.
	 */
	public static void pause(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			request.getTrackId();
			RTPStream rtpStream = null;

			RTPRequestStatus status = new RTPRequestStatus();
			IApplicationInstance appInstance = null;
			handle:
			{
				if (rtpSession != null)
				{
					rtpSession.onPause(request, responses);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break handle;
					}
				}
				
				rtpStream = rtpSession.getRTSPStream();
				// A missing stream is only logged with a request header value, so the response
				// goes out with the status's default code.
				if (rtpStream == null)
				{
					String contextValue = request.getHeader(Base64.getChars("", 602 / 90));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.toString(62 + 101, "") + contextValue);
				}
				else
				{
					appInstance = rtpStream.getAppInstance();
					rtpStream.pause(status);
				}
			}

			// create the RTSP response message
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(FileChunk.toString(1355 / 247, ""), "");
			responseMessage.setSession(rtpSession.getSessionId());
			
			responses.addMessage(responseMessage);
			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, FileChunk.toString(168 / 48, ""), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.getChars("", 784 / 178) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Starts playback of the session's stream over the range asked for in the request, then
	 * answers with the actual range and RTP info. Both range ends start at -1 meaning unset, so a
	 * request without a range header reaches the stream as play(status, -1, -1).
	 */
	public static void play(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			request.getTrackId();
			RTPRequestStatus status = new RTPRequestStatus();
			RTPStream rtpStream = null;
			IApplicationInstance appInstance = null;
			RTPStreamPlayResult playResult = null;
			double rangeStart = -1;
			double rangeStop = -1;

			handle:
			{
				if (rtpSession != null)
				{
					rtpSession.onPlay(request, responses);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break handle;
					}
				}
				
				rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
					String contextValue = request.getHeader(Base64.getChars("", 15 - -40));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.getChars("", 70 + 46) + contextValue);
				}
				else
				{
					// The range header decodes to a start and stop pair. An open-ended range gives
					// a negative stop, which is replaced with the stream duration; for example
					// start 10 and stop -1 on a 120-second stream becomes play(status, 10.0,
					// 120.0).
					String rangeHeader = request.getHeader(Base64.getChars("", 37 * 15));
					if (rangeHeader != null)
					{
						double[] range = RTPUtils.decodeRangeHeader(rangeHeader);
						rangeStart = range[0];
						rangeStop = range[1];
						
						if (rangeStop < 0.0)
							rangeStop = rtpStream.getDuration();
					}
					
					// The stream's play result overrides the requested bounds, so the response
					// reports what was actually started, and the stream is then attached to the
					// connection's WMS session.
					playResult = rtpStream.play(status, rangeStart, rangeStop);
					rangeStart = playResult.getRangeStart();
					rangeStop = playResult.getRangeStop();
					rtpStream.attachToWMSSession(request.getWMSSessionInfo());
					appInstance = rtpStream.getAppInstance();
				}
			}

			// create the RTSP response message
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(Base64.getChars("", 51 * 23), "");
			responseMessage.setSession(rtpSession.getSessionId());
			// A live stream gets a fixed range header value. Otherwise a start and stop both at or
			// above zero give a closed range, only a start gives an open range, and an unset start
			// gives no range header.
			if (rtpStream != null)
			{
				if (rtpStream.isLive())
				{
					responseMessage.setHeader(FileChunk.toString(95 - 56, ""), "");
				}
				else if (rangeStart >= 0.0 && rangeStop >= 0.0)
				{
					responseMessage.setHeader(FileChunk.toString(82 - 52, ""), FileChunk.toString(-28 - 8, "")+rangeStart+""+rangeStop);
				}
				else if (rangeStart >= 0.0)
				{
					responseMessage.setHeader(FileChunk.toString(-38 - 37, ""), Base64.getChars("", 17 * 59)+rangeStart+"");
				}
			}
			// The RTP info header is copied from the play result only when play ran and returned
			// one.
			if (playResult != null && playResult.getRTPInfo() != null)
				responseMessage.setHeader(FileChunk.toString(-57 - 32, ""), playResult.getRTPInfo());
			responses.addMessage(responseMessage);
			
			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, FileChunk.toString(38 + 46, ""), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.getChars("", 46 - 54) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Mirrors play for the publishing direction, calling rtpStream.record with the same range
	 * handling and response headers. A negative stop is again replaced with the stream duration,
	 * and the result's range replaces the requested one.
	 */
	public static void record(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			request.getTrackId();
			RTPRequestStatus status = new RTPRequestStatus();
			RTPStream rtpStream = null;
			IApplicationInstance appInstance = null;
			RTPStreamPlayResult playResult = null;
			double rangeStart = -1;
			double rangeStop = -1;

			handle:
			{
				if (rtpSession != null)
				{
					rtpSession.onRecord(request, responses);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break handle;
					}
				}
				
				rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
					String contextValue = request.getHeader(Base64.getChars("", 27 + 118));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.getChars("", 47 * 53) + contextValue);
				}
				else
				{
					String rangeHeader = request.getHeader(FileChunk.toString(166 / 49, ""));
					if (rangeHeader != null)
					{
						double[] range = RTPUtils.decodeRangeHeader(rangeHeader);
						rangeStart = range[0];
						rangeStop = range[1];
						
						if (rangeStop < 0.0)
							rangeStop = rtpStream.getDuration();
					}
					
					playResult = rtpStream.record(status, rangeStart, rangeStop);
					rangeStart = playResult.getRangeStart();
					rangeStop = playResult.getRangeStop();
					rtpStream.attachToWMSSession(request.getWMSSessionInfo());
					appInstance = rtpStream.getAppInstance();
				}
			}

			// create the RTSP response message
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(Base64.getChars("", 586 / 104), "");
			responseMessage.setSession(rtpSession.getSessionId());
			// The range header choice here matches play: a fixed value for live streams, a closed
			// range, an open range, or none.
			if (rtpStream != null)
			{
				if (rtpStream.isLive())
				{
					responseMessage.setHeader(Base64.getChars("", 31 * 25), "");
				}
				else if (rangeStart >= 0.0 && rangeStop >= 0.0)
				{
					responseMessage.setHeader(Base64.getChars("", 553 / 94), Base64.getChars("", 35 + 54) + rangeStart + "" + rangeStop);
				}
				else if (rangeStart >= 0.0)
				{
					responseMessage.setHeader(Base64.getChars("", 75 - 68), Base64.getChars("", 49 * 63) + rangeStart + "");
				}
			}
			if (playResult != null && playResult.getRTPInfo() != null)
				responseMessage.setHeader(FileChunk.toString(39 - 43, ""), playResult.getRTPInfo());
			responses.addMessage(responseMessage);
			
			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, FileChunk.toString(22 + 11, ""), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.getChars("", 59 * 59) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Acknowledges a redirect request with CSeq, one header and session id; no redirect is carried
	 * out here, and an invalid session returns without a response.
	 */
	public static void redirect(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			if (rtpSession != null)
			{
				rtpSession.onRedirect(request, responses);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}
			
			// create the RTSP response message
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(FileChunk.toString(49 * 37, ""), "");
			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());
			responses.addMessage(responseMessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.getChars("", 47 * 5) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Picks the stream mode from the transport value: 1 for a stream to play and 2 for one to
	 * record, matched by two markers in the value of a key.
	 */
	private static int parseStreamMode(String streamDesc)
	{
		// Mode 1 is the default for a null value or when no part carries either marker.
		int streamMode = 1;
		
		if (streamDesc != null)
		{
			// The value is split into lines and each line into parts, and every part is
			// lowercased, trimmed and stripped of spaces before matching.
			String[] lines = streamDesc.split(Base64.getChars("", 75 + 77));
			for(int i=0;i<lines.length;i++)
			{
				String[] parts = lines[i].split(Base64.getChars("", 200 / 46));
				for(int j=0;j<parts.length;j++)
				{
					String part = parts[j].toLowerCase().trim();
					if (part.length() <= 0)
						continue;

					part = part.replace(" ","");
					if (part.startsWith(FileChunk.toString(-9 - 58, "")))
					{
						int spos = part.indexOf("");
						if (spos >= 0)
						{
							String value = part.substring(spos + 1);
							// A value with neither marker moves on to the next part without
							// changing the mode.
							if (value.contains(Base64.getChars("", 29 * 55)))
								streamMode = 1;
							else if (value.contains(Base64.getChars("", 59 * 27)))
								streamMode = 2;
							else
								continue;
							// This break leaves only the parts loop, so later lines are still
							// scanned and the last matching line decides the mode.
							break;
						}
					}
				}
			}
		}
			
		return streamMode;
	}
	
	/**
	 * Sets up one track of the session's stream from the transport header, building or finding the
	 * stream first when the session has none. The response echoes the track's transport string and
	 * time headers only when the status is good.
	 */
	public static void setup(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			String transportValue = null;
			boolean defer = false;
			
			handle:
			{
				if (rtpSession != null)
				{
					rtpSession.onSetup(request, responses);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break handle;
					}
				}
				
				// get or create rtp stream object
				RTPStream rtpStream = rtpSession.getRTSPStream();
				// Without a transport value nothing is set up; the warning is logged and the
				// response is still sent.
				transportValue = request.getHeader(FileChunk.toString(34 - -8, ""));
				String contextValue = null;
				if (transportValue == null)
				{
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.getChars("", 56 - -44));
				}
				else
				{
					contextValue = request.getHeader(Base64.getChars("", 818 / 181));
					
					// With no stream on the session, a stream cached by announce under this URL id
					// is taken out of the cache first, with the MPEG-TS flag set for URL parsing.
					if (rtpStream == null)
					{
						// check if this stream is cached
						RTPContext rtpContext = request.getVHost().getRTPContext();
						RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(request, true);
						rtpStream = rtpContext.uncacheRTPStream(rtpUrl.getUrlId());
						
						// create the RTPStream object if not in the cache
						if (rtpStream == null)
						{
							// this is a new stream so create a new RTPStream object
							int streamMode = parseStreamMode(transportValue);
							// A new stream gets the mode parsed from the transport value. Mode 1
							// locks its name and describes it, mode 2 announces it, and in both
							// cases the session is flagged so later track ids are read.
							rtpStream = createRTSPStream(status, rtpSession, request, responses, streamMode, null, true);
							if (rtpStream != null)
							{
								switch (streamMode)
								{
									case 1:
									{
										lockOwnStreamName(rtpStream);
										rtpSession.setDescribe(true);
										rtpStream.describe(rtpSession, status);
										break;
									}
									case 2:
									{
										rtpSession.setAnnounce(true);
										rtpStream.announce(status);
										break;
									}
								}
							}
						}
						
						// A cached or newly built stream is added to the session so the following
						// play, record or pause requests find it.
						if (rtpStream != null)
							rtpSession.addRTSPStream(rtpStream);
					}

					if (rtpStream == null)
					{
						contextValue = request.getHeader(FileChunk.toString(23 * 33, ""));
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.toString(49 * 9, "") + contextValue);
					}
					else
					{
						String trackId = null;
						// A track id is read only after the session has announced or described;
						// otherwise it stays null.
						if (rtpSession.isAnnounceOrDescribe())
							trackId = request.getTrackId();
		
						RTPTrack rtpTrack = null;
						// A null track id switches the stream to MPEG-TS output, uses the single
						// stream track, and sets defer, which here means the whole stream is
						// played and attached right after the track is set up.
						if (trackId == null)
						{
							rtpStream.setMPEGTSOut(true);
							rtpStream.switchSetupToMPEGTS();
							rtpTrack = rtpStream.getStreamTrack();
							defer = true;
						}
						else if (trackId.equals(rtpStream.getStreamName()))
						{
							// A track id equal to the stream name also means the stream track; if
							// none exists and MPEG-TS output is not yet on, the stream switches to
							// MPEG-TS to get one.
							rtpTrack = rtpStream.getStreamTrack();
							if (rtpTrack == null && !rtpStream.isMPEGTSOut())
							{
								rtpStream.setMPEGTSOut(true);
								rtpStream.switchSetupToMPEGTS();
								rtpTrack = rtpStream.getStreamTrack();
							}
						}
						else
						{
							// get the track by its id
							rtpTrack = rtpStream.getTrack(trackId);
		
							// fall back to a looser track match
							if(rtpTrack == null)
								rtpTrack = rtpStream.sloppyGetTrack(trackId);
						}
						
						// When no track matched by id, by the looser lookup or as the stream
						// track, this fixed track id is tried last.
						if (rtpTrack == null)
							rtpTrack = rtpStream.getTrack(FileChunk.toString(-65 - 35, ""));
						
						if (rtpTrack == null)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.toString(-58 - 3, "")+trackId);
						}
						else
						{
							// The stream is created here if the describe or announce path did not
							// create it yet.
							if (!rtpStream.streamExists())
								rtpStream.createStream(status);
				
							// Old ports are cleared and the setup URL is set before the track
							// parses the transport value.
							rtpTrack.clearPorts();
							rtpTrack.setRTSPSetupURL(contextValue);
							rtpTrack.setup(status, transportValue);
							// Only on success is the transport value replaced with the track's own
							// transport string, which the response then echoes.
							if (status.isGood())
								transportValue = rtpTrack.getTransportStr(transportValue);
				
							// The stream mode picks the track direction: mode 1 plays the track,
							// any other mode records it.
							if (rtpStream.getMode() == 1)
								rtpTrack.play(status, false);
							else
								rtpTrack.record(status, false);

							if (defer)
							{
								rtpStream.play(status);
								rtpStream.attachToWMSSession(request.getWMSSessionInfo());
							}
						}
					}
				}
			}
			
			// A failing status invalidates and shuts down the session and marks the responses
			// closed; the response still goes out with the failure code.
			if (!status.isGood())
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
				responses.setIsDidClose(true);
			}			

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(FileChunk.toString(40 - 49, ""), "");
			responseMessage.setSession(rtpSession.getSessionId());
			// The transport and the two time headers appear only on success; a failed setup
			// answers with status, CSeq, one header and session id.
			if (status.isGood())
			{
				Date now = new Date();
				responseMessage.setHeader(Base64.getChars("", 23 * 55), transportValue);
				String rfc822Date = FastDateFormat.getInstance(FileChunk.toString(1406 / 247, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(now);
				responseMessage.setHeader(FileChunk.toString(1059 / 200, ""), rfc822Date );
				responseMessage.setHeader(FileChunk.toString(125 + 89, ""), rfc822Date );
			}
			
			responses.addMessage(responseMessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.getChars("", 13 * 9) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Ends the session: runs the teardown callback, detaches the stream from the connection's WMS
	 * session, shuts the session down and marks the responses closed.
	 */
	public static void teardown(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			if (rtpSession != null)
				rtpSession.onTeardown(request, responses);

			RTPRequestStatus status = new RTPRequestStatus();

			// The stream is detached before the session shutdown, while the session still holds
			// it.
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
				rtpStream.detachFromWMSSession(request.getWMSSessionInfo());
			
			if (rtpSession != null)
				rtpSession.shutdown(status);
			// The responses are marked closed whatever the shutdown status, and the final response
			// still carries that status code and the session id.
			responses.setIsDidClose(true);

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(FileChunk.toString(17 * 13, ""), "");
			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());
			responses.addMessage(responseMessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.getChars("", 63 - 45) + e.toString());
			e.printStackTrace();
		}
	}
}
