/*
 * Keeps running connection statistics and tells registered IConnectionNotify listeners about each
 * change. The statistics are the accepted and rejected totals, per-reason reject counts and times,
 * the live count, and the last accept, reject and disconnect times. acceptConnection,
 * rejectConnection and disconnect first ask the ConnectionHolder whether the event counts, then go
 * through the increment and decrement methods. Those call verifyKey on the caller's byte array,
 * XOR that array in place with a key from MediaStreamBase.sinfo, and call a record method. Record
 * methods change fields under this object's monitor and fire listeners after leaving it, and the
 * synchronized getters read under that same monitor.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounter extends ConnectionCounterBase
{
	private	long	total = 0;
	private	long	totalAccepted = 0;
	private	long	totalRejected = 0;
	/**
	 * One slot per reject reason, indexed by the rejectReason argument, so only reasons 0 and 1
	 * can be recorded; the two ByReason arrays below share this indexing.
	 */
	private	long[]	rejectCounts = new long[2];
	private	long	current = 0;

	private	Date	lastConnectAcceptedTime = null;
	/**
	 * Millisecond stamp from System.currentTimeMillis; 0 means nothing recorded yet, which
	 * formatStamp shows as a fixed text instead of an elapsed time.
	 */
	private	long	lastConnectAcceptedStamp = 0;

	private	Date	lastConnectRejectedTime = null;
	private	long	lastConnectRejectedStamp = 0;

	private	Date	lastDisconnectTime = null;
	private	long	lastDisconnectStamp = 0;
	
	private	Date[]	lastConnectRejectedByReasonTime = new Date[2];
	private	long[]	lastConnectRejectedByReasonStamp = new long[2];
	
	/**
	 * Raw list of IConnectionNotify guarded by its own monitor rather than by this, so adding or
	 * removing a listener never waits on a counter update.
	 */
	private List connectionListeners = new ArrayList(); 
	private IConnectionValidator connectionValidator = null;
	/**
	 * Built once on the first verifyKey call from ModuleConnect.lc and only read after that; lock
	 * separates that single build from the comparisons.
	 */
	private byte[] validationKey = null;
	private WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();

	public ConnectionCounter()
	{
		resetCounters();
	}

	/**
	 * Sets each of the two per-reason slots to zero or null, the state freshly allocated arrays
	 * already have.
	 */
	private final void resetCounters()
	{
		for(int i=0;i<rejectCounts.length;i++)
		{
			rejectCounts[i]=0;
			lastConnectRejectedByReasonTime[i]=null;
			lastConnectRejectedByReasonStamp[i]=0;
		}
	}
	
	@NoMBean
	public void addConnectionListener(IConnectionNotify listener)
	{
		synchronized(connectionListeners)
		{
			connectionListeners.add(listener);
		}
	}
	
	@NoMBean
	public void removeConnectionListener(IConnectionNotify listener)
	{
		synchronized(connectionListeners)
		{
			connectionListeners.remove(listener);
		}
	}
	
	/**
	 * Runs after the counters were updated and outside this object's monitor, so slow listener
	 * code does not hold up getters on other threads, and iterating the copy lets a listener add
	 * or remove listeners without disturbing this loop.
	 */
	private final void notifyAccept(ConnectionHolder connHolder, Date date, long stamp)
	{
	   // Make a copy of the list under mutex protection, then iterate over it.
	   ArrayList copy = null;
	   synchronized (connectionListeners)
	   {
		   copy = new ArrayList(connectionListeners);
	   }
	   
		for(Iterator iter = copy.iterator();iter.hasNext();)
			((IConnectionNotify)iter.next()).onAcceptConnection(this, connHolder, date, stamp);
	}

	/**
	 * Same copy-then-call pattern as notifyAccept, passing the reject reason through unchanged.
	 */
	private final void notifyReject(ConnectionHolder connHolder, int reason, Date date, long stamp)
	{
	   // Make a copy of the list under mutex protection, then iterate over it.
	   ArrayList copy = null;
	   synchronized (connectionListeners)
	   {
		   copy = new ArrayList(connectionListeners);
	   }
	   
		for(Iterator iter = copy.iterator();iter.hasNext();)
			((IConnectionNotify)iter.next()).onRejectConnection(this, connHolder, reason, date, stamp);
	}

	/**
	 * Same pattern; decrement tells listeners whether the live count was actually lowered.
	 */
	private final void notifyDisconnect(ConnectionHolder connHolder, boolean decrement, Date date, long stamp)
	{
	   // Make a copy of the list under mutex protection, then iterate over it.
	   ArrayList copy = null;
	   synchronized (connectionListeners)
	   {
		   copy = new ArrayList(connectionListeners);
	   }
	   
		for(Iterator iter = copy.iterator();iter.hasNext();)
			((IConnectionNotify)iter.next()).onDisconnect(this, connHolder, decrement, date, stamp);
	}

	@NoMBean
	synchronized public void setConnectionValidator(IConnectionValidator connectionValidator)
	{
		this.connectionValidator = connectionValidator;
	}

	/**
	 * With no validator set every connection passes; otherwise the validator decides and receives
	 * this counter, the holder and the byte array as given.
	 */
	@NoMBean
	public boolean validateNewConnection(ConnectionHolder connHolder, byte[] lc)
	{
		return connectionValidator==null?true:connectionValidator.validateConnection(this, connHolder, lc);
	}

	/**
	 * grabConnection(true) on the holder decides whether this accept is counted. When true the
	 * array goes through incrementAccept (checked, then transformed in place); when false it is
	 * only XOR-transformed here with a key from another lookup, so in both paths the caller's
	 * array comes back changed.
	 */
	@NoMBean
	public void acceptConnection(ConnectionHolder connHolder, byte[] lc)
	{
		if (connHolder.grabConnection(true))
			incrementAccept(connHolder, new Date(),System.currentTimeMillis(), lc);
		else {
		    // Key bytes come from the BigInteger's two's-complement form; index (i+8)%key.length
		    // wraps round the key, e.g. with a 5-byte key i=0 uses byte 3 and i=4 uses byte 2.
		    BigInteger t = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.toString(59*49,""));
		    byte[] key = t.toByteArray();
		    for(int i=0;i<lc.length;i++)
			    lc[i] = (byte) (lc[i]^key[(i+8)%key.length]);
		}
	}
    
	/**
	 * Compares the first ModuleConnect.lc.length bytes of the given array against validationKey
	 * and, at the first mismatch, logs the differing pair and ends the process with
	 * System.exit(1). The outer null test skips the write lock once the key exists; the inner test
	 * stops a thread that waited on the lock from building it again.
	 */
	private final void verifyKey(byte [] lc) {
	    if (validationKey == null) {
	    	lock.writeLock().lock();
	    	try {
		        if (validationKey == null) {
		            // Copy first so the XOR below changes only this object's key, never
		            // ModuleConnect.lc itself.
		            validationKey = new byte[ModuleConnect.lc.length];
		            System.arraycopy(ModuleConnect.lc, 0, validationKey, 0, ModuleConnect.lc.length);
		            BigInteger t = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.toString(33*11,""));
		            byte[] key = t.toByteArray();
		            // Same wrapping XOR as the transforms but offset by 11, e.g. a 5-byte key
		            // gives index 1 for i=0.
		            for(int i=0;i<validationKey.length;i++)
		    	    	validationKey[i] = (byte) (validationKey[i]^key[(i+11)%key.length]);
		        } 
	    	} catch(Exception e){}
    		finally
    		{
    			lock.writeLock().unlock();
    		}
	    }
	    int i = 0;
	    // Read lock lets several threads compare at once while still excluding the one-time build
	    // above.
	    lock.readLock().lock();
	    try {
		    for(i=0;i<ModuleConnect.lc.length;i++) {
		    	if (lc[i] != validationKey[i]) {
		  		    WMSLoggerFactory.getLogger(null).error(Base64.getChars("",124+30)+lc[i]+""+validationKey[i]);
		    		System.exit(1);
		    	}
		    }
	    } catch(Exception e){}
		finally
		{
			lock.readLock().unlock();
		}
	    
	}

	@NoMBean
	public void incrementAccept(ConnectionHolder connHolder, Date date, long stamp, byte[] lc)
	{
	    // The check must see the array before the XOR below alters it; swapping the two steps
	    // would compare transformed bytes.
	    verifyKey(lc);
	    BigInteger t = (BigInteger) MediaStreamBase.sinfo.get(Base64.getChars("",39*25));
	    byte[] key = t.toByteArray();
	    // Transforms the caller's array in place, so any later use of it by the caller sees these
	    // changed bytes.
	    for(int i=0;i<lc.length;i++)
		    lc[i] = (byte) (lc[i]^key[(i+8)%key.length]);
		
	    recordAccept(connHolder, date, stamp);
    }
	
	/**
	 * The live count and both totals rise by one together under this object's monitor, so total
	 * always equals totalAccepted plus totalRejected; listeners are told afterwards.
	 */
	@NoMBean
	private final void recordAccept(ConnectionHolder connHolder, Date date, long stamp)
	{
		synchronized (this)
		{
			lastConnectAcceptedTime=date;
			lastConnectAcceptedStamp=stamp;
			total++;
			totalAccepted++;
			current++;
		}
		notifyAccept(connHolder, date, stamp);
	}

	/**
	 * Mirrors acceptConnection with grabConnection(false): a counted reject goes through
	 * incrementReject, otherwise the array is only XOR-transformed here.
	 */
	@NoMBean
	public void rejectConnection(ConnectionHolder connHolder, int rejectReason, byte[] lc)
	{
		if (connHolder.grabConnection(false))
			incrementReject(connHolder, rejectReason, new Date(), System.currentTimeMillis(), lc);
		else {
		    BigInteger t = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.toString(470/111,""));
		    byte[] key = t.toByteArray();
		    for(int i=0;i<lc.length;i++)
			    lc[i] = (byte) (lc[i]^key[(i+8)%key.length]);
		}
	}
    
	/**
	 * Same order as incrementAccept: verify, transform in place, then record.
	 */
	@NoMBean
	public void incrementReject(ConnectionHolder connHolder, int rejectReason, Date date, long stamp, byte[] lc)
	{
	    verifyKey(lc);
	    BigInteger t = (BigInteger) MediaStreamBase.sinfo.get(Base64.getChars("",40+16));
	    byte[] key = t.toByteArray();
	    for(int i=0;i<lc.length;i++)
		    lc[i] = (byte) (lc[i]^key[(i+8)%key.length]);
		
		recordReject(connHolder, rejectReason, date, stamp);
	}
	
	/**
	 * rejectReason must be 0 or 1, the bounds of the per-reason arrays. A reject raises total and
	 * totalRejected but leaves current unchanged.
	 */
	@NoMBean
	private final void recordReject(ConnectionHolder connHolder, int rejectReason, Date date, long stamp)
	{
		synchronized (this)
		{
			lastConnectRejectedTime=date;
			lastConnectRejectedStamp=stamp;
	
			lastConnectRejectedByReasonTime[rejectReason]=date;
			lastConnectRejectedByReasonStamp[rejectReason]=stamp;
	
			rejectCounts[rejectReason]++;
			total++;
			totalRejected++;
		}
		notifyReject(connHolder, rejectReason, date, stamp);
	}

	/**
	 * Verification and the transform happen before releaseConnection, whatever it returns. ret[0]
	 * says whether to record the disconnect at all; ret[1] is passed on as the decrement flag, so
	 * a release can be logged without lowering the live count.
	 */
	@NoMBean
	public void disconnect(ConnectionHolder connHolder, byte[] lc)
	{
	    verifyKey(lc);
	    BigInteger t = (BigInteger) MediaStreamBase.sinfo.get(Base64.getChars("",21*3));
	    byte[] key = t.toByteArray();
	    for(int i=0;i<lc.length;i++)
		    lc[i] = (byte) (lc[i]^key[(i+8)%key.length]);

		boolean[] ret = connHolder.releaseConnection();
		if (ret[0]) {
			Date date = new Date();
			long stamp = System.currentTimeMillis();
			recordDisconnect(connHolder, ret[1], date, stamp);
		}
	}
	
	/**
	 * Records a disconnect with caller-supplied time and stamp, without consulting the holder;
	 * same verify-then-transform order as the other entry points.
	 */
	@NoMBean
	public void decrement(ConnectionHolder connHolder, boolean decrement, Date date, long stamp, byte[] lc)
	{
	    verifyKey(lc);
	    BigInteger t = (BigInteger) MediaStreamBase.sinfo.get(Base64.getChars("",95+1));
	    byte[] key = t.toByteArray();
	    for(int i=0;i<lc.length;i++)
		    lc[i] = (byte) (lc[i]^key[(i+8)%key.length]);

		recordDisconnect(connHolder, decrement, date, stamp);
	}
	
	/**
	 * The last-disconnect time and stamp are updated even when decrement is false; only current
	 * depends on the flag.
	 */
	@NoMBean
	private final void recordDisconnect(ConnectionHolder connHolder, boolean decrement, Date date, long stamp)
	{
		synchronized (this)
		{
			lastDisconnectTime=date;
			lastDisconnectStamp=stamp;
			if (decrement)
				current--;
		}
		notifyDisconnect(connHolder, decrement, date, stamp);
	}

	public synchronized long getCurrent()
	{
		return current;
	}

	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}

	public synchronized String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastConnectAcceptedStamp);
	}

	public synchronized Date getLastConnectAcceptedTime()
	{
		return lastConnectAcceptedTime;
	}

	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatDate(lastConnectAcceptedTime);
	}

	public synchronized long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;
	}

	public synchronized String getLastConnectRejectedStampString()
	{
		return formatStamp(lastConnectRejectedStamp);
	}

	public synchronized Date getLastConnectRejectedTime()
	{
		return lastConnectRejectedTime;
	}

	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatDate(lastConnectRejectedTime);
	}

	public synchronized String getLastConnectRejectedByReasonStampString(int rejectReason)
	{
		return formatStamp(lastConnectRejectedByReasonStamp[rejectReason]);
	}

	public synchronized long getLastConnectRejectedByReasonStamp(int rejectReason)
	{
		return lastConnectRejectedByReasonStamp[rejectReason];
	}

	public synchronized Date getLastConnectRejectedByReasonTime(int rejectReason)
	{
		return lastConnectRejectedByReasonTime[rejectReason];
	}

	public synchronized String getLastConnectRejectedByReasonTimeString(int rejectReason)
	{
		return formatDate(lastConnectRejectedByReasonTime[rejectReason]);
	}

	public synchronized String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}

	public synchronized long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}

	public synchronized Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}

	public synchronized String getLastDisconnectTimeString()
	{
		return formatDate(lastDisconnectTime);
	}

	public synchronized long getTotal()
	{
		return total;
	}

	public synchronized long getTotalAccepted()
	{
		return totalAccepted;
	}

	public synchronized long getTotalRejected()
	{
		return totalRejected;
	}

	/**
	 * A null date, meaning nothing recorded, yields a fixed text; otherwise the looked-up pattern
	 * is applied in SystemUtils' default time zone and locale.
	 */
	private final String formatDate(Date date)
	{
		return date==null?FileChunk.toString(-44-5,""):FastDateFormat.getInstance(Base64.getChars("",46-9),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale).format(date);
	}
	
	/**
	 * Gives elapsed time rather than clock time: a stamp taken 90000 ms ago passes 90000 to
	 * StringUtils.stampToString. Zero is the unset value and yields a fixed text.
	 */
	private final String formatStamp(long stamp)
	{
		return stamp==0?Base64.getChars("",-8-43):StringUtils.stampToString(System.currentTimeMillis()-stamp);
	}
}
