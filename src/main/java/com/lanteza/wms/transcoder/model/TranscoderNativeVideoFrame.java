/*
 * Describes one raw video frame: the pixel buffer with its size, stride, start offset and fourcc,
 * plus a destination rectangle and alignment. isGood is the only check that the buffer really
 * covers the frame. The setters and getters only store and return values and validate nothing.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderNativeVideoFrame
{
	public byte[] bytes = null;
	public int width = 0;
	public int height = 0;
	public int stride = 0;
	public int frameStartOffset = 0;
	public long fourcc = 0;
	public int dstX = 0;
	public int dstY = 0;
	public int dstWidth = 0;
	public int dstHeight = 0;
	public int dstAlign = 0;

	/**
	 * @return true when the frame holds pixel bytes enough for its size
	 */
	public boolean isGood()
	{
		// Needs stride * height bytes after frameStartOffset; e.g. stride 1920, height 1080 and
		// offset 0 need at least 2073600 bytes. Width is only checked to be positive, never
		// against stride.
		return bytes != null && width > 0 && height > 0 && stride > 0 && bytes.length >= frameStartOffset + (stride * height);
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public void setStride(int stride)
	{
		this.stride = stride;
	}

	public void setFrameStartOffset(int frameStartOffset)
	{
		this.frameStartOffset = frameStartOffset;
	}

	public void setFourcc(long fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getDstX()
	{
		return dstX;
	}

	public void setDstX(int dstX)
	{
		this.dstX = dstX;
	}

	public int getDstY()
	{
		return dstY;
	}

	public void setDstY(int dstY)
	{
		this.dstY = dstY;
	}

	public int getDstWidth()
	{
		return dstWidth;
	}

	public void setDstWidth(int dstWidth)
	{
		this.dstWidth = dstWidth;
	}

	public int getDstHeight()
	{
		return dstHeight;
	}

	public void setDstHeight(int dstHeight)
	{
		this.dstHeight = dstHeight;
	}

	public int getDstAlign()
	{
		return dstAlign;
	}

	public void setDstAlign(int dstAlign)
	{
		this.dstAlign = dstAlign;
	}
}
