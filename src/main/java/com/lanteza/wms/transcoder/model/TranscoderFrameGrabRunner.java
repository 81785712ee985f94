/*
 * As a Runnable, converts one native video frame to a BufferedImage and hands it to the request's
 * callback.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.awt.image.BufferedImage;

public class TranscoderFrameGrabRunner implements Runnable
{
	private TranscoderFrameGrabHolder frameGrabHolder = null;
	private TranscoderNativeVideoFrame videoFrame = null;

	public TranscoderFrameGrabRunner(TranscoderFrameGrabHolder frameGrabHolder, TranscoderNativeVideoFrame videoFrame)
	{
		this.frameGrabHolder = frameGrabHolder;
		this.videoFrame = videoFrame;
	}

	public void run()
	{
		try
		{
			BufferedImage image = TranscoderStreamUtils.nativeImageToBufferedImage(videoFrame);
			// The conversion runs even when there is no callback; a null callback just drops the
			// image.
			if (frameGrabHolder.frameGrabResult != null)
				frameGrabHolder.frameGrabResult.onGrabFrame(image);
		}
		catch(Exception e)
		{
			// Failures in the conversion or in the callback are logged, not thrown, so the thread
			// running this carries on.
			WMSLoggerFactory.getLogger(TranscoderFrameGrabRunner.class).error(e.toString());
		}
	}
}
