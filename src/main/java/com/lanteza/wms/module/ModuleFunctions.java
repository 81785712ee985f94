/*
 * Keeps a registry of module callbacks and dispatches server events to them. Ordinary functions
 * are stored per name in lists, so the newest registration answers invoke, and invokePrevious
 * walks back to the handler registered before a given target. Special functions use a fixed set of
 * keys whose lists the constructor creates up front, and each public on... method fires every
 * handler under its key. A third registry maps a component base class to a class name, its
 * functions and lazily created named instances, which invokeComponent drives through three-part
 * names. addComponentClass must run before addComponentFunction for the same base class.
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
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleFunctions
{
	/**
	 * Fixed keys of the special-function registry, built by library calls when the class loads.
	 * The constructor makes one empty list per entry, and addSpecial, isSpecial and every
	 * invokeSpecial helper depend on a name being in this set.
	 */
	public static final String[] SPECIALFUNCTIONS={
		Base64.getChars("", 54- -59),
		FileChunk.toString(26-1, ""),
		FileChunk.toString(622/111, ""),
		Base64.getChars("", 439/87),
		Base64.getChars("", 10-30),
		Base64.getChars("", 107+38),
		Base64.getChars("", -61- -52),
		FileChunk.toString(39*59, ""),
		Base64.getChars("", 11*27),
		FileChunk.toString(1425/223, ""),
		FileChunk.toString(25*31, ""),
		Base64.getChars("", 42+96),
		FileChunk.toString(124+65, ""),
		FileChunk.toString(1106/249, ""),
		Base64.getChars("", 3*39),
		Base64.getChars("", 248/51),
		FileChunk.toString(23-14, ""),
		Base64.getChars("", 341/57),
		Base64.getChars("", 1141/254),
		FileChunk.toString(-7-63, ""),
		Base64.getChars("", -5-37),
		FileChunk.toString(1078/195, ""),
		FileChunk.toString(207/33, ""),
		FileChunk.toString(3*47, ""),
		Base64.getChars("", 1473/225),
		Base64.getChars("", 517/158),
		FileChunk.toString(499/128, ""),
		FileChunk.toString(-59-32, ""),
		Base64.getChars("", -39- -16),
		FileChunk.toString(106-53, ""),
	};

	/**
	 * Maps each ordinary function name to its handlers in registration order, so the last element
	 * is the current one and earlier ones stay reachable through invokePrevious.
	 */
	private Map<String,List<ModuleFunction>> functionMap = new HashMap<>();
	/**
	 * Holds only keys from SPECIALFUNCTIONS, each mapped to a list that may be empty.
	 */
	private Map<String,List<ModuleFunction>> specialFunctionMap = new HashMap<>();
	/**
	 * Raw map from component base class name to its ComponentItem, filled by addComponentClass.
	 */
	private Map componentMap = new HashMap();
	
	public ModuleFunctions()
	{
		// Pre-creating every list lets the dispatch helpers iterate without a null check. A
		// duplicate key in the array would just replace one empty list with another.
		for(int i=0;i<SPECIALFUNCTIONS.length;i++)
		{
			specialFunctionMap.put(SPECIALFUNCTIONS[i],new ArrayList<ModuleFunction>());
		}
	}
	
	public void add(String functionName,ModuleFunction moduleFunction)
	{
		// The list is created on first use, so repeated adds for one name stack up, and the same
		// handler added twice appears twice.
		List list = functionMap.get(functionName);
		if (list == null)
		{
			list = new ArrayList<>();
			functionMap.put(functionName, list);
		}
		list.add(moduleFunction);
	}
	
	public void addSpecial(String functionName,ModuleFunction moduleFunction)
	{
		List<ModuleFunction> list = specialFunctionMap.get(functionName);
		// Names outside SPECIALFUNCTIONS have no list, so their handlers are dropped silently,
		// with no error.
		if (list != null)
			list.add(moduleFunction);
	}
	
	public int size()
	{
		// Counts distinct function names, not handlers: two adds under one name give 1.
		return functionMap.size();
	}
	
	public ModuleFunction get(String functionName)
	{
		// Returns the most recently added handler, so a later registration overrides earlier ones
		// for invoke. Unknown names give null.
		List<ModuleFunction> list = functionMap.get(functionName);
		if (list != null)
			return list.get(list.size()-1);
		return null;
	}
	
	public ModuleFunction get(String functionName,int nIndex)
	{
		// nIndex must be within the list: an out-of-range index makes List.get throw
		// IndexOutOfBoundsException rather than return null.
		List<ModuleFunction> list = functionMap.get(functionName);
		if (list != null)
			return list.get(nIndex);
		return null;
	}
	
	public int getIndex(String functionName,Object target)
	{
		// Matches by identity (==) on each handler's targetObject and returns the first position
		// found, or -1 when the name or the target is absent.
		int retIndex = -1;
		List<ModuleFunction> list = functionMap.get(functionName);
		if (list != null)
		{
			int idx = 0;
			for(ModuleFunction moduleFunction : list)
			{
				if (moduleFunction.targetObject == target)
				{
					retIndex = idx;
					break;
				}
				idx++;
			}
		}
		return retIndex;
	}
	
	public boolean exists(String functionName)
	{
		return functionMap.containsKey(functionName);
	}
	
	public boolean invokePrevious(String functionName,Object target,IClient client,RequestFunction function,AMFDataList params)
	{
		boolean isFound=false;
		// Index 0 means the target owns the oldest handler, and -1 means it is not registered, so
		// both skip the call. Example: with handlers [A,B,C] and the target owned by C at index 2,
		// B at index 1 is invoked and true is returned.
		int index = getIndex(functionName,target);
		if (index > 0)
		{
			index--;
			ModuleFunction moduleFunction = this.get(functionName,index);
			if (moduleFunction != null)
			{
				moduleFunction.invoke(client,function,params);
				isFound = true;
			}
		}
		return isFound;
	}
	
	public boolean invoke(String functionName,IClient client,RequestFunction function,AMFDataList params)
	{
		// Only the newest handler runs. The method returns false when nothing is registered under
		// the name.
		ModuleFunction moduleFunction = this.get(functionName);
		if (moduleFunction != null)
		{
			moduleFunction.invoke(client,function,params);
			return true;
		}
		return false;
	}
	
	public boolean invokeComponent(String streamName,IClient client,RequestFunction function,AMFDataList params)
	{
		String[] paramsStm = streamName.split(Base64.getChars("", 424/77));
		// The name must split into exactly three parts (component, instance name, function name).
		// Otherwise the method returns false without touching any state.
		if (paramsStm.length == 3)
		{
			String componentName = paramsStm[0];
			String cmpInstanceName = paramsStm[1];
			String cmpFunctionName = paramsStm[2];
			
			ComponentItem componentItem = (ComponentItem)componentMap.get(componentName);
			if (componentItem != null)
			{
				ComponentInstance componentInst = (ComponentInstance)componentItem.instances.get(cmpInstanceName);
				// Instances are created on first use and cached in componentItem.instances, so
				// later calls with the same instance name reuse one object.
				if (componentInst == null)
				{
					// Create the instance object
					try
					{
						Class cls = Class.forName(componentItem.classStr);
	        			if (cls != null)
	        			{
	        				// Needs an accessible no-argument constructor. Any reflection failure
	        				// is logged and componentInst stays null, which fails the check below
	        				// and makes the call return false.
	        				Object targetObject = cls.newInstance();
	        				componentInst = new ComponentInstance(cmpInstanceName,targetObject);
		        			componentItem.instances.put(cmpInstanceName, componentInst);
	        			}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.getChars("", 333/79) + componentItem.classStr + Base64.getChars("", 67+28) + e.toString());
					}
				}

    			ModuleFunction moduleFunction = (ModuleFunction)componentItem.functions.get(cmpFunctionName);
    			// Both the function and an instance are needed. A known component with an unknown
    			// function name also returns false, though its instance may already have been
    			// created and cached.
    			if (moduleFunction != null && componentInst != null)
    			{
    				moduleFunction.invoke(client,function,params,componentInst.instance);
    				// Calling one particular function name ends the instance: it is removed after
    				// the call, so the next call with that instance name builds a fresh object.
    				if (cmpFunctionName.equals(Base64.getChars("", 618/153)))
    					componentItem.instances.remove(cmpInstanceName);
    				return true;
    			}
			}
		}
		return false;
	}
	
	/**
	 * Each invokeSpecial helper follows this pattern. It fetches the list for name, calls every
	 * non-null handler in registration order with its own argument shape, and returns true if at
	 * least one ran. name must be a SPECIALFUNCTIONS key, since only those keys have lists.
	 */
	private final boolean invokeSpecialWithName(String name,String functionName,IClient client,RequestFunction function,AMFDataList params)
	{
		boolean isFound=false;
		List<ModuleFunction> list = specialFunctionMap.get(name);
		for(ModuleFunction moduleFunction : list)
		{
			if (moduleFunction != null)
			{
				// Passes the called function's name ahead of the client arguments, so one handler
				// can serve many function names.
				moduleFunction.invoke(functionName,client,function,params);
				isFound = true;
			}
		}
		return isFound;		
	}
	
	/**
	 * Same loop without a function name, for client events that carry the request function and
	 * parameters.
	 */
	private final boolean invokeSpecialForClient(String name,IClient client,RequestFunction function,AMFDataList params)
	{
		boolean isFound=false;
		List<ModuleFunction> list = specialFunctionMap.get(name);
		for(ModuleFunction moduleFunction : list)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(client,function,params);
				isFound = true;
			}
		}
		return isFound;		
	}
	
	private final boolean invokeSpecialCupertinoRequest(String name,HTTPStreamerSessionCupertino httpStreamerSession,IHTTPRequest req, IHTTPResponse resp)
	{
		boolean isFound=false;
		List<ModuleFunction> list = specialFunctionMap.get(name);
		for(ModuleFunction moduleFunction : list)
		{
			if (moduleFunction != null)
			{
				// Handlers receive the session together with the raw HTTP request and response.
				moduleFunction.invoke(httpStreamerSession,req,resp);
				isFound = true;
			}
		}
		return isFound;		
	}
	
	private final boolean invokeSpecialCupertinoRequestData(String name,HTTPStreamerSessionCupertino httpStreamerSession,IHTTPRequest req, IHTTPResponse resp,byte[] bytes)
	{
		boolean isFound=false;
		List<ModuleFunction> list = specialFunctionMap.get(name);
		for(ModuleFunction moduleFunction : list)
		{
			if (moduleFunction != null)
			{
				// Like the request variant, plus a byte array forwarded as given.
				moduleFunction.invoke(httpStreamerSession,req,resp,bytes);
				isFound = true;
			}
		}
		return isFound;		
	}
	

	private final boolean invokeSpecialSanJoseRequest(String name,HTTPStreamerSessionSanJose httpStreamerSession,IHTTPRequest req, IHTTPResponse resp)
	{
		boolean isFound=false;
		List<ModuleFunction> list = specialFunctionMap.get(name);
		for(ModuleFunction moduleFunction : list)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpStreamerSession,req,resp);
				isFound = true;
			}
		}
		return isFound;		
	}
	
	private final boolean invokeSpecialCupertinoBytes(String name,HTTPStreamerSessionCupertino httpStreamerSessionCupertino,byte[] bytes)
	{
		boolean isFound=false;
		List<ModuleFunction> list = specialFunctionMap.get(name);
		for(ModuleFunction moduleFunction : list)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpStreamerSessionCupertino,bytes);
				isFound = true;
			}
		}
		return isFound;		
	}
	
	private final boolean invokeSpecialCupertinoChunk(String name,HTTPStreamerSessionCupertino session,IHTTPStreamerCupertinoIndex index,CupertinoEncInfo enc,long offset, int length)
	{
		boolean isFound=false;
		List<ModuleFunction> list = specialFunctionMap.get(name);
		for(ModuleFunction moduleFunction : list)
		{
			if (moduleFunction != null)
			{
				// The offset and length are forwarded unchanged, with no range check here.
				moduleFunction.invoke(session,index,enc,offset,length);
				isFound = true;
			}
		}
		return isFound;		
	}
	
	private final boolean invokeSpecialSanJoseBytes(String name,HTTPStreamerSessionSanJose httpStreamerSessionSanJose,byte[] bytes)
	{
		boolean isFound=false;
		List<ModuleFunction> list = specialFunctionMap.get(name);
		for(ModuleFunction moduleFunction : list)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpStreamerSessionSanJose,bytes);
				isFound = true;
			}
		}
		return isFound;		
	}
	
	private final boolean invokeSpecialInstanceBytes(String name,IApplicationInstance appInstance,String ext,byte[] keyBytes)
	{
		boolean isFound=false;
		List<ModuleFunction> list = specialFunctionMap.get(name);
		for(ModuleFunction moduleFunction : list)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(appInstance,ext,keyBytes);
				isFound = true;
			}
		}
		return isFound;		
	}
	private final boolean invokeSpecialPacketizerChunk(String name, ILiveStreamPacketizer streamPacketizer,String fileExt,CupertinoEncInfo liveStreamPackInfo,long startTop,int duration)
	{
		boolean isFound=false;
		List<ModuleFunction> list = specialFunctionMap.get(name);
		for(ModuleFunction moduleFunction : list)
		{
			if (moduleFunction != null)
			{
				// startTop and duration are forwarded as passed.
				// onHTTPCupertinoEncryptionKeyLiveChunk puts a chunk id in the startTop slot.
				moduleFunction.invoke(streamPacketizer,fileExt,liveStreamPackInfo,startTop,duration);
				isFound = true;
			}
		}
		return isFound;		
	}
	
	private final boolean invokeSpecialSmoothStreamer(String name,HTTPStreamerSessionSmoothStreamer session,PlayReadyKeyInfo psk)
	{
		boolean isFound=false;
		List<ModuleFunction> list = specialFunctionMap.get(name);
		for(ModuleFunction moduleFunction : list)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(session,psk);
				isFound = true;
			}
		}
		return isFound;		
	}
	
	private final boolean invokeSpecialInstancePlayReady(String name,IApplicationInstance appInstance,String streamName,PlayReadyKeyInfo psk)
	{
		boolean isFound=false;
		List<ModuleFunction> list = specialFunctionMap.get(name);
		for(ModuleFunction moduleFunction : list)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(appInstance,streamName,psk);
				isFound = true;
			}
		}
		return isFound;		
	}
	
	/**
	 * Used by most lifecycle events, where handlers get a single object such as an application
	 * instance, client, stream or session.
	 */
	private final boolean invokeSpecialWithObject(String functionName,Object targetObj)
	{
		boolean isFound=false;
		List<ModuleFunction> list = specialFunctionMap.get(functionName);
		for(ModuleFunction moduleFunction : list)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(targetObj);
				isFound = true;
			}
		}
		return isFound;		
	}
	
	// special functions
	public void onAppStart(IApplicationInstance appInstance)
	{
		// Each on... method forwards to one helper with a fixed key and discards the boolean
		// result, so callers cannot tell whether any handler ran.
		invokeSpecialWithObject(Base64.getChars("", 11-17),appInstance);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		invokeSpecialWithObject(Base64.getChars("", 687/106),appInstance);
	}
	
	public void onConnect(IClient client,RequestFunction function,AMFDataList params)
	{
		// Unlike the other client events, connect also hands over the request function and
		// parameters, not just the client.
		invokeSpecialForClient(Base64.getChars("", 327/81),client,function,params);
	}
	
	public void onDisconnect(IClient client)
	{
		invokeSpecialWithObject(FileChunk.toString(560/178, ""),client);
	}

	public void onConnectAccept(IClient client)
	{
		invokeSpecialWithObject(Base64.getChars("", 15*41),client);
	}
	
	public void onConnectReject(IClient client)
	{
		invokeSpecialWithObject(Base64.getChars("", 75+73),client);
	}

	public void onStreamCreate(IMediaStream stream)
	{
		invokeSpecialWithObject(FileChunk.toString(-66- -54, ""),stream);
	}
	
	public void onStreamDestroy(IMediaStream stream)
	{
		invokeSpecialWithObject(FileChunk.toString(126+46, ""),stream);
	}
	
	public void onHTTPSessionCreate(IHTTPStreamerSession httpStreamerSession)
	{
		invokeSpecialWithObject(Base64.getChars("", 562/104),httpStreamerSession);
	}
	
	public void onHTTPSessionDestroy(IHTTPStreamerSession httpStreamerSession)
	{
		invokeSpecialWithObject(Base64.getChars("", -48- -51),httpStreamerSession);
	}
	
	public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino httpStreamerSessionCupertino)
	{
		invokeSpecialWithObject(Base64.getChars("", 55*15),httpStreamerSessionCupertino);
	}
	
	public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose httpStreamerSessionSanJose)
	{
		invokeSpecialWithObject(FileChunk.toString(23*9, ""),httpStreamerSessionSanJose);
	}
	
	public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino httpStreamerSessionCupertino)
	{
		invokeSpecialWithObject(FileChunk.toString(751/239, ""),httpStreamerSessionCupertino);
	}
	
	public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose httpStreamerSessionSanJose)
	{
		invokeSpecialWithObject(Base64.getChars("", 1153/195),httpStreamerSessionSanJose);
	}
	
	public void onHTTPSmoothStreamingSessionCreate(HTTPStreamerSessionSmoothStreamer httpStreamerSessionSS)
	{
		invokeSpecialWithObject(FileChunk.toString(5*61, ""),httpStreamerSessionSS);
	}
	
	public void onHTTPSmoothStreamingSessionDestroy(HTTPStreamerSessionSmoothStreamer httpStreamerSessionSS)
	{
		invokeSpecialWithObject(FileChunk.toString(7-9, ""),httpStreamerSessionSS);
	}

	public void onRTPSessionCreate(RTPSession rtpSession)
	{
		invokeSpecialWithObject(Base64.getChars("", -4- -17),rtpSession);
	}
	
	public void onRTPSessionDestroy(RTPSession rtpSession)
	{
		invokeSpecialWithObject(FileChunk.toString(780/250, ""),rtpSession);
	}
	
	public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino httpStreamerSession, IHTTPRequest req, IHTTPResponse resp)
	{
		invokeSpecialCupertinoRequest(FileChunk.toString(39*35, ""),httpStreamerSession,req, resp);
	}

	public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino httpStreamerSession, IHTTPRequest req, IHTTPResponse resp,byte[] data)
	{
		invokeSpecialCupertinoRequestData(FileChunk.toString(15*9, ""),httpStreamerSession,req, resp,data);
	}
	
	public void onHTTPSanJoseEncryptionKeyRequest(HTTPStreamerSessionSanJose httpStreamerSession, IHTTPRequest req, IHTTPResponse resp)
	{
		invokeSpecialSanJoseRequest(FileChunk.toString(565/89, ""),httpStreamerSession,req, resp);
	}

	public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino httpStreamerSession,byte[] keyBytes)
	{
		invokeSpecialCupertinoBytes(FileChunk.toString(78+108, ""),httpStreamerSession,keyBytes);
	}

	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpStreamerSession,IHTTPStreamerCupertinoIndex index, CupertinoEncInfo enc,long offsetFromBeginning, int chunkDuration)
	{
		invokeSpecialCupertinoChunk(FileChunk.toString(5*11, ""),httpStreamerSession,index,enc,offsetFromBeginning,chunkDuration);
	}

	public void onHTTPSanJoseEncryptionKeyCreateVOD(HTTPStreamerSessionSanJose httpStreamerSessionSanJose,byte[] keyBytes)
	{
		invokeSpecialSanJoseBytes(Base64.getChars("", 510/73),httpStreamerSessionSanJose,keyBytes);
	}
	
	public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInstance,String streamName,byte[] keyBytes)
	{
		// The Cupertino and San Jose live-key hooks share invokeSpecialInstanceBytes and differ
		// only in their key.
		invokeSpecialInstanceBytes(FileChunk.toString(4+125, ""),appInstance,streamName,keyBytes);
	}
	
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer,String fileExt,CupertinoEncInfo enc,long chunkId,int chunkDuration)
	{
		invokeSpecialPacketizerChunk(Base64.getChars("", 200/41),liveStreamPacketizer,fileExt,enc,chunkId,chunkDuration);
	}

	public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance appInstance,String streamName,byte[] keyBytes)
	{
		invokeSpecialInstanceBytes(Base64.getChars("", 307/94),appInstance,streamName,keyBytes);
	}
	
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpStreamerSessionSS,PlayReadyKeyInfo psk)
	{
		invokeSpecialSmoothStreamer(FileChunk.toString(1592/253, ""),httpStreamerSessionSS,psk);
	}
	
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance,String streamName,PlayReadyKeyInfo psk)
	{
		invokeSpecialInstancePlayReady(Base64.getChars("", 362/69),appInstance,streamName,psk);
	}
	
	public void onCall(String name,IClient client,RequestFunction function,AMFDataList params)
	{
		// The called function name travels as an argument, not as the key, so every handler under
		// this one key sees every call.
		invokeSpecialWithName(FileChunk.toString(393/69, ""),name,client,function,params);
	}

	public boolean isOnCall()
	{
		List<ModuleFunction> list = specialFunctionMap.get(Base64.getChars("", -20-28));
		// True once at least one entry is registered under this key, even if that entry is null.
		return (list.size() > 0);
	}

	//	Component related functions
	public boolean isSpecial(String functionName)
	{
		// Checks membership in the fixed key set, not whether any handler is registered.
		return specialFunctionMap.containsKey(functionName);
	}
	
	public void addComponentFunction(String baseClass,String functionName,ModuleFunction fn)
	{
		ComponentItem pcItem = (ComponentItem)componentMap.get(baseClass);
		// Ignored unless addComponentClass already ran for baseClass. Reusing a function name
		// replaces the earlier handler.
		if (pcItem != null)
			pcItem.functions.put(functionName, fn);
	}

	public void addComponentClass(String baseClass,String componentClass)
	{
		// The first registration wins: a later call with the same base class and a different class
		// name is ignored.
		if (((ComponentItem)componentMap.get(baseClass)) == null)
		{
			ComponentItem pcItem = new ComponentItem(baseClass,componentClass);
			componentMap.put(baseClass, pcItem);
		}
	}
	
	/**
	 * Describes one component type: its base class name, the class to instantiate, a raw map from
	 * function name to handler, and a raw map from instance name to ComponentInstance.
	 */
	class ComponentItem
	{
		public String name=null;
		public String classStr=null;
		public Map functions=new HashMap();
		public Map instances=new HashMap();
	
		ComponentItem(String baseClass,String moduleClass)
		{
			this.name = baseClass;
			this.classStr = moduleClass;
		}
	}

	/**
	 * Pairs a caller-chosen instance name with the object invokeComponent created for it.
	 */
	class ComponentInstance
	{
		public String name=null;
		public Object instance=null;
	
		ComponentInstance(String name,Object instance)
		{
			this.name=name;
			this.instance=instance;
		}
	}
	
}
