/*
 * Keeps the registry of media streams for one application instance. Streams are stored under a
 * long key that packs a client or connection id into the upper 32 bits and a per-owner stream id
 * into the lower bits, and a separate map indexes streams by published name. Lookup-or-create
 * methods read under the read lock, build the stream outside any lock, insert it under the write
 * lock, and then notify modules and listeners; destroyStream undoes this and releases the stream's
 * license holders. The class also owns per-stream packetizers and DVR recorders, name groups that
 * map stream names to sets of groups, and license holders for each stream or packetizer.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class MediaStreamMap
{
	/**
	 * Logger class used by getDvrRecorders; the other methods pass MediaStreamMap.class directly.
	 */
	private static final Class<MediaStreamMap> logClass = MediaStreamMap.class;
	/**
	 * Equals 2^16, the number of distinct values the 0xffff mask in getNextStreamIndex() can
	 * produce.
	 */
	public final static int MAXSTREAMINDEX = 65536;
	
	/**
	 * Keyed by the packed index: (owner id << 32) + stream id for client or connection streams, or
	 * the bare stream id for clientless ones. A key may map to null while an index is reserved by
	 * getNextStreamIndex and not yet filled, so every reader skips null values. Example: client id
	 * 3 with stream 1 gives 3 << 32 = 12884901888, plus 1 = 12884901889.
	 */
	protected Map<Long, IMediaStream> streams = new HashMap<Long, IMediaStream>();
	/**
	 * Published name to stream, guarded by streamNamesLock rather than streamLock. Publishing a
	 * name again replaces the earlier holder.
	 */
	protected Map<String, IMediaStream> streamNames = new HashMap<String, IMediaStream>();

	// Map of stream index to license holders by license type
	protected Map<Long, Map<Integer, LicenseHolder>> streamLicenses = new HashMap<Long, Map<Integer, LicenseHolder>>();
	
	/**
	 * License holders per packetizer, removed and released in removeLiveStreamPacketizer. Like
	 * streamLicenses, it is guarded by the streamLock write lock.
	 */
	protected Map<ILiveStreamPacketizer, Map<Integer, LicenseHolder>> packetizerLicenses = new HashMap<ILiveStreamPacketizer, Map<Integer, LicenseHolder>>();
	
	////// NameGroups
	protected Map<String, Set<MediaStreamMapGroup>> streamNameToGroup = null;
	/**
	 * nameGroups and streamNameToGroup stay null until initNameGroups runs; the read methods treat
	 * null as no groups.
	 */
	protected List<MediaStreamMapGroup> nameGroups = null;
	/**
	 * Next id for a group that arrives without one. It starts at 1 and is only advanced while the
	 * streamNamesLock write lock is held.
	 */
	protected long nameGroupId = 1;
	
	/**
	 * Guards streams, streamLicenses and packetizerLicenses.
	 */
	protected WMSReadWriteLock streamLock = new WMSReentrantReadWriteLock();
	/**
	 * Guards streamNames, nameGroups, streamNameToGroup and nameGroupId.
	 */
	protected WMSReadWriteLock streamNamesLock = new WMSReentrantReadWriteLock();

	protected IApplicationInstance appInstance = null;
	/**
	 * Guarded by its own monitor; the notify methods copy it before calling out.
	 */
	protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();
	/**
	 * Rolling counter for clientless indices; only its low 16 bits are used.
	 */
	protected AtomicLong nextStreamId = new AtomicLong();
	
	/**
	 * Keyed by packetizer name followed by stream name (see makePacketizerKey). Access is
	 * synchronized on the map itself, which getLiveStreamPacketizerLock also hands to callers.
	 */
	protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();
	/**
	 * Keyed the same way as liveStreamPacketizers, by recorder name followed by stream name, and
	 * synchronized on itself.
	 */
	protected Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();

	public MediaStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	/**
	 * Exposes the lock so callers can hold it across several reads of this map.
	 */
	public WMSReadWriteLock getStreamListLock()
	{
		return streamLock;
	}

	public WMSReadWriteLock getStreamNameLock()
	{
		return streamNamesLock;
	}
	
	/**
	 * Returns a copy of the published names taken under the read lock, so later changes to the map
	 * do not affect the list. It returns null only if the copy throws.
	 */
	public List<String> getPublishStreamNames()
	{
		List<String> names = null;
		streamNamesLock.readLock().lock();
		try
		{
			names = new ArrayList<String>(streamNames.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(46 - -26, "")+e.toString());
		}
		finally
		{   
			streamNamesLock.readLock().unlock();
		}       
		
		return names;
	}

	/**
	 * The values are copied under the read lock. The null placeholders left by getNextStreamIndex
	 * reservations are then dropped after the lock is released.
	 */
	public List<IMediaStream> getStreams()
	{
		List<IMediaStream> array = new ArrayList<IMediaStream>();
		streamLock.readLock().lock();
		try
		{
			array.addAll(streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.getChars("", 22 + 27)+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		
		// Iterating backwards keeps remove(i) from shifting elements that have not been visited
		// yet.
		for(int i=array.size()-1;i >= 0;i--)
		{
			IMediaStream mediaStream = array.get(i);
			if(mediaStream == null)
			{
				array.remove(i);
			}
		}
		
		return array;
	}
	
	public IMediaStream getStream(IClient client, int streamid)
	{
		return getStream(client, streamid, false);
	}

	/**
	 * Looks up a stream that has no owner, whose key is the bare stream id. If none is found,
	 * including when the key holds only a null reservation, it creates a stream of streamType and
	 * registers it. The put replaces any entry for that key. Modules and listeners hear of the
	 * creation only when appInstance is set.
	 */
	public IMediaStream getStreamClientless(int streamid, String streamType)
	{
		IMediaStream stream = null;
		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(streamid));
		}
		catch (Exception e)
		{	
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.getChars("", 31 * 49)+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		
		if (stream == null)
		{
			stream = MediaStreamFactory.createStream(streamType, this, streamid);
			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(streamid), stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(615 / 112, "")+e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(stream);
				notifyMediaStreamCreate(stream);
			}
		}

		return stream;
	}

	// registers the stream with the client
	public IMediaStream getStream(IClient client, int streamid, boolean fCreateOnly)	
	{
		// Same packing as streamToIndex: the client id is shifted into the high 32 bits and the
		// stream id is added; with no client the key is the bare id. With fCreateOnly false the
		// result comes from the client's own stream cache. With true the map is used and a missing
		// stream is created.
		long clientId = streamid;
		if (client != null)
			clientId = (((long)client.getClientId()) << 32)+streamid;
		
		IMediaStream stream = null;
		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(clientId));		
			// In lookup mode the client's cache wins: the map result is overwritten by the cached
			// entry, even when that entry is null.
			if (!fCreateOnly)
			{
				Map streamCache = ((Client)client).getStreamCache();
				synchronized(streamCache)
				{
					stream = (IMediaStream)streamCache.get(new Long(clientId));
				}
			}
		}
		catch (Exception e)
		{	
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.getChars("", 37 * 11)+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
			
		
		// Only create mode builds a stream. The type starts as a fixed default and is replaced by
		// the client's stream type when the client supplies one.
		if ((stream == null) && fCreateOnly)
		{
			String streamType = Base64.getChars("", 45 * 41);
			if (client != null)
			{
				String s = client.getStreamType();
				if (s != null)
					streamType = s;
			}
			// The stream is built with the raw streamid, not the packed key. streamToIndex later
			// rebuilds the key from getSrc and the client set below.
			stream = MediaStreamFactory.createStream(streamType, this, streamid);
			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(clientId), stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(551 / 92, "")+e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			
			// The client supplies the buffer time and the packetizer and transcoder lists. The
			// client and stream are then linked both ways, and the stream goes into the client's
			// cache so lookups with fCreateOnly false can find it. setClient has to run before
			// anything calls streamToIndex on this stream, or the index would lack the client id.
			if (client != null)
			{
				stream.setBufferTime(client.getBufferTime());
				stream.setLiveStreamPacketizerList(client.getLiveStreamPacketizerList());
				stream.setLiveStreamTranscoderList(client.getLiveStreamTranscoderList());

				((Client)client).registerStream(stream);
				
				stream.setClient(client);
				
				// store the stream in a local cache in the client
				Map streamCache = ((Client)client).getStreamCache();
				synchronized(streamCache)
				{
					streamCache.put(new Long(clientId), stream);
				}
			}

			// Module and listener notifications come only after the stream is fully wired to its
			// client and visible in the map.
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(stream);
				notifyMediaStreamCreate(stream);
			}
		}
		return stream;
	}
	
	public IMediaStream getStream(INetConnection netConnectionBase, int streamid)	
	{
		return getStream(netConnectionBase, streamid, false);
	}
	
	/**
	 * Variant owned by a connection, with the same packing using the connection id. Unlike the
	 * client variant, lookups always go through the map. With a null connection the stream is
	 * instantiated by reflection from a fixed class name. Only modules, not the registered
	 * listeners, are told of the creation.
	 */
	public IMediaStream getStream(INetConnection netConnectionBase, int streamid, boolean fCreateOnly)
	{
		long netId = streamid;
		if (netConnectionBase != null)
			netId = (((long)netConnectionBase.getNetConnectionId()) << 32)+streamid;
		
		IMediaStream stream = null;
		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(netId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(-62 - -7, "")+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		if ((stream == null) && fCreateOnly)
		{
			if (netConnectionBase != null)
			{
				String streamType = FileChunk.toString(64 + 70, "");
				String s = netConnectionBase.getStreamType();
				if (s != null)
					streamType = s;
				
				stream = MediaStreamFactory.createStream(streamType, this, streamid);
			}
			else
			{
				// Any exception from loading or instantiating the class is swallowed here.
				try
				{
					Class cls = Class.forName(FileChunk.toString(118 - 94, ""));
					if (cls != null)
						stream = (IMediaStream)cls.newInstance();
				}
				catch (Exception e)
				{}
				
				stream.setSrc(streamid);
			}
			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(netId), stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.getChars("", 29 * 5)+e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			
			// The connection registers the stream only when one was supplied; a stream without a
			// connection is tracked only by this map.
			if (netConnectionBase != null)
				netConnectionBase.registerStream(stream);

			if (appInstance != null)
				appInstance.getModFunctions().onStreamCreate(stream);
		}
		return stream;
	}


	/**
	 * Looks up by published name only, without consulting the index map. Returns null when the
	 * name is not published.
	 */
	public IMediaStream getStream(String streamName)
	{
		IMediaStream stream = null;
		streamNamesLock.readLock().lock();
		try
		{
			stream = streamNames.get(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.getChars("", 48 - 9)+e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return stream;
	}

	/**
	 * Overwrites any earlier stream published under the same name.
	 */
	public void setStreamName(IMediaStream mediaStream, String streamName)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			streamNames.put(streamName, mediaStream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.getChars("", 963 / 231)+e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}
	
	/**
	 * Removes the name whichever stream holds it; the two-argument overload removes it only if the
	 * given stream still owns it.
	 */
	public void clearStreamName(String streamName)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			streamNames.remove(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.getChars("", -1 - 55)+e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}
	
	/**
	 * Rebuilds a stream's map key from its source id and client: (clientId << 32) + src, or src
	 * alone when the stream has no client. Example: client 5 with src 2 gives 21474836480 + 2 =
	 * 21474836482.
	 */
	public long streamToIndex(IMediaStream stream)
	{
		long idx = stream.getSrc();
		IClient client = stream.getClient();
		if (client != null)
			idx = (((long)client.getClientId()) << 32)+idx;
		return idx;
	}
	
	/**
	 * Stops a stream from clearing a name that another stream has since republished: the entry is
	 * removed only when both streams resolve to the same index.
	 */
	public void clearStreamName(String streamName, IMediaStream stream)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			IMediaStream mediaStream = (IMediaStream)streamNames.get(streamName);
			if (mediaStream != null)
			{
				long sstreamId = streamToIndex(stream);
				long mstreamId = streamToIndex(mediaStream);
				if (sstreamId == mstreamId)
					streamNames.remove(streamName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.getChars("", 717 / 214)+e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	/**
	 * Finds the lowest free index for the connection, starting at 1, and reserves it by putting
	 * null under the packed key. It checks under the read lock first and checks again under the
	 * write lock, because another thread may claim the same index in between. If it loses that
	 * race, the loop moves on to the next number. Example: with indices 1 and 2 already taken, it
	 * returns 3.
	 */
	public int getNextStreamIndex(INetConnection conn)
	{
		int idx = 0;
		while(true)
		{
			idx++;
			Long indexId = new Long((((long)conn.getNetConnectionId()) << 32)+idx);
			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(indexId))
					indexId = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.getChars("", 59 * 23)+e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}	
			
			if (indexId == null)
				continue;
			
			streamLock.writeLock().lock();
			try
			{
				if (streams.containsKey(indexId))
				{
					indexId = null;
				}	
				else
				{
					streams.put(indexId, null);
					break;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(50 - -7, "")+e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			

		}
		
		return idx;
	}

	/**
	 * Same reservation scheme as the connection variant, keyed by the client id.
	 */
	public int getNextStreamIndex(IClient client)
	{
		int idx = 0;
		while(true)
		{
			idx++;
			Long indexId = new Long((((long)client.getClientId()) << 32)+idx);
			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(indexId))
				{
					indexId = null;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.getChars("", 199 / 36)+e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}	
			
			if (indexId == null)
				continue;
			
			streamLock.writeLock().lock();
			try
			{
				if (streams.containsKey(indexId))
				{
					indexId = null;
				}
				else
				{
					streams.put(indexId, null);
					break;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(43 * 13, "")+e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
		}
		
		
		return idx;
	}

	/**
	 * Clientless indices come from a rolling counter masked to 16 bits, so they cycle through 1 to
	 * 65535. Example: a counter value of 65536 masks to 0 and is skipped, and 65537 gives 1.
	 * Values already in the map are passed over, and the loop continues until a free value turns
	 * up.
	 */
	public int getNextStreamIndex()
	{
		int idx = 0;
		while(true)
		{
			int longlow = (int)(nextStreamId.incrementAndGet() & 0x000000000000ffffL);
			if (longlow == 0) continue;
			Long indexId = new Long(longlow);
			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(indexId))
				{
					indexId = null;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(103 + 106, "")+e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}
			
			if (indexId == null)
				continue;
			
			streamLock.writeLock().lock();
			try
			{
				if (streams.containsKey(indexId))
				{
					indexId = null;
				}
				else
				{
					streams.put(indexId, null);
					// The masked value is both the returned index and the map key, since
					// clientless keys are bare ids.
					idx = longlow; 
					break;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.getChars("", 13 - 33)+e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
		}
		return idx;
	}

	/**
	 * Counts every key, including null reservations from getNextStreamIndex, so the result can be
	 * larger than getStreams().size().
	 */
	public int getCount()
	{
		int count = 0;
		streamLock.readLock().lock();
		try
		{
			count = streams.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(768 / 130, "")+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		return count;
	}

	/**
	 * Rebuilds the key packed with the connection id and destroys that stream. The context string
	 * is used only in the warning logged when no stream is found.
	 */
	public void removeStream(INetConnection netConnectionBase, int streamId)
	{
		long netId = (((long)netConnectionBase.getNetConnectionId()) << 32)+streamId;
		destroyStream(netId,FileChunk.toString(43 - 62, ""));
	}
	
	/**
	 * Drops the client's cached entry first, so cache lookups stop returning the stream before it
	 * is torn down.
	 */
	public void removeStream(IClient client, int streamId)
	{
		long clientId = (((long)client.getClientId()) << 32)+streamId;
		
		Map streamCache = ((Client)client).getStreamCache();
		synchronized(streamCache)
		{
			streamCache.remove(new Long(clientId));
		}
		
		destroyStream(clientId, Base64.getChars("", 9 - -53));
	}

	/**
	 * Uses the bare key, which matches streams registered without an owner.
	 */
	public void removeStream(int streamId)
	{
		destroyStream(streamId,Base64.getChars("", 400 / 63));
	}

	/**
	 * Runs in this order: look up the stream, notify modules and listeners while it is still
	 * intact, and shut it down. It then removes the map entry and its license map together under
	 * the write lock, releases those licenses, and finally unlinks the stream from its client and
	 * connection.
	 */
	private final void destroyStream(long streamId, String context)
	{
		IMediaStream ms = null;
		streamLock.readLock().lock();
		try
		{
			ms = streams.get(new Long(streamId));
		}
		catch (Exception e)
		{	
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.getChars("", 30 - 49)+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		if (ms != null)
		{
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamDestroy(ms);
				notifyMediaStreamDestroy(ms);
			}
			ms.shutdown();
		}	
		else
			WMSLoggerFactory.getLogger(MediaStreamMap.class).warn(Base64.getChars("", 51 - 61)+context+FileChunk.toString(57 * 23, "")+streamId);

 		Map licenses = null;
 		Long streamIndex = new Long(streamId);
		streamLock.writeLock().lock();
		try
		{
			streams.remove(streamIndex);
			licenses = streamLicenses.remove(streamIndex);
		}
		catch (Exception e)
		{	
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.getChars("", 418 / 63)+e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		
		// Licenses are released after streamLock is unlocked, so the license counter's monitor is
		// not taken while streamLock is held here.
		if(licenses != null)
			releaseLicenses(licenses);
		
		if (ms != null)
		{
			// unregister from client and connection
			Client client = (Client)ms.getClient();
			if (client != null)
			{
				client.unregisterStream(ms);
				client.removePlayStreams(ms);
				client.removePublishStreams(ms);
			}
			
			INetConnection netConnection = ms.getNetConnection();
			if (netConnection != null)
				netConnection.unregisterStream(ms);
			
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(null,ms,FileChunk.toString(102 + 77, ""),"",200,ms.getSrc()+"");
		}
	}
	
	/**
	 * Falls back to a fixed string when there is no application instance; getAppInstanceName does
	 * the same.
	 */
	public String getAppName()
	{
		if(appInstance != null)
			return appInstance.getApplication().getName();
		return Base64.getChars("", 705 / 199);
	}

	public String getAppInstanceName()
	{
		if(appInstance != null)
			return appInstance.getName();
		return Base64.getChars("", 51 * 61);
	}

	public IVHost getVHost()
	{
		if(appInstance != null)
			return appInstance.getVHost();
		return null; 
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Only the stream that currently owns the published name triggers the broadcast. A stream
	 * whose name has been taken over by another publisher is ignored.
	 */
	public void notifyPlayUnpublish(IMediaStream mediaStream)
	{
		Boolean match = false;
		String streamName = mediaStream.getName();
		IMediaStream ms = null;
		streamNamesLock.readLock().lock();
		try
		{
			ms = streamNames.get(streamName);
		}
		catch (Exception e)
		{	
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(3 * 59, "")+e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}		
		if(ms != null)
		{
			long sstreamId = streamToIndex(ms);
			long mstreamId = streamToIndex(mediaStream);
			if(sstreamId == mstreamId)
				match = true;
		}

		if(match)
			notifyPlayUnpublish(streamName);
	}

	/**
	 * Collects the playing streams whose name equals streamName, working from a snapshot taken
	 * under the read lock, so callers send messages without holding the lock. Null reservations
	 * are skipped.
	 */
	private final List<IMediaStream> getPlayStreamsByName(String streamName)
	{
		List<IMediaStream> playStreamList = new ArrayList<IMediaStream>();
		List<IMediaStream> tmpStreams = new ArrayList<IMediaStream>();
		streamLock.readLock().lock();
		try
		{
			tmpStreams.addAll(streams.values());
		}
		catch (Exception e)
		{	
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.getChars("", 151 / 41)+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		for(IMediaStream ms : tmpStreams)
		{
			if (ms == null)
			    continue;
			if (ms.isPlay() && ms.getName().equals(streamName))
				playStreamList.add(ms);
		}
		tmpStreams.clear();
		tmpStreams = null;
		return playStreamList;
	}
	
	/**
	 * For each player of the name, resets its player without a lookup. If the stream has a
	 * connected client, an AMF status message carrying the stream name and client id is queued on
	 * that client's response list. Streams without a client, or whose client is disconnected, get
	 * only the reset.
	 */
	public void notifyPlayUnpublish(String streamName)
	{
		List<IMediaStream> playStreamList = getPlayStreamsByName(streamName);
		
		for(IMediaStream ms : playStreamList)
		{
			IMediaStreamPlay mp = ms.getPlayer();
			if(mp != null)
				mp.resetNoLookup();
			IClient client = ms.getClient();
			if(client == null)
				continue;

			// The id is read as a double so it can go straight into the AMFDataItem below.
			double clientId = client.getClientId();
			if(client.isConnected()==false)
				continue;

			ResponseFunction resp = new ResponseFunction(client, ms.getRespAMFDataObj());
			resp.createDefaultMessage(FileChunk.toString(47 * 27, ""), 0);
			resp.setSrc(ms.getSrc());
			
			AMFDataObj amfobj = null;
			
			amfobj = new AMFDataObj();
			amfobj.put(FileChunk.toString(54 - -19, ""),new AMFDataItem(Base64.getChars("", 11 * 53)));
			amfobj.put(Base64.getChars("", 49 + 59),new AMFDataItem(FileChunk.toString(15 + 22, ""))); 
			amfobj.put(Base64.getChars("", 7 + 21),new AMFDataItem(streamName+FileChunk.toString(-27 - 9, ""))); 
			amfobj.put(FileChunk.toString(27 * 45, ""),new AMFDataItem(clientId));
			resp.addBody(amfobj);

			((Client)client).getRespFunctions().add(resp);
		}
	}
	
	/**
	 * Returns the lowest object encoding among the clients playing this stream's name. The value
	 * stays -1 until the first client is seen, and it falls back to 0 when no player has a client.
	 * Example: clients with encodings 3 and 0 give 0.
	 */
	public int broadcastGetObjectEncoding(IMediaStream ms)
	{
		String streamName = ms.getName();
	
		int encoding = -1;
		List<IMediaStream> playStreamList = getPlayStreamsByName(streamName);
		for(IMediaStream stream : playStreamList)
		{
			IClient client = stream.getClient();
			if(client == null)
				continue;
			int clientEncoding = client.getObjectEncoding();
			if(encoding == -1)
				encoding = clientEncoding;
			else if(clientEncoding < encoding)
				encoding = clientEncoding;
		}
		if(encoding == -1)
			encoding = 0;
		return encoding;
	}

	/**
	 * Queues the data for every connected player of the same name. Each message carries the
	 * player's own src and the given timecode. A size of 0 selects message type 18; any other size
	 * selects 15.
	 */
	public void broadcasePlayMessage(IMediaStream ms, long timecode, ByteBuffer data, int size)
	{
		String streamName = ms.getName();
		
		List<IMediaStream> playStreamList = getPlayStreamsByName(streamName);
		for(IMediaStream stream : playStreamList)
		{
			IClient client = stream.getClient();
			if(client == null || client.isConnected()==false)
				continue;

			ResponseFunction resp = new ResponseFunction(client, stream.getRespAMFDataObj());
			resp.createBroadcastMessage(data);
			resp.setSrc(stream.getSrc());
			resp.setTimecode(timecode);
			resp.setType(size == 0 ? 18 : 15);
			((Client)client).getRespFunctions().add(resp);
		}
	}

	/**
	 * Works like notifyPlayUnpublish, but each player is reset with reset(true). The name in the
	 * message comes from the publishing stream.
	 */
	public void notifyPlayPublish(IMediaStream ms)
	{
		String streamName = ms.getName();
		List<IMediaStream> playStreamList = getPlayStreamsByName(streamName);
		for(IMediaStream stream : playStreamList)
		{
			IMediaStreamPlay mp = stream.getPlayer();
			if(mp != null)
				mp.reset(true);
			
			IClient client = stream.getClient();
			if(client == null)
				continue;

			double clientId = client.getClientId();
			if(client.isConnected()==false)
				continue;

			ResponseFunction resp = new ResponseFunction(client, stream.getRespAMFDataObj());
			resp.createDefaultMessage(Base64.getChars("", 17 - -10), 0);
			resp.setSrc(stream.getSrc());
			
			AMFDataObj amfobj = null;
			
			amfobj = new AMFDataObj();
			amfobj.put(Base64.getChars("", 91 - 85),new AMFDataItem(Base64.getChars("", 5 * 43)));
			amfobj.put(FileChunk.toString(-18 - -35, ""),new AMFDataItem(FileChunk.toString(1634 / 236, "")));
			amfobj.put(FileChunk.toString(22 - -28, ""),new AMFDataItem(ms.getName()+Base64.getChars("", 44 - 5))); 
			amfobj.put(FileChunk.toString(1227 / 183, ""),new AMFDataItem(clientId));
			resp.addBody(amfobj);

			((Client)client).getRespFunctions().add(resp);
		}		
	}	
	
	public void addMediaStreamListener(IMediaStreamNotify msn)
	{
		synchronized(mediaStreamListeners)
		{
			mediaStreamListeners.add(msn);
		}
	}
	public void removeMediaStreamListener(IMediaStreamNotify msn)
	{
		synchronized(mediaStreamListeners)
		{
			mediaStreamListeners.remove(msn);
		}
	}

	/**
	 * Copies the listener list under its monitor and calls the listeners outside it. A listener
	 * that adds or removes listeners during its callback therefore neither blocks nor disturbs
	 * this loop.
	 */
	public void notifyMediaStreamCreate(IMediaStream stream)
	{
		ArrayList<IMediaStreamNotify> notifyArray = null;
		synchronized(mediaStreamListeners)
		{
			notifyArray = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}

		for (IMediaStreamNotify msn : notifyArray)
			msn.onMediaStreamCreate(stream);
	}

	/**
	 * Same copy-then-call pattern as notifyMediaStreamCreate.
	 */
	public void notifyMediaStreamDestroy(IMediaStream stream)
	{
		ArrayList<IMediaStreamNotify> notifyArray = null;
		synchronized(mediaStreamListeners)
		{
			notifyArray = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}

		for (IMediaStreamNotify msn : notifyArray)
			msn.onMediaStreamDestroy(stream);
	}
	
	////////// Packetizers
    
	private final String makePacketizerKey(String streamName, String packetizerName)
	{
		// The key is the packetizer name followed by the stream name, so the stream name is always
		// the key's suffix.
		String packetizerKey = packetizerName + "";
		packetizerKey += streamName;
		return packetizerKey;
	}
	
	/**
	 * Returns every key that ends with the stream name, scanning a copy of the keys taken under
	 * the map's monitor.
	 */
	private final List<String> findPacketizerKeys(String streamName)
	{
		String scanKey = "" + streamName;		
		List<String> keys = new ArrayList<String>();
		
		List<String> lst = new ArrayList<String>();
		synchronized(liveStreamPacketizers)
		{
			lst.addAll(liveStreamPacketizers.keySet());
		}
		for(String s : lst)
		{
			if(s.endsWith(scanKey))
				keys.add(s);
		}
		return keys;
	}
	
	/**
	 * Removes every packetizer registered for the stream name, taking the packetizer name from the
	 * prefix of each matching key.
	 */
	public void removeLiveStreamPacketizer(String streamName)
	{
		List<String> keys = findPacketizerKeys(streamName);
		for(String key : keys)
		{
			int index = key.indexOf("");
			if(index < 0)
				continue;
			
			String packetizerName = key.substring(0, index);
			removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}
	
	/**
	 * Removes the entry first, under the map monitor, so no other caller can still get this
	 * packetizer. It then notifies the app instance, shuts the packetizer down, returns its id to
	 * the server's id generator when the id is positive, and releases its licenses. When the key
	 * is absent it returns null and does nothing else. appInstance must be non-null when a
	 * packetizer is found.
	 */
	public ILiveStreamPacketizer removeLiveStreamPacketizer(String streamName, String packetizerName)
	{
		ILiveStreamPacketizer packetizer = null;
		String packetizerKey = makePacketizerKey(streamName, packetizerName);

		synchronized(liveStreamPacketizers)
		{
			packetizer = liveStreamPacketizers.remove(packetizerKey);
		}
		if (packetizer != null)
		{
			appInstance.notifyLiveStreamPacketizerDestroy(packetizer);
			packetizer.shutdown();

			int liveStreamPacketizerId = packetizer.getLiveStreamPacketizerId();
			if (liveStreamPacketizerId > 0)
			{
				Server.getInstance().getClientIdGenerator().releaseId(liveStreamPacketizerId);
			}

	 		Map licenses = null;
			streamLock.writeLock().lock();
			try
			{
				licenses = packetizerLicenses.remove(packetizer);
			}
			catch (Exception e)
			{	
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.getChars("", -15 - 47)+e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			
			if(licenses != null)
				releaseLicenses(licenses);

			
			WMSLoggerFactory.getLogger(null).info(FileChunk.toString(-13 - 25, "") + appInstance.getApplication().getName()+"" +appInstance.getName()+"" + streamName  + Base64.getChars("", 121 + 55) + packetizerName);
		}
		
		return packetizer;
	}
	
	/**
	 * Callers can synchronize on the returned map to group several packetizer operations with this
	 * class's own access to it.
	 */
	public Object getLiveStreamPacketizerLock()
	{
		return liveStreamPacketizers;
	}
	
	/**
	 * Returns the existing packetizer for the key. With forceCreate it instead builds one by
	 * reflection from the base class named in the vhost's definition for packetizerName. The
	 * instance and an id are made outside the map monitor. Inside the monitor the map is checked
	 * again, and if another thread registered a packetizer first, that one is returned and the new
	 * id is released.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean forceCreate)
	{
		boolean isNew = false;
		ILiveStreamPacketizer packetizer = null;
		LiveStreamPacketizerItem lspdef = null;
		
		IApplicationInstance appInstance = getAppInstance();
		String packetizerKey = makePacketizerKey(streamName, packetizerName);
		
		synchronized(liveStreamPacketizers)
		{
			packetizer = liveStreamPacketizers.get(packetizerKey);
		}
		
		if (packetizer == null && forceCreate)
		{
			try
			{
				lspdef = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
				if (lspdef == null)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(84 + 112, "") + packetizerName + "" + streamName);
				}
				else
				{
					String baseClassName = lspdef.getBaseClass();
					Class cls = Class.forName(baseClassName);
					if (cls == null)
					{
						WMSLoggerFactory.getLogger(null).warn(Base64.getChars("", 100 + 31) + packetizerName + "" + streamName + FileChunk.toString(111 + 10, "") + baseClassName);
					}
					else
					{
						packetizer = (ILiveStreamPacketizer) cls.newInstance();
												
						int id = Server.getInstance().getClientIdGenerator().getNextId();
						
						synchronized(liveStreamPacketizers)
						{
							ILiveStreamPacketizer temppacketizer = liveStreamPacketizers.get(packetizerKey);
							if (temppacketizer != null)
							{
								packetizer = temppacketizer;

								Server.getInstance().getClientIdGenerator().releaseId(id);
							}
							else
							{
								liveStreamPacketizers.put(packetizerKey,packetizer);
								packetizer.setLiveStreamPacketizerId(id);
								isNew = true;
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				// A missing class or a failed instantiation is logged here and leaves the
				// packetizer null.
				WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(9 + 122, "") + packetizerName + "" + streamName + FileChunk.toString(1365 / 243, "") + e.toString());
			}
		}
		
		// Only the thread that inserted the packetizer runs the create notification, init and init
		// notification, in that order and outside the monitor.
		if (isNew && packetizer != null)
		{
			appInstance.notifyLiveStreamPacketizerCreate(packetizer, streamName);
			
			packetizer.init(streamName, packetizerName, appInstance, lspdef);
			
			appInstance.notifyLiveStreamPacketizerInit(packetizer, streamName);
			
			WMSLoggerFactory.getLogger(null).info(FileChunk.toString(13 * 39, "") + packetizerName + "" + streamName);
		}
		
		return packetizer;
	}

	/////// NameGroup functions
	
	private final void initNameGroups()
	{
		// Lazy creation. Every caller holds the streamNamesLock write lock.
		if (nameGroups == null)
			nameGroups = new ArrayList<MediaStreamMapGroup>();
		
		if (streamNameToGroup == null)
			streamNameToGroup = new HashMap<String, Set<MediaStreamMapGroup>>();
	}

	/**
	 * Matches by toHashString rather than equals, so two distinct group objects with the same hash
	 * string count as one group. The caller must hold streamNamesLock.
	 */
	private final MediaStreamMapGroup findNameGroup(MediaStreamMapGroup nameGroup)
	{
		MediaStreamMapGroup match = null;
		
		if (nameGroups != null)
		{
			String pattern = nameGroup.toHashString();
			
			for (MediaStreamMapGroup tempNameGroup : nameGroups)
			{
				String temppattern = tempNameGroup.toHashString();
				if (pattern.equals(temppattern))
				{
					match = tempNameGroup;
					break;
				}
			}
		}
		
		return match;
	}

	/**
	 * Linear search for the first group with the given id; returns null when none has it.
	 */
	private final MediaStreamMapGroup findNameGroupById(int id)
	{
		MediaStreamMapGroup match = null;
		
		if (nameGroups != null)
		{
			for (MediaStreamMapGroup tempNameGroup : nameGroups)
			{
				if (id == tempNameGroup.getId())
				{
					match = tempNameGroup;
					break;
				}
			}
		}
		
		return match;
	}
	
	/**
	 * Hands out the next group id under the write lock. On a fresh map successive calls return 1,
	 * then 2.
	 */
	public long getNextNameGroupId(MediaStreamMapGroup nameGroup)
	{
		long nextId = -1;
		
		streamNamesLock.writeLock().lock();
		try
		{
			nextId = nameGroupId++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(70 + 25, "")+e.toString());
		}
		finally
		{   
			streamNamesLock.writeLock().unlock();
		}       
		
		return nextId;
	}

	/**
	 * Replaces any group with the same hash string: the old group is unregistered from both
	 * structures before the new one is added. The new group gets an id only if its id is negative.
	 * It is then appended and indexed under each of its names. Returns the group that was passed
	 * in.
	 */
	public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup nameGroup)
	{
		MediaStreamMapGroup addedItem = null;
		
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			
			addedItem = findNameGroup(nameGroup);
			if (addedItem != null)
				unregisterNameGroup(addedItem);
			
			addedItem = nameGroup;
			
			if (addedItem.getId() < 0)
				addedItem.setId(nameGroupId++);
			
			nameGroups.add(nameGroup);
			
			for (String streamName : nameGroup.getNames())
			{
				Set<MediaStreamMapGroup> groups = this.streamNameToGroup.get(streamName);
				if (groups == null)
				{
					groups = new HashSet<MediaStreamMapGroup>();
					this.streamNameToGroup.put(streamName, groups);
				}
				groups.add(nameGroup);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(28 + 81, "")+e.toString());
		}
		finally
		{   
			streamNamesLock.writeLock().unlock();
		}       
		
		return addedItem;
	}

	/**
	 * Removes the group from the list and from the set of each of its names. A name's entry is
	 * deleted when its set becomes empty, so streamNameToGroup never keeps empty sets. The caller
	 * holds the write lock.
	 */
	private final void unregisterNameGroup(MediaStreamMapGroup nameGroup)
	{
		this.nameGroups.remove(nameGroup);
		
		for (String streamName : nameGroup.getNames())
		{
			Set<MediaStreamMapGroup> groups = this.streamNameToGroup.get(streamName);
			
			if (groups == null)
				continue;

			groups.remove(nameGroup);
			
			if (groups.size() <= 0)
				this.streamNameToGroup.remove(streamName);
		}
	}
	
	/**
	 * Returns the removed group, or null when no group has that id.
	 */
	public MediaStreamMapGroup removeNameGroup(int id)
	{
		MediaStreamMapGroup removedItem = null;
		
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			
			removedItem = findNameGroupById(id);
			if (removedItem != null)
				unregisterNameGroup(removedItem);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.getChars("", 29 * 59)+e.toString());
		}
		finally
		{   
			streamNamesLock.writeLock().unlock();
		}       
		
		return removedItem;
	}

	/**
	 * Removes the registered group whose hash string matches, which may be a different object from
	 * the argument, and returns that registered object.
	 */
	public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup nameGroup)
	{
		MediaStreamMapGroup removedItem = null;
		
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			
			removedItem = findNameGroup(nameGroup);
			if (removedItem != null)
				unregisterNameGroup(removedItem);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.getChars("", -42 + 53)+e.toString());
		}
		finally
		{   
			streamNamesLock.writeLock().unlock();
		}       
		
		return removedItem;
	}

	/**
	 * Returns a copy, or null if no add or remove call has ever initialised the groups.
	 */
	public Set<MediaStreamMapGroup> getNameGroups()
	{
		Set<MediaStreamMapGroup> namegroups = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if (nameGroups != null)
			{
				namegroups = new HashSet<MediaStreamMapGroup>();
				namegroups.addAll(nameGroups);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.getChars("", 53 * 55)+e.toString());
		}
		finally
		{   
			streamNamesLock.readLock().unlock();
		}       
		
		return namegroups;
	}
	
	/**
	 * Returns the first group whose name equals groupName. A null groupName throws inside the try,
	 * is logged, and yields null.
	 */
	public MediaStreamMapGroup getNameGroupByGroupName(String groupName)
	{
		MediaStreamMapGroup foundNameGroup = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if (nameGroups != null)
			{
				for (MediaStreamMapGroup nameGroup : nameGroups)
				{
					if (groupName.equals(nameGroup.getName()))
					{
						foundNameGroup = nameGroup;
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(-29 - 20, "")+e.toString());
		}
		finally
		{   
			streamNamesLock.readLock().unlock();
		}       
		
		return foundNameGroup;
	}

	/**
	 * Returns a copy of the groups that contain the name, or null when the name is in no group.
	 */
	public Set<MediaStreamMapGroup> getNameGroups(String streamName)
	{
		Set<MediaStreamMapGroup> namegroups = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> sgs = streamNameToGroup.get(streamName);
				
				if (sgs != null)
				{
					namegroups = new HashSet<MediaStreamMapGroup>();
					namegroups.addAll(sgs);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.getChars("", -31 - -64)+e.toString());
		}
		finally
		{   
			streamNamesLock.readLock().unlock();
		}       
		
		return namegroups;
	}
	
	/**
	 * Returns the union of the names of every group that contains streamName, or null when it is
	 * in no group.
	 */
	public Set<String> getNameGroupStreamNames(String streamName)
	{
		HashSet<String> streamNamesInGroups = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> sgs = streamNameToGroup.get(streamName);
				
				if (sgs != null)
				{
					if (streamNamesInGroups == null)
						streamNamesInGroups = new HashSet<String>();

					for(MediaStreamMapGroup sg : sgs)
					{
						sg.addNamesToSet(streamNamesInGroups);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.getChars("", 936 / 160)+e.toString());
		}
		finally
		{   
			streamNamesLock.readLock().unlock();
		}       
		
		return streamNamesInGroups;
	}

	////////////// DVR Recording related functions

	private final String makeDvrRecorderKey(String streamName, String recorderName)
	{
		String recorderKey = recorderName + "";
		recorderKey += streamName;
		return recorderKey;
	}

	/**
	 * Uses the same create-once pattern as getLiveStreamPacketizer, applied to dvrRecorders and
	 * the vhost's recorder definitions. Only the thread that inserted the recorder runs the create
	 * notification, init and init notification.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String streamName, String recorderName, boolean forceCreate)
	{
		boolean isNew = false;
		ILiveStreamDvrRecorder dvrRecorder = null;
		DvrRecorderItem ddef = null;

		// desc joins the app context string (or the recorder name when there is no app instance)
		// with the stream name. It is used only in log messages.
		String ctx = recorderName + "";
		if (appInstance != null)
			ctx = appInstance.getContextStr() + "";
		String desc = ctx + streamName;
		
		IApplicationInstance appInstance = getAppInstance();
		String recorderKey = makeDvrRecorderKey(streamName, recorderName);
		
		synchronized(dvrRecorders)
		{
			dvrRecorder = dvrRecorders.get(recorderKey);
		}
		
		if (dvrRecorder == null && forceCreate)
		{
			try
			{
				ddef = appInstance.getVHost().getDvrRecorderList().getDvrRecorderDef(recorderName);
				if (ddef == null)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(593 / 135, "") + desc);
				}
				else
				{
					String baseClassName = ddef.getBaseClass();
					Class cls = Class.forName(baseClassName);
					if (cls == null)
					{
						WMSLoggerFactory.getLogger(null).warn(Base64.getChars("", 39 * 25) + desc + FileChunk.toString(61 + 45, "") + baseClassName);
					}
					else
					{
						dvrRecorder = (ILiveStreamDvrRecorder) cls.newInstance();
												
						int id = Server.getInstance().getClientIdGenerator().getNextId();
						
						synchronized(dvrRecorders)
						{
							ILiveStreamDvrRecorder tempdvrRecorder = dvrRecorders.get(recorderKey);
							if (tempdvrRecorder != null)
							{
								dvrRecorder = tempdvrRecorder;

								Server.getInstance().getClientIdGenerator().releaseId(id);
							}
							else
							{
								dvrRecorders.put(recorderKey, dvrRecorder);
								dvrRecorder.setDvrRecorderId(id);
								isNew = true;
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				// Any failure while loading the definition or class is logged at error level and
				// leaves the recorder null.
				WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 11 * 37) + desc + Base64.getChars("", 38 - -63) + e.toString());
			}
		}
		
		if (isNew && dvrRecorder != null)
		{
			appInstance.notifyLiveStreamDvrRecorderCreate(dvrRecorder, streamName);
			
			dvrRecorder.init(streamName, recorderName, appInstance, ddef);
			
			appInstance.notifyLiveStreamDvrRecorderInit(dvrRecorder, streamName);
			
			WMSLoggerFactory.getLogger(null).info(FileChunk.toString(55 * 11, "") + desc);
		}
		
		return dvrRecorder;
	}
	
	/**
	 * Returns every recorder key that ends with the stream name, scanning a copy of the keys.
	 */
	private final List<String> findDvrRecorderKeys(String streamName)
	{
		String scanKey = "" + streamName;		
		List<String> keys = new ArrayList<String>();
		
		List<String> lst = new ArrayList<String>();
		synchronized(dvrRecorders)
		{
			lst.addAll(dvrRecorders.keySet());
		}
		for(String s : lst)
		{
			if(s.endsWith(scanKey))
				keys.add(s);
		}
		return keys;
	}
	
	/**
	 * Removes every recorder registered for the stream name, taking the recorder name from the
	 * prefix of each matching key.
	 */
	public void removeDvrRecorder(String streamName)
	{
		List<String> keys = findDvrRecorderKeys(streamName);
		for(String key : keys)
		{
			int index = key.indexOf("");
			if(index < 0)
				continue;
			
			String recorderName = key.substring(0, index);
			removeDvrRecorder(streamName, recorderName);
		}
	}
	
	/**
	 * Removes the entry under the map monitor, then notifies the app instance and shuts the
	 * recorder down. Returns null when nothing is registered under that key.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String streamName, String recorderName) 
	{
		ILiveStreamDvrRecorder recorder = null;
		String recorderKey = makeDvrRecorderKey(streamName, recorderName);

		synchronized(dvrRecorders)
		{
			recorder = dvrRecorders.remove(recorderKey);
		}
		if (recorder != null)
		{
			appInstance.notifyLiveStreamDvrRecorderDestroy(recorder);
			recorder.shutdown();

			String ctx = recorderName + "";
			if (appInstance != null)
				ctx = appInstance.getContextStr() + "";
			String desc = ctx + streamName;

			WMSLoggerFactory.getLogger(null).info(FileChunk.toString(-59 - 61, "") + desc + FileChunk.toString(37 - 20, "") + recorderKey);
		}
		
		return recorder;
	}
	
	/**
	 * Returns a copy of the registered recorders taken under the map monitor.
	 */
	public List<ILiveStreamDvrRecorder> getDvrRecorders()
	{
		List<ILiveStreamDvrRecorder> recorders = new ArrayList<ILiveStreamDvrRecorder>();

		try
		{
			synchronized(dvrRecorders)
			{
				recorders.addAll(dvrRecorders.values());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).info(Base64.getChars("", 55 - -11)+e.toString());
		}
		return recorders;
	}

	
	////////////// license functions
	private final void releaseLicenses(Map<Integer, LicenseHolder> licenses)
	{
		// For each license type with a holder, disconnects the holder from the application's
		// counter while synchronized on the server's counter for that type. The disconnect passes
		// an array built from ModuleConnect.lc combined with a value read from
		// MediaStreamBase.sinfo. A second array is then built and compared byte by byte with the
		// first. An exception for one type is logged and the loop goes on to the next type.
		Iterator iter = licenses.keySet().iterator();
		while(iter.hasNext())
		{
			int licenseType = (Integer)iter.next();
			LicenseHolder lh = licenses.get(licenseType);
			if(lh == null)
				continue;
			try
			{
				
				BigInteger n = (BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("", -19 - -49));
				BigInteger x = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(13 + 77, ""));		
				byte[] nbytes = n.toByteArray();
				byte[] xbytes = x.toByteArray();
				byte[] lcbytes = null;
				byte[] reslts = null;
				
				lcbytes = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lcbytes, 0, ModuleConnect.lc.length);
				for(int i=0;i<lcbytes.length;i++)
					lcbytes[i] ^= nbytes[(i+11) % nbytes.length];
				
				// disconnect from license counter
				synchronized(Server.getInstance().getLicenseCounter(licenseType))
				{
					LicenseCounter lc = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
					lc.disconnect(lh, lcbytes);
				}
				reslts = lcbytes;

				lcbytes = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lcbytes, 0, ModuleConnect.lc.length);

				for(int i=0;i<ModuleConnect.lc.length;i++)
				{
					byte lcbyte = lcbytes[i];
					byte lcbyteN = lcbytes[i] ^= nbytes[(i+11) % nbytes.length];
					byte lcbyteX = lcbytes[i] ^= xbytes[(i+8) % xbytes.length];

					if(reslts[i] != lcbytes[i])
					{
						 WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 9 * 63) + i + Base64.getChars("", 2 + 45) + reslts[i] + Base64.getChars("", 60 + 85) + lcbytes[i] + Base64.getChars("", 1283 / 224) + lcbyte + "" + lcbyteN + "" + lcbyteX + "" + Base64.getChars("", 65 + 76) + nbytes.length + "" + xbytes.length + Base64.getChars("", 11 * 51) + reslts.length + "" + ModuleConnect.lc.length + "" + lcbytes.length + "");
						 // Any mismatch ends the whole JVM, not just this stream.
						 System.exit(1);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(67 - 15, "")+e.toString());
			}
		}
	}
	
	/**
	 * Looks up or creates the holder for this stream and license type under the write lock, but
	 * only when the stream is registered in the map. Only a newly created holder is passed to the
	 * application's counter, under the server counter's monitor, where validation decides between
	 * accept and reject. An existing holder is returned as is. Returns null when the stream's
	 * index is not in the map.
	 */
	public LicenseHolder addLicense(IMediaStream stream, int licenseType)
	{
		LicenseHolder lh = null;
		boolean isNew = true;
		long streamId = streamToIndex(stream);
		Long key = new Long(streamId);
		Integer lt = new Integer(licenseType);
		this.streamLock.writeLock().lock();
		try
		{
			IMediaStream streamOut = (IMediaStream)streams.get(key);
			if (streamOut != null)
			{
				Map<Integer, LicenseHolder> licensemap = streamLicenses.get(key);
				if(licensemap == null)
				{
					licensemap = new HashMap<Integer, LicenseHolder>();
					streamLicenses.put(key, licensemap);
				}
				lh = licensemap.get(lt);
				if(lh == null)
				{
					lh = new LicenseHolder();
					licensemap.put(lt, lh);
				}
				else
					isNew = false;
			}
		}
		catch (Exception e)
		{	
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.getChars("", 566 / 101)+e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		
		try
		{
			if(lh != null && isNew)
			{
				BigInteger n = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(10 + 80, ""));
				BigInteger x = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(36 - 10, ""));		
				byte[] nbytes = n.toByteArray();
				byte[] xbytes = x.toByteArray();
				
				byte[] lcbytes = new byte[ModuleConnect.lc.length];
				byte[] lcbytes2 = new byte[ModuleConnect.lc.length];
				
				System.arraycopy(ModuleConnect.lc, 0, lcbytes, 0, ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, lcbytes2, 0, ModuleConnect.lc.length);

				// acquire a licence from the Application licence counter
				for(int i=0;i<lcbytes2.length;i++)
					lcbytes2[i] ^= nbytes[(i+11) % nbytes.length];

				int refactor=0;
				LicenseCounter lmc = Server.getInstance().getLicenseCounter(licenseType);
				LicenseCounter lc  = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
				synchronized(lmc)
				{
					if (lc.validateNewConnection(lh, lcbytes))
						lc.acceptConnection(lh, lcbytes2);
					else
						lc.rejectConnection(lh, 0, lcbytes2);
				}
				// The checks below rebuild arrays from ModuleConnect.lc and compare them with
				// those passed to the counter; any differing byte logs an error and terminates the
				// process.
				if(lcbytes!=null)
				{
					byte[] reslts2 = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, reslts2, 0, ModuleConnect.lc.length);
					for(int i=0;i<ModuleConnect.lc.length;i++)
					{
						reslts2[i] ^= xbytes[(i+3) % xbytes.length];
						reslts2[i] ^= nbytes[(i+8) % nbytes.length];
						reslts2[i] ^= xbytes[(i+2) % xbytes.length];
						reslts2[i] ^= nbytes[(i+1) % nbytes.length];
						if(reslts2[i] != lcbytes[i])
						{
							 WMSLoggerFactory.getLogger(null).error(FileChunk.toString(55 * 53, "")+lcbytes[i]+"" +reslts2[i]);
							 System.exit(1);
						}
					}
				}

				if(lcbytes2!=null)
				{
					byte[] reslts3 = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, reslts3, 0, ModuleConnect.lc.length);
					for(int i=0;i<ModuleConnect.lc.length;i++)
					{
						byte lcbyte = reslts3[i];
						byte lcbyteN = reslts3[i] ^= nbytes[(i+11) % nbytes.length];
						byte lcbyteX = reslts3[i] ^= xbytes[(i+8) % xbytes.length];
	
						if(lcbytes2[i] != reslts3[i])
						{
							 WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 41 * 7) + i + FileChunk.toString(94 + 113, "") + lcbytes2[i] + Base64.getChars("", 53 * 3) + reslts3[i] + Base64.getChars("", 237 / 35) + lcbyte + "" + lcbyteN + "" + lcbyteX + "" + Base64.getChars("", -24 - 60) + nbytes.length + "" + xbytes.length + Base64.getChars("", -4 - 57) + lcbytes2.length + "" + ModuleConnect.lc.length + "" + reslts3.length + "");
							 System.exit(1);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.getChars("", 29 * 15)+e.toString());
		}
		
		return lh;
	}

	/**
	 * Same as the stream variant, but keyed by the packetizer object itself with no check that it
	 * is registered. A holder is therefore returned unless updating the map throws.
	 */
	public LicenseHolder addLicense(ILiveStreamPacketizer packetizer, int licenseType)
	{
		LicenseHolder lh = null;
		boolean isNew = true;
		Integer lt = new Integer(licenseType);
		this.streamLock.writeLock().lock();
		try
		{
			Map<Integer, LicenseHolder> licensemap = packetizerLicenses.get(packetizer);
			if(licensemap == null)
			{
				licensemap = new HashMap<Integer, LicenseHolder>();
				packetizerLicenses.put(packetizer, licensemap);
			}
			lh = licensemap.get(lt);
			if(lh == null)
			{
				lh = new LicenseHolder();
				licensemap.put(lt, lh);
			}
			else
				isNew = false;
		}
		catch (Exception e)
		{	
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.toString(-2 - 18, "")+e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		
		try
		{
			if(lh != null && isNew)
			{
				BigInteger n = (BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("", 104 - 44));
				BigInteger x = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(59 - 54, ""));		
				byte[] nbytes = n.toByteArray();
				byte[] xbytes = x.toByteArray();
				
				byte[] lcbytes = new byte[ModuleConnect.lc.length];
				byte[] lcbytes2 = new byte[ModuleConnect.lc.length];
				
				System.arraycopy(ModuleConnect.lc, 0, lcbytes, 0, ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, lcbytes2, 0, ModuleConnect.lc.length);

				// acquire a licence from the Application licence counter
				for(int i=0;i<lcbytes2.length;i++)
					lcbytes2[i] ^= nbytes[(i+11) % nbytes.length];

				int refactor=0;
				LicenseCounter lmc = Server.getInstance().getLicenseCounter(licenseType);
				LicenseCounter lc = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
				synchronized(lmc)
				{
					if (lc.validateNewConnection(lh, lcbytes))
						lc.acceptConnection(lh, lcbytes2);
					else
						lc.rejectConnection(lh, 0, lcbytes2);
				}
				if(lcbytes!=null)
				{
					byte[] reslts2 = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, reslts2, 0, ModuleConnect.lc.length);
					for(int i=0;i<ModuleConnect.lc.length;i++)
					{
						reslts2[i] ^= xbytes[(i+3) % xbytes.length];
						reslts2[i] ^= nbytes[(i+8) % nbytes.length];
						reslts2[i] ^= xbytes[(i+2) % xbytes.length];
						reslts2[i] ^= nbytes[(i+1) % nbytes.length];
						if(reslts2[i] != lcbytes[i])
						{
							 WMSLoggerFactory.getLogger(null).error(Base64.getChars("", -10 - -60)+lcbytes[i]+"" +reslts2[i]);
							 System.exit(1);
						}
					}
				}

				if(lcbytes2!=null)
				{
					byte[] reslts3 = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, reslts3, 0, ModuleConnect.lc.length);
					for(int i=0;i<ModuleConnect.lc.length;i++)
					{
						byte lcbyte = reslts3[i];
						byte lcbyteN = reslts3[i] ^= nbytes[(i+11) % nbytes.length];
						byte lcbyteX = reslts3[i] ^= xbytes[(i+8) % xbytes.length];
	
						if(lcbytes2[i] != reslts3[i])
						{
							 WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 54 - -26) + i + Base64.getChars("", 4 - 63) + lcbytes2[i] + Base64.getChars("", 36 + 114) + reslts3[i] + Base64.getChars("", 111 - 1) + lcbyte + "" + lcbyteN + "" + lcbyteX + "" + FileChunk.toString(1221 / 235, "") + nbytes.length + "" + xbytes.length + Base64.getChars("", 59 * 43) + lcbytes2.length + "" + ModuleConnect.lc.length + "" + reslts3.length + "");
							 System.exit(1);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.getChars("", 35 - -12)+e.toString());
		}
		
		return lh;
	}

}
