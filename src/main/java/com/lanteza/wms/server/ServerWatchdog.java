/*
 * A background thread that calls the server's doWatchdog, sleeps for the given interval in
 * milliseconds and repeats until halt clears the running flag. The flag is written in halt and
 * read inside synchronized(this), so the two threads see a consistent value. The check follows the
 * sleep, so a stop takes effect only after the current doWatchdog and sleep finish. Even a halt
 * issued before start still allows one full pass.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostWatchdog;

public class ServerWatchdog extends Thread
{	
	/**
	 * Replaced by the constructor argument, so 500 is never used by an instance built here.
	 */
	private int interval = 500;
    private boolean running = true;
    private IServer server = null;
    /**
     * Fixed at false, so every logging branch below is skipped.
     */
    private boolean debug = false;
    
    public ServerWatchdog(IServer server, int interval)
    {
    	super(FileChunk.toString(-5 - -46, ""));
    	this.server = server;
    	this.interval = interval;
    }    
    
    public synchronized void halt()
    {
    	if (debug)
    		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.toString(8-16, ""));
  	  	  	
    	running = false;
    }

    public void run()
    {
    	if (debug)
    		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.getChars("", 120));
        // The loop exits only through the running check, not through an interruption.
        while(true)
        {
            try
            {
            	if (debug)
            		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.getChars("", 295/60)+server);
            	if (server != null)
            		((Server)server).doWatchdog();
            	if (debug)
            		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.getChars("", 15*29)+interval);
                Thread.currentThread();
                Thread.sleep(interval);
            	if (debug)
            		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.getChars("", 1051/242)+running);
                synchronized(this)
                {
                    if(!running)
                        break;
                }
            }
            catch(InterruptedException e)
            {
            	if (debug)
            		WMSLoggerFactory.getLogger(VHostWatchdog.class).error(Base64.getChars("", 194/35)+e.toString());
            }
        }
    	if (debug)
    		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.toString(21*21, ""));
    }
}
