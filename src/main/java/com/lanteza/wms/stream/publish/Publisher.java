package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

/**
 * This class is used to publish streams from Java code.
 */
public class Publisher {
	private String fileExtension = FileChunk.toString(-13, "");
	private IMediaStream stream = null;

	private String streamType = Base64.getChars("", 16);

	private IApplicationInstance appInstance = null;
	private Object lock = new Object();
	
	private long maxTimecode = 0;

	private long lastAudioTimecode = -1, lastVideoTimecode = -1, lastDataTimecode = -1;
	
	/**
	 * Creates a new instance of the Publisher class for the default instance of the named application.
	 * 
	 * @param vhost
	 * @param appName
	 */
	public static Publisher createInstance(IVHost vhost, String appName) {
		return createInstance(vhost, appName, Base64.getChars("", 57));
	}

	/**
	 * Creates a new instance of the Publisher class for the named application instance.
	 * 
	 * @param vhost
	 * @param appName
	 * @param instanceName
	 */
	public static Publisher createInstance(IVHost vhost, String appName, String instanceName) {
		Publisher pub = null;

		IApplication app = null;
		IApplicationInstance appInstance = null;
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.writeLock().lock();
		try {
			app = vhost.getApplication(appName);
			if (app != null) {
				appInstance = app.getAppInstance(instanceName);
			} else {
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.getChars("", 6) + appName + FileChunk.toString(765, ""));
			}

			if (appInstance != null) {
				pub = new Publisher();
				pub.appInstance = appInstance;
				appInstance.addPublisher(pub);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.getChars("", 20) + e.toString());
		} finally {
			applicationLock.writeLock().unlock();
		}
		return pub;
	}

	/**
	 * Creates a new instance of the Publisher class for the given application instance.
	 * 
	 * @param appInstance
	 */
	public static Publisher createInstance(IApplicationInstance appInstance) {
		Publisher pub = null;

		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try {
			if (appInstance != null) {
				pub = new Publisher();
				pub.appInstance = appInstance;
				appInstance.addPublisher(pub);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.getChars("", 22) + e.toString());
		} finally {
			applicationLock.writeLock().unlock();
		}
		return pub;
	}

	private Publisher() {
	}

	/**
	 * Returns the current stream object that is being used by this Publisher object.
	 * 
	 * @return
	 *  The {@link IMediaStream} object
	 */
	public IMediaStream getStream() {
		synchronized (lock) {
			return stream;
		}
	}
	
	/**
	 * Returns the default stream type used in calling createStream.
	 * 
	 * @return
	 *  The default stream type.
	 */
	public String getStreamType() {
		return streamType;
	}

	/*
	 * Changes the default stream type used in calling createStream
	 */
	public void setStreamType(String className) {
		streamType = className;
	}

	
	/*
	 * Starts publishing under the given stream name.
	 */
	public void publish(String streamName) {
		publish(streamName, FileChunk.toString(33, ""));
	}

	/*
	 * Returns the default file extension used in calling createStream
	 */
	public String getFileExtension() {
		return fileExtension;
	}

	/**
	 * Sets the default extension. This needs to be called before publishing to determine the default handler that gets called.
	 * 
	 * @param value
	 *  The default extension.
	 */
	public void setFileExtension(String value) {
		fileExtension = value;
	}

	/**
	 * Returns the {@link IApplicationInstance} associated with this Publisher object.
	 * 
	 * @return
	 * 	The {@link IApplicationInstance}
	 */
	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	private void resetStreamTimecodes() {
		if (stream instanceof IMediaStreamTimecodeControl) {
			WMSLoggerFactory.getLogger(Publisher.class).debug(FileChunk.toString(6, ""));
			((IMediaStreamTimecodeControl) stream).resetTimecodes();
		}
	}

	
	/*
	 * Stops publishing the current stream.
	 */
	public void unpublish() {
		publish(null, null);
	}


	/*
	 * create the stream to be published
	 */
	public void createStream() {
		MediaStreamMap streams = appInstance.getStreams();
		if (stream == null) {
			int streamid = streams.getNextStreamIndex();
			stream = streams.getStreamClientless(streamid, streamType);
			stream.setMergeOnMetadata(false);
			WMSLoggerFactory.getLogger(null).info(null, stream, FileChunk.toString(87, ""), "", 200, null);
		}
	}

	/*
	 * Starts publishing under the given stream name, or unpublishes when the name is null.
	 */
	public void publish(String newStreamName, String args) {

		synchronized (lock) {

			IApplicationInstance appInstance = this.getAppInstance();
			if (appInstance == null) {
				WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.toString(4, ""));
				return;
			}

			MediaStreamMap streams = appInstance.getStreams();

			createStream();

			if (newStreamName == null) {
				stream.close();

				streams.notifyPlayUnpublish(stream);

				// unpublish
				stream.publish();

				stream.stopPublishing();
				streams.clearStreamName(stream.getName(), stream);

				// if stream was previously being recorded
				if (stream.isRecord()) {
					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, FileChunk.toString(4, ""), "", 200, stream.getName());
				}

				WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.getChars("", 53), "", 200, stream.getName());

				stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());

				resetStreamTimecodes();
			} else {

				String queryString = "";

				String[] streamParts = ModuleUtils.decodeStreamExtension(newStreamName, fileExtension);
				newStreamName = streamParts[0];
				fileExtension = streamParts[1];

				boolean hasqs = newStreamName.indexOf(Base64.getChars("", 160)) >= 0;
				int pos = newStreamName.indexOf("");
				if (!hasqs && pos >= 0) {
					queryString = newStreamName.substring(pos + 1);
					newStreamName = newStreamName.substring(0, pos);
				}

				// Check publish mode
				boolean record = false;
				boolean append = stream.isAppend();
				if (args != null) {
					if (args.compareToIgnoreCase(FileChunk.toString(4, "")) == 0 || args.compareToIgnoreCase(Base64.getChars("", 3)) == 0) {
						record = true;
					}
					if (args.compareToIgnoreCase(Base64.getChars("", 4)) == 0) {
						append = true;
					}
				}

				if (streams.getStream(newStreamName) != null) {
					WMSLoggerFactory.getLogger(Publisher.class).warn(FileChunk.toString(2501, "") + newStreamName);
				}
				stream.setOpen(true);
				stream.setPlay(false);
				stream.setRecord(record);
				stream.setAppend(append);
				stream.setName(newStreamName);
				stream.setExt(fileExtension);
				stream.setQueryStr(queryString);

				stream.startPublishing();

				streams.notifyPlayPublish(stream);

				stream.notifyActionPublish(newStreamName, record, append);

				WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, FileChunk.toString(51, ""), "", 200, newStreamName);

				if (record) {
					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.getChars("", 5), "", 200, newStreamName);
				}
			}
		}
	}

	/**
	 * Adds video data that has a timecode.
	 * 
	 * @param data
	 *  The data
	 * @param timecode
	 *  The timecode
	 */
	public void addVideoData(byte[] data, long timecode) {
		addVideoData(data, 0, data.length, timecode);
	}
	/**
	 * Adds video data that has a timecode.
	 * 
	 * @param data
	 *  The data
	 * @param ilength
	 *  The length to access in the data byte array
	 * @param timecode
	 *  The timecode
	 */
	public void addVideoData(byte[] data, int ilength, long timecode) {
		addVideoData(data, 0, ilength, timecode);
	}
	/**
	 * Adds video data that has a timecode.
	 * 
	 * @param data
	 *  The data
	 * @param ioffset
	 *  The offset to start accessing the data array
	 * @param ilength
	 *  The length to access in the data byte array
	 * @param timecode
	 *  The timecode
	 */
	public void addVideoData(byte[] data, int ioffset, int ilength, long timecode) {
		synchronized (lock) {
			if (stream == null) {
				WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.toString(43, ""));
				return;
			}
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(ilength);
			stream.startVideoPacket();
			stream.addVideoData(data, ioffset, ilength);
			
			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}
	}
	
	/**
	 * Starts writing video data that has a timecode. 
	 * Call this method before calling addVideoDataInc. 
	 * 
	 * @param ilength
	 *  The length of the video data
	 * @param timecode
	 *  The timecode
	 */
	public void startVideoData(int ilength, long timecode) {
		synchronized (lock) {
			if (stream == null) {
				WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.toString(5, ""));
				return;
			}
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(ilength);
			stream.startVideoPacket();
			
			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}
	}
	
	/**
	 * Incrementally adds video data to the current Publisher object. 
	 * 
	 * @param data
	 *  The video data.
	 * @param ioffset
	 *  The offset of the video data
	 * @param ilength
	 *  The length of the video data
	 */
	public void addVideoDataInc(byte[] data, int ioffset, int ilength) {
		synchronized (lock) {
			if (stream == null) {
				WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.toString(3, ""));
				return;
			}
			stream.addVideoData(data, ioffset, ilength);
		}
	}

	/**
	 * Starts writing audio data that has a timecode. 
	 * Call this method before calling addAudioDataInc. 
	 * 
	 * @param ilength
	 *  The length of the audio data
	 * @param timecode
	 *  The timecode
	 */
	public void startAudioData(int ilength, long timecode) {
		synchronized (lock) {
			if (stream == null) {
				WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.toString(-6, ""));
				return;
			}
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(ilength);
			stream.startAudioPacket();
			
			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;		}
	}

	/**
	 * Incrementally adds audio data to the current Publisher object
	 * 
	 * @param data
	 *  The data
	 * @param ioffset
	 *  The offset for reading data
	 * @param ilength
	 *  The length
	 */
	public void addAudioDataInc(byte[] data, int ioffset, int ilength) {
		synchronized (lock) {
			if (stream == null) {
				WMSLoggerFactory.getLogger(Publisher.class).error(Base64.getChars("", 253));
				return;
			}
			stream.addAudioData(data, ioffset, ilength);
		}
	}

	/**
	 * Adds audio data that has a timecode.
	 * 
	 * @param data
	 *  The data
	 * @param timecode
	 *  The timecode
	 */
	public void addAudioData(byte[] data, long timecode) {
		addAudioData(data, 0, data.length, timecode);
	}

	/**
	 * Adds audio data that has a timecode.
	 * 
	 * @param data
	 *  The data
	 * @param ilength
	 *  The length
	 * @param timecode
	 *  The timecode
	 */
	public void addAudioData(byte[] data, int ilength, long timecode) {
		addAudioData(data, 0, ilength, timecode);
	}
	
	/**
	 * Adds audio data that has a timecode.
	 * 
	 * @param data
	 *  The data
	 * @param ioffset
	 *  The offset for reading data
	 * @param ilength
	 *  The length
	 * @param timecode
	 *  The timecode
	 */
	public void addAudioData(byte[] data, int ioffset, int ilength, long timecode) {
		synchronized (lock) {
			if (stream == null) {
				WMSLoggerFactory.getLogger(Publisher.class).error(Base64.getChars("", 549));
				return;
			}
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(ilength);
			stream.startAudioPacket();
			stream.addAudioData(data, ioffset, ilength);
			
			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;
		}
	}

	/**
	 * Adds data that has a timecode.
	 * 
	 * @param data
	 *  The data
	 * @param timecode
	 *  The timecode
	 */
	public void addDataData(byte[] data, long timecode) {
		addDataData(data, 0, data.length, timecode);
	}

	/**
	 * Adds data that has a timecode.
	 * 
	 * @param data
	 *  The data
	 * @param ilength
	 *  The length
	 * @param timecode
	 *  The timecode
	 */
	public void addDataData(byte[] data, int ilength, long timecode) {
		addDataData(data, 0, ilength, timecode);
	}
	
	/**
	 * Adds data that has a timecode.
	 * 
	 * @param data
	 *  The data
	 * @param ioffset
	 *  The offset for reading data
	 * @param ilength
	 *  The length
	 * @param timecode
	 *  The timecode
	 */
	public void addDataData(byte[] data, int ioffset, int ilength, long timecode) {
		synchronized (lock) {
			if (stream == null) {
				WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.toString(4, ""));
				return;
			}
			stream.setDataType(18);
			stream.setDataTC(timecode, true);
			stream.setDataSize(ilength);
			stream.startDataPacket();
			stream.addDataData(data, ioffset, ilength);
			
			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}
	}

	/**
	 * Starts writing data that has a timecode. 
	 * Call this method before calling addDataDataInc.
	 * 
	 * @param ilength
	 *  The length of the data
	 * @param timecode
	 *  The timecode
	 */
	public void startDataData(int ilength, long timecode) {
		synchronized (lock) {
			if (stream == null) {
				WMSLoggerFactory.getLogger(Publisher.class).error(Base64.getChars("", 22));
				return;
			}
			stream.setDataType(18);
			stream.setDataTC(timecode, true);
			stream.setDataSize(ilength);
			stream.startDataPacket();
			
			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}
	}
	
	/**
	 * Incrementally adds data to the current Publisher object
	 * 
	 * @param data
	 *  The data
	 * @param ioffset
	 *  The offset for reading data
	 * @param ilength
	 *  The length
	 */
	public void addDataDataInc(byte[] data, int ioffset, int ilength) {
		synchronized (lock) {
			if (stream == null) {
				WMSLoggerFactory.getLogger(Publisher.class).error(Base64.getChars("", -8));
				return;
			}
			stream.addDataData(data, ioffset, ilength);
		}
	}
	
	
	/**
	 * Flushes the internal buffer for the current stream.
	 */
	public void flush() {
		synchronized (lock) {
			if (stream != null)
				stream.flush();
		}
	}

	/**
	 * Closes the stream and removes this Publisher from its application instance.
	 */
	public void close() {
		synchronized (lock) {
			if (stream != null) {
				IApplicationInstance appInstance = this.getAppInstance();
				if (appInstance != null) {
					MediaStreamMap streams = appInstance.getStreams();
					streams.removeStream(stream.getSrc());
				}
				stream = null;
			}
		}
		
		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try {
			appInstance.removePublisher(this);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.getChars("", 194) + e.toString());
		} finally {
			applicationLock.writeLock().unlock();
		}
	}
	
	
	/**
	 * Gets the max timecode that has been received so far.
	 */
	public long getMaxTimecode() {
		synchronized (lock) {
			return maxTimecode;
		}
	}
	
	/**
	 * Gets the most recent last audio timecode received.
	 */
	public long getLastAudioTimecode() {
		synchronized (lock) {
			return lastAudioTimecode;
		}
	}	
	
	/**
	 * Gets the most recent last video timecode received.
	 */
	public long getLastVideoTimecode() {
		synchronized (lock) {
			return lastVideoTimecode;
		}
	}
	
	/**
	 * Gets the most recent last data timecode received.
	 */
	public long getLastDataTimecode() {
		synchronized (lock) {
			return lastDataTimecode;
		}
	}

}
