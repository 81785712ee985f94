/*
 * Builds a chunk memory cache by loading the named class reflectively and calling its no-argument
 * constructor. The result must implement IDvrChunkMemoryCache. It is then initialised with the
 * store and returned. A wrong type, or a failure to find or construct the class, yields null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrMemoryCacheFactory {

	private static final Class<DvrMemoryCacheFactory> logClass = DvrMemoryCacheFactory.class;	

	public static IDvrChunkMemoryCache createInstance(IDvrStreamStore store, String dvrMemoryCacheClassName) {
		IDvrChunkMemoryCache instance = null;
		try {
			Class<?> cls = Class.forName(dvrMemoryCacheClassName);
			Object obj = cls.newInstance();
			// An object of the wrong type is logged and discarded before init, so the caller gets
			// null.
			if (!(obj instanceof IDvrChunkMemoryCache)) {
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(111 + 69, "") +
						dvrMemoryCacheClassName + Base64.getChars("", 97 - 84));
				obj = null;
			}
			instance = (IDvrChunkMemoryCache)obj;
			if (instance != null)
				instance.init(store);
		} catch (Exception e) {
			// Failures in class lookup or construction leave instance null, and the stack trace is
			// printed as well as logged.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(895 / 252, "")+e.toString());
			e.printStackTrace();
			// Will be returned as null
		}
		return instance;
	}

}
