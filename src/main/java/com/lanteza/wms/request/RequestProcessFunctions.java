/*
 * Dispatches each fully received message of a client by its RTMP type: commands (0x14, AMF3 0x11)
 * and shared object messages (0x13, AMF3 0x10); other types are ignored. A command that arrives
 * while the client has no application instance starts the connect. After that, the first AMF
 * string selects either the client's call results or a module function of the application. Shared
 * object messages are read with a ByteBuffer into a name, header ints and a series of typed
 * events, and each event is passed to SharedObjectActions.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.sharedobject.SharedObjectActions;
import com.lanteza.wms.vhost.IVHost;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

/**
 * Hands the messages received from a client on: commands to the connect handler (before the client is
 * connected), to the client's call results (results of server calls) or to the application's module
 * functions; shared object messages to SharedObjectActions.
 */
public class RequestProcessFunctions
{
	/**
	 * Event type codes inside a shared object message, matched in processSharedObject.
	 */
	public static final int SO_USE = 1;
	public static final int SO_RELEASE = 2;
	public static final int SO_REQUESTCHANGE = 3;
	public static final int SO_SENDMESSAGE = 6;
	public static final int SO_REQUESTREMOVE = 10;

	public static void processFunctions(IVHost vhost, Client client, List functions)
	{
		for (Iterator iter = functions.iterator(); iter.hasNext();)
		{
			RequestFunction function = (RequestFunction)iter.next();
			// Partial messages are skipped here but are not removed from the list.
			if (function.isPartial())
				continue;

			switch (function.getType())
			{
				case 0x14:
				case 0x11:
					processCommand(vhost, client, function);
					break;
				case 0x13:
				case 0x10:
					processSharedObject(client, function);
					break;
			}
		}
	}

	private static void processCommand(IVHost vhost, Client client, RequestFunction function)
	{
		AMFDataList params = function.getMessage();
		// A command needs a leading string, the method name; anything else is dropped without
		// notice.
		if (params == null || params.size() == 0 || params.getType(0) != AMFData.DATA_TYPE_STRING)
			return;

		IApplicationInstance appInstance = client.getAppInstance();
		if (appInstance == null)
		{
			// the first command of a client connects it to an application
			ModuleConnect.connect(vhost, client, function, params);
			return;
		}

		String method = params.getString(0);
		// Two method names built at run time send the message to the client's call results; every
		// other name is invoked through the application's module functions.
		if (method.equals(FileChunk.toString(86 + 121, "")) || method.equals(Base64.getChars("", 73 + 72)))
			client.getCallResults().handleResult(client, function, params);
		else
			appInstance.getModFunctions().invoke(method, client, function, params);
	}

	private static String readName(ByteBuffer bb)
	{
		// A name is a 16-bit unsigned big-endian length followed by that many UTF-8 bytes.
		int len = bb.getShort() & 0xFFFF;
		byte[] bytes = new byte[len];
		bb.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * A shared object message: name, version, flags, then events (type, length, data).
	 */
	private static void processSharedObject(Client client, RequestFunction function)
	{
		byte[] data = function.getData();
		// AMF3 shared object messages (0x10) carry one extra leading byte, which is skipped.
		int pos = function.getType() == 0x10 ? 1 : 0;
		// wrap with an offset keeps positions as indexes into data, which the event wrap and
		// arraycopy below rely on.
		ByteBuffer bb = ByteBuffer.wrap(data, pos, data.length - pos);
		AMFDataContextDeserialize context = AMFData.createContextDeserialize();

		String name = readName(bb);
		// After the name come an ignored int, an int of flags and another ignored int; flag bit 2
		// marks the object persistent.
		bb.getInt();
		int flags = bb.getInt();
		bb.getInt();
		boolean persistent = (flags & 2) != 0;

		// Each event needs at least 5 bytes (a type byte and a 4-byte length); an event whose
		// length runs past the end stops the loop.
		while (bb.remaining() >= 5)
		{
			int eventType = bb.get() & 0xFF;
			int eventLen = bb.getInt();
			if (eventLen > bb.remaining())
				break;
			ByteBuffer event = ByteBuffer.wrap(data, bb.position(), eventLen);
			// The outer buffer moves past the event before it is handled, so a handler that reads
			// less or nothing never shifts the next event, and unknown types are skipped by their
			// length.
			bb.position(bb.position() + eventLen);

			switch (eventType)
			{
				case SO_USE:
					SharedObjectActions.connect(client, name, persistent, context);
					break;
				case SO_RELEASE:
					SharedObjectActions.disconnect(client, name, persistent, context);
					break;
				case SO_REQUESTCHANGE:
					// A change request holds pairs of slot name and AMF value, read until two
					// bytes or fewer remain.
					while (event.remaining() > 2)
					{
						String slotName = readName(event);
						// The value is deserialized only to learn where it ends; its raw bytes are
						// stored. E.g. start 40 and position 49 after the parse give a 9-byte
						// value.
						int start = event.position();
						// skip over the value to find its bytes
						if (AMFData.deserializeInnerObject(event, AMFData.createContextDeserialize()) == null)
							break;
						byte[] value = new byte[event.position() - start];
						System.arraycopy(data, start, value, 0, value.length);
						SharedObjectActions.setValue(client, name, persistent, slotName, value, context);
					}
					break;
				case SO_SENDMESSAGE:
				{
					// The first AMF value is the handler name; the rest of the event goes on
					// unparsed as the argument bytes.
					AMFData handler = AMFData.deserializeInnerObject(event, AMFData.createContextDeserialize());
					if (handler == null || handler.getType() != AMFData.DATA_TYPE_STRING)
						break;
					byte[] args = new byte[event.remaining()];
					event.get(args);
					SharedObjectActions.send(client, name, persistent, handler.toString(), args, context);
					break;
				}
				case SO_REQUESTREMOVE:
					// Only a slot name is read; an event too short for its length prefix removes
					// nothing.
					if (event.remaining() >= 2)
						SharedObjectActions.delete(client, name, persistent, readName(event), context);
					break;
			}
		}
	}
}
