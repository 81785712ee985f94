/*
 * Adapts file playback to the stream-play interface by keeping a Playlist of PlaylistNode entries
 * and passing transport calls (seek, pause, play, buffer time, reset) on to a PlaylistPlayer built
 * over that playlist. init must run first because it creates both objects. Until then, and after
 * shutdown nulls them, the delegating methods skip the player and return 0, false or nothing.
 * setName turns a requested stream name into a file URL under the application instance's storage
 * path and rejects names that resolve outside that folder. It then appends the node, starting the
 * player when the playlist was empty.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

public class MediaStreamFilePlay extends MediaStreamPlay
{
	private Playlist playlist = null;
	private PlaylistPlayer player = null;
	/**
	 * Starts true and is only read and written through isThrottled and setThrottled here.
	 */
	private boolean throttled = true;
	
	public Playlist getPlaylist()
	{
		return playlist;
	}
	
	@Override
	public void init(IMediaStream parent, MediaStreamMap mediaStreamMap) 
	{
		super.init(parent, mediaStreamMap);

		playlist = new Playlist();
		player = new PlaylistPlayer(playlist, parent);
	}
	
	public void switchName(String streamName, String atChar, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		if (player != null)
			player.switchName(streamName, atChar, streamExt, queryStr, playStart, playLen, playReset);
	}
	
	public void stopName(String streamName, String atChar, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
	}
	
	public void setName(String streamName, String atChar, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		if (playlist == null)
			return;
		try
		{
			// Reset values 1 and 3 discard the current playback and the queued items before the
			// new item is added; any other value appends to what is already queued.
			if (playReset == 1 || playReset == 3)
			{
				reset(true);
				playlist.clear();
			}
			
			PlaylistNode playNode = new PlaylistNode();
			playNode.setName(streamName);
			playNode.setPlayStart(playStart);
			playNode.setPlayLen(playLen);
			playNode.setPlayReset(playReset);
			playNode.setStreamExt(streamExt);
			playNode.setQueryStr(queryStr);
			
			// A null storage path is checked as the empty path, which File canonicalizes to the
			// process working directory.
			String storagePath = parent.getStreams().getAppInstance().getStreamStoragePath();
			// The extension is read back from the node so the containment check uses the same file
			// name that goes into the URL.
			if (!isInsideFolder(new File(storagePath == null ? "" : storagePath), streamName + "." + playNode.getStreamExt()))
				throw new IllegalArgumentException("Stream name resolves outside of storage folder: " + streamName);
			
			String streamFolder = URLUtils.pathToFileURL(storagePath);
			
			String urlPath = streamFolder + "/" + streamName + "." + playNode.getStreamExt();
			
			URL contentURL = new URL(urlPath);
			
			playNode.setURL(contentURL);

			// The player is started just before the first node is added, only when nothing was
			// queued; later calls queue behind the running item.
			if (playlist.size() == 0)
				player.playStart();
			
			playlist.add(playNode);
		}
		catch (Exception e)
		{
            // Any failure, including the outside-folder rejection and a malformed URL, is logged
            // and the call returns without queuing the node.
            WMSLoggerFactory.getLogger(MediaStreamFilePlay.class).error(FileChunk.toString(-10 - 19, "") + e.toString());
		}
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
	 * test; for folder /srv/media, "../etc/x.flv" becomes /srv/etc/x.flv and fails.
	 */
	private static boolean isInsideFolder(File folder, String relativePath) throws IOException
	{
		String folderPath = folder.getCanonicalPath();
		String filePath = new File(folder, relativePath).getCanonicalPath();
		// The trailing separator stops a sibling such as /srv/media2/a.flv from passing as a
		// prefix of /srv/media.
		if (!folderPath.endsWith(File.separator))
			folderPath += File.separator;
		return filePath.startsWith(folderPath);
	}

	public void seek(int seekType)
	{
		if (player != null)
			player.seek(seekType);
	}
	
	public void pause(int type, long location)
	{
		if (player != null)
			player.pause(type, location);
	}
	
	public void pauseRaw(int type, long location)
	{
		if (player != null)
			player.pauseRaw(type, location);
	}
	
	public int play(OutputStream transferStream, AMFObj amfObj, AMFObj amfStatusObj, AMFObj amfDataObj, long[] timecodes)
	{
		// A closed parent stream sends nothing and reports 0 without touching the player.
		if (!parent.isOpen())
			return 0;	
		if (player != null)
			return	player.play(parent, transferStream, amfObj, amfStatusObj, amfDataObj, timecodes);
		return 0;
	}
	
	public boolean play()
	{
		// Reports true only while the parent is open and the player exists, that is, between init
		// and shutdown.
		if (!parent.isOpen())
			return false;
		return player != null;
	}
	
	@Override
	public void setBufferTime(int bufferTimeNew)
	{
		super.setBufferTime(bufferTimeNew);
		if (player != null)
			player.setBufferTime(bufferTimeNew);
	}
	
	public void resetNoLookup()
	{
		reset(true);
	}
	
	public void reset(boolean shutdown)
	{
		if (player != null)
		{
			player.reset(shutdown);
		}
	}

	/**
	 * Stops the player, then clears and drops the playlist; afterwards the null checks skip all
	 * player calls and setName returns early.
	 */
	public void shutdown()
	{
		if (player != null)
			player.shutdown();
		player = null;
		if (playlist != null)
			playlist.clear();
		playlist = null;
	}
	
	public void close()
	{
	}
	
	public void interruptPlay()
	{
		if (player != null)
			player.interruptPlay();
	}
	
	public void startPlay() 
	{
		if (player != null)
			player.startPlay();
	}

	public void switchPlay() 
	{
		if (player != null)
			player.switchPlay();
	}

	public boolean isThrottled()
	{
		return throttled;
	}

	public void setThrottled(boolean throttled)
	{
		this.throttled = throttled;
	}

	public void updateLoggingValues()
	{
		if (player != null)
			player.updateLoggingValues();
	}

	public double length()
	{
		double playerlen = 0;
		if (player != null)
		{
			playerlen = player.length();
		}
		return playerlen ;
	}
	
	public long size()
	{
		long size = 0;
		if (player != null)
		{
			size = player.size();
		}
		return size;
	}

}
