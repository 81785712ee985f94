/*
 * Static helpers that module classes use to read typed arguments from an incoming AMF request list
 * and to queue replies or status errors on a client. A request holds the method name at index 0
 * and a transaction id at index 1, and call arguments start at PARAM1. Callback lists start their
 * arguments at CALLBACK_PARAM1. Each getParam helper checks the list size first and falls back to
 * null or a default when the index is past the end. The sendResult overloads and the onStatus
 * helpers build a ResponseFunction and add it to the client's response function list.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Date;

public abstract class ModuleBase
{
	/**
	 * Argument indexes for a request: PARAM1 is 3, so the first argument comes after the method
	 * name, the transaction id and index 2, which none of these helpers read.
	 */
	public static final int PARAMMETHODNAME=0;
	public static final int PARAM1=3;
	public static final int PARAM2=4;
	public static final int PARAM3=5;
	public static final int PARAM4=6;
	public static final int PARAM5=7;
	public static final int PARAM6=8;
	public static final int PARAM7=9;
	public static final int PARAM8=10;
	public static final int PARAM9=11;
	public static final int PARAM10=12;

	/**
	 * Argument indexes for callback lists, where arguments begin right after the method name at
	 * index 0.
	 */
	public static final int CALLBACK_PARAM1=1;
	public static final int CALLBACK_PARAM2=2;
	public static final int CALLBACK_PARAM3=3;
	public static final int CALLBACK_PARAM4=4;
	public static final int CALLBACK_PARAM5=5;
	public static final int CALLBACK_PARAM6=6;
	public static final int CALLBACK_PARAM7=7;
	public static final int CALLBACK_PARAM8=8;
	public static final int CALLBACK_PARAM9=9;
	public static final int CALLBACK_PARAM10=10;
	
	public static final String PLAYTRANSITIONSTR_APPEND="";
	public static final String PLAYTRANSITIONSTR_RESET="";
	public static final String PLAYTRANSITIONSTR_STOP="";
	public static final String PLAYTRANSITIONSTR_SWAP="";
	public static final String PLAYTRANSITIONSTR_SWITCH="";
	public static final String PLAYTRANSITIONSTR_UNKNOWN="";
	
	/**
	 * The transition codes are not contiguous, with gaps after 3 and at 11, so compare against the
	 * constants rather than testing ranges.
	 */
	public static final int PLAYTRANSITION_APPEND=0;
	public static final int PLAYTRANSITION_RESET=1;
	public static final int PLAYTRANSITION_APPEND_IMMEDIATE=2;
	public static final int PLAYTRANSITION_RESET_IMMEDIATE=3;
	public static final int PLAYTRANSITION_STOP=10;
	public static final int PLAYTRANSITION_SWAP=12;
	public static final int PLAYTRANSITION_SWITCH=13;
	public static final int PLAYTRANSITION_UNKNOWN=14;
	
	/**
	 * Counts the arguments after the fixed header: a request of size 5 gives 5 - 3 = 2, a request
	 * with no arguments gives 0, and a shorter list gives a negative count.
	 */
	protected static int getParamCount(AMFDataList req){
		int paramCount = req.size() - PARAM1;
		return paramCount;
	}

	/**
	 * Works like getParamCount, but for callback lists whose arguments start at index 1, so a list
	 * of size 4 gives 3.
	 */
	protected static int getCallbackParamCount(AMFDataList req){
		int paramCount = req.size() - CALLBACK_PARAM1;
		return paramCount;
	}

	/**
	 * Returns DATA_TYPE_NULL both when idx is past the end and when the slot holds a Java null, so
	 * callers can't tell a missing argument from an explicit null.
	 */
	protected static int getParamType(AMFDataList req, int idx){
		int type = AMFData.DATA_TYPE_NULL;
		if(req.size()>idx){
			AMFData param = req.get(idx);
			if(param != null)
				type = param.getType();
		}
		return type;
	}

	/**
	 * Returns null for an out-of-range index instead of throwing.
	 */
	protected static AMFData getParam(AMFDataList req, int idx){
		AMFData param = null;
		if(req.size()>idx){
			param = req.get(idx);
		}
		return param;
	}

	/**
	 * The cast throws ClassCastException if the entry is some other AMF type; only a missing index
	 * yields null.
	 */
	protected static AMFDataMixedArray getParamMixedArray(AMFDataList req, int idx){
		AMFDataMixedArray param = null;
		if(req.size()>idx){
			param = (AMFDataMixedArray)req.get(idx);
		}
		return param;
	}

	/**
	 * Follows the same rule as getParamMixedArray: an entry that is not an object throws
	 * ClassCastException, and a missing index gives null.
	 */
	protected static AMFDataObj getParamObj(AMFDataList req, int idx)
	{
		AMFDataObj param = null;
		if(req.size()>idx){
			param = (AMFDataObj)req.get(idx);
		}
		return param;
	}

	protected static String getParamString(AMFDataList req, int idx)
	{
		return getParamString(req, idx,null);
	}

	/**
	 * A string entry yields its value, and an AMF null yields null even when defValue is set; any
	 * other type, or an index past the end, keeps defValue.
	 */
	protected static String getParamString(AMFDataList req, int idx, String defValue)
	{
		String ret = defValue;
		if(req.size()>idx)
		{
			AMFData param = req.get(idx);
			if(param.getType() == AMFData.DATA_TYPE_STRING)
				ret = (String)param.getValue();
			else if(param.getType() == AMFData.DATA_TYPE_NULL)
				ret = null;
		}
		return ret;
	}

	/**
	 * Only a date entry is returned; other types and missing indexes give null.
	 */
	protected static Date getParamDate(AMFDataList req, int idx)
	{
		Date ret = null;
		if(req.size()>idx)
		{
			AMFData param = req.get(idx);
			if(param.getType() == AMFData.DATA_TYPE_DATE)
				ret = (Date)param.getValue();
		}
		return ret;
	}

	protected static int getParamInt(AMFDataList req, int idx)
	{
		return getParamInt(req,idx,0);
	}

	/**
	 * AMF numbers arrive as doubles, so the value is truncated toward zero: 3.9 gives 3 and -3.9
	 * gives -3. Entries that are not numbers keep defValue.
	 */
	protected static int getParamInt(AMFDataList req, int idx, int defValue)
	{
		int ret = defValue;
		if(req.size()>idx)
		{
			AMFData param = req.get(idx);
			if(param.getType() == AMFData.DATA_TYPE_NUMBER)
				ret = ((Double)param.getValue()).intValue();
		}
		return ret;
	}

	protected static double getParamDouble(AMFDataList req, int idx)
	{
		return getParamDouble(req,idx,0.0);
	}

	/**
	 * Only a number entry replaces defValue; a numeric string is not parsed.
	 */
	protected static double getParamDouble(AMFDataList req, int idx, double defValue)
	{
		double ret = defValue;
		if(req.size()>idx)
		{
			AMFData param = req.get(idx);
			if(param.getType() == AMFData.DATA_TYPE_NUMBER)
				ret = (Double)param.getValue();
		}
		return ret;
	}

	protected static long getParamLong(AMFDataList req, int idx)
	{
		return getParamLong(req,idx,0);
	}

	/**
	 * Truncates the same way as getParamInt, but into a long, so 5000000000.7 gives 5000000000
	 * where an int would overflow.
	 */
	protected static long getParamLong(AMFDataList req, int idx, long defValue)
	{
		long ret = defValue;
		if(req.size()>idx)
		{
			AMFData param = req.get(idx);
			if(param.getType() == AMFData.DATA_TYPE_NUMBER)
				ret = ((Double)param.getValue()).longValue();
		}
		return ret;
	}

	protected static boolean getParamBoolean(AMFDataList req, int idx)
	{
		return getParamBoolean(req,idx,false);
	}

	/**
	 * A boolean entry is used as is. A string entry becomes true only when it matches one of two
	 * fixed words, ignoring case, and any other string gives false rather than defValue. Entries
	 * of other types keep defValue.
	 */
	protected static boolean getParamBoolean(AMFDataList req, int idx, boolean defValue)
	{
		boolean ret = defValue;
		if(req.size()>idx)
		{
			AMFData param = req.get(idx);
			if(param.getType() == AMFData.DATA_TYPE_BOOLEAN)
				ret = (Boolean)param.getValue();
			else if(param.getType() == AMFData.DATA_TYPE_STRING)
			{
				String value = (String)param.getValue();
				ret = value.compareToIgnoreCase(Base64.getChars("", 51+49))==0 || value.compareToIgnoreCase(Base64.getChars("", 57*13))==0;
			}
		}
		return ret;
	}
	
	protected static IApplicationInstance getAppInstance(IClient client)
	{
		return client.getAppInstance();
	}
	
	protected static IApplication getApplication(IClient client)
	{
		return client.getAppInstance().getApplication();
	}
	
	/**
	 * True when the transaction id at index 1 is positive, which is the same test sendResult
	 * applies before queuing a reply; the cast assumes index 1 holds a number.
	 */
	protected static boolean isSendResult(AMFDataList req)
	{
		return ((Double)req.get(1).getValue() > 0);
	}
	
	protected static IVHost getVHost(IClient client)
	{
		return client.getAppInstance().getApplication().getVHost();
	}
	
	/**
	 * Replies only when the caller sent a positive transaction id. The response is tagged with
	 * that id and added to the client's response functions. With an id of 0, nothing is queued and
	 * false is returned.
	 */
	protected static boolean sendResult(IClient client,AMFDataList req,String result)
	{
		double txid = (Double)req.get(1).getValue();
		if(txid>0)
		{
			ResponseFunction respFun = new ResponseFunction(client);
			respFun.createDefaultMessage(Base64.getChars("", 20+24), txid); 
			respFun.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(respFun);
			return true;
		}
		return false;
	}
	
	protected static boolean sendResult(IClient client,AMFDataList req,boolean result)
	{
		double txid = (Double)req.get(1).getValue();
		if(txid>0)
		{
			ResponseFunction respFun = new ResponseFunction(client);
			respFun.createDefaultMessage(FileChunk.toString(16+59,""), txid); 
			respFun.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(respFun);
			return true;
		}
		return false;
	}

	/**
	 * Widens the value to double, so 7 is sent as the AMF number 7.0 through the double overload.
	 */
	protected static boolean sendResult(IClient client,AMFDataList req,int result)
	{
		return sendResult(client,req,(double)result);
	}

	protected static boolean sendResult(IClient client,AMFDataList req,double result)
	{
		double txid = (Double)req.get(1).getValue();
		if(txid>0)
		{
			ResponseFunction respFun = new ResponseFunction(client);
			respFun.createDefaultMessage(Base64.getChars("", 125/25), txid); 
			respFun.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(respFun);
			return true;
		}
		return false;
	}
	
	/**
	 * Adds the given AMF value as the body without wrapping it, so objects and arrays keep their
	 * structure.
	 */
	protected static boolean sendResult(IClient client,AMFDataList req, AMFData result)
	{
		double txid = (Double)req.get(1).getValue();
		if(txid>0)
		{
			ResponseFunction respFun = new ResponseFunction(client);
			respFun.createDefaultMessage(FileChunk.toString(16-14,""), txid); 
			respFun.addBody(result);
			client.getRespFunctions().add(respFun);
			return true;
		}
		return false;
	}
	
	/**
	 * Uses the logger for a null context, the same one the catch blocks below use.
	 */
	protected static WMSLogger getLogger()
	{
		return WMSLoggerFactory.getLogger(null);
	}
	
	/**
	 * A source id of 0 or less means the request is not tied to a stream and gives null; otherwise
	 * the stream is looked up in the client's application instance.
	 */
	protected static IMediaStream getStream(IClient client,RequestFunction function)
	{
		int streamId = function.getSrc();
		if(streamId>0)
			return getAppInstance(client).getStreams().getStream(client, streamId);
		return null;
	}
	
	/**
	 * Hands the request to ModuleFunctions.invokePrevious, passing the method name from index 0
	 * and the given module. A missing client, application instance or ModuleFunctions makes the
	 * call a silent no-op.
	 */
	protected static void invokePrevious(Object module,IClient client,RequestFunction function,AMFDataList req)
	{
		if(client != null)
		{
			IApplicationInstance appInstance = client.getAppInstance();
			if(appInstance != null)
			{
				ModuleFunctions moduleFunctions = appInstance.getModFunctions();
				if(moduleFunctions != null)
					moduleFunctions.invokePrevious(req.getString(0), module, client, function, req);
			}
		}
	}

	/**
	 * Instance shortcut that passes this module as the module argument.
	 */
	protected void invokePrevious(IClient client,RequestFunction function,AMFDataList req)
	{
		invokePrevious(this, client, function, req);
	}
	
	/**
	 * Queues a status message with transaction id 0, carrying a fixed entry, the given code, the
	 * given description and the client id. Any failure while building or queuing it is logged and
	 * never thrown to the caller.
	 */
	protected static void sendClientOnStatusError(IClient client,String code, String desc)
	{
		try
		{
			ResponseFunction respFun;
			respFun = null;
			respFun  = new ResponseFunction(client);
			respFun.createDefaultMessage(Base64.getChars("", 113-96), 0.0);
			AMFDataObj statusObj = null;
			statusObj = new AMFDataObj();
			statusObj.put(Base64.getChars("", 53+20), new AMFDataItem(FileChunk.toString(60-57,"")));
			statusObj.put(Base64.getChars("", 95+97), new AMFDataItem(code));
			statusObj.put(Base64.getChars("", 33*57), new AMFDataItem(desc));
			// The client id is stored as a double because AMF numbers are doubles.
			statusObj.put(FileChunk.toString(26-10,""), new AMFDataItem((double)client.getClientId()));
			respFun.addBody(statusObj);
			client.getRespFunctions().add(respFun);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.toString(814/218,"")+e.toString());
		}
	}
	
	/**
	 * Works like sendClientOnStatusError, but builds the message from the stream's response object
	 * and tags it with the stream's source id. The stream must not be null, because its name and
	 * client are read before the try, outside the catch.
	 */
	protected static void sendStreamOnStatusError(IMediaStream stream,String code, String desc)
	{
		String streamName = stream.getName();
		IClient client = stream.getClient();
		try
		{
			ResponseFunction respFun;
			respFun = null;
			respFun  = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			respFun.createDefaultMessage(FileChunk.toString(1391/247,""), 0.0);
			respFun.setSrc(stream.getSrc());			
			AMFDataObj statusObj = null;
			statusObj = new AMFDataObj();
			statusObj.put(Base64.getChars("", 32-28), new AMFDataItem(Base64.getChars("", 60+27)));
			statusObj.put(FileChunk.toString(3*35,""), new AMFDataItem(code));
			statusObj.put(Base64.getChars("", 15*37), new AMFDataItem(desc));
			statusObj.put(Base64.getChars("", 11-25), new AMFDataItem((double)client.getClientId()));
			respFun.addBody(statusObj);
			client.getRespFunctions().add(respFun);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.toString(125-90,"")+e.toString());
		}
	}	
}
