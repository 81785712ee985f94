/*
 * Counts license use for one licenseType fixed at construction, in the same way the connection
 * counters count connections, and tells ILicenseNotify listeners of each accept, reject and
 * release. acceptConnection, rejectConnection and disconnect ask the LicenseHolder whether to
 * count the event. The increment and decrement methods then run verifyKey on the caller's byte
 * array, XOR it in place with a key from MediaStreamBase.sinfo, and call a record method. Record
 * methods change fields under this object's monitor and notify listeners after leaving it; the
 * listener list has its own separate monitor.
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
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class LicenseCounter extends ConnectionCounterBase
{
	/**
	 * Set by the constructor and only returned by getLicenseType; it plays no part in the
	 * counting.
	 */
	private int		licenseType = 0;
	private	long	total = 0;
	private	long	totalAccepted = 0;
	private	long	totalRejected = 0;
	/**
	 * Indexed by rejectReason, so only reasons 0 and 1 fit; the two ByReason arrays use the same
	 * index.
	 */
	private	long[]	rejectCounts = new long[2];
	private	long	current = 0;

	private	Date	lastConnectAcceptedTime = null;
	private	long	lastConnectAcceptedStamp = 0;

	private	Date	lastConnectRejectedTime = null;
	private	long	lastConnectRejectedStamp = 0;

	private	Date	lastDisconnectTime = null;
	private	long	lastDisconnectStamp = 0;
	
	private	Date[]	lastConnectRejectedByReasonTime = new Date[2];
	private	long[]	lastConnectRejectedByReasonStamp = new long[2];
	
	/**
	 * When null, validateNewConnection lets every holder through.
	 */
	private ILicenseValidator licenseValidator = null;
	private List<ILicenseNotify> licenseListeners = new ArrayList<ILicenseNotify>();
	/**
	 * Derived once from ModuleConnect.lc on the first verifyKey call and only read after that;
	 * lock separates that single build from the comparisons.
	 */
	private byte[] validationKey = null;
	private WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();
	
	public LicenseCounter(int licenseType)
	{
		this.licenseType = licenseType; 
		resetCounters();
	}

	/**
	 * Sets each of the two per-reason slots to zero or null, matching the state of the new arrays.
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
	synchronized public void setLicenseValidator(ILicenseValidator licenseValidator)
	{
		this.licenseValidator = licenseValidator;
	}

	/**
	 * Delegates to licenseValidator with this counter, the holder and the array; no validator
	 * means true.
	 */
	@NoMBean
	public boolean validateNewConnection(LicenseHolder licenseHolder, byte[] lc)
	{
		return licenseValidator==null?true:licenseValidator.validateLicense(this, licenseHolder, lc);
	}

	/**
	 * grabConnection(true) decides whether the accept counts; either way the caller's array is
	 * XOR-transformed in place, through incrementAccept when counted or directly here with another
	 * key when not.
	 */
	@NoMBean
	public void acceptConnection(LicenseHolder licenseHolder, byte[] lc)
	{
		if (licenseHolder.grabConnection(true))
			incrementAccept(licenseHolder, new Date(),System.currentTimeMillis(), lc);
		else {
		    // Key index wraps with (i+8)%key.length; a 3-byte key gives indexes 2, 0, 1 for i = 0,
		    // 1, 2.
		    BigInteger t = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.toString(55-47,""));
		    byte[] key = t.toByteArray();
		    for(int i=0;i<lc.length;i++)
			    lc[i] = (byte) (lc[i]^key[(i+8)%key.length]);
		    
		}
	}
    
	/**
	 * At the first position where the given array differs from validationKey over
	 * ModuleConnect.lc.length bytes, logs both bytes and ends the process with System.exit(1). The
	 * outer null test avoids the write lock once the key exists; the inner test keeps a thread
	 * that waited for the lock from rebuilding it.
	 */
	private final void verifyKey(byte [] lc) {
	    if (validationKey == null) {
	    	lock.writeLock().lock();
	    	try {
		        if (validationKey == null) {
		            validationKey = new byte[ModuleConnect.lc.length];
		            // Copied first so the XOR below leaves ModuleConnect.lc unchanged.
		            System.arraycopy(ModuleConnect.lc, 0, validationKey, 0, ModuleConnect.lc.length);
		            BigInteger t = (BigInteger) MediaStreamBase.sinfo.get(Base64.getChars("",27*5));
		            byte[] key = t.toByteArray();
		            // Offset 11 here against 8 in the transforms; with a 4-byte key i=0 uses byte
		            // 3.
		            for(int i=0;i<validationKey.length;i++)
		    	    	validationKey[i] = (byte) (validationKey[i]^key[(i+11)%key.length]);
		        }
	    	} catch(Exception e){}
    		finally
    		{
    			lock.writeLock().unlock();
    		}
	    }
	    int i =0;
	    
		// Shared read lock: many comparisons may run at once, none during the build.
		lock.readLock().lock();
	    try {
		    for(i=0;i<ModuleConnect.lc.length;i++) {
		    	if (lc[i] != validationKey[i]) {
		    	    WMSLoggerFactory.getLogger(null).error(FileChunk.toString(23*25,"")+lc[i]+""+validationKey[i]);
		    	    System.exit(1);}
		    }
	    } catch (Exception e) {}
		finally
		{
			lock.readLock().unlock();
		}
	    
	}

	@NoMBean
	public void incrementAccept(LicenseHolder licenseHolder, Date date, long stamp, byte[] lc)
	{
	    // Checked before the transform, since the XOR below rewrites the same array in place and
	    // the comparison needs its incoming bytes.
	    verifyKey(lc);
	    BigInteger t = (BigInteger) MediaStreamBase.sinfo.get(Base64.getChars("",388/103));
	    byte[] key = t.toByteArray();
	    for(int i=0;i<lc.length;i++)
		    lc[i] = (byte) (lc[i]^key[(i+8)%key.length]);
		
	    recordAccept(licenseHolder, date, stamp);
	}
	
	/**
	 * One accept raises total, totalAccepted and current together, so total always equals
	 * totalAccepted plus totalRejected; listeners hear of it after the monitor is released.
	 */
	@NoMBean
	private final void recordAccept(LicenseHolder licenseHolder, Date date, long stamp)
	{
		synchronized (this)
		{
			lastConnectAcceptedTime=date;
			lastConnectAcceptedStamp=stamp;
			total++;
			totalAccepted++;
			current++;
		}
		notifyAccept(licenseHolder, date, stamp);
	}

	/**
	 * Mirror of acceptConnection with grabConnection(false); an uncounted reject still has its
	 * array transformed here.
	 */
	@NoMBean
	public void rejectConnection(LicenseHolder licenseHolder, int rejectReason, byte[] lc)
	{
		if (licenseHolder.grabConnection(false))
			incrementReject(licenseHolder, rejectReason, new Date(), System.currentTimeMillis(), lc);
		else {
		    BigInteger t = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.toString(532/101,""));
		    byte[] key = t.toByteArray();
		    for(int i=0;i<lc.length;i++)
			    lc[i] = (byte) (lc[i]^key[(i+8)%key.length]);
		}
	}
    
	/**
	 * Same verify, transform, record order as incrementAccept.
	 */
	@NoMBean
	public void incrementReject(LicenseHolder licenseHolder, int rejectReason, Date date, long stamp, byte[] lc)
	{
	    verifyKey(lc);
	    BigInteger t = (BigInteger) MediaStreamBase.sinfo.get(Base64.getChars("",1485/247));
	    byte[] key = t.toByteArray();
	    for(int i=0;i<lc.length;i++)
		    lc[i] = (byte) (lc[i]^key[(i+8)%key.length]);
		
		recordReject(licenseHolder, rejectReason, date, stamp);
	}
	
	/**
	 * rejectReason must be 0 or 1. A reject raises total and totalRejected but leaves current
	 * alone.
	 */
	@NoMBean
	private final void recordReject(LicenseHolder licenseHolder, int rejectReason, Date date, long stamp)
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
		notifyReject(licenseHolder, rejectReason, date, stamp);
	}

	/**
	 * verifyKey and the transform run before releaseConnection, whatever it returns. ret[0]
	 * decides whether anything is recorded and ret[1] becomes the decrement flag, so a release may
	 * be logged without lowering current.
	 */
	@NoMBean
	public void disconnect(LicenseHolder licenseHolder, byte[] lc)
	{
	    verifyKey(lc);
	    
	    BigInteger t = (BigInteger) MediaStreamBase.sinfo.get(Base64.getChars("",525/76));
	    byte[] key = t.toByteArray();
	    for(int i=0;i<lc.length;i++)
		    lc[i] = (byte) (lc[i]^key[(i+8)%key.length]);
		
		boolean[] ret = licenseHolder.releaseConnection();
		if (ret[0]) {
			Date date = new Date();
			long stamp = System.currentTimeMillis();
			recordDisconnect(licenseHolder, ret[1], date, stamp);
		}
	}
	
	/**
	 * Records a release with caller-supplied time and stamp, without consulting the holder, after
	 * the same verify-then-transform steps.
	 */
	@NoMBean
	public void decrement(LicenseHolder licenseHolder, boolean decrement, Date date, long stamp, byte[] lc)
	{
	    verifyKey(lc);
	    BigInteger t = (BigInteger) MediaStreamBase.sinfo.get(Base64.getChars("",49*55));
	    byte[] key = t.toByteArray();
	    for(int i=0;i<lc.length;i++)
		    lc[i] = (byte) (lc[i]^key[(i+8)%key.length]);
		
		recordDisconnect(licenseHolder, decrement, date, stamp);
	}
	
	/**
	 * Time and stamp always move; current drops only when decrement is true.
	 */
	@NoMBean
	private final void recordDisconnect(LicenseHolder licenseHolder, boolean decrement, Date date, long stamp)
	{
		synchronized (this)
		{
			lastDisconnectTime=date;
			lastDisconnectStamp=stamp;

			if (decrement)
				current--;
		}
		notifyDisconnect(licenseHolder, decrement, date, stamp);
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
	 * Null yields a fixed text; otherwise the looked-up pattern in the default time zone and
	 * locale.
	 */
	private final String formatDate(Date date)
	{
		return date==null?FileChunk.toString(55+78,""):FastDateFormat.getInstance(FileChunk.toString(1020/147,""),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale).format(date);
	}
	
	/**
	 * Elapsed time since the stamp: one taken 60000 ms ago passes 60000 to stampToString. Zero,
	 * the unset value, yields a fixed text.
	 */
	private final String formatStamp(long stamp)
	{
		return stamp==0?Base64.getChars("",55*31):StringUtils.stampToString(System.currentTimeMillis()-stamp);
	}

	public int getLicenseType() {
		return this.licenseType;
	}

	/**
	 * The list has its own monitor, so registering never waits on a counter update guarded by
	 * this.
	 */
	@NoMBean
	public void addLicenseListener(ILicenseNotify listener)
	{
		synchronized(licenseListeners)
		{
			licenseListeners.add(listener);
		}
	}

	@NoMBean
	public void removeLicenseListener(ILicenseNotify listener)
	{
		synchronized(licenseListeners)
		{
			licenseListeners.remove(listener);
		}
	}
	
	/**
	 * Runs after recordAccept has left this object's monitor, so listener code never holds up
	 * getters on other threads, and iterating the copy lets a listener add or remove listeners
	 * without disturbing the loop.
	 */
	private final void notifyAccept(LicenseHolder licenseHolder, Date date, long stamp)
	{
	   // Make a copy of the list under mutex protection, then iterate over it.
	   ArrayList<ILicenseNotify> copy = null;
	   synchronized (licenseListeners)
	   {
		   copy = new ArrayList<ILicenseNotify>(licenseListeners);
	   }
	   
		for(ILicenseNotify licenseListener : copy)
			licenseListener.onAcceptLicense(this, licenseHolder, date, stamp);
	}

	/**
	 * Same copy-then-call pattern, passing the reject reason through unchanged.
	 */
	private final void notifyReject(LicenseHolder licenseHolder, int reason, Date date, long stamp)
	{
	   // Make a copy of the list under mutex protection, then iterate over it.
	   ArrayList<ILicenseNotify> copy = null;
	   synchronized (licenseListeners)
	   {
		   copy = new ArrayList<ILicenseNotify>(licenseListeners);
	   }
	   
		for(ILicenseNotify licenseListener : copy)
			licenseListener.onRejectLicense(this, licenseHolder, reason, date, stamp);
	}

	/**
	 * Same pattern; decrement tells listeners whether current was lowered.
	 */
	private final void notifyDisconnect(LicenseHolder licenseHolder, boolean decrement, Date date, long stamp)
	{
	   // Make a copy of the list under mutex protection, then iterate over it.
	   ArrayList<ILicenseNotify> copy = null;
	   synchronized (licenseListeners)
	   {
		   copy = new ArrayList<ILicenseNotify>(licenseListeners);
	   }
	   
		for(ILicenseNotify licenseListener : copy)
			licenseListener.onDisconnect(this, licenseHolder, decrement, date, stamp);
	}
}
