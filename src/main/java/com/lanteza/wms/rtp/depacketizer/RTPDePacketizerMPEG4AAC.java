/*
 * Turns RTP packets that carry MPEG-4 AAC audio into audio packets written to the track. Each
 * accepted packet is stripped of padding and header extensions, and its RTP timestamp feeds a
 * rollover timecode. The AU header field widths are read from track info until a usable layout is
 * found. After that, each payload's AU header section is walked bit by bit, and every access unit
 * becomes a fragment of a pending packet. An ADTS header matching the frame length is stripped and
 * may supply the codec config. Packets are written only after RTCP time sync is ready, and startup
 * registers the RTCP event handler that uses getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4AAC extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider {

	/**
	 * Cleared after the first time-synced write even if no codec config existed then, so the
	 * config is written at most once.
	 */
	private boolean codecConfigPending = true;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Packet being built from an AU; it is set back to null after every write or drop.
	 */
	private RTPPacket pendingPacket = null;

	/**
	 * Until this is set, the field widths are read again from track info on every packet and no AU
	 * is parsed.
	 */
	private boolean configLoaded = false;
	/**
	 * Bit widths of the AU header fields, taken from track info; zero means the field is absent.
	 */
	private int auHeadersLengthBits = 0;
	/**
	 * Byte size derived from the configured header bit length; it is added when locating AU bytes,
	 * on top of the size read from each packet.
	 */
	private int auHeadersLengthBytes = 0;
	private int fixedAuSize = 0;
	private int constantDuration = 0;
	private int ctsDeltaLength = 0;
	private int dtsDeltaLength = 0;
	private int auSizeLength = 0;
	private int auIndexLength = 0;
	private int auIndexDeltaLength = 0;
	private int ctsDeltaFieldLength = 0;
	private int dtsDeltaFieldLength = 0;
	private int randomAccessLength = 0;
	private int auxiliaryDataSizeLength = 0;

	/**
	 * Timecode of the last handled packet, -1 before any; getAdjTimecode reads it.
	 */
	private long lastTimecode = -1;
	/**
	 * Sized for the 32-bit RTP timestamp field.
	 */
	private RolloverLong timecode = new RolloverLong(32);
	private boolean strictHeaderParsing = false;

	public RTPDePacketizerMPEG4AAC() {
		super();
	}

	@Override
	public void init(RTPContext context, RTPDePacketizerItem depacketizerConfig) {
		super.init(context, depacketizerConfig);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(23 - 14, ""));

		// Keeps the current value, false, when the property is absent.
		strictHeaderParsing = properties.getPropertyBoolean(FileChunk.toString(-14 - -12, ""), strictHeaderParsing);
	}

	@Override
	public boolean canHandle(RTPTrack track) {
		// Any audio track is accepted; the codec itself is not checked here.
		return (track.isAudio());
	}

	@Override
	public void handleRTCPPacket(SocketAddress addr, RTPTrack track, byte[] data, int offset, int len) {
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", -55 - -48) + track.getTrackId() + "" + len + Base64.getChars("", 57 * 59) + DebugUtils.formatBytesShort(data, offset, (len > 16 ? 16 : len)) + "");

		// RTCP from an unexpected SSRC is dropped before it reaches the shared handler.
		if (!checkRTCPSSRC(addr, track, data, offset, len))
			return;
		rtcpHandler.handleRTCPPacket(addr, track, data, offset, len);
	}

	/**
	 * Returns the parsed track info value, or the default when the key is missing or not an
	 * integer; for example "13" gives 13 and "x" gives the default.
	 */
	private final int getIntTrackInfo(RTPTrack track, String infoKey, int defaultValue) {
		String infoValue = track.getTrackInfo(infoKey);
		if (infoValue != null)
			try {
				defaultValue = Integer.parseInt(infoValue);
			} catch (Exception e) {
				// keep the default on a malformed value
			}
		return defaultValue;
	}

	@Override
	public void handleRTPPacket(SocketAddress addr, RTPTrack track, byte[] data, int offset, int len) {
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(7 * 49, "") + track.getTrackId() + "" + len + Base64.getChars("", 60 - -14) + DebugUtils.formatBytesShort(data, offset, (len > 16 ? 16 : len)) + "");

		// The receiver report handler sees every packet, including ones the SSRC check then
		// rejects.
		receiverReportHandler.handleRTPPacket(addr, track, data, offset, len);

		if (!checkRTPSSRC(addr, track, data, offset, len))
			return;
		// Padding is removed first so that len covers only the header and payload for everything
		// that follows.
		len = removeRTPPadding(data, offset, len);

		rtpSequence.handleRTPPacket(track, data, offset, len);

		// 32-bit timestamp from bytes 4 to 7 of the fixed RTP header.
		long rtpTimestamp = BufferUtils.byteArrayToLong(data, offset + 4, 4);

		this.timecode.set(rtpTimestamp);

		setAudioCodecId(track, 10);

		try {
			// Marker bit, the high bit of the second header byte; it is only logged.
			boolean mark = ((data[offset + 1] >> 7) & 0x01) == 1;

			// The payload starts after the 12-byte fixed header plus any extension skipped on the
			// next line.
			int rtpPayloadOffset = 12;
			rtpPayloadOffset = skipRTPExtensions(data, offset, len, rtpPayloadOffset);

			if (!this.configLoaded) {
				this.auHeadersLengthBits = getIntTrackInfo(track, FileChunk.toString(15 + 25, ""), 0);
				this.fixedAuSize = getIntTrackInfo(track, FileChunk.toString(1005 / 149, ""), 0);
				this.constantDuration = getIntTrackInfo(track, Base64.getChars("", 29 * 31), 0);
				this.ctsDeltaLength = getIntTrackInfo(track, FileChunk.toString(-33 - -63, ""), 0);
				this.dtsDeltaLength = getIntTrackInfo(track, FileChunk.toString(31 * 23, ""), 0);
				this.auSizeLength = getIntTrackInfo(track, FileChunk.toString(101 + 105, ""), 0);
				this.auIndexLength = getIntTrackInfo(track, Base64.getChars("", 746 / 120), 0);
				this.auIndexDeltaLength = getIntTrackInfo(track, Base64.getChars("", 13 * 7), 0);
				this.ctsDeltaFieldLength = getIntTrackInfo(track, FileChunk.toString(37 * 37, ""), 0);
				this.dtsDeltaFieldLength = getIntTrackInfo(track, Base64.getChars("", 58 + 68), 0);
				this.randomAccessLength = getIntTrackInfo(track, FileChunk.toString(248 / 46, ""), 0);
				this.auxiliaryDataSizeLength = getIntTrackInfo(track, Base64.getChars("", 83 + 5), 0);

				// For example, 13 bits give 1 + 1 + 2 = 4 bytes.
				if (this.auHeadersLengthBits > 0)
					this.auHeadersLengthBytes = (this.auHeadersLengthBits / 8) + ((this.auHeadersLengthBits % 8) > 0 ? 1 : 0) + 2; // bits rounded up to bytes, plus the 2-byte length field

				// Parsing needs at least a size field or an index field; otherwise the layout
				// stays unloaded and is read again on the next packet.
				if (this.auSizeLength + this.auIndexLength > 0)
					this.configLoaded = true;

				if (this.configLoaded && debugLog) {
					WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 35 * 13) + this.auHeadersLengthBits);
					WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 1080 / 232) + this.fixedAuSize);
					WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 31 * 47) + this.constantDuration);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(-34 - 39, "") + this.ctsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 50 - 12) + this.dtsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(-37 - -51, "") + this.auSizeLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 27 * 3) + this.auSizeLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(-40 - 60, "") + this.auIndexDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 47 - -25) + this.ctsDeltaFieldLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 33 * 9) + this.dtsDeltaFieldLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 32 + 77) + this.randomAccessLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 383 / 121) + this.auxiliaryDataSizeLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 579 / 171) + this.auHeadersLengthBits);
				}
			}

			if (this.configLoaded) {
				// parse AU header section
				int currentOffset = 0;
				// The first two payload bytes hold the header section length in bits. For example,
				// a 13-bit size plus a 3-bit index gives 16, so 2 + 2 = 4 bytes are consumed.
				int auHeadersLen = ((data[offset + rtpPayloadOffset] & 0xFF) << 8);
				auHeadersLen |= (data[offset + rtpPayloadOffset + 1] & 0xFF);
				int auHeaderBytesRead = (auHeadersLen / 8) + ((auHeadersLen % 8) > 0 ? 1 : 0) + 2; // bits rounded up to bytes, plus the 2-byte length field

				BitReader br = null;

				// If the header section runs past the packet, br stays null and the loop exits at
				// once, so the packet yields no AU.
				if (auHeaderBytesRead <= (len - rtpPayloadOffset)) {
					byte[] auHeaderBytes = new byte[auHeaderBytesRead - 2];
					System.arraycopy(data, offset + rtpPayloadOffset + 2, auHeaderBytes, 0, auHeaderBytesRead - 2);
					br = new BitReader(auHeaderBytes);
				}

				int auIndex = 0;
				int ctsDelta = 0;
				int dtsDelta = 0;
				int auSize = 0;
				int randomAccess = 0;
				int auxData = 0;

				boolean isFirstAU = true;
				int timescale = track.getTimescale();

				int aacAUNum = 0;
				// Packet timestamp, used as the base for CTS deltas.
				long timecodeStart = this.timecode.get();
				
				do {
					if (br == null)
						break;
					
					// Without a size field, fixedAuSize is used; if that is also zero, auSize
					// keeps the previous AU's value, which is 0 for the first AU.
					if (this.auSizeLength > 0) {
						if (br.remaining() < this.auSizeLength)
							break;
						auSize = br.getInt(this.auSizeLength);
					} else {
						if (this.fixedAuSize > 0)
							auSize = this.fixedAuSize;
					}

					// AU-Index or AU-Index-delta must follow
					if (isFirstAU && this.auIndexLength > 0) {
						if (br.remaining() < this.auIndexLength)
							break;
						auIndex = br.getInt(this.auIndexLength);
					} else if (!isFirstAU && this.auIndexDeltaLength > 0) {
						if (br.remaining() < this.auIndexDeltaLength)
							break;
						auIndex += br.getInt(this.auIndexDeltaLength);
					}

					// if CTS-flag is present
					int ctsDeltaPresent = 0;
					ctsDelta = 0;
					// Each break on missing bits ends the loop; AUs already written from this
					// packet stay written.
					if (this.ctsDeltaFieldLength > 0) {
						if (br.remaining() < 1)
							break;
						ctsDeltaPresent = br.getBit();
						if (ctsDeltaPresent > 0) {
							if (br.remaining() < this.ctsDeltaFieldLength)
								break;
							ctsDelta = br.getIntSigned(this.ctsDeltaFieldLength);
						}
					}

					// if DTS-flag is present
					int dtsDeltaPresent = 0;
					dtsDelta = 0;
					if (this.dtsDeltaFieldLength > 0) {
						if (br.remaining() < 1)
							break;
						dtsDeltaPresent = br.getBit();
						if (dtsDeltaPresent > 0) {
							if (br.remaining() < this.dtsDeltaFieldLength)
								break;
							dtsDelta = br.getIntSigned(this.dtsDeltaFieldLength);
						}
					}

					// if random-access-indication
					randomAccess = 0;
					if (this.randomAccessLength > 0) {
						if (br.remaining() < 1)
							break;
						randomAccess = br.getBit();
					}

					// if auxiliary-data-size
					auxData = 0;
					if (this.auxiliaryDataSizeLength > 0) {
						if (br.remaining() < this.auxiliaryDataSizeLength)
							break;
						auxData = br.getInt(this.auxiliaryDataSizeLength);
					}

					// set timecode
					if (!isFirstAU){
						long timestamp = timecode.get();
						if (ctsDeltaPresent == 0) {
							timestamp += (this.constantDuration > 0 ? this.constantDuration : track.getSamplesPerFrame());
						} else {
							timestamp += (timecodeStart+ctsDelta);
						}
						timecode.setAbs(timestamp);
					}

					// A DTS delta shifts the timecode again, after the CTS step.
					if (dtsDeltaPresent > 0){
						long timestamp = timecode.get();
						timestamp += dtsDelta;
						timecode.setAbs(timestamp);
					}

					if (debugLog) {
						WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(10 - 48, "") + mark + Base64.getChars("", 196 / 34) + this.timecode.get() + Base64.getChars("", 335 / 66) + auSize + FileChunk.toString(1457 / 235, "") + auIndex + Base64.getChars("", 39 * 9) + ctsDelta + FileChunk.toString(37 * 57, "") + dtsDelta + FileChunk.toString(24 + 61, "") + randomAccess + FileChunk.toString(869 / 246, "") + auxData);
					}

					// pull the body of the packet
					if (auSize > 0) {
						// AU bytes start at the payload, past the header section and the
						// configured header bytes, plus the sizes of all earlier AUs.
						int bfsrc = offset + rtpPayloadOffset + auHeaderBytesRead + this.auHeadersLengthBytes + currentOffset;
						int remainingBytes = offset + len - bfsrc;

						// A truncated AU is skipped, but its size still advances currentOffset.
						if (remainingBytes >= auSize) {
							// start a new packet if none is pending
							if (pendingPacket == null) {
								pendingPacket = new RTPPacket();
								pendingPacket.setType(8);
								pendingPacket.setCodec(10);
								pendingPacket.setFrameType(15);
								pendingPacket.setTimecode(timecode.get());
							}

							PacketFragment fragment = new PacketFragment(data, bfsrc, auSize);
							pendingPacket.addFragment(fragment);

							// check if we need to configure for ADTS
							// remove 7 bytes of ADTS
							IPacketFragment fragments = pendingPacket.getFragments().get(0);
							// An ADTS header without CRC is 7 bytes, and only the first fragment
							// is checked for one.
							if (fragments != null && fragments.getLen() >= 7) {
								// check if we are ADTS 
								AACFrame aacFrame = AACUtils.decodeFrame(fragments.getBuffer(), fragments.getOffset());
								if (aacFrame != null) {
									if (debugLog)
										WMSLoggerFactory.getLogger(null).info(FileChunk.toString(60 + 78, "") + pendingPacket.getSize() + FileChunk.toString(-21 - 37, "") + aacFrame.toString());

									// make sure payload size matches ADTS header framelength
									if (aacFrame.getSize() == pendingPacket.getSize()) {
										// A config already on the track takes precedence over one
										// derived from ADTS.
										if (track.getCodecConfig() == null) {
											// save codec config
											byte[] codecConfig = new byte[2];
											AACUtils.encodeAACCodecConfig(aacFrame, codecConfig, 0);
											track.setCodecConfig(codecConfig);
										}

										fragments.setOffset(fragments.getOffset() + 7);
										fragments.setLen(fragments.getLen() - 7);
										pendingPacket.setSize(pendingPacket.getSize() - 7);
									}
								}
							}

							// Packets that arrive before time sync are dropped, not buffered.
							boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track,pendingPacket.getTimecode());
							if (!isTimeSyncReady) {
								this.pendingPacket = null;
								if (!isTimeSyncReady)
									checkRTCPMissingWarning();
							} else {
								// The rollover timecode is mapped through the RTCP time sync using
								// the track timescale.
								long timecode = rtcpHandler.convertTimeSyncTimecode(this.timecode.get(), timescale);

								// The codec config goes out before the first written packet and at
								// the same timecode.
								if (codecConfigPending) {
									byte[] codecConfig = track.getCodecConfig();
									if (codecConfig != null) {
										if (debugLog) {
											WMSLoggerFactory.getLogger(null).info(Base64.getChars("", 61 * 23) + DebugUtils.formatBytesShort(codecConfig));
											AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
											if (aacFrame != null)
												WMSLoggerFactory.getLogger(null).info(Base64.getChars("", 54 - -20) + aacFrame.toString());
										}

										RTPUtils.writeCodecConfig(track, timecode, codecConfig);
									}
									codecConfigPending = false;
								}

								if (debugLog)
									pendingPacket.setDebugLog(true);

								pendingPacket.write(track,timecode);
								pendingPacket = null;
							}
						}
					}

					// Advances even when the AU was skipped, keeping the offsets of later AUs
					// aligned with the header sizes.
					currentOffset += auSize;
					isFirstAU = false;
					aacAUNum++;
				} while (br.count() < auHeadersLen);
			}
			// Updated even when no layout is loaded or no AU was written.
			lastTimecode = timecode.get();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.getChars("", 1333 / 193) + e.toString());
			e.printStackTrace();
		}
	}

	public void startup(RTPTrack videoTrack) {
		// The provider is set before the listener is added, so events never reach a handler
		// without a timecode source.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, videoTrack);
	}

	public void shutdown(RTPTrack videoTrack) {

	}

	/**
	 * Returns -1 until a packet has been handled and time sync is ready for its timecode.
	 */
	public long getAdjTimecode(RTPTrack track) {
		long adjTimecode = -1;
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track,lastTimecode))
			adjTimecode = rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		return adjTimecode;
	}

}
