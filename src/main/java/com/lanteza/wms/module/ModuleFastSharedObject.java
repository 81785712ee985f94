/*
 * Applies a batch of shared object property updates sent as one mixed array, then wakes each
 * affected client once. Each key is split into a shared object name and a property name. The
 * object is looked up in the persistent or non-persistent set chosen by the optional second
 * argument, and the value is set on it. Clients of every updated shared object are collected into
 * a set, so doIdle runs once per client after all properties are set.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjectClient;

import java.util.HashSet;
import java.util.Set;

public class ModuleFastSharedObject extends ModuleBase
{
	public ModuleFastSharedObject()
	{
	}

	// Each key of the mixed array holds a shared object name and a property name
	// joined by a separator; the value is the new property value.
	public void setSharedObjectProperties(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			Set update = new HashSet();
			Set<String> sharedObjectNameUpdate = new HashSet<String>();
			boolean persistent = false;
			AMFDataMixedArray objMixed = (AMFDataMixedArray)params.get(PARAM1);
			if (PARAM2 < params.size())
				persistent = params.getBoolean(PARAM2);
			// The logger is only taken when info level is enabled, and every debug line below is
			// skipped when it is null.
			WMSLogger logger = null;
			if (WMSLoggerFactory.getLogger(null).isInfoEnabled())
				logger = WMSLoggerFactory.getLogger(null);
			if (logger != null)
				logger.debug(Base64.getChars("", 68-29));
			ISharedObjects siList = client.getAppInstance().getSharedObjects(persistent);
			ISharedObject si = null;
			// Caches the last looked-up shared object, so a run of keys with the same name costs
			// one lookup; a null result is cached too.
			String lastSharedObjectName = "";
			int size = objMixed.size();
			for (int i = 0; i < size; i++)
			{
				String key = objMixed.getKey(i);
				AMFData value = objMixed.get(i);

				// Keys without the separator are skipped; the property name starts one character
				// after the separator.
				int pn = key.indexOf("");
				if (pn >= 0)
				{
					String sharedObjectName = key.substring(0, pn);
					String propName = key.substring(pn + 1);
					ISharedObject sharedObject;
					if (sharedObjectName.equals(lastSharedObjectName))
					{
						sharedObject = si;
					}
					else
					{
						sharedObject = siList.get(sharedObjectName);
						lastSharedObjectName = sharedObjectName;
						si = sharedObject;
					}
					if (sharedObject != null)
					{
						if (logger != null)
							logger.debug(FileChunk.toString(50+103,"")+sharedObjectName+Base64.getChars("", 220/65)+propName+"");
						sharedObject.setProperty(propName, value);
						// Clients are gathered only the first time a shared object is touched,
						// since later keys for the same object would add the same clients.
						if (!sharedObjectNameUpdate.contains(sharedObjectName))
						{
							for(SharedObjectClient sharedObjectClient : sharedObject.getClients())
							{
								update.add(sharedObjectClient.getClient());
							}
							sharedObjectNameUpdate.add(sharedObjectName);
						}
					}
					else
					{
						if (logger != null)
							logger.debug(Base64.getChars("", 69+37)+sharedObjectName+FileChunk.toString(75+115,"")+propName+FileChunk.toString(-66-61,""));
					}
				}
			}
			// An exception earlier in the method skips this loop, which leaves the properties
			// already set but wakes no client.
			for(Client nextClient : (Set<Client>)update)
			{
				if (logger != null)
					logger.debug(FileChunk.toString(55+21,"")+nextClient.getClientId());
				nextClient.doIdle();
			}
		}
		catch (Exception e) {
			getLogger().error(FileChunk.toString(53*23,"")+e.toString());
			e.printStackTrace();
		}
	}
}
