/*
 * Splits RTP packets carrying MPEG-4 audio in LATM framing into single AAC frames and writes them
 * to an RTP track. On the first RTP packet, the track's hex-encoded StreamMuxConfig is parsed bit
 * by bit by readStreamMuxConfig, readAudioSpecificConfig and readGASpecificConfig, then reduced to
 * a two-byte AAC codec config. If that fails, a config is built from the track's timescale and
 * channel count instead. Frames are emitted only once the RTCP handler reports time sync, and the
 * codec config is written once, ahead of the first frame. startup registers this object as a
 * timecode provider, and getAdjTimecode answers from the last processed RTP timestamp.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4LATM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
  
	 /**
	  * Stays true until the codec config has been handed to RTPUtils.writeCodecConfig, so the
	  * config goes out once and only ahead of the first emitted frame.
	  */
	 private boolean configPending = true; 
 	 /**
 	  * Registered with the RTCP handler in startup, with this object as its timecode provider.
 	  */
 	 private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();	

	private RTPSequence sequence=new RTPSequence();
	
	/**
	 * The RTP timestamp after the most recent packet, or -1 until any packet has passed the SSRC
	 * check and got through the config step; getAdjTimecode returns -1 while it is -1.
	 */
	private long lastTimecode=-1;
	
	/**
	 * Set on the first RTP packet, by either the parsed config or the fallback, so config loading
	 * is tried only once per depacketizer.
	 */
	private boolean configLoaded=false;
	private boolean usingFallbackConfig=false;
	
	/**
	 * Null until the first RTP packet; its payloadType then decides how each sub-frame's length is
	 * found.
	 */
	private StreamMuxConfig streamMuxConfig=null;
	/**
	 * Widens the 32-bit RTP timestamp into a long, so timecodes keep increasing across a wrap of
	 * the 32-bit field.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	
	public RTPDePacketizerMPEG4LATM()
	{
		super();
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 887 / 147));
	}
	
	
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType=track.getSampleType();
			// The sample type is matched case-insensitively by prefix, so any sample type that
			// starts with the expected prefix is accepted.
			if (sampleType!=null && sampleType.toLowerCase().startsWith(FileChunk.toString(838 / 131, "")) )
				return true;
		}
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] rawBytes, int inBytesOffset, int length)
	{
		if (debugLog)
		{
			int numBytesToDump=Math.min(length,16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(634 / 188, "")+track.getTrackId()+""+length+Base64.getChars("", 69 + 10)+DebugUtils.formatBytesShort(rawBytes, inBytesOffset, numBytesToDump)+"");
		}
		// RTCP packets whose SSRC does not match this track are dropped before they reach the RTCP
		// handler.
		if (!checkRTCPSSRC(address, track, rawBytes, inBytesOffset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(address, track, rawBytes, inBytesOffset, length);		
	}
	
	///////////////////////////////////////////////////////
	
	// escaped value: a 2-bit count followed by count+1 bytes, most significant first
	private final int readEscapedValue(BitReader br)
	{
		// The 2-bit count stores the byte count minus one, so the loop runs count+1 times; for
		// example, count 1 followed by bytes 0x01 and 0x02 gives 0x0102 = 258.
		int nascii=br.getInt(2);
		int value=0;
		for(int i=0;i<=nascii;i++)
			value=(value<<8)+br.getInt(8);
		return value;		
	}
	
	/**
	 * Reads the general audio specific fields that follow the object type, rate and channels; a
	 * read failure is logged and the partly filled object is still returned.
	 */
	private final GASpecificConfig readGASpecificConfig(BitReader br, AudioSpecificConfig asc)
	{
		GASpecificConfig gasc=new GASpecificConfig();
		try
		{
			gasc.frameLengthFlag=br.getInt(1);
			gasc.dependsOnCoreCoder=br.getInt(1);
			if (gasc.dependsOnCoreCoder==1)
				gasc.coreCoderDelay=br.getInt(14);
			gasc.extensionFlag=br.getInt(1);
			// Channel configuration 0 means a program config element would follow; it is not
			// parsed here, only warned about, so any bits after it are not consumed.
			if (asc.channelConfiguration==0)
				WMSLoggerFactory.getLogger(null).warn(Base64.getChars("", 27 * 35));
			// Only object types 6 and 20 carry the 3-bit layer number.
			if (asc.audioObjectType==6 || asc.audioObjectType==20)
				gasc.layerNumber=br.getInt(3);
			if (gasc.extensionFlag==1)
				WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(-52 - 6, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(21 * 59, "")+e.toString());
			e.printStackTrace();
		}
		return gasc;
	}
	
	private final AudioSpecificConfig readAudioSpecificConfig(BitReader br)
	{
		AudioSpecificConfig asc=new AudioSpecificConfig();
		
		try
		{
			asc.audioObjectType=br.getInt(5);
			// Object type 31 is an escape: the real type is 32 plus the next 6 bits.
			if (asc.audioObjectType==31)
				asc.audioObjectType=32+br.getInt(6);
			asc.samplingFrequencyIndex=br.getInt(4);
			// Index 15 means the rate is given explicitly in 24 bits rather than looked up in the
			// AAC rate table.
			if (asc.samplingFrequencyIndex==0x0F)
				asc.samplingFrequency=br.getInt(24);
			else
				asc.samplingFrequency=AACUtils.AAC_SAMPLERATES[asc.samplingFrequencyIndex];
			asc.channelConfiguration=br.getInt(4);
		
			if (asc.audioObjectType==5)	// SBR 
			{
				// At this point audioObjectType still holds 5, so the base type records SBR, and
				// the object type read below replaces it.
				asc.baseAudioObjectType=asc.audioObjectType;
				asc.sbrPresentFlag=1;
				asc.extensionSamplingFrequencyIndex=br.getInt(4);
				if (asc.extensionSamplingFrequencyIndex==0x0F)
					asc.extensionSamplingFrequency=br.getInt(24);
				else
					asc.extensionSamplingFrequency=AACUtils.AAC_SAMPLERATES[asc.extensionSamplingFrequencyIndex];
				asc.audioObjectType=br.getInt(5);
				if (asc.audioObjectType==31)
					asc.audioObjectType=32+br.getInt(6);
			}
						
			// Only the listed general audio object types have their GASpecificConfig read; any
			// other type leaves gaSpecificConfig null and logs a warning.
			switch (asc.audioObjectType)
			{
				case 1:
				case 2:
				case 3:
				case 4:
				case 6:
				case 7:
				case 17:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
					asc.gaSpecificConfig=readGASpecificConfig(br,asc);
					break;
				default:
					WMSLoggerFactory.getLogger(null).warn(Base64.getChars("", 7 * 63)+asc.audioObjectType);					
					break;
			}
			
			// Error-resilient object types are only warned about; their extra config fields are
			// not read.
			switch (asc.audioObjectType)
			{
				case 17:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
					WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(40 - 4, ""));
					break;
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.getChars("", 360 / 57)+e.toString());
			e.printStackTrace();
		}
		
		return asc;
	}

	private final StreamMuxConfig readStreamMuxConfig(BitReader br)
	{
		StreamMuxConfig smc=new StreamMuxConfig();
		
		try
		{
			// With audioMuxVersionA equal to 1, nothing after the version bits is read, and every
			// other field keeps its default, including payloadType 0.
			smc.audioMuxVersion=br.getInt(1);
			smc.audioMuxVersionA=0;
			if (smc.audioMuxVersion==1)
				smc.audioMuxVersionA=br.getInt(1);
			
			smc.otherDataLenBits=0;
			if (smc.audioMuxVersionA==0)
			{
				if (smc.audioMuxVersion==1)
					smc.otherDataLenBits=readEscapedValue(br);
				smc.allStreamsSameTimeFraming=br.getInt(1)==1;
				if (!smc.allStreamsSameTimeFraming) 
					WMSLoggerFactory.getLogger(null).warn(Base64.getChars("", 223 / 46)+smc.allStreamsSameTimeFraming);
				smc.numSubFrames=br.getInt(6);
				smc.numProgram=br.getInt(4);
				// numProgram and numLayers store counts minus one, hence the inclusive loop
				// bounds; the breaks below stop after the first layer and the first program, so
				// only the first stream's config is kept.
				for(int prog=0;prog<=smc.numProgram;prog++)
				{					
					int numLayers=br.getInt(3);
					for (int layer=0;layer<=numLayers;layer++)
					{
						boolean useSameConfig=false;
						// Only the very first layer of the first program always carries its own
						// config; later layers signal with one bit whether they reuse the previous
						// one.
						if (prog>0 || layer>0)
							useSameConfig=br.getInt(1)==1;
						
						if (!useSameConfig)
						{
							if (smc.audioMuxVersion==0)
								smc.audioSpecificConfig=readAudioSpecificConfig(br);
							else
								WMSLoggerFactory.getLogger(null).warn(Base64.getChars("", -32 - -39));							
						}
						
						// payloadType 0 means each frame in the payload has a byte-run length
						// prefix; payloadType 1 uses the fixed 9-bit frameLength. Other values
						// only log a warning, and handleRTPPacket then emits nothing.
						smc.payloadType=br.getInt(3);
						if (smc.payloadType==0)
							smc.bufferFullness=br.getInt(8);
						else if (smc.payloadType==1)
							smc.frameLength=br.getInt(9);
						else
							WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(56 - 49, "")+smc.payloadType);
						if (numLayers>0)
						{
							WMSLoggerFactory.getLogger(null).warn(Base64.getChars("", 15 - -4)+numLayers);
							break;
						}
					}
					if (smc.numProgram>0)
					{
						WMSLoggerFactory.getLogger(null).warn(Base64.getChars("", 101 - 98)+smc.numProgram);
						break;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(8 - 16, "")+e.toString());
			e.printStackTrace();
		}
		
		return smc;
	}
		
	/**
	 * Returns false when the track info entry is missing or is not valid hex. On success, the
	 * parsed config replaces the track's codec config with its two-byte form. Parse errors inside
	 * readStreamMuxConfig are logged there and still yield an object.
	 */
	private final boolean loadCodecConfig(RTPTrack track)
	{
		boolean success=false;
    	String strConfig=track.getTrackInfo(Base64.getChars("", 373 / 70));
		if (strConfig!=null)
		{
			byte[] rawConfig=BufferUtils.decodeHexString(strConfig);
			if (rawConfig!=null)
			{
				BitReader brConfig=new BitReader(rawConfig);				
				try
				{
					streamMuxConfig=readStreamMuxConfig(brConfig);   
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.getChars("", 91 - 39)+e.toString());
					return false;
				}
         	  	if (streamMuxConfig!=null)
            	{
       	           	WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 59 - 24)+streamMuxConfig.toString());
       	           	track.setCodecConfig(streamMuxConfig.getCodecConfig());
               	   	success=true;
                }
        	    	
			}
		}
		return success;
	}
	
	/**
	 * Packs a two-byte AAC config with object type 2 in the top 5 bits, then the 4-bit sampling
	 * index split across both bytes, then 4 bits of channels. Byte arithmetic truncates the
	 * shifted index; for example, index 3 with 2 channels gives 0x11 then 0x90.
	 */
	public byte[] getFakeCodecConfig(int samplingIndex, int numChannels)
	{
		byte cfg[]=new byte[2];
		cfg[0]=0x10;
		cfg[0]+=samplingIndex>>1;
		cfg[1]=0x00;
		cfg[1]+=samplingIndex<<7;
		cfg[1]+=numChannels<<3;
		return cfg; 
	}	
	
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] rawBytes, int inBytesOffset, int length)
	{
		if (debugLog)
		{
			int numBytesToDump=Math.min(length,16);
  			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 934 / 247)+track.getTrackId()+""+length+Base64.getChars("", 59 - -18)+DebugUtils.formatBytesShort(rawBytes, inBytesOffset, numBytesToDump)+"");
		}
				
		// The receiver report handler sees every packet, including those the SSRC check below
		// rejects.
		receiverReportHandler.handleRTPPacket(address, track, rawBytes, inBytesOffset, length);

		if (!checkRTPSSRC(address, track, rawBytes, inBytesOffset, length))
			return;
		
		// Payload lengths below are measured against this unpadded size, not the raw length.
		int amount=removeRTPPadding(rawBytes, inBytesOffset, length);
		sequence.handleRTPPacket(track, rawBytes, inBytesOffset, amount);
    	
		// Bytes 4 to 7 of the fixed RTP header hold the 32-bit media timestamp.
		long thisTS=BufferUtils.byteArrayToLong(rawBytes, inBytesOffset+4, 4);		
    	timestamp.set(thisTS);	
    	
    	setAudioCodecId(track, 10);
    	
    	if (!configLoaded)     
    	{
        	configLoaded=loadCodecConfig(track);
           	if (!configLoaded)
           	{
           		// fallback if the track config is not available
           		streamMuxConfig=new StreamMuxConfig();
           		// Fallback: the timescale is mapped to an AAC sampling index, and the default
           		// StreamMuxConfig has payloadType 0, so byte-run length prefixes are assumed.
           		track.setCodecConfig(getFakeCodecConfig(AACUtils.sampleRateToIndex(track.getTimescale()), track.getChannelCount()));
           		configLoaded=true;
           		usingFallbackConfig=true;
           	}
    	}
    	
    	try
    	{
			int hasExtension=((rawBytes[inBytesOffset+1]>>7)&0x01);
    		// Payload starts after the 12-byte fixed RTP header plus any header extension.
    		int payloadOffset=skipRTPExtensions(rawBytes, inBytesOffset, amount, 12);
	    	
    		if (configLoaded)
    		{
    			int timescale=track.getTimescale();    			
    			
    			boolean timecodeReady=rtcpHandler.isTimeSyncReady(track, timestamp.get());
    		    // Until RTCP sync is ready the packet is dropped and only a missing-RTCP warning
    		    // is issued, so early audio is discarded rather than buffered.
    		    if (!timecodeReady)
    		    {
    		    	if (!timecodeReady)
    		    		checkRTCPMissingWarning();
    		    }    
    		    else
    		    {    		    
    		    	if (streamMuxConfig.payloadType<=1)
    		    	{
    		    		int payloadAdjust=0;
    		    		int payloadSizeLeft=amount-payloadOffset;
    		    		
    		    		// One LATM packet can hold several frames; each pass takes one
    		    		// length-prefixed frame, and the loop ends when the unpadded payload is
    		    		// used up.
    		    		do
    		    		{
    		    			int payloadSize=0;
    		    			
    		    			if (streamMuxConfig.payloadType==0)
    		    			{
    		    				// frame length is a run of bytes, continued while a byte is 0xFF
    		    				int payloadHeader;
    		    				do
    		    				{
	    		    				payloadHeader=rawBytes[inBytesOffset+payloadOffset+payloadAdjust]&0xFF;
	    		    				// Example: header bytes 0xFF then 0x2C give 255 + 44 = 299
	    		    				// bytes, and payloadAdjust moves past both header bytes.
	    		    				payloadSize+=payloadHeader;
	    		    				payloadAdjust++;
	    		    				payloadSizeLeft--;
    		    				} while (payloadHeader==0xFF && payloadSize<=payloadSizeLeft && payloadSizeLeft>0); 
    		    			}
    		    			else if (streamMuxConfig.payloadType==1)
    		    			{
    		    				payloadSize=streamMuxConfig.frameLength;
    		    			}
    		    			
    		    			// A frame claiming more bytes than remain stops processing of the rest
    		    			// of this packet; frames already written stay written.
    		    			if (payloadSize>payloadSizeLeft)  
    		    			{
   		    					WMSLoggerFactory.getLogger(null).error(FileChunk.toString(85 + 2, "")+payloadSize+""+payloadSizeLeft);
   		    					break;
    		    			}
		    				// Each frame gets its own RTCP-synced timecode, because the timestamp
		    				// is advanced after every frame below.
		    				long timecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);
			    		    if (configPending)
					        {
					            byte[] codecConfig=track.getCodecConfig();    		
					            if (codecConfig!=null)
					            {
				  		        	if (debugLog)
				  		        	{
				  		        		WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 33 * 47)+DebugUtils.formatBytesShort(codecConfig));
				  		        		AACFrame aacFrame=AACUtils.decodeAACCodecConfig(codecConfig, 0);
				  		        		if (aacFrame!=null)
				  		        			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 19 * 3)+aacFrame.toString());
				  		        	}    			
					            	
				  		        	// The config is written with the timecode of the first frame,
				  		        	// so it precedes that frame in the track output.
				  		        	RTPUtils.writeCodecConfig(track, timecode, codecConfig);
					            }
					            configPending=false;
    		    			}

    		    			RTPPacket rtpPacket=new RTPPacket();
    	    				rtpPacket.setType(8);
    	    				rtpPacket.setCodec(10);
    	    				rtpPacket.setFrameType(15);
    	    				rtpPacket.setTimecode(timestamp.get());
    	    				// The fragment refers to the caller's packet bytes at the frame's
    	    				// offset and length.
    	    				rtpPacket.addFragment(new PacketFragment(rawBytes, inBytesOffset+payloadOffset+payloadAdjust, payloadSize));
    	    				if (debugLog)
    	    					rtpPacket.setDebugLog(true);
			    			rtpPacket.write(track,timecode);	
    		    		
			    			// Advancing by samples per frame gives later frames in the same packet
			    			// later timestamps; the next packet resets the timestamp from its own
			    			// header.
			    			long newTimecode=timestamp.get()+track.getSamplesPerFrame();
			    			timestamp.setAbs(newTimecode);

			    			payloadAdjust+=payloadSize;
	    				    payloadSizeLeft-=payloadSize;
    		    			
    		    		} while (payloadSizeLeft>0);
    		    		
    		        }
    		    }    			
    		}
    		// Stores the timestamp after the last frame's advance, which getAdjTimecode converts
    		// on request.
    		lastTimecode=timestamp.get();
	    }
	    catch (Exception e)
	    {
		    WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.toString(26 + 85, "")+e.toString());
	    	e.printStackTrace();
	    }	    	    		    			
	}
	
	/**
	 * Links this object as timecode provider to the RTCP handler, then sets up the
	 * application-level RTCP event handling for the track.
	 */
	public void startup(RTPTrack track)
	{
		timecodeEventHandler.setTimecodeProvider(this);		
		rtcpHandler.addEventListener(timecodeEventHandler);			
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	public void shutdown(RTPTrack track)
	{
		
	}
		
	/**
	 * Returns -1 until a packet has been processed and RTCP sync is ready for it; after that it
	 * returns the synced timecode of lastTimecode in the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		long timecode = -1;
		
		if (lastTimecode!=-1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
			timecode = rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		
		return timecode;
	}
	
	//////////////////////////////////////////////////////////////
	
	class AudioSpecificConfig
	{
		int audioObjectType=0;
		int baseAudioObjectType=0;
		int samplingFrequencyIndex=0;
		int samplingFrequency=0;
		int extensionSamplingFrequencyIndex=0;
		int extensionSamplingFrequency=0;
		int channelConfiguration=0;
		int sbrPresentFlag=0;
		int extraFlag=0;
		GASpecificConfig gaSpecificConfig=null;
		
		@Override
		public String toString()
		{
			// Builds a labelled dump of every field, including the nested general audio config or
			// a placeholder when it is null.
			StringBuffer sb=new StringBuffer();
			sb.append(Base64.getChars("", -55 - 32));
			sb.append(Base64.getChars("", -86 + 105)+audioObjectType);
			sb.append(Base64.getChars("", 31 - 6)+baseAudioObjectType);
			sb.append(FileChunk.toString(62 + 124, "")+samplingFrequencyIndex);
			sb.append(FileChunk.toString(-36 - -49, "")+samplingFrequency);
			sb.append(FileChunk.toString(35 * 21, "")+extensionSamplingFrequencyIndex);
			sb.append(FileChunk.toString(59 * 59, "")+extensionSamplingFrequency);
			sb.append(Base64.getChars("", 225 / 52)+channelConfiguration);
			sb.append(Base64.getChars("", 106 + 28)+sbrPresentFlag);
			sb.append(Base64.getChars("", 60 + 67)+extraFlag);
			sb.append(Base64.getChars("", 96 + 5)+(gaSpecificConfig==null?FileChunk.toString(6 + 32, ""):gaSpecificConfig.toString()));
	 		sb.append("");
			return sb.toString();
		}				
	}
	
	/**
	 * Holds the general audio specific fields; fields that were not present in the bitstream keep
	 * 0.
	 */
	class GASpecificConfig
	{
		int frameLengthFlag=0;
		int dependsOnCoreCoder=0;
		int coreCoderDelay=0;
		int extensionFlag=0;
		int layerNumber=0;
		
		@Override
		public String toString()
		{
			StringBuffer sb=new StringBuffer();
			
			sb.append(FileChunk.toString(27 * 41, ""));
			sb.append(Base64.getChars("", 27 * 53)+frameLengthFlag);
			sb.append(Base64.getChars("", 101 + 36)+dependsOnCoreCoder);
			sb.append(FileChunk.toString(57 + 23, "")+coreCoderDelay);
			sb.append(Base64.getChars("", 593 / 95)+extensionFlag);
			sb.append(FileChunk.toString(55 * 63, "")+layerNumber);
			sb.append("");			
					
			return sb.toString();
		}
	}
		
	/**
	 * Holds the parsed stream mux fields handleRTPPacket needs; payloadType, frameLength and
	 * bufferFullness hold the values of the last layer read, which is the first layer because of
	 * the breaks in readStreamMuxConfig.
	 */
	class StreamMuxConfig
	{
		int audioMuxVersion=0;
		int audioMuxVersionA=0;
		int otherDataLenBits=0;
		int payloadType=0;

		int frameLength=0;
		int bufferFullness=0;
		
		boolean allStreamsSameTimeFraming=false;
		int numSubFrames=0;		
		int numProgram=0;
		
		AudioSpecificConfig audioSpecificConfig=null;

		@Override
		public String toString()
		{
			StringBuffer sb=new StringBuffer();
			sb.append(FileChunk.toString(-5 - 47, ""));
			sb.append(FileChunk.toString(88 - 76, "")+audioMuxVersion);
			sb.append(Base64.getChars("", 1383 / 239)+audioMuxVersionA);
			sb.append(FileChunk.toString(19 * 63, "")+otherDataLenBits);
			sb.append(Base64.getChars("", 482 / 73)+allStreamsSameTimeFraming);
			sb.append(Base64.getChars("", 11 * 7)+numSubFrames);
			sb.append(FileChunk.toString(62 - -48, "")+numProgram);
			sb.append(Base64.getChars("", 1057 / 171)+payloadType);
			sb.append(Base64.getChars("", -59 - -13)+frameLength);
			sb.append(FileChunk.toString(81 - 9, "")+bufferFullness);
			sb.append(Base64.getChars("", 27 + 118)+(audioSpecificConfig==null?FileChunk.toString(25 * 45, ""):audioSpecificConfig.toString()));
			sb.append("");
			return sb.toString();
		}
		
		public int getNumberSubFrames()
		{
			return numSubFrames;
		}
		
		// builds a two-byte AAC config from the first parsed stream, or from defaults if none was parsed
		public byte[] getCodecConfig()
		{
			byte cfg[]=new byte[2];
			
			// Falls back to sampling index 5 and 2 channels; with those defaults the result is
			// 0x12 then 0x90. Object type 2 is always written, whatever audioObjectType was
			// parsed.
			int samplingIndex=audioSpecificConfig==null?0x05:audioSpecificConfig.samplingFrequencyIndex;
			int numChannels=audioSpecificConfig==null?0x02:audioSpecificConfig.channelConfiguration;
	        cfg[0]=0x10;
	        cfg[0]+=samplingIndex>>1;
	        cfg[1]=0x00;
	        cfg[1]+=samplingIndex<<7;
	        cfg[1]+=numChannels<<3;
	        
	        return cfg;
		}
	}
}
