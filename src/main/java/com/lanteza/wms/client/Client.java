/*
 * Holds the per-connection state of one connected client and the bookkeeping other server parts
 * read and update while it is connected. Incoming request data is queued under the ClientWorker's
 * monitor, and the first add starts that worker on the virtual host's thread pool. Outgoing
 * messages are queued as ResponseFunction objects that take their AMF slots from a shared list
 * indexed per stream. The class also tracks play, publish and registered streams, shared objects,
 * I/O counters, the connect accept/reject/redirect result, pings and media caster subscriptions.
 * Teardown runs through shutdownClientInternal in a fixed order, which ends by detaching the
 * IoSession.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestRTMPTHolder;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class Client implements IClient
{
	/**
	 * Step by which nextConfirmBytesReceived advances: the first threshold is 625500, the next
	 * 1251000, then 1876500.
	 */
	public static final int CONFIRM_BYTESRECEIVED = 625500;
	public static final int VALIDATIONFREQUENCY = 8000;
	/**
	 * The four constants from here are last-resort values, returned by the matching getters only
	 * when neither an application instance nor a virtual host is set.
	 */
	public static final int MAXIMUMPENDINGWRITEBYTES = 0;
	public static final int MAXIMUMPENDINGREADBYTES = 524288;
	public static final int MAXIMUMSETBUFFERTIME = 0;
	public static final int SMALLCHUNKSIZE = 512;
	public static final int LARGECHUNKSIZE = 4096;

	/**
	 * Flash version string reported by the client; it is parsed lazily by testFlashVersion and the
	 * isFlash* checks, whose answers are cached after first use.
	 */
	private String flashVer = Base64.getChars("", 792 / 134);

	/**
	 * Counter handed out by incResponseIndex, which returns the value before incrementing.
	 */
	private int responseIndex = 0;
	private int lastRequestType = 0;

	/**
	 * Playing streams; every add, remove and iteration in this class takes this list's own
	 * monitor, which also guards the response slot changes made with them.
	 */
	private List<IMediaStream> playStreams = new ArrayList<IMediaStream>();
	private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();
	/**
	 * Guards sendingData so that canSendData works as a test-and-set: only one caller at a time
	 * gets true until doneSendData is called.
	 */
	private Object sendLock = new Object();

	private boolean sendingData = false;

	private IVHost vHost = null;
	private boolean acceptConnection = true;
	/**
	 * The four fields from here hold the connect result built by the accept, reject and redirect
	 * methods; the Ex object and redirect flag are set only by redirectConnection.
	 */
	private AMFData acceptConnectionObj = null;
	private AMFDataObj acceptConnectionExObj = null;
	private boolean acceptConnectionExIsRedirect = false;
	private String acceptConnectionDescription = null;
	private Map<String, AMFData> acceptConnectionAttributes = new HashMap<String, AMFData>();

	private String streamType = Base64.getChars("", 1335 / 234);
	private String ip = FileChunk.toString(2 + 12, "");
	private long connectTime = 0;
	private long pingRoundTripTime = 0;
	/**
	 * These caches are tri-state: 0 means not yet computed, 1 means true, -1 means false, so each
	 * test runs at most once per client once it stores a non-zero value.
	 */
	private int flashVersionH264Cache = 0;
	private int flashVersion90115Cache = 0;
	private int flashVersion10Cache = 0;
	private int flashMediaLiveEncoderCache = 0;
	private int liveRepeaterCache = 0;

	private int handshake;
	private int debugDumpData = 0;
	/**
	 * Bytes carried over between input buffers; a non-null array is what isLeftOverData reports,
	 * and leftOverMissing is whatever count the caller stored with it.
	 */
	private byte[] leftOverData = null;
	private int leftOverMissing = 0;

	/**
	 * Request AMF slots; the constructor fills indexes 0 through 4 with null so callers can
	 * address them by index.
	 */
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();

	/**
	 * Starts at 128 and is changed only through setReceiveChunkSize; the send side starts at
	 * SMALLCHUNKSIZE (512).
	 */
	private int receiveChunkSize = 128;
	private int sendChunkSize = SMALLCHUNKSIZE;

	/**
	 * Request functions keyed by an integer index, merged by setPartialFunctions rather than
	 * replaced.
	 */
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
	private ResponseFunctions respFunctions = new ResponseFunctions();
	private ResponseStreams respStreams = new ResponseStreams();
	/**
	 * Response AMF slots: indexes 3 and 4 are fixed, and from index 5 on each stream owns a run of
	 * three (data, audio, video) recorded in streamRespIndexes.
	 */
	private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Maps a stream to the first index of its three-slot run in respAMFObjs; absence means the
	 * stream has no slots and lookups return -1.
	 */
	private Map<IMediaStream, Integer> streamRespIndexes = new HashMap<IMediaStream, Integer>();
	private AMFObj defaultAMFObj = new AMFObj(5, 0);
	private byte lastHandshakeByte = 0;

	private IOPerformanceCounter totalIOPerformance = new IOPerformanceCounter();
	private IOPerformanceCounter totalIOPerformanceMark = null;
	private IOPerformanceCounter totalIOPerformanceMark2 = null;
	private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();

	/**
	 * Next byte total at which a receipt confirmation is due; advanced by CONFIRM_BYTESRECEIVED
	 * each time.
	 */
	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;

	private IApplicationInstance appInstance = null;
	private long touchTime = 0;
	/**
	 * Guards touchTime because a long written without volatile or a lock may be read torn on some
	 * JVMs.
	 */
	private Object touchLock = new Object();
	private boolean connected = false;
	/**
	 * Queue of received data, read and written only while holding the clientWorker monitor.
	 */
	private List<RequestData> requestDataList = null;
	private ClientWorker clientWorker = null;
	private int clientId = -1;
	private WMSProperties properties = new WMSProperties();
	private int lastStreamId = 0;
	private ClientCallResults callResults = new ClientCallResults();
	private ClientPingResults pingResults = new ClientPingResults();
	private List<ISharedObject> sharedObjects = new ArrayList<ISharedObject>();
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();
	private FastPlaySettings fastPlaySettings = null;
	private boolean validatingConnection = false;
	private long lastValidateTime = 0;
	private boolean shutdownClient = false;
	private ConnectionHolder connectionHolder = new ConnectionHolder(this);
	private ElapsedTimer elapsedTime = new ElapsedTimer();
	private int bufferTime = 0;
	private String queryStr = "";
	private String referrer = "";
	private String pageUrl = "";
	private String uri = "";
	private int protocol = 1;
	private boolean ssl = false;
	private boolean encrypted = false;
	private HostPort serverHostPort = null;
	private boolean immediateIdle = false;
	private Object immediateIdleLock = new Object();
	private IoSession ioSession = null;
	private int idleFrequency = 500;
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";
	private ClientWriteListener writeListener = new ClientWriteListener(this);
	private long timebase = 0;
	private int waitingForIOCount = 0;
	private String repeaterOriginUrl = null;
	private int objectEncoding = 0;
	/**
	 * Atomic so that getRTPStream and setRTPStream can be used from different threads without
	 * extra locking.
	 */
	private AtomicReference<RTPStream> rtpStream = new AtomicReference<RTPStream>(null);
	private IRTMPEncrypt rtmpEncryptHandlerIn = null;
	private IRTMPEncrypt rtmpEncryptHandlerOut = null;
	private long lastPingWriteId = -1;
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	private int liveRepeaterCapabilities = 0;
	private Object fcSubscribeLock = new Object();
	/**
	 * Created lazily on the first successful subscription; all access goes through
	 * fcSubscribeLock.
	 */
	private Map<String, FCSubscribeHolder> fcSubscribeMap = null;
	private Map<Long, IMediaStream> streamCache = new HashMap<Long, IMediaStream>();
	private boolean validateFMLEConnections = false;
	private long lastReqChunkCounter = 0;
	private Object requestLock = new Object();
	/**
	 * Created lazily by getRequestPending; it stays null until first asked for.
	 */
	private Map<Long, RequestRTMPTHolder> requestPending = null;
	private long requestRTMPTSequence = 1;

	/**
	 * Records the connect time used later as the base for ping ids and timeouts, and takes the
	 * idle frequency from the virtual host.
	 */
	public Client(IVHost vHost, int clientId)
	{
		this.vHost = vHost;
		this.clientId = clientId;
		this.requestDataList = new ArrayList<RequestData>();
		this.clientWorker = new ClientWorker(vHost, this);
		this.connectTime = System.currentTimeMillis();
		this.idleFrequency = vHost.getClientIdleFrequency();
		this.connectionHolder.setConnectionType(0);

		// Creates indexes 0 to 4 in both slot lists so the fixed slots 3 and 4 can be set and
		// stream runs can start at 5.
		for (int i = 0; i <= 4; i++)
		{
			respAMFObjs.add(null);
			reqAMFObjs.add(null);
		}
		respAMFObjs.set(3, new AMFObj(3, objectEncoding));
		respAMFObjs.set(4, new AMFObj(4, objectEncoding));
	}

	/**
	 * Moves the client to another virtual host and refreshes the idle frequency from it; the
	 * worker keeps its original virtual host.
	 */
	public void reparentClient(IVHost vHost)
	{
		this.vHost = vHost;
		this.idleFrequency = vHost.getClientIdleFrequency();
	}

	/**
	 * Stores the application instance and lets it initialise this client; the cast requires the
	 * concrete ApplicationInstance, and any other implementation throws ClassCastException.
	 */
	@NoMBean
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		((ApplicationInstance) appInstance).initClient(this);
	}

	public int getClientId()
	{
		return this.clientId;
	}

	/**
	 * Stops or waits out the request worker. A worker marked running but with no thread yet is
	 * simply marked stopped. Otherwise the method polls every 100 ms, and after the 101st poll
	 * (about ten seconds) it logs the worker thread's stack, interrupts it and stops waiting
	 * either way.
	 */
	private final void stopClientWorker()
	{
		if (this.clientWorker == null)
			return;

		// The check and the flag reset share the monitor that addRequestData uses, so a worker
		// cannot be submitted between them.
		synchronized (this.clientWorker)
		{
			boolean running = this.clientWorker.isRunning();
			Thread workerThread = this.clientWorker.getThread();
			if (running && workerThread == null)
			{
				WMSLoggerFactory.getLogger(Client.class).debug(Base64.getChars("", 59 - -11) + getClientId());
				this.clientWorker.setRunning(false);
				return;
			}
		}

		int timeout = 0;

		// A worker that is not running skips the loop entirely, so shutdown does not wait.
		while (this.clientWorker.isRunning())
		{
			try
			{
				Thread.currentThread().sleep(100L);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.getChars("", -37 + 114) + e.toString());
			}

			// timeout counts the polls; values 1 to 100 keep waiting, and on 101 the code below
			// runs once and the loop breaks.
			if (++timeout <= 100)
				continue;

			Thread clientThread = this.clientWorker.getThread();

			if (clientThread != null)
			{
				WMSLoggerFactory.getLogger(Client.class).debug(FileChunk.toString(59 * 33, "") + getClientId());

				StackTraceElement[] stack = clientThread.getStackTrace();

				if (stack != null)
				{
					for (int i = 0; i < stack.length; i++)
						WMSLoggerFactory.getLogger(Client.class).debug(Base64.getChars("", 54 + 3) + stack[i].getClassName() + "" + stack[i].getMethodName() + FileChunk.toString(11 - 17, "") + stack[i].getLineNumber());
				}
				try
				{
					// Interrupting only asks the thread to stop; the method does not wait again
					// afterwards.
					clientThread.interrupt();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(Client.class).error(Base64.getChars("", -44 - -55) + e.toString());
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(Client.class).debug(Base64.getChars("", 5 - 35) + getClientId());
			}
			break;
		}
	}

	/**
	 * Reads the queue size under the same monitor that guards adds and removals.
	 */
	@NoMBean
	public int getRequestDataSize()
	{
		int size = 0;
		synchronized (this.clientWorker)
		{
			size = this.requestDataList.size();
		}
		return size;
	}

	/**
	 * Queues received data and starts the worker if needed. The running flag is set before
	 * submitting while the lock is held, so a second call arriving before the worker starts does
	 * not submit it again.
	 */
	@SuppressWarnings("rawtypes")
	@NoMBean
	public void addRequestData(ByteBuffer data, int length1, int length2, List frequencyList)
	{
		synchronized (this.clientWorker)
		{
			this.requestDataList.add(new RequestData(data, length1, length2, frequencyList));

			if (!this.clientWorker.isRunning())
			{
				ThreadPool tp = this.vHost.getThreadPool();
				this.clientWorker.setRunning(true);
				tp.execute(this.clientWorker);
			}
		}
	}

	/**
	 * Removes the oldest queued item (first in, first out), or returns null when the queue is
	 * empty.
	 */
	@NoMBean
	public RequestData getNextRequestData()
	{
		RequestData requestData = null;
		synchronized (this.clientWorker)
		{
			if (this.requestDataList.size() > 0)
				requestData = this.requestDataList.remove(0);
		}
		return requestData;
	}

	@NoMBean
	public List getRespAMFObjs()
	{
		return this.respAMFObjs;
	}

	/**
	 * Returns the first slot index of the stream's three-slot run, or -1 when the stream has none.
	 */
	@NoMBean
	public int getRespAFMIndex(IMediaStream stream)
	{
		int index = -1;

		try
		{
			Integer indexObj = streamRespIndexes.get(stream);
			if (indexObj != null)
				index = indexObj.intValue();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.toString(201 / 36, "") + e.toString());
		}
		return index;
	}

	/**
	 * The audio slot is the run's base index plus 1; a stream based at 5 gets slot 6. Null when
	 * the stream has no run.
	 */
	@NoMBean
	public AMFObj getRespAMFAudioObj(IMediaStream stream)
	{
		AMFObj amfObj = null;
		try
		{
			int respIndex = getRespAFMIndex(stream);
			if (respIndex >= 0)
			{
				respIndex += 1;
				amfObj = (AMFObj) respAMFObjs.get(respIndex);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.getChars("", 7 + 20) + e.toString());
		}
		return amfObj;
	}

	/**
	 * The video slot is the base plus 2; for base 5 that is slot 7.
	 */
	@NoMBean
	public AMFObj getRespAMFVideoObj(IMediaStream stream)
	{
		AMFObj amfObj = null;
		try
		{
			int respIndex = getRespAFMIndex(stream);
			if (respIndex >= 0)
			{
				respIndex += 2;
				amfObj = (AMFObj) respAMFObjs.get(respIndex);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.toString(96 - 55, "") + e.toString());
		}
		return amfObj;
	}

	/**
	 * The data slot is the base itself; for base 5 that is slot 5.
	 */
	@NoMBean
	public AMFObj getRespAMFDataObj(IMediaStream stream)
	{
		AMFObj amfObj = null;
		try
		{
			int respIndex = getRespAFMIndex(stream);
			if (respIndex >= 0)
			{
				respIndex += 0;
				amfObj = (AMFObj) respAMFObjs.get(respIndex);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.getChars("", 37 + 85) + e.toString());
		}
		return amfObj;
	}

	public String getFlashVer()
	{
		return this.flashVer;
	}

	public void setFlashVer(String flashVer)
	{
		this.flashVer = flashVer;
	}

	@NoMBean
	public int getHandshake()
	{
		return this.handshake;
	}

	@NoMBean
	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	@NoMBean
	public ResponseFunctions getRespFunctions()
	{
		return this.respFunctions;
	}

	@NoMBean
	public void setRespFunctions(ResponseFunctions respFunctions)
	{
		this.respFunctions = respFunctions;
	}

	@NoMBean
	public int getDebugDumpData()
	{
		return this.debugDumpData;
	}

	@NoMBean
	public void setDebugDumpData(int debugDumpData)
	{
		this.debugDumpData = debugDumpData;
	}

	@NoMBean
	public byte getLastHandshakeByte()
	{
		return this.lastHandshakeByte;
	}

	@NoMBean
	public void setLastHandshakeByte(byte lastHandshakeByte)
	{
		this.lastHandshakeByte = lastHandshakeByte;
	}

	@NoMBean
	public int getResponseIndex()
	{
		return this.responseIndex;
	}

	/**
	 * Returns the old value and then increments, so calls on a fresh client yield 0, 1, 2.
	 */
	@NoMBean
	public int incResponseIndex()
	{
		int index = this.responseIndex;
		this.responseIndex++;
		return index;
	}

	@NoMBean
	public void resetResponseIndex()
	{
		this.responseIndex = 0;
	}

	@NoMBean
	public void setResponseIndex(int responseIndex)
	{
		this.responseIndex = responseIndex;
	}

	@NoMBean
	public int getLastRequestType()
	{
		return this.lastRequestType;
	}

	@NoMBean
	public void setLastRequestType(int lastRequestType)
	{
		this.lastRequestType = lastRequestType;
	}

	/**
	 * Snapshots the running totals, adds the change since the previous snapshot into the given
	 * counter, and keeps the new snapshot as the mark, so each call passes on only the growth
	 * since the last call.
	 */
	@NoMBean
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformanceCounter)
	{
		IOPerformanceCounter performanceMark = totalIOPerformance.clone();
		ioPerformanceCounter.addDifference(performanceMark, totalIOPerformanceMark);
		this.totalIOPerformanceMark = performanceMark;
		return totalIOPerformance;
	}

	/**
	 * Same delta accounting as addIOPerformance but with its own mark, so two consumers can each
	 * collect deltas without disturbing the other.
	 */
	@NoMBean
	public IOPerformanceCounter addIOPerformance2(IOPerformanceCounter ioPerformanceCounter)
	{
		IOPerformanceCounter performanceMark = totalIOPerformance.clone();
		ioPerformanceCounter.addDifference(performanceMark, totalIOPerformanceMark2);
		this.totalIOPerformanceMark2 = performanceMark;
		return totalIOPerformance;
	}

	public long getTotalInBytes()
	{
		return totalIOPerformance.getMessagesInBytes();
	}

	@NoMBean
	public IOPerformanceCounter getTotalIOPerformanceCounter()
	{
		return totalIOPerformance;
	}

	@NoMBean
	public IOPerformanceCounter getMediaIOPerformanceCounter()
	{
		return mediaIOPerformance;
	}

	@NoMBean
	public long incrementTotalInBytes(long bytes)
	{
		return totalIOPerformance.incrementMessagesIn(bytes);
	}

	@NoMBean
	public long incrementTotalOutBytes(long bytes)
	{
		return totalIOPerformance.incrementMessagesOut(bytes);
	}

	@NoMBean
	public long incrementMediaOutBytes(long bytes, long messages)
	{
		return mediaIOPerformance.incrementMessagesOut(bytes, messages);
	}

	@NoMBean
	public long incrementMediaLossBytes(long bytes, long messages)
	{
		return mediaIOPerformance.incrementMessagesLoss(bytes, messages);
	}

	@NoMBean
	public long incrementTotalLossBytes(long bytes, long messages)
	{
		return totalIOPerformance.incrementMessagesLoss(bytes, messages);
	}

	@NoMBean
	public long incrementMediaInBytes(long bytes)
	{
		return mediaIOPerformance.incrementMessagesIn(bytes);
	}

	@NoMBean
	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}

	@NoMBean
	public void setNextConfirmBytesReceived(long nextConfirmBytesReceived)
	{
		this.nextConfirmBytesReceived = nextConfirmBytesReceived;
	}

	/**
	 * Moves the threshold one step, for example from 625500 to 1251000, and returns the new value.
	 */
	@NoMBean
	public long incrementNextConfirmBytesReceived()
	{
		this.nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
		return nextConfirmBytesReceived;
	}

	@NoMBean
	public IApplicationInstance getAppInstance()
	{
		return this.appInstance;
	}

	/**
	 * Throws NullPointerException if called before an application instance is set.
	 */
	@NoMBean
	public IApplication getApplication()
	{
		return this.appInstance.getApplication();
	}

	@NoMBean
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	/**
	 * Gives a stream three consecutive response slots unless it already has them. Starts 5, 8, 11
	 * and so on are scanned for a freed run; with none free, three nulls are appended. Example:
	 * with 5 slots the loop does not run, so i is 5 and slots 5 to 7 are used; a second stream
	 * then gets 8 to 10. This relies on the list size staying 5 plus a multiple of 3.
	 */
	private final void addStreamRespSlots(IMediaStream stream)
	{
		if (streamRespIndexes.containsKey(stream))
			return;

		int i = 0;

		boolean found = false;

		for (i = 5; i <= respAMFObjs.size() - 3; i += 3)
		{
			if (respAMFObjs.get(i) == null)
			{
				found = true;
				break;
			}
		}

		if (!found)
		{
			respAMFObjs.add(null);
			respAMFObjs.add(null);
			respAMFObjs.add(null);
		}

		// New AMF objects take the client's current object encoding, matching what
		// setObjectEncoding applied to the existing slots.
		streamRespIndexes.put(stream, Integer.valueOf(i));

		respAMFObjs.set(i + 0, new AMFObj(i + 0, objectEncoding));
		respAMFObjs.set(i + 1, new AMFObj(i + 1, objectEncoding));
		respAMFObjs.set(i + 2, new AMFObj(i + 2, objectEncoding));
	}

	/**
	 * Clears the stream's three slots to null without shrinking the list, so addStreamRespSlots
	 * can later reuse that run.
	 */
	private final void removeStreamRespSlots(IMediaStream stream)
	{
		try
		{
			int streamId = getRespAFMIndex(stream);

			if (streamId >= 0)
			{
				respAMFObjs.set(streamId + 0, null);
				respAMFObjs.set(streamId + 1, null);
				respAMFObjs.set(streamId + 2, null);
			}
			streamRespIndexes.remove(stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.getChars("", 15 * 25) + e.toString());
		}
	}

	/**
	 * Adding the stream and its slots under one lock keeps both in step with removePlayStreams.
	 */
	@NoMBean
	public void addPlayStreams(IMediaStream stream)
	{
		synchronized (playStreams)
		{
			playStreams.add(stream);
			addStreamRespSlots(stream);
		}
	}

	/**
	 * Each publishing stream is cast to the concrete MediaStream to send its queued direct
	 * messages, all under the list's monitor.
	 */
	@SuppressWarnings("rawtypes")
	@NoMBean
	public void getStreamSendDirectMessages()
	{
		synchronized (publishStreams)
		{
			if (publishStreams.size() > 0)
			{
				Iterator streamIterator = publishStreams.iterator();
				while (streamIterator.hasNext())
				{
					MediaStream mediaStream = (MediaStream) streamIterator.next();
					mediaStream.processSendDirectMessages();
				}
			}
		}
	}

	/**
	 * Calls play on every playing stream that has a player and records the streams that report
	 * true as having data to send; the return value is always 0.
	 */
	@SuppressWarnings("rawtypes")
	@NoMBean
	public int getPlayResponse()
	{
		synchronized (playStreams)
		{
			if (playStreams.size() > 0)
			{
				Iterator streamIterator = playStreams.iterator();
				while (streamIterator.hasNext())
				{
					IMediaStream stream = (IMediaStream) streamIterator.next();
					boolean isPlaying = false;
					IMediaStreamPlay playInstance = stream.getPlayer();
					if (playInstance != null)
					{
						isPlaying = playInstance.play();
					}
					if (isPlaying)
						respStreams.addStreamResponse(stream);
				}
			}
		}
		return 0;
	}

	/**
	 * Removes the first matching entry, and frees the stream's response slots even when it was not
	 * in the list.
	 */
	@NoMBean
	public void removePlayStreams(IMediaStream stream)
	{
		try
		{
			synchronized (playStreams)
			{
				int streamIndex = playStreams.indexOf(stream);
				if (streamIndex >= 0)
					playStreams.remove(streamIndex);

				removeStreamRespSlots(stream);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.toString(-2 - -28, "") + e.toString());
		}
	}

	@SuppressWarnings("rawtypes")
	@NoMBean
	public List getPlayStreams()
	{
		return this.playStreams;
	}

	@NoMBean
	public void addPublishStreams(IMediaStream stream)
	{
		publishStreams.add(stream);
	}

	@NoMBean
	public void removePublishStreams(IMediaStream stream)
	{
		try
		{
			publishStreams.remove(stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.toString(28 - -36, "") + e.toString());
		}
	}

	@SuppressWarnings("rawtypes")
	@NoMBean
	public List getPublishStreams()
	{
		return this.publishStreams;
	}

	@NoMBean
	public ResponseStreams getRespStreams()
	{
		return this.respStreams;
	}

	@NoMBean
	public void setRespStreams(ResponseStreams respStreams)
	{
		this.respStreams = respStreams;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@NoMBean
	public Map getPartialFunctions()
	{
		return this.partialFunctions;
	}

	/**
	 * Adds the given entries to the existing map; keys already present are overwritten and others
	 * are kept.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@NoMBean
	public void setPartialFunctions(Map functions)
	{
		this.partialFunctions.putAll(functions);
	}

	@NoMBean
	public void clearPartialFunctions()
	{
		this.partialFunctions.clear();
	}

	@NoMBean
	public void addPartialFunction(Integer index, RequestFunction tmpMessage)
	{
		this.partialFunctions.put(index, tmpMessage);
	}

	/**
	 * Shuts the RTP stream down while holding its own stream lock, then clears the reference so
	 * later calls find nothing to do.
	 */
	private final void shutdownRTPStream()
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			synchronized (rtpStream.getStreamLock())
			{
				rtpStream.shutdown(new RTPRequestStatus());
			}
			setRTPStream(null);
		}
	}

	/**
	 * Tears the client down in order. The worker is stopped first (or interrupted after its wait
	 * times out). Subscriptions, RTP and open streams follow, then shared objects, and only then
	 * the application instance is told. Last, queued responses are dropped and the IoSession's
	 * write listeners and reference are cleared.
	 */
	public void shutdownClientInternal()
	{
		stopClientWorker();

		fcUnSubscribeAll();

		shutdownRTPStream();

		removeOpenStreams();

		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.getChars("", 102 - 29), "", 200, getClientId() + "");

		unregisterSharedObjects();

		if (appInstance != null)
		{
			appInstance.shutdownClient(this);
		}

		this.connected = false;
		this.respFunctions.clear();
		if (this.ioSession != null)
			this.ioSession.clearWriteListeners();
		this.ioSession = null;
	}

	/**
	 * Does no teardown itself; it only appends a response carrying an empty byte payload to the
	 * outgoing queue.
	 */
	public void shutdownClient()
	{
		byte[] tmpData = {};
		ResponseFunction mresp = new ResponseFunction(this);
		mresp.addBytes(tmpData);
		getRespFunctions().add(mresp);
	}

	@NoMBean
	public void touch()
	{
		synchronized (this.touchLock)
		{
			this.touchTime = System.currentTimeMillis();
		}
	}

	@NoMBean
	public long getTouch()
	{
		long tmpTouchTime = 0;
		synchronized (this.touchLock)
		{
			tmpTouchTime = touchTime;
		}
		return tmpTouchTime;
	}

	/**
	 * Plain setter with no lock, unlike touchTime.
	 */
	@NoMBean
	public void setIsConnected(boolean isConnected)
	{
		this.connected = isConnected;
	}

	public boolean isConnected()
	{
		return this.connected;
	}

	public void doneSendData()
	{
		synchronized (this.sendLock)
		{
			this.sendingData = false;
		}
	}

	/**
	 * Atomically claims the right to send: returns true and sets the flag only if no send was in
	 * progress.
	 */
	public boolean canSendData()
	{
		boolean canSendData = false;
		synchronized (this.sendLock)
		{
			if (!sendingData)
			{
				this.sendingData = true;
				canSendData = true;
			}
		}
		return canSendData;
	}

	@NoMBean
	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	@NoMBean
	public int getLeftOverMissing()
	{
		return leftOverMissing;
	}

	@NoMBean
	public void setLeftOverData(byte[] leftOverData, int startPos, int length)
	{
		setLeftOverData(leftOverData, startPos, length, 0);
	}

	/**
	 * Copies length bytes from startPos into a new array, so the caller may reuse its buffer. An
	 * out-of-range start or length makes System.arraycopy throw.
	 */
	@NoMBean
	public void setLeftOverData(byte[] leftOverData, int startPos, int length, int missing)
	{
		this.leftOverData = new byte[length];
		this.leftOverMissing = missing;
		System.arraycopy(leftOverData, startPos, this.leftOverData, 0, length);
	}

	@NoMBean
	public void clearLeftOverData()
	{
		leftOverData = null;
		leftOverMissing = 0;
	}

	@NoMBean
	public boolean isLeftOverData()
	{
		return leftOverData != null;
	}

	@SuppressWarnings("rawtypes")
	@NoMBean
	public List getReqAMFObjs()
	{
		return this.reqAMFObjs;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	@NoMBean
	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	@NoMBean
	public void setSendChunkSize(int sendChunkSize)
	{
		this.sendChunkSize = sendChunkSize;
	}

	@NoMBean
	public com.lanteza.wms.application.WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public boolean isAcceptConnection()
	{
		return acceptConnection;
	}

	@NoMBean
	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}

	/**
	 * Accepts with no result object, clearing any object set earlier.
	 */
	@NoMBean
	public void acceptConnection()
	{
		acceptConnection((AMFData) null);
	}

	@NoMBean
	public void acceptConnection(String description)
	{
		acceptConnection(new AMFDataItem(description));
	}

	@NoMBean
	public void acceptConnection(AMFData obj)
	{
		acceptConnection = true;
		acceptConnectionObj = obj;
	}

	@NoMBean
	public void rejectConnection()
	{
		rejectConnection((String) null, (AMFData) null);
	}

	@NoMBean
	public void rejectConnection(String description)
	{
		rejectConnection((String) null, new AMFDataItem(description));
	}

	@NoMBean
	public void rejectConnection(AMFData obj)
	{
		rejectConnection((String) null, obj);
	}

	@NoMBean
	public void rejectConnection(String CSDescription, String description)
	{
		rejectConnection(CSDescription, new AMFDataItem(description));
	}

	/**
	 * Marks the connection rejected; the object and description are overwritten only when
	 * non-null, so values set earlier survive a call that passes null.
	 */
	@NoMBean
	public void rejectConnection(String CSDescription, AMFData obj)
	{
		acceptConnection = false;
		if (obj != null)
			acceptConnectionObj = obj;
		if (CSDescription != null)
			acceptConnectionDescription = CSDescription;
	}

	@NoMBean
	public void redirectConnection(String url)
	{
		redirectConnection(url, (String) null, (AMFData) null);
	}

	@NoMBean
	public void redirectConnection(String url, String exDescription)
	{
		redirectConnection(url, exDescription, (AMFData) null);
	}

	@NoMBean
	public void redirectConnection(String url, String exDescription, String description)
	{
		redirectConnection(url, exDescription, new AMFDataItem(description));
	}

	/**
	 * Rejects the connection as a redirect: the Ex object is created on first use and gets the
	 * target URL plus the number 302 under two keys, and the redirect flag is raised. Null object
	 * and description arguments leave earlier values unchanged.
	 */
	@NoMBean
	public void redirectConnection(String url, String exDescription, AMFData obj)
	{
		acceptConnection = false;
		if (obj != null)
			acceptConnectionObj = obj;
		if (exDescription != null)
			acceptConnectionDescription = exDescription;
		if (acceptConnectionExObj == null)
			acceptConnectionExObj = new AMFDataObj();
		acceptConnectionExObj.put(FileChunk.toString(93 - 10, ""), new AMFDataItem(url));
		acceptConnectionExObj.put(FileChunk.toString(-64 - -39, ""), new AMFDataItem(302));
		acceptConnectionExIsRedirect = true;
	}

	@NoMBean
	public boolean isAcceptConnectionExIsRedirect()
	{
		return acceptConnectionExIsRedirect;
	}

	@NoMBean
	public IVHost getVHost()
	{
		return vHost;
	}

	public int getLastStreamId()
	{
		return lastStreamId;
	}

	@NoMBean
	public void setLastStreamId(int lastStreamId)
	{
		this.lastStreamId = lastStreamId;
	}

	/**
	 * Converts the Java arguments to AMF values and queues the call.
	 */
	@NoMBean
	public void call(String method, IModuleCallResult callResult, Object... parameters)
	{
		callInternal(method, callResult, AMFUtils.convertParams(parameters));
	}

	public void call(String method)
	{
		callInternal(method, (IModuleCallResult) null, (AMFData[]) null);
	}

	/**
	 * Queues an outgoing call. A callResult gets an id from callResults so its reply can be
	 * matched; without one the id is 0. Source and timecode are 0, and parameters go into the body
	 * in the given order.
	 */
	@NoMBean
	public void callInternal(String method, IModuleCallResult callResult, AMFData[] parameters)
	{
		double callId = 0;
		if (callResult != null)
			callId = callResults.add(callResult);

		ResponseFunction mresp = new ResponseFunction(this);
		mresp.createDefaultMessage(method, callId);
		mresp.setRetAMFNumber(4);

		mresp.setSrc(0);

		mresp.setTimecode(0);
		if (parameters != null)
		{
			for (int i = 0; i < parameters.length; i++)
				mresp.addBody(parameters[i]);
		}
		getRespFunctions().add(mresp);
	}

	@NoMBean
	public ClientCallResults getCallResults()
	{
		return callResults;
	}

	@NoMBean
	public void registerStream(IMediaStream stream)
	{
		synchronized (registeredStreams)
		{
			registeredStreams.add(stream);
		}
	}

	@NoMBean
	public void unregisterStream(IMediaStream stream)
	{
		synchronized (registeredStreams)
		{
			registeredStreams.remove(stream);
		}
	}

	/**
	 * Closes an open stream once and queues or logs the matching stop events. It returns early for
	 * a null stream or one with no stream map, and it does nothing unless the stream is open.
	 * Everything runs under the stream's monitor, so two closers cannot interleave.
	 */
	public void closeOpenStream(IMediaStream stream)
	{
		if (stream == null)
			return;

		MediaStreamMap streamMap = stream.getStreams();

		if (streamMap == null)
			return;

		synchronized (stream)
		{
			if (stream.isOpen())
			{
				stream.close();

				// Publishing path: each stop event is sent only if its flag is set, and the flag
				// is cleared afterwards so a repeated close does not send it twice.
				if (!stream.isPlay())
				{
					ResponseFunction rf = null;
					AMFDataObj publishData = null;
					double clientId = 0;
					clientId = getClientId();

					ResponseFunctions respFunctions = getRespFunctions();

					if (stream.isSendRecordStopLogEvent())
					{
						rf = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
						rf.createDefaultMessage(Base64.getChars("", -19 - -51), 0);
						rf.setSrc(stream.getSrc());
						publishData = new AMFDataObj();
						publishData.put(FileChunk.toString(777 / 144, ""), new AMFDataItem(Base64.getChars("", 37 * 63)));
						publishData.put(FileChunk.toString(-111 + 120, ""), new AMFDataItem(FileChunk.toString(60 - -53, "")));
						publishData.put(FileChunk.toString(45 - -41, ""), new AMFDataItem(Base64.getChars("", 47 * 33) + stream.getName() + ""));
						publishData.put(FileChunk.toString(488 / 91, ""), new AMFDataItem(clientId));
						rf.addBody(publishData);
						respFunctions.add(rf);

						stream.setSendRecordStopLogEvent(false);
					}

					if (stream.isSendPublishStopLogEvent())
					{
						rf = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
						rf.createDefaultMessage(Base64.getChars("", 62 + 38), 0);
						rf.setSrc(stream.getSrc());
						publishData = new AMFDataObj();
						publishData.put(FileChunk.toString(31 * 53, ""), new AMFDataItem(Base64.getChars("", 49 * 3)));
						publishData.put(Base64.getChars("", 9 - -13), new AMFDataItem(FileChunk.toString(241 / 46, "")));
						publishData.put(Base64.getChars("", 1033 / 213), new AMFDataItem(stream.getName() + FileChunk.toString(33 - -23, "")));
						publishData.put(Base64.getChars("", 103 - 89), new AMFDataItem(clientId));
						rf.addBody(publishData);
						respFunctions.add(rf);

						// Players of this published stream are told it has stopped publishing.
						streamMap.notifyPlayUnpublish(stream);

						stream.setSendPublishStopLogEvent(false);
					}

					stream.publish();
					stream.stopPublishing();

				}
				else
				{
					// Playing path: the application instance drops the stream from its by-name
					// play lookup.
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
						appInstance.removePlayStreamByName(stream);
				}
				if (stream.isPlay())
				{
					// The play stop is logged and sent only while its flag is set, and the flag is
					// cleared before the notifications.
					if (stream.isSendPlayStopLogEvent())
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.toString(29 * 11, ""), "", 200, stream.getName());
						stream.setSendPlayStopLogEvent(false);
						stream.notifyActionStop();
						stream.sendPlayStop(0, stream.getName());
					}
				}
				else
				{
					// Frees the published name in the stream map, then logs and notifies the
					// unpublish with the name, record and append flags.
					streamMap.clearStreamName(stream.getName(), stream);

					if (stream.isRecord())
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.toString(39 * 7, ""), "", 200, stream.getName());

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.getChars("", 1118 / 191), "", 200, stream.getName());

					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
			}
		}
	}

	/**
	 * Closes every registered stream and removes each from the application's stream list by its
	 * source id. It works on a copy, so the lock is held only briefly and the registered list may
	 * change while streams close.
	 */
	@SuppressWarnings("unchecked")
	@NoMBean
	public void removeOpenStreams()
	{
		List<IMediaStream> openStreams = new ArrayList<IMediaStream>();
		synchronized (registeredStreams)
		{
			openStreams.addAll(registeredStreams);
		}
		Iterator<IMediaStream> streamIterator = openStreams.iterator();

		while (streamIterator.hasNext())
		{
			IMediaStream stream = streamIterator.next();

			// Null entries are skipped rather than passed to closeOpenStream.
			if (stream == null)
				continue;

			closeOpenStream(stream);

			if (appInstance != null)
				appInstance.getStreams().removeStream(this, stream.getSrc());
		}
	}

	/**
	 * Adds a shared object only if it is not already present, so the list holds no duplicates.
	 */
	@NoMBean
	public void registerSharedObject(ISharedObject sharedObject)
	{
		synchronized (sharedObjects)
		{
			if (!sharedObjects.contains(sharedObject))
			{
				sharedObjects.add(sharedObject);
			}
		}
	}

	@NoMBean
	public void unregisterSharedObject(ISharedObject sharedObject)
	{
		synchronized (sharedObjects)
		{
			if (sharedObjects.contains(sharedObject))
			{
				sharedObjects.remove(sharedObject);
			}
		}
	}

	/**
	 * Asks each shared object to drop this client, iterating a copy so the list may change during
	 * those calls; this method does not clear the list itself.
	 */
	private final void unregisterSharedObjects()
	{
		List<ISharedObject> openSharedObjects = new ArrayList<ISharedObject>();
		synchronized (sharedObjects)
		{
			openSharedObjects.addAll(sharedObjects);
		}
		Iterator<ISharedObject> streamIterator = openSharedObjects.iterator();

		while (streamIterator.hasNext())
		{
			ISharedObject sharedObject = streamIterator.next();
			sharedObject.removeClient(this);
		}
	}

	/**
	 * Collects pending updates from each shared object while holding the list's monitor; each
	 * entry is cast to the concrete SharedObject.
	 */
	@SuppressWarnings("unchecked")
	@NoMBean
	public void getSharedObjectUpdates()
	{
		synchronized (sharedObjects)
		{
			Iterator<ISharedObject> streamIterator = sharedObjects.iterator();

			while (streamIterator.hasNext())
			{
				SharedObject sharedObject = (SharedObject) streamIterator.next();
				sharedObject.getClientUpdates(this);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getIp()
	 */
	public String getIp()
	{
		return ip;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#setIp(java.lang.String)
	 */
	public void setIp(String ip)
	{
		this.ip = ip;
	}

	@NoMBean
	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	@NoMBean
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	@NoMBean
	public void clearFastPlaySettings()
	{
		this.fastPlaySettings = null;
	}

	/**
	 * Stores the connection's age in seconds as a global log value; for example 2500 ms gives 2.5.
	 */
	@NoMBean
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 7 + 4), new Double(elapsedTime.getTime() / 1000.0));
	}

	/**
	 * Removes twelve global log values; the names match those set by updateLoggingValues and
	 * updateLoggingDuration.
	 */
	@NoMBean
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(17 * 47, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(13 - 46, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 51 * 13));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 9 - 49));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(623 / 110, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(63 * 13, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(23 - -15, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 44 - -13));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 107 + 19));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 114 / 33));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 43 - 58));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 944 / 198));
	}

	/**
	 * Copies the client's details into global log values: application and instance names (only
	 * when an instance is set), virtual host, IP, a security label, URI and query, referrer, flash
	 * version, client id, server address and port (null without a host/port), and byte totals.
	 */
	@NoMBean
	public void updateLoggingValues()
	{
		if (appInstance != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 62 - 61), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(425 / 117, ""), appInstance.getName());
		}

		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 27 * 11), getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(404 / 108, ""), getIp());
		// Protocol 3 uses one set of three labels and any other protocol uses another; in both
		// sets SSL takes precedence over encryption.
		if (this.protocol == 3)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 53 * 29), ssl ? FileChunk.toString(15 * 47, "") : (encrypted ? FileChunk.toString(31 * 25, "") : FileChunk.toString(7 - -26, "")));
		}
		else
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(53 - 15, ""), ssl ? Base64.getChars("", 3 * 23) : (encrypted ? Base64.getChars("", 388 / 126) : Base64.getChars("", -63 - -41)));
		}

		String fullUri = getUri();
		String queryStr = getQueryStr();
		// The query part is appended only when non-empty, so a bare URI is logged as is.
		if (queryStr.length() > 0)
			fullUri += "" + queryStr;

		String referrer = getReferrer();
		// A null referrer is logged as an empty string.
		if (referrer == null)
			referrer = "";
		referrer.replace("", FileChunk.toString(96 - 77, ""));

		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(445 / 98, ""), fullUri);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(388 / 99, ""), getUri());
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 33 * 61), queryStr);
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 27 * 11), referrer);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(23 * 11, ""), getFlashVer());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(47 * 23, ""), new Integer(getClientId()));
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 471 / 98), getServerHostPort() == null ? null : getServerHostPort().getAddressStr());
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 123 - 116), getServerHostPort() == null ? null : new Integer(getServerHostPort().getPort()));
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", -42 - -7), new Long(totalIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 224 / 72), new Long(totalIOPerformance.getMessagesInBytes()));
	}

	/**
	 * Records this client on the current thread only when it is a VHostWorkerThread; on any other
	 * thread the call does nothing.
	 */
	@NoMBean
	public void setThreadContext()
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			((VHostWorkerThread) Thread.currentThread()).setClient(this);
		}
	}

	/**
	 * Sends a ping and returns its id. The id is the milliseconds since connect reduced to 32 bits
	 * and cast to int, so values of 2^31 and above become negative. If the id is taken, the offset
	 * is bumped until it is free: two pings at 3000 ms get ids 3000 and 3001, and the adjusted
	 * offset is stored with the result.
	 */
	@NoMBean
	public int ping(IModulePingResult result)
	{
		long timeOffset = System.currentTimeMillis() - connectTime;
		int pingId = (int) (timeOffset % 4294967296L & 0xFFFFFFFFL);
		while (this.pingResults.exists(pingId))
		{
			timeOffset++;
			pingId = (int) (timeOffset % 4294967296L & 0xFFFFFFFFL);
		}

		ResponseFunction mresp = new ResponseFunction(this);
		mresp.addBytes(new byte[] {});
		getRespFunctions().add(mresp);

		this.pingResults.add(timeOffset, pingId, result);
		return pingId;
	}

	@NoMBean
	public void handlePingResult(int id, boolean pingOK)
	{
		this.pingResults.handleResult(this, id, pingOK);
	}

	/**
	 * Checks ping timeouts only when no outgoing bytes are waiting on the session (or there is no
	 * session), measuring time from connect like ping does.
	 */
	@NoMBean
	public void checkPingTimeout()
	{
		long messagesWaiting = ioSession == null ? 0 : ioSession.getMessageBytesWaiting();

		if (messagesWaiting == 0)
		{
			long timeOffset = System.currentTimeMillis() - connectTime;
			this.pingResults.checkPingTimeout(this, timeOffset);
		}
	}

	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection()
	{
		return this.validatingConnection;
	}

	@NoMBean
	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#isShutdownClient()
	 */
	public boolean isShutdownClient()
	{
		return this.shutdownClient;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#setShutdownClient(boolean)
	 */
	public void setShutdownClient(boolean shutdownClient)
	{
		// Setting the flag to true also runs doIdle at once; false only clears the flag.
		this.shutdownClient = shutdownClient;
		if (this.shutdownClient)
			doIdle();
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getConnectTime()
	 */
	public long getConnectTime()
	{
		return connectTime;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getPingRoundTripTime()
	 */
	public long getPingRoundTripTime()
	{
		return pingRoundTripTime;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#setPingRoundTripTime(long)
	 */
	public void setPingRoundTripTime(long pingRoundTripTime)
	{
		this.pingRoundTripTime = pingRoundTripTime;
	}

	@NoMBean
	public void setCallResultsStartIndex(int startIndex)
	{
		this.callResults.setResultIndex(startIndex);
	}

	@NoMBean
	public ConnectionHolder getConnectionHolder()
	{
		return this.connectionHolder;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getDateStarted()
	 */
	public String getDateStarted()
	{
		return this.elapsedTime.getDateString();
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getTimeRunning()
	 */
	public String getTimeRunning()
	{
		return this.elapsedTime.getTimeString();
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getTimeRunningSeconds()
	 */
	public double getTimeRunningSeconds()
	{
		return this.elapsedTime.getTimeSeconds();
	}

	/**
	 * Uses a default extension and does not create directories.
	 */
	public File getStreamFile(String streamName)
	{
		return getStreamFile(streamName, Base64.getChars("", 11 * 31), false);
	}

	public File getStreamFile(String streamName, String extension)
	{
		return getStreamFile(streamName, extension, false);
	}

	/**
	 * Resolves a stream name to a file under the application's storage path. With createPaths and
	 * a multi-part name x, y, z, directories storage/x and then storage/x/y are created, stopping
	 * at the first that resolves outside storage. mkdir failures are ignored. The file is storage,
	 * separator, name and extension, and null is returned when it resolves outside storage.
	 */
	public File getStreamFile(String streamName, String extension, boolean createPaths)
	{
		streamName = streamName.replace("", "");

		String[] parts = streamName.split(FileChunk.toString(1047 / 220, ""));

		// Throws NullPointerException if no application instance is set.
		String storagePath = getAppInstance().getStreamStoragePath();
		File baseDir = new File(storagePath + File.separatorChar);

		if (createPaths && parts.length > 1)
		{
			String pathName = storagePath;
			for (int i = 0; i < parts.length - 1; i++)
			{
				pathName += File.separatorChar + parts[i];
				File newDir = new File(pathName);
				if (!isInsideBase(baseDir, newDir))
					break;
				if (!newDir.exists())
				{
					try
					{
						newDir.mkdir();
					}
					catch (Exception e)
					{
					}
				}
			}
		}

		streamName = storagePath + File.separatorChar + streamName + "" + extension;
		File streamFile = new File(streamName);
		if (!isInsideBase(baseDir, streamFile))
			return null;
		return streamFile;
	}

	/**
	 * Compares canonical paths, which resolve relative segments such as "..". A separator is
	 * appended to the base so that "/data/streams2/x" is not taken as inside "/data/streams". The
	 * base directory itself does not count as inside. Failure to resolve counts as outside.
	 */
	private static boolean isInsideBase(File baseDir, File file)
	{
		try
		{
			String basePath = baseDir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			if (!basePath.endsWith(File.separator))
				basePath += File.separator;
			return filePath.startsWith(basePath);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}

	/**
	 * Direct index into the response slots; a freed slot returns null, and an index past the end
	 * throws IndexOutOfBoundsException.
	 */
	@NoMBean
	public AMFObj getResponseAMFObj(int streamId)
	{
		return respAMFObjs.get(streamId);
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getPageUrl()
	{
		return pageUrl;
	}

	public void setPageUrl(String pageUrl)
	{
		this.pageUrl = pageUrl;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	@NoMBean
	public HostPort getServerHostPort()
	{
		return serverHostPort;
	}

	@NoMBean
	public void setServerHostPort(HostPort serverHostPort)
	{
		this.serverHostPort = serverHostPort;
	}

	/**
	 * True when either SSL or RTMP encryption is in use.
	 */
	public boolean isSecure()
	{
		return ssl || encrypted;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public boolean isImmediateIdle()
	{
		synchronized (this.immediateIdleLock)
		{
			return this.immediateIdle;
		}
	}

	public void setImmediateIdle(boolean isImmediateIdle)
	{
		synchronized (this.immediateIdleLock)
		{
			this.immediateIdle = isImmediateIdle;
		}
	}

	/**
	 * Reads and resets the flag in one locked step, so only one caller sees a pending immediate
	 * idle.
	 */
	@NoMBean
	public boolean clearImmediateIdle()
	{
		synchronized (this.immediateIdleLock)
		{
			boolean isImmediateIdle = this.immediateIdle;
			this.immediateIdle = false;
			return isImmediateIdle;
		}
	}

	@NoMBean
	public IoSession getIoSession()
	{
		return this.ioSession;
	}

	@NoMBean
	public void setIoSession(IoSession ioSession)
	{
		this.ioSession = ioSession;
	}

	/**
	 * Triggers the idle processing for the session right away. Without a session it does nothing.
	 * The touch time is updated before and after, and the idle count is raised in both branches;
	 * the cast needs a BaseIoSession implementation.
	 */
	@NoMBean
	public void doIdle()
	{
		IoSession session = this.ioSession;
		if (session != null)
		{
			touch();
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.toString(35 - 43, ""));
			boolean queueIdle = false;
			if (sessionInfo != null)
			{
				// The handler count is read under the session's monitor, which keeps it from
				// changing while the choice is made.
				synchronized (session)
				{
					int inHandler = sessionInfo.getInHandler();
					if (inHandler > 0)
					{
						// Handler is busy: queue an empty message instead of firing the idle event here
						sessionInfo.addMessageQueue(null);
					}
					else
					{
						queueIdle = true;
					}
				}
			}
			else
			{
				queueIdle = true;
			}

			// The idle event is fired after the session monitor has been released.
			if (queueIdle)
			{
				// Fire session idle event
				session.getFilterChain().fireSessionIdle(session, IdleStatus.BOTH_IDLE);
			}

			((BaseIoSession) session).increaseIdleCount(IdleStatus.BOTH_IDLE);

			touch();
		}
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}

	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}

	public void setStreamReadAccess(String streamReadAccess)
	{
		this.streamReadAccess = streamReadAccess;
	}

	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}

	public void setStreamWriteAccess(String streamWriteAccess)
	{
		this.streamWriteAccess = streamWriteAccess;
	}

	@NoMBean
	public ClientWriteListener getWriteListener()
	{
		return this.writeListener;
	}

	@NoMBean
	public void addAcceptConnectionAttribute(String attrName, AMFDataObj attrValue)
	{
		acceptConnectionAttributes.put(attrName, attrValue);
	}

	@NoMBean
	public void addAcceptConnectionAttribute(String attrName, String attrValue)
	{
		acceptConnectionAttributes.put(attrName, new AMFDataItem(attrValue));
	}

	@SuppressWarnings("rawtypes")
	public Map getAcceptConnectionAttributes()
	{
		return acceptConnectionAttributes;
	}

	public long getTimebase()
	{
		return this.timebase;
	}

	public void setTimebase(long timebase)
	{
		this.timebase = timebase;
	}

	/**
	 * Calls must be paired with decWaitingForIOCount; any non-zero count makes isWaitingForIO
	 * return true.
	 */
	public void incWaitingForIOCount()
	{
		this.waitingForIOCount++;
	}

	public void decWaitingForIOCount()
	{
		this.waitingForIOCount--;
	}

	public boolean isWaitingForIO()
	{
		return this.waitingForIOCount != 0;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getRepeaterOriginUrl()
	 */
	public String getRepeaterOriginUrl()
	{
		// The client's own origin URL wins; otherwise the application instance's is used, and with
		// neither the result is null.
		String originUrl = this.repeaterOriginUrl;
		if (originUrl == null)
		{
			if (appInstance != null)
				originUrl = appInstance.getRepeaterOriginUrl();
		}
		return originUrl;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#setRepeaterOriginUrl(java.lang.String)
	 */
	public void setRepeaterOriginUrl(String repeaterOriginUrl)
	{
		this.repeaterOriginUrl = repeaterOriginUrl;
	}

	/**
	 * Taken from the application instance if set, else the virtual host, else 12000. The getters
	 * below follow the same order, ending with this class's constants.
	 */
	public int getPingTimeout()
	{
		if (appInstance != null)
			return this.appInstance.getPingTimeout();
		else if (vHost != null)
			return this.vHost.getPingTimeout();
		return 12000;
	}

	public int getValidationFrequency()
	{
		if (appInstance != null)
			return this.appInstance.getValidationFrequency();
		else if (vHost != null)
			return this.vHost.getValidationFrequency();
		return VALIDATIONFREQUENCY;
	}

	public int getMaximumPendingWriteBytes()
	{
		if (appInstance != null)
			return this.appInstance.getMaximumPendingWriteBytes();
		else if (vHost != null)
			return this.vHost.getMaximumPendingWriteBytes();
		return MAXIMUMPENDINGWRITEBYTES;
	}

	public int getMaximumPendingReadBytes()
	{
		if (appInstance != null)
			return this.appInstance.getMaximumPendingReadBytes();
		else if (vHost != null)
			return this.vHost.getMaximumPendingReadBytes();
		return MAXIMUMPENDINGREADBYTES;
	}

	public int getMaximumSetBufferTime()
	{
		if (appInstance != null)
			return this.appInstance.getMaximumSetBufferTime();
		else if (vHost != null)
			return this.vHost.getMaximumSetBufferTime();
		return MAXIMUMSETBUFFERTIME;
	}

	/**
	 * Decided once from the referrer and cached; a referrer changed later does not change the
	 * answer.
	 */
	public boolean isLiveRepeater()
	{
		if (liveRepeaterCache == 0)
		{
			liveRepeaterCache = referrer.equals(Base64.getChars("", 61 * 43)) ? 1 : -1;
		}
		return liveRepeaterCache > 0;
	}

	/**
	 * With an empty comparison array nothing is compared, so a flash version with a non-empty
	 * second token gives 0, which is stored as 1 (true); without such a token the result is -1
	 * (false). Cached after the first call.
	 */
	public boolean isFlashVersionH264Capable()
	{
		if (flashVersionH264Cache == 0)
		{
			flashVersionH264Cache = testFlashVersion(new int[] {});
			if (flashVersionH264Cache == 0)
				flashVersionH264Cache = 1;
		}
		return flashVersionH264Cache > 0;
	}

	public boolean isFlashVersion90115()
	{
		if (flashVersion90115Cache == 0)
		{
			flashVersion90115Cache = testFlashVersion(new int[] {});
			if (flashVersion90115Cache == 0)
				flashVersion90115Cache = 1;
		}
		return flashVersion90115Cache > 0;
	}

	public boolean isFlashVersion10()
	{
		if (flashVersion10Cache == 0)
		{
			flashVersion10Cache = testFlashVersion(new int[] {});
			if (flashVersion10Cache == 0)
				flashVersion10Cache = 1;
		}
		return flashVersion10Cache > 0;
	}

	/**
	 * On one exact version string it returns false without caching, so the test runs again next
	 * call. Otherwise the answer is cached from two prefix checks.
	 */
	public boolean isFlashMediaLiveEncoder()
	{
		if (flashMediaLiveEncoderCache == 0)
		{
			String flashVer = getFlashVer();
			if (flashVer != null)
			{
				if (flashVer.equals(Base64.getChars("", 769 / 231)))
				{
					return false;
				}
				flashMediaLiveEncoderCache = flashVer.startsWith(FileChunk.toString(102 - 91, "")) || flashVer.startsWith(Base64.getChars("", 16 + 86)) ? 1 : -1;
			}
		}
		return flashMediaLiveEncoderCache > 0;
	}

	/**
	 * Compares the second space-separated token of the flash version with compareTo, part by part
	 * over the shorter length. The first differing number decides: -1 lower, 1 higher. Unparsable
	 * parts are skipped and an equal prefix gives 0. Example: parts 9, 0, 115 against 9, 0, 124
	 * give -1. Without a usable token the result is -1.
	 */
	public int testFlashVersion(int[] compareTo)
	{
		int result = -1;
		String flashVer = getFlashVer();
		if (flashVer != null)
		{
			flashVer = flashVer.trim();
			if (flashVer.length() > 0)
			{
				String[] flashVerParts = flashVer.split(" ");
				if (flashVerParts.length >= 2)
				{
					String versionStr = flashVerParts[1].trim();
					if (versionStr.length() > 0)
					{
						String[] versionParts = versionStr.split(Base64.getChars("", -54 - 16));
						result = 0;
						for (int i = 0; i < Math.min(compareTo.length, versionParts.length); i++)
						{
							try
							{
								int flashVerValue = Integer.parseInt(versionParts[i]);
								if (flashVerValue < compareTo[i])
								{
									result = -1;
									break;
								}
								else if (flashVerValue > compareTo[i])
								{
									result = 1;
									break;
								}
							}
							catch (Exception e)
							{
							}
						}
					}
				}
			}
		}
		return result;
	}

	public boolean isObjectEncodingAMF3()
	{
		return objectEncoding != 0;
	}

	public boolean isObjectEncodingAMF0()
	{
		return objectEncoding == 0;
	}

	/**
	 * Applies the new encoding to the default object and to every occupied response slot; slots
	 * created later pick it up in addStreamRespSlots.
	 */
	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
		this.defaultAMFObj.setObjectEncoding(this.objectEncoding);
		for (AMFObj amfObj : respAMFObjs)
		{
			if (amfObj == null)
				continue;
			amfObj.setObjectEncoding(this.objectEncoding);
		}
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public RTPStream getRTPStream()
	{
		return this.rtpStream.get();
	}

	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream.set(rtpStream);
	}

	public IRTMPEncrypt getRTMPEncryptHandlerIn()
	{
		return this.rtmpEncryptHandlerIn;
	}

	public void setRTMPEncryptHandlerIn(IRTMPEncrypt rtmpEncryptHandlerIn)
	{
		this.rtmpEncryptHandlerIn = rtmpEncryptHandlerIn;
	}

	public IRTMPEncrypt getRTMPEncryptHandlerOut()
	{
		return this.rtmpEncryptHandlerOut;
	}

	public void setRTMPEncryptHandlerOut(IRTMPEncrypt rtmpEncryptHandlerOut)
	{
		this.rtmpEncryptHandlerOut = rtmpEncryptHandlerOut;
	}

	public boolean isEncrypted()
	{
		return this.encrypted;
	}

	public void setEncrypted(boolean encrypted)
	{
		this.encrypted = encrypted;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	@NoMBean
	public AMFData getAcceptConnectionObj()
	{
		return acceptConnectionObj;
	}

	@NoMBean
	public void setAcceptConnectionObj(AMFData acceptConnectionObj)
	{
		this.acceptConnectionObj = acceptConnectionObj;
	}

	@NoMBean
	public AMFDataObj getAcceptConnectionExObj()
	{
		return acceptConnectionExObj;
	}

	@NoMBean
	public void setAcceptConnectionExObj(AMFDataObj acceptConnectionExObj)
	{
		this.acceptConnectionExObj = acceptConnectionExObj;
	}

	public String getAcceptConnectionDescription()
	{
		return acceptConnectionDescription;
	}

	public void setAcceptConnectionDescription(String acceptConnectionDescription)
	{
		this.acceptConnectionDescription = acceptConnectionDescription;
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public int getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public void fcSubscribe(String streamName)
	{
		fcSubscribe(streamName, null);
	}

	/**
	 * Picks a stream type (a default when none is set) and reads the media caster name and
	 * auto-mapping flag from its definition. When no caster name is passed, the definition's name
	 * is looked up first and the application's stream properties may override it. Requires an
	 * application instance.
	 */
	public void fcSubscribe(String streamName, String mediaCasterName)
	{
		String streamType = Base64.getChars("", 23 * 57);
		String streamTypeName = getStreamType();
		if (streamTypeName != null)
			streamType = streamTypeName;

		boolean autoMapping = false;
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamDef != null)
		{
			if (mediaCasterName == null)
			{
				mediaCasterName = streamDef.getProperties().getPropertyStr(FileChunk.toString(10 + 15, ""), mediaCasterName);
				mediaCasterName = appInstance.getStreamProperties().getPropertyStr(Base64.getChars("", 214 / 50), mediaCasterName);
			}
			autoMapping = streamDef.getProperties().getPropertyBoolean(Base64.getChars("", 77 - 2), autoMapping);
		}

		fcSubscribe(streamName, mediaCasterName, autoMapping);
	}

	/**
	 * Acquires a media caster stream for the name (mapped first when autoMapping is on) under the
	 * caster map's write lock. An unknown caster or an exception leaves nothing acquired and
	 * nothing recorded. On success the holder for the name gains one reference and the acquired
	 * item, so N subscriptions keep N items to release.
	 */
	public void fcSubscribe(String streamName, String mediaCasterName, boolean autoMapping)
	{
		if (autoMapping)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);

		MediaCasterStreamItem mediaCasterStreamItem = null;
		if (mediaCasterName != null)
		{
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();

			WMSReadWriteLock lockObj = mediaCasterStreams.getLock();
			lockObj.writeLock().lock();
			try
			{
				MediaCasterItem mediaCaster = vHost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
				if (mediaCaster != null)
					mediaCasterStreamItem = mediaCasterStreams.acquire(streamName, mediaCaster);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.getChars("", 1126 / 254) + e.toString());
			}
			finally
			{
				lockObj.writeLock().unlock();
			}
		}

		if (mediaCasterStreamItem != null)
		{
			synchronized (fcSubscribeLock)
			{
				if (this.fcSubscribeMap == null)
					this.fcSubscribeMap = new HashMap<String, FCSubscribeHolder>();

				FCSubscribeHolder holder = this.fcSubscribeMap.get(streamName);
				if (holder == null)
				{
					holder = new FCSubscribeHolder();
					holder.streamName = streamName;
					holder.mediaCasterName = mediaCasterName;
					this.fcSubscribeMap.put(holder.streamName, holder);
				}

				holder.refCount++;
				holder.streamItems.add(mediaCasterStreamItem);
			}
		}
	}

	/**
	 * Empties the subscription map under fcSubscribeLock, then releases the collected items under
	 * the caster map's write lock. The two locks are never held together here.
	 */
	public void fcUnSubscribeAll()
	{
		List<MediaCasterStreamItem> streamItems = new ArrayList<MediaCasterStreamItem>();
		synchronized (fcSubscribeLock)
		{
			if (this.fcSubscribeMap != null)
			{
				for (FCSubscribeHolder holder : this.fcSubscribeMap.values())
				{
					streamItems.addAll(holder.streamItems);
					holder.streamItems.clear();
				}
				fcSubscribeMap.clear();
			}
		}

		if (streamItems.size() > 0)
		{
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();

			WMSReadWriteLock lockObj = mediaCasterStreams.getLock();
			lockObj.writeLock().lock();
			try
			{
				for (MediaCasterStreamItem streamItem : streamItems)
				{
					streamItem.release();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(FileChunk.toString(45 - 25, "") + e.toString());
				e.printStackTrace();
			}
			finally
			{
				lockObj.writeLock().unlock();
			}
		}
	}

	public void fcUnSubscribe(String streamName)
	{
		// Resolves the stream type and auto-mapping flag the same way as fcSubscribe so that an
		// unsubscribe maps the name the same way.
		String streamType = Base64.getChars("", 93 - 69);
		String streamTypeName = getStreamType();
		if (streamTypeName != null)
			streamType = streamTypeName;

		boolean autoMapping = false;
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamDef != null)
		{
			autoMapping = streamDef.getProperties().getPropertyBoolean(FileChunk.toString(-19 - 60, ""), autoMapping);
		}

		fcUnSubscribe(streamName, autoMapping);
	}

	/**
	 * Drops one reference and releases the oldest acquired item for the name under the caster
	 * write lock. The holder stays in the map even at zero references, and an unknown name does
	 * nothing.
	 */
	public void fcUnSubscribe(String streamName, boolean autoMapping)
	{
		if (autoMapping)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);

		MediaCasterStreamItem streamItem = null;
		synchronized (fcSubscribeLock)
		{
			if (this.fcSubscribeMap != null)
			{
				FCSubscribeHolder holder = this.fcSubscribeMap.get(streamName);
				if (holder != null)
				{
					holder.refCount--;
					if (holder.streamItems.size() > 0)
						streamItem = holder.streamItems.remove(0);
				}
			}
		}

		if (streamItem != null)
		{
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();

			WMSReadWriteLock lockObj = mediaCasterStreams.getLock();
			lockObj.writeLock().lock();
			try
			{
				streamItem.release();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(FileChunk.toString(1178 / 176, "") + e.toString());
			}
			finally
			{
				lockObj.writeLock().unlock();
			}
		}
	}

	public Map<Long, IMediaStream> getStreamCache()
	{
		return this.streamCache;
	}

	public boolean isValidateFMLEConnections()
	{
		return validateFMLEConnections;
	}

	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}

	/**
	 * Increments first and returns the new value, so the first call on a fresh client returns 1.
	 */
	public long incAndGetLastReqChunkCounter()
	{
		this.lastReqChunkCounter++;
		return this.lastReqChunkCounter;
	}

	public long getLastReqChunkCounter()
	{
		return lastReqChunkCounter;
	}

	public void setLastReqChunkCounter(long lastReqChunkCounter)
	{
		this.lastReqChunkCounter = lastReqChunkCounter;
	}

	public Object getRequestLock()
	{
		return this.requestLock;
	}

	public Map<Long, RequestRTMPTHolder> getRequestPending()
	{
		if (this.requestPending == null)
			this.requestPending = new HashMap<Long, RequestRTMPTHolder>();
		return this.requestPending;
	}

	public long getRequestRTMPTSequence()
	{
		return requestRTMPTSequence;
	}

	public void setRequestRTMPTSequence(long requestRTMPTSequence)
	{
		this.requestRTMPTSequence = requestRTMPTSequence;
	}

	/**
	 * Per stream name subscription record: refCount counts subscribe calls minus unsubscribes, and
	 * streamItems holds one acquired item per successful subscribe, released in order of
	 * acquisition.
	 */
	class FCSubscribeHolder
	{
		String streamName = null;
		String mediaCasterName = null;
		int refCount = 0;
		List<MediaCasterStreamItem> streamItems = new ArrayList<MediaCasterStreamItem>();
	}

}
