/*
 * Contract for a named shared object. Clients join through addClient and leave through
 * removeClient or disconnect, and getClients returns them wrapped as SharedObjectClient entries
 * that each carry a version. Slot values are written through typed setProperty overloads, one per
 * value kind, ending in a general AMFData form, and removed with deleteSlot. The
 * writeSetValueError and writeDeleteError methods send a failure back to one client, naming the
 * object, its persistence flag, the slot and a message.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.client.IClient;
import java.util.Date;
import java.util.List;

public interface ISharedObject
{
	public List<SharedObjectClient> getClients();
	public void addClient(IClient client);
	public void removeClient(IClient client);
	public boolean isPersistent();
	public void deleteSlot(String slotName);
	/**
	 * This overload also names the client behind the deletion, which the one-argument form does
	 * not.
	 */
	public void deleteSlot(IClient client, String slotName);
	public void setProperty(String slotName, boolean value);
	public void setProperty(String slotName, Date value);
	public void setProperty(String slotName, double value);
	public void setProperty(String slotName, long value);
	public void setProperty(String slotName, int value);
	public void setProperty(String slotName, String value);
	public void setProperty(String slotName, AMFData data);
	public void writeSetValueError(IClient client, String name, boolean persistent, String slotName, String message);
	public void writeDeleteError(IClient client, String name, boolean persistent, String slotName, String message);
	public void disconnect(IClient client);
	public String getName();
	public void flush();
}
