/*
 * Supplies the session description text for a media caster from one of four sources, chosen by the
 * resolved stream URL: text built from the URL's host, port and query; an RTSP worker polled until
 * it yields data; an HTTP fetch; or a file under the application's stream storage path.
 * getSessionDescriptionData returns that text with two flags. doIdle, called repeatedly, watches
 * the loaded file or HTTP resource for changes and forces the caster to reset when one differs. A
 * background SDPHTTPCheck task and the caller's threads share the worker, cache and check state
 * under one lock. init should run first to read timeouts and intervals, and sessionStop closes the
 * worker and clears all saved state.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.nio.file.Path;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * Holds at most one RTSP worker at a time, plus the data needed to tell later whether the last
 * file or HTTP source has changed.
 */
public class RTPSessionDescriptionDataProviderBasic implements IRTPSessionDescriptionDataProvider
{
	// public variables
	public static final long MAXSDPFILESIZE = 25600L;

	// private variables
	private RTPSessionDescriptionDataProviderBasicRTSPWorker rtspWorker = null;

	/**
	 * Guards the worker reference and the file and HTTP check fields, which the caller's threads
	 * and the background HTTP check both read and write.
	 */
	private Object lock = new Object();
	/**
	 * All four settings are in milliseconds; a streamIdleTimeout or httpCheckInterval of 0 turns
	 * that check off, since doIdle tests each for being above zero.
	 */
	private int sdpWaitMillis = 8000;
	private int rtspConnectTimeout = 8000;
	private int streamIdleTimeout = 0;
	private int httpCheckInterval = 0;
	/**
	 * HTTP check state: the URL and CRC32 of the last successful fetch, when a check was last
	 * started, and flags set by the background task.
	 */
	private long lastHttpCheckTime = -1;
	private String httpCheckUrl = null;
	private Checksum httpChecksum = null;
	private boolean httpCheckRunning = false;
	private boolean httpContentChanged = false;
	/**
	 * File check state: path, modification time and length recorded at load time, compared again
	 * in doIdle.
	 */
	private String cachedFilePath = null;
	private long lastAccessTime = -1;
	private long fileLastModified = -1;
	private long fileLength = -1;
	private MediaCaster mediaCaster = null;

	public RTPSessionDescriptionDataProviderBasic()
	{
	}

	/**
	 * Each property read passes the field's current value as its default. Two keys feed
	 * streamIdleTimeout, and two feed httpCheckInterval, so the second key wins when both are set.
	 * For example, if only the first idle key is 30000, the second read gets 30000 as its default
	 * and keeps it.
	 */
	public void init(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;

		sdpWaitMillis = mediaCaster.getProperties().getPropertyInt(Base64.getChars("", 101 - 49), sdpWaitMillis);
		rtspConnectTimeout = mediaCaster.getProperties().getPropertyInt(Base64.getChars("", -21 + 34), rtspConnectTimeout);
		streamIdleTimeout = mediaCaster.getProperties().getPropertyInt(FileChunk.toString(9 * 53, ""), streamIdleTimeout);
		streamIdleTimeout = mediaCaster.getProperties().getPropertyInt(FileChunk.toString(4, ""), streamIdleTimeout);
		httpCheckInterval = mediaCaster.getProperties().getPropertyInt(FileChunk.toString(66, ""), httpCheckInterval);
		httpCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.getChars("", 794 / 158), httpCheckInterval);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.getChars("", 598 / 112) + sdpWaitMillis);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.getChars("", -14) + rtspConnectTimeout);
	}

	/**
	 * Markers are tested in order, so a URL containing more than one takes the first matching
	 * branch. Only the built-text branch sets singlePort, and only the worker branch sets
	 * portsNegotiated. Byte data from HTTP or a file is turned into text at the end. If no source
	 * yields data, null goes to the filter and then into the result.
	 */
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance applicationInstance, String sdpPath, int resultType, IRTPSessionDescriptionSessionHandler sessionHandler, IMediaCaster mediaCaster)
	{
		RTPSessionDescriptionData sessionDescriptionData = new RTPSessionDescriptionData();
		boolean portsNegotiated = false;
		boolean singlePort = false;
		byte[] sdpData = null;
		// The cast requires the concrete ApplicationInstance class; any other IApplicationInstance
		// throws ClassCastException here.
		String sdpUrlResolved = ((ApplicationInstance) applicationInstance).internalResolveStreamAlias(sdpPath, mediaCaster);
		String sdpData2 = null;
		if (sdpUrlResolved != null)
		{
			if (sdpUrlResolved.indexOf(FileChunk.toString(87, "")) >= 0)
			{
				singlePort = true;
				// Throughout this method, a resultType of 0 turns on the info and warning logs for
				// the chosen source.
				if (resultType == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.toString(832 / 150, "") + applicationInstance.getContextStr() + Base64.getChars("", -72) + sdpUrlResolved);
				String rtpStreamUrl = sdpUrlResolved;
				String rtpStreamHost = null;
				String rtpStreamQuery = null;
				int rtpStreamPort = -1;

				try
				{
					// A parse failure is only logged, leaving the host null, so the else branch
					// warns and no text is built.
					URI uri = new URI(rtpStreamUrl);
					if (uri != null)
					{
						rtpStreamHost = uri.getHost();
						rtpStreamPort = uri.getPort();
						rtpStreamQuery = uri.getQuery();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.getChars("", 23 * 29) + e.toString());
				}
				if (rtpStreamHost != null)
				{
					sdpData2 = "";
					// The random generator is seeded with the current time, and the same number
					// serves as both session id and version.
					int sessId = (new Random(System.currentTimeMillis())).nextInt();
					int sessVersion = sessId;
					sdpData2 += Base64.getChars("", 251 / 56);
					sdpData2 += Base64.getChars("", 3 * 21) + sessId + " " + sessVersion + Base64.getChars("", 59 * 5);
					sdpData2 += FileChunk.toString(9 * 51, "");
					sdpData2 += Base64.getChars("", 155);
					sdpData2 += Base64.getChars("", 139);
					sdpData2 += Base64.getChars("", 145) + rtpStreamHost + "\n";
					// URI.getPort() gives -1 when the URL names no port, and that value is written
					// as is.
					sdpData2 += Base64.getChars("", 1052 / 210) + rtpStreamPort + FileChunk.toString(33 - -22, "");
					sdpData2 += FileChunk.toString(917 / 191, "");
					sdpData2 += FileChunk.toString(152, "");

					String sdpInfo = null;
					String sdpName = null;
					String sdpDescription = null;
					String sdpUrl = null;
					int sdpBandwidth = -1;
					int sdpTtl = -1;

					// Each recognised query key fills one optional line, matched
					// case-insensitively; unknown keys are ignored.
					if (rtpStreamQuery != null)
					{
						String[] rtpStreamParams = rtpStreamQuery.split(FileChunk.toString(396 / 73, ""));
						for (int i = 0; i < rtpStreamParams.length; i++)
						{
							String rtpStreamParam = rtpStreamParams[i].trim();
							if (rtpStreamParam.length() > 0)
							{
								String rtpStreamKey = rtpStreamParam;
								String rtpStreamValue = null;
								int x = rtpStreamParam.indexOf("");
								if (x >= 0)
								{
									rtpStreamKey = rtpStreamParam.substring(0, x).trim();
									rtpStreamValue = rtpStreamParam.substring(x + 1).trim();
								}

								if (rtpStreamKey.equalsIgnoreCase(FileChunk.toString(-30 - 46, "")))
								{
									sdpInfo = rtpStreamValue;
								}
								else if (rtpStreamKey.equalsIgnoreCase(FileChunk.toString(57 * 9, "")))
								{
									sdpDescription = rtpStreamValue;
								}
								else if (rtpStreamKey.equalsIgnoreCase(FileChunk.toString(3 * 15, "")))
								{
									sdpUrl = rtpStreamValue;
								}
								else if (rtpStreamKey.equalsIgnoreCase(Base64.getChars("", 48 - -45)))
								{
									sdpName = rtpStreamValue;
								}
								else if (rtpStreamKey.equalsIgnoreCase(Base64.getChars("", 857 / 238)))
								{
									try
									{
										// A value that fails to parse leaves -1, and the line is
										// then omitted because only positive numbers are written.
										sdpBandwidth = Integer.parseInt(rtpStreamValue);
									}
									catch (Exception e)
									{
									}
								}
								else if (rtpStreamKey.equalsIgnoreCase(FileChunk.toString(106, "")))
								{
									try
									{
										sdpTtl = Integer.parseInt(rtpStreamValue);
									}
									catch (Exception e)
									{
									}
								}
							}
						}
					}
					// Optional lines are appended in this fixed order, whatever their order in the
					// query.
					if (sdpInfo != null)
						sdpData2 += FileChunk.toString(813 / 175, "") + sdpInfo + "\n";
					if (sdpDescription != null)
						sdpData2 += FileChunk.toString(47 * 51, "") + sdpDescription + "\n";
					if (sdpUrl != null)
						sdpData2 += FileChunk.toString(50 - -55, "") + sdpUrl + "\n";
					if (sdpName != null)
						sdpData2 += Base64.getChars("", 60 - 1) + sdpName + "\n";
					if (sdpBandwidth > 0)
						sdpData2 += FileChunk.toString(41, "") + sdpBandwidth + "\n";
					if (sdpTtl > 0)
						sdpData2 += Base64.getChars("", 838 / 135) + sdpTtl + "\n";
				}
				else
				{
					if (resultType == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.toString(77, "") + sdpUrlResolved);
				}
			}
			else if (sdpUrlResolved.indexOf(Base64.getChars("", 107 - 84)) >= 0)
			{
				boolean doConnect = false;
				portsNegotiated = true;
				String rtspUrl = sdpUrlResolved;
				// Any previous worker is closed before a new one replaces it, and the connect runs
				// under the lock so sessionStart, sessionStop and doIdle never see a half-built
				// worker.
				synchronized (lock)
				{
					if (rtspWorker != null)
						rtspWorker.close();
					rtspWorker = null;
					rtspWorker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(this, applicationInstance);
					doConnect = rtspWorker.doConnect(rtspUrl, rtspConnectTimeout);
				}
				if (doConnect)
				{
					// Polls every 250 ms until the worker returns text or sdpWaitMillis passes;
					// with the default 8000 that is about 32 polls. An interrupted sleep ends the
					// wait early.
					long startTime = System.currentTimeMillis();
					while (true)
					{
						String sdpData2Test = null;
						synchronized (lock)
						{
							sdpData2Test = rtspWorker.getSDPData();
						}
						if (sdpData2Test != null)
						{
							sdpData2 = sdpData2Test;
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.getChars("", 55 * 3) + applicationInstance.getContextStr() + FileChunk.toString(-11 - 37, ""));
							break;
						}
						if ((System.currentTimeMillis() - startTime) > sdpWaitMillis)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.toString(987 / 163, ""));
							break;
						}
						try
						{
							Thread.currentThread();
							Thread.sleep(250);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.getChars("", 59 - 60) + e.toString());
							break;
						}
					}
				}
				else
				{
					if (resultType == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.getChars("", 54 + 66) + sdpUrlResolved);
					// After a failed connect the worker is closed and dropped, so later idle and
					// session calls skip it.
					synchronized (lock)
					{
						if (rtspWorker != null)
							rtspWorker.close();
						rtspWorker = null;
					}
				}
			}
			else if (sdpUrlResolved.indexOf(Base64.getChars("", 3 * 61)) >= 0)
			{
				String httpUrl = sdpUrlResolved;
				if (resultType == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.getChars("", 39 * 31) + applicationInstance.getContextStr() + FileChunk.toString(33, "") + sdpUrlResolved);
				// The response is capped at MAXSDPFILESIZE bytes (25600, that is 25 KiB).
				sdpData = HTTPUtils.HTTPRequestToByteArray(httpUrl, Base64.getChars("", 103 + 117), null, null, null, MAXSDPFILESIZE);
				synchronized (lock)
				{
					// The check URL is cleared first, so a failed fetch turns off change checking
					// until the next successful load.
					httpCheckUrl = null;
					if (sdpData != null)
					{
						httpCheckUrl = sdpUrlResolved;
						// The CRC32 of the fetched bytes is the baseline that SDPHTTPCheck later
						// compares against.
						httpChecksum = new CRC32();
						httpChecksum.update(sdpData, 0, sdpData.length);
						lastHttpCheckTime = System.currentTimeMillis();
					}
				}
				if (sdpData != null)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.toString(306 / 98, "") + sdpData.length);
				else
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.toString(141, ""));
			}
			else
			{
				String sdpUrl = applicationInstance.getStreamStoragePath() + "" + sdpUrlResolved;
				if (resultType == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.toString(42, "") + applicationInstance.getContextStr() + FileChunk.toString(-47 - -37, "") + sdpUrl.replace("", ""));
				File f = new File(sdpUrl);
				// isInsideFolder rejects paths that normalise to somewhere outside the storage
				// folder, such as ones climbing out with "..".
				if (f.exists() && isInsideFolder(applicationInstance.getStreamStoragePath(), f))
				{
					int fileLen = (int) f.length();
					// Files over 2097152 bytes (2 MiB) are refused with a warning and not read.
					if (fileLen <= 2097152)
					{
						BufferedInputStream fin = null;
						try
						{
							ByteArrayOutputStream bout = new ByteArrayOutputStream();
							DataOutputStream dout = new DataOutputStream(bout);
							int bufSize = 1024 * 4;
							byte[] buffer = new byte[bufSize];
							fin = new BufferedInputStream(new FileInputStream(f));
							int len;
							// Reads in 4 KiB chunks until read returns 0 or -1 at end of stream.
							while ((len = fin.read(buffer, 0, bufSize)) > 0)
								dout.write(buffer, 0, len);

							sdpData = bout.toByteArray();
							// Modification time and length are saved for doIdle to compare, and
							// lastAccessTime starts the idle timer.
							synchronized (lock)
							{
								cachedFilePath = sdpUrl;
								fileLastModified = f.lastModified();
								fileLength = f.length();
								lastAccessTime = System.currentTimeMillis();
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.toString(770 / 202, "") + sdpUrl + Base64.getChars("", -4 - 12) + e.toString());
						}
						// The close has its own try, so a close failure is logged separately and
						// keeps the bytes already read.
						try
						{
							if (fin != null)
								fin.close();
							fin = null;
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.toString(111 + 55, "") + sdpUrl + FileChunk.toString(589 / 124, "") + e.toString());
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.toString(33, "") + sdpUrl + FileChunk.toString(218 / 59, "") + fileLen);
					}
				}
				else
				{
					if (resultType == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.getChars("", 12 + 24) + sdpUrl.replace("", ""));
				}
			}
		}
		if (sdpData != null)
		{
			try
			{
				// Decoded with the platform default charset.
				sdpData2 = new String(sdpData);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.toString(35 * 39, "") + sdpUrlResolved + FileChunk.toString(33 * 39, "") + e.toString());
			}
		}

		sessionDescriptionData.setSessionDescriptionData(filterSessionDescriptionData(sdpData2));
		sessionDescriptionData.setPortsNegotiated(portsNegotiated);
		sessionDescriptionData.setSinglePort(singlePort);
		return sessionDescriptionData;
	}

	/**
	 * Returns true when it forced a reset. forceReset runs after leaving the synchronized block,
	 * so the lock is not held during the reset.
	 */
	public boolean doIdle(MediaCaster mediaCaster2)
	{
		boolean bReset = false;
		long curTime = System.currentTimeMillis();
		synchronized (lock)
		{
			// The file is rechecked only once the idle timeout has passed since the last access or
			// check. For example, with a timeout of 30000 and a load at t=0, the check runs on the
			// first call after t=30000. It then sets lastAccessTime to that time, so the next
			// check comes 30000 ms later.
			if (cachedFilePath != null && streamIdleTimeout > 0 && (curTime - lastAccessTime) > streamIdleTimeout)
			{
				try
				{
					File f = new File(cachedFilePath);
					if (f.exists())
					{
						long curFileLastModified = f.lastModified();
						long curFileLength = f.length();
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.toString(4 - -51, "") + f.getAbsolutePath() + FileChunk.toString(235, "") + fileLastModified + "" + curFileLastModified + Base64.getChars("", 25 - -64) + fileLength + "" + curFileLength);
						// A change in either modification time or length counts as a change; a
						// missing file also resets.
						if (fileLastModified != curFileLastModified || fileLength != curFileLength)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.toString(-21 - -38, "") + f.getAbsolutePath() + FileChunk.toString(927 / 160, "") + fileLastModified + "" + curFileLastModified + Base64.getChars("", -15 - 24) + fileLength + "" + curFileLength);
							cachedFilePath = null;
							bReset = true;
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.getChars("", -19 - 20) + f.getAbsolutePath() + Base64.getChars("", -21 - 12));
						cachedFilePath = null;
						bReset = true;
					}
				}
				catch (Exception e)
				{
				}
				// Updated even when the check threw, so a failing check is retried only after
				// another full timeout.
				lastAccessTime = curTime;
			}
			if (httpCheckUrl != null)
			{
				// httpContentChanged is set by the background task. Clearing httpCheckUrl stops
				// further checks, and the flag stays set until sessionStop clears it.
				if (httpContentChanged)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.getChars("", 87 - 45) + httpCheckUrl + FileChunk.toString(58 - 56, ""));
					httpCheckUrl = null;
					bReset = true;
				}
				else
				{
					if (httpCheckInterval > 0)
					{
						if ((curTime - lastHttpCheckTime) > httpCheckInterval)
						{
							// httpCheckRunning stops a new check from starting while one is still
							// running. For example, with an interval of 60000, a check started at
							// t is followed by the next one no earlier than t+60001.
							if (!httpCheckRunning)
							{
								httpCheckRunning = true;
								mediaCaster2.getAppInstance().getVHost().getThreadPool().execute(new SDPHTTPCheck(httpCheckUrl, httpChecksum));
								lastHttpCheckTime = curTime;
							}
						}
					}
				}
			}
			// The worker's idle work is skipped in a call that forces a reset.
			if (!bReset && rtspWorker != null)
				rtspWorker.doIdle();
		}
		if (bReset)
			mediaCaster2.forceReset();
		return bReset;
	}

	/**
	 * Hook that subclasses can override to rewrite the text before it is returned; it may receive
	 * null when no source produced data.
	 */
	protected String filterSessionDescriptionData(String data)
	{
		return data;
	}

	/**
	 * Both paths are made absolute and normalised before Path.startsWith, which compares whole
	 * name elements, so /data/content2 is not inside /data/content. A null base becomes the
	 * working directory, and any exception gives false.
	 */
	private static boolean isInsideFolder(String basePath, File file)
	{
		try
		{
			Path base = new File(basePath == null ? "" : basePath).toPath().toAbsolutePath().normalize();
			Path target = file.toPath().toAbsolutePath().normalize();
			return target.startsWith(base);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * The isDebugEnabled test avoids building the request string when debug logging is off.
	 */
	protected void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest rtspRequest)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
		if (logger.isDebugEnabled())
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.getChars("", 39 * 49) + rtspRequest.toString());
	}

	public void sessionStart(RTPSession rtpSession)
	{
		synchronized (lock)
		{
			if (rtspWorker != null)
				rtspWorker.sessionStart(rtpSession);
		}
	}

	/**
	 * Closes the worker and returns every file and HTTP check field to its initial value, so a
	 * later session starts with no change tracking.
	 */
	public void sessionStop(RTPSession rtpSession)
	{
		synchronized (lock)
		{
			if (rtspWorker != null)
				rtspWorker.close();
			rtspWorker = null;
			cachedFilePath = null;
			lastAccessTime = -1;
			fileLastModified = -1;
			fileLength = -1;
			httpCheckUrl = null;
			lastHttpCheckTime = -1;
			httpChecksum = null;
			httpContentChanged = false;
		}
	}

	public MediaCaster getMediaCaster()
	{
		return mediaCaster;
	}

	public void setMediaCaster(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;
	}

	/**
	 * Runs on the virtual host's thread pool, refetching the URL and comparing CRC32 values
	 * against the checksum captured at load time.
	 */
	class SDPHTTPCheck implements Runnable
	{
		private String url = null;
		private Checksum checksum = null;
		public SDPHTTPCheck(String url, Checksum checksum)
		{
			this.url = url;
			this.checksum = checksum;
		}
		/**
		 * A failed fetch (null data) counts as a change, while an exception during the check is
		 * ignored and counts as no change.
		 */
		public void run()
		{
			boolean bChanged = false;
			try
			{
				byte[] sdpData = HTTPUtils.HTTPRequestToByteArray(url, Base64.getChars("", 32 + 99), null, null);
				if (sdpData != null)
				{
					Checksum newChecksum = new CRC32();
					newChecksum.update(sdpData, 0, sdpData.length);
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.toString(468 / 70, "") + url + Base64.getChars("", -12 - 15) + newChecksum.getValue() + "" + checksum.getValue());
					if (newChecksum.getValue() != checksum.getValue())
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.toString(11, "") + url + FileChunk.toString(-26 - -24, "") + newChecksum.getValue() + "" + checksum.getValue());
						bChanged = true;
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.getChars("", 35 + 68) + url + FileChunk.toString(12 - 10, ""));
					bChanged = true;
				}
			}
			catch (Exception e)
			{
			}
			// Whatever the outcome, the running flag is cleared under the lock, so doIdle can
			// start the next check.
			synchronized (lock)
			{
				if (bChanged)
				{
					httpContentChanged = true;
				}
				httpCheckRunning = false;
			}
		}
	}

}
