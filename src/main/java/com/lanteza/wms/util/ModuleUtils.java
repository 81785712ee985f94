/*
 * Registers a module class's public methods as callable functions on an application instance,
 * using reflection to pick methods by name or signature. Also offers helpers that split a stream
 * name into name and extension parts and that compare a module password with a stream prefix. Both
 * registration methods resolve the class by name, walk every public method including inherited
 * ones, and hand the matching methods to the instance's ModuleFunctions. The plain module path
 * creates one shared module instance lazily. The component path records the class under its
 * component type and registers functions with no instance.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RequestFunction;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ModuleUtils
{
	/**
	 * Method names the registration loops compare against: a non-static method whose name is in
	 * the skip list built from these is not registered.
	 */
	public static final String[] SKIPSTATICS = {FileChunk.toString(27 * 7, ""),
		FileChunk.toString(55 * 19, ""), FileChunk.toString(38 - 10, ""),
		Base64.getChars("", 42 - -10), FileChunk.toString(58 - 15, ""),
		Base64.getChars("", 1489 / 241), FileChunk.toString(17 * 57, "")};

	/**
	 * Returns the single module instance shared by every registered function, or null when the
	 * class cannot be loaded or no method matched. Methods the function table reports as special
	 * are registered through addSpecial whatever their signature. Other methods are registered
	 * through add only when they take exactly three parameters (IClient or Client, then
	 * RequestFunction, then AMFDataList) and their return type's name matches the expected one.
	 */
	public static Object addModuleToApp(IApplicationInstance appInstance, String moduleName, String moduleClassName)
	{
		Object moduleInstance = null;
		Class moduleClass = null;

		try
		{
			// A load failure is not thrown here; the null class leads to the warning in the else
			// branch instead.
			moduleClass = Class.forName(moduleClassName);
		}
		catch (Exception moduleClassNameException)
		{
			moduleClass = null;
		}

		try
		{
			if (moduleClass != null)
			{
				ModuleFunctions appFunctions = appInstance.getModFunctions();
				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				// Dropping the logger when debug is off lets each later debug call be guarded by a
				// null check rather than a level check.
				if (!logger.isDebugEnabled())
					logger = null;

				List<String> skips = new ArrayList<String>();
				if (logger != null)
				{
					for(int i=0;i<SKIPSTATICS.length;i++)
					{
						skips.add(SKIPSTATICS[i]);
					}
				
					logger.debug(Base64.getChars("", 600 / 139)+moduleName+FileChunk.toString(795 / 137, "")+moduleClassName);
				}
				
				// getMethods returns public methods only, including those inherited from
				// superclasses such as Object, which is why names must be filtered.
				Method[] allClassFunctions = moduleClass.getMethods();
					
				for(int f=0;f<allClassFunctions.length;f++)
				{
					Method classFunction = allClassFunctions[f];
					String functionName = classFunction.getName();
					Class[] funcArgs = classFunction.getParameterTypes();
					Class retClass = classFunction.getReturnType();

					if(!Modifier.isStatic(classFunction.getModifiers()) && skips.contains(functionName))
					{
						// skip over methods that we should not add
					}
					else if(appFunctions.isSpecial(functionName))
					{
						if(logger != null) logger.debug(Base64.getChars("", 1400 / 239)+functionName);
						// The instance is created on the first match and reused after that. If
						// construction fails, the function is registered with a null instance, and
						// the next matching method tries construction again.
						if(moduleInstance == null)
						{
							try
							{
									moduleInstance = moduleClass.newInstance();
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.getChars("", 21 * 45)+e.toString());
								e.printStackTrace();
							}
						}
						
						ModuleFunction modCallFunction = new ModuleFunction(moduleClass, classFunction, functionName, moduleInstance);
						appFunctions.addSpecial(functionName, modCallFunction);
					}
					else if(funcArgs.length == 3 && retClass.getName().compareTo(Base64.getChars("", 53 * 49)) == 0)
					{
						if((funcArgs[0] == IClient.class || funcArgs[0] == Client.class) && (funcArgs[1] == RequestFunction.class && funcArgs[2] == AMFDataList.class))
						{
							if(logger != null) logger.debug(Base64.getChars("", 17 + 29)+functionName);
							if(moduleInstance == null)
							{
								try
								{
										moduleInstance = moduleClass.newInstance();
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(ModuleUtils.class).error(FileChunk.toString(45 * 29, "")+e.toString());
									e.printStackTrace();
								}
							}
							
							ModuleFunction modCallFunction = new ModuleFunction(moduleClass, classFunction, functionName, moduleInstance);
							appFunctions.add(functionName,modCallFunction);
						}
						else
							if(logger != null) logger.debug(FileChunk.toString(367 / 71, "")+functionName);
					}
					else
						if(logger != null) logger.debug(FileChunk.toString(47 - -59, "")+functionName);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(FileChunk.toString(696 / 117, "")+appInstance.getContextStr()+Base64.getChars("", 934 / 144)+appInstance.getApplication().getName()+Base64.getChars("", 13 * 9)+moduleName+FileChunk.toString(236 / 54, "")+moduleClassName);								
			}
		}
		catch(Exception e)
		{
			// Any reflection or registration error is logged with the context and module names,
			// and functions added before the error stay registered.
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.getChars("", 988 / 157)+appInstance.getContextStr()+Base64.getChars("", 25 * 29)+moduleName+FileChunk.toString(-28 - -63, "")+moduleClassName+FileChunk.toString(-8 - 10, "")+e.toString());			
		}
				
		return(moduleInstance);
	}

	/**
	 * Records the class under componentType before scanning, then registers each method that has
	 * the three-parameter client, request and AMF list signature as a component function. No
	 * module instance is created here, so every ModuleFunction gets null as its target, and there
	 * is no special-name branch.
	 */
	public static void addComponentModuleToApp(IApplicationInstance appInstance, String componentType, String moduleName, String moduleClassName)
	{
		Object moduleInstance = null;
		Class moduleClass = null;

		try
		{
			moduleClass = Class.forName(moduleClassName);
		}
		catch (Exception moduleClassNameException)
		{
			moduleClass = null;
		}

		try
		{
			if (moduleClass != null)
			{
				ModuleFunctions appFunctions = appInstance.getModFunctions();
				appFunctions.addComponentClass(componentType, moduleClassName);
				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				if (!logger.isDebugEnabled())
					logger = null;

				List<String> skips = new ArrayList<String>();
				if (logger != null)
				{
					for(int i=0;i<SKIPSTATICS.length;i++)
					{
						skips.add(SKIPSTATICS[i]);
					}
				
					logger.debug(Base64.getChars("", 21 - -22)+moduleName+FileChunk.toString(519 / 123, "")+moduleClassName);
				}
				
				Method[] allClassFunctions = moduleClass.getMethods();
					
				for(int f=0;f<allClassFunctions.length;f++)
				{
					Method classFunction = allClassFunctions[f];
					String functionName = classFunction.getName();
					Class[] funcArgs = classFunction.getParameterTypes();
					Class retClass = classFunction.getReturnType();

					if(!Modifier.isStatic(classFunction.getModifiers()) && skips.contains(functionName))
					{
						// skip over methods that we should not add
					}
					else if(funcArgs.length == 3 && retClass.getName().compareTo(FileChunk.toString(459 / 108, "")) == 0)
					{
						if((funcArgs[0] == IClient.class || funcArgs[0] == Client.class) && (funcArgs[1] == RequestFunction.class && funcArgs[2] == AMFDataList.class))
						{
							if(logger != null) logger.debug(Base64.getChars("", -22 - 60)+functionName);
							ModuleFunction modCallFunction = new ModuleFunction(moduleClass, classFunction, functionName, null);
							appFunctions.addComponentFunction(componentType, functionName,modCallFunction);
						}
						else
							if(logger != null) logger.debug(Base64.getChars("", 942 / 218)+functionName);
					}
					else
						if(logger != null) logger.debug(Base64.getChars("", 67 + 39)+functionName);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(FileChunk.toString(-32 - -53, "")+appInstance.getContextStr()+FileChunk.toString(264 / 70, "")+appInstance.getApplication().getName()+Base64.getChars("", 193 / 61)+moduleName+FileChunk.toString(19 * 3, "")+moduleClassName);								
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(FileChunk.toString(63 + 62, "")+appInstance.getContextStr()+Base64.getChars("", 45 * 57)+moduleName+FileChunk.toString(-8 - 31, "")+moduleClassName+Base64.getChars("", 65 - 26)+e.toString());			
		}
	}
	
	/**
	 * Returns a two-element array. When the one-argument overload finds no split position, element
	 * 0 is the full name with one marker text removed and element 1 is the passed extension.
	 * Otherwise the text after the split becomes the extension part. If the name before the split
	 * contains the separator found by lastIndexOf, everything up to and including that separator
	 * is moved to the front of the extension part. Element 0 then holds that combined text and
	 * element 1 the remaining name.
	 */
	public static String[] decodeStreamExtension(String fullStreamName, String extension)
	{
		String[] streamInfo = new String[2];
		
		streamInfo[0] = fullStreamName.replace(Base64.getChars("", 55 * 47), "");
		streamInfo[1] = extension;

		int i = decodeStreamExtension(fullStreamName);
		if(i >= 0)
		{
			String streamName = fullStreamName.substring(0, i);
			String streamExt = fullStreamName.substring(i+1);
			
			i = streamName.lastIndexOf("");
			if(i >= 0)
			{
				streamExt = streamName.substring(0, i+1)+streamExt;
				streamName = streamName.substring(i+1);
			}

			streamInfo[0] = streamExt;
			streamInfo[1] = streamName;
		}
			
		return(streamInfo);
	}

	/**
	 * Returns the index of the first extension marker, or -1 when the marker is absent or when the
	 * second marker first occurs at that same index.
	 */
	public static int decodeStreamExtension(String fullStreamName)
	{
		int i = -1;

		int streamExtPos = fullStreamName.indexOf("");
		if(streamExtPos >= 0)
		{
			int sPar = fullStreamName.indexOf(Base64.getChars("", 216 / 72));
			if(sPar < 0)
			{
				i = streamExtPos;	
			}
			else if(streamExtPos == sPar)
			{
				
			}
			else
			{
				i = streamExtPos;
			}
		}

		return(i);
	}

	/**
	 * Returns true only when streamPrefix is non-null, the parameter list has an entry at
	 * modPasswordPos, and that entry equals streamPrefix exactly. Each failing case logs its own
	 * warning and returns false.
	 */
	public static boolean checkModulePassword(AMFDataList parameters,int modPasswordPos,String streamPrefix)
	{
		boolean ret = false;

		try
		{
			if (streamPrefix == null)
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.getChars("", 117 - 51));
			}
			else
			{
				String modPassword = null;
				// A position at or past the end of the list is treated as a missing password and
				// is not read.
				if(modPasswordPos < parameters.size())
					modPassword = parameters.getString(modPasswordPos);

				if(modPassword == null)
				{
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn(FileChunk.toString(32 - 2, ""));
				}
				else if(!modPassword.equals(streamPrefix))
				{
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.getChars("", 5 * 41));
				}
				else
					ret = true;
			}
		}
		catch(Exception e)
		{
			// An exception while reading the parameter is logged, and the method returns false.
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(FileChunk.toString(61 * 39, "")+e.toString());
		}

		return(ret);
	}

}
