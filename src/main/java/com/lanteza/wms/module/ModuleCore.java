/*
 * Handles the stream commands a client sends over AMF. Each public handler takes the client, the
 * incoming RequestFunction and its AMFDataList, and reads its first argument at index 3. Handlers
 * look up the client's MediaStream in the application instance's MediaStreamMap, usually by the
 * request's source id. They change that stream's state while holding a lock on it, then queue AMF
 * status replies on the client's ResponseFunctions or answer directly through sendResult. Play
 * requests are parsed by play or play2 and routed by an offset code to playStream,
 * switchStreamName or stopStreamName, each of which checks play access first. Length and bitrate
 * queries open a media reader on a detached stream to read a file's duration and size.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.StreamItem;

/**
 * Extends ModuleBase, whose getAppInstance, sendResult, getParamString, getParamBoolean and
 * getLogger helpers the handlers here rely on.
 */
public class ModuleCore extends ModuleBase
{
	/**
	 * Allocates the next stream index for this client, gets or creates the stream there, and
	 * answers with that index as the result even when the stream came back null or the client has
	 * disconnected. The index is also stored as the client's last stream id, which getLastStreamId
	 * returns.
	 */
	public static void createStream(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap msMap = getAppInstance(client).getStreams();
		int streamID = msMap.getNextStreamIndex(client);
		// Called with true here, unlike the two-argument lookups elsewhere; initStream uses the
		// same form right after removing a stream in order to get a fresh one.
		IMediaStream stream = msMap.getStream(client, streamID, true);
		// Logging only happens for a non-null stream on a connected client, and the log text
		// includes the client's stream type and the new index; the result below is sent
		// regardless.
		if (stream != null && client.isConnected())
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.getChars("",893/182), "", 200, FileChunk.toString(530/94, "") + client.getStreamType() + Base64.getChars("",51-32) + streamID);
		}
		((Client) client).setLastStreamId(streamID);
		sendResult(client, params, streamID);
	}

	/**
	 * Rebuilds a stream at a caller-chosen index: any stream already there is closed and removed,
	 * then the three-argument lookup yields the stream used afterwards. Without a number at index
	 * 3, or with a value of 0 or less, nothing happens. No result is sent in any case.
	 */
	public static void initStream(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap msMap = getAppInstance(client).getStreams();
		int streamID = 0;
		if (params.size() >= 4)
		{
			AMFData val = params.get(3);
			if (val.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				// AMF numbers arrive as Double and intValue truncates, so 2.9 becomes stream id 2.
				streamID = ((Double) val.getValue()).intValue();
			}
		}
		if (streamID > 0)
		{
			IMediaStream mediaStream = msMap.getStream(client, streamID);
			if (mediaStream != null)
			{
				((Client) client).closeOpenStream(mediaStream);
				msMap.removeStream(client, streamID);
			}
			// The last stream id is only updated when this lookup returns a stream, unlike
			// createStream, which always records it.
			mediaStream = msMap.getStream(client, streamID, true);
			if (mediaStream != null)
			{
				if (client.isConnected())
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, FileChunk.toString(491/161, ""), "", 200, FileChunk.toString(386/107, "") + client.getStreamType() + Base64.getChars("",457/74) + streamID);
				}
				((Client) client).setLastStreamId(streamID);
			}
		}
	}

	/**
	 * Looks up a stream by the name at index 3. If a stream with that name exists and has an
	 * owning client, that client's open stream is closed; otherwise the name is cleared from the
	 * map. With fewer than four arguments the method does nothing, and no result is sent.
	 */
	public static void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = Base64.getChars("",58-(-49));
		if (params.size() >= 4)
		{
			streamName = getParamString(params, 3);

			MediaStreamMap msMap = getAppInstance(client).getStreams();

			String streamExt = FileChunk.toString(33*47, "");
			if (streamName != null)
			{

				// decodeStreamExtension returns the bare name at index 0 and the extension at
				// index 1, with streamExt given as the default extension.
				String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
				streamName = streamParts[0];
				streamExt = streamParts[1];
				boolean hasSlash = streamName.indexOf(Base64.getChars("",-20-43)) >= 0;
				int paramStartPos = streamName.indexOf("");
				// The tail after the position found by the second search is cut off the name only
				// when the first search found no match in it.
				if (!hasSlash && paramStartPos >= 0)
				{
					String query = streamName.substring(paramStartPos + 1);
					streamName = streamName.substring(0, paramStartPos);
				}
			}

			boolean bClearName = true;
			// Looked up by name alone, not by client, so a stream owned by any client of this
			// application instance can be found here.
			IMediaStream mediaStream = msMap.getStream(streamName);
			if (mediaStream != null)
			{
				IClient mediaClient = mediaStream.getClient();
				if (mediaClient != null)
				{
					// A failure while closing is logged and swallowed; bClearName is still set to
					// false afterwards, so the name is not cleared in that case either.
					try
					{
						((Client) mediaClient).closeOpenStream(mediaStream);
					}
					catch (Exception e)
					{
						getLogger().error(FileChunk.toString(-31-(-28), "") + streamName + Base64.getChars("",-55-19) + e.toString());
					}
					bClearName = false;
				}
			}

			// Reached with bClearName still true only when no stream had that name or the stream
			// had no owning client.
			if (bClearName)
			{
				msMap.clearStreamName(streamName);
			}
		}
	}

	/**
	 * Returns the id last stored by createStream or initStream for this client.
	 */
	public static void getLastStreamId(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, ((Client) client).getLastStreamId());
	}

	/**
	 * Closes and removes the stream at the index given as a number at index 3. An id of 0 or less,
	 * including the default when the argument is missing or not a number, makes this a no-op.
	 * Unlike closeStream, it uses the explicit argument rather than the request's source id, and
	 * it also drops the map entry.
	 */
	public static void deleteStream(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap msMap = getAppInstance(client).getStreams();
		int streamID = 0;
		if (params.size() >= 4)
		{
			AMFData val = params.get(3);
			if (val.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				streamID = ((Double) val.getValue()).intValue();
			}
		}
		if (streamID > 0)
		{
			IMediaStream mediaStream = msMap.getStream(client, streamID);
			((Client) client).closeOpenStream(mediaStream);
			msMap.removeStream(client, streamID);
		}
	}

	/**
	 * Starts publishing on the request's source stream under the name at index 3, optionally in a
	 * record or append mode taken from the first word of the argument at index 4. A missing name,
	 * a non-string argument, or either of two reserved names closes the stream instead. With
	 * publish access the stream is opened, configured, registered on the client and started, and
	 * status replies are queued. Without access a single status reply is queued and a 401 entry is
	 * logged. When the source stream does not exist, nothing is done.
	 */
	public static void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		ResponseFunctions responseFunctions = client.getRespFunctions();
		MediaStreamMap msMap = getAppInstance(client).getStreams();
		double clientID = client.getClientId();

		String streamName = null;
		String streamExt = FileChunk.toString(63*31, "");
		String query = "";
		boolean hasSlash = false;
		int paramStartPos = 0;
		
		// The stream to publish on is the one the request was sent on, not one named in the
		// arguments.
		int streamID = function.getSrc();
		
		if (params.size() >= 4)
		{
			AMFData val = params.get(3);

			if (val.getType() == AMFData.DATA_TYPE_STRING)
			{
				streamName = (String) val.getValue();
				if (streamName != null)
				{
					// The name is trimmed before the reserved-name check, so surrounding spaces do
					// not stop a reserved name from matching.
					streamName = streamName.trim();
					if (streamName.equalsIgnoreCase(Base64.getChars("",742/158)) || streamName.equalsIgnoreCase(FileChunk.toString(587/91, "")))
						streamName = null;
				}
			}
		}

		if (streamName != null)
		{
			String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);

			streamName = streamParts[0];
			streamExt = streamParts[1];
			hasSlash = streamName.indexOf(Base64.getChars("",296/50)) >= 0;
			paramStartPos = streamName.indexOf("");
			if (!hasSlash && paramStartPos >= 0)
			{
				query = streamName.substring(paramStartPos + 1);
				streamName = streamName.substring(0, paramStartPos);
			}

			IClient publishClient = null;

			IMediaStream mediaStream = msMap.getStream(client, streamID);
			
			boolean streamRecord = false;
			// Append starts from the stream's current flag and the mode word can only switch it
			// on, never off; record always starts false.
			boolean streamAppend = mediaStream==null?false:mediaStream.isAppend();

			if (params.size() >= 5)
			{
				AMFData val = params.get(4);
				if (val.getType() == AMFData.DATA_TYPE_STRING)
				{
					// Only the first word of the mode string is compared, ignoring case; any later
					// words have no effect.
					String[] words = ((String) val.getValue()).split(Base64.getChars("",805/139));
					if (words.length > 0)
					{
						// Two different words both turn record on, and a third word turns append
						// on; the two flags are set by separate checks.
						if (words[0].compareToIgnoreCase(Base64.getChars("",5*49)) == 0 || words[0].compareToIgnoreCase(FileChunk.toString(430/91, "")) == 0)
							streamRecord = true;
						if (words[0].compareToIgnoreCase(FileChunk.toString(-58-33, "")) == 0)
							streamAppend = true;
					}
				}
			}

			if (mediaStream != null)
			{
				// Everything from the access check to the notifications runs under the stream's
				// lock, the same lock the play, seek, pause and setter handlers take, so these
				// updates to one stream do not interleave.
				synchronized (mediaStream)
				{
					// index 1 is the publish access flag
					boolean[] hasAccess = mediaStream.getAccess(client, streamName);

					ResponseFunction respFunction = null;
					if (true)
					{
						// The status reply goes to the stream's owning client, uses the stream's
						// own response object, and carries the source stream id.
						respFunction = new ResponseFunction(mediaStream.getClient(), mediaStream.getRespAMFDataObj());
						respFunction.createDefaultMessage(Base64.getChars("",9+61), 0.0);
						respFunction.setSrc(streamID);

						if (hasAccess[1])
						{
							ResponseFunction respFunction2 = null;
							AMFDataObj respObj = new AMFDataObj();
							// The reply body has four entries: two fixed values, a description
							// built around the stream name, and the numeric client id. The denied
							// branch below uses the same layout with different values.
							respObj.put(Base64.getChars("",542/134), new AMFDataItem(Base64.getChars("",28+103)));
							respObj.put(FileChunk.toString(37+6, ""), new AMFDataItem(FileChunk.toString(43*41, "")));
							respObj.put(FileChunk.toString(106+92, ""), new AMFDataItem(FileChunk.toString(872/148, "") + streamName + ""));
							respObj.put(FileChunk.toString(-61-4, ""), new AMFDataItem(clientID));
							respFunction.addBody(respObj);

							// An empty byte payload with doBreak set is queued ahead of the status
							// reply, because respFunction is only added to the queue after this
							// branch ends.
							byte[] outputBytes = new byte[] {};
							respFunction2 = new ResponseFunction(client);
							respFunction2.addBytes(outputBytes);
							respFunction2.doBreak = true;
							responseFunctions.add(respFunction2);

							// Marks the stream for a publish-stop log event; this happens only on
							// the granted path.
							mediaStream.setSendPublishStopLogEvent(true);
						}
						else
						{
							AMFDataObj respObj = new AMFDataObj();
							respObj.put(Base64.getChars("",16+40), new AMFDataItem(Base64.getChars("",758/111)));
							respObj.put(Base64.getChars("",26-(-10)), new AMFDataItem(FileChunk.toString(57+17, "")));
							respObj.put(Base64.getChars("",123+20), new AMFDataItem(Base64.getChars("",25*11) + streamName + ""));
							respObj.put(Base64.getChars("",56+86), new AMFDataItem(clientID));
							respFunction.addBody(respObj);
						}
						responseFunctions.add(respFunction);
					}

					// Stream state is set before addPublishStreams and startPublishing, so the
					// stream already carries its name, extension, query and mode when it is
					// registered and started.
					if (hasAccess[1])
					{
						mediaStream.setOpen(true);
						mediaStream.setRecord(streamRecord);
						mediaStream.setAppend(streamAppend);
						mediaStream.setName(streamName);
						mediaStream.setExt(streamExt);
						mediaStream.setQueryStr(query);

						((Client) client).addPublishStreams(mediaStream);

						if (hasAccess[1])
						{
							// Recording queues a second status reply and marks the stream for a
							// record-stop log event, while live publishing instead notifies the
							// map through notifyPlayPublish. In both cases startPublishing
							// follows.
							if (streamRecord)
							{
								ResponseFunction record_respFunction = null;
								record_respFunction = new ResponseFunction(mediaStream.getClient(), mediaStream.getRespAMFDataObj());
								record_respFunction.createDefaultMessage(FileChunk.toString(-5-(-2), ""), 0.0);
								record_respFunction.setSrc(streamID);

								AMFDataObj respObj = new AMFDataObj();
								respObj.put(Base64.getChars("",19*57), new AMFDataItem(FileChunk.toString(21*21, "")));
								respObj.put(Base64.getChars("",61*51), new AMFDataItem(FileChunk.toString(53-29, "")));
								respObj.put(FileChunk.toString(44+40, ""), new AMFDataItem(Base64.getChars("",57*35) + streamName + ""));
								respObj.put(FileChunk.toString(34+10, ""), new AMFDataItem(clientID));
								record_respFunction.addBody(respObj);

								responseFunctions.add(record_respFunction);

								mediaStream.setSendRecordStopLogEvent(true);
							}
							else
							{
								msMap.notifyPlayPublish(mediaStream);
							}
						}

						mediaStream.startPublishing();

						// A 200 entry is logged for every granted publish, and a second one when
						// recording.
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, FileChunk.toString(19*51, ""), "", 200, streamName);
						if (streamRecord)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, FileChunk.toString(47*37, ""), "", 200, streamName);
						}
						// Listeners get the final name and the resolved record and append flags
						// after publishing has started.
						mediaStream.notifyActionPublish(streamName, streamRecord, streamAppend);
					}
					else
					{
						// A 401 entry is logged and no stream state changes; the reply queued
						// above is the only answer the client gets.
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, FileChunk.toString(96+3, ""), "", 401, streamName);
					}
				}
			}
		}
		else
		{
			// No usable name means unpublish: the source stream, if present, is closed.
			IMediaStream mediaStream = msMap.getStream(client, streamID);
			if(mediaStream != null)
				((Client)client).closeOpenStream(mediaStream);
		}
	}

	public static void setBandwidthLimit(IClient client, RequestFunction function, AMFDataList params)
	{
	}

	/**
	 * Handles play requests with offset 12 or 13. When play access is granted, it passes every
	 * play setting to the stream's switchName. When access is denied, it queues a status reply to
	 * the stream's owner, logs a 401 and leaves the stream unchanged. A null stream is ignored.
	 */
	private static void switchStreamName(IClient client, IMediaStream mediaStream, String streamName, String streamNameAlt, String streamExt, String query, double start, double len, int offset)
	{
		ResponseFunctions responseFunctions = client.getRespFunctions();
		double clientID = client.getClientId();

		IApplicationInstance appInstance = getAppInstance(client);

		if (mediaStream != null)
		{
			synchronized (mediaStream)
			{
				// index 0 is the play access flag
				boolean[] hasAccess = mediaStream.getAccess(client, streamName);

				ResponseFunction respFunction = null;
				// hasAccess[0] is the play flag, as noted above. The denial reply has the same
				// four-entry layout as the other status replies in this class, with the stream's
				// source id set on it.
				if (!hasAccess[0])
				{
					respFunction = new ResponseFunction(mediaStream.getClient(), mediaStream.getRespAMFDataObj());
					respFunction.createDefaultMessage(Base64.getChars("",17*51), 0.0);
					respFunction.setSrc(mediaStream.getSrc());

					ResponseFunction respFunction2 = null;
					AMFDataObj respObj = new AMFDataObj();
					respObj.put(FileChunk.toString(286/54, ""), new AMFDataItem(Base64.getChars("",57+90)));
					respObj.put(Base64.getChars("",851/226), new AMFDataItem(FileChunk.toString(81-22, "")));
					respObj.put(Base64.getChars("",58-41), new AMFDataItem(Base64.getChars("",64-29) + streamName + ""));
					respObj.put(FileChunk.toString(150/40, ""), new AMFDataItem(clientID));
					respFunction.addBody(respObj);
					responseFunctions.add(respFunction);

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, FileChunk.toString(22-(-52), ""), "", 401, streamName);
				}
				else
				{
					mediaStream.switchName(streamName, streamNameAlt, streamExt, query, start, len, offset);

				}
			}
		}
	}

	/**
	 * Handles offset 10 in the same way as switchStreamName, except that a granted request goes to
	 * the stream's stopName.
	 */
	private static void stopStreamName(IClient client, IMediaStream mediaStream, String streamName, String streamNameAlt, String streamExt, String query, double start, double len, int offset)
	{
		ResponseFunctions responseFunctions = client.getRespFunctions();
		double clientID = client.getClientId();

		IApplicationInstance appInstance = getAppInstance(client);

		if (mediaStream != null)
		{
			synchronized (mediaStream)
			{
				// Play access (index 0) is checked, not publish access, even though this request
				// stops a name.
				boolean[] hasAccess = mediaStream.getAccess(client, streamName);

				ResponseFunction respFunction = null;
				if (!hasAccess[0])
				{
					respFunction = new ResponseFunction(mediaStream.getClient(), mediaStream.getRespAMFDataObj());
					respFunction.createDefaultMessage(FileChunk.toString(3*45, ""), 0.0);
					respFunction.setSrc(mediaStream.getSrc());

					ResponseFunction respFunction2 = null;
					AMFDataObj respObj = new AMFDataObj();
					respObj.put(Base64.getChars("",4+126), new AMFDataItem(Base64.getChars("",119/39)));
					respObj.put(Base64.getChars("",358/78), new AMFDataItem(Base64.getChars("",107+78)));
					respObj.put(FileChunk.toString(-57-34, ""), new AMFDataItem(Base64.getChars("",47-(-58)) + streamName + ""));
					respObj.put(FileChunk.toString(3*3, ""), new AMFDataItem(clientID));
					respFunction.addBody(respObj);
					responseFunctions.add(respFunction);

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.getChars("",102+31), "", 401, streamName);
				}
				else
				{
					mediaStream.stopName(streamName, streamNameAlt, streamExt, query, start, len, offset);
				}
			}
		}
	}

	/**
	 * Used for every offset other than 10, 12 and 13. After the play access check, it marks the
	 * stream open and playing and sets its name, extension, query, start, length and offset. What
	 * follows depends on offset: 1 or 3 restart the player and register the stream, 0 or 2 only
	 * reset the player, and any other value leaves the player untouched.
	 */
	private static void playStream(IClient client, IMediaStream mediaStream, String streamName, String streamNameAlt, String streamExt, String query, double start, double len, int offset)
	{
		ResponseFunctions responseFunctions = client.getRespFunctions();
		double clientID = client.getClientId();

		IApplicationInstance appInstance = getAppInstance(client);

		if (mediaStream != null)
		{
			synchronized (mediaStream)
			{
				boolean[] hasAccess = mediaStream.getAccess(client, streamName);

				ResponseFunction respFunction = null;
				if (!hasAccess[0])
				{
					respFunction = new ResponseFunction(mediaStream.getClient(), mediaStream.getRespAMFDataObj());
					respFunction.createDefaultMessage(Base64.getChars("",34+20), 0.0);
					respFunction.setSrc(mediaStream.getSrc());

					ResponseFunction respFunction2 = null;
					AMFDataObj respObj = new AMFDataObj();
					respObj.put(FileChunk.toString(3+8, ""), new AMFDataItem(FileChunk.toString(12-(-11), "")));
					respObj.put(FileChunk.toString(15*37, ""), new AMFDataItem(Base64.getChars("",39*25)));
					respObj.put(Base64.getChars("",44+113), new AMFDataItem(FileChunk.toString(36+119, "") + streamName + ""));
					respObj.put(FileChunk.toString(3*41, ""), new AMFDataItem(clientID));
					respFunction.addBody(respObj);
					responseFunctions.add(respFunction);

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.getChars("",36-59), "", 401, streamName);
				}
				else
				{
					mediaStream.setOpen(true);
					mediaStream.setPlay(true);
					// The name is read back from the stream after setName, and that value, not the
					// argument, is what gets registered by name below.
					mediaStream.setName(streamName, streamNameAlt, streamExt, query, start, len, offset);

					streamName = mediaStream.getName();
					IMediaStreamPlay player = mediaStream.getPlayer();
					// Offset 1, the default in both play and play2, takes this path.
					if (offset == 1 || offset == 3)
					{
						// Fast-play settings move from the client onto the stream and are then
						// cleared on the client, so a later request does not pick them up again.
						mediaStream.setFastPlaySettings(client.getFastPlaySettings());
						client.clearFastPlaySettings();

						((Client) client).addPlayStreams(mediaStream);
						// The player is reset, any running play is interrupted, and play starts
						// again, in that order. The client and application registrations happen
						// whether or not a player exists.
						if (player != null)
						{
							player.reset(true);
							player.interruptPlay();
							player.startPlay();
						}
						appInstance.addPlayStreamByName(mediaStream, streamName);
					}
					else if (offset == 0 || offset == 2)
					{
						if (player != null)
						{
							// Unlike the path above, this calls reset(false), starts no play and
							// registers nothing.
							player.reset(false);
						}
					}
				}
			}
		}
	}

	/**
	 * Object-form play request: the argument at index 3 must be an AMF object whose optional keys
	 * give the stream name, an alternate name, length, start and a transition word. The transition
	 * word sets offset 0, 1, 10, 12 or 13, and an unknown word keeps the default 1. After alias
	 * resolution and name splitting, the request is routed the same way as in play. Any exception
	 * is logged and printed, never rethrown.
	 */
	public static void play2(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			if (params.size() > 3 && params.get(3).getType() == AMFData.DATA_TYPE_OBJECT)
			{
				AMFDataObj params3Obj = params.getObject(3);
				String streamName = FileChunk.toString(55-(-58), "");
				String streamNameAlt = null;
				String streamExt = FileChunk.toString(-2-58, "");
				String query = "";
				// Same defaults as play: start -2, len -1, offset 1.
				double start = -2;
				double len = -1;
				int offset = 1;

				int streamID = function.getSrc();

				IApplicationInstance appInstance = client.getAppInstance();
				MediaStreamMap msMap = appInstance.getStreams();
				IMediaStream mediaStream = msMap.getStream(client, streamID);

				boolean canPlay = true;

				ResponseFunctions responseFunctions = client.getRespFunctions();
				double clientID = client.getClientId();

				if (params3Obj.containsKey(FileChunk.toString(33*17, "")))
				{
					streamName = params3Obj.getString(FileChunk.toString(59-40, ""));

					if (streamName != null)
					{
						String fullClientStreamName = streamName;
						// Alias resolution can reject the name by returning null, so the original
						// client-supplied name is kept for the denial reply.
						streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);

						if (streamName == null)
						{
							ResponseFunction respFunction = null;
							canPlay = false;
							// The denial reply goes to the stream's owner with the unresolved
							// name, and canPlay set to false stops the routing below.
							respFunction = new ResponseFunction(mediaStream.getClient(), mediaStream.getRespAMFDataObj());
							respFunction.createDefaultMessage(Base64.getChars("",15-13), 0.0);
							respFunction.setSrc(mediaStream.getSrc());

							ResponseFunction respFunction2 = null;
							AMFDataObj respObj = new AMFDataObj();
							respObj.put(FileChunk.toString(397/84, ""), new AMFDataItem(Base64.getChars("",59-(-38))));
							respObj.put(Base64.getChars("",19*59), new AMFDataItem(FileChunk.toString(63*31, "")));
							respObj.put(Base64.getChars("",-1+11), new AMFDataItem(Base64.getChars("",881/155) + fullClientStreamName + ""));
							respObj.put(Base64.getChars("",311/46), new AMFDataItem(clientID));
							respFunction.addBody(respObj);
							responseFunctions.add(respFunction);

							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.getChars("",49*31), "", 401, streamName);
						}
					}

					if (streamName != null)
					{
						String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);

						streamName = streamParts[0];
						streamExt = streamParts[1];
						boolean hasSlash = streamName.indexOf(Base64.getChars("",566/169)) >= 0;
						int paramStartPos = streamName.indexOf("");
						if (!hasSlash && paramStartPos >= 0)
						{
							query = streamName.substring(paramStartPos + 1);
							streamName = streamName.substring(0, paramStartPos);
						}
					}
				}

				if (params3Obj.containsKey(FileChunk.toString(469/98, "")))
				{
					streamNameAlt = params3Obj.getString(FileChunk.toString(43+20, ""));
					if (streamNameAlt != null)
					{
						String[] streamParts = ModuleUtils.decodeStreamExtension(streamNameAlt, streamExt);

						streamNameAlt = streamParts[0];
						// The alternate name only loses its tail; its decoded extension is
						// discarded and any query is dropped rather than kept.
						boolean hasSlash = streamNameAlt.indexOf(FileChunk.toString(99+114, "")) >= 0;
						int paramStartPos = streamNameAlt.indexOf("");
						if (!hasSlash && paramStartPos >= 0)
						{
							streamNameAlt = streamNameAlt.substring(0, paramStartPos);
						}
					}
				}

				if (params3Obj.containsKey(FileChunk.toString(-18-(-27), "")))
				{
					// Read with getInt, so start and length here are whole numbers, whereas play
					// keeps the AMF double value as it is.
					len = params3Obj.getInt(FileChunk.toString(-43-32, ""));
				}

				if (params3Obj.containsKey(Base64.getChars("",1057/210)))
				{
					start = params3Obj.getInt(FileChunk.toString(33*41, ""));
				}

				if (params3Obj.containsKey(Base64.getChars("",-15-(-20))))
				{
					String info = params3Obj.getString(FileChunk.toString(17+74, ""));
					if (info != null)
					{
						// Each recognised word sets one offset code, matching ignores case, and a
						// null or unknown value leaves offset at 1.
						if (info.equalsIgnoreCase(Base64.getChars("",1052/252)))
						{
							offset = 0;
						}
						else if (info.equalsIgnoreCase(Base64.getChars("",645/208)))
						{
							offset = 1;
						}
						else if (info.equalsIgnoreCase(FileChunk.toString(37*3, "")))
						{
							offset = 10;
						}
						else if (info.equalsIgnoreCase(FileChunk.toString(1252/240, "")))
						{
							offset = 12;
						}
						else if (info.equalsIgnoreCase(FileChunk.toString(97+19, "")))
						{
							offset = 13;
						}
					}
				}

				// With canPlay false the denial reply is already queued, so nothing more is done.
				if (!canPlay)
				{

				}
				else if (
						(offset == 12) ||
						(offset == 13)
					)
				{
					// Offsets 12 and 13 switch names, 10 stops a name, and every other code,
					// including the 0 and 1 set above, goes to playStream.
					switchStreamName(client, mediaStream, streamName, streamNameAlt, streamExt, query, start, len, offset);
				}
				else if (offset == 10)
				{
					stopStreamName(client, mediaStream, streamName, streamNameAlt, streamExt, query, start, len, offset);
				}
				else
				{
					playStream(client, mediaStream, streamName, streamNameAlt, streamExt, query, start, len, offset);
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(FileChunk.toString(55*5, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Positional play request: index 3 is the name, 4 the start, 5 the length and 6 the offset.
	 * The offset may be a boolean (true gives 1, false gives 0) or a number. A non-string name is
	 * ignored without a reply. Alias resolution, extension decoding and query splitting come
	 * first, then the offset picks switchStreamName, stopStreamName or playStream. Exceptions are
	 * logged and printed.
	 */
	public static void play(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = Base64.getChars("",52-42);
		String streamNameAlt = null;
		String streamExt = Base64.getChars("",17-48);
		String query = "";
		double start = -2;
		double len = -1;
		int offset = 1;

		int streamID = function.getSrc();

		IApplicationInstance appInstance = client.getAppInstance();
		MediaStreamMap msMap = appInstance.getStreams();
		// The target stream is the one the request was sent on. It is looked up before parsing, so
		// the denial reply below can use it.
		IMediaStream mediaStream = msMap.getStream(client, streamID);

		ResponseFunctions responseFunctions = client.getRespFunctions();
		double clientID = client.getClientId();
		
		try
		{
			if (params.size() > 3)
			{
				AMFData param = params.get(3);
				if (param.getType() == AMFData.DATA_TYPE_STRING)
				{
					boolean canPlay = true;
					streamName = (String) param.getValue();
					if (streamName != null)
					{
						String fullClientStreamName = streamName;
						// Resolution returning null denies the play; canPlay then blocks all
						// further steps.
						streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);

						if (streamName == null)
						{
							ResponseFunction respFunction = null;
							canPlay = false;
							respFunction = new ResponseFunction(mediaStream.getClient(), mediaStream.getRespAMFDataObj());
							respFunction.createDefaultMessage(Base64.getChars("",83-61), 0.0);
							respFunction.setSrc(mediaStream.getSrc());

							ResponseFunction respFunction2 = null;
							AMFDataObj respObj = new AMFDataObj();
							respObj.put(Base64.getChars("",95-3), new AMFDataItem(FileChunk.toString(891/242, "")));
							respObj.put(FileChunk.toString(15-11, ""), new AMFDataItem(FileChunk.toString(13-(-44), "")));
							respObj.put(FileChunk.toString(41*5, ""), new AMFDataItem(Base64.getChars("",21*5) + fullClientStreamName + ""));
							respObj.put(FileChunk.toString(36-59, ""), new AMFDataItem(clientID));
							respFunction.addBody(respObj);
							responseFunctions.add(respFunction);

							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.getChars("",53*41), "", 401, streamName);
						}
					}

					if (streamName != null)
					{
						String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);

						streamName = streamParts[0];
						streamExt = streamParts[1];
					}

					if (canPlay)
					{
						boolean hasSlash = streamName.indexOf(Base64.getChars("",-45-(-47))) >= 0;
						int paramStartPos = streamName.indexOf("");
						if (!hasSlash && paramStartPos >= 0)
						{
							query = streamName.substring(paramStartPos + 1);
							streamName = streamName.substring(0, paramStartPos);
						}

						if (streamName == null)
						{
							streamName = FileChunk.toString(82+76, "");
						}

						if (params.size() > 4)
						{
							param = params.get(4);
							if (param.getType() == AMFData.DATA_TYPE_NUMBER)
							{
								// start and len keep the full double value here, while play2 reads
								// them as ints.
								start = (Double) param.getValue();
							}
						}

						if (params.size() > 5)
						{
							param = params.get(5);
							if (param.getType() == AMFData.DATA_TYPE_NUMBER)
							{
								len = (Double) param.getValue();
							}
						}

						if (params.size() > 6)
						{
							param = params.get(6);
							if (param.getType() == AMFData.DATA_TYPE_BOOLEAN)
							{
								// A boolean offset can only produce 0 or 1, so the switch and stop
								// paths need a numeric value; for example 12.0 gives 12 and routes
								// to switchStreamName.
								offset = ((Boolean) param.getValue()) ? 1 : 0;
							}
							else if (param.getType() == AMFData.DATA_TYPE_NUMBER)
							{
								offset = ((Double) param.getValue()).intValue();
							}
						}

						if (offset == 12 || offset == 13)
						{
							switchStreamName(client, mediaStream, streamName, streamNameAlt, streamExt, query, start, len, offset);
						}
						else if (offset == 10)
						{
							stopStreamName(client, mediaStream, streamName, streamNameAlt, streamExt, query, start, len, offset);
						}
						else
						{
							playStream(client, mediaStream, streamName, streamNameAlt, streamExt, query, start, len, offset);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(FileChunk.toString(-11-(-59), "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Closes the stream the request arrived on. Before closing, it takes the stream off the
	 * client's play list when it is playing, or off the publish list otherwise. A missing stream
	 * is ignored.
	 */
	public static void closeStream(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap msMap = getAppInstance(client).getStreams();
		IMediaStream mediaStream = msMap.getStream(client, function.getSrc());

		if (mediaStream != null)
		{
			if (mediaStream.isPlay())
			{
				((Client) client).removePlayStreams(mediaStream);
			}
			else
			{
				((Client) client).removePublishStreams(mediaStream);
			}
			((Client) client).closeOpenStream(mediaStream);
		}
	}

	/**
	 * Seeks the source stream to the time at index 3. The same number is kept twice: truncated to
	 * int for the player and as the full double for listeners. For example, 1500.7 seeks the
	 * player to 1500 while notifyActionSeek receives 1500.7. A missing or non-numeric argument
	 * seeks to 0.
	 */
	public static void seek(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap msMap = getAppInstance(client).getStreams();
		IMediaStream mediaStream = msMap.getStream(client, function.getSrc());
		int millis = 0;
		double mSec = 0;
		if (params.size() >= 4)
		{
			AMFData param = params.get(3);
			if (param.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				millis = ((Double) param.getValue()).intValue();
				mSec = (Double) param.getValue();
			}
		}

		if (mediaStream != null)
		{
			synchronized (mediaStream)
			{
				// Fast-play settings move from the client to the stream and are cleared on the
				// client, as in playStream.
				mediaStream.setFastPlaySettings(client.getFastPlaySettings());
				client.clearFastPlaySettings();
				
				IMediaStreamPlay player = mediaStream.getPlayer();
				if (player != null)
					player.seek(millis);
				// Listeners are notified even when the stream has no player.
				mediaStream.notifyActionSeek(mSec);
			}
		}
	}

	/**
	 * Pauses or resumes the source stream. x is 1 or 0 from a boolean at index 3, or -1 when that
	 * argument is absent or not a boolean. y is a whole number from index 4, with 0 as the
	 * default. Both go to the player unchanged. Exceptions are logged and printed.
	 */
	public static void pause(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			MediaStreamMap msMap = getAppInstance(client).getStreams();
			IMediaStream mediaStream = msMap.getStream(client, function.getSrc());
			int x = -1;
			if (params.size() >= 4)
			{
				AMFData param = params.get(3);
				if (param.getType() == AMFData.DATA_TYPE_BOOLEAN)
				{
					x = ((Boolean) param.getValue()) ? 1 : 0;
				}
			}

			long y = 0;
			if (params.size() >= 5)
			{
				AMFData param = params.get(4);
				if (param.getType() == AMFData.DATA_TYPE_NUMBER)
				{
					y = ((Double) param.getValue()).longValue();
				}
			}

			if (mediaStream != null)
			{
				// For listeners, an explicit flag wins; with x at -1, isPause follows whether the
				// stream is playing, read before the lock is taken.
				boolean isPause = x == -1 ? mediaStream.isPlaying() : x == 1;
				synchronized (mediaStream)
				{
					mediaStream.setFastPlaySettings(client.getFastPlaySettings());
					client.clearFastPlaySettings();

					IMediaStreamPlay player = mediaStream.getPlayer();
					if (player != null)
					{
						player.pause(x, y);
					}
					mediaStream.notifyActionPause(isPause, y);
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.getChars("",50-12) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Sets the buffer time of the source stream from a number at index 3, truncated to int, with 0
	 * as the default. A source id of 0 or below is ignored.
	 */
	public static void setBufferTime(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap msMap = getAppInstance(client).getStreams();
		int streamID = function.getSrc();
		int time = 0;
		if (params.size() >= 4)
		{
			AMFData msTimeVal = params.get(3);
			if (msTimeVal.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				time = ((Double) msTimeVal.getValue()).intValue();
			}
		}

		if (streamID > 0)
		{
			IMediaStream mediaStream = msMap.getStream(client, streamID);
			if (mediaStream != null)
			{
				synchronized (mediaStream)
				{
					mediaStream.setBufferTime(time);
					// The debug entry joins the client id, the stream's source id and the time
					// into one message.
					WMSLoggerFactory.getLogger(ModuleCore.class).debug(time+"", null, Base64.getChars("",28-23), "", 200, ""+client.getClientId() + "" + mediaStream.getSrc() + Base64.getChars("",3*59) + time);
				}
			}
		}
	}

	public static void getClientID(IClient client, RequestFunction function, AMFDataList params)
	{
		// The client id is sent as a double, the AMF number type.
		sendResult(client, params, (double) client.getClientId());
	}

	public static void getVersion(IClient client, RequestFunction function, AMFDataList params)
	{
		// The result is one string: the product name, a space, the release version, a separator
		// and the build number.
		sendResult(client, params, MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + Base64.getChars("",1334/227) + ReleaseInfo.getBuildNumber());
	}

	/**
	 * Stores the packetizer name from index 3 on the source stream, under its lock, and only for
	 * source ids above 0.
	 */
	public static void setLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{
		String packetizerName = getParamString(params, 3);
		MediaStreamMap msMap = getAppInstance(client).getStreams();
		int streamID = function.getSrc();

		if (streamID > 0)
		{
			IMediaStream mediaStream = msMap.getStream(client, streamID);
			if (mediaStream != null)
			{
				synchronized (mediaStream)
				{
					mediaStream.setLiveStreamPacketizer(packetizerName);
				}
			}
		}
	}

	/**
	 * Passes a packetizer name (index 3) and a stream name (index 4) to the source stream's
	 * initLiveStreamRepeating, under the stream lock and only for source ids above 0.
	 */
	public static void initLiveStreamRepeating(IClient client, RequestFunction function, AMFDataList params)
	{
		String packetizerName = getParamString(params, 3);
		String streamName = getParamString(params, 4);
		MediaStreamMap msMap = getAppInstance(client).getStreams();
		int streamID = function.getSrc();

		if (streamID > 0)
		{
			IMediaStream mediaStream = msMap.getStream(client, streamID);
			if (mediaStream != null)
			{
				synchronized (mediaStream)
				{
					mediaStream.initLiveStreamRepeating(packetizerName, streamName);
				}
			}
		}
	}

	public static void getLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getLiveStreamPacketizerList());
	}

	/**
	 * The stored type is read back by createStream and initStream for their log entries, and by
	 * the length and bitrate lookups to select a stream definition.
	 */
	public static void setStreamType(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamType = getParamString(params, 3);
	    WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.toString(63*33, ""), "", 200, streamType);
		client.setStreamType(streamType);
	}

	public static void getStreamType(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getStreamType());
	}

	public static void receiveAudio(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap msMap = getAppInstance(client).getStreams();
		int streamID = function.getSrc();
		// The flag at index 3 defaults to true when absent; it is applied to the source stream
		// only for ids above 0.
		boolean isReceiveAudio = getParamBoolean(params, 3, true);
		if (streamID > 0)
		{
			IMediaStream mediaStream = msMap.getStream(client, streamID);
			if (mediaStream != null)
			{
				synchronized (mediaStream)
				{
					mediaStream.setReceiveAudio(isReceiveAudio);
				}
			}
		}
	}

	/**
	 * Turns video on or off for the source stream and sets a frame-rate value. A positive number
	 * at index 3 enables video at that rate, so 15 gives fps 15. The values -1, -2 and -3 enable
	 * video and pass the same code through. Zero or any other negative, say -5, disables video
	 * with fps -1. A boolean sets the flag directly with fps -1, and with no argument video stays
	 * enabled at -1.
	 */
	public static void receiveVideo(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap msMap = getAppInstance(client).getStreams();
		int streamID = function.getSrc();
		boolean isReceiveVideo = true;
		int videoFPS = -1;

		if (params.size() > 3)
		{
			AMFData val = params.get(3);
			if (val.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				int rcvVideo = ((Double) val.getValue()).intValue();

				if (rcvVideo > 0)
				{
					isReceiveVideo = true;
					videoFPS = rcvVideo;
				}
				else if (rcvVideo == -1)
				{
					isReceiveVideo = true;
					videoFPS = -1;
				}
				else if (rcvVideo == -2)
				{
					isReceiveVideo = true;
					videoFPS = -2;
				}
				else if (rcvVideo == -3)
				{
					isReceiveVideo = true;
					videoFPS = -3;
				}
				else
				{
					isReceiveVideo = false;
					videoFPS = -1;
				}
				
			}
			else if (val.getType() == AMFData.DATA_TYPE_BOOLEAN)
			{
				isReceiveVideo = (Boolean) val.getValue();
				videoFPS = -1;
			}
		}

		if (streamID > 0)
		{
			IMediaStream mediaStream = msMap.getStream(client, streamID);
			if (mediaStream != null)
			{
				synchronized (mediaStream)
				{
					mediaStream.setReceiveVideo(isReceiveVideo);
					mediaStream.setReceiveVideoFPS(videoFPS);
				}
			}
		}
	}

	/**
	 * Computes a stream's average bitrate as length * 8 / duration and returns it. It gets both
	 * values by opening a media reader on the named file through a detached stream. The result is
	 * 0 when the name is missing, the stream type's properties set the ignore flag, no reader
	 * matches the extension, or the duration is 0.
	 */
	public void getStreamBitrate(IClient client, RequestFunction function, AMFDataList params)
	{
		int queryPos;
		boolean ignoreResolve;
		String defaultExt;
		String ext, altName;
		IMediaReader mediaReader;
		IMediaStream mediaStream;
		MediaStreamMap msMap;
		WMSProperties properties;
		String streamName, query;
		StreamItem streamItem;
		String[] nameParts;
		double duration;
		long length;
		double bitrate;
		double returnValue;
		IApplicationInstance appInstance;
		int hasSlash;
		
		// The stream type falls back to a default when the client has none. It selects the stream
		// definition whose properties may hold the ignore flag read below.
		String streamType = FileChunk.toString(17*7, "");
		String clientStreamType = client.getStreamType();
		if (clientStreamType != null)
		{
			streamType = clientStreamType;
		}
		appInstance = client.getAppInstance();
		ignoreResolve = false;

		streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamItem != null)
		{
			properties = streamItem.getProperties();
			// The current ignoreResolve value, false, is passed as the default, so a missing
			// property leaves resolving enabled.
			ignoreResolve = properties.getPropertyBoolean(Base64.getChars("", 57*9), ignoreResolve);
		}

		streamName = getParamString(params, 3);
		defaultExt = FileChunk.toString(294/80, "");
		query = "";
		duration = 0;
		length = 0;
		bitrate = 0;
		if (!ignoreResolve && streamName != null)
		{
			nameParts = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
			streamName = nameParts[0];
			ext = nameParts[1];
			hasSlash = streamName.indexOf(Base64.getChars("", 11*9)) >= 0 ? 1 : 0;
			queryPos = streamName.indexOf("");
			if (hasSlash == 0 && queryPos >= 0)
			{
				query = streamName.substring(queryPos + 1);
				streamName = streamName.substring(0, queryPos);
			}
			
			altName = null;
			// The reader is chosen by the decoded extension from the virtual host's reader list; a
			// null reader skips the measurement and logs a warning.
			mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), ext);
			if (mediaReader != null)
			{
				msMap = appInstance.getStreams();
				// The reader gets a MediaStreamDisconnected built here rather than a stream from
				// the map. It is given index 0, fresh empty properties, the parsed name and this
				// client.
				mediaStream = new MediaStreamDisconnected();
				mediaStream.init(msMap, 0, new WMSProperties());
				mediaStream.setName(streamName, altName, ext, query, 0.0, -1.0, 1);
				mediaStream.setClient(client);
				String mediaFileName = streamName;
				String fileRoot = client.getAppInstance().getStreamStoragePath();
				// Files are opened relative to the application instance's stream storage path.
				mediaReader.init(client.getAppInstance(), mediaStream, ext, fileRoot, mediaFileName);
				// The reader's duration is divided by 1000 before use, so 10000 becomes 10.0.
				duration = mediaReader.getDuration() / 1000.0;
				length = mediaReader.getLength();
				if(duration != 0)
				{
					// Worked example: a length of 1250000 and a duration of 10.0 give 1250000 * 8
					// / 10.0 = 1000000.0. The zero check avoids a double division by zero, which
					// would give infinity or NaN.
					bitrate = (double)length * 8 / duration;
				}
				mediaReader.close();
				getLogger().debug(Base64.getChars("", 523/76) + duration + FileChunk.toString(513/96, "") + length + FileChunk.toString(64+58, "") + bitrate);
			}
			else
			{
				getLogger().warn(Base64.getChars("", 504/89) + streamName);
			}
		}

		// This info entry and the result are produced on every call, including when the ignore
		// flag or a null name skipped the measurement and bitrate is still 0.
		getLogger().info(FileChunk.toString(78-66, "") + streamName + Base64.getChars("", 848/124) + bitrate);
		returnValue = bitrate;

		sendResult(client, params, returnValue);
	}

	/**
	 * Returns stream durations divided by 1000, for one name or for several. A string at index 3
	 * is answered with one number; a mixed array at index 3 is answered with an array of numbers
	 * in key-index order. Names pass through alias resolution, extension decoding and query
	 * splitting, then a media reader is opened on a detached stream. Entries that fail resolution,
	 * have no reader, or are skipped by the ignore flag yield 0. Any other argument type sends no
	 * result.
	 */
	public static void getStreamLength(IClient client, RequestFunction function, AMFDataList params)
	{
		AMFData param = params.get(3);
		if (param != null)
		{
			
			String streamType = FileChunk.toString(-34-(-1), "");
			String clientStreamType = client.getStreamType();
			if (clientStreamType != null)
			{
				streamType = clientStreamType;
			}
			IApplicationInstance appInstance = client.getAppInstance();
			boolean ignoreResolve = false;

			StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
			if (streamItem != null)
			{
				WMSProperties streamProps = streamItem.getProperties();
				// Same ignore flag as in getStreamBitrate, read from the definition of the
				// client's stream type with false as the default.
				ignoreResolve = streamProps.getPropertyBoolean(Base64.getChars("",9*31), ignoreResolve);
			}
			
			if (param.getType() == AMFData.DATA_TYPE_STRING)
			{
				double returnValue = 0;
				String streamName = getParamString(params, 3);
				String defaultExt = FileChunk.toString(-110+111, "");
				String query = "";

				if (streamName != null)
				{
					String fullStreamName = streamName;
					// A rejected alias only logs a warning. streamName becomes null, which skips
					// the reader, so 0 is returned.
					streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);

					if (streamName == null)
					{
						getLogger().warn(FileChunk.toString(-47-6, "") + fullStreamName + FileChunk.toString(57*35, ""));
					}
				}

				if( !ignoreResolve && streamName != null)
				{
					String[] srcFileNameParts = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
	
					String srcFileName = srcFileNameParts[0];
					String srcFileExt = srcFileNameParts[1];
					boolean hasSlash = srcFileName.indexOf(FileChunk.toString(-55-(-20), "")) >= 0;
					int paramStartPos = srcFileName.indexOf("");
					if (!hasSlash && paramStartPos >= 0)
					{
						query = srcFileName.substring(paramStartPos + 1);
						srcFileName = srcFileName.substring(0, paramStartPos);
					}
					
					String altName = null;
					IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), srcFileExt);
					if (mediaReader != null)
					{
						MediaStreamMap msMap = appInstance.getStreams();
						IMediaStream mediaStream = new MediaStreamDisconnected();
						mediaStream.init(msMap, 0, new WMSProperties());
						mediaStream.setName(srcFileName, altName, srcFileExt, query, 0, -1, 1);
						mediaStream.setClient(client);
						String mediaFileName = srcFileName;
						String fileRoot = client.getAppInstance().getStreamStoragePath();
						
						mediaReader.init(client.getAppInstance(), mediaStream, srcFileExt, fileRoot, mediaFileName);
						// The reader's duration divided by 1000 is the value sent back, for
						// example 90000 becomes 90.0.
						returnValue = mediaReader.getDuration() / 1000.0;
						mediaReader.close();
					}
					// Logged whenever resolving runs, even when no reader matched and the value is
					// still 0.
					getLogger().debug(FileChunk.toString(44+57, "") + srcFileName + FileChunk.toString(13*11, "") + returnValue);
				}
				sendResult(client, params, returnValue);
			}
			else if (param.getType() == AMFData.DATA_TYPE_MIXED_ARRAY)
			{
				AMFDataArray outArray = new AMFDataArray();
				AMFDataMixedArray inputArray = (AMFDataMixedArray) params.get(3);
				// Each entry is fetched by its key index, so outArray follows the input's index
				// order and has one element per entry, with failed ones included as 0.0.
				for (int i = 0; i < inputArray.size(); i++)
				{

					String streamName = inputArray.getString(inputArray.getKey(i));
					String altName = null;
					String streamExt = Base64.getChars("",1122/204);
					String query = "";
					int paramStartPos = 0;

					if (streamName != null)
					{
						String fullStreamName = streamName;
						streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);

						if (streamName == null)
						{
							getLogger().warn(Base64.getChars("",47+48) + fullStreamName + Base64.getChars("",42-35));
						}
					}

					if (streamName != null)
					{
						String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);

						streamName = streamParts[0];
						streamExt = streamParts[1];
					}

					double duration = 0.0d;
					
					// Unlike the single-name branch, extension decoding runs before this check;
					// query splitting and reading only happen when the ignore flag is off.
					if( ignoreResolve == false && streamName != null)
					{
						boolean hasSlash = streamName.indexOf(Base64.getChars("",17-(-60))) >= 0;
						paramStartPos = streamName.indexOf("");
						if (!hasSlash && paramStartPos >= 0)
						{
							query = streamName.substring(paramStartPos + 1);
							streamName = streamName.substring(0, paramStartPos);
						}
						
						IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
						if (mediaReader != null)
						{
							MediaStreamMap msMap = appInstance.getStreams();
							IMediaStream mediaStream = new MediaStreamDisconnected();
							mediaStream.init(msMap, 0, new WMSProperties());
							mediaStream.setName(streamName, altName, streamExt, query, 0.0, -1, 1);
							mediaStream.setClient(client);
							String mediaFileName = streamName;
							String fileRoot = client.getAppInstance().getStreamStoragePath();
							mediaReader.init(client.getAppInstance(), null, streamExt, fileRoot, mediaFileName);
							duration = mediaReader.getDuration() / 1000.0;
							mediaReader.close();
						}
					}
					getLogger().debug(Base64.getChars("",52-(-43)) + streamName + Base64.getChars("",536/82) + duration);
					outArray.add(new AMFDataItem(duration));
				}

				sendResult(client, params, outArray);
			}
		}
	}

	public static void getRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getRepeaterOriginUrl());
	}

	/**
	 * The repeater origin URL is stored on the client as given; getRepeaterOriginUrl returns it.
	 */
	public static void setRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		String RepeaterOriginUrl = getParamString(params, 3);
		client.setRepeaterOriginUrl(RepeaterOriginUrl);

	}

	/**
	 * Acknowledges a publish announcement for the name at index 3 by queuing one status reply that
	 * holds the split name and the client id. It changes no stream state, and with no name nothing
	 * is queued.
	 */
	public static void FCPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;
		
	    if (params.size() > 3)
	    {
	    	streamName = params.getString(3);
	    }

		ResponseFunction respFunction = null;

		ResponseFunctions responseFunctions = client.getRespFunctions();
		double clientID = client.getClientId();

		String streamExt = FileChunk.toString(329/64, "");
		String query = "";

		if (streamName != null)
		{
			String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);

			streamName = streamParts[0];
			streamExt = streamParts[1];
			boolean hasSlash = streamName.indexOf(FileChunk.toString(53-61, "")) >= 0;
			int paramStartPos = streamName.indexOf("");
			if (!hasSlash && paramStartPos >= 0)
			{
				query = streamName.substring(paramStartPos + 1);
				streamName = streamName.substring(0, paramStartPos);
			}

		}

		if (streamName != null)
		{
			// Built from the client alone, with no setSrc call, unlike the stream status replies
			// in publish and the play paths.
			respFunction = new ResponseFunction(client);
			respFunction.createDefaultMessage(FileChunk.toString(-51-(-64), ""), 0.0);

			AMFDataObj respObj = new AMFDataObj();

			respObj.put(Base64.getChars("",39*7), new AMFDataItem(Base64.getChars("",1050/245)));
			respObj.put(FileChunk.toString(16+10, ""), new AMFDataItem(Base64.getChars("",23-(-61))));
			respObj.put(Base64.getChars("",39-(-47)), new AMFDataItem(Base64.getChars("",38-(-64)) + streamName + ""));
			respObj.put(FileChunk.toString(39*37, ""), new AMFDataItem(clientID));

			respFunction.addBody(respObj);
		}

		if (respFunction != null)
		{
			responseFunctions.add(respFunction);
		}
	}

	/**
	 * Alternate capitalisation of the same command; delegates to FCUnpublish.
	 */
	public static void FCUnPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		FCUnpublish(client, function, params);
	}

	/**
	 * Same flow as FCPublish with its own reply values: split the name, queue one status reply,
	 * change no stream state.
	 */
	public static void FCUnpublish(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;
		
	    if (params.size() > 3)
	    {
	    	streamName = params.getString(3);
	    }

		ResponseFunction respFunction = null;

		ResponseFunctions responseFunctions = client.getRespFunctions();
		double clientID = client.getClientId();

		String streamExt =Base64.getChars("",34+45);
		String query = "";

		if (streamName != null)
		{

			String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);

			streamName = streamParts[0];
			streamExt = streamParts[1];
			boolean hasSlash = streamName.indexOf(Base64.getChars("",19*23)) >= 0;
			int paramStartPos = streamName.indexOf("");
			if (!hasSlash && paramStartPos >= 0)
			{
				query = streamName.substring(paramStartPos + 1);
				streamName = streamName.substring(0, paramStartPos);
			}

		}

		if (streamName != null)
		{
			respFunction = new ResponseFunction(client);
			respFunction.createDefaultMessage(FileChunk.toString(49*33, ""), 0.0);

			AMFDataObj respObj = new AMFDataObj();

			respObj.put(Base64.getChars("",63*27), new AMFDataItem(Base64.getChars("",22+8)));
			respObj.put(Base64.getChars("",50-(-54)), new AMFDataItem(Base64.getChars("",2-(-7))));
			respObj.put(Base64.getChars("",23*45), new AMFDataItem(FileChunk.toString(52+52, "") + streamName + ""));
			respObj.put(FileChunk.toString(-36-31, ""), new AMFDataItem(clientID));

			respFunction.addBody(respObj);
		}

		if (respFunction != null)
		{
			responseFunctions.add(respFunction);
		}
	}

	/**
	 * Same argument handling as pause, but it calls pauseRaw and notifyActionPauseRaw and does not
	 * move fast-play settings from the client to the stream.
	 */
	public static void pauseRaw(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			MediaStreamMap msMap = getAppInstance(client).getStreams();
			IMediaStream mediaStream = msMap.getStream(client, function.getSrc());
			int x = -1;
			if (params.size() >= 4)
			{
				   AMFData param = params.get(3);
				   if (param.getType() == AMFData.DATA_TYPE_BOOLEAN)
				   {
					   x = ((Boolean) param.getValue()) ? 1 : 0;
				   }
			}

			long y = 0;
			if (params.size() >= 5)
			{
				AMFData param = params.get(4);
				if (param.getType() == AMFData.DATA_TYPE_NUMBER)
				{
					y = ((Double) param.getValue()).longValue();
				}
			}

			if (mediaStream != null)
			{
				boolean isPause = x == -1 ? mediaStream.isPlaying() : x == 1;
				synchronized (mediaStream)
				{
					IMediaStreamPlay player = mediaStream.getPlayer();
					if (player != null)
					{
						player.pauseRaw(x, y);
					}
					mediaStream.notifyActionPauseRaw(isPause, y);
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(FileChunk.toString(-12-58, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * A null referrer is sent as an empty string, so the caller always receives a string item;
	 * getPageUrl works the same way.
	 */
	public static void getReferrer(IClient client, RequestFunction function, AMFDataList params)
	{
		String referrer = client.getReferrer();
		if (referrer == null)
			referrer = "";
		sendResult(client, params, new AMFDataItem(referrer));
	}

	public static void getPageUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		String pageUrl = client.getPageUrl();
		if (pageUrl == null)
			pageUrl = "";
		sendResult(client, params, new AMFDataItem(pageUrl));
	}

	/**
	 * Subscribes the client to the stream name at index 3, with an optional access code at index
	 * 4, after alias resolution. A rejected alias queues an error reply and logs a warning. A
	 * resolved name is split, passed to fcSubscribe, and acknowledged with a status reply. Exactly
	 * one reply is queued whenever a name is given, and none when it is missing.
	 */
	public static void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String fullStreamName = null;
		
		if (params.size() > 3)
		{
			fullStreamName = params.getString(3);
		}

		ResponseFunction respFunction = null;
		ResponseFunctions responseFunctions = client.getRespFunctions();
		double clientID = client.getClientId();

		IApplicationInstance appInstance = client.getAppInstance();

		String streamExt = FileChunk.toString(12-37, "");
		String query = "";

		String streamName = fullStreamName;
		if (fullStreamName != null)
		{
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);

			if (streamName == null)
			{
				respFunction = new ResponseFunction(client);
				respFunction.createDefaultMessage(FileChunk.toString(-23-32, ""), 0.0);

				AMFDataObj respObj = new AMFDataObj();

				respObj.put(FileChunk.toString(-54-(-42), ""), new AMFDataItem(Base64.getChars("",63-23)));
				respObj.put(FileChunk.toString(336/53, ""), new AMFDataItem(FileChunk.toString(-93+100, "")));
				respObj.put(FileChunk.toString(-27-14, ""), new AMFDataItem(FileChunk.toString(147/41, "") + fullStreamName + ""));
				respObj.put(Base64.getChars("",81+123), new AMFDataItem(clientID));

				respFunction.addBody(respObj);

				getLogger().warn(Base64.getChars("",-59+81) + fullStreamName + FileChunk.toString(918/209, ""));
			}
		}

		if (streamName != null)
		{
			String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = streamParts[0];
			streamExt = streamParts[1];
			boolean hasSlash = streamName.indexOf(FileChunk.toString(72+87, "")) >= 0;
			int paramStartPos = streamName.indexOf("");
			if (!hasSlash && paramStartPos >= 0)
			{
				query = streamName.substring(paramStartPos + 1);
				streamName = streamName.substring(0, paramStartPos);
			}

			String accessCode = null;
			if (params.size() > 4)
			{
				accessCode = params.getString(4);
			}
			// streamName cannot be null here because of the enclosing check, so the choice is only
			// between the two fcSubscribe forms.
			if (streamName != null && accessCode != null)
				client.fcSubscribe(streamName, accessCode);
			else if (streamName != null)
				client.fcSubscribe(streamName);

			respFunction = new ResponseFunction(client);
			respFunction.createDefaultMessage(Base64.getChars("",61-(-10)), 0.0);

			AMFDataObj respObj = new AMFDataObj();

			respObj.put(FileChunk.toString(829/121, ""), new AMFDataItem(FileChunk.toString(284/66, "")));
			respObj.put(FileChunk.toString(380/96, ""), new AMFDataItem(Base64.getChars("",-54-(-47))));
			respObj.put(Base64.getChars("",-63-50), new AMFDataItem(Base64.getChars("",363/57) + streamName + ""));
			respObj.put(FileChunk.toString(1347/241, ""), new AMFDataItem(clientID));

			respFunction.addBody(respObj);
		}

		if (respFunction != null)
		{
			responseFunctions.add(respFunction);
		}
	}

	/**
	 * Alternate capitalisation of the same command; delegates to FCUnSubscribe.
	 */
	public static void FCUnsubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		FCUnSubscribe(client, function, params);
	}

	/**
	 * Unsubscribes the client from the resolved name at index 3 and acknowledges with one status
	 * reply. Unlike FCSubscribe, a rejected alias only logs a warning and queues no reply.
	 */
	public static void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String fullStreamName = null;
		
		if (params.size() > 3)
		{
			fullStreamName = params.getString(3);
		}

		ResponseFunction respFunction = null;
		ResponseFunctions responseFunctions = client.getRespFunctions();
		double clientID = client.getClientId();

		IApplicationInstance appInstance = client.getAppInstance();

		String streamExt = FileChunk.toString(40-(-11), "");
		String query = "";

		String streamName = fullStreamName;
		if (fullStreamName != null)
		{
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);

			if (streamName == null)
			{
				getLogger().warn(Base64.getChars("",608/200) + fullStreamName + Base64.getChars("",33-52));
			}
		}

		if (streamName != null)
		{
			String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = streamParts[0];
			streamExt = streamParts[1];
			boolean hasSlash = streamName.indexOf(Base64.getChars("",-3-(-33))) >= 0;
			int paramStartPos = streamName.indexOf("");
			if (!hasSlash && paramStartPos >= 0)
			{
				query = streamName.substring(paramStartPos + 1);
				streamName = streamName.substring(0, paramStartPos);
			}

			// Called with the name after its extension and tail are removed, the same form
			// FCSubscribe passes to fcSubscribe.
			client.fcUnSubscribe(streamName);

			respFunction = new ResponseFunction(client);
			respFunction.createDefaultMessage(Base64.getChars("",38+37), 0.0);

			AMFDataObj respObj = new AMFDataObj();

			respObj.put(Base64.getChars("",62-(-2)), new AMFDataItem(FileChunk.toString(17-(-31), "")));
			respObj.put(Base64.getChars("",7+23), new AMFDataItem(FileChunk.toString(42+80, "")));
			respObj.put(FileChunk.toString(22-15, ""), new AMFDataItem(Base64.getChars("",37-3) + streamName + ""));
			respObj.put(FileChunk.toString(-63-(-41), ""), new AMFDataItem(clientID));

			respFunction.addBody(respObj);
		}

		if (respFunction != null)
		{
			responseFunctions.add(respFunction);
		}
	}
}
