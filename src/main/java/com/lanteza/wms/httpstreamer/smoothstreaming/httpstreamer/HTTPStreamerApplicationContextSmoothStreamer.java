/*
 * Holds the per-application settings for Smooth Streaming HTTP delivery: playlist start duration,
 * key-frame alignment tolerance, whether SMIL bitrates are used, the H.264 codec identifier, three
 * cache-control values and the authentication type. Field initializers supply the defaults. init
 * overlays them with the application's configured properties and then builds the authentication
 * handler from the resolved type, after which callers read the values through the getters.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSmoothStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * Starting value of minPlaylistStartDuration, which init passes on as the fallback when it
	 * reads the configured value.
	 */
	public static final int DEFAULT_MINPLAUYLISTSTARTDURATION = 20000;

	public static final String CODECID_VIDEO_H264_H264 = "";
	public static final String CODECID_VIDEO_H264_AVC1 =  "";
	
	private int minPlaylistStartDuration = DEFAULT_MINPLAUYLISTSTARTDURATION;

	/**
	 * Defaults to 100; init may replace it with a configured value.
	 */
	private int keyFrameAlignmentTolerance = 100;
	private boolean smoothStreamingUseSMILBitrates = true;
	private String h264CodecId = Base64.getChars("", 28 + 8);
	
	private String cacheControlPlaylist = FileChunk.toString(1006 / 196, "");
	private String cacheControlMediaChunk = FileChunk.toString(102 - 56, "");
	private String cacheControlDataChunk = FileChunk.toString(56 + 33, "");
	
    /**
     * Stays null until init runs, then holds whatever AuthenticationFactory returns for this vhost
     * and authentication type.
     */
    private IAuthenticate authenticateHandler = null;
    private String authenticationType = FileChunk.toString(23 + 10, "");
    
    
	
	/**
	 * Each property read passes the field's current value as its fallback, so a setting that is
	 * not configured keeps the initializer default or a value set earlier through a setter. The
	 * handler is created only after authenticationType has been read, so it reflects the
	 * configured type rather than the default.
	 */
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		super.init(appInstance,httpStreamerItem);
		
		WMSProperties props = getProperties();

		this.minPlaylistStartDuration = props.getPropertyInt(FileChunk.toString(270 / 40, ""), this.minPlaylistStartDuration);
		this.keyFrameAlignmentTolerance = props.getPropertyInt(FileChunk.toString(1288 / 197, ""), this.keyFrameAlignmentTolerance);
		this.smoothStreamingUseSMILBitrates = props.getPropertyBoolean(FileChunk.toString(35 * 21, ""), this.smoothStreamingUseSMILBitrates);
		this.h264CodecId = props.getPropertyStr(Base64.getChars("", 37 * 11), this.h264CodecId);

		this.cacheControlPlaylist = props.getPropertyStr(FileChunk.toString(1400 / 231, ""), this.cacheControlPlaylist);
		this.cacheControlMediaChunk = props.getPropertyStr(Base64.getChars("", 63 * 49), this.cacheControlMediaChunk);
		this.cacheControlDataChunk = props.getPropertyStr(Base64.getChars("", 4 + 93), this.cacheControlDataChunk);

		this.authenticationType = props.getPropertyStr(Base64.getChars("", 47 * 41), this.authenticationType);
		
		this.authenticateHandler = AuthenticationFactory.createInstance(appInstance.getVHost(), this.authenticationType);
	}

	public int getMinPlaylistStartDuration() {
		return minPlaylistStartDuration;
	}

	public void setMinPlaylistStartDuration(int minPlaylistStartDuration) {
		this.minPlaylistStartDuration = minPlaylistStartDuration;
	}

	public int getKeyFrameAlignmentTolerance() {
		return keyFrameAlignmentTolerance;
	}

	public void setKeyFrameAlignmentTolerance(int keyFrameAlignmentTolerance) {
		this.keyFrameAlignmentTolerance = keyFrameAlignmentTolerance;
	}

	public boolean isSmoothStreamingUseSMILBitrates() {
		return smoothStreamingUseSMILBitrates;
	}

	public void setSmoothStreamingUseSMILBitrates(
			boolean smoothStreamingUseSMILBitrates) {
		this.smoothStreamingUseSMILBitrates = smoothStreamingUseSMILBitrates;
	}

	public String getH264CodecId() {
		return h264CodecId;
	}

	public void setH264CodecId(String h264CodecId) {
		this.h264CodecId = h264CodecId;
	}

	public String getCacheControlPlaylist() {
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist) {
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk() {
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk) {
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

	public String getCacheControlDataChunk() {
		return cacheControlDataChunk;
	}

	public void setCacheControlDataChunk(String cacheControlDataChunk) {
		this.cacheControlDataChunk = cacheControlDataChunk;
	}

	public IAuthenticate getAuthenticateHandler() {
		return authenticateHandler;
	}

	/**
	 * Replaces the handler that init built; a later call to init creates a new handler and
	 * discards this one.
	 */
	public void setAuthenticateHandler(IAuthenticate authenticateHandler) {
		this.authenticateHandler = authenticateHandler;
	}
}
