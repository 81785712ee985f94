/*
 * Wraps a reflected Method together with the receiver it is called on and a name used only in log
 * messages. Each invoke overload matches one callback shape: HTTP streamer sessions, application
 * instances, packetizers, client requests, or a single object. Each overload packs its parameters
 * into an Object array in declaration order and hands it to Method.invoke, so the target's
 * parameter list must match that order and count. No overload returns a value or rethrows.
 * Failures are caught, unwrapped to the underlying cause, logged with the innermost stack frame
 * and the function name, and then printed as a stack trace, so callers only learn of an error from
 * the logs.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.lang.reflect.Method;

public class ModuleFunction
{
	Class<?> targetClass = null;
	/**
	 * The reflected method that every invoke overload calls. Its parameter types must accept the
	 * argument arrays that the overloads build, or Method.invoke throws IllegalArgumentException,
	 * which is then logged like any other failure.
	 */
	Method targetMethod = null;
	/**
	 * Label that is concatenated into each error log line to identify which function failed.
	 */
	String functionName = null;
	/**
	 * Receiver used by every overload except the one that takes an explicit obj. For a static
	 * targetMethod, reflection ignores the receiver, so null is accepted there.
	 */
	Object targetObject = null;
	
	/**
	 * References are stored as given, with no checks. A null targetMethod only surfaces later, as
	 * a NullPointerException that invoke catches and logs.
	 */
	public ModuleFunction(Class<?> targetClass, Method targetMethod, String functionName, Object obj)
	{
		this.targetClass = targetClass;
		this.targetMethod = targetMethod;
		this.functionName = functionName;
		this.targetObject = obj;
	}
	
    public void invoke(HTTPStreamerSessionCupertino session, IHTTPRequest req, IHTTPResponse resp)
    {
		try
		{
			// Argument order is session, request, response. The target method must declare its
			// parameters in exactly this order.
			Object args[] = new Object[3];
			args[0] = session;
			args[1] = req;
			args[2] = resp;	

			// Method.invoke wraps anything the target throws in an InvocationTargetException,
			// which is why the catch block unwraps the cause before logging.
			targetMethod.invoke(targetObject,args);
		}
		catch (Exception e)
		{
			Throwable t = e;
			// When the target itself threw, getCause is the real exception. When the reflective
			// call failed first, for example an IllegalArgumentException from a signature
			// mismatch, the cause is normally null and e itself is reported.
			if (e.getCause() != null)
				t = e.getCause();
			
			// Fallback location text, kept only when the throwable carries no stack frames, as
			// happens when the JVM omits stack traces.
			String mFile = Base64.getChars("!;=97.4", -4 - 40);
			StackTraceElement []elements = t.getStackTrace();
			if (elements != null && elements.length > 0)
				mFile = elements[0].getClassName()+"."+elements[0].getMethodName()+"("+elements[0].getFileName()+":"+elements[0].getLineNumber()+")";
			
			// Logs at error level a single line joining a prefix, functionName, a separator,
			// t.toString() (class and message), another separator, and the location computed
			// above.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.toString(19 * 55, "|xawr\u007f3") + functionName + FileChunk.toString(-31 - -24, "p`{")+t.toString()+Base64.getChars("<'", 1289 / 209)+mFile);
			// The full trace also goes to standard error. Afterwards the method returns normally,
			// so the caller continues as if the call had succeeded.
			t.printStackTrace();
		}
	}

    /**
     * Same shape as the three-argument Cupertino overload, with the byte array appended as a
     * fourth argument.
     */
    public void invoke(HTTPStreamerSessionCupertino session, IHTTPRequest req, IHTTPResponse resp, byte[] data)
    {
		try
		{
			Object args[] = new Object[4];
			args[0] = session;
			args[1] = req;
			args[2] = resp;
			// The array reference itself is passed, so the target sees and may modify the caller's
			// buffer.
			args[3] = data;

			targetMethod.invoke(targetObject,args);
		}
		catch (Exception e)
		{
			Throwable t = e;
			if (e.getCause() != null)
				t = e.getCause();
			
			String mFile = Base64.getChars("d|xzzay", 27 * 35);
			StackTraceElement []elements = t.getStackTrace();
			if (elements != null && elements.length > 0)
				mFile = elements[0].getClassName()+"."+elements[0].getMethodName()+"("+elements[0].getFileName()+":"+elements[0].getLineNumber()+")";
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.getChars("\"\";!$5y", 25 * 3) + functionName + FileChunk.toString(-29 - -39, "#1,")+t.toString()+FileChunk.toString(585 / 104, "?&")+mFile);
			t.printStackTrace();
		}
	}

    /**
     * San Jose session variant of the session, request, response call. The argument order and
     * error handling are unchanged.
     */
    public void invoke(HTTPStreamerSessionSanJose session, IHTTPRequest req,IHTTPResponse resp)
    {
		try
		{
			Object args[] = new Object[3];
			args[0] = session;
			args[1] = req;
			args[2] = resp;	

			targetMethod.invoke(targetObject,args);
		}
		catch (Exception e)
		{
			Throwable t = e;
			if (e.getCause() != null)
				t = e.getCause();

			String mFile = FileChunk.toString(39 * 31, "ltprriq");
			StackTraceElement []elements = t.getStackTrace();
			if (elements != null && elements.length > 0)
				mFile = elements[0].getClassName()+"."+elements[0].getMethodName()+"("+elements[0].getFileName()+":"+elements[0].getLineNumber()+")";
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.getChars("8<%;>3\u007f", 25 - 40) + functionName + Base64.getChars("-?&", 798 / 190)+t.toString()+Base64.getChars("7.", 63 * 19)+mFile);
			t.printStackTrace();
		}
	}

    /**
     * Two-argument Cupertino variant: the session followed by the playlist bytes, passed as given.
     */
    public void invoke(HTTPStreamerSessionCupertino session, byte[] playlistJson)
    {
		try
		{
			Object args[] = new Object[2];
			args[0] = session;
			args[1] = playlistJson;	

			targetMethod.invoke(targetObject,args);
		}
		catch (Exception e)
		{
			Throwable t = e;
			if (e.getCause() != null)
				t = e.getCause();
			
			String mFile = FileChunk.toString(7 * 53, "&:>88/7");
			StackTraceElement []elements = t.getStackTrace();
			if (elements != null && elements.length > 0)
				mFile = elements[0].getClassName()+"."+elements[0].getMethodName()+"("+elements[0].getFileName()+":"+elements[0].getLineNumber()+")";
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.toString(34 - 14, "}{`xs|2") + functionName + Base64.getChars("/=(", 860 / 130)+t.toString()+FileChunk.toString(9 * 51, "ql")+mFile);
			t.printStackTrace();
		}
	}

    /**
     * Same two-argument shape as the Cupertino playlist overload, but for a San Jose session.
     */
    public void invoke(HTTPStreamerSessionSanJose session, byte[] playlistJson)
    {
		try
		{
			Object args[] = new Object[2];
			args[0] = session;
			args[1] = playlistJson;	

			targetMethod.invoke(targetObject,args);
		}
		catch (Exception e)
		{
			Throwable t = e;
			if (e.getCause() != null)
				t = e.getCause();
			
			String mFile = Base64.getChars("tlhjjqi", 25 * 41);
			StackTraceElement []elements = t.getStackTrace();
			if (elements != null && elements.length > 0)
				mFile = elements[0].getClassName()+"."+elements[0].getMethodName()+"("+elements[0].getFileName()+":"+elements[0].getLineNumber()+")";
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.getChars("&>'=81}", 15 * 33) + functionName + FileChunk.toString(24 - -9, "(8#")+t.toString()+Base64.getChars("'>", 9 + 20)+mFile);
			t.printStackTrace();
		}
    }

    /**
     * Arguments are the application instance, the profile string and the byte array, in that
     * order.
     */
    public void invoke(IApplicationInstance appInstance, String profile, byte[] amfByteList)
    {
		try
		{
			Object args[] = new Object[3];
			args[0] = appInstance;
			args[1] = profile;
			args[2] = amfByteList;

			targetMethod.invoke(targetObject,args);
		}
		catch (Exception e)
		{
			Throwable t = e;
			if (e.getCause() != null)
				t = e.getCause();
			
			String mFile = Base64.getChars("vjnhh\u007fg", 632 / 200);
			StackTraceElement []elements = t.getStackTrace();
			if (elements != null && elements.length > 0)
				mFile = elements[0].getClassName()+"."+elements[0].getMethodName()+"("+elements[0].getFileName()+":"+elements[0].getLineNumber()+")";
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.toString(51 * 49, "**3),-a") + functionName + Base64.getChars("xhs", 33 * 49)+t.toString()+Base64.getChars("{b", -8 - 23)+mFile);
			t.printStackTrace();
		}
    }
	
    /**
     * Packetizer-level callback. Unlike the overload below, it carries no HTTP session, only the
     * packetizer and an extension string.
     */
    public void invoke(ILiveStreamPacketizer liveStreamPacketizer, String ext, CupertinoEncInfo encInfo, long sequenceNumber, int id3TagSize)
    {
		try
		{
			Object args[] = new Object[5];
			args[0] = liveStreamPacketizer;
			args[1] = ext;
			args[2] = encInfo;
			// sequenceNumber and id3TagSize are autoboxed to Long and Integer here. Method.invoke
			// unboxes them, so the target must declare long (or a wider type) and int (or a wider
			// type) at these positions, otherwise the call is rejected as a narrowing conversion.
			args[3] = sequenceNumber;
			args[4] = id3TagSize;
			
			targetMethod.invoke(targetObject,args);
		}
		catch (Exception e)
		{
			Throwable t = e;
			if (e.getCause() != null)
				t = e.getCause();
			
			String mFile = Base64.getChars("qkmig~d", 117 + 15);
			StackTraceElement []elements = t.getStackTrace();
			if (elements != null && elements.length > 0)
				mFile = elements[0].getClassName()+"."+elements[0].getMethodName()+"("+elements[0].getFileName()+":"+elements[0].getLineNumber()+")";
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.toString(47 * 5, "\"\";!$5y") + functionName + FileChunk.toString(7 * 43, "$4/")+t.toString()+Base64.getChars("ql", 61 * 39)+mFile);
			t.printStackTrace();
		}
    }
    
    /**
     * Session-level counterpart of the packetizer overload, with the same encryption info,
     * sequence number and ID3 size arguments in positions three to five.
     */
    public void invoke(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex streamIndex, CupertinoEncInfo encInfo, long sequenceNumber, int id3TagSize)
    {
		try
		{
			Object args[] = new Object[5];
			args[0] = httpSession;
			args[1] = streamIndex;
			args[2] = encInfo;
			args[3] = sequenceNumber;
			args[4] = id3TagSize;
			
			targetMethod.invoke(targetObject,args);
		}
		catch (Exception e)
		{
			Throwable t = e;
			if (e.getCause() != null)
				t = e.getCause();
			
			String mFile = FileChunk.toString(92 + 106, "3)#'%<\"");
			StackTraceElement []elements = t.getStackTrace();
			if (elements != null && elements.length > 0)
				mFile = elements[0].getClassName()+"."+elements[0].getMethodName()+"("+elements[0].getFileName()+":"+elements[0].getLineNumber()+")";
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.toString(61 * 21, "hluknc/") + functionName + Base64.getChars(".2)", 124 - 85)+t.toString()+FileChunk.toString(16 + 36, ".5")+mFile);
			t.printStackTrace();
		}
    }
    
	/**
	 * Smooth streaming session callback that passes the PlayReady key info object as the second
	 * argument.
	 */
	public void invoke(HTTPStreamerSessionSmoothStreamer session, PlayReadyKeyInfo playReadyKeyInfo)
    {
		try
		{
			Object args[] = new Object[2];
			args[0] = session;
			args[1] = playReadyKeyInfo;

			targetMethod.invoke(targetObject,args);
		}
		catch (Exception e)
		{
			Throwable t = e;
			if (e.getCause() != null)
				t = e.getCause();
			
			String mFile = Base64.getChars("%?9=;\"8", 34 - -46);
			StackTraceElement []elements = t.getStackTrace();
			if (elements != null && elements.length > 0)
				mFile = elements[0].getClassName()+"."+elements[0].getMethodName()+"("+elements[0].getFileName()+":"+elements[0].getLineNumber()+")";
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.toString(-55 - 62, "bb{adu9") + functionName + Base64.getChars("\u007fmx", 56 + 30)+t.toString()+FileChunk.toString(123 - 1, "`{")+mFile);
			t.printStackTrace();
		}
    }
	/**
	 * Application-level PlayReady callback: the instance, a path string and the key info, in that
	 * order.
	 */
	public void invoke(IApplicationInstance appInstance, String path, PlayReadyKeyInfo playReadyKeyInfo)
    {
		try
		{
			Object args[] = new Object[3];
			args[0] = appInstance;
			args[1] = path;
			args[2] = playReadyKeyInfo;

			targetMethod.invoke(targetObject,args);
		}
		catch (Exception e)
		{
			Throwable t = e;
			if (e.getCause() != null)
				t = e.getCause();
			
			String mFile = FileChunk.toString(562 / 95, "phlff}e");
			StackTraceElement []elements = t.getStackTrace();
			if (elements != null && elements.length > 0)
				mFile = elements[0].getClassName()+"."+elements[0].getMethodName()+"("+elements[0].getFileName()+":"+elements[0].getLineNumber()+")";
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.getChars("mkphcl\"", 844 / 211) + functionName + Base64.getChars("0 ;", 49 * 9)+t.toString()+FileChunk.toString(14 - -17, "% ")+mFile);
			t.printStackTrace();
		}
    }

	// Invokes the method on the given object instead of the stored target
	public void invoke(IClient client, RequestFunction function, AMFDataList params, Object obj)
	{
		try
		{
			Object args[] = new Object[3];		
			args[0] = client;
			args[1] = function;
			args[2] = params;

			// The receiver comes from the caller, not from targetObject. A null obj with a
			// non-static targetMethod gives a NullPointerException, which is logged like any other
			// failure.
			targetMethod.invoke(obj,args);
		}
		catch(Exception e)
		{
			Throwable t = e;
			if (e.getCause() != null)
				t = e.getCause();
			
			String mFile = FileChunk.toString(24 + 12, "qkmig~d");
			StackTraceElement []elements = t.getStackTrace();
			if (elements != null && elements.length > 0)
				mFile = elements[0].getClassName()+"."+elements[0].getMethodName()+"("+elements[0].getFileName()+":"+elements[0].getLineNumber()+")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.getChars("ptmsv{7", -55 - 48) + functionName + Base64.getChars(",<'", 319 / 54)+t.toString()+Base64.getChars("+2", 75 + 102)+mFile);
			t.printStackTrace();
		}
	}
	
	/**
	 * Same client, function, params argument layout as the previous overload, but called on the
	 * stored targetObject.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList params)
    {
		try
		{
			Object args[] = new Object[3];		
			args[0] = client;
			args[1] = function;
			args[2] = params;

			targetMethod.invoke(targetObject,args);
		}
		catch(Exception e)
		{
			Throwable t = e;
			if (e.getCause() != null)
				t = e.getCause();
			
			String mFile = FileChunk.toString(114 + 52, "sicge|b");
			StackTraceElement []elements = t.getStackTrace();
			if (elements != null && elements.length > 0)
				mFile = elements[0].getClassName()+"."+elements[0].getMethodName()+"("+elements[0].getFileName()+":"+elements[0].getLineNumber()+")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.toString(117 - 33, "=; 83<r") + functionName + Base64.getChars(",<'", 365 / 67)+t.toString()+FileChunk.toString(-31 - -14, "up")+mFile);
			t.printStackTrace();
		}
    }

	public void invoke(String action, IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			// The action string comes first, ahead of the client, function and params triple used
			// by the neighbouring overloads.
			Object args[] = new Object[4];
			args[0] = action;
			args[1] = client;
			args[2] = function;
			args[3] = params;

			targetMethod.invoke(targetObject,args);
		}
		catch(Exception e)
		{
			Throwable t = e;
			if (e.getCause() != null)
				t = e.getCause();
			
			String mFile = Base64.getChars("<$ \"\"9!", -7 - 16);
			StackTraceElement []elements = t.getStackTrace();
			if (elements != null && elements.length > 0)
				mFile = elements[0].getClassName()+"."+elements[0].getMethodName()+"("+elements[0].getFileName()+":"+elements[0].getLineNumber()+")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.getChars(")/4,/ n", 104 - 8) + functionName + Base64.getChars("3!<", 114 - 88)+t.toString()+FileChunk.toString(57 * 19, "!<")+mFile);
			t.printStackTrace();
		}
	}
	
	public void invoke(Object obj)
    {
       	try
       	{
			// Wrapping obj in a one-element array keeps it a single argument even when obj is
			// itself an Object[], which Method.invoke would otherwise take as the whole argument
			// list.
			Object args[] = new Object[1];	
			args[0] = obj;

			targetMethod.invoke(targetObject,args);
       	}
		catch (Exception e)
		{
			Throwable t = e;
			if (e.getCause() != null)
				t = e.getCause();
			
			// As in every overload, this text is replaced whenever the throwable has at least one
			// stack frame.
			String mFile = Base64.getChars("5/)-+2(", 49 - -15);
			StackTraceElement []elements = t.getStackTrace();
			if (elements != null && elements.length > 0)
				mFile = elements[0].getClassName()+"."+elements[0].getMethodName()+"("+elements[0].getFileName()+":"+elements[0].getLineNumber()+")";
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.getChars("jjsilm!", 547 / 146) + functionName + FileChunk.toString(79 + 88, ".2)")+t.toString()+Base64.getChars("% ", 41 * 7)+mFile);
			t.printStackTrace();
		}
    }
}
