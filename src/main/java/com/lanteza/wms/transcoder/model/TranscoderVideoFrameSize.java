/*
 * Describes a requested output frame: width, height, fit mode, fourcc, and optional four-element
 * crop and source-rectangle arrays. toString formats these for logs using TranscoderStreamUtils.
 * TranscoderVideoFrameSizeHolder reads the fields directly and uses fit mode, crop and source
 * rectangle to work out the actual output size.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSize
{
	protected int width = 0;
	protected int height = 0;
	/**
	 * In TranscoderVideoFrameSizeHolder, mode 3 keeps the height and derives the width from the
	 * source aspect ratio.
	 */
	protected int fitMode = 3;
	protected int fourcc = 842094169;
	/**
	 * The holder subtracts elements 0 and 1 from the source width and elements 2 and 3 from the
	 * height; the array is stored by reference and not copied.
	 */
	protected int[] crop = null;
	/**
	 * The holder uses elements 2 and 3 as the source width and height, and ignores this array when
	 * crop is set.
	 */
	protected int[] srcRect = null;	
	
	public TranscoderVideoFrameSize(int width, int height, int fitMode, int[] crop, int[] srcRect, int fourcc)
	{
		this.width = width;
		this.height = height;
		this.fitMode = fitMode;
		this.fourcc = fourcc;
		this.crop = crop;
		this.srcRect = srcRect;
	}	
	
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		
		out.append(FileChunk.toString(1292/238, ""));
		out.append(Base64.getChars("", 45 - 15) + width + "" + height + "");
		out.append(Base64.getChars("", 43 * 27) + TranscoderStreamUtils.frameSizeFitModeToString(fitMode) + FileChunk.toString(75 - 57, ""));
		out.append(Base64.getChars("", 41 * 21) + TranscoderStreamUtils.fourccToString(fourcc) + "");
		// The crop and source rectangle are appended only when they are set, and each must then
		// have at least four elements.
		if (crop != null)
		{
			out.append(FileChunk.toString(-50 - 52, "") + crop[0] + "" + crop[1] + "" + crop[2] + "" + crop[3] + "");
		}
		if (srcRect != null)
		{
			out.append(Base64.getChars("", 5 * 31) + srcRect[0] + "" + srcRect[1] + "" + srcRect[2] + "" + srcRect[3] + "");
		}
		out.append("");
		return out.toString();
	}
	
	public int getWidth()
	{
		return width;
	}	
	
	public void setWidth(int width)
	{
		this.width = width;
	}	
	
	public int getHeight()
	{
		return height;
	}	
	
	public void setHeight(int height)
	{
		this.height = height;
	}	

	public int getFitMode()
	{
		return fitMode;
	}

	public void setFitMode(int fitMode)
	{
		this.fitMode = fitMode;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int[] getCrop()
	{
		return crop;
	}

	public void setCrop(int[] crop)
	{
		this.crop = crop;
	}

	public int[] getSrcRect()
	{
		return srcRect;
	}

	public void setSrcRect(int[] srcRect)
	{
		this.srcRect = srcRect;
	}	
}
