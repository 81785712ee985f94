/*
 * Pulls a live stream from a remote server over an RTMP-style net connection and republishes it as
 * a local, clientless stream. init builds and publishes the local stream, then calls connect,
 * which decodes the source URL list and hands a Reconnector task to the thread pool. The
 * Reconnector opens a NetConnection, and replies then chain through HandshakeResult,
 * ConnectResult, StreamCreateResult and StreamOnStatus. While connected, IdleHandler and
 * PingResult check that the link is alive, and doWatchdog watches sequence numbers for stalls;
 * both paths reset through resetConnection. The URL array, index and connection are guarded by the
 * inherited lock, while the reconnector flags use lockReconnector, which is taken inside lock and
 * never the other way round.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.plugin.security.encryption.TEA;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * Receives a live media stream from a remote server over a net connection and
 * publishes it as a local stream.<br>
 * <br>
 * The source may be given as a list of URLs; they are tried in turn and the
 * receiver reconnects when the connection is lost or the stream times out.
 */
public class LiveMediaStreamReceiver extends MediaCaster implements IMediaCasterNetConnection
{
	public static final String CLASSNAME = "";
	/**
	 * Key for every logger call in this class, including those made from the inner classes.
	 */
	public static final Class<LiveMediaStreamReceiver> CLASS = LiveMediaStreamReceiver.class;
	
	/**
	 * @hidden 
	 */
	class IdleHandler implements INetConnectionIdle
	{
		private LiveMediaStreamReceiver owner = null;
		public long lastPing = -1;
		public boolean inPing = false;

		/**
		 * @hidden 
		 */
		public IdleHandler(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}
		/**
		 * @hidden 
		 */
		public void onIdle(INetConnection conn, IoSession session)
		{
			// Runs for idle periods on the connection; it pings only when no validation is pending
			// and the last validation is older than the fixed timeout.
			long curTime = System.currentTimeMillis();
			long lastValidateTime = conn.getLastValidateTime();

			// first idle call only starts the validation clock
			if (lastValidateTime == 0)
				conn.setLastValidateTime(curTime);
			else if (!conn.isValidatingConnection())
			{
				long idleTimeout = 10000;
				// Example: last validated at t=1000 and idle call at t=11500 gives 10500 > 10000,
				// so a ping is sent; at t=11000 the gap is exactly 10000 and nothing happens.
				if (idleTimeout > 0 && (curTime - lastValidateTime) > idleTimeout)
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(FileChunk.toString(57 * 9, "") + contextStr + Base64.getChars("", 83 + 81));

					// Setting the validating flag stops later idle calls from sending more pings
					// until PingResult clears it or the connection is reset.
					conn.setValidatingConnection(true);

					long writeTime = System.currentTimeMillis();

					// The same writeTime is stored on the connection and given to PingResult; the
					// result compares the two to tell whether a newer validation has replaced this
					// one.
					conn.setLastValidateTime(writeTime);
					conn.ping(new PingResult(conn, writeTime));
				}
			}
		}
		/**
		 * @hidden 
		 */
		public void onSessionOpened(INetConnection conn, IoSession session)
		{
			// Forwards the event to the outer receiver.
			sessionOpened(session);
		}
		/**
		 * @hidden 
		 */
		public void onSessionClosed(INetConnection conn, IoSession session)
		{
			// The outer sessionClosed may start the reconnector when this was the current session.
			sessionClosed(session);
		}
	}

	/**
	 * @hidden 
	 */
	class PingResult implements INetConnectionPingResult
	{
		/**
		 * Snapshot taken when the ping is sent; the byte count and first pending write id stay 0
		 * and -1 when the connection has no session.
		 */
		private long pingTime = 0;
		private long writtenBytes = 0;
		private long firstWriteRequestId = -1;

		/**
		 * @hidden 
		 */
		public PingResult(INetConnection connection, long pingTime)
		{
			this.pingTime = pingTime;
			IoSession session = ((NetConnection)connection).getSession();
			if (session != null)
			{
				writtenBytes = session.getWrittenBytes();
				firstWriteRequestId = session.getFirstWriteRequestId();
			}
		}

		/**
		 * @hidden 
		 */
		public void onResult(INetConnection conn, long pingTime, int connAverageBandwidth, boolean isValidConnection)
		{
			// Decides whether a ping that reports failure really means a dead link by comparing
			// the snapshot with the session's current counters.
			IoSession session = ((NetConnection)conn).getSession();
			long curWrittenBytes = 0;
			long curFirstWriteRequestId = -1;
			
			long lastPingWriteId = ((NetConnection)conn).getLastPingWriteId();			
			
			if (session != null)
			{
				curWrittenBytes = session.getWrittenBytes();
				curFirstWriteRequestId = session.getFirstWriteRequestId();
			}
			
			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.toString(861 / 203, "") + contextStr + Base64.getChars("", 400 / 102) + isValidConnection);
			
			// A failed ping is looked at again only when no earlier ping write id was stored, or
			// the first pending write id has changed since the last ping result.
			if (!isValidConnection && (lastPingWriteId == -1 || lastPingWriteId != curFirstWriteRequestId))
			{
				// Bytes still moving means the link is alive even without a ping reply; for
				// example, 5000 bytes at ping time and 7200 now counts as valid, while 5000 and
				// 5000 does not.
				if (writtenBytes > 0 && curWrittenBytes > 0 && writtenBytes != curWrittenBytes)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(Base64.getChars("", 15 - 57) + conn.getClientId() + Base64.getChars("", 14 - 40) + writtenBytes + "" + curWrittenBytes);
					isValidConnection = true;
				}
				
				// A changed validate time means another validation ran after this ping, so this
				// stale result must not tear down the connection.
				if (this.pingTime != conn.getLastValidateTime())
				{
					WMSLoggerFactory.getLogger(CLASS).debug(Base64.getChars("", 24 - -16) + conn.getClientId() + Base64.getChars("", 827 / 151) + this.pingTime + "" + conn.getLastValidateTime());
					isValidConnection = true;
				}
			}
			
			((NetConnection)conn).setLastPingWriteId(curFirstWriteRequestId);
			
			// The current write id has just been stored for the next comparison. A failed check
			// resets with start index 0, so the reconnect begins again at the first URL. A passed
			// check clears the validating flag and restarts the idle clock.
			if (!isValidConnection)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars("", 34 - 18));
				resetConnection(0);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.toString(-42 - 46, ""));
				conn.setValidatingConnection(false);
				conn.setLastValidateTime(System.currentTimeMillis());			
			}
		}
	}

	/**
	 * @hidden 
	 */
	class HandshakeResult implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver owner = null;
		/**
		 * @hidden 
		 */
		public HandshakeResult(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}
		/**
		 * @hidden 
		 */
		public void onResult(INetConnection conn, RequestFunction function, AMFDataList parameters)
		{
			AMFDataObj serverURLObject = new AMFDataObj();
			// The idle handler is installed only after the handshake, so idle pings start only on
			// a connected link.
			LiveMediaStreamReceiver.this.netConnection.setIdleHandler(LiveMediaStreamReceiver.this.idleHandler);

			String application = null;
			String appInstance = null;
			
			String application2 = "";
			String queryStr = "";
			String connectionUri = null;
			
			// The URL array and index are read under lock because the Reconnector, the watchdog
			// and resetConnection change them.
			synchronized(lock)
			{
				application = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
				appInstance = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();

				// An empty instance name is replaced by a fixed default so the path always has an
				// instance part.
				if (appInstance.length() == 0)
					appInstance = FileChunk.toString(12 + 103, "");
				
				application2 = application;
				
				// The instance is appended to the application path unless removeDefaultAppInstance
				// is set and the instance equals a fixed value; with the property on, only that
				// one instance is left out.
				if (!removeDefaultAppInstance || !Base64.getChars("", 20 - 1).equals(appInstance))
					application2 += ("" + appInstance);

				// The local application's repeater query string, when one is set and not empty, is
				// added to both the connect path and the URI.
				String streamQueryStr = LiveMediaStreamReceiver.this.appInstance.getRepeaterQueryString();
				if (streamQueryStr != null)
				{
					streamQueryStr = streamQueryStr.trim();
					if (streamQueryStr.startsWith(""))
						streamQueryStr = streamQueryStr.substring(1);
					if (streamQueryStr.startsWith(""))
						streamQueryStr = streamQueryStr.substring(1);
					if (streamQueryStr.length() > 0)
						queryStr = "" + streamQueryStr;
				}
								
				// The URI sent to the remote side is made from the current URL entry's domain and
				// port, the path built above and the query.
				connectionUri = Base64.getChars("", 56 - -4) + liveMediaStreamURL[liveMediaStreamURLIndex].getDomain() + "" + liveMediaStreamURL[liveMediaStreamURLIndex].getPort() + "" + application2 + queryStr;
			}
			
			// The connect command object carries the path with query and the built URI under fixed
			// keys, with fixed text, numeric, boolean and empty fields beside them.
			serverURLObject.put(Base64.getChars("", 71 + 52), new AMFDataItem(application2 + queryStr));
			serverURLObject.put(Base64.getChars("", 13 * 43), new AMFDataItem(FileChunk.toString(103 + 109, "")));
			serverURLObject.put(Base64.getChars("", 57 * 45), new AMFDataItem(FileChunk.toString(17 * 53, "")));
			serverURLObject.put(Base64.getChars("", 58 + 86), new AMFDataItem(connectionUri));
			serverURLObject.put(FileChunk.toString(1602 / 229, ""), new AMFDataItem(false));
			serverURLObject.put(FileChunk.toString(3 * 21, ""), new AMFDataItem(3191.0));
			serverURLObject.put(Base64.getChars("", 23 * 49), new AMFDataItem(252.0));
			serverURLObject.put(FileChunk.toString(29 * 25, ""), new AMFDataItem());
			serverURLObject.put(Base64.getChars("", -56 - 39), new AMFDataItem(4096.0));
			serverURLObject.put(Base64.getChars("", 95 - 58), new AMFDataItem(1));

			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars("", -54 - 43) + contextStr + Base64.getChars("", 56 + 45) + application2 + queryStr);
			
			// The reply goes to a new ConnectResult, which carries on the setup.
			conn.callConnect(new ConnectResult(owner), serverURLObject);
		
			WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.toString(3 * 7, ""));
		}
	}

	/**
	 * @hidden 
	 */
	class ConnectResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver owner = null;
		public ConnectResult(LiveMediaStreamReceiver owner)
		{
			super();
			this.owner = owner;
		}
		public void onResult(INetConnection conn, RequestFunction function, AMFDataList parameters)
		{
	
			// The connect reply's info object is taken from parameter index 3. Without it the
			// attempt counts as failed: the next reconnect will start at the following URL and the
			// session is closed.
			AMFDataObj resultObj = getParamObj(parameters, 3);
			if (resultObj == null)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars("", 990 / 217));
				advanceTryConnectStart();
				IoSession session = getLastSession();
				if (session != null)
					session.close();
				return;
			}

			int netConnectionResultCapabilites = 0;
			// Capability flags arrive as a Double and are truncated to int; they stay 0 when the
			// key is absent.
			if (resultObj.containsKey(Base64.getChars("", 49 * 5)))
			{
				netConnectionResultCapabilites = ((Double) resultObj.get(Base64.getChars("", 3 * 31)).getValue()).intValue();
			}
			
			LiveMediaStreamReceiver.this.netConnection.setLiveRepeaterCapabilities(netConnectionResultCapabilites); 
			
			resultObj.getString(FileChunk.toString(53 - -56, ""));
			String resultCode = resultObj.getString(FileChunk.toString(46 - 22, ""));

			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.toString(-1 - 30, "") + contextStr + FileChunk.toString(7 - -16, "") + resultCode);
			
			// Only a reply code equal to a fixed value continues the setup; any other code takes
			// the failure branch below.
			if (resultCode.equals(Base64.getChars("", 481 / 142)))
			{
				// An optional token in the reply is decrypted with TEA using a key from the
				// application properties. A missing key or a failed decryption only logs a
				// warning, and a decrypted value is sent back in a call that expects no result.
				String authToken = resultObj.getString(FileChunk.toString(1101 / 215, ""));
				if (authToken != null)
				{
					String authKey = LiveMediaStreamReceiver.this.appInstance.getProperties().getPropertyStr(FileChunk.toString(25 * 61, ""));
					if (authKey == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars("", 5 * 33));						
					}
					else
					{
						String authValue = null;
						try
						{
							authValue = TEA.decrypt(authToken, authKey);
						}
						catch (Exception e)
						{
						
						}
						
						if (authValue == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.toString(29 * 7, ""));
						}
						else
						{
							WMSLoggerFactory.getLogger(CLASS).info(FileChunk.toString(650 / 105, "") + authValue);
							conn.call(FileChunk.toString(401 / 132, ""), null, new AMFDataItem(authValue));	
						}
					}
				}
				// The client id from the reply is stored on the connection and used in later log
				// lines.
				int clientId = resultObj.getInt(Base64.getChars("", 85 + 113));
				conn.setClientId(clientId);
				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars("", -32 - 24) + contextStr + FileChunk.toString(13 * 43, "") + clientId);

				// The extra stream-type call is made only when the property read in init supplied
				// a value.
				if (setStreamType != null)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(Base64.getChars("", 63 * 61) + setStreamType);
					conn.call(Base64.getChars("", 33 * 13), null, new AMFDataItem(setStreamType));
				}
				
				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars("", 328 / 84) + contextStr + FileChunk.toString(25 * 15, "") + clientId);
				// Requests a stream id from the remote side; StreamCreateResult handles the reply.
				conn.call(Base64.getChars("", 63 * 61), new StreamCreateResult(owner));						
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars("", -23 - 56) + resultCode);
				advanceTryConnectStart();
				IoSession session = getLastSession();
				if (session != null)
					session.close();
			}
		}
	}
	

	/**
	 * @hidden 
	 */
	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver owner = null;
		public StreamCreateResult(LiveMediaStreamReceiver owner)
		{
			super();
			this.owner = owner;
		}
		
		public void onResult(INetConnection conn, RequestFunction function, AMFDataList parameters)
		{
			// The new stream id is at parameter index 3, and the lookup is asked to create the
			// stream if needed; when no stream comes back nothing more happens and no play request
			// is sent.
			int streamId = parameters.getInt(3);
			IMediaStream fcSubscribeStream = conn.getStreams().getStream(conn, streamId, true);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars("", 17 * 19) + contextStr + Base64.getChars("", -52 - -12) + fcSubscribeStream);
			
			if (fcSubscribeStream != null)
			{
				fcSubscribeStream.setNetConnection(conn);
				// Both callbacks are registered before play is called, so the first status events
				// from the source are not missed.
				fcSubscribeStream.registerOnStatus(new StreamOnStatus(owner));
				fcSubscribeStream.registerOnPlayStatus(new StreamOnPlayStatus(owner));

				String streamAlias = null;
				
				synchronized(lock)
				{
					streamAlias = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
				}
				
				// callFCSubscribe comes from the properties read in init; when it is set, an extra
				// call with the stream name goes out before play.
				if (callFCSubscribe)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.toString(382 / 109, ""));
					conn.call(FileChunk.toString(-24 + 99, ""), null, streamAlias);
				}
				
				String liveStreamPacketizer = LiveMediaStreamReceiver.this.mediaCasterStreamItem.getLiveStreamPacketizer();
				String liveStreamRepeater = LiveMediaStreamReceiver.this.mediaCasterStreamItem.getLiveStreamRepeater();
				
				// When the caster item names a packetizer, a call bound to the stream passes the
				// packetizer and repeater names before play.
				if (liveStreamPacketizer != null)
					conn.call(FileChunk.toString(31 * 55, ""), fcSubscribeStream, null, liveStreamPacketizer, liveStreamRepeater);

				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(FileChunk.toString(50 + 115, "") + contextStr + Base64.getChars("", 1278 / 251) + streamAlias);
				// The final call on the stream, carrying the stream name, asks the source to start
				// sending.
				conn.call(Base64.getChars("", 43 * 45), fcSubscribeStream, null, streamAlias);
			}
		}
	}

	/**
	 * @hidden 
	 */
	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver owner = null;
		public StreamOnStatus(LiveMediaStreamReceiver owner)
		{
			super();
			this.owner = owner;
		}
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList parameters)
		{
			// Status events with no info object at index 3 are ignored.
			if (3 < parameters.size())
			{
				AMFDataObj infoObj = parameters.getObject(3);
				String statusCode = infoObj.getString(Base64.getChars("", 831 / 247));
				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(FileChunk.toString(95 + 35, "") + contextStr + Base64.getChars("", 9 * 23) + statusCode);
				// On one fixed status code a publish pending from an earlier cycle is first closed
				// with an unpublish and a timecode reset, so listeners never see two publishes in
				// a row.
				if (statusCode.equals(Base64.getChars("", 3 - -20)))
				{
					if (notifyUnpublish)
					{
						LiveMediaStreamReceiver.this.resetStreamTimecodes();
						owner.getAppInstance().getStreams().notifyPlayUnpublish(owner.getStream());
						notifyUnpublish = false;
					}
				
					long newStreamTimecode = 0;
					
					// initial timecode offset reported by the source
					String streamTimecodeStr = null;
					// An optional timecode offset from the source is parsed as a long; when it is
					// absent, or parsing fails and is logged, the offset stays 0.
					if (infoObj.containsKey(FileChunk.toString(27 * 49, "")))
					{
						try
						{	
							streamTimecodeStr = infoObj.getString(FileChunk.toString(45 + 16, ""));
							if (streamTimecodeStr != null)
							{
								if (streamTimecodeStr.endsWith(""))
									streamTimecodeStr = streamTimecodeStr.substring(0, streamTimecodeStr.length()-1);
								newStreamTimecode = Long.parseLong(streamTimecodeStr);
							}
						
							WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.toString(43 * 39, "") + newStreamTimecode);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars("", 33 * 9) + e.toString());
						}
					}	

					// The offset is stored for getStreamTimecodeOffset and cleared again by
					// resetStream.
					LiveMediaStreamReceiver.this.streamTimecodeOffset = newStreamTimecode;
					
					owner.getAppInstance().getStreams().notifyPlayPublish(owner.getStream());
					// The flag records that a publish is outstanding and must be matched by an
					// unpublish.
					notifyUnpublish = true;
			    }
			    // On a second fixed status code the local stream is unpublished and its timecodes
			    // are reset, and the flag is cleared.
			    if (statusCode.equals(Base64.getChars("", -57 - 43)))
			    {
			    	LiveMediaStreamReceiver.this.resetStreamTimecodes();
					owner.getAppInstance().getStreams().notifyPlayUnpublish(owner.getStream());			    	
			    	
					notifyUnpublish = false;
			    }
				WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.toString(35 - -16, "") + statusCode);				
			}
		}
	}

	/**
	 * @hidden 
	 */
	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver owner = null;
		public StreamOnPlayStatus(LiveMediaStreamReceiver owner)
		{
			super();
			this.owner = owner;
		}

		/**
		 * @hidden 
		 */
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList parameters)
		{
			// Play status events are only read for debug logging; the code is taken from the
			// object at index 1.
			AMFDataObj dataObj = parameters.getObject(1);
			String code = dataObj.getString(Base64.getChars("", 1113 / 231));
			
			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars("", 52 - 22) + contextStr + Base64.getChars("", -8 - 11) + code);
		}
	}

	/**
	 * @hidden 
	 */
	class Reconnector implements Runnable
	{
		private LiveMediaStreamReceiver owner = null;
		
		public Reconnector(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;			
		}
		
		public void run()
		{
			try
			{
				// Clears offsets, stall tracking and the running state, and closes and reopens the
				// local stream before any connect attempt.
				resetStream();

				IApplicationInstance appInstance = getAppInstance();
				IMediaStream stream = getStream();

				// Each run builds a fresh NetConnection with the shared handshake handler and the
				// local stream as target.
				netConnection = new NetConnection(appInstance, appInstance.getVHost().getNextNetConnectionId());
				
				netConnection.setHandshakeResult(handshakeResult);
				netConnection.setTargetStream(stream);
				synchronized (lock)
				{
					// The first URL tried is tryConnectStart wrapped by the list length; for
					// example, a start of 3 with 2 URLs gives index 1.
					liveMediaStreamURLIndex = tryConnectStart;
					liveMediaStreamURLIndex = liveMediaStreamURLIndex % liveMediaStreamURL.length;
					String application = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
					String appInstance2 = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
					String streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
					contextStr = application + "" + appInstance2 + "" + streamName;
				}

				while (true)
				{
					long now = System.currentTimeMillis();
					
					// The delay comes from the inherited reconnect policy and is raised to at
					// least 100 ms, so a zero delay cannot make a busy loop.
					int delayTime = getReconnectDelay(now);
					delayTime = Math.max(delayTime, 100);	//  delay at least 100ms between try connects						
					WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 455 / 128) + delayTime);						
					if (delayTime > 0)
						Thread.sleep(delayTime);
						
					// While the watchdog is running this round is skipped, and the loop sleeps
					// again before touching the connection.
					synchronized(lockReconnector)
					{
						if (isReconnectorWatchdog)
							continue;
					}

					boolean isStreamValid = owner.getMediaCasterStreamItem().isValid();
					now = System.currentTimeMillis();
					
					// Stamps the attempt time and restarts the stream timeout, so the watchdog
					// does not time out a stream that is still connecting.
					setConnectLastAttempt(now);

					resetStreamTimeout();
					
					synchronized(lock)
					{
						// Connecting goes on only while URLs exist, tryConnect is set and the
						// caster item is still valid; otherwise the running flag is cleared and
						// the task ends.
						if (liveMediaStreamURL != null && tryConnect && isStreamValid)
						{
							((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(owner);
							// On success the session is recorded, the running flag is cleared so a
							// later reset can start a new task, and the task returns.
							IoSession session = connectSession();
							if (session != null)
							{
								setConnectLastSuccess(now);
								addSession(session);
								synchronized(lockReconnector)
								{
									isReconnectorRunning = false;
								}
								((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(owner);
								return;
							}
							((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(owner);

							// On failure the index moves round-robin to the next URL; with 3 URLs,
							// index 2 goes back to 0.
							liveMediaStreamURLIndex++;
							liveMediaStreamURLIndex = liveMediaStreamURLIndex % liveMediaStreamURL.length;
							String application = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
							String appInstance2 = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
							String streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
							contextStr = application + "" + appInstance2 + "" + streamName;
						}
						else
						{
							synchronized(lockReconnector)
							{
								isReconnectorRunning = false;
							}
							break;
						}
					}

				}
			}
			catch (Exception e)
			{
				// Any exception ends the task; the running flag is cleared so startReconnector can
				// launch a new one.
				WMSLoggerFactory.getLogger(CLASS).error(FileChunk.toString(35 * 3, "") + e.toString());

				e.printStackTrace();
				synchronized(lockReconnector)
				{
					isReconnectorRunning = false;
				}
			}
		}
	}
	/**
	 * Gates every reconnect: set by connect, cleared by disconnect or an undecodable URL, and
	 * checked by the Reconnector and sessionClosed.
	 */
	protected boolean tryConnect = false;
	/**
	 * Index where the next Reconnector run begins; written by connect, resetConnection and
	 * advanceTryConnectStart.
	 */
	protected int tryConnectStart = 0;
	/**
	 * Guarded by lockReconnector; startReconnector only submits a task when this is false and sets
	 * it first, so a second task is not submitted while one is active.
	 */
	protected boolean isReconnectorRunning = false;
	/**
	 * True while doWatchdog runs; the Reconnector loop skips its attempt while it is set.
	 */
	protected boolean isReconnectorWatchdog = false;
	protected Object lockReconnector = new Object();
	/**
	 * Decoded source URL list; null before connect and after disconnect.
	 */
	protected LiveMediaStreamURL[] liveMediaStreamURL = null;
	/**
	 * Index of the URL entry in use.
	 */
	protected int liveMediaStreamURLIndex = 0;
	/**
	 * Replaced on each Reconnector run.
	 */
	protected NetConnection netConnection = null;
	protected HandshakeResult handshakeResult = new HandshakeResult(this);
	protected IdleHandler idleHandler = new IdleHandler(this);
	protected long streamTimecodeOffset = 0;
	protected boolean notifyUnpublish = false;
	
	protected String setStreamType = null;
	protected boolean callFCSubscribe = false;
	protected boolean removeDefaultAppInstance = false;

	/**
	 * @hidden 
	 */
	protected String contextStr = FileChunk.toString(357 / 58, "");
	
	
	
	public LiveMediaStreamReceiver()
	{
		mediaCasterType = 1; 
		WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.toString(45 * 3, ""));
	}

	/**
	 * @hidden 
	 */
	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String streamName, String streamExt)
	{
		// Properties override the defaults only when present; two keys both set callFCSubscribe,
		// and the second one wins when both are given.
		super.init(mediaCasterStreamItem, mediaCasterItem, appInstance, streamName, streamExt);
		
		WMSProperties props = getProperties();
		if (props != null)
		{
			streamTimeout = props.getPropertyInt(FileChunk.toString(768 / 156, ""), streamTimeout);
			setStreamType = props.getPropertyStr(Base64.getChars("", 104 + 103), setStreamType);
			callFCSubscribe = props.getPropertyBoolean(FileChunk.toString(17 * 51, ""), callFCSubscribe);
			callFCSubscribe = props.getPropertyBoolean(Base64.getChars("", 11 * 43), callFCSubscribe);
			removeDefaultAppInstance = props.getPropertyBoolean(FileChunk.toString(112 + 20, ""), removeDefaultAppInstance);
		}

		MediaStreamMap streams = appInstance.getStreams();
		int streamId = streams.getNextStreamIndex();
		
		// The local stream has no client behind it; it is set up open, not playing and not
		// recording, keeps its append flag and takes the caster's name and extension.
		IMediaStream mediaStream = streams.getStreamClientless(streamId, mediaCasterItem.getStreamType());
		WMSLoggerFactory.getLogger(null).info(null, mediaStream, FileChunk.toString(15 * 21, ""), "", 200, null);

		boolean record = false;
		boolean append = mediaStream.isAppend();

		mediaStream.setOpen(true);
		mediaStream.setPlay(false);
		mediaStream.setRecord(record);
		mediaStream.setAppend(append);
		mediaStream.setName(streamName);
		mediaStream.setExt(streamExt);
		mediaStream.setQueryStr("");
		mediaStream.initLiveStreamRepeating(mediaCasterStreamItem.getLiveStreamPacketizer(), mediaCasterStreamItem.getLiveStreamRepeater());

		setStream(mediaStream);

		WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.toString(60 - 52, "") + streamName + FileChunk.toString(653 / 98, "") + mediaStream.getName());

		// Names starting with any of four fixed prefixes only log a warning; the stream is still
		// published and connected.
		String strmLowName = streamName.toLowerCase();
		if (strmLowName.startsWith(Base64.getChars("", 37 * 59)) 
				|| strmLowName.startsWith(FileChunk.toString(1023 / 241, "")) 
				|| strmLowName.startsWith(FileChunk.toString(114 - 29, ""))
				|| strmLowName.startsWith(FileChunk.toString(96 + 64, "")))
		{
			WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.toString(70 + 87, "") + streamName + Base64.getChars("", 31 * 51));
		}
		
		// Publish is announced locally before the remote connect starts, so the stream exists for
		// players while the source is still connecting.
		mediaStream.notifyActionPublish(streamName, record, append);

		// connect
		MediaCasterStreamId mediaCasterDef = MediaCasterItem.parseIdString(mediaCasterItem.idStringToName(streamName));
		// Only the name part of the parsed caster id is passed on as the URL path.
		connect(mediaCasterDef.getName());
	}

	private final void advanceTryConnectStart()
	{
		synchronized (lock)
		{
			// Example: with 2 URLs and current index 1, the next attempt starts at (1+1)%2 = 0.
			int nextURLIndex = liveMediaStreamURLIndex + 1;
			tryConnectStart = nextURLIndex % liveMediaStreamURL.length;
		}
	}
	
	public boolean connect(String urlPath)
	{
		boolean result = false;
		// The alias is resolved before decoding, so stream aliases can map to full source URLs.
		String decodedURLPath = ((ApplicationInstance)appInstance).internalResolveStreamAlias(urlPath, this);
		
		synchronized (lock)
		{		
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(decodedURLPath);
			// A decodable list arms tryConnect, sets the start index to 0 and launches the
			// reconnector while still holding lock, keeping the lock then lockReconnector order.
			// An undecodable path disarms reconnecting and returns false.
			if (liveMediaStreamURL != null)
			{
				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.toString(57 * 59, "") + decodedURLPath + ""+ liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());

				tryConnect = true;
				tryConnectStart = 0;
				
				result = true;
				startReconnector();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars("", -44 + 116));
				tryConnect = false;
			}
		}
		
		return result;	
	}

	public void resolveURL()
	{
		// Re-decodes the URL list from the current caster id; tryConnect and the index are left as
		// they are.
		MediaCasterStreamId parsedItem = MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(mediaCasterId));
		
		String streamName = parsedItem.getName();
		String decodedURLPath = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName, this);
		
		synchronized (lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(decodedURLPath);
		}
	}
	
	
	private final void startReconnector()
	{
		boolean isStart = false;
		// Check-and-set under lockReconnector; the task is submitted outside it.
		synchronized(lockReconnector)
		{
			if (!isReconnectorRunning)
			{
				isReconnectorRunning = true;
				isStart = true;
			}
		}
		
		if (isStart)
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
	}
	
	private final IoSession connectSession()
	{
		WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.toString(37 * 33, "") +liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
		
		if (liveMediaStreamURL == null)
			return null;

		// The connect timeout comes from the caster definition.
		int connectionTimeout = getMediaCasterDef().getConnectionTimeout();
		
		IoSession session = null;
		String domain = null;
		int port = -1;
		try
		{
			synchronized (lock)
			{			
				domain = liveMediaStreamURL[liveMediaStreamURLIndex].getDomain();
				port = liveMediaStreamURL[liveMediaStreamURLIndex].getPort();
				// The connect runs under lock so the index and the connection cannot change in
				// between; an exception is logged and gives a null session, which the Reconnector
				// counts as a failure.
				netConnection.connect(domain, port, connectionTimeout, new HandshakeResult(this));
				session = netConnection.getSession();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars("", 12 + 28) +domain+""+port+Base64.getChars("", 68 - 55) + e.toString());
		}
		
		return session;
	}

	public void resetConnection(int start)
	{
		synchronized (lock)
		{
			// start picks the URL for the next attempt: PingResult and forceReset pass 0, and the
			// watchdog passes the next index.
			tryConnectStart = start;
			IoSession session = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(FileChunk.toString(124 + 100, "") + session);
			if (session != null)
			{
				removeSession(session);
				session.close();
			}
			// Timecodes are reset and players are told of an unpublish before a new connection
			// starts.
			resetStreamTimecodes();
			getAppInstance().getStreams().notifyPlayUnpublish(getStream());			
			// No new connection is started after disconnect has cleared tryConnect.
			if (tryConnect)
			{
				startReconnector();
			}
		}
	}

	@Override
	public void forceReset()
	{
		resetConnection(0);
	}

	public void resetStreamTimecodes()
	{
		IMediaStream targetStream = getStream();
		if (targetStream != null)
		{
			if (targetStream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.toString(26 - 40, ""));
				((IMediaStreamTimecodeControl)targetStream).resetTimecodes();
			}
			else
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars("", 107 + 121));
		}
	}

	public void resetStream()
	{
		IMediaStream targetStream = getStream();

		// Clears all per-connection tracking so a new connection starts with no offset, no stall
		// timer and no sequence history.
		this.streamTimecodeOffset = 0;
		
		notifyUnpublish = false;
		this.streamMissingTime = -1;
		this.streamLastSeq = -1;
		this.setStreamRunning(false);
		
		if (targetStream != null)
		{
			// close and re-open the stream
			synchronized (targetStream)
			{
				// Closing and reopening under the stream's monitor keeps the same stream object
				// while dropping its buffered state.
				targetStream.close();
				targetStream.setOpen(true);
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.getChars("", -2 + 9) + targetStream.getName());
			}
		}
	}

	public void disconnect()
	{
		synchronized (lock)
		{
			IoSession session = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars("", 731 / 224) + session);
			// Clearing the URLs and tryConnect first stops both sessionClosed and the Reconnector
			// loop from reconnecting.
			liveMediaStreamURL = null;
			tryConnect = false;
			if (session != null)
			{
				removeSession(session);
				session.close();
			}


			IMediaStream targetStream = getStream();
	
			if (targetStream != null)
			{
				MediaStreamMap streams = getAppInstance().getStreams();
	
				int streamId = getStream().getSrc();			
	
				// disconnect from stream
				try
				{
					// The stream goes through publish and stop-publishing so the unpublish is
					// announced; any failure is logged and removal still goes ahead.
					targetStream.close();
					targetStream.publish();
					targetStream.stopPublishing();
					targetStream.notifyActionUnPublish(targetStream.getName(), targetStream.isRecord(), targetStream.isAppend());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(FileChunk.toString(11 + 17, "") + e.toString());
				}
				
				// The stream is removed by its source id and dropped, so getStream returns null
				// afterwards.
				streams.removeStream(streamId);
				setStream(null);
			}
		}
	}

	/**
	 * Players are not tracked by this caster.
	 */
	public void registerPlayer(IMediaStreamPlay player)
	{
		// do nothing
	}
	public void unregisterPlayer(IMediaStreamPlay player)
	{
		// do nothing
	}
	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.toString(27 * 49, ""));
	}
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars("", 78 + 11));
		synchronized (lock)
		{
			// Only the loss of the current session triggers a reconnect, so closing an older,
			// already replaced session does not start a second task.
			boolean isCurrentSession = isCurrentSession(session);
			removeSession(session);

			WMSLoggerFactory.getLogger(CLASS).info(FileChunk.toString(9 + 84, "") + isCurrentSession + Base64.getChars("", 11 + 75) + tryConnect);

			if (isCurrentSession && tryConnect)
				startReconnector();
		}

	}
	public void shutdown(boolean delete)
	{
		// Shutdown is a full disconnect.
		WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars("", 59 * 27) + liveMediaStreamURL);
		disconnect();
	}
	public long getStreamTimecodeOffset()
	{
		return streamTimecodeOffset;
	}
	public NetConnection getNetConnection()
	{
		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.toString(110 + 113, ""));
		NetConnection result = null;
		// Read under lock because the Reconnector replaces the connection.
		synchronized (lock)
		{
			result = netConnection;
		}
		return result;
	}

	/**
	 * @return true if connecting to the source is wanted
	 */
	public boolean isTryConnect()
	{
		return tryConnect;
	}
	/**
	 * @param tryConnect set to true to try to connect
	 */
	public void setTryConnect(boolean tryConnect)
	{
		this.tryConnect = tryConnect;
	}
	/**
	 * @return return the URL entry index to try to connect from
	 */
	public int getTryConnectStart()
	{
		return tryConnectStart;
	}
	/**
	 * @param tryConnectStart set the URL entry index to try to connect from
	 */
	public void setTryConnectStart(int tryConnectStart)
	{
		this.tryConnectStart = tryConnectStart;
	}
	/**
	 * @return true if the reconnector thread is running
	 */
	public boolean isReconnectorRunning()
	{
		boolean result = false;
		synchronized(lockReconnector)
		{
			result = isReconnectorRunning;
		}
		return result;
	}
	/**
	 * @return return the current URL entry index
	 */
	public int getLiveMediaStreamURLIndex()
	{
		return liveMediaStreamURLIndex;
	}
	/**
	 * @param liveMediaStreamURLIndex set the current URL entry index
	 */
	public void setLiveMediaStreamURLIndex(int liveMediaStreamURLIndex)
	{
		this.liveMediaStreamURLIndex = liveMediaStreamURLIndex;
	}
	/**
	 * @return return the stream type used when connecting to the source URL
	 */
	public String getSetStreamType()
	{
		return setStreamType;
	}
	/**
	 * @param setStreamType set the stream type used when connecting to the source URL
	 */
	public void setSetStreamType(String setStreamType)
	{
		this.setStreamType = setStreamType;
	}
	/**
	 * @return true if the stream is sending packets and has not timed out
	 */
	@Override
	public boolean isStreamIsRunning() {
		return streamIsRunning;
	}
	/**
	 * @param streamIsRunning set to true if the stream is sending packets and has not timed out
	 */
	@Override
	public void setStreamIsRunning(boolean streamIsRunning) {
		this.streamIsRunning = streamIsRunning;
	}	
	/**
	 * @param streamTimecodeOffset set the incoming stream timecode offset 
	 */
	public void setStreamTimecodeOffset(long streamTimecodeOffset) {
		this.streamTimecodeOffset = streamTimecodeOffset;
	}	
	/**
	 * @return the time in ms of the last connection validation, or -2 without a connection
	 */
	public long getNetConnectionLastValidateTime()
	{
		long result = -2;
		// A local copy keeps the null check and the read on the same object while the field may be
		// replaced; -2 means no connection.
		NetConnection netConnection = this.netConnection;
		
		if (netConnection != null)
			result = netConnection.getLastValidateTime();
		
		return result;		
	}
	/**
	 * @return the time in ms of the last idle ping, or -2 without a connection
	 */
	public long getNetConnectionLastIdlePingTime()
	{
		// Same local copy as above; -2 means no connection.
		long result = -2;
		NetConnection netConnection = this.netConnection;
		
		if (netConnection != null)
			result = netConnection.getLastIdlePingTime();
		
		return result;
	}

	/**
	 * @hidden 
	 */
	@Override
	public boolean doWatchdog()
	{
		// The check is skipped while a Reconnector is active; otherwise the watchdog flag makes
		// the Reconnector loop skip its attempts until the flag is cleared below.
		synchronized(lockReconnector)
		{
			if (isReconnectorRunning)
				return false;
			isReconnectorWatchdog = true;
		}
		
		boolean result = false;
		
		try{
			result = doWatchdogInternal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars("", 592 / 131) + e.toString());				
		}	

		// Cleared even after an exception, so the Reconnector is not blocked.
		synchronized(lockReconnector)
		{
			isReconnectorWatchdog = false;
		}
		
		return result;
	}
	
	/**
	 * @hidden 
	 */
	public boolean doWatchdogInternal()
	{
		// add the connection's IO counters to the application's
		try
		{
			// Adds the connection's IO counters to the application's counter on each watchdog
			// pass.
			synchronized (lock)
			{
				if (getStream() != null && netConnection != null)
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						IOPerformanceCounter perfCounter = appInstance.getIOPerformanceCounter();
						netConnection.addIOPerformance(perfCounter);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars("", 822 / 144) + e.toString());		
		}

		if (validateMediaCaster())
		{
			boolean isTimeout = false;
			int timeoutReason = 0;
			long nowTime = System.currentTimeMillis();
			
			// Reason codes record how far the check got: 1 for no configured timeout, 3 for no URL
			// list, 2 for no session, 4 for no stream, 100 for a progress check and 101 for a
			// stall.
			if (streamTimeout <= 0)
			{
				timeoutReason = 1;
			}
			else
			{
				synchronized (lock)
				{
					if (liveMediaStreamURL == null)
					{
						timeoutReason = 3;
					}
					else
					{					
						IoSession session = getLastSession();
	
						if (session == null)
						{
							timeoutReason = 2;
						}
						else
						{
							IMediaStream targetStream = getStream();
							if (targetStream == null)
							{
								timeoutReason = 4;
								
							}
							else
							{
								timeoutReason = 100;
								boolean streamIsPlaying = true;
								// With a repeater, progress is read from the packetizer's last
								// repeater sequence; without a packetizer name the stream counts
								// as playing.
								if (targetStream.getLiveStreamRepeater() != null)
								{
									String liveStreamPacketizerName = targetStream.getLiveStreamPacketizer();
									if (liveStreamPacketizerName != null)
									{
										String streamName = targetStream.getName();
										if (streamName != null)
										{										
											MediaCasterStreamId mcId = MediaCasterItem.parseIdString(streamName);
											String streamFile = mcId.getName();
											// Names that contain a fixed marker are decoded back
											// to the plain stream name, which is used for the
											// packetizer lookup.
											if (streamFile.indexOf(Base64.getChars("", -55 - -18)) >= 0)
											{
												String streamFile2 = LiveMediaStreamURL.decodeURLToStreamName(streamFile);
												if (streamFile2 != null)
													streamFile = streamFile2;
											}	
	
											ILiveStreamPacketizer liveStreamPacketizer = targetStream.getStreams().getLiveStreamPacketizer(streamFile, liveStreamPacketizerName, false);
											if (liveStreamPacketizer == null)
											{
												streamIsPlaying = false;
											}
											else
											{
												long streamLastSeq = liveStreamPacketizer.getRepeaterLastSeqence();
												
												// A sequence equal to the one seen on the previous
												// pass means nothing arrived in between.
												if (streamLastSeq != this.streamLastSeq)
													this.streamLastSeq = streamLastSeq;
												else
													streamIsPlaying = false;
											}									
										}
									}
								}
								else
								{
									// Without a repeater, progress is the sequence of the newest
									// play packet, and an empty packet list counts as stalled.
									List<AMFPacket> packets = targetStream.getPlayPackets();
									if (packets.size() == 0)
									{
										streamIsPlaying = false;
									}
									else
									{
										AMFPacket amfPacket = packets.get(packets.size()-1);
										long streamLastSeq = amfPacket.getSeq();
										if (streamLastSeq != this.streamLastSeq)
											this.streamLastSeq = streamLastSeq;
										else
											streamIsPlaying = false;
									}
								}
								
								if (!streamIsPlaying)
								{	
									timeoutReason = 101;
									
									// Example: with streamTimeout 12000 and a stall first seen at
									// t=0, passes at 5000 and 10000 wait and the pass at 15000
									// times out; any progress resets the stall time to -1.
									if (this.streamMissingTime == -1)
										this.streamMissingTime = nowTime;
									else if (nowTime - this.streamMissingTime > streamTimeout)
										isTimeout = true;
								}
								else
									this.streamMissingTime = -1;
								
								if (isTimeout)
								{
									setStreamRunning(false);
									// resetMediaCaster decides whether a reset is allowed; if so,
									// the reset time is recorded and the reconnect starts at the
									// next URL, so with 2 URLs index 0 moves to 1.
									if (liveMediaStreamURL.length > 0 && resetMediaCaster())
									{
										setStreamTimeoutLastReset(nowTime);
										
										int nextURLIndex = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;				
										WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars("", 476 / 120));
										resetConnection(nextURLIndex);									
									}
								}
								else if (streamIsPlaying)
									setStreamRunning(true);	
							}
						}
					}
				}
			}		
	
			// set the timeout information
			setStreamTimeoutReason(timeoutReason);
			// The reason and time are recorded on every pass that validateMediaCaster accepts.
			setStreamTimeoutLastTime(nowTime);			
		}

		// Every path returns false.
		return false;
	}




}
