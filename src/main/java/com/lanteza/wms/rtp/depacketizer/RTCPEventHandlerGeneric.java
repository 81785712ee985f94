/*
 * Turns RTCP SDES items into a serialized AMF data event and writes it into the live media stream
 * as a data packet. It does this only when the RTP stream has SDES events turned on. RTCPHandler
 * calls onSDES once for every parsed SDES chunk after this object is added as a listener, as
 * RTPDePacketizerADPCM.startup does.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Map;

public class RTCPEventHandlerGeneric implements IRTCPEventNotify {
	
	private IRTPTimecodeProvider timecodeProvider = null;
	
	public RTCPEventHandlerGeneric() {
		
	}
	
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider) {
		this.timecodeProvider = timecodeProvider;
	}

	@Override
	public void onSDES(RTPTrack rtpTrack, long ssrc, Map<String, String> sdesData) {
		try {
			if (rtpTrack.getRTPStream().isSendSDESEvents())
			{
				AMFDataMixedArray sdesArray = new AMFDataMixedArray();
				for(String key: sdesData.keySet())
					sdesArray.put(key, new AMFDataItem(sdesData.get(key)));
				
				AMFDataList eventList = new AMFDataList();
				eventList.add(new AMFDataItem(FileChunk.toString(224 / 41, "jhTLLY")));
				eventList.add(sdesArray);
				byte[] eventData = eventList.serialize();
				IMediaStream stream = rtpTrack.getRTPStream().getStream(); 
				if (stream != null && eventData != null) {
					// The data-packet calls below run as one sequence under the stream lock, so
					// they cannot interleave with other writers that take the same lock.
					synchronized(rtpTrack.getRTPStream().getStreamLock())
					{
						long timecode = Math.max(stream.getAudioTC(), stream.getVideoTC());
						// The event is stamped at the later of the audio and video timecodes, and
						// it is dropped while both are still 0 or less.
						if (timecode > 0) {
							// 18: data packet
							stream.setDataType(18);
							
							stream.setDataTC(timecode, true);
							stream.setDataSize(eventData.length);
							stream.startDataPacket();
							stream.addDataData(eventData, 0, eventData.length);
						}
					}
				}
			}			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPEventHandlerGeneric.class).error(FileChunk.toString(1 + 109, "") + e.toString());	
			e.printStackTrace();
		}
	}

}
