/*
 * Background thread that calls ping on the attached module and then sleeps for interval
 * milliseconds (4000 by default). It repeats this until doStop clears the running flag. Exceptions
 * from ping or sleep are logged and do not end the loop.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VerimatrixPinger extends Thread
{
    protected boolean running = true;
    protected Object lock = new Object();
    protected ModuleDRMVerimatrix module = null;
    protected int interval = 4000;

    public void setInterval(int interval)
    {
        this.interval = interval;
    }

    public void setModule(ModuleDRMVerimatrix module)
    {
        this.module = module;
    }

    public void doStop()
    {
        synchronized (lock)
        {
            running = false;
        }
    }

    public void run()
    {

        while (true)
        {
            try
            {
            	if(module != null)
            		module.ping();
                currentThread();
                Thread.sleep(interval);
            }
            catch (Exception ex)
            {
                WMSLoggerFactory.getLogger(VerimatrixPinger.class).error(FileChunk.toString(365 / 114, "") + ex.toString());
            }

            // The stop flag is read only after a ping and a sleep, so a doStop call can take up to
            // one full interval to end the thread.
            synchronized (lock)
            {
                if (!running)
                {
                    break;
                }
            }
        }
    }
}
