/*
 * Runs the module's doWork repeatedly on its own thread, sleeping interval milliseconds between
 * passes, until stopWorker clears the running flag. The flag is read and written only inside
 * synchronized(this). It is checked before and after each pass, so a stop request skips the
 * pending sleep.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class BuyDRMWorker extends Thread {
		   
	private boolean             running   = true;    
	private int 				interval = 500;
	private ModuleDRMBuyDRM module = null;
		    
	public BuyDRMWorker(ModuleDRMBuyDRM module)
	{
	   this.module = module;
	}
	    
	public void stopWorker()
	{
		synchronized(this)
		{
			running = false;
		}
	}
 	
	public int getInterval() {
		return interval;
	}
	
	public void setInterval(int interval) {
		this.interval = interval;
	}
    
	@Override
	public void run ()
	{
	   while (true) {
		   
	      synchronized(this) {
	         if (running == false)
	            break;
	      }
	
	      try {	       

	         // do the work
	    	 module.doWork();
	    	  
	      } catch(Exception e) {
	         // A failing pass is logged and the loop keeps running.
	         WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(FileChunk.toString(1+65, "") + e.toString());
	      }
	          
	      synchronized(this) {
	         if (running == false)
	            break;
	      }
	          
	      try {
	    	  Thread.currentThread();
	    	  // An interrupted sleep or a negative interval is logged, and the loop goes straight
	    	  // to the next check.
	    	  Thread.sleep(interval);
	      }catch(Exception e) {
	    	  WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(Base64.getChars("", 46 - -26) + e.toString());
	      }
	   }
	}
}
