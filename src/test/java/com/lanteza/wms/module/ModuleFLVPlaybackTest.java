package com.lanteza.wms.module;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The FLV playback module: a client's first connect parameter asks for a bandwidth check or not, and the
 * check is called once the connection is accepted.
 */
public class ModuleFLVPlaybackTest
{
	private static List<String> connect(ModuleFLVPlayback module, boolean bandwidthCheck)
	{
		final WMSProperties properties = new WMSProperties();
		final List<String> calls = new ArrayList<String>();
		IClient client = (IClient)Proxy.newProxyInstance(IClient.class.getClassLoader(), new Class[]{IClient.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("getProperties"))
					return properties;
				if (method.getName().equals("call"))
					calls.add((String)args[0]);
				return null;
			}
		});
		// connect, transaction id, command object, then the first parameter
		AMFDataList params = new AMFDataList();
		params.add("connect");
		params.add(1.0);
		params.add(new AMFDataItem());
		params.add(bandwidthCheck);
		module.onConnect(client, null, params);
		module.onConnectAccept(client);
		return calls;
	}

	@Test
	public void bandwidthCheckRunsOnlyWhenTheClientAsksForIt()
	{
		ModuleFLVPlayback module = new ModuleFLVPlayback();
		assertEquals(1, connect(module, true).size());
		assertEquals(0, connect(module, false).size());
	}
}
