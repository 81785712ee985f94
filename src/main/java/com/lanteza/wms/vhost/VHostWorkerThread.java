package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Worker thread that carries per-thread logging state: the VHost, client and application instance
 * used to build the log context.
 */
public class VHostWorkerThread extends Thread implements IWorkerThreadClear
{
	IVHost vhost = null;
	boolean ownsVHost = false;
	String logContext = null;
	Client client = null;
	IApplicationInstance appInstance = null;
	
	public VHostWorkerThread(Runnable r, IVHost vhost)
	{
		super(r);
		this.vhost = vhost;
		// A thread built with a null VHost is unbound: its VHost follows whatever client is set,
		// and reset or clear null it again. A thread built with a VHost keeps it.
		this.ownsVHost = this.vhost == null;
	}

	public VHostWorkerThread(IVHost vhost)
	{
		super();
		this.vhost = vhost;
		this.ownsVHost = this.vhost == null;
	}
		
	public IVHost getVHost()
	{
		return vhost;
	}

	/**
	 * Unlike clear, this keeps appInstance. The logging context is still emptied through
	 * setClient.
	 */
	public void reset()
	{
		setClient(null);
		
		// If this thread is bound to a specific VHost, then don't set the field var to null
		if(ownsVHost)
			this.vhost = null;
		
		WMSLoggerFactory.resetMDC();
	}

	public void clear()
	{
		logContext = null;
		client = null;
		appInstance = null;
		
		// If this thread is bound to a specific VHost, then don't set the field var to null
		if(ownsVHost)
			this.vhost = null;
		
		WMSLoggerFactory.resetMDC();
	}
	
	public void clearContext()
	{
		logContext = null;
	}
	
	public void updateLoggingValues(String reason, IMediaStream inStream)
	{
    	if(reason.equals(FileChunk.toString(199/41,"w`tqm{")))
    		Server.getInstance().updateLoggingDuration();
    	
    	// With a client set, the reason picks which client's values are refreshed and whose
    	// logging duration is updated. Without one, the app instance is used, then the server.
    	if(client != null)
		{
			IClient tclient = null;
			if(reason.equals(FileChunk.toString(277/60,"wqtbid")))
			{
				if(inStream != null)
					tclient = inStream.getClient();
				
				if(tclient == null)
					tclient = client;
			}
    	
			if(reason.equals(Base64.getChars("bfaqt{", 49-(32))))
				((Client)tclient).updateLoggingValues();
			else if(reason.equals(FileChunk.toString(21,"fsdkpuu")))
	    		client.updateLoggingValues();
			else
				client.clearLoggingValues();
			
	    	if(reason.equals(FileChunk.toString(208/31,"ubz\u007foy")))
	    		Server.getInstance().updateLoggingDuration();
	    	else if(reason.equals(FileChunk.toString(9*35,"mtrmk")))
	    		client.getVHost().updateLoggingDuration();
	    	else if(reason.equals(Base64.getChars("#34)/$)=#$\"", -48-(14))) || reason.equals(Base64.getChars("% 2:&58<<(", 37*(61))))
	    	{
	    		if(client.getAppInstance() != null)
	    			((ApplicationInstance)client.getAppInstance()).updateLoggingDuration();
	    	}
	    	else if(reason.equals(Base64.getChars("vrumhg", 473/90)))
	    		((Client)tclient).updateLoggingDuration();
	    	else if(reason.equals(FileChunk.toString(193,"2'07,))")))
	    		client.updateLoggingDuration();
	    }
    	else 
    	{
    		if(appInstance != null)
    			((ApplicationInstance)appInstance).updateLoggingDuration();
    		else
    			Server.getInstance().updateLoggingDuration();
    	}
    }
	
	public void setClient(Client client)
	{
		this.client = client;
		if(this.client != null)
		{
			// if the VHostWorkerThread is not bound to a specific vhost then take it from the client object 
			// thus allowing any thread to be associated to any client and then to any VHost in a dynamic fashion 
			// that is passed through to the vhost log files
			if(ownsVHost)
				this.vhost = client.getVHost();
		}
		// Drop the cached context so the next getLogContext rebuilds it from the new client.
		clearContext();
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		if(this.appInstance != null)
		{
			// always take the vhost from the application instance
			this.vhost = appInstance.getVHost();
		}
		clearContext();
	}

	public String getLogContext()
	{
		// Built once and cached until cleared. The client's app instance wins over the field, e.g.
		// VHost "v1", application "app", instance "inst" gives "v1.app.inst".
		if(logContext == null)
		{
			IApplicationInstance cai = null;
			if(client != null)
				cai = client.getAppInstance();
			else
				cai = appInstance;
			
			if (cai != null)
			{
				IVHost tvhost = cai.getVHost();
				logContext = tvhost.getName() + "." + cai.getApplication().getName() + "." + cai.getName();
			}
			else if(vhost != null)
				logContext = vhost.getName();
			else
				logContext = Base64.getChars("\\W`tqm{U", 416/122);
		}
		
		return logContext;
	}

}
