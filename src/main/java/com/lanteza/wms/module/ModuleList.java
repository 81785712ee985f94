/*
 * Holds module items by name in insertion order, so iteration follows the order in which modules
 * were added; putting an existing name replaces its item but keeps its place.
 */
package com.lanteza.wms.module;

import java.util.LinkedHashMap;
import java.util.Map;

public class ModuleList
{
	private Map<String, ModuleItem> moduleItems = new LinkedHashMap<String, ModuleItem>();

	public ModuleList()
	{
	}

	public boolean exists(String name)
	{
		return moduleItems.containsKey(name);
	}

	public ModuleItem getModuleItem(String name)
	{
		return moduleItems.get(name);
	}

	public Map<String, ModuleItem> getModuleItems()
	{
		return moduleItems;
	}

	public void put(String name, ModuleItem moduleItem)
	{
		moduleItems.put(name, moduleItem);
	}
}
