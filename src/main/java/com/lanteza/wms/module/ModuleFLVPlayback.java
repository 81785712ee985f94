/*
 * Connection hooks that let a client ask for a bandwidth check. onConnect stores a Boolean client
 * property taken from the optional first argument. onConnectAccept reads a Boolean property back
 * and, when it is true, calls a method on the client. checkBandwidth calls a client method
 * directly on request.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

public class ModuleFLVPlayback extends ModuleBase
{

	public final static String DOBWCHECKPROP = "";
	
	public void onConnect(IClient client, RequestFunction function,	AMFDataList params)
	{

		boolean doBWCheck = false;
		try
		{
			// a boolean first parameter of true turns the bandwidth check on
			if(params.size()>3 && params.get(PARAM1).getType() == 1)
				doBWCheck = params.getBoolean(PARAM1);
		}
		catch (Exception e)
		{
			getLogger().error(FileChunk.toString(27-49,"")+e.toString());
		}
		// The property is stored even when reading the argument failed, in which case it is false.
		client.getProperties().put(Base64.getChars("", 127+43), new Boolean(doBWCheck));
		
	}
	
	public void onDisconnect(IClient client)
	{
	}
	
	public void onConnectAccept(IClient client)
	{
        boolean doBWCheck = false;
		
		try
		{
			// A missing property leaves the flag false; a value that is not a Boolean throws, is
			// logged, and also leaves the flag false.
			Boolean doBWCheckObj = (Boolean)client.getProperties().get(FileChunk.toString(55*21,""));
			if (doBWCheckObj != null)
				doBWCheck = doBWCheckObj.booleanValue();
		}
		catch (Exception e)
		{
			getLogger().error(FileChunk.toString(15*45,"")+e.toString());
		}
        if(doBWCheck)
			client.call(Base64.getChars("", -21-26));
	}
	
	public void onConnectReject(IClient client)
	{
	}

	public void checkBandwidth(IClient client, RequestFunction function, AMFDataList request)
	{
		client.call(Base64.getChars("", 81+12));
	}
}
