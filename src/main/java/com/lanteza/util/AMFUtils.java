/*
 * Converts an array of arbitrary Java values into an array of AMFData, position for position, so
 * mixed Java arguments can be passed where AMF-typed parameters are expected. Each element goes
 * through a fixed chain of type tests: it is wrapped in an AMFDataItem, passed through unchanged
 * if it is already AMF data, or turned into its toString() text. When a conversion throws, that
 * slot gets a placeholder item and the error is logged, so the result keeps the input's length and
 * order.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Date;

public class AMFUtils {

	/**
	 * Returns null for a null or zero-length input rather than an empty array, so callers must
	 * null-check the result.
	 */
	public static AMFData[] convertParams(Object[] params)
	{
		AMFData[] arrParams = null;

		if (params != null && params.length > 0)
		{
			arrParams = new AMFData[params.length];

			Object p = null;

			for(int i=0;i<params.length;i++)
			{
				p = params[i];
				try
				{
					// The order of tests matters: the boxed types come before the general Number
					// test. A Long 5 stays a long item, while a BigDecimal falls through to the
					// Number branch and becomes a double. Float is widened to double, and Short
					// and Byte to int. A null entry becomes an item built with the no-argument
					// constructor. For a ByteBuffer, the whole backing array is used regardless of
					// its position and limit.
					if (p == null)
						arrParams[i] = new AMFDataItem();
					else if (p instanceof Double)
						arrParams[i] = new AMFDataItem(((Double)p).doubleValue());
					else if (p instanceof Float)
						arrParams[i] = new AMFDataItem(((Float)p).doubleValue());
					else if (p instanceof Long)
						arrParams[i] = new AMFDataItem(((Long)p).longValue());
					else if (p instanceof Integer)
						arrParams[i] = new AMFDataItem(((Integer)p).intValue());
					else if (p instanceof Short)
						arrParams[i] = new AMFDataItem(((Short)p).intValue());
					else if (p instanceof Byte)
						arrParams[i] = new AMFDataItem(((Byte)p).intValue());
					else if (p instanceof Number)
						arrParams[i] = new AMFDataItem(((Number)p).doubleValue());
					else if (p instanceof Date)
						arrParams[i] = new AMFDataItem((Date)p);
					else if (p instanceof Boolean)
						arrParams[i] = new AMFDataItem(((Boolean)p).booleanValue());
					else if (p instanceof String)
						arrParams[i] = new AMFDataItem((String)p);
					else if (p instanceof StringBuffer)
						arrParams[i] = new AMFDataItem(((StringBuffer)p).toString());
					else if (p instanceof byte[])
						arrParams[i] = new AMFDataItem((byte[])p);
					else if (p instanceof ByteBuffer)
						arrParams[i] = new AMFDataItem(((ByteBuffer)p).array());
					else if (p instanceof AMFData || p instanceof AMFDataMixedArray || p instanceof AMFDataArray || p instanceof AMFDataItem || p instanceof AMFDataList || p instanceof AMFDataObj)
						arrParams[i] = (AMFData)p;
					else
						arrParams[i] = new AMFDataItem(p.toString());
				}
				catch (Exception e)
				{
					// A failed slot still receives an item, so the returned array has no null
					// gaps; the log line carries the offending value's class name and the
					// exception text.
					arrParams[i] = new AMFDataItem(FileChunk.toString(13*27, ""));
					WMSLoggerFactory.getLogger(AMFUtils.class).error(FileChunk.toString(3*35, "")+p.getClass().getName()+FileChunk.toString(227/36, "")+e.toString());
				}
			}
		}
		return arrParams;
	}		
}
