/*
 * Queue of frame grab requests. grabFrame records a result callback, optionally with a size, and
 * the consumer takes all pending requests through getAndClearPendingFrameGrabs.
 */
package com.lanteza.wms.transcoder.model;

import java.util.List;

public interface ITranscoderFrameGrabProvider
{
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult);
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult, int width, int height);
	public boolean isFrameGrabAvailable();
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs();
}
