/*
 * Callback that receives a grabbed video frame as a BufferedImage.
 */
package com.lanteza.wms.transcoder.model;

import java.awt.image.BufferedImage;

public interface ITranscoderFrameGrabResult
{
	public void onGrabFrame(BufferedImage image);
}
