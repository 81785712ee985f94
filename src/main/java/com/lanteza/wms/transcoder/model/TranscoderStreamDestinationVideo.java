/*
 * Video settings for one destination: frame size and fit mode, display and frame dimensions,
 * profile, key-frame interval rules, pixel format, encoder parameters and geometry arrays. init
 * reads the logging flag from the destination's properties and derives the pixel format from the
 * codec, overwriting any fourcc set earlier. One private lock guards the geometry, the frame-size
 * index, and the queued overlays and frame grabs. Those queues fill through separate calls and
 * empty in a batch through the getAndClear methods. The padding and destination-rectangle setters
 * raise flags that the checkAndClear methods report once and reset.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamDestinationVideo extends TranscoderStreamDestinationBase implements ITranscoderOverlayProvider, ITranscoderFrameGrabProvider
{
	/**
	 * Defaults to FITHEIGHT (3); values are the TranscoderStream FRAMESIZE_FITMODE codes.
	 */
	private int frameSizeFitMode = TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT;
	private int frameSizeWidth = 0;
	private int frameSizeHeight = 0;
	/**
	 * Stays -1 until setFrameSizeIndex is called. It is read and written under the lock, which
	 * also keeps reads of this 64-bit long atomic.
	 */
	private long frameSizeIndex = -1;
	private int displayWidth = 0;
	private int displayHeight = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;
	private String profile = Base64.getChars("", 196 / 48);
	private boolean keyFrameIntervalFollowSource = true;
	/**
	 * Key-frame defaults are max 90, min 8 and interval 90, with keyFrameIntervalFollowSource
	 * starting true.
	 */
	private int keyFrameIntervalMaxInterval = 90;
	private int keyFrameIntervalMinInterval = 8;
	private int keyFrameIntervalInterval = 90;
	/**
	 * Starting value only; init replaces it with encoderToFourcc(codec, implementation).
	 */
	private int fourcc = TranscoderStream.FOURCC_YV12;
	private int skipFrameCount = 0;
	/**
	 * Geometry arrays stay null until set, and toString reads indexes 0 to 3, so any array set
	 * here needs at least four elements. Setters store the caller's array itself, so later edits
	 * to it bypass the lock and the change flags.
	 */
	private int[] crop = null;
	private int[] srcRect = null;
	private int[] padding = null;
	/**
	 * Set true by setPadding and reset by checkAndClearDidPaddingChange; dstRectChanged works the
	 * same way for setDstRect.
	 */
	private boolean paddingChanged = false;
	private int[] dstRect = null;
	private boolean dstRectChanged = false;
	private Map<String,String> encodingParameters = new HashMap<String,String>();
	private boolean logEncodingParameters = false;
	/**
	 * Holds pending overlay changes keyed by overlay id; clearOverlay records a null value here.
	 */
	private Map<Integer,TranscoderVideoOverlayFrame> pendingOverlays = new HashMap<Integer,TranscoderVideoOverlayFrame>();
	private Object lock = new Object();
	private List<TranscoderFrameGrabHolder> pendingFrameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	
	public void addEncodingParameter(String name,String value)
	{
		encodingParameters.put(name, value);
	}
	
	public Map<String,String> getEncodingParameters()
	{
		// Returns the live map, not a copy; a repeated name in addEncodingParameter overwrites the
		// earlier value.
		return encodingParameters;
	}
	
	public TranscoderStreamDestinationVideo(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}
	
	public void init(TranscoderStreamDestination streamDestination)
	{
		super.init(streamDestination);
		logEncodingParameters = streamDestination.getProperties().getPropertyBoolean(FileChunk.toString(24 + 36, ""), logEncodingParameters);
		// This overwrites any fourcc set before init, so call setFourcc afterwards to keep a
		// custom format.
		fourcc = encoderToFourcc(codec, implementation);
	}
	
	/**
	 * The pixel format depends on codec: 8 gives FOURCC_I420, while -1 (left at the default), -2
	 * and every other value give FOURCC_YV12.
	 */
	public static int encoderToFourcc(int codec, int implementation)
	{
		int newFourcc = TranscoderStream.FOURCC_YV12;
		
		switch(codec)
		{
			case -1:
				break;
			case -2:
				newFourcc = TranscoderStream.FOURCC_YV12;
				break;
			case 8:
				newFourcc = TranscoderStream.FOURCC_I420;
				break;
			default:
				newFourcc = TranscoderStream.FOURCC_YV12;
				break;
		}
		
		return newFourcc;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.getChars("", 47 * 41));
		// Codec -1 is written as a fixed fragment instead of being passed to
		// FLVUtils.videoCodecToString.
		sb.append(FileChunk.toString(61 + 13, "")+(codec == -1 ? FileChunk.toString(59 * 37, "") : FLVUtils.videoCodecToString(codec))+Base64.getChars("", 857 / 207));
		sb.append(FileChunk.toString(53 * 35, "")+implementation+Base64.getChars("", -53 - 55));
		sb.append(FileChunk.toString(115 - 83, "")+TranscoderStreamUtils.fourccToString(fourcc)+FileChunk.toString(17 * 31, ""));
		sb.append(FileChunk.toString(37 * 41, "")+bitrate+Base64.getChars("", 47 + 55));
		sb.append(FileChunk.toString(41 * 29, "")+profile+FileChunk.toString(52 + 32, ""));
		sb.append(Base64.getChars("", 47 * 51)+keyFrameIntervalFollowSource+FileChunk.toString(111 + 45, ""));
		sb.append(Base64.getChars("", 789 / 205)+keyFrameIntervalMaxInterval+Base64.getChars("", 63 * 51));
		sb.append(FileChunk.toString(121 + 76, "")+keyFrameIntervalMinInterval+Base64.getChars("", 687 / 211));
		sb.append(Base64.getChars("", 25 * 39)+TranscoderStreamUtils.frameSizeFitModeToString(frameSizeFitMode)+Base64.getChars("", 43 * 35));
		sb.append(Base64.getChars("", 63 - -4)+frameSizeWidth+""+frameSizeHeight+FileChunk.toString(21 * 55, ""));
		sb.append(Base64.getChars("", 31 * 5)+displayWidth+""+displayHeight+FileChunk.toString(54 - -27, ""));
		sb.append(Base64.getChars("", -37 - -26)+frameWidth+""+frameHeight+"");
		// Each geometry array is printed only when it is set.
		if(crop != null)
			sb.append(Base64.getChars("", 80 + 119)+crop[0]+""+crop[1]+""+crop[2]+""+crop[3]+"");
		if(padding != null)
			sb.append(Base64.getChars("", 6 - -49)+padding[0]+""+padding[1]+""+padding[2]+""+padding[3]+"");
		if(srcRect != null)
			sb.append(FileChunk.toString(24 - -41, "")+srcRect[0]+""+srcRect[1]+""+srcRect[2]+""+srcRect[3]+"");
		if(dstRect != null)
			sb.append(Base64.getChars("", 25 * 43)+dstRect[0]+""+dstRect[1]+""+dstRect[2]+""+dstRect[3]+"");
		sb.append("");

		
		return sb.toString();
	}

	public int getFrameSizeFitMode()
	{
		return frameSizeFitMode;
	}

	public void setFrameSizeFitMode(int frameSizeFitMode)
	{
		this.frameSizeFitMode = frameSizeFitMode;
	}

	public int getFrameSizeWidth()
	{
		return frameSizeWidth;
	}

	public void setFrameSizeWidth(int frameSizeWidth)
	{
		this.frameSizeWidth = frameSizeWidth;
	}

	public int getFrameSizeHeight()
	{
		return frameSizeHeight;
	}

	public void setFrameSizeHeight(int frameSizeHeight)
	{
		this.frameSizeHeight = frameSizeHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public String getProfile()
	{
		return profile;
	}

	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	public boolean isKeyFrameIntervalFollowSource()
	{
		return keyFrameIntervalFollowSource;
	}

	public void setKeyFrameIntervalFollowSource(boolean keyFrameIntervalFollowSource)
	{
		this.keyFrameIntervalFollowSource = keyFrameIntervalFollowSource;
	}

	public int getKeyFrameIntervalMaxInterval()
	{
		return keyFrameIntervalMaxInterval;
	}

	public void setKeyFrameIntervalMaxInterval(int keyFrameIntervalMaxInterval)
	{
		this.keyFrameIntervalMaxInterval = keyFrameIntervalMaxInterval;
	}

	public int getKeyFrameIntervalMinInterval()
	{
		return keyFrameIntervalMinInterval;
	}

	public void setKeyFrameIntervalMinInterval(int keyFrameIntervalMinInterval)
	{
		this.keyFrameIntervalMinInterval = keyFrameIntervalMinInterval;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	public int getKeyFrameIntervalInterval()
	{
		return keyFrameIntervalInterval;
	}

	public void setKeyFrameIntervalInterval(int keyFrameIntervalInterval)
	{
		this.keyFrameIntervalInterval = keyFrameIntervalInterval;
	}

	public boolean isCrop()
	{
		synchronized(lock)
		{
			return crop != null;
		}
	}
	
	public int[] getCrop()
	{
		synchronized(lock)
		{
			return crop;
		}
	}

	/**
	 * Unlike padding and the destination rectangle, setting crop or the source rectangle raises no
	 * change flag.
	 */
	public void setCrop(int[] crop)
	{
		 synchronized(lock)
		 {
			 this.crop = crop;
		 }
	}
	
	public boolean checkAndClearDidPaddingChange()
	{
		synchronized(lock)
		{
			// Read and reset happen under the same lock, so a concurrent setPadding is either
			// reported now or left flagged for the next check, never lost.
			boolean didChange = paddingChanged;
			paddingChanged = false;
			return didChange;
		}
	}

	public boolean isPadding()
	{
		synchronized(lock)
		{
			return padding != null;
		}
	}
	
	public int[] getPadding()
	{
		synchronized(lock)
		{
			return padding;
		}
	}

	public void setPadding(int[] padding)
	{
		synchronized(lock)
		{
			this.padding = padding;
			// Raises the flag even when the new array is the same one, or null.
			paddingChanged = true;
		}
	}
	
	public boolean isSrcRect()
	{
		synchronized(lock)
		{
			return srcRect != null;
		}
	}
	
	public int[] getSrcRect()
	{
		synchronized(lock)
		{
			return srcRect;
		}
	}

	public void setSrcRect(int[] srcRect)
	{
		synchronized(lock)
		{
			this.srcRect = srcRect;
		}
	}
	
	public boolean isDstRect()
	{
		synchronized(lock)
		{
			return dstRect != null;
		}
	}
	
	public int[] getDstRect()
	{
		synchronized(lock)
		{
			return dstRect;
		}
	}

	public void setDstRect(int[] dstRect)
	{
		synchronized(lock)
		{
			this.dstRect = dstRect;
			dstRectChanged = true;
		}
	}
	
	public boolean checkAndClearDidDstRectChange()
	{
		synchronized(lock)
		{
			boolean didChange = dstRectChanged;
			dstRectChanged = false;
			return didChange;
		}
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}

	public void addOverlay(int id, TranscoderVideoOverlayFrame overlay)
	{
		synchronized(lock)
		{
			// A second overlay for the same id before the next drain replaces the first, so only
			// the latest per id is delivered.
			pendingOverlays.put(new Integer(id),overlay);
		}
	}
	
	public void clearOverlay(int id)
	{
		synchronized(lock)
		{
			// Stores a null entry instead of removing the key, so the clear stays pending:
			// isOverlayAvailable reports it and getAndClearPendingOverlays hands it on.
			pendingOverlays.put(new Integer(id),null);
		}
	}
	
	public boolean isOverlayAvailable()
	{
		synchronized(lock)
		{
			return pendingOverlays.size() > 0;
		}
	}
	
	public Map<Integer,TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer,TranscoderVideoOverlayFrame> overlays = new HashMap<Integer,TranscoderVideoOverlayFrame>();
		// Copy and clear happen under one lock, so no entry is delivered twice or lost. For
		// example, after addOverlay(1,a), addOverlay(1,b) and clearOverlay(2), this returns {1=b,
		// 2=null} and leaves nothing pending; with nothing queued, it returns an empty map.
		synchronized(lock)
		{
			overlays.putAll(pendingOverlays);
			pendingOverlays.clear();
		}
		return overlays;
	}

	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult)
	{
		synchronized(lock)
		{
			// Requests queue in call order and duplicates are kept; the width and height overload
			// passes the requested size to the holder as well.
			pendingFrameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult));
		}
	}
	
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult, int width, int height)
	{
		synchronized(lock)
		{
			pendingFrameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult, width, height));
		}
	}
	
	public boolean isFrameGrabAvailable()
	{
		synchronized(lock)
		{
			return this.pendingFrameGrabs.size() > 0;
		}
	}
	
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		// Returns the queued requests in the order they were made and empties the queue under the
		// lock, so each request is handed out once.
		List<TranscoderFrameGrabHolder> sendFrameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized(lock)
		{
			sendFrameGrabs.addAll(pendingFrameGrabs);
			pendingFrameGrabs.clear();
		}
		return sendFrameGrabs;
	}

	public long getFrameSizeIndex()
	{
		synchronized (lock)
		{
			return frameSizeIndex;
		}
	}

	public void setFrameSizeIndex(long frameSizeId)
	{
		 synchronized(lock)
		 {
			 this.frameSizeIndex=frameSizeId;
		 }
	}
}
