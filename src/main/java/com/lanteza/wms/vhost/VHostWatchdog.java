package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VHostWatchdog extends VHostWorkerThread
{
	private VHost		vhost				= null;
	private int			intervalMs			= 1000;	// interval check of the watch dog
	private boolean		running				= true;
	private boolean		debug               = false;
	private long 		runCount 			= 0;	// number of times the watchdog checks go

	public VHostWatchdog(VHost vhost, int intervalMs)
	{
		super(vhost);
		this.vhost = vhost;
		this.intervalMs = intervalMs;
	}

	public synchronized void halt()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.toString(-36-49,"}db}{Gpfp|qyp\"9rzpi"));
		running = false;
	}
	
	public long getRunCount()
	{
		return runCount;
	}

	public void run()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.getChars("1 &9?\u001b,:,85=4nu%#9+.", 21*11));

		for (;;)
		{
			try
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.getChars("c~xkmMzh~v{/&xc60(}h", 41-(-12)) + this.vhost);

				runCount++;
				if (this.vhost != null)
					this.vhost.doWatchdog();

				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.getChars("q`fy\u007f[lzlxu}t.5tr~vh~K|wkza", 40-1) + intervalMs);
				Thread.currentThread();
				Thread.sleep(intervalMs);

				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.getChars("snh{}]jxnfk\u007fv(3usbrjN{rh'>", 7-(-30)) + running);
				synchronized (this)
				{
					if (running == false)
						break;
				}
			}
			catch (Exception e)
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(Base64.getChars("%<:%#\u000f8.84918:!g{g`vsafd1,", -39-(-26)) + e.toString());
			}
		}

		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.toString(53*57,";& #%\u00052 6>37>`{/)1/"));
	}
}
