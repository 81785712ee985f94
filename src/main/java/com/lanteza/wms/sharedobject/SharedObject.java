package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// This is the server implementation of the Flash shared object API.
// A shared object is just a hash of AMFData elements called slots.
// Each slot is referenced by a string name.
// One or more clients connects to a shared object and receive any updates to any of its slots.

public class SharedObject implements ISharedObject
{
	public static final int READACCESS = 0;
	public static final int WRITEACCESS = 1;
	private Map slots = new HashMap(); // map of slot objects by name
	private int version = 0; // shared object version #
	private boolean persistent = false;
	private String name;
	private List slotListeners = new ArrayList(); // list of ISharedObjectSlotNotify implementations that will receive slot notifications
	private List clearVersions = new ArrayList(); // list of version numbers that resulted from a clear operation
	private String storageDir = null; // directory used to store shared object;
	private WMSReadWriteLock rwLock = new WMSReentrantReadWriteLock();

	private ISharedObjects parent = null;
	private Map clients = new HashMap(); // client list
	private int refCount = 0; // reference count
	private WMSReadWriteLock clientLock = null;

	// instantiate a new non-persistent shared object
	public SharedObject(String name)
	{
		initialize(name, false, null);

		clientLock = rwLock;
	}

	// instantiate a shared object
	public SharedObject(String name, boolean persistent, String storageDir)
	{
		initialize(name, persistent, storageDir);

		clientLock = rwLock;
	}

	private void initialize(String name, boolean persistent, String storageDir)
	{
		rwLock.writeLock().lock();

		try
		{
			this.name = name;
			this.persistent = persistent;
			this.storageDir = storageDir;

			if (this.persistent)
				load();
		}
		catch (Exception e)
		{	
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars("", 63 * 5) + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	// get the size of the shared object (number of set slots)
	public int size()
	{
		int size = 0;
		rwLock.readLock().lock();

		try
		{
			Iterator iterator = slots.keySet().iterator();
			String name;

			while (iterator.hasNext())
			{
				name = (String)iterator.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(name);
				if (slot.getLastOperation() == 3)
					size++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(126 + 79, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		return size;
	}

	// remove deleted slots older than the given version
	public int purge(int version)
	{
		int purge = 0;
		rwLock.writeLock().lock();

		try
		{
			Iterator iterator;
			String name;

			List removeList = new ArrayList();

			iterator = slots.keySet().iterator();

			while (iterator.hasNext())
			{
				name = (String)iterator.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(name);
				if (slot.getSoVersion() < version && slot.getLastOperation() == 10)
					removeList.add(name);
			}

			if (removeList.size() > 0)
			{
				iterator = removeList.iterator();

				while (iterator.hasNext())
				{
					name = (String)iterator.next();
					slots.remove(name);
					purge++;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars("", 45 * 59) + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}

		return purge;
	}

	// clear all slots in the shared objects
	public void clear()
	{
		rwLock.writeLock().lock();

		try
		{
			Iterator iterator = slots.keySet().iterator();
			String name;

			while (iterator.hasNext())
			{
				name = (String)iterator.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(name);
	
				if (slot.getLastOperation() == 3)
				{
					version++;
					slot.setLastOperation(10);
					slot.setLastClientId(0);
					slot.incSlotVersion();
					slot.setSoVersion(version);
					slot.setData((byte[])null);
	
					notifySlotDelete(slot);
				}
			}
			version++;
			clearVersions.add(new Integer(version));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(11 + 101, "") + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	// get a list of slots (ISharedObjectSlot)
	public List<ISharedObjectSlot> getSlots()
	{
		List list = new ArrayList();
		rwLock.readLock().lock();

		try
		{
			Iterator iterator = slots.keySet().iterator();
			String name;
			while (iterator.hasNext())
			{
				name = (String)iterator.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(name);
				if (slot.getLastOperation() == 3)
					list.add(slot);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars("", 37 * 23) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		return list;
	}
	
	// get a list of property names
	public List<String> getSlotNames()
	{
		List list = new ArrayList();
		rwLock.readLock().lock();

		try
		{
			Iterator iterator = slots.keySet().iterator();
			String name;
			while (iterator.hasNext())
			{
				name = (String)iterator.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(name);
				if (slot.getLastOperation() == 3)
					list.add(name);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(-62 - 54, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		return list;
	}

	// get a slot implementation (ISharedObjectSlot)
	public ISharedObjectSlot getSlot(String name)
	{
		ISharedObjectSlot slot = null;
		rwLock.readLock().lock();

		try
		{
			slot = (ISharedObjectSlot)slots.get(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(39 * 53, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		return slot;
	}

	// add a slot to the shared object
	public void putSlot(String name, ISharedObjectSlot slot)
	{
		rwLock.writeLock().lock();

		try
		{
			slots.put(name, slot);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars("", 715 / 163) + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	// get the shared object's client list
	public List<SharedObjectClient> getClients()
	{
		List list = new ArrayList();

		WMSReadWriteLock lock = clientLock;
		lock.readLock().lock();

		try
		{
			list.addAll(clients.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars("", -27 - 20) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return list;
	}

	// check if a client is connected to the shared object
	public boolean isClient(IClient client)
	{
		boolean ret = false;
		WMSReadWriteLock lock = clientLock;
		lock.readLock().lock();

		try
		{
			ret = clients.containsKey(new Integer(client.getClientId()));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars("", 41 * 41) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return ret;
	}

	// add a client to the shared object
	public void addClient(IClient client)
	{
		boolean added = false;
		WMSReadWriteLock lock = clientLock;
		lock.writeLock().lock();
		
		try
		{
			Integer id = new Integer(client.getClientId());
			if (!clients.containsKey(id))
			{
				clients.put(id, new SharedObjectClient(client));
				refCount++;
				added = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(15 * 59, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		if (added)
			((Client)client).registerSharedObject(this);
		
		if (added && parent != null)
			((SharedObjects)parent).notifySharedObjectConnect(this, client);
	}

	// remove a client from the shared object
	public void removeClient(IClient client)
	{
		boolean removed = false;
		boolean destroyed = false;

		WMSReadWriteLock lock = clientLock;
		lock.writeLock().lock();

		try
		{
			Integer id = new Integer(client.getClientId());
			if (clients.containsKey(id))
			{
				clients.remove(new Integer(client.getClientId()));
				refCount--;
				removed = true;

				if (refCount == 0 && persistent)
					flush();
				
				if (refCount == 0)
				{
					destroyed = true;
					if (parent != null)
						((SharedObjects)parent).removeInternal(this.getName());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(620 / 125, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		if (removed)
			((Client)client).unregisterSharedObject(this);
		
		if (removed && parent != null)
			((SharedObjects)parent).notifySharedObjectDisconnect(this, client);
		
		if (destroyed && parent != null)
			((SharedObjects)parent).notifySharedObjectDestroy(this);
	}
	
	// increment the shared object's reference counter
	public void acquire()
	{
		WMSReadWriteLock lock = clientLock;
		lock.writeLock().lock();

		try
		{
			refCount++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(9 * 59, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	// decrement the shared object's reference counter
	public void release()
	{
		boolean destroyed = false;
		WMSReadWriteLock lock = clientLock;
		lock.writeLock().lock();

		try
		{
			refCount--;
			if (refCount == 0 && persistent)
				flush();
			if (refCount == 0)
			{
				destroyed = true;
				if (parent != null)
					((SharedObjects)parent).removeInternal(this.getName());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars("", 29 + 6) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		if (destroyed && parent != null)
			((SharedObjects)parent).notifySharedObjectDestroy(this);
	}

	// get the shared object's reference count
	public int getRefCount()
	{
		int ret = 0;
		WMSReadWriteLock lock = clientLock;
		lock.readLock().lock();

		try
		{
			ret = refCount;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(977 / 192, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return ret;
	}

	// check if the shared object is persistent
	public boolean isPersistent()
	{
		boolean ret = false;
		rwLock.readLock().lock();

		try
		{
			ret = persistent;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars("", 18 - 9) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		return ret;
	}

	// set the shared object's persistence
	public void setPersistent(boolean persistent)
	{
		rwLock.writeLock().lock();

		try
		{
			this.persistent = persistent;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(1341 / 195, "") + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	// get the shared object version number
	public int getVersion()
	{
		int ret = 0;
		rwLock.readLock().lock();

		try
		{
			ret = version;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars("", 51 * 49) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		return ret;
	}
	
	// set the shared object version number
	public void setVersion(int version)
	{
		rwLock.writeLock().lock();

		try
		{
			this.version = version;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(38 - 28, "") + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}
	
	// delete a slot
	public void deleteSlot(String slotName)
	{
		deleteSlot(null, slotName);
	}

	// alias for containsSlot()
	public boolean containsProperty(String slotName)
	{
		return containsSlot(slotName);
	}

	// check if a slot exists
	public boolean containsSlot(String slotName)
	{
		boolean ret = false;
		rwLock.readLock().lock();

		try
		{
			ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotName);
			if (slot != null && slot.getLastOperation() == 3)
				ret = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars("", 5 * 11) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		return ret;
	}

	// delete a slot
	public void deleteSlot(IClient client, String slotName)
	{
		rwLock.writeLock().lock();

		try
		{
			ISharedObjectSlot slot = getSlot(slotName);

			if (slot != null)
			{
				version++;

				slot.setLastOperation(10);
				slot.setLastClientId(client == null ? 0 : client.getClientId());
				slot.incSlotVersion();
				slot.setSoVersion(version);
				slot.setData((byte[])null);

				notifySlotDelete(slot);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars("", 570 / 90) + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	// get the AMFData from a slot
	public AMFData getProperty(String slotName)
	{
		AMFData data = null;
		rwLock.readLock().lock();

		try
		{
			ISharedObjectSlot slot = getSlot(slotName);

			if (slot != null)
				data = slot.getData();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(108 + 13, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		return data;
	}
	
	public void setProperty(String slotName, boolean value)
	{
		setProperty(slotName, new AMFDataItem(value));
	}

	public void setProperty(String slotName, Date value)
	{
		setProperty(slotName, new AMFDataItem(value));
	}
	
	public void setProperty(String slotName, double value)
	{
		setProperty(slotName, new AMFDataItem(value));
	}

	public void setProperty(String slotName, long value)
	{
		setProperty(slotName, new AMFDataItem(value));
	}

	public void setProperty(String slotName, int value)
	{
		setProperty(slotName, new AMFDataItem(value));
	}
	
	public void setProperty(String slotName, String value)
	{
		setProperty(slotName, new AMFDataItem(value));
	}

	// set the data value of a slot
	public void setProperty(String slotName, AMFData data)
	{
		setSlotValue(null, slotName, data);
	}

	// set the data value of a slot
	public void setSlotValue(IClient client, String slotName, AMFData data)
	{
		setSlotValue(client, slotName, null, data, null);
	}

	// set the serialized data value of a slot
	public void setSlotValue(IClient client, String slotName, byte[] dataArray)
	{
		setSlotValue(client, slotName, dataArray, null, null);
	}

	public void setSlotValue(IClient client, String slotName, byte[] dataArray, AMFDataContextDeserialize deserializeContext)
	{
		setSlotValue(client, slotName, dataArray, null, deserializeContext);
	}

	public void setSlotValue(IClient client, String slotName, byte[] dataArray, AMFData data)
	{
		setSlotValue(client, slotName, dataArray, data, null);
	}

	// set a slot with data
	public void setSlotValue(IClient client, String slotName, byte[] dataArray, AMFData data, AMFDataContextDeserialize deserializeContext)
	{
		rwLock.writeLock().lock();

		try
		{
			ISharedObjectSlot slot = getSlot(slotName);
			if (slot == null)
			{
				slot = new SharedObjectSlot(slotName);
				putSlot(slotName, slot);
			}

			if (slot != null)
			{
				version++;

				slot.setLastOperation(3);
				slot.setLastClientId(client != null ? client.getClientId() : 0);
				slot.incSlotVersion();
				slot.setSoVersion(version);

				if (dataArray != null)
					slot.setData(dataArray, deserializeContext);
				else
					slot.setData(data);

				notifySlotSetValue(slot);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(51 * 17, "") + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	public static void writeError(IClient client, String name, boolean persistent, String slotName, boolean create)
	{
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		String method = FileChunk.toString(5 * 39, "");

		int objectEncoding = client.getObjectEncoding();

		try
		{
			if (objectEncoding > 0)
				dataOutputStream.write(0);

			dataOutputStream.writeUTF(name);									// name
			dataOutputStream.writeInt(0);										// version

			int soOptions = 0;

			if (create)
				soOptions += 20;
			if (persistent)
				soOptions += 2;
			
			dataOutputStream.writeInt(soOptions);							// [marker]

			dataOutputStream.writeInt(0); 										// [pad] = 0

			int len = method.length() + 2 + slotName.length() + 2;

			dataOutputStream.writeByte(7);
			dataOutputStream.writeInt(len);
			dataOutputStream.writeUTF(slotName);	// error slotName length (2 bytes) + slot name bytes
			dataOutputStream.writeUTF(method);		// method length (2 bytes) + method bytes

			WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.toString(30 - -29, "") + slotName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars("", 63 * 15) + e.toString());
		}

		byte[] data = byteArrayOutputStream.toByteArray();

		ResponseFunction respFunction = new ResponseFunction(client);
		respFunction.createSOMessage(data, objectEncoding);

		((Client)client).getRespFunctions().add(respFunction);
	}

	// write an error message that setting the value of a slot has failed
	public void writeSetValueError(IClient client, String name, boolean persistent, String slotName, String message)
	{
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		String method = Base64.getChars("", 3 * 47);

		int objectEncoding = client.getObjectEncoding();

		rwLock.readLock().lock();

		try
		{
			if (objectEncoding > 0)
				dataOutputStream.write(0);

			dataOutputStream.writeUTF(name);									// name
			dataOutputStream.writeInt(version);										// version

			if (this.persistent)
				dataOutputStream.writeInt(2);							// persistence
			else
				dataOutputStream.writeInt(0);										// persistence

			dataOutputStream.writeInt(0); 										// [pad] = 0

			int len = name.length() + 2;

			dataOutputStream.writeByte(9);
			dataOutputStream.writeInt(len);
			dataOutputStream.writeUTF(slotName);   // name length (2 bytes) + name bytes
			
			len = method.length() + 2 + message.length() + 2;

			dataOutputStream.writeByte(7);
			dataOutputStream.writeInt(len);
			dataOutputStream.writeUTF(message);    // message length (2 bytes) + message bytes
			dataOutputStream.writeUTF(method);	   // method length (2 bytes) + method bytes

			WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.getChars("", 20 - 60) + message);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(-35 - 32, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		byte[] data = byteArrayOutputStream.toByteArray();

		ResponseFunction respFunction = new ResponseFunction(client);
		respFunction.createSOMessage(data, objectEncoding);

		((Client)client).getRespFunctions().add(respFunction);
	}

	// write an error message that deleting a slot has failed
	public void writeDeleteError(IClient client, String name, boolean persistent, String slotName, String message)
	{
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		String method = Base64.getChars("", 11 + 72);

		int objectEncoding = client.getObjectEncoding();

		rwLock.readLock().lock();

		try
		{
			if (objectEncoding > 0)
				dataOutputStream.write(0);

			dataOutputStream.writeUTF(name);									// name
			dataOutputStream.writeInt(version);							// version

			if (this.persistent)
				dataOutputStream.writeInt(2);							// persistence
			else
				dataOutputStream.writeInt(0);										// persistence

			dataOutputStream.writeInt(0); 										// [pad] = 0

			int len = 0;
			ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotName);
			if (slot != null)
			{
				int msgLen = 0;
				byte[] outBuffer = null;

				AMFData data = slot.getData();

				outBuffer = null;
				if (data != null)
					outBuffer = serializeValue(data, objectEncoding);

				msgLen = len + (name.length() + 2 + (outBuffer != null ? outBuffer.length : 0));

				dataOutputStream.writeByte(4);
				dataOutputStream.writeInt(msgLen);
				dataOutputStream.writeUTF(slotName);

				// write the data bytes
				if (outBuffer != null)
					dataOutputStream.write(outBuffer);
			}	

			len = method.length() + 2 + message.length() + 2;

			dataOutputStream.writeByte(7);
			dataOutputStream.writeInt(len);
			dataOutputStream.writeUTF(message);    // message length (2 bytes) + message bytes
			dataOutputStream.writeUTF(method);	   // method length (2 bytes) + method bytes

			WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.toString(63 - -47, "") + message);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars("", 15 * 47) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		byte[] data = byteArrayOutputStream.toByteArray();

		ResponseFunction respFunction = new ResponseFunction(client);
		respFunction.createSOMessage(data, objectEncoding);

		((Client)client).getRespFunctions().add(respFunction);
	}

	// send a SO update message to a client that's out of sync with the server
	public void getClientUpdates(IClient client)
	{
		boolean useNewClearMethod = false;
		boolean gotUpdate = false;
		SharedObjectClient soClient = null;
		ByteArrayOutputStream byteArrayOutputStream = null;

		// get the client's object encoding
		int clientObjectEncoding = client.getObjectEncoding();

		// make sure the data returned by the slot will be in the client's object encoding
		AMFDataContextSerialize contextSerialize = AMFData.createContextSerialize(0);
		contextSerialize.setTargetEncoding(clientObjectEncoding);

		WMSReadWriteLock lock = clientLock;
		lock.readLock().lock();

		try
		{
			soClient = (SharedObjectClient)clients.get(new Integer(client.getClientId()));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(53 - 56, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		// lock the shared object for reading
		rwLock.readLock().lock();

		try
		{
			// do we have read access to this shared object?
			if (!getAccess(client, name)[READACCESS])
				return;

			// is the client in sync with the shared object?
			if (version != soClient.getVersion())
			{
				// local var for the last version sent to the client
				// if the client's version number = -1 then it's new and we need a complete update
				int thisVersion = soClient.getVersion();
				int clientId = client.getClientId();
				int nextClearVersion = -1;

				// get the most recent version # when we cleared the shared object
				int nextIndex = clearVersions.size();
				if (nextIndex > 0)
					nextClearVersion = ((Integer)clearVersions.get(nextIndex - 1)).intValue();

				// if the client is new then we want to send a complete update
				boolean fullChange = (thisVersion == -1);

				// if we've cleared the shared object since the last update then
				// we need to clear the client
				if (!fullChange && nextClearVersion > thisVersion)
				{
					thisVersion = nextClearVersion;
					useNewClearMethod = true;
				}

				byteArrayOutputStream = new ByteArrayOutputStream();
				DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

				if (!gotUpdate)
				{
					if (clientObjectEncoding > 0)
						dataOutputStream.write(0);

					dataOutputStream.writeUTF(name);									// name
					dataOutputStream.writeInt(version);										// version

					if (fullChange)
					{
						WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.toString(20 - -24, ""));

						int pad = 32;									// [marker]
						if (persistent)
							pad += 2;

						dataOutputStream.writeInt(pad);														// [marker]
						dataOutputStream.writeInt(0);                                               // [pad] = 0
						dataOutputStream.writeByte(11);
						dataOutputStream.writeInt(0);                                               // [pad] = 0

						// non-persistent shared objects are also cleared on the client
						if (!persistent)
						{
							dataOutputStream.writeByte(8);
							dataOutputStream.writeInt(0);												// [pad] = 0
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.getChars("", 115 - 81));

						if (persistent)
							dataOutputStream.writeInt(2);				// persistence
						else
							dataOutputStream.writeInt(0);												// persistence

						dataOutputStream.writeInt(0);        										// [pad] = 0
					}

					gotUpdate = true;
				}

				// if this was a clear we need to clear the client SO
				if (useNewClearMethod)
				{
					dataOutputStream.writeByte(8);
					dataOutputStream.writeInt(0);                                               // [pad] = 0
				}

				// iterate through our slots to see what has changed
				Iterator iterator = slots.keySet().iterator();
				String name;

				while (iterator.hasNext())
				{
					name = (String)iterator.next();

					ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(name);

					if (slot.getSoVersion() <= thisVersion)
						continue;

					// get the last operation that caused the slot to change
					int lastOperation = slot.getLastOperation();
					int msgType = 4;

					switch (lastOperation)
					{
						case 3:
							if (slot.getLastClientId() == clientId)
								msgType = 5;
							break;
						case 10:
							msgType = 9;
							break;
					}

					// calculate the size of the message that will update the client's slot
					int msgLen = name.length() + 2;

					byte[] outBuffer = null;
					if (msgType == 4)
					{
						AMFData data = slot.getData();

						outBuffer = null;
						if (data != null)
							outBuffer = serializeValue(data, clientObjectEncoding, contextSerialize);

						msgLen += (outBuffer != null ? outBuffer.length : 0);
					}

					// a complete update skips delete messages
					if (fullChange && msgType == 9)
						continue;

					dataOutputStream.writeByte(msgType);       // [update type]
					dataOutputStream.writeInt(msgLen);    // [message length]
					dataOutputStream.writeUTF(name);				// name length (2 bytes) + name bytes

					if (outBuffer != null)
						dataOutputStream.write(outBuffer);					// data bytes
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars("", 26 - -61) + e.toString());
		}
		finally
		{
			// unlock the shared object
			rwLock.readLock().unlock();
		}

		// if we need to update this client then do it now
		// this is done outside of the locking code above
		if (byteArrayOutputStream != null && gotUpdate)
		{
			if (soClient != null)
			{
				rwLock.writeLock().lock();
	
				try
				{
					soClient.setVersion(version);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars("", 33 * 55) + e.toString());
				}
				finally
				{
					rwLock.writeLock().unlock();
				}
			}

			// queue the update
			byte[] data = byteArrayOutputStream.toByteArray();

			ResponseFunction respFunction = new ResponseFunction(client);
			respFunction.createSOMessage(data, clientObjectEncoding);

			((Client)client).getRespFunctions().add(respFunction);
		}
	}

	// called when a client is disconnecting from the server
	public void disconnect(IClient client)
	{
		// remove the client
		removeClient(client);
	}

	// get the name of this shared object
	public String getName()
	{
		String ret = null;
		rwLock.readLock().lock();

		try
		{
			ret = name;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(11 * 31, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		return ret;
	}

	public void setName(String name)
	{
		rwLock.writeLock().lock();

		try
		{
			this.name = name;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(-56 - 42, "") + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	public void send(String handler, Object... params)
	{
		AMFData data[] =  AMFUtils.convertParams(params);
		sendInternal(handler, data);
	}

	// send a message to all connected clients
	public void send(String messageName)
	{
		sendData(messageName, null, 0);
	}

	private void sendData(String messageName, byte[] messageArray, int messageArrayEncoding)
	{
		broadcast(messageName, messageArray, messageArrayEncoding, null);
	}

	// broadcast a AMFData array element to all connected clients
	// this is done by serializing the data once and sending it
	// to the queues of each client to be sent later
	private void broadcast(String messageName, byte[] dataArray, int objectEncoding, AMFDataContextDeserialize deserializeContext)
	{
		int len = 64 + messageName.length();
		int dataLen = (dataArray == null) ? 0 : dataArray.length;

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(len + dataLen);
		DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

		// get a copy of the client list
		List clientList = new ArrayList();

		WMSReadWriteLock lock = clientLock;
		lock.readLock().lock();

		try
		{
			clientList.addAll(clients.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(86 - 64, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		try
		{
			if (objectEncoding > 0)
				dataOutputStream.write(0);

			dataOutputStream.writeUTF(name);									// name
			dataOutputStream.writeInt(version);										// version

			if (persistent)
				dataOutputStream.writeInt(2);							// [marker]
			else
				dataOutputStream.writeInt(0);							// [marker]

			dataOutputStream.writeInt(0);										// [pad] = 0

			dataOutputStream.writeByte(6);
			dataOutputStream.writeInt(3 + messageName.length() + (dataArray == null ? 0 : dataArray.length));

			dataOutputStream.writeByte(2);  
			dataOutputStream.writeUTF(messageName);  // msg name length (2 bytes) + msg name bytes

			if (dataArray != null)
				dataOutputStream.write(dataArray);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars("", 37 - 38) + e.toString());
		}

		if (clientList != null)
		{
			byte[] data = byteArrayOutputStream.toByteArray();

			Iterator clientIterator = clientList.iterator();

			while (clientIterator.hasNext())
			{
				SharedObjectClient client = (SharedObjectClient)clientIterator.next();
				ResponseFunction respFunction = new ResponseFunction(client.getClient());
				respFunction.createSOMessage(data, objectEncoding);

				client.getClient().getRespFunctions().add(respFunction);
			}
		}
	}
	
	// get the minimum object encoding used by the clients connected to the shared object
	private int minObjectEncoding()
	{
		int minEncoding = -1;

		// loop through each client
		Iterator iterator = getClients().iterator();
		while (iterator.hasNext())
		{
            SharedObjectClient soClient = (SharedObjectClient)iterator.next();
			int encoding  = soClient.getClient().getObjectEncoding();
			
			if (minEncoding == -1)
				minEncoding = encoding;
			else
			{
				if (encoding < minEncoding)
					minEncoding = encoding;
			}
		}
		
		if (minEncoding == -1)
			minEncoding = 0;

		return minEncoding;
	}

	private byte[] serializeValue(AMFData data, int objectEncoding)
	{
		return serializeValue(data, objectEncoding, null);
	}

	private byte[] serializeValue(AMFData data, int objectEncoding, AMFDataContextSerialize contextSerialize)
	{
		byte[] out = null;
	
		try
		{
			if (contextSerialize == null)
			{
				// create AMFData serialization context
				contextSerialize = AMFData.createContextSerialize(0);
				contextSerialize.setTargetEncoding(objectEncoding);
			}
			
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
	
			if (contextSerialize.getTargetEncoding() > 0)
			{
				if (AMFData.triggerAMF3Switch(data))
				{
					dataOutputStream.write(17);
					contextSerialize.setObjectEncoding(3);
				}
			}
			data.serialize(dataOutputStream, contextSerialize);
	
			// reset our AMF context encoding
			contextSerialize.setObjectEncoding(0);
			
			out = byteArrayOutputStream.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars("", 45 * 17) + e.toString());
		}
		
		return out;
	}

	// client shared object data serialization
	public void sendInternal(String handler, AMFData[] data)
	{
		AMFDataList list = new AMFDataList();
		if (data != null)
		{
			for (int i = 0; i < data.length; i++)
			{
				list.add(data[i]);
			}
		}
		int encoding = minObjectEncoding();
		AMFDataContextSerialize contextSerialize = AMFData.createContextSerialize(0);
		contextSerialize.setTargetEncoding(encoding);
		sendData(handler, serializeValue(list, encoding, contextSerialize), encoding);
	}

	public void sendInternal(IClient client, String messageName, byte[] dataArray)
	{
		sendInternal(client, messageName, dataArray, null);
	}
	
	public void sendInternal(IClient client, String messageName, byte[] dataArray, AMFDataContextDeserialize deserializeContext)
	{
		// send to clients using their object encoding
		int objectEncoding = client.getObjectEncoding();
		broadcast(messageName, dataArray, objectEncoding, deserializeContext);
	}

	// add a shared object slot listener
	public void addSlotListener(ISharedObjectSlotNotify slotNotify)
	{
		synchronized (slotListeners)
		{
			slotListeners.add(slotNotify);
		}
	}

	// remove a shared object slot listener
	public void removeSlotListener(ISharedObjectSlotNotify slotNotify)
	{
		synchronized (slotListeners)
		{
			slotListeners.remove(slotNotify);
		}
	}

	// call a shared object slot listener when the slot is updated
	public void notifySlotSetValue(ISharedObjectSlot slot)
	{
		ArrayList copiedList = null;
		synchronized (slotListeners)
		{
			copiedList = new ArrayList(slotListeners);
		}
		Iterator iterator = copiedList.iterator();
		ISharedObjectSlotNotify iSharedObjectSlotNotify;
		while (iterator.hasNext())
		{
			iSharedObjectSlotNotify = (ISharedObjectSlotNotify)iterator.next();
			iSharedObjectSlotNotify.onSlotSetValue(this, slot);
		}
	}
	
	// call a shared object slot listener when the slot is deleted
	public void notifySlotDelete(ISharedObjectSlot slot)
	{
		ArrayList copiedList = null;
		synchronized (slotListeners)
		{
			copiedList = new ArrayList(slotListeners);
		}
		Iterator iterator = copiedList.iterator();
		ISharedObjectSlotNotify iSharedObjectSlotNotify;
		while (iterator.hasNext())
		{
			iSharedObjectSlotNotify = (ISharedObjectSlotNotify)iterator.next();
			iSharedObjectSlotNotify.onSlotDelete(this, slot);
		}
	}

	// get the shared object storage directory used to store the shared objects data
	public String getStorageDir()
	{
		String ret = null;
		rwLock.readLock().lock();

		try
		{
			ret = storageDir;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars("", 976 / 156) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		return ret;
	}

	// set the shared object storage directory used to store the shared objects data
	public void setStorageDir(String storageDir)
	{
		rwLock.writeLock().lock();

		try
		{
			this.storageDir = storageDir;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(782 / 149, "") + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	// build the storage file path, creating missing parent directories
	private String getStoragePath()
	{
		String path = ""; 

		String soPath = getName().replace("", "");

		String[] parts = soPath.split(FileChunk.toString(-32 - 61, ""));
		if (parts.length > 1)
		{
			String dirname;
			if (storageDir == null)
				dirname = "";
			else
				dirname = storageDir;

			String relname = "";
			for (int i = 0; i < parts.length - 1; i++)
			{
				dirname += File.separatorChar + parts[i];
				relname += File.separatorChar + parts[i];
				if (!isInStorageDir(relname))
					throw new IllegalArgumentException("Shared object name resolves outside of the storage directory: " + getName());
				File fdir = new File(dirname);
				if (!fdir.exists())
				{
					try
					{
						fdir.mkdir();
					}
					catch (Exception e)
					{
					}
				}
			}
		}

		String fileName;
		if (storageDir == null)
		{
			fileName = getName() + "" + FileChunk.toString(78 - 59, "");
			path += fileName;
		}
		else
		{
			fileName = getName() + "" + FileChunk.toString(93 + 12, "");
			path += storageDir + File.separatorChar + fileName;
		}

		if (!isInStorageDir(fileName))
			throw new IllegalArgumentException("Shared object name resolves outside of the storage directory: " + getName());

		return path;
	}

	// check that a path relative to the storage directory stays inside it
	private boolean isInStorageDir(String relativePath)
	{
		try
		{
			File base = new File(storageDir == null || storageDir.length() == 0 ? "." : storageDir).getCanonicalFile();
			File file = new File(base, relativePath).getCanonicalFile();
			for (File f = file; f != null; f = f.getParentFile())
			{
				if (f.equals(base))
					return true;
			}
			return false;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	// save the shared object to an XML file
	public void flush()
	{
		rwLock.readLock().lock();

		try
		{
			if (persistent)
			{
				PrintWriter printWriter = new PrintWriter(getStoragePath());

				printWriter.println(Base64.getChars("", 32 - -37)); 
				printWriter.println(FileChunk.toString(41 - 56, "")); 
				printWriter.println(Base64.getChars("", 57 * 63)); 
				printWriter.println(Base64.getChars("", 1071 / 168) + getName() + Base64.getChars("", 21 * 41)); 
				printWriter.println(FileChunk.toString(86 + 103, "") + version + FileChunk.toString(8 - -57, "")); 
				printWriter.println(Base64.getChars("", 58 + 115)); 

				Iterator iterator = slots.keySet().iterator();

				while (iterator.hasNext())
				{
					printWriter.println(FileChunk.toString(872 / 127, "")); 

					String key = (String)iterator.next();
				
					SharedObjectSlot slot = (SharedObjectSlot)slots.get(key);
					slot.flush(printWriter, Base64.getChars("", 61 - -12));

					printWriter.println(FileChunk.toString(1368 / 240, "")); 
				}

				printWriter.println(FileChunk.toString(1076 / 172, "")); 
				printWriter.println(FileChunk.toString(37 * 29, "")); 
				printWriter.println(FileChunk.toString(45 - 53, "")); 

				printWriter.close();
			}
		}
		catch (Exception e)
		{   
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars("", 59 * 47) + e.toString());
		}
		finally
		{   
			rwLock.readLock().unlock();
		}
	}

	// load the shared object from an XML file
	public void load()
	{
		rwLock.writeLock().lock();

		try
		{
			File file = new File(getStoragePath());
		
			if (file.exists())
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// the storage file never needs a DTD, so external entities are refused
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		        DocumentBuilder documentBuilder = factory.newDocumentBuilder();
		        Document document = documentBuilder.parse(file);

				XPath xPath = XMLUtils.newXPathFactory().newXPath();

				if (document != null)
				{
					Element element = document.getDocumentElement();
					NodeList nodeList = null;

					Base64.getChars("", 9 + 33);

					Node infoNode = XMLUtils.getNodeByTagName(element, Base64.getChars("", 78 - 3));
					Node nameNode = XMLUtils.getNodeByTagName(element, Base64.getChars("", -23 - -10));
					Node tsNode = XMLUtils.getNodeByTagName(element, Base64.getChars("", 27 * 45));

					if (infoNode == null || nameNode == null || tsNode == null)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(-66 - 16, "") + file + Base64.getChars("", 112 + 79));
					}
					else
					{
						XMLUtils.getNodeValue(infoNode);
						String infoName = XMLUtils.getNodeValue(nameNode);
						String infoTimestamp = XMLUtils.getNodeValue(tsNode);

						setName(infoName);
						setVersion(Integer.parseInt(infoTimestamp));

						XPathExpression xPathExpression = xPath.compile(FileChunk.toString(21 - 34, ""));
						nodeList = (NodeList)xPathExpression.evaluate(element, XPathConstants.NODESET);
						if (nodeList != null)
						{
							for (int nodeIndex = 0; nodeIndex < nodeList.getLength(); nodeIndex++)
							{
								SharedObjectSlot slot = SharedObjectSlot.load((Element)nodeList.item(nodeIndex));
								if (slot != null)
									slots.put(slot.getName(), slot);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{   
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.toString(498 / 129, "") + e.toString());
		}
		finally
		{   
			rwLock.writeLock().unlock();
		}
	}

	public void close()
	{

	}

	public void lock()
	{
		rwLock.writeLock().lock();
	}

	public void unlock()
	{
		rwLock.writeLock().unlock();
	}

	// set the shared object's reference to the shared objects cache
	public void setParent(ISharedObjects sharedObjects)
	{
		this.parent =  sharedObjects;

		if (sharedObjects != null)
			clientLock = ((SharedObjects)sharedObjects).getLock();
		else
			clientLock = rwLock;
	}

	public ISharedObjects getParent()
	{
		return parent;
	}

	public static boolean[] getAccess(IClient client, String name)
	{
		boolean[] access = new boolean[2];
		
		String readAccess = client.getSharedObjectReadAccess();
		String writeAccesss = client.getSharedObjectWriteAccess();
		
		// check if all read access allowed
		if (readAccess.equals(""))
			access[READACCESS] = true;
		// check read access patterns
		else if (!readAccess.equals(""))
		{
			access[READACCESS] = false;
			String parts[] = readAccess.split(Base64.getChars("", -13 - -45));
			for (int i = 0; i < parts.length; i++)
			{
				String rule = parts[i].trim();
				if (rule.length() > 0 && name.startsWith(rule))
				{
					access[READACCESS] = true;
					break;
				}
			}
		}
		else
			access[READACCESS] = false;

		// check if all write access allowed
		if (writeAccesss.equals(""))
			access[WRITEACCESS] = true;
		// check write access patterns
		else if (!writeAccesss.equals(""))
		{
			access[WRITEACCESS] = false;
			String parts[] = writeAccesss.split(FileChunk.toString(-26 - 36, ""));
			for (int i = 0; i < parts.length; i++)
			{
				String rule = parts[i].trim();
				if (rule.length() > 0 && name.startsWith(rule))
				{
					access[WRITEACCESS] = true;
					break;
				}
			}
		}
		else
			access[WRITEACCESS] = false;

		return access;
	}
}
