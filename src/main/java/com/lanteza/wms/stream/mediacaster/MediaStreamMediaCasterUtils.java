/*
 * Resolves a requested stream name into the repeater origin URLs an edge pulls it from.
 * mapMediaCasterName first decides whether to redirect, using the resolved alias and fixed
 * substrings in the lowercased name. When it redirects, it expands client-domain and
 * referrer-domain variables in the origin URL, decodes the result into LiveMediaStreamURL objects,
 * fills in missing application and instance names, sets the stream name, and returns the URL
 * strings joined together. getRepeaterOriginURLs does the same expansion with fixed domain values
 * and returns the URL objects. The third method wraps a mapped name and its play parameters in a
 * MediaCasterMappedName.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class MediaStreamMediaCasterUtils
{
	private static final Class<MediaStreamMediaCasterUtils> CLASS = MediaStreamMediaCasterUtils.class;

	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String streamName)
	{
		try
		{

			// Redirecting is the default; only the substring checks below turn it off.
			boolean redirect = true;
			String aliasedStreamName = ((ApplicationInstance) appInstance).internalResolveStreamAlias(streamName);
			// When the resolved alias holds one fixed marker, redirection stays on only if the
			// requested name holds a second one.
			if (aliasedStreamName.indexOf(Base64.getChars("", 106)) >= 0)
			{
				if (streamName.indexOf(FileChunk.toString(117, "")) < 0)
					redirect = false;
			}

			// Lower-casing makes the five substring checks below case-insensitive.
			String tempStreamName = streamName.toLowerCase();
			if (redirect)
			{
				if (tempStreamName.indexOf(FileChunk.toString(134, "")) >= 0 || tempStreamName.indexOf(FileChunk.toString(-7, "")) >= 0
						|| tempStreamName.indexOf(Base64.getChars("", 1075)) >= 0 || tempStreamName.indexOf(FileChunk.toString(129, "")) >= 0
						|| tempStreamName.indexOf(Base64.getChars("", 55)) >= 0)
				{
					redirect = false;
				}
			}

			if (redirect)
			{
				String repeaterOriginUrl = appInstance.getRepeaterOriginUrl();
				// A client's origin URL replaces the application's even when it is null, and a
				// null value skips redirection.
				if (client != null)
					repeaterOriginUrl = client.getRepeaterOriginUrl();
				if (repeaterOriginUrl != null)
				{
					// Default used when there is no client, no URI property, or the URI fails to
					// parse.
					String clientDomain = FileChunk.toString(5, "");
					if (client != null)
					{
						String clientUri = client.getProperties().getPropertyStr(Base64.getChars("", 36));
						if (clientUri != null)
						{
							URI curURI = null;
							// A parse failure is swallowed, so the default domain is kept.
							try
							{
								curURI = new URI(clientUri);
								clientDomain = curURI.getHost();
								// The port is appended with no separator, so host "edge" on port
								// 1935 gives "edge1935".
								if (curURI.getPort() >= 0)
									clientDomain += "" + curURI.getPort();
							}
							catch (Exception e)
							{
							}
						}
					}

					String referrerDomain = FileChunk.toString(106, "");
					if (client != null)
					{
						String referrer = client.getReferrer();
						if (referrer != null)
						{
							URI curURI = null;
							try
							{
								curURI = new URI(referrer);
								referrerDomain = curURI.getHost();
								if (curURI.getPort() >= 0)
									referrerDomain += "" + curURI.getPort();
							}
							catch (Exception e)
							{
							}
						}
					}

					// These two variables are substituted into the origin URL before it is
					// decoded.
					Map<String, String> envMap = new HashMap<String, String>();
					envMap.put(Base64.getChars("", 12), clientDomain);
					envMap.put(FileChunk.toString(6, ""), referrerDomain);

					String repeaterURL = SystemUtils.expandEnvironmentVariables(repeaterOriginUrl, envMap);
					LiveMediaStreamURL[] repeaterURLs = LiveMediaStreamURL.decodeURL(repeaterURL, false);

					// The requested name is saved because streamName is rebuilt below from the URL
					// strings.
					String tempName = streamName;
					String appName = appInstance.getApplication().getName();
					String instName = appInstance.getName();
					if (repeaterURLs != null)
					{
						if (repeaterURLs.length > 0)
						{
							// From here streamName collects each URL's toString in array order.
							streamName = "";
							for (int i = 0; i < repeaterURLs.length; i++)
							{
								LiveMediaStreamURL curStreamURL = repeaterURLs[i];
								// Empty application or instance fields are filled from the calling
								// application instance.
								if (curStreamURL.getApplication().length() <= 0 && appName != null)
								{
									curStreamURL.setApplication(appName);
								}

								if (curStreamURL.getAppInstance().length() <= 0 && instName != null)
								{
									curStreamURL.setAppInstance(instName);
								}

								curStreamURL.setStreamName(tempName);

								if (streamName.length() > 0)
									streamName += "";
								streamName += curStreamURL.toString();
							}

							WMSLoggerFactory.getLogger(CLASS).debug(Base64.getChars("", 1053) + tempName + Base64.getChars("", 39) + repeaterURL + FileChunk.toString(135, "") + streamName);
						}
						else
							WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars("", 37) + repeaterURL);
					}
					else
						WMSLoggerFactory.getLogger(CLASS).error(FileChunk.toString(75, "") + repeaterURL);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars("", 129) + e.toString());
			e.printStackTrace();
		}
		// Returns the input name unchanged when redirection is off, no origin URL exists, or
		// decoding yields null or an empty array.
		return streamName;
	}
	
	/**
	 * Same expansion and filling as mapMediaCasterName, but with no client it uses fixed domain
	 * values, and it returns the URL objects rather than a joined string.
	 */
	public static LiveMediaStreamURL[] getRepeaterOriginURLs(String repeaterOriginUrl, IApplicationInstance appInstance, String streamName)
	{
		LiveMediaStreamURL[] repeaterURLs = null;
		try
		{
			if (repeaterOriginUrl != null)
			{
				String clientDomain = FileChunk.toString(546 / 91, "");
				String referrerDomain = Base64.getChars("", -91);

				Map<String, String> envMap = new HashMap<String, String>();
				envMap.put(FileChunk.toString(1215, ""), clientDomain);
				envMap.put(Base64.getChars("", -27), referrerDomain);

				String repeaterURL = SystemUtils.expandEnvironmentVariables(repeaterOriginUrl, envMap);
				// Returns null when repeaterOriginUrl is null; an empty array is returned as is
				// after an error is logged.
				repeaterURLs = LiveMediaStreamURL.decodeURL(repeaterURL, false);

				String appName = appInstance.getApplication().getName();
				String instName = appInstance.getName();
				if (repeaterURLs != null)
				{
					if (repeaterURLs.length > 0)
					{
						for (int i = 0; i < repeaterURLs.length; i++)
						{
							LiveMediaStreamURL curStreamURL = repeaterURLs[i];
							if (curStreamURL.getApplication().length() <= 0 && appName != null)
							{
								curStreamURL.setApplication(appName);
							}

							if (curStreamURL.getAppInstance().length() <= 0 && instName != null)
							{
								curStreamURL.setAppInstance(instName);
							}

							// Every decoded URL gets the same stream name.
							curStreamURL.setStreamName(streamName);
						}
					}
					else
						WMSLoggerFactory.getLogger(CLASS).error(FileChunk.toString(3, "") + repeaterURL);
				}
				else
					WMSLoggerFactory.getLogger(CLASS).error(FileChunk.toString(165, "") + repeaterURL);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.toString(1827, "") + e.toString());
			e.printStackTrace();
		}

		return repeaterURLs;
	}

	/**
	 * Copies the arguments into a new MediaCasterMappedName; playReset is stored as
	 * playTransition.
	 */
	public static MediaCasterMappedName mapMediaCasterName(IMediaStream mediaStream, String mapName, String oldName, String oldNameExt, String queryString, double playStart, double playLen, int playReset)
	{
		IClient client = mediaStream.getClient();
		// The stream's client supplies the origin URL and domains; without a client, the
		// application instance's origin URL and the default domains are used.
		mapName = mapMediaCasterName(mediaStream.getStreams().getAppInstance(), client, mapName);

		MediaCasterMappedName myMap = new MediaCasterMappedName();
		myMap.name = mapName;
		myMap.oldName = oldName;
		myMap.ext = oldNameExt;
		myMap.queryStr = queryString;
		myMap.playStart = playStart;
		myMap.playLen = playLen;
		myMap.playTransition = playReset;

		return myMap;
	}

}
