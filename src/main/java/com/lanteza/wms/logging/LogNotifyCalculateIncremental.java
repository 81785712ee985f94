/*
 * Turns running byte and duration totals, held as global log values, into increments since the
 * previous log call. For one event type the totals are tracked per client, keyed by client IP and
 * id. For another they are tracked per stream, keyed by app instance, client id and stream source.
 * Each call first removes the previous increment values, then compares the current totals with the
 * last ones stored in a HashMap. It puts the differences back as global values and drops the map
 * entry when the status matches a fixed value.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

public class LogNotifyCalculateIncremental implements ILogNotify
{
	public static final String FD_cs_bytes_inc = "";
	public static final String FD_sc_bytes_inc = "";
	public static final String FD_cs_stream_bytes_inc = "";
	public static final String FD_sc_stream_bytes_inc = "";
	public static final String FD_x_duration_inc = "";	
	
	/**
	 * Last totals per client key; an entry is removed only when its closing status is logged.
	 */
	Map<String,ClientLogInfo> clientInfos = new HashMap<String,ClientLogInfo>();
	Map<String,StreamLogInfo> streamInfos = new HashMap<String,StreamLogInfo>();
	
	/**
	 * Each setter returns the rise since the stored total and then stores the new total. A drop
	 * returns 0: going from 500 to 200 gives 0 and stores 200, so a next total of 260 gives 60.
	 */
	class ClientLogInfo
	{
		long lastCSBytes = 0;
		long lastSCBytes = 0;
		double lastDuration = 0;
		
		public ClientLogInfo(long lastCSBytes,long lastSCBytes,double lastDuration)
		{
			this.lastCSBytes = lastCSBytes;
			this.lastSCBytes = lastSCBytes;
			this.lastDuration = lastDuration;
		}
		
		public long setCSBytes(long newBytes)
		{
			long diff = newBytes - this.lastCSBytes;
			this.lastCSBytes = newBytes;
			if (diff < 0)
				diff = 0;
			return diff;
		}

		public long setSCBytes(long newBytes)
		{
			long diff = newBytes - this.lastSCBytes;
			this.lastSCBytes = newBytes;
			if (diff < 0)
				diff = 0;
			return diff;
		}


		public double setDuration(double newDuration)
		{
			double diff = newDuration - this.lastDuration;
			this.lastDuration = newDuration;
			if (diff < 0)
				diff = 0;
			// Rounds to three decimals, so 1.23456 becomes 1.235.
			return Math.round(diff*1000.0)/1000.0;
		}
	}
	
	/**
	 * Per-stream counterpart of ClientLogInfo, with the same clamping and rounding.
	 */
	class StreamLogInfo
	{
		long lastStreamCSBytes = 0;
		long lastStreamSCBytes = 0;
		double lastStreamDuration = 0;
		
		public StreamLogInfo(long lastStreamCSBytes,long lastStreamSCBytes,double lastStreamDuration)
		{
			this.lastStreamCSBytes = lastStreamCSBytes;
			this.lastStreamSCBytes = lastStreamSCBytes;
			this.lastStreamDuration = lastStreamDuration;
		}
		
		public long setStreamCSBytes(long newBytes)
		{
			long diff = newBytes - this.lastStreamCSBytes;
			this.lastStreamCSBytes = newBytes;
			if (diff < 0)
				diff = 0;
			return diff;
		}

		public long setStreamSCBytes(long newBytes)
		{
			long diff = newBytes - this.lastStreamSCBytes;
			this.lastStreamSCBytes = newBytes;
			if (diff < 0)
				diff = 0;
			return diff;
		}

		public double setDuration(double newDuration)
		{
			double diff = newDuration - this.lastStreamDuration;
			this.lastStreamDuration = newDuration;
			if (diff < 0)
				diff = 0;
			return Math.round((diff)*1000.0)/1000.0;
		}
	}
	
	public void onLog(Level level, String category, IMediaStream stream,String event, String status, int duration,String message) 
	{	
		// Any exception, such as a missing value failing a cast or unboxing, ends the call
		// silently. The removals above stay done, so no increment values are left set.
		try
		{
			// remove our temp log values
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(54 - -49, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 68 - 17));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(81 - 35, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(5 + 41, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 34 - -41));
					
			if (event.equals(FileChunk.toString(-18 + 30, "")))
			{
				String clientIp = (String)WMSLoggerFactory.getGlobalLogValue(FileChunk.toString(63 * 49, ""));
				// A missing client id throws here, so no increments are computed for that call.
				String clientId = ((Integer)WMSLoggerFactory.getGlobalLogValue(Base64.getChars("", 608 / 136))).toString();
				String client = clientIp + "" + clientId;
					
				long cs_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.getChars("", 118 - 69));
				long sc_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(FileChunk.toString(505 / 127, ""));
				double x_duration = (Double)WMSLoggerFactory.getGlobalLogValue(FileChunk.toString(1075 / 157, ""));
				
				ClientLogInfo clogInfo = clientInfos.get(client);
				long last_cs_bytes_inc = 0;
				long last_sc_bytes_inc = 0;
				double last_duration_inc = 0;
				
				// The first report for a key stores the totals as a baseline and reports zero.
				// Totals of 1000 and then 1500 bytes report 0 and then 500.
				if (clogInfo == null)
				{
					clogInfo = new ClientLogInfo(cs_bytes, sc_bytes, x_duration);
					clientInfos.put(client, clogInfo);
				}
				else
				{
					last_cs_bytes_inc = clogInfo.setCSBytes(cs_bytes);
					last_sc_bytes_inc = clogInfo.setSCBytes(sc_bytes);
					last_duration_inc = clogInfo.setDuration(x_duration);
				}
				
				
				WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 41 * 33), new Long(last_cs_bytes_inc));
				WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 15 * 47), new Long(last_sc_bytes_inc));
				WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", -57 - -18), new Double(last_duration_inc));	

				// Removing the entry makes a later client with the same key start from a fresh
				// baseline.
				if (status.equals(FileChunk.toString(11 * 55, "")))
					clientInfos.remove(client);
			}
			else if (event.equals(FileChunk.toString(15 * 55, "")))
			{
				String appInstance = (String)WMSLoggerFactory.getGlobalLogValue(FileChunk.toString(51 * 29, ""));
				// A missing app instance, client id or stream falls back to a fixed text, so such
				// streams still get a key.
				if (appInstance == null)
					appInstance = Base64.getChars("", 435 / 81);
				String clientId = FileChunk.toString(108 - 39, "");
				if (WMSLoggerFactory.getGlobalLogValue(FileChunk.toString(648 / 98, "")) != null)
					clientId = ((Integer)WMSLoggerFactory.getGlobalLogValue(FileChunk.toString(-16 - 6, ""))).toString();
				String streamName = Base64.getChars("", 92 + 84);
				if (stream != null)
					streamName = stream.getSrc() + "";
				String streamInstance = appInstance + "" + clientId + "" + streamName;
				
				long cs_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.getChars("", 34 - 19));
				long sc_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(FileChunk.toString(1144 / 233, ""));
				double x_duration = (Double)WMSLoggerFactory.getGlobalLogValue(Base64.getChars("", -11 - -60));
				
				StreamLogInfo slogInfo = streamInfos.get(streamInstance);
				long last_cs_bytes_inc = 0;
				long last_sc_bytes_inc = 0;
				double last_duration_inc = 0;
				
				// Same baseline-then-difference logic as the client branch, applied per stream
				// key.
				if (slogInfo == null)
				{
					slogInfo = new StreamLogInfo(cs_bytes, sc_bytes, x_duration);
					streamInfos.put(streamInstance, slogInfo);
				}
				else
				{
					last_cs_bytes_inc = slogInfo.setStreamCSBytes(cs_bytes);
					last_sc_bytes_inc = slogInfo.setStreamSCBytes(sc_bytes);
					last_duration_inc = slogInfo.setDuration(x_duration);
				}

				WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(12 + 9, ""), new Long(last_cs_bytes_inc));
				WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 40 + 85), new Long(last_sc_bytes_inc));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(-19 - -62, ""), new Double(last_duration_inc));
				
				if (status.equals(FileChunk.toString(51 + 106, "")))
					streamInfos.remove(streamInstance);
			}
		}
		catch(Exception ex)
		{}		
	}
}
