/*
 * Keeps tests by name behind a synchronized put; a second put under the same name replaces the
 * first.
 */
package com.lanteza.wms.performance;

import java.util.HashMap;
import java.util.Map;

public class PerformanceTestList
{
	private Map<String, PerformanceTest> tests = new HashMap<String, PerformanceTest>();

	public PerformanceTestList()
	{
	}

	public synchronized void put(String name, PerformanceTest test)
	{
		tests.put(name, test);
	}
}
