/*
 * Drives the scaling step of the video pipeline. It pairs each decoded frame held in the shared
 * session video state with the next encoder frame slot, and pushes pending overlay,
 * destination-rectangle and padding changes to the native session. It then has the native layer
 * transfer the decoder buffer slot into the encoder buffer slot. After the transfer it serves
 * pending frame grabs from the decoded image and hands the frame to every encoder worker that is
 * not in pass-through mode. The session-video lock guards all queue and counter state. Decoded
 * frames arrive through addDecodedFrame, and encoders report back through markEncoderFrameDone.
 * Both call runIfNeeded.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoScaler extends TranscoderWorkerBase
{
    private TranscoderStreamSourceVideo streamSource = null;
    private TranscoderSessionVideo sessionVideo = null;
    private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
    private List<TranscoderWorkerVideoEncoder> videoEncoderWorkers = null;

    /**
     * Initialize object
     */
    public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo streamSource)
    {
        super.init(liveStreamTranscoder);
        // Session video, its lock, and the decoder and encoder workers are cached here, so the
        // session must already have them when init runs.
        sessionVideo = transcodingSession.getSessionVideo();
        lock = sessionVideo.getLock();
        this.streamSource = streamSource;
        
        videoDecoderWorker = transcodingSession.getVideoDecoderWorker();
        videoEncoderWorkers = transcodingSession.getVideoEncoderWorkers();
    }

    /**
     *Queue decoded frame
     */
    public void addDecodedFrame(TranscoderDecodedFrame decodedFrame)
    {
        synchronized (lock)
        {
            sessionVideo.addScalerDecodedFrame(decodedFrame);
            runIfNeeded();
        }
    }
    
    public void markEncoderFrameDone(long decoderFrame)
    {
        synchronized (lock)
        {
            // Reports a finished encoder frame to the shared state and re-checks whether a run is
            // needed, since getEncoderNextFrame in run depends on that state.
            sessionVideo.markEncoderFrameDone(decoderFrame);
            runIfNeeded();
        }
    }

    /**
     * Tests if scaler work is waiting
     * 
     * @return true if scaler work is waiting
     * @see com.lanteza.wms.transcoder.model.TranscoderWorkerBase#isWorkWaiting()
     */
    @Override
    protected boolean isWorkWaiting()
    {
        synchronized (lock)
        {
            if (!active)
                return false;
            return sessionVideo.isScalerWorkWaiting();
        }
    }

    public void run()
    {
        int cycleCount = 0;

        while (true)
        {
            try
            {
                long encoderFrame = -1;
                TranscoderDecodedFrame decodedFrame = null;

                boolean doExit = false;

                synchronized (lock)
                {
                    // As in the other workers, the limit is checked before incrementing, allowing
                    // up to maxCycleCount + 1 frames per run.
                    if (!active || (cycleCount > maxCycleCount))
                    {
                        doExit = true;
                    }
                    else
                    {
                        encoderFrame = sessionVideo.getEncoderNextFrame();
                        // A negative encoder frame exits before popping, so the decoded frame
                        // stays queued for a later run.
                        if (encoderFrame < 0)
                        {
                            doExit = true;
                        }
                        else
                        {
                            decodedFrame = sessionVideo.popScalerDecodedFrame();
                            if (decodedFrame == null)
                                doExit = true;
                            else
                                cycleCount++;
                        }
                    }

                    if (doExit)
                    {
                        isRunning = false;
                    	runIfNeeded();
                        return;
                    }
                }
                
        
                // frameCount is passed to the before and after notifications and incremented only
                // once a frame has gone through the transfer step.
                sessionVideo.notifyOnBeforeScaleFrame(streamSource, frameCount);

                // if there is an overlay change
                if(streamSource.isOverlayAvailable())
                {
                	// Overlays are keyed by an integer id. A null value is passed to native as
                	// null for that key, disabled overlays are skipped, and enabled ones are
                	// loaded and set only if the resulting native frame reports isGood.
                	Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = streamSource.getAndClearPendingOverlays();
                	Iterator<Integer> keyList = pendingOverlays.keySet().iterator();
                	while(keyList.hasNext())
                	{
                		int keyId = keyList.next();
	    				TranscoderVideoOverlayFrame streamOverlayFrame = pendingOverlays.get(keyId);
	    				if (streamOverlayFrame == null)
	    				{
	    					nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, keyId, null);
	    				}
	    				else if (streamOverlayFrame.isEnabled())
	    				{
			                streamOverlayFrame.loadImage(liveStreamTranscoder.getAppInstance());			            	
	    					TranscoderNativeVideoFrame nativeFrame = streamOverlayFrame.getVideoFrame();
	    					if (nativeFrame.isGood())
	    					{
	    						nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, keyId,nativeFrame);
	    					}
	    				}
                	}                	
                }
                
                //update all encoders before each render
                List<TranscoderStreamDestination> destinations = liveStreamTranscoder.getTranscodingStream().getDestinations();
                for(TranscoderStreamDestination destination : destinations)
                {
                    TranscoderStreamDestinationVideo video = destination.getVideo();
                    // Destinations with a negative index are skipped entirely. Their rectangle,
                    // padding and overlay change flags are then not checked or cleared, so those
                    // changes stay pending.
                    long index = video.getFrameSizeIndex();
                    if (index < 0)
                        continue;
                    
                    // The check-and-clear call means each rectangle change is sent to native once.
                    // The int array is widened element by element to long[4], for example
                    // {0,0,640,360} to {0L,0L,640L,360L}, and a null rectangle is passed on as
                    // null.
                    boolean rectChanged = video.checkAndClearDidDstRectChange();
                    if (rectChanged)
                    {
                        int[] rectInt = video.getDstRect();
                        long[] rect = null;
                        if (rectInt != null)
                        {
                            rect = new long[4];
                            for(int i=0; i< 4; i++)
                                rect[i] = (long)rectInt[i];
                        }
                        nativeSession.videoEncoderBufferSetDestinationRect(nativeObj, index, rect);
                    }
                    
                    // Padding follows the same send-once rule and the same four-element
                    // int-to-long widening, with null passed through.
                    boolean paddingChanged = video.checkAndClearDidPaddingChange();
                    if (paddingChanged)
                    {
                        int[] paddingInt = video.getPadding();
                        long[] padding = null;
                        if (paddingInt != null)
                        {
                            padding = new long[4];
                            for(int i=0; i< 4; i++)
                                padding[i] = (long)paddingInt[i];
                        }
                        nativeSession.videoEncoderBufferSetPadding(nativeObj, index, padding);
                    }
                    
                    if(video.isOverlayAvailable())
                    {
                    	// Same overlay handling as the source-side loop, but applied to this
                    	// destination's encoder buffer at its frame size index.
                    	Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = video.getAndClearPendingOverlays();
                    	Iterator<Integer> keyList = pendingOverlays.keySet().iterator();
                    	while(keyList.hasNext())
                    	{
                    		int keyId = keyList.next();
                    		TranscoderVideoOverlayFrame streamOverlayFrame = pendingOverlays.get(keyId);
    	    				if (streamOverlayFrame == null)
    	    				{
    		                    nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, index, keyId, null);
    	    				}
    	    				else if (streamOverlayFrame.isEnabled())
    	    				{
    			                streamOverlayFrame.loadImage(liveStreamTranscoder.getAppInstance());			            	
    	    					TranscoderNativeVideoFrame nativeFrame = streamOverlayFrame.getVideoFrame();
    	    					if (nativeFrame.isGood())
    	    					{
    	    						nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, index, keyId,nativeFrame);
    	    					}
    	    				}
                    	}
                    }
                }

                try
                {
                    // Both frame numbers grow without bound and are mapped into ring-buffer slots
                    // by modulo. For example, decoder frame 17 with 8 decoder frames uses slot 1,
                    // and encoder frame 10 with 4 encoder frames uses slot 2. A failure here is
                    // logged, and the frame is still counted and passed to the encoders below.
                    nativeSession.videoDecoderTransferFrame(nativeObj, decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), encoderFrame % sessionVideo.getEncoderTotalFrames());
                    doNativeLogging();
                }
                catch(Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.toString(15 * 29, "")+e.toString());
                }
                
                if (streamSource.isFrameGrabAvailable())
                {
                	// Each grab reads the same decoder slot into a frame sized by that grab's
                	// width and height. Only a result with non-null bytes is handed to a runner on
                	// the virtual host's handler thread pool, off this thread.
                	for (TranscoderFrameGrabHolder frameGrabHolder : streamSource.getAndClearPendingFrameGrabs())
                	{
                		TranscoderNativeVideoFrame nativeFrame = new TranscoderNativeVideoFrame();
                		nativeFrame.setWidth(frameGrabHolder.width);
                		nativeFrame.setHeight(frameGrabHolder.height);
    					nativeSession.videoDecoderBufferGetVideoFrame(nativeObj, decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), nativeFrame);
    					if(nativeFrame.bytes != null)
    	                {
    	    				TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(frameGrabHolder, nativeFrame);
    	    				liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
    					}
    				}
                }

                sessionVideo.notifyOnAfterScaleFrame(streamSource, frameCount);
                frameCount++;
                
                // Counters are advanced under the lock so the shared state stays consistent with
                // what the encoders are given.
                synchronized (lock)
                {
                    videoDecoderWorker.incDecoderCurrentFrame();
                    sessionVideo.incEncoderSentFrames();

                    int didEncode = 0;
                    // Every non-pass-through encoder receives the same decodedFrame object,
                    // stamped with this encoder frame number. With three encoders, one of them
                    // pass-through, didEncode ends at 2.
                    for (TranscoderWorkerVideoEncoder videoEncoderWorker : videoEncoderWorkers)
                    {
                        if (videoEncoderWorker.isPassThrough())
                            continue;
                        
                        didEncode++;
                        decodedFrame.encoderNextFrame = encoderFrame;
                        videoEncoderWorker.addEncoderFrame(decodedFrame);
                    }
                    
                    // The frame counter is recorded only when at least one encoder took the frame,
                    // and it holds the number of encoders expected to report that frame done.
                    if (didEncode > 0)
                        sessionVideo.addEncoderFrameCounter(encoderFrame, didEncode);
                }
            }
            catch (Exception e)
            {
                // A failure is logged and the loop goes on to the next frame. cycleCount was
                // already incremented for this frame.
                WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.toString(17 * 13, "")+e.toString());
                e.printStackTrace();
            }
        }
    }
}
