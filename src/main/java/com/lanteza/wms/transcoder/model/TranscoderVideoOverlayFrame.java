/*
 * Holds one overlay image as a native video frame for the transcoder. The pixels come either as
 * raw bytes passed to a constructor or from an image file read by loadImage. loadImage expands the
 * configured path with a map built from the virtual host and application names. It then reads the
 * file with ImageIO, packs its pixels four bytes each, and fills the wrapped frame with the bytes,
 * stride and size. The destination position, size and alignment accessors pass straight through to
 * that wrapped frame, so placement can be set before or after the image is loaded.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class TranscoderVideoOverlayFrame 
{
	/**
	 * Created eagerly so the dst placement setters work before any image is loaded; its isGood
	 * result also decides whether loadImage does any work.
	 */
	public TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
	public boolean enabled = true;
	public int index = 0;
	public String imagePath = null;
	/**
	 * A percentage: values below 100 scale each pixel's alpha in loadImage, while 100 or more
	 * leaves alpha unchanged.
	 */
	public int opacity = 100;
	
	public TranscoderVideoOverlayFrame()
	{
	
	}
	
	public TranscoderVideoOverlayFrame(String imagePath)
	{
		this.imagePath = imagePath;
	}
	
	public TranscoderVideoOverlayFrame(String imagePath,int opacity)
	{
		this.imagePath = imagePath;
		this.opacity = opacity;
	}

	/**
	 * Expects imageBytes at four bytes per pixel with rows packed without padding, since the
	 * stride is width times four (width 320 gives stride 1280); the dst size defaults to the image
	 * size and opacity is not applied here.
	 */
	public TranscoderVideoOverlayFrame(int imageWidth,int imageHeight,byte[] imageBytes)
	{
	    videoFrame.setFourcc(1095911234L);
	    videoFrame.setBytes(imageBytes);
	    videoFrame.setStride(imageWidth<<2);
	    videoFrame.setFrameStartOffset(0);
	    videoFrame.setWidth(imageWidth);
	    videoFrame.setHeight(imageHeight);
	    videoFrame.setDstWidth(imageWidth);
	    videoFrame.setDstHeight(imageHeight);
	}
	
	public boolean isGood()
	{
	    return videoFrame.isGood();
	}
	
	public void loadImage(IApplicationInstance appInstance)
	{
		try
		{
			// Returns early once the frame is good, so repeated calls are cheap and a later
			// imagePath change has no effect while the frame stays good.
			if (videoFrame.isGood())
				return;

			if (imagePath == null)
				return;

			String srcImagePath = imagePath;
			if (srcImagePath.indexOf("") >= 0)
			{
				// Host entries are added only when a vhost exists; the application and instance
				// names are added either way.
				Map<String, String> env = new HashMap<String, String>();
				IVHost vhost = appInstance.getVHost();
				if (vhost != null)
				{
					env.put(Base64.getChars("", 84 + 9), vhost.getName());
					env.put(FileChunk.toString(31 * 13, ""), vhost.getHomePath());
				}
				env.put(FileChunk.toString(51 - 41, ""), appInstance.getApplication().getName());
				env.put(Base64.getChars("", 30 + 107), appInstance.getName());
				srcImagePath = SystemUtils.expandEnvironmentVariables(srcImagePath, env);
			}

			File srcImageFile = new File(srcImagePath);
			// A missing or unreadable file is logged and leaves the frame unset, so isGood stays
			// false.
			if (!srcImageFile.exists())
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(52 - 44, "") + appInstance.getContextStr() + FileChunk.toString(1 - 44, "") + srcImagePath);
				return;
			}
	
			BufferedImage bufferedImage = ImageIO.read(srcImageFile);
			if (bufferedImage == null)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("", 1210 / 205) + appInstance.getContextStr() + Base64.getChars("", 580 / 93) + srcImagePath);
				return;
			}
	
			// pack each pixel as B, G, R, A bytes, scaling alpha by the opacity
			int imageWidth = bufferedImage.getWidth();
			int imageHeight = bufferedImage.getHeight();
			// Multiplication binds tighter than the shift, so a 100x50 image needs (100*50)<<2 =
			// 20000 bytes.
			byte[] imageBytes = new byte[imageWidth*imageHeight<<2];
			int imageOffset = 0;
			for(int y = 0;y<imageHeight;y++)
			{
				for (int x = 0;x<imageWidth;x++)
				{
					// getRGB yields packed ARGB in the default sRGB model, so the low byte is blue
					// and the top byte is alpha.
					int color = bufferedImage.getRGB(x, y);
					imageBytes[(imageOffset<<2) + 0] = (byte)((color>>>0) & 0x00ff);
					imageBytes[(imageOffset<<2) + 1] = (byte)((color>>>8) & 0x00ff);
					imageBytes[(imageOffset<<2) + 2] = (byte)((color>>>16) & 0x00ff);
					int imageAlpha = (color>>>24) & 0x00ff;
					if (opacity < 100)
						imageAlpha = imageAlpha*opacity/100;
					imageBytes[(imageOffset<<2) + 3] = (byte)imageAlpha;
					imageOffset++;
				}
			}
	
			// Keeps any dst size set before loading; only a zero or negative value falls back to
			// the image size.
			if (videoFrame.getDstWidth() <= 0)
				videoFrame.setDstWidth(imageWidth);
			if (videoFrame.getDstHeight() <= 0)
				videoFrame.setDstHeight(imageHeight);

		    videoFrame.setFourcc(1095911234L);
		    videoFrame.setBytes(imageBytes);
		    videoFrame.setStride(imageWidth<<2);
		    videoFrame.setFrameStartOffset(0);
		    videoFrame.setWidth(imageWidth);
		    videoFrame.setHeight(imageHeight);

		}
		catch(Exception e)
		{
			// Any failure, including an I/O error from ImageIO, is logged and swallowed, so
			// callers should check isGood afterwards.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("", 1407 / 202)+e.toString());
		}
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public TranscoderNativeVideoFrame getVideoFrame()
	{
		return videoFrame;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public String getImagePath()
	{
		return imagePath;
	}

	public void setImagePath(String imagePath)
	{
		this.imagePath = imagePath;
	}

	public int getOpacity()
	{
		return opacity;
	}

	public void setOpacity(int opacity)
	{
		this.opacity = opacity;
	}
	
	/**
	 * The dst accessors delegate to the wrapped frame; no copy of these values is stored in this
	 * object.
	 */
	public int getDstX()
	{
	    return videoFrame.getDstX();
	}
	
	public void setDstX(int dstX)
	{
	    videoFrame.setDstX(dstX);
	}

    public int getDstY()
    {
        return videoFrame.getDstY();
    }
    
    public void setDstY(int dstY)
    {
        videoFrame.setDstY(dstY);
    }

    public int getDstWidth()
    {
        return videoFrame.getDstWidth();
    }
    
    public void setDstWidth(int dstWidth)
    {
        videoFrame.setDstWidth(dstWidth);
    }

    public int getDstHeight()
    {
        return videoFrame.getDstHeight();
    }
    
    public void setDstHeight(int dstHeight)
    {
        videoFrame.setDstHeight(dstHeight);
    }
    
    public int getDstAlign()
    {
        return videoFrame.getDstAlign();
    }
    
    public void setDstAlign(int align)
    {
        videoFrame.setDstAlign(align);
    }
    
}
