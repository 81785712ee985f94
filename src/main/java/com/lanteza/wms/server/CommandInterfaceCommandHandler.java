/*
 * Keeps an ordered list of commands under each name and, for a given request, picks the first
 * command in that list whose canHandle accepts it. Commands are registered either as instances or
 * by class name, which is instantiated through its no-argument constructor. One lock guards the
 * map and every list, and readers get copies so they can iterate after the lock is released.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandHandler
{
	/**
	 * The order within each list is the lookup priority used by getCommand.
	 */
	private Map<String, List<ICommandInterfaceCommand>> commandMap = new HashMap<String, List<ICommandInterfaceCommand>>();
	private Object lock = new Object();
	
	public void addCommand(String name, String className)
	{
		// An index of -1 always falls through to appending at the end of the list.
		this.addCommand(name, className, -1);
	}
	
	public void addCommand(String name, ICommandInterfaceCommand cmd)
	{
		addCommand(name, cmd, -1);
	}
	
	/**
	 * If the class fails to load or instantiate, the failure is logged and nothing is registered
	 * under the name.
	 */
	public void addCommand(String name, String className, int index)
	{
		ICommandInterfaceCommand cmd = null;
		
		try
		{
			Class<?> cmdClass = Class.forName(className);
			if (cmdClass==null)
				WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(FileChunk.toString(1119 / 238, "")+className);
			else
			{
				cmd = (ICommandInterfaceCommand) cmdClass.newInstance();
				if (cmd==null)
					WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(Base64.getChars("", 1 - 44)+className);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).error(FileChunk.toString(9 - -24, "")+e.toString());
		}		
		
		if (cmd!=null)
			addCommand(name, cmd, index);
	}
		
	public void addCommand(String name, ICommandInterfaceCommand cmd, int index)
	{
		synchronized(this.lock)
		{
			List<ICommandInterfaceCommand> plist = commandMap.get(name);
			if (plist==null)
			{
				plist = new ArrayList<ICommandInterfaceCommand>();
				commandMap.put(name, plist);
			}

			// Any out-of-range or negative index appends instead, e.g. index 5 on a three-element
			// list makes the command fourth.
			if (index>=0 && index<plist.size())
				plist.add(index, cmd);
			else
				plist.add(cmd);	
		}
	}
	
	public Set<String> getCommandNames()
	{
		Set<String> names = new HashSet<String>();
		synchronized(this.lock)
		{
			names.addAll(this.commandMap.keySet());
		}
		return names;
	}
	
	public List<ICommandInterfaceCommand> getCommands(String name)
	{
		List<ICommandInterfaceCommand> plist = new ArrayList<ICommandInterfaceCommand>();
		synchronized(this.lock)
		{
			List<ICommandInterfaceCommand> pl = commandMap.get(name);
			if (pl!=null)
				plist.addAll(pl);
		}
		return plist;
	}
	
	/**
	 * Walks the list in order and returns the first command whose canHandle is true, treating an
	 * exception from canHandle as false. Null means the name is absent or no command accepted the
	 * request. canHandle runs while the lock is held, so registrations wait for it.
	 */
	public ICommandInterfaceCommand getCommand(String name, CommandInterfaceRequestMessage message)
	{
		ICommandInterfaceCommand icmd = null;
		synchronized(this.lock)
		{
			List<ICommandInterfaceCommand> plist = this.commandMap.get(name);
			if (plist!=null)
			{
				boolean b = false;
				for (Iterator<ICommandInterfaceCommand> it = plist.iterator();it.hasNext();)
				{
					ICommandInterfaceCommand cmd = (ICommandInterfaceCommand) it.next();
					b = false;
					try {
						b = cmd.canHandle(message);
					}
					catch(Exception e)
					{}
					if (b)
					{
						icmd = cmd;
						break;
					}
				}
			}
		}
		return icmd;
	}
}
