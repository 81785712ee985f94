/*
 * Serves a stream-manager web page over HTTP and carries out the stream actions posted from it. A
 * request with an action parameter starts streams, stops a stream, resets a media caster or
 * removes a stream group. It then redirects back to the page with the id of the messages it
 * produced. Other requests get a resource bundled with the class; the main page is a cached
 * template filled with those pending messages and a listing of every loaded application instance's
 * streams and groups. Action messages pass to the next page load through pendingMessages, keyed by
 * an increasing counter, and are removed when shown.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * One instance handles many requests, so messageCounter, pendingMessages and cachedTemplate are
 * shared across requests.
 */
public class HTTPStreamManager extends HTTProvider2Base
{
	/**
	 * Paired by index with escapeReplacements: HTMLEncode swaps escapeChars[e] for
	 * escapeReplacements[e], so any character added here needs a replacement at the same index.
	 */
	private static final char[] escapeChars = {};
	private static final String[] escapeReplacements = { FileChunk.toString(269 / 68, ""), Base64.getChars("", 19 - 2), Base64.getChars("", 31 * 57), FileChunk.toString(345 / 79, "") };
	
	/**
	 * Main-page template text, read on the first main-page request and reused by every later one
	 * instead of re-reading the resource.
	 */
	private String cachedTemplate = null;
	
	/**
	 * Source of message ids; it is only read and changed inside synchronized(pendingMessages), the
	 * same lock that guards the map.
	 */
	private int messageCounter = 0;
	/**
	 * Messages from an action request, keyed by the counter value as a decimal string, held until
	 * a page load with that id removes them.
	 */
	private Map<String, NextLoadMessages> pendingMessages = new HashMap<String, NextLoadMessages>();
	
	public HTTPStreamManager()
	{
	}
	
	/**
	 * Builds a new string one character at a time: the first escapeChars entry equal to the
	 * character decides its replacement, and unmatched characters are copied unchanged. A null
	 * text throws NullPointerException at text.length().
	 */
	public static String HTMLEncode(String text)
	{
		StringBuffer buf = new StringBuffer();
		for(int i=0;i<text.length();i++)
		{
			char c =  text.charAt(i);
			boolean escaped = false;
			for(int e=0;e<escapeChars.length;e++)
			{
				if (escapeChars[e]==c)
				{
					buf.append(escapeReplacements[e]);
					escaped = true;
					break;
				}
			}
			if (!escaped)
				buf.append(c);
		}
		
		return buf.toString();
	}
	
	/**
	 * Collects the error and info text of one action request separately; each field stays null
	 * until its first append, and the page uses that null to decide whether to print the block at
	 * all.
	 */
	class NextLoadMessages
	{
		String errorMessage = null;
		String infoMessage = null;
		
		/**
		 * Encodes the message first; the first error is stored as is, and later ones are joined to
		 * the existing text with a separator string.
		 */
		final void appendError(String errorMessageStr)
		{
			String encodedStr = HTMLEncode(errorMessageStr);
			if (errorMessage == null)
				errorMessage = encodedStr;
			else
				errorMessage += Base64.getChars("", 33 * 17) + encodedStr;
		}

		/**
		 * Same joining rule as appendError, but into infoMessage with its own separator.
		 */
		final void appendInfo(String infoMessageStr)
		{
			String encodedStr = HTMLEncode(infoMessageStr);
			if (infoMessage == null)
				infoMessage = encodedStr;
			else
				infoMessage += Base64.getChars("", 118 - 70) + encodedStr;
		}
	};
	
	/**
	 * Holds the virtual host's application write lock for the lookup and releases it in finally,
	 * even if the lookup throws. Returns the instance, touched, or null. A missing application or
	 * instance records an error in messages, while an exception is only logged, leaving messages
	 * unchanged.
	 */
	private final IApplicationInstance loadAppInstance(NextLoadMessages messages, IVHost vhost, String appName, String appInstanceName)
	{
		IApplicationInstance appInstance = null;
		
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();
	
		try
		{
			IApplication app = vhost.getApplication(appName);
			if (app != null)
			{
				appInstance = app.getAppInstance(appInstanceName);
				if (appInstance != null)
					appInstance.touch();
				else
					messages.appendError(FileChunk.toString(25 * 25, "") + appName+""+appInstanceName);
			}
			else
				messages.appendError(Base64.getChars("", -30 - -49) + appName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 480 / 133)+e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}

		return appInstance;
	}

	/**
	 * Runs authentication, then redirects when the relative path is empty. Next it handles an
	 * action request and redirects, or it serves a resource, with the main page built from the
	 * template.
	 */
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When doHTTPAuthentication returns false, nothing else is written here.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String fullPath = getPath(req, false);
		String path = getPath(req, true);
		if (path.length()<=0 || path.equals(""))
		{
            resp.setResponseCode(302);
            String redirectName = path.length()>0 ? "" : fullPath+"";
		    resp.setHeader(FileChunk.toString(295 / 75, ""), redirectName + FileChunk.toString(820 / 131, ""));
			return;
		}
		
        // Takes the prefix of fullPath that precedes path, which assumes path is a suffix of
        // fullPath; for example, a 20-character fullPath and an 8-character path give a
        // 12-character basePath, later used as the redirect target.
        String basePath = fullPath.substring(0,fullPath.length()-path.length());

		String queryStr = "";
		// Everything after the found separator becomes queryStr, which the main page reads for the
		// message id, and path keeps only the part before it.
		int qPos = path.indexOf("");
		if (qPos>=0)
		{
			queryStr = path.substring(qPos+1);
			path = path.substring(0,qPos);
		}
		
		if (!path.startsWith(""))
			path = ""+path;

		String pathAction = "";
		// Action requests carry form fields, so the body is parsed into parameters before the
		// action is read; path is then replaced so a later request is not treated as an action
		// path.
		if (path.startsWith(FileChunk.toString(49*53, "")))
		{
			req.parseBodyForParams(true);
			pathAction = req.getParameter(FileChunk.toString(12-16, ""));		
			path = FileChunk.toString(622/198, "");
		}
		// A missing action parameter becomes empty, so such a request falls through to resource
		// serving instead of the action branch.
		if (pathAction==null)
			pathAction = "";
		
		NextLoadMessages messages = null;
		// Any non-empty action ends with the redirect below, even one that matches no branch; in
		// that case messages stays null and the redirect carries no id.
		if (pathAction.length()>0)
		{
			if (pathAction.equals(Base64.getChars("", 13*11)))
			{
				String appName = req.getParameter(Base64.getChars("", -8+86));
				String appInstanceName = FileChunk.toString(54+105, "");
				String streamManagerName = req.getParameter(FileChunk.toString(55*45, ""));
				String streamFilename = req.getParameter(Base64.getChars("", 45+17));
				
				// All three parameters are required; if any is missing, no messages object is
				// created and the redirect carries no id.
				if (appName != null && streamManagerName != null && streamFilename != null)
				{
					// If the separator is found, the text after it becomes the instance name and
					// the text before it the application name; otherwise the default instance name
					// stays.
					int appNameIndex = appName.indexOf("");
					if (appNameIndex >= 0)
					{
						appInstanceName = appName.substring(appNameIndex+1);
						appName = appName.substring(0,appNameIndex);
					}
					
					messages = new NextLoadMessages();
					
					IApplicationInstance appInstance = loadAppInstance(messages, vhost, appName, appInstanceName);
					if (appInstance != null)
					{
						MediaStreamMap streams = appInstance.getStreams();
						
						boolean continueWithStreamStart = true;
						// The default extension is passed to decodeStreamExtension, which returns
						// the bare name at index 0 and the extension to use at index 1.
						String extension = Base64.getChars("", 664/154);
						
						if (streamFilename != null)
						{
							String origStreamFilename = streamFilename;
							// An alias that resolves to null records an error; the else branch
							// below then sets continueWithStreamStart to false, so nothing is
							// started.
							streamFilename = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamFilename);
							if (streamFilename == null)
								messages.appendError(FileChunk.toString(-34-62, "")+origStreamFilename+"");
						}

						List<String> newStreamNameList = new ArrayList<String>();
				
						if (streamFilename != null)
						{
							String streamFilenameParts[] = ModuleUtils.decodeStreamExtension(streamFilename, extension);
							streamFilename = streamFilenameParts[0];
							extension = streamFilenameParts[1];
							
							// The name is cut at a colon only when it does not contain the
							// absolute-path marker.
							boolean isAbsolutePath = streamFilename.indexOf(Base64.getChars("", 36)) >= 0;
							
							int colonPos = streamFilename.indexOf("");
							if (!isAbsolutePath && colonPos >= 0)
							{
								streamFilename.substring(colonPos + 1);
								streamFilename = streamFilename.substring(0, colonPos);
							}
							
							// The reader content type chooses between expanding a media list into
							// several renditions and starting the single named stream.
							int type = appInstance.getMediaReaderContentType(extension);
		
							// content type 2 is a media list (e.g. SMIL)
							if (type == 2)
							{
								try
								{
									MediaList mediaList = MediaListUtils.parseMediaList(appInstance,streamFilename,extension,null);
									
									if (mediaList == null)
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.toString(63*41, "")+appInstance.getContextStr()+Base64.getChars("", 34 - -43));
									else
									{
										MediaListSegment mediaListSegment = mediaList.getFirstSegment();
										if (mediaListSegment == null)
											WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.toString(57-29, "")+appInstance.getContextStr()+Base64.getChars("", 5-58));
										else
										{
											List<MediaListRendition> renditionList = mediaListSegment.getRenditions();
											if (renditionList.size() <= 0)
												WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.getChars("", 35*51)+appInstance.getContextStr()+Base64.getChars("", 127+82));
											else
											{
												
												// The group is named after the list file and added
												// to the stream map even if no rendition qualifies.
												// Only video renditions that are not audio-only
												// count, each name once; for example, renditions A
												// video, B video, A video and C audio give A and B,
												// added both to the group and to newStreamNameList.
												MediaStreamMapGroup streamGroup = new MediaStreamMapGroup();
												streamGroup.setName(streamFilename);
												streamGroup.setMediaList(mediaList);
												for(MediaListRendition rendition : renditionList)
												{
													// rendition type 9 is video
													if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
													{
														String renditionName = rendition.getName();
														if (!newStreamNameList.contains(renditionName))
														{
															newStreamNameList.add(renditionName);
															streamGroup.add(renditionName);
														}
													}
												}
												streams.addNameGroup(streamGroup);
											}
										}
									}
								}
								catch(Exception e)
								{
									// A parse failure is only logged; newStreamNameList stays
									// empty, so the start loop below records no message for any
									// stream.
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.getChars("", 215/47)+appInstance.getContextStr()+FileChunk.toString(-4-56, "")+e.toString());
								}
							}
							else
								newStreamNameList.add(extension + "" + streamFilename);
						}
						else
							continueWithStreamStart = false;

						if (continueWithStreamStart)
						{
							MediaCasterStreamManager streamManager = appInstance.getMediaCasterStreams().getStreamManager();
							// The stream manager name must match a media caster definition on the
							// virtual host; if it does not, an error is recorded and no stream is
							// started.
							if (vhost.getMediaCasterList().getMediaCasterDef(streamManagerName) == null)
								messages.appendError(FileChunk.toString(41*13, "")+appInstance.getContextStr()+Base64.getChars("", 19*53)+streamManagerName);
							else
							{
								try
								{
									for(String newStreamName : newStreamNameList)
									{
										// Each name is started separately and its result becomes
										// an info or an error message. An exception stops the
										// remaining names and is only logged.
										boolean startedStream = streamManager.startStream(newStreamName, streamManagerName);
										if (startedStream)
											messages.appendInfo(Base64.getChars("", -46-41)+appInstance.getContextStr()+FileChunk.toString(743/121, "")+newStreamName);
										else
											messages.appendError(Base64.getChars("", 59-53)+appInstance.getContextStr()+FileChunk.toString(346/73, "")+newStreamName);										
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.getChars("", -8 - -62)+appInstance.getContextStr()+Base64.getChars("", -22 - -8)+e.toString());
								}
							}
						}
					}
				}
			}
			else if (pathAction.equals(FileChunk.toString(9*21, "")))
			{
				req.getParameter(Base64.getChars("", -61+117));
				String appName = req.getParameter(Base64.getChars("", 31+61));
				String appInstanceName = Base64.getChars("", 73+14);
				String streamStopName = req.getParameter(FileChunk.toString(31 - -35, ""));
				
				if (appName != null && streamStopName != null)
				{
					int appNameIndex = appName.indexOf("");
					if (appNameIndex >= 0)
					{
						appInstanceName = appName.substring(appNameIndex+1);
						appName = appName.substring(0,appNameIndex);
					}
					
					messages = new NextLoadMessages();
				
					IApplicationInstance appInstance = loadAppInstance(messages, vhost, appName, appInstanceName);
					if (appInstance != null)
					{
						String extension = Base64.getChars("", 118+123);
						
						String streamFilenameParts[] = ModuleUtils.decodeStreamExtension(streamStopName, extension);
						streamStopName = streamFilenameParts[0];
						extension = streamFilenameParts[1];
						
						boolean isAbsolutePath = streamStopName.indexOf(FileChunk.toString(71-56, "")) >= 0;
						
						int colonPos = streamStopName.indexOf("");
						if (!isAbsolutePath && colonPos >= 0)
						{
							streamStopName.substring(colonPos + 1);
							streamStopName = streamStopName.substring(0, colonPos);
						}
						
						// stopStream's boolean result decides between the info and the error
						// message.
						boolean stoppedStream = appInstance.getMediaCasterStreams().getStreamManager().stopStream(streamStopName);
						if (stoppedStream)
							messages.appendInfo(FileChunk.toString(23*3, "")+appInstance.getContextStr()+FileChunk.toString(27*5, "")+streamStopName);
						else
							messages.appendError(Base64.getChars("", -36-56)+appInstance.getContextStr()+FileChunk.toString(355/99, "")+streamStopName);
					}
				}
			}
			else if (pathAction.equals(FileChunk.toString(824/174, "")))
			{
				req.getParameter(FileChunk.toString(1264/223, ""));
				String appName = req.getParameter(FileChunk.toString(287/42, ""));
				String appInstanceName = FileChunk.toString(-42-5, "");
				String streamFilename = req.getParameter(Base64.getChars("", 35*23));
				
				if (appName != null && streamFilename != null)
				{
					int appNameIndex = appName.indexOf("");
					if (appNameIndex >= 0)
					{
						appInstanceName = appName.substring(appNameIndex+1);
						appName = appName.substring(0,appNameIndex);
					}
					
					
					messages = new NextLoadMessages();
					
					IApplicationInstance appInstance = loadAppInstance(messages, vhost, appName, appInstanceName);
					if (appInstance != null)
					{
						String extension = Base64.getChars("", 341/78);
						
						String streamFilenameParts[] = ModuleUtils.decodeStreamExtension(streamFilename, extension);
						streamFilename = streamFilenameParts[0];
						extension = streamFilenameParts[1];
						
						MediaCasterStreamItem mediaCaster = appInstance.getMediaCasterStreams().getMediaCaster(streamFilename);
						if (mediaCaster != null)
						{
							mediaCaster.getMediaCaster().forceReset();
							messages.appendInfo(FileChunk.toString(43*41, "")+appInstance.getContextStr()+Base64.getChars("", 579/177)+streamFilename);
						}
						else
							messages.appendError(Base64.getChars("", 681/166)+appInstance.getContextStr()+FileChunk.toString(79-5, "")+streamFilename);
					}
				}
			}
			else if (pathAction.equals(FileChunk.toString(627/184, "")))
			{
				req.getParameter(FileChunk.toString(3*59, ""));
				String appName = req.getParameter(FileChunk.toString(-56 - -59, ""));
				String appInstanceName = Base64.getChars("", 828/182);
				String streamFilename = req.getParameter(Base64.getChars("", 61*25));
				
				if (appName != null && streamFilename != null)
				{
					String extension = FileChunk.toString(24-53, "");
					int streamGroupId = -1;
				
					String streamFilenameParts[] = ModuleUtils.decodeStreamExtension(streamFilename, extension);
					String streamGroupIdStr = streamFilenameParts[0];
					extension = streamFilenameParts[1];

					try
					{
						streamGroupId = Integer.parseInt(streamGroupIdStr);
					}
					catch(Exception e)
					{}
					
					
					int appNameIndex = appName.indexOf("");
					if (appNameIndex >= 0)
					{
						appInstanceName = appName.substring(appNameIndex+1);
						appName = appName.substring(0,appNameIndex);
					}
					
					messages = new NextLoadMessages();

					IApplicationInstance appInstance = loadAppInstance(messages, vhost, appName, appInstanceName);
					if (appInstance != null)
					{
						MediaStreamMap streams = appInstance.getStreams();

						MediaStreamMapGroup streamGroup = streams.removeNameGroup(streamGroupId);	
						// Only a successful removal records a message; when no group has the id,
						// messages stays empty.
						if (streamGroup != null)
						{
							messages.appendInfo(FileChunk.toString(-18-19, "")+appInstance.getContextStr()+FileChunk.toString(-22-45, "")+streamGroup.getName());
						}
					}
				}
			}
			
			String msgId = "";
			if (messages != null)
			{
				// The increment and put share the lock used by the remove below, so ids stay
				// unique across concurrent requests; for example, the third stored action gets key
				// "3".
				synchronized(pendingMessages)
				{
					messageCounter++;
					pendingMessages.put(messageCounter+"", messages);
					msgId = Base64.getChars("", -40 - -52)+messageCounter;
				}
			}
			
            resp.setResponseCode(302);
            // The redirect sends the browser back to the page with the message id, so the
            // following request can remove and show these messages.
            resp.setHeader(FileChunk.toString(25*31, ""), ""+basePath+Base64.getChars("", 1052/203)+msgId);

            return;
		}

		try
		{		
			// If no resource exists for the path, the default page name is used instead, so
			// unknown paths fall back to that page.
			if (this.getClass().getResource(FileChunk.toString(502/88,"")+path) == null)
				path = Base64.getChars("", 61*27);
					
			InputStream fis = this.getClass().getResourceAsStream(Base64.getChars("", -36 - -63)+path);
			BufferedInputStream bis = new BufferedInputStream(fis);
			OutputStream os = resp.getOutputStream();

			// Main page: shows any pending messages, then lists every application instance with
			// its streams and groups.
			if (path.equals(Base64.getChars("", 33*49)))
			{
				// display error or info messages
				// then display app stats
				NextLoadMessages pendingMessage = null;
				
				Map queryStrMap = HTTPUtils.splitQueryStr(queryStr);
				// Removing rather than reading means messages appear once; reloading with the same
				// id finds nothing. A missing id looks up null and finds nothing.
				String id = (String)queryStrMap.get(Base64.getChars("", 101+16));
				
				synchronized(pendingMessages)
				{
					pendingMessage = pendingMessages.remove(id);
				}
				
				// The whole resource is read into memory with a 4096-byte buffer and decoded with
				// the named charset; later main-page requests use the cached string and never read
				// bis.
				if (cachedTemplate == null)
				{
					byte buf[] = new byte[4096];
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream baoStream = new DataOutputStream(baos);
					while(true)
					{
						int r = bis.read(buf);
						if (r<0)
							break;
						
						baoStream.write(buf,0,r);
					}
					
					cachedTemplate = new String(baos.toByteArray(),Base64.getChars("", 55*51));
				}
				
				// Everything built here replaces a placeholder in the template, so all page
				// content comes through this buffer.
				StringBuffer msgBuf = new StringBuffer();
				
				if (pendingMessage != null)
				{
				    // Errors are logged at warn level and infos at info level, as well as being
				    // put on the page.
				    if (pendingMessage.errorMessage != null)
				    {
				    	WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.toString(586/100, "")+pendingMessage.errorMessage);
				        msgBuf.append(FileChunk.toString(14 - -53, "")+pendingMessage.errorMessage+FileChunk.toString(29*13, ""));
				    }
				    
				    if (pendingMessage.infoMessage != null)
				    {
				    	WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.getChars("", -32 - -39)+pendingMessage.infoMessage);
				        msgBuf.append(Base64.getChars("", 45 - -36)+pendingMessage.infoMessage+Base64.getChars("", 59 - -52));
				    }
				}

				String statsHostname = vhost.getName();
 				HTMLEncode(statsHostname);
				msgBuf.append(FileChunk.toString(45*63, ""));
				
				vhost.getApplicationNames();
				List<String> applicationFolderNames = vhost.getApplicationFolderNames();
				// Per application folder: for each loaded instance it writes a heading, the media
				// caster streams, the stream groups with their member names, then a closing row.
				// Folders with no instances shown get a separate row instead.
				for(String appName : applicationFolderNames)
				{
					String appNameExt = HTMLEncode(appName);
					boolean foundInstances = false;
					IApplication app = vhost.getApplication(appName);
					if (app != null)
					{
						List<String> instanceNames = app.getAppInstanceNames();
						for(String instanceName : instanceNames)
						{
							String instanceNameExt = HTMLEncode(instanceName);
							IApplicationInstance appInstance = app.getAppInstance(instanceName);
							if (appInstance == null)
								continue;
							
							foundInstances = true;
							
							msgBuf.append(Base64.getChars("", 881/222)+appNameExt+""+instanceNameExt+FileChunk.toString(183/53, ""));
			
							MediaCasterStreamManager streamManager = appInstance.getMediaCasterStreams().getStreamManager();
							MediaStreamMap streams = appInstance.getStreams();
							
							// Copying into a TreeSet sorts the stream names and drops duplicates,
							// so the listing order is the same on every load.
							Set<String> mediaCasterStreams = new TreeSet<String>(streamManager.getStreamList());
							Iterator<String> mediaCasterStreamsIter = mediaCasterStreams.iterator();
							boolean firstRow = true;
							while(mediaCasterStreamsIter.hasNext())
							{
								// The header row is added just before the first stream, so an
								// instance with no streams gets no header.
								if (firstRow)
								{
									msgBuf.append(FileChunk.toString(415/75, ""));
									firstRow = false;
								}
								String mediaCasterStream = mediaCasterStreamsIter.next();
								String mediaCasterStreamExt = HTMLEncode(mediaCasterStream); 
								msgBuf.append(FileChunk.toString(55*31, "")+mediaCasterStreamExt+Base64.getChars("", 78-9)+statsHostname+Base64.getChars("", 26-42)+appNameExt+""+instanceNameExt+FileChunk.toString(54-30, "")+mediaCasterStreamExt+FileChunk.toString(33*41, "")+statsHostname+Base64.getChars("", 53*39)+appNameExt+""+instanceNameExt+FileChunk.toString(290/48, "")+mediaCasterStreamExt+FileChunk.toString(21+14, ""));
							}

							Set<MediaStreamMapGroup> streamGroups = streams.getNameGroups();
							if (streamGroups != null)
							{
								boolean firstStreamGroupRow = true;
								Iterator<MediaStreamMapGroup> iter = streamGroups.iterator();
								while(iter.hasNext())
								{
									if (firstStreamGroupRow)
									{
										msgBuf.append(Base64.getChars("", 35*45));
										firstStreamGroupRow = false;
									}
									
									MediaStreamMapGroup streamGroup = iter.next();
									
									msgBuf.append(FileChunk.toString(379/123, ""));							
									
									// The group row carries the group id, which the remove action
									// parses back as an integer.
									msgBuf.append(FileChunk.toString(11*15, "")+HTMLEncode(streamGroup.getName())+FileChunk.toString(23*25, "")+statsHostname+FileChunk.toString(1335/212, "")+appNameExt+""+instanceNameExt+FileChunk.toString(1188/195, "")+HTMLEncode(streamGroup.getName())+Base64.getChars("", 57+112)+streamGroup.getId()+FileChunk.toString(51*23, ""));
									
									Set<String> streamGroupNames = streamGroup.getNames();
									for(String streamGroupItemName : streamGroupNames)
									{
										msgBuf.append(FileChunk.toString(39+44, "")+HTMLEncode(streamGroupItemName)+FileChunk.toString(17*39, ""));
									}

									
									msgBuf.append(FileChunk.toString(13*45, ""));
								}
							}
		
							
							msgBuf.append(FileChunk.toString(565/130, "")+statsHostname+Base64.getChars("", 26+124)+appNameExt+""+instanceNameExt+Base64.getChars("", 46 - -44));
						}
					}
					
					// foundInstances stays false when the application is not loaded or every
					// instance lookup returned null.
					if (!foundInstances)
					{
						msgBuf.append(FileChunk.toString(27*13, "")+appNameExt+FileChunk.toString(-59 - -51, ""));
						msgBuf.append(Base64.getChars("", -9 - -38)+statsHostname+Base64.getChars("", 364/79)+appName+Base64.getChars("", -64+124));
					}
				}
				msgBuf.append(Base64.getChars("", 3*45));
				// The placeholder is replaced with the built content, and the result is encoded by
				// String.getBytes() in the platform default charset.
				String templateStr = cachedTemplate.replace(FileChunk.toString(363/66, ""), msgBuf.toString());
				os.write(templateStr.getBytes());
			}
			else
			{
				// Any other resource is copied to the response unchanged in 4096-byte chunks until
				// read returns -1.
				byte buf[] = new byte[4096];
				while(true)
				{
					int bytes = bis.read(buf);
					if (bytes < 0)
						break;
					
					os.write(buf, 0, bytes);
				}
			}
		}
		catch(Exception e)
		{
			// An exception is logged and its stack trace printed; whatever was already written to
			// the response stays as it is.
			WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.toString(33+12, "")+e.toString());
			e.printStackTrace();
		}
	}
	
}
