/*
 * Holds the state of one outgoing RTMP connection and queues what it sends. connect opens the
 * session through the virtual host; NetConnectionAdapter then runs the handshake with the state
 * and callback kept here and feeds incoming data through the chunk size, left-over bytes and
 * partial functions stored here. call, callConnect and ping only append to respFunctions, which
 * the adapter writes out on its next pass, while call and ping results are held by id until
 * answered. Ping ids and ping timeouts share one clock: milliseconds since this object was
 * created.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * An outgoing RTMP connection of the server to another server: the session, the handshake state, the chunk
 * streams being read, the queued messages and the results of calls and pings.
 */
public class NetConnection implements INetConnection
{
	public static final int HANDSHAKE_NONE = 0;
	public static final int HANDSHAKE_SENT = 1;
	public static final int HANDSHAKE_DONE = 2;

	private IApplicationInstance appInstance = null;
	private int netConnectionId = 0;
	/**
	 * Stays -1 until setClientId assigns a value.
	 */
	private int clientId = -1;
	private IoSession session = null;
	/**
	 * Moves from HANDSHAKE_NONE to HANDSHAKE_SENT when C0 and C1 go out, and to HANDSHAKE_DONE
	 * once S0, S1 and S2 have arrived; the adapter treats input as handshake bytes only while the
	 * state is SENT.
	 */
	private int handshake = HANDSHAKE_NONE;
	private INetConnectionCallResult handshakeResult = null;
	private INetConnectionIdle idleHandler = null;
	private IMediaStream targetStream = null;
	private int liveRepeaterCapabilities = 0;
	private int objectEncoding = 0;
	private String streamType = null;
	private NetConnectionCallResults callResults = new NetConnectionCallResults();
	private NetConnectionPingResult pingResults = new NetConnectionPingResult();
	private ResponseFunctions respFunctions = new ResponseFunctions();
	private List reqAMFObjs = new ArrayList();
	private Map partialFunctions = new HashMap();
	/**
	 * Streams registered on this connection, kept without duplicates and guarded by locking the
	 * list itself; getStreams returns the application's map, not this list.
	 */
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();
	/**
	 * RTMP's default chunk size in both directions; the send size has no setter here, so output
	 * always uses 128-byte chunks.
	 */
	private int receiveChunkSize = 128;
	private int sendChunkSize = 128;
	/**
	 * Bytes of an incomplete read kept for the next one; null when there are none.
	 */
	private byte[] leftOverData = null;
	private boolean validatingConnection = false;
	private long lastValidateTime = 0;
	private long lastIdlePingTime = 0;
	private long lastPingWriteId = -1;
	/**
	 * Set when the object is built, not when connect runs, and used as the zero point of ping ids
	 * and ping timeouts.
	 */
	private long connectTime = System.currentTimeMillis();
	private IOPerformanceCounter totalIOPerformance = new IOPerformanceCounter();
	/**
	 * The snapshot of totalIOPerformance taken by the last addIOPerformance call; null before the
	 * first call.
	 */
	private IOPerformanceCounter totalIOPerformanceMark = null;
	private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();

	public NetConnection(IApplicationInstance appInstance, int netConnectionId)
	{
		this.appInstance = appInstance;
		this.netConnectionId = netConnectionId;
	}

	/**
	 * Opens the session; handshakeResult is called once the handshake is through.
	 */
	public IoSession connect(String host, int port, int timeout, INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
		// Reset before opening, so a reused object starts the handshake anew; the callback is
		// stored first so that it is in place when the adapter finishes the handshake.
		this.handshake = HANDSHAKE_NONE;
		this.session = ((VHost)this.appInstance.getVHost()).getNetConnectionConnection().connect(this, host, port, timeout);
		return this.session;
	}

	public IoSession getSession()
	{
		return this.session;
	}

	public int getHandshake()
	{
		return this.handshake;
	}

	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	public INetConnectionCallResult getHandshakeResult()
	{
		return this.handshakeResult;
	}

	public void setHandshakeResult(INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
	}

	public int getNetConnectionId()
	{
		return this.netConnectionId;
	}

	public int getClientId()
	{
		return this.clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public IApplicationInstance getAppInstance()
	{
		return this.appInstance;
	}

	public MediaStreamMap getStreams()
	{
		return this.appInstance.getStreams();
	}

	public String getStreamType()
	{
		return this.streamType;
	}

	public int getObjectEncoding()
	{
		return this.objectEncoding;
	}

	public IMediaStream getTargetStream()
	{
		return this.targetStream;
	}

	public void setTargetStream(IMediaStream targetStream)
	{
		this.targetStream = targetStream;
	}

	public int getLiveRepeaterCapabilities()
	{
		return this.liveRepeaterCapabilities;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public void call(String method, INetConnectionCallResult callResult, Object... params)
	{
		call(method, (IMediaStream)null, callResult, params);
	}

	/**
	 * A command sent on a stream (stream null: on the connection).
	 */
	public void call(String method, IMediaStream stream, INetConnectionCallResult callResult, Object... params)
	{
		// A call with no result callback goes out with id 0, and nothing is registered for its
		// answer.
		double callId = 0;
		if (callResult != null)
			callId = this.callResults.add(callResult);

		ResponseFunction function = new ResponseFunction(this);
		function.createDefaultMessage(method, callId);
		if (stream != null)
			function.setSrc(stream.getSrc());
		// Each parameter is converted to AMF and appended to the body in order; a null conversion
		// leaves the message as createDefaultMessage built it.
		AMFData[] amfParams = AMFUtils.convertParams(params);
		if (amfParams != null)
		{
			for (int i = 0; i < amfParams.length; i++)
				function.addBody(amfParams[i]);
		}
		// Only queued here; it is written when the adapter next finds pending response functions.
		this.respFunctions.add(function);
	}

	/**
	 * The connect command with its connection object in place of the null command object. The program names its
	 * commands with hidden strings and this one's name is nowhere in it, so the command goes out without a name.
	 */
	public void callConnect(INetConnectionCallResult callResult, AMFDataObj connectObj)
	{
		// Unlike call, this method registers the result whatever callResult is.
		double callId = this.callResults.add(callResult);
		ResponseFunction function = new ResponseFunction(this);
		function.createDefaultMessage("", callId);
		function.setBody(2, connectObj);
		this.respFunctions.add(function);
	}

	public NetConnectionCallResults getCallResults()
	{
		return this.callResults;
	}

	/**
	 * A command of the other server for this connection; calls on streams go to the streams.
	 */
	public void handleCallback(RequestFunction function)
	{
		// With no target stream, the command is dropped.
		if (this.targetStream != null)
			this.targetStream.handleCallback(function);
	}

	public int ping(INetConnectionPingResult pingResult)
	{
		// Ping ids are milliseconds since the object was created, cut to 32 bits: an object
		// created 5000 ms ago gives id 5000, or 5001 if 5000 is still pending.
		long timeOffset = System.currentTimeMillis() - this.connectTime;
		int pingId = (int)(timeOffset & 0xFFFFFFFFL);
		// Steps forward while a pending ping holds the id, so ids stay unique among open pings.
		while (this.pingResults.exists(pingId))
		{
			timeOffset++;
			pingId = (int)(timeOffset & 0xFFFFFFFFL);
		}
		// ping request: user control message, event 6, with the ping id
		byte[] ping = {0x02, 0, 0, 0, 0, 0, 0x06, 0x04, 0, 0, 0, 0, 0, 0x06,
			(byte)(pingId >> 24), (byte)(pingId >> 16), (byte)(pingId >> 8), (byte)pingId};
		ResponseFunction function = new ResponseFunction(this);
		function.addBytes(ping);
		this.respFunctions.add(function);
		// Registered with the possibly bumped offset as its start time, so timeouts are measured
		// on the same clock that checkPingTimeout uses.
		this.pingResults.add(timeOffset, pingId, pingResult);
		return pingId;
	}

	public void handlePingResult(int pingId, boolean success)
	{
		this.pingResults.handleResult(this, pingId, success);
	}

	public void checkPingTimeout()
	{
		// Passes the current offset from connectTime, the same clock the ping start times use.
		this.pingResults.checkPingTimeout(this, System.currentTimeMillis() - this.connectTime);
	}

	/**
	 * Notes the time of the last idle round; the pings themselves are sent by the idle handler.
	 */
	public void checkLastIdlePing()
	{
		this.lastIdlePingTime = System.currentTimeMillis();
	}

	public long getLastIdlePingTime()
	{
		return this.lastIdlePingTime;
	}

	public void doIdle()
	{
		checkLastIdlePing();
		checkPingTimeout();
	}

	public int getIdleFrequency()
	{
		// Idle rounds follow the virtual host's client idle frequency.
		return this.appInstance.getVHost().getClientIdleFrequency();
	}

	public INetConnectionIdle getIdleHandler()
	{
		return this.idleHandler;
	}

	public void setIdleHandler(INetConnectionIdle idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public long getLastValidateTime()
	{
		return this.lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection()
	{
		return this.validatingConnection;
	}

	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public long getLastPingWriteId()
	{
		return this.lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	public ResponseFunctions getRespFunctions()
	{
		return this.respFunctions;
	}

	public List getReqAMFObjs()
	{
		return this.reqAMFObjs;
	}

	public int getReceiveChunkSize()
	{
		return this.receiveChunkSize;
	}

	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize()
	{
		return this.sendChunkSize;
	}

	public byte[] getLeftOverData()
	{
		return this.leftOverData;
	}

	public void setLeftOverData(byte[] data, int offset, int length)
	{
		// Copies the range, so the caller may reuse its buffer; a length of 0 stores an empty
		// array rather than null.
		this.leftOverData = new byte[length];
		System.arraycopy(data, offset, this.leftOverData, 0, length);
	}

	public void clearLeftOverData()
	{
		this.leftOverData = null;
	}

	public Map getPartialFunctions()
	{
		return this.partialFunctions;
	}

	public void addPartialFunction(Integer wmsNumber, RequestFunction function)
	{
		this.partialFunctions.put(wmsNumber, function);
	}

	public void clearPartialFunctions()
	{
		this.partialFunctions.clear();
	}

	public void registerStream(IMediaStream stream)
	{
		synchronized (this.streams)
		{
			// Adding a stream twice keeps one entry; the check and the add share the lock, so two
			// threads cannot both add the same stream.
			if (!this.streams.contains(stream))
				this.streams.add(stream);
		}
	}

	public void unregisterStream(IMediaStream stream)
	{
		synchronized (this.streams)
		{
			this.streams.remove(stream);
		}
	}

	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformanceCounter)
	{
		// Snapshots the running totals, credits the given counter with what changed since the
		// previous snapshot (null on the first call), then keeps this snapshot as the next
		// baseline; returns the live totals.
		IOPerformanceCounter performanceMark = this.totalIOPerformance.clone();
		ioPerformanceCounter.addDifference(performanceMark, this.totalIOPerformanceMark);
		this.totalIOPerformanceMark = performanceMark;
		return this.totalIOPerformance;
	}

	public long incrementTotalInBytes(long bytes)
	{
		return this.totalIOPerformance.incrementMessagesIn(bytes);
	}

	public long incrementTotalOutBytes(long bytes)
	{
		return this.totalIOPerformance.incrementMessagesOut(bytes);
	}

	public long incrementMediaInBytes(long bytes)
	{
		return this.mediaIOPerformance.incrementMessagesIn(bytes);
	}

	public void close()
	{
		// Read once into a local; before connect has run the session is null and nothing happens.
		IoSession ioSession = this.session;
		if (ioSession != null)
			ioSession.close();
	}
}
