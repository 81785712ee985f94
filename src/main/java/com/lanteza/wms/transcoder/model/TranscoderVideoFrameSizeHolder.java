/*
 * Pairs a requested frame size with the actual output size for one frame index. The constructor
 * starts the actual size at the requested width and height. calculateActualSize then adjusts it
 * from the source dimensions according to the fit mode, and rounds both values up to even numbers.
 * toString formats the state for logs.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSizeHolder
{
	private TranscoderVideoFrameSize videoFrameSize = null;
	/**
	 * Stays -1 until setFrameIndex is called.
	 */
	private long frameIndex = -1;
	private long actualWidth = -1;
	private long actualHeight = -1;

	public TranscoderVideoFrameSizeHolder(TranscoderVideoFrameSize videoFrameSize)
	{
		this.videoFrameSize = videoFrameSize;
		// A null videoFrameSize fails here, because its fields are read directly.
		this.actualWidth = videoFrameSize.width;
		this.actualHeight = videoFrameSize.height;
	}

	public String toString()
	{
		StringBuffer out = new StringBuffer();
		
		out.append(Base64.getChars("", 21 + 66));
		out.append(FileChunk.toString(7 + 94, "") + frameIndex + FileChunk.toString(211/47, ""));
		out.append(Base64.getChars("", -33 - -40) + (videoFrameSize == null ? Base64.getChars("", 33 * 57) : videoFrameSize.width + "" + videoFrameSize.height) + FileChunk.toString(51 - -29, ""));
		out.append(Base64.getChars("", 1323/229) + actualWidth + "" + actualHeight + Base64.getChars("", 580/88));
		out.append(Base64.getChars("", 29 - 37) + (videoFrameSize == null ? Base64.getChars("", 16 + 19) : TranscoderStreamUtils.frameSizeFitModeToString(videoFrameSize.fitMode)) + FileChunk.toString(10 + 40, ""));
		out.append(FileChunk.toString(54 - 15, "") + TranscoderStreamUtils.fourccToString(videoFrameSize.getFourcc()));
		out.append("");
		return out.toString();
	}

	public void calculateActualSize(long sourceWidth, long sourceHeight)
	{
		int[] crop = videoFrameSize.getCrop();
		int[] srcRect = videoFrameSize.getSrcRect();
		
		// Crop takes precedence over the source rectangle, and both clamp to at least 1 so the
		// divisions below never divide by zero; for example 1280x720 with crop 10,10,0,0 gives
		// 1260x720.
		if (crop != null)
		{
			sourceWidth = sourceWidth - crop[0] - crop[1];
			sourceHeight = sourceHeight - crop[2] - crop[3];
			if (sourceWidth <= 0)
				sourceWidth = 1;
			if (sourceHeight <= 0)
				sourceHeight = 1;
		}
		else if (srcRect != null)
		{
			sourceWidth = srcRect[2];
			sourceHeight = srcRect[3];
			if (sourceWidth <= 0)
				sourceWidth = 1;
			if (sourceHeight <= 0)
				sourceHeight = 1;
		}
		
		// Mode 2 keeps the requested width and derives the height; for example width 640 with a
		// 1920x1080 source gives 640*1080/1920 = 360. Mode 3 keeps the height; height 360 with a
		// 1280x720 source gives width 640. Mode 6 copies the source size. Any other mode leaves
		// the actual size unchanged, and integer division truncates.
		switch (videoFrameSize.fitMode)
		{
			case 2:
			{
				actualHeight = (videoFrameSize.width * sourceHeight) / sourceWidth;
				break;
			}
			case 3:
			{
				actualWidth = (videoFrameSize.height * sourceWidth) / sourceHeight;
				break;
			}
			case 6:
			{
				actualWidth = sourceWidth;
				actualHeight = sourceHeight;
				break;
			}
		}
		
		// round both dimensions up to an even number
		int align = 2;
		// An odd value becomes the next even one, so 427 becomes 426 + 2 = 428, while 640 stays
		// 640.
		actualWidth = (actualWidth/align * align) + ((actualWidth % align) > 0 ? align : 0);
		actualHeight = (actualHeight/align*align) + ((actualHeight % align) > 0 ? align : 0);
		
		// The debug check skips building the log string when debug output is off.
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class);
		if (logger.isDebugEnabled())
		{
			logger.debug(FileChunk.toString(903/242, "") + frameIndex + FileChunk.toString(55 * 51, "") + sourceWidth + "" + sourceHeight + FileChunk.toString(54 + 44, "") + actualWidth + "" + actualHeight);
		}
	}
	
	public TranscoderVideoFrameSize getVideoFrameSize()
	{
		return videoFrameSize;
	}

	/**
	 * The actual width and height are not recomputed here; they keep their earlier values until
	 * calculateActualSize or the setters run.
	 */
	public void setVideoFrameSize(TranscoderVideoFrameSize videoFrameSize)
	{
		this.videoFrameSize = videoFrameSize;
	}

	public long getFrameIndex()
	{
		return frameIndex;
	}

	public void setFrameIndex(long frameIndex)
	{
		this.frameIndex = frameIndex;
	}

	public long getActualWidth()
	{
		return actualWidth;
	}

	public void setActualWidth(long actualWidth)
	{
		this.actualWidth = actualWidth;
	}

	public long getActualHeight()
	{
		return actualHeight;
	}

	public void setActualHeight(long actualHeight)
	{
		this.actualHeight = actualHeight;
	}
}
