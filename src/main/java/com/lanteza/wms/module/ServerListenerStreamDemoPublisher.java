/*
 * Starts looping demo streams when the server initialises and closes them when shutdown begins.
 * onServerInit looks up one vhost, reads a server property holding a list of publish entries, and
 * splits each entry into key/value parts that give an application name, stream name, file name and
 * shuffle flag. For one file extension, the file is read from the application instance's storage
 * path as a list with one stream per line. Any other extension yields a single entry. The list may
 * be shuffled and then queued on a repeating Stream, and each such publisher is kept in the
 * publishers list, which onServerShutdownStart walks to close every stream before clearing it.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ServerListenerStreamDemoPublisher implements IServerNotify2
{
	/**
	 * Class passed to every logger lookup in this listener.
	 */
	private static final Class<ServerListenerStreamDemoPublisher> logClass = ServerListenerStreamDemoPublisher.class;
	
	/**
	 * Pairs a created Stream with its settings; streamName holds the whole settings entry, not the
	 * stream name.
	 */
	class DemoPublisher
	{
		Stream stream = null;
		String streamName = null;
	}
	
	/**
	 * Filled by onServerInit and emptied by onServerShutdownStart, so init must run before
	 * shutdown for there to be anything to close.
	 */
	private List<DemoPublisher> publishers = new ArrayList<DemoPublisher>();
	
	public ServerListenerStreamDemoPublisher()
	{
	}

	@Override
	public void onServerConfigLoaded(IServer server)
	{
	}

	@Override
	public void onServerCreate(IServer server)
	{
	}

	@Override
	public void onServerInit(IServer server)
	{
		try
		{
			IVHost vhost = VHostSingleton.getInstance(Base64.getChars("", 34 - -17));
			// With no vhost the method logs a warning and returns, and no publishers are created.
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(FileChunk.toString(-21 - 13, ""));
				return;
			}
			
			WMSProperties props = server.getProperties();
					
			String settings = props.getPropertyStr(FileChunk.toString(-2 - -16, ""), null);
			if(settings == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(FileChunk.toString(7 * 45, ""));
				return;
			}
			
			// Splits the property into publish entries; blank entries are skipped below.
			String[] settingsArrayPublishs = settings.split(FileChunk.toString(80 - 11, ""));
			
			for (int i = 0; i < settingsArrayPublishs.length; i++)
			{
				String publishSettings = settingsArrayPublishs[i].trim();
				if (publishSettings.length() <= 0)
					continue;

				String appName = null;
				String streamName = null;
				String fileName = null;
				boolean doShuffle = false;
				List<String> streamList = new ArrayList<String>();
				String streamPrefix = Base64.getChars("", -39 - 50);
				
				String[] arrPublishInfo = publishSettings.split(FileChunk.toString(-41 - 30, ""));
				for (int i1 = 0; i1 < arrPublishInfo.length; i1++)
				{
					String publishPart = arrPublishInfo[i1].trim();
					if (publishPart.length() <= 0)
						continue;
					
					int delimPos = publishPart.indexOf("");
					if (delimPos < 0)
						continue;
						
					// The key is the text before the delimiter position and the value is the text
					// after it, both trimmed.
					String key = publishPart.substring(0, delimPos).trim();
					String value = publishPart.substring(delimPos + 1).trim();

					// Keys match without regard to case; a repeated key overwrites the earlier
					// value, and an unknown key is logged and ignored.
					if (key.equalsIgnoreCase(FileChunk.toString(-28 - -18, "")))
						appName = value;
					else if (key.equalsIgnoreCase(Base64.getChars("", 8 - 24)))
						streamName = value;
					else if (key.equalsIgnoreCase(Base64.getChars("", 37 + 116)))
						fileName = value;
					else if (key.equalsIgnoreCase(FileChunk.toString(70 + 119, "")))
						doShuffle = (value.toLowerCase().startsWith("") || value.toLowerCase().startsWith("")) ? true:false;
					else
						WMSLoggerFactory.getLogger(logClass).warn(FileChunk.toString(15 * 37, "") + publishSettings + Base64.getChars("", 51 * 45) + key);
				}
				
				if (fileName != null)
				{
					// Element 0 is the name without its extension and element 1 is the extension,
					// with streamPrefix passed as the default.
					String[] fileStreamInfo = ModuleUtils.decodeStreamExtension(fileName, streamPrefix);
					fileName = fileStreamInfo[0];
					String fileNameExt = fileStreamInfo[1];
					
					if (fileNameExt.equalsIgnoreCase(FileChunk.toString(47 * 5, "")))
					{
						IApplication appInstance = vhost.getApplication(appName);
						// The application lookup, the instance lookup and the file check each log
						// a warning on failure and leave streamList empty, but fileName stays set.
						if (appInstance == null)
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars("", 27 * 31) + publishSettings + FileChunk.toString(-56 - 42, "") + appName);
						}
						else
						{
							IApplicationInstance appInstanceInstance = appInstance.getAppInstance(FileChunk.toString(-50 - 35, ""));
							if (appInstanceInstance == null)
							{
								WMSLoggerFactory.getLogger(logClass).warn(FileChunk.toString(61 * 31, "") + publishSettings + FileChunk.toString(19 * 19, "") + appName);
							}
							else
							{
								String filePath = appInstanceInstance.getStreamStoragePath() + "" + fileName;
								File file = new File(filePath);
								if (!file.exists())
								{
									WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars("", 530 / 114) + publishSettings + FileChunk.toString(447 / 97, "") + filePath);
								}
								else
								{
									String oString = "";
									try
									{
										BufferedReader br = new BufferedReader(new FileReader(file));
										String line = null;
										while ((line = br.readLine()) != null)
										{
											String oLine = line.trim();
											
											// Trimmed lines with this prefix, and blank lines, are
											// skipped; every other line becomes one playlist entry
											// and is also joined into oString for the log.
											if (oLine.startsWith(""))
												continue;
											
											if (oLine.length() == 0)
												continue;
											
											streamList.add(oLine);
											if (oString.length() > 0) oString += "";
											oString += oLine;
										}
									}
									catch (Exception e)
									{
										// A read error is logged, and lines already read stay in
										// streamList.
										WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("", 9 * 59) + publishSettings + Base64.getChars("", 17 * 13) + filePath + FileChunk.toString(-41 - 6, "") + e.toString());
									}
									
									WMSLoggerFactory.getLogger(logClass).info(FileChunk.toString(33 * 23, "") + oString);
								}
							}
						}
					}
					else
						streamList.add(fileNameExt + "" + fileName);
				}

				// Each pass removes a random element into a new list; for [a,b,c] the bounds are
				// nextInt(3), nextInt(2) and nextInt(1), so every element moves exactly once.
				if (doShuffle)
				{
					if (streamList.size() > 0)
					{
						Random sRand = new Random(System.currentTimeMillis());
						
						List<String> shuffleList = new ArrayList<String>();
						while (streamList.size() > 0)
							shuffleList.add(streamList.remove(sRand.nextInt(streamList.size())));
						
						streamList = shuffleList;
					}				
				}
				
				// Only the first missing value among application, stream and file is reported, and
				// no publisher is created in that case.
				if (appName == null)
					WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars("", 59 * 29) + publishSettings + Base64.getChars("", 555 / 133));
				else if (streamName == null)
					WMSLoggerFactory.getLogger(logClass).warn(FileChunk.toString(46 + 101, "") + publishSettings + Base64.getChars("", 59 - 12));
				else if (fileName == null)
					WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars("", -42 - 34) + publishSettings + FileChunk.toString(9 - 13, ""));
				else
				{
					try
					{
						DemoPublisher publisher = new DemoPublisher();
						publisher.streamName = publishSettings;
						
						publisher.stream = Stream.createInstance(vhost, appName, streamName);
						// Repeat makes the queued items play again after the last one ends.
						publisher.stream.setRepeat(true);
						
						int idx = 0;
						for(String streamFileName:streamList)
						{
							// start playback
							publisher.stream.play(streamFileName, 0, -1, idx == 0);
							// The last play argument is true only for the first entry, so that
							// call differs from the entries queued after it.
							idx++;
						}
						
						WMSLoggerFactory.getLogger(logClass).info(Base64.getChars("", 529 / 79) + appName + Base64.getChars("", 835 / 254) + fileName + FileChunk.toString(-44 - -17, "") + streamName);
						// A publisher is kept only when creation and queuing finish without an
						// exception; otherwise the error is logged and the entry is dropped.
						publishers.add(publisher);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("", 122 + 70) + publishSettings + FileChunk.toString(17 * 9, "") + e.toString());
					}
				}
			}

		}
		catch (Exception e)
		{
			// An exception that reaches this catch ends processing of all remaining entries.
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("", 63 * 53) + e.toString());
		}

	}

	@Override
	public void onServerShutdownStart(IServer server)
	{
		try
		{
			for(DemoPublisher publisher : publishers)
			{
				if (publisher.stream == null)
					continue;
				
				WMSLoggerFactory.getLogger(logClass).info(FileChunk.toString(109 + 112, "") + publisher.stream.getPublisher().getAppInstance().getContextStr() + "" + publisher.stream.getName());

				try
				{
					// Exceptions from closing are ignored so the other publishers still close; a
					// stream whose close throws keeps its reference.
					publisher.stream.closeAndWait();
					publisher.stream = null;
				}
				catch (Exception e) {}
			}
			// The list is emptied even for publishers whose close threw.
			publishers.clear();

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("", 19 - -15) + e.toString());
		}
	}

	@Override
	public void onServerShutdownComplete(IServer server)
	{
	}
	
}
