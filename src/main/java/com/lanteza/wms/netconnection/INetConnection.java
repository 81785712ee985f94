/*
 * Defines the contract of an outgoing server connection. It covers the connection's ids,
 * application instance and streams; calls and pings with their pending results; idle and
 * validation bookkeeping; and the read state kept between reads, namely the bytes of incomplete
 * input, the receive chunk size and partially received functions. NetConnection implements it, and
 * NetConnectionAdapter drives it on each read.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;
import java.util.Map;

/**
 * An outgoing RTMP connection of the server to another server.
 */
public interface INetConnection
{
	public int getNetConnectionId();

	public int getClientId();

	public void setClientId(int clientId);

	public IApplicationInstance getAppInstance();

	public MediaStreamMap getStreams();

	public String getStreamType();

	public int getObjectEncoding();

	/**
	 * In NetConnection both call forms only queue a command in getRespFunctions(); nothing is sent
	 * until the adapter next writes pending output.
	 */
	public void call(String method, INetConnectionCallResult callResult, Object... params);

	public void call(String method, IMediaStream stream, INetConnectionCallResult callResult, Object... params);

	public void callConnect(INetConnectionCallResult callResult, AMFDataObj connectObj);

	public NetConnectionCallResults getCallResults();

	public void handleCallback(RequestFunction function);

	/**
	 * Returns the ping id, which handlePingResult later matches.
	 */
	public int ping(INetConnectionPingResult pingResult);

	public void handlePingResult(int pingId, boolean success);

	public void checkPingTimeout();

	public void checkLastIdlePing();

	public void doIdle();

	public int getIdleFrequency();

	public INetConnectionIdle getIdleHandler();

	public long getLastValidateTime();

	public void setLastValidateTime(long lastValidateTime);

	public boolean isValidatingConnection();

	public void setValidatingConnection(boolean validatingConnection);

	public ResponseFunctions getRespFunctions();

	public List getReqAMFObjs();

	public int getReceiveChunkSize();

	public void setReceiveChunkSize(int receiveChunkSize);

	public byte[] getLeftOverData();

	/**
	 * Keeps a copy of the given range until the next read, when it goes in front of the new bytes.
	 */
	public void setLeftOverData(byte[] data, int offset, int length);

	public void clearLeftOverData();

	public Map getPartialFunctions();

	public void addPartialFunction(Integer wmsNumber, RequestFunction function);

	public void clearPartialFunctions();

	public void registerStream(IMediaStream stream);

	public void unregisterStream(IMediaStream stream);

	public void close();
}
