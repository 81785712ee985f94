/*
 * Answers an authenticated HTTP request by finding a media list in an application instance and
 * writing it out. The output is one of two hand-built XML layouts or the list's own SMIL text.
 * Stream, application, format, scheme and server come from the query string. A header value that
 * ends in one of three suffixes is parsed as a streaming URL, which then supplies the stream and
 * application. Each failed lookup logs a warning and leaves the body null, which ends in a 404.
 * The crossdomain handler gets this provider's host and properties and takes over requests whose
 * header matches its marker.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HTTPProviderMediaList extends HTTProvider2Base
{
	/**
	 * Gets the same host and properties as this provider through onBind and setProperties, which
	 * it needs before it can find its file.
	 */
	private HTTPCrossdomainHandler crossdomainHandler = new HTTPCrossdomainHandler();
	
    public HTTPProviderMediaList() {
    }

    @Override
    public void onBind(IVHost vhost, HostPort hostPort)
    {
    	// The base bind runs first, then the handler gets the host so it can expand its path.
    	super.onBind(vhost, hostPort);
    	crossdomainHandler.setVHost(vhost);
    }

    @Override
    public void setProperties(WMSProperties props)
    {
    	super.setProperties(props);
    	crossdomainHandler.setProperties(props);
    }

    public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
    	// When authentication fails, the method returns without writing anything here.
    	if (!doHTTPAuthentication(vhost, req, resp))
    		return;
    	// Stays null unless every lookup below succeeds. Null at the end means a 404 response.
    	String smilText = null;
    	String contentType = FileChunk.toString(183,"");
    	String queryStr = req.getQueryString();
    	if (queryStr == null)
    		WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.getChars("",6));
    	else
    	{
	    	Map<String,String> paramMap = HTTPUtils.splitQueryStr(queryStr);
	
	    	String streamStrVal = null;
	    	String appName = null;
	    	// Starts as the same value the first format branch compares against, so with no
	    	// override and no suffix match the first XML layout is produced.
	    	String formatStrVal = Base64.getChars("",3);
	    	String serverStrVal = req.getHeader(Base64.getChars("",113));
	    	String schemeStrVal = Base64.getChars("",113);
	    	String hostStrVal = req.getHeader(Base64.getChars("",3));
	    	boolean isPathInfoCase = false;
	
	    	if (hostStrVal != null)
	    	{
		    	// Matching requests are answered entirely by the crossdomain handler, whether or
		    	// not it wrote content, and never reach the 404 path.
		    	if  (hostStrVal.indexOf(FileChunk.toString(775,"")) >=0)
		    	{
		    		WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.getChars("",5));
		    		crossdomainHandler.handleCrossdomainRequest(vhost,req,resp);
		    		return;
		    	}    	
		
		    	// Everything from the first occurrence of the marker onward is dropped before the
		    	// value is URL-decoded.
		    	int filterStartIndex = hostStrVal.indexOf("");
		    	if (filterStartIndex >= 0)
		    		hostStrVal = hostStrVal.substring(0, filterStartIndex);
		
		    	String url = HTTPStreamerUtils.urlDecode(hostStrVal);
		    	
	    		// Each query override applies only when its key is present, so absent keys keep
	    		// the defaults set above.
	    		if (paramMap.get(Base64.getChars("",1)) != null)
	    			streamStrVal = paramMap.get(FileChunk.toString(109,""));
	    		if (paramMap.get(Base64.getChars("",-97)) != null)
	    			formatStrVal = paramMap.get(FileChunk.toString(6,""));
	    		if (paramMap.get(Base64.getChars("",19)) != null)
					appName = paramMap.get(FileChunk.toString(32,""));
	    		if (paramMap.get(Base64.getChars("",61)) != null)
	    			schemeStrVal = paramMap.get(FileChunk.toString(208,""));
	    		if (paramMap.get(Base64.getChars("",25)) != null)
	    			serverStrVal = paramMap.get(Base64.getChars("",80));
	        	
	        	boolean isCupertinoRequest = false;
	        	// A matching suffix forces the format and replaces any format given in the query
	        	// string.
	        	if (url.endsWith(Base64.getChars("",107)))
				{
			      	isCupertinoRequest = true;
			      	formatStrVal = FileChunk.toString(-48,"");
				}
	        	else if (url.endsWith(FileChunk.toString(-62,"")))
				{
			      	isCupertinoRequest = true;
			      	formatStrVal = FileChunk.toString(93,"");
				}
	        	else if (url.endsWith(FileChunk.toString(6,"")))
				{
			      	isCupertinoRequest = true;
			      	formatStrVal = Base64.getChars("",40);
				}

	        	if (isCupertinoRequest)
					isPathInfoCase = true;
		
				if (isPathInfoCase)
				{
					// Stream and application from the parsed URL replace any taken from the query.
					// Application and instance are joined here so the split below can separate
					// them again.
					CupertinoStreamingURL streamURL = new CupertinoStreamingURL(url, true);
					if (streamURL != null)
					{
						streamStrVal = streamURL.getStreamName();
						appName = streamURL.getAppName() + "" + streamURL.getAppInstanceName();
					}
				}
				
				// The stream is checked before the application, so a request missing both logs
				// only the stream warning.
				if (streamStrVal == null)
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.toString(20,""));
				else if (appName == null)
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.toString(109,""));
				else
				{
					String appNameToProcess = appName;
					String appInstanceNameToProcess = FileChunk.toString(2499,"");
			    	// Text before the separator becomes the application and text after it the
			    	// instance. When the separator is absent or comes first, the whole value stays
			    	// the application and the default instance name is used.
			    	int instSep = appNameToProcess.indexOf("");
			    	if (instSep > 0)
			    	{
			    		appInstanceNameToProcess = appNameToProcess.substring(instSep+1);
			    		appNameToProcess = appNameToProcess.substring(0, instSep);
			    	}
			    	
		    		IApplication appObj = vhost.getApplication(appNameToProcess);
		    		if (appObj == null)
		    			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.getChars("",77) + appNameToProcess);
		    		else
		    		{
		        		// Instance lookup uses the split instance name, and a missing instance is
		        		// logged with both names.
		        		IApplicationInstance appInstObj = appObj.getAppInstance(appInstanceNameToProcess);
		        		if (appInstObj == null)
		        			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.toString(56,"")+ appNameToProcess + "" + appInstanceNameToProcess);
		        		else
		        		{
		        			// Separates the stream name from its extension. The extension is what
		        			// the content-type check and the parser below use.
		        			String[] fileEXList = ModuleUtils.decodeStreamExtension(streamStrVal, Base64.getChars("",4));
		        			String streamName = fileEXList[0];
		        			String fileEX = fileEXList[1];
		        			// only media list content is served here
		        			if(appInstObj.getMediaReaderContentType(fileEX) != 2)
			        			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.getChars("",173)+appNameToProcess+""+appInstanceNameToProcess+""+ fileEX + "" +streamName);
		        			else
		        			{ 
		        				// Parse failures come back as null and are only logged.
		        				MediaList mediaList = MediaListUtils.parseMediaList(appInstObj, streamName, fileEX, null);
		        				if (mediaList == null)
		        					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.getChars("",-89)+appNameToProcess+""+appInstanceNameToProcess+""+ fileEX + "" +streamName);
		        				else
		        				{
		        		        	if (formatStrVal.equalsIgnoreCase(Base64.getChars("",3)))
		        		        	{
			        					StringBuffer dynStr = new StringBuffer();
			        					
			        					dynStr.append(FileChunk.toString(3,""));
			        					dynStr.append(FileChunk.toString(18,""));
			        					// The stream name, scheme, server, application and
			        					// instance are XML-escaped before they go into the markup.
			        					dynStr.append(FileChunk.toString(4, "")+escapeXml(streamName)+Base64.getChars("",62));
			        					dynStr.append(FileChunk.toString(-65,""));
			        					
			        					dynStr.append(Base64.getChars("",3));
			        					dynStr.append(FileChunk.toString(1189,""));
			        					dynStr.append(FileChunk.toString(62, "") + escapeXml(schemeStrVal)+Base64.getChars("",19)+escapeXml(serverStrVal)+""+escapeXml(appNameToProcess)+""+escapeXml(appInstanceNameToProcess) + FileChunk.toString(-61,""));
				
				            			// Only renditions of the first segment are listed. With no
				            			// segment, the document has only its opening and closing
				            			// parts.
				            			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
				            			if (mediaListSegment != null)
				            			{
				            				List<MediaListRendition> renditionList = mediaListSegment.getRenditions();
					            			Iterator<MediaListRendition> renditionItr = renditionList.iterator();
					            			while(renditionItr.hasNext())
					            			{
					            				MediaListRendition rendition = renditionItr.next();					            				
					            				
					            				// Name, size and bitrate attributes are added only
					            				// when the value is set or positive, so a rendition
					            				// with none of them gives a bare element.
					            				String uidName = "";
					            				if (rendition.getName() != null)
					            					uidName = FileChunk.toString(64,"")+rendition.getName()+"";
					            				
						        				String widthStr = "";
						        				String heightStr = "";
								            	if (rendition.getWidth() > 0)
								            	{
							        				widthStr = Base64.getChars("",4)+rendition.getWidth()+"";
								            	}
							            		if (rendition.getHeight() > 0)
							            			heightStr = Base64.getChars("",1071)+rendition.getHeight()+"";
								            	
								            	String bitrateStr = "";
								            	// Total bitrate is divided by 1000 with integer
								            	// division, so 2,500,000 gives 2500 and 1,999 gives
								            	// 1.
								            	if (rendition.getBitrateTotal() > 0)
								            		bitrateStr = FileChunk.toString(91,"")+(rendition.getBitrateTotal()/1000)+"";
								                				
				
					            				dynStr.append(FileChunk.toString(-79,"")+uidName+bitrateStr+widthStr+heightStr+FileChunk.toString(144,""));
					            			}
				            			}

		
		            					dynStr.append(FileChunk.toString(399,""));
		            					smilText = dynStr.toString();
		        		        	}
		        		        	else if (formatStrVal.equalsIgnoreCase(FileChunk.toString(-74,"")))
		        		        	{
			        					// Walks the renditions the same way as the first layout,
			        					// but with different surrounding markup and attribute
			        					// text.
			        					StringBuffer dynStr = new StringBuffer();
			        					
			        					dynStr.append(FileChunk.toString(3,""));
			        					dynStr.append(Base64.getChars("",6));
			        					dynStr.append(Base64.getChars("",133));
			        					dynStr.append(FileChunk.toString(-39,"") + escapeXml(streamName) + FileChunk.toString(-91,""));
			        					dynStr.append(FileChunk.toString(341,"") + escapeXml(streamName) + FileChunk.toString(2337,""));
			        					dynStr.append(Base64.getChars("",513) + escapeXml(schemeStrVal)+FileChunk.toString(825,"")+ escapeXml(serverStrVal)+""+escapeXml(appNameToProcess)+""+escapeXml(appInstanceNameToProcess) + Base64.getChars("",551));
			        					dynStr.append(Base64.getChars("",171));
	
	            						MediaListSegment mediaListSegment = mediaList.getFirstSegment();
				            			if (mediaListSegment != null)
				            			{
				            				List<MediaListRendition> renditionList = mediaListSegment.getRenditions();
					            			Iterator<MediaListRendition> renditionItr = renditionList.iterator();
					            			while(renditionItr.hasNext())
					            			{
					            				MediaListRendition rendition = renditionItr.next();					            				
					            				
					            				String uidName = "";
					            				if (rendition.getName() != null)
					            					uidName = FileChunk.toString(5,"")+rendition.getName()+"";
					            				
						        				String widthStr = "";
						        				String heightStr = "";
								            	if (rendition.getWidth() > 0)
								            	{
							        				widthStr = FileChunk.toString(6,"")+rendition.getWidth()+"";
								            	}
							            		if (rendition.getHeight() > 0)
							            			heightStr = Base64.getChars("",12)+rendition.getHeight()+"";
								            	
								            	String bitrateStr = "";
								            	if (rendition.getBitrateTotal() > 0)
								            		bitrateStr = FileChunk.toString(4,"")+(rendition.getBitrateTotal()/1000)+"";
								                				
				
					            				dynStr.append(Base64.getChars("",3087)+uidName+bitrateStr+widthStr+heightStr+Base64.getChars("",94));
					            			}
				            			}
		
										dynStr.append(FileChunk.toString(165,""));
			        					dynStr.append(FileChunk.toString(125,""));
			        					dynStr.append(FileChunk.toString(405,""));
			        					dynStr.append(FileChunk.toString(62,""));
				        					
		        		        		smilText = dynStr.toString();
		        		        	}
		        		        	else
		        		        	{
			        	            	// Any other format value falls back to the media list's
			        	            	// own SMIL serialisation.
			        	            	smilText = mediaList.toSMILString();		
		        		        	}
		        				}
		        			}
		        		}
					}
				}
	    	}
    	}
    	
    	try
    	{
    		if (smilText != null)
    		{
    			// The body is written as platform-default-charset bytes under the content type set
    			// at the start. Exceptions are logged, and nothing more is sent.
    			resp.setHeader(Base64.getChars("",-17), contentType);
    			resp.getOutputStream().write(smilText.getBytes());
    		}
    		else
    		{
    			// Reached for a missing query string or header and for every failed lookup above.
    			resp.setResponseCode(404);
    		}
    	}catch (Exception ex) {
    		WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.toString(4,"")+ex.toString());
    	}
    }

    /**
     * Replaces the five XML special characters with entities, so a&b<c becomes a&amp;b&lt;c. Other
     * characters pass through unchanged, and null is returned as null.
     */
    private static String escapeXml(String value)
    {
    	if (value == null)
    		return null;
    	StringBuilder sb = new StringBuilder(value.length());
    	for (int i = 0; i < value.length(); i++)
    	{
    		char c = value.charAt(i);
    		switch (c)
    		{
    			case '&': sb.append("&amp;"); break;
    			case '<': sb.append("&lt;"); break;
    			case '>': sb.append("&gt;"); break;
    			case '"': sb.append("&quot;"); break;
    			case '\'': sb.append("&apos;"); break;
    			default: sb.append(c);
    		}
    	}
    	return sb.toString();
    }
}
