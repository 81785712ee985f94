package com.lanteza.wms.sharedobject;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import org.junit.After;
import org.junit.Test;

/**
 * A shared object's slot set by one client reaches the others
 */
public class SharedObjectTest
{
	private static String pending(Client client) throws Exception
	{
		FasterByteArrayOutputStream out = new FasterByteArrayOutputStream();
		client.getRespFunctions().output(out, 128);
		client.getRespFunctions().clear();
		return new String(out.toByteArray(), "ISO-8859-1");
	}

	@After
	public void removeVHost()
	{
		// later tests see the vhosts the server knows
		VHostSingleton.remove("sharedObjectTest");
	}

	@Test
	public void slotSetByOneClientReachesTheOther() throws Exception
	{
		IVHost vhost = VHostSingleton.getInstance("sharedObjectTest", true);
		// the response buffer class, as the vhost configuration sets it
		((VHost)vhost).setByteArrayOutputStreamBaseClassPath(FasterByteArrayOutputStream.class.getName());
		Client writer = (Client)vhost.getClient(-1, true);
		Client reader = (Client)vhost.getClient(-1, true);

		SharedObject sharedObject = new SharedObject("chat");
		sharedObject.addClient(writer);
		sharedObject.addClient(reader);
		sharedObject.getClientUpdates(reader);
		pending(reader);

		sharedObject.setSlotValue(writer, "color", new AMFDataItem("red"));
		sharedObject.getClientUpdates(reader);
		String update = pending(reader);
		assertTrue(update.contains("color"));
		assertTrue(update.contains("red"));

		// nothing new: no second update
		sharedObject.getClientUpdates(reader);
		assertFalse(reader.getRespFunctions().isPending());
	}

	@Test
	public void sharedObjectOfAStoreTakesClientsBeforeItHasAParent() throws Exception
	{
		IVHost vhost = VHostSingleton.getInstance("sharedObjectTest", true);
		Client client = (Client)vhost.getClient(-1, true);

		// as the shared object store makes one, before it sets itself as the parent
		SharedObject sharedObject = new SharedObject("chat", false, null);
		sharedObject.addClient(client);
		assertTrue(sharedObject.isClient(client));
	}
}
