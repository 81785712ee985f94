package com.lanteza.util;

import java.util.Collection;
import java.util.SortedMap;
import java.util.TreeMap;

public class CollectionUtils
{
	
	/**
	 * Similar to com.lanteza.util.CollectionUtils#isEmpty(Collection)  
	 * but you don't need to import the apache library
	 */
	public static boolean isEmpty(Collection<?> col) 
	{
		return (col == null || col.isEmpty());
	}

	public static int size(Collection<?> col)
	{
		return (col == null) ? 0 : col.size();
	}
	
	public static boolean isEmpty(TreeMap<?, ?> map) 
	{
		return (map == null || map.isEmpty());
	}

	public static int size(TreeMap<?, ?> map)
	{
		return (map == null) ? 0 : map.size();
	}
	
	/** 
	 * Like TreeMap.floorKey(K key)
	 */ 
	@SuppressWarnings("unchecked")
	public static<K,V> K floorKey(TreeMap<K,V> map, K key)
	{
		if(map.containsKey(key))
			return key;
		SortedMap<K,V> headMap = map.headMap(key);
		if(!headMap.isEmpty())
			return headMap.lastKey();
		return null;
	} 
	
	/** 
	 * Like TreeMap.get(K key), it returns the value bounded to the greater less or 
	 * equals to the key in the <b>map</b>, while get() returns the value bounded to
	 * the key  
	 */ 
	public static<K,V> V floorValue(TreeMap<K,V> map, K key)
	{
		V value = map.get(key);
		if(value != null)
			return value;
		K floorKey = floorKey(map, key);
		if(floorKey != null)
			return map.get(floorKey);
		return null;
	} 
}
