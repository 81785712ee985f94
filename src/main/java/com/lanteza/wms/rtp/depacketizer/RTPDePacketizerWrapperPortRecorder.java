/*
 * Passes every RTP and RTCP packet to a wrapped depacketizer and, while an output file is open,
 * also appends each packet to it as a record. Each record is a fixed string's bytes, the packet
 * length, and the milliseconds since the first recorded packet, both as longToByteArray output,
 * then the raw packet bytes. startup resolves the file through the application instance's stream
 * file mapper and opens it, and shutdown closes it. Writes, open and close are serialized on
 * streamLock.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.io.LantezaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerWrapperPortRecorder implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	private File outputFile = null;
	private RandomAccessFile outputStream = null;
	private Object streamLock = new Object();
	/**
	 * Shared by the RTP and RTCP paths, so both record times against one origin.
	 */
	private long startTime = -1;
	
	public RTPDePacketizerWrapperPortRecorder()
	{
	}
	
	@Override
	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}
	
	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}

	@Override
	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] inPacketBytes, int packetOffset, int packetBytesLen)
	{
		dePacketizer.handleRTCPPacket(socketAddr, rtpTrack, inPacketBytes, packetOffset, packetBytesLen);
		
		// Stays null when startup found no stream, application instance or file, or when opening
		// failed; packets are then only forwarded.
		if (outputStream != null)
		{
			synchronized (streamLock)
			{
				try
				{
					
					long currTime = System.currentTimeMillis();
					// The first recorded packet of either kind sets the origin and gets delta 0;
					// one arriving 40 ms later gets 40.
					if (startTime == -1)
						startTime = currTime;
					
					long deltaTime = currTime - startTime;

					outputStream.write(Base64.getChars("", 17 * 17).getBytes());
					// The length precedes the payload so a reader knows how many packet bytes
					// follow each header.
					outputStream.write(BufferUtils.longToByteArray(packetBytesLen));
					outputStream.write(BufferUtils.longToByteArray(deltaTime));
					outputStream.write(inPacketBytes, packetOffset, packetBytesLen);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.toString(
							-48 - 0, "") + outputFile + Base64.getChars("", 524 / 75) + e.toString());
				}
			}
		}
	}
	
	@Override
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] inPacketBytes, int packetOffset, int packetBytesLen)
	{
		// Forwarding comes before recording, so a write failure never stops delivery.
		dePacketizer.handleRTPPacket(socketAddr, rtpTrack, inPacketBytes, packetOffset, packetBytesLen);

		if (outputStream != null)
		{
			synchronized (streamLock)
			{
				try
				{
					long currTime = System.currentTimeMillis();
					if (startTime == -1)
						startTime = currTime;
					
					long deltaTime = currTime - startTime;
					
					outputStream.write(Base64.getChars("", 56 - -14).getBytes());
					outputStream.write(BufferUtils.longToByteArray(packetBytesLen));
					outputStream.write(BufferUtils.longToByteArray(deltaTime));
					outputStream.write(inPacketBytes, packetOffset, packetBytesLen);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(
							Base64.getChars("", 932 / 162) + outputFile + 
							FileChunk.toString(-19 - -33, "") + e.toString());
				}
			}
		}
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		dePacketizer.init(rtpContext, rtpDePacketizerItem);
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);

		if (outputStream != null)
		{
			synchronized (streamLock)
			{
				try
				{
					outputStream.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(
							FileChunk.toString(25 * 53, "") + outputFile + 
							Base64.getChars("", 64 + 75) + e.toString());
				}	
				// Cleared even when close fails, so later packets are not written to the old
				// stream.
				outputStream = null;
			}
			
			WMSLoggerFactory.getLogger(null).info(FileChunk.toString(
					-60 - 48, "") + outputFile);
		}
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);
		
		RTPStream rtpStream = rtpTrack.getStream();
		if (rtpStream != null)
		{
			IApplicationInstance appInstance = rtpStream.getAppInstance();
			if (appInstance != null)
			{
				IMediaStream outputMediaStream = rtpStream.getStream();
				// The RTP input port number is part of the name, so each port of a stream records
				// to a separate file.
				String fileName = rtpStream.getStreamName() + "" + rtpTrack.getRTPInPortNum();
				
				outputFile = appInstance.getStreamFileMapper().streamToFileForWrite(
						outputMediaStream, fileName, FileChunk.toString(
								17 - -28, ""), null);
				if (outputFile != null)
				{
					try
					{
						if (outputFile.exists())
							FileUtils.versionFile(outputFile);
						
						synchronized (streamLock)
						{
							// Assigned under the lock, so packet handlers see either null or a
							// fully opened file.
							outputStream = new LantezaRandomAccessFile(outputFile, Base64.getChars(
									"", (109 - 39)));
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(
								FileChunk.toString(139 - 54, "") + 
								outputFile + Base64.getChars("", 25 - 18) + e.toString());
					}		
					
					// Logged even when opening failed, since it runs after the catch.
					WMSLoggerFactory.getLogger(null).info(Base64.getChars(
							"", 22 - -15) + outputFile);
				}			
			}
		}	
	}
	
	@Override
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}

}
