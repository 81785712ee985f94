/*
 * Keeps a name-to-shared-object registry guarded by a read-write lock, plus a listener list that
 * is told when objects are created, destroyed, connected or disconnected. Lookups take the read
 * lock and changes take the write lock. Bulk operations copy the values under the read lock and
 * then call each object with no lock held. put links the object to this registry and fires the
 * create notice after releasing the lock, and remove fires the destroy notice only when an entry
 * was actually removed. For persistent registries, load walks the storage directory and registers
 * one object per matching file whose name is not yet present.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFileProcess;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SharedObjects implements ISharedObjects
{
	/**
	 * Raw map from object name to ISharedObject, read and written only while holding lock.
	 */
	private Map objects = new HashMap();
	private boolean persistent = false;
	private List listeners = new ArrayList();
	private String storageDir = null;
	/**
	 * Exposed through getLock so callers can hold it across several calls; it is reentrant, so the
	 * methods here can still take it again.
	 */
	private WMSReadWriteLock lock = new WMSReentrantReadWriteLock();
	
	public SharedObjects()
	{
	}

	public SharedObjects(boolean isPersistent)
	{
		this.persistent = isPersistent;
	}
	
	public WMSReadWriteLock getLock()
	{
		return lock;
	}
	
	/**
	 * Returns 0 if reading the map throws, since the failure is only logged.
	 */
	public int size()
    {
		int ret = 0;
		lock.readLock().lock();
		try
		{
			ret = objects.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.toString(3, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return ret;
    }
	
	public ISharedObject get(String objectName)
	{
		ISharedObject ret = null;
		lock.readLock().lock();
		try
		{
			ret = (ISharedObject)objects.get(objectName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.toString(19, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * The check and the insert happen under one write lock, so two callers cannot both create the
	 * same name; unlike put, no create notice is sent to listeners.
	 */
	public ISharedObject getOrCreate(String objectName)
	{
		ISharedObject ret = null;
		lock.writeLock().lock();
		try
		{
			ret = (ISharedObject)objects.get(objectName);
			if (ret == null)
			{
				ret = new SharedObject(objectName, persistent, storageDir);
				objects.put(objectName, ret);
				((SharedObject)ret).setParent(this);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.toString(177, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return ret;
	}

	
	public List<String> getObjectNames()
	{
		List<String> ret = new ArrayList<String>();
		lock.readLock().lock();
		try
		{
			ret.addAll(objects.keySet());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.toString(99, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Replaces any existing entry with the same name without a destroy notice for the old object;
	 * parent and listeners are handled after the lock is released.
	 */
	public void put(String objectName, ISharedObject sharedObject)
	{
		lock.writeLock().lock();
		try
		{
			objects.put(objectName, sharedObject);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.getChars("", 3) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		((SharedObject)sharedObject).setParent(this);
		
		notifySharedObjectCreate(sharedObject);
	}

	/**
	 * Returns the removed object, or null when the name was absent, and sends no notice, leaving
	 * that to remove.
	 */
	public ISharedObject removeInternal(String objectName)
	{		
		ISharedObject ret = null;
		lock.writeLock().lock();
		try
		{
			ret = (ISharedObject)objects.get(objectName);
			objects.remove(objectName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.toString(2, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return ret;
	}
	
	public void remove(String objectName)
	{
		ISharedObject sharedObject = removeInternal(objectName);
		if (sharedObject != null)
			notifySharedObjectDestroy(sharedObject);
	}

	public boolean exists(String objectName)
	{
		boolean ret = false;
		lock.readLock().lock();
		try
		{
			ret = objects.containsKey(objectName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.toString(118, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * containsValue scans every entry, so this costs time in proportion to the number of objects.
	 */
	public boolean exists(ISharedObject sharedObject)
	{
		boolean ret = false;
		lock.readLock().lock();
		try
		{
			ret = objects.containsValue(sharedObject);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.getChars("", 1175) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	public boolean isPersistent()
	{
		return persistent;
	}
	
	public void setPersistent(boolean persistent)
	{
		this.persistent = persistent;
	}
	
	/**
	 * Copying the values lets the bulk methods below call into each object without holding the
	 * read lock, so objects can change the registry during those calls.
	 */
	private final List<ISharedObject> snapshotObjects()
	{
		List<ISharedObject> objectSnapshot = new ArrayList<ISharedObject>();		
		lock.readLock().lock();
		try
		{
			objectSnapshot.addAll(objects.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.toString(72, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return(objectSnapshot);		
	}
	
	public void removeClient(IClient client)
	{
		for(ISharedObject so : snapshotObjects())
		{
			so.removeClient(client);
		}
	}

	public void flush()
	{
		for(ISharedObject so : snapshotObjects())
		{
			so.flush();
		}
	}
	
	/**
	 * The cast assumes every registered value is a SharedObject; any other ISharedObject would
	 * fail when the loop reaches it.
	 */
	public void getClientUpdates(IClient client)
	{
		for(SharedObject so : (List<SharedObject>)(List)snapshotObjects())
		{
			so.getClientUpdates(client);
		}
	}	
	
	public void disconnect(IClient client)
	{
		for(ISharedObject so : snapshotObjects())
		{
			so.disconnect(client);
		}
	}
	
	/**
	 * The listener list is guarded by its own monitor, separate from lock.
	 */
	public void addSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}	
	
	public void removeSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}	

	
	/**
	 * Listeners are copied under the monitor and called outside it, so a listener may add or
	 * remove listeners during its callback.
	 */
	public void notifySharedObjectCreate(ISharedObject sharedObject)
	{
		ArrayList<ISharedObjectNotify> temp = null;
		synchronized(listeners)
		{
			temp = new ArrayList<ISharedObjectNotify>(listeners);
		}
		for(ISharedObjectNotify listener : temp)
		{
			listener.onSharedObjectCreate(sharedObject);
		}		
	}
	
	public void notifySharedObjectDestroy(ISharedObject sharedObject)
	{
		ArrayList<ISharedObjectNotify> temp = null;
		synchronized(listeners)
		{
			temp = new ArrayList<ISharedObjectNotify>(listeners);
		}
		for(ISharedObjectNotify listener : temp)
		{
			listener.onSharedObjectDestroy(sharedObject);
		}		
	}
	
	public void notifySharedObjectConnect(ISharedObject so, IClient client)
	{
		ArrayList<ISharedObjectNotify> temp = null;
		synchronized(listeners)
		{
			temp = new ArrayList<ISharedObjectNotify>(listeners);
		}
		for(ISharedObjectNotify listener : temp)
		{
			listener.onSharedObjectConnect(so, client);
		}		
	}
	
	public void notifySharedObjectDisconnect(ISharedObject so, IClient client)
	{
		ArrayList<ISharedObjectNotify> temp = null;
		synchronized(listeners)
		{
			temp = new ArrayList<ISharedObjectNotify>(listeners);
		}
		for(ISharedObjectNotify listener : temp)
		{
			listener.onSharedObjectDisconnect(so, client);
		}		
	}

	public String getStorageDir()
	{
		return storageDir;
	}

	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}

	/**
	 * Non-persistent registries return at once; a persistent one needs storageDir set, because a
	 * null path makes new File throw.
	 */
	public void load()
	{
		if (!persistent)
			return;
		
		FileProcessor p = new FileProcessor(this);

		FileUtils.traverseDirectory(new File(storageDir), p);
	}
	
	/**
	 * Callback for the directory walk that turns each matching file into a registered shared
	 * object.
	 */
	class FileProcessor implements IFileProcess
	{
		SharedObjects owner = null;

		String basePath = "";
		int basePathLength = 0;

		
		public FileProcessor(SharedObjects owner)
		{
			this.owner = owner;
			// File.getPath normalizes the base path, so its length matches the prefix of each file
			// path found under it.
			basePath = new File(this.owner.getStorageDir()).getPath();
			basePathLength = basePath.length();
		}

		public void onFile(File file)
		{
			if (file.isFile())
			{
				String filePath = file.getPath();
				if (filePath.endsWith(FileChunk.toString(-35, "")))
				{
					try
					{
						// Strips the base path and the separator after it; for example, base /so
						// and file /so/room/chat with a four-character ending becomes room/chat
						// with that ending, and the next line drops the last four characters to
						// give room/chat.
						String newFilePath = filePath.substring(basePathLength+1).replace("", "");
						String name = newFilePath.substring(0, newFilePath.length()-4);
						
						// Names already in the registry are skipped, so an object already in
						// memory is not replaced by one built from its file.
						if (!owner.exists(name))
						{
							try {
								
								// The SharedObject constructor gets the storage directory; put
								// then links it to this registry and notifies create listeners.
								SharedObject sharedObject = new SharedObject(name, owner.persistent, owner.getStorageDir());
								owner.put(name, sharedObject);
								((SharedObject)sharedObject).setParent(owner);
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars("", 3) + e.toString());
							}
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars("", 177) + e.toString());
					}
				}
			}
		}
	}
}
