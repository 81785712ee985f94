/*
 * Checks that when the data receiver throws on one message, the handler does not stop delivering
 * later messages. A proxy IoSession stands in for the socket session, and an anonymous receiver
 * throws only for one chosen buffer. The exception reaches the caller of messageReceived, yet the
 * next buffer still gets through.
 */
package com.lanteza.wms.mediacaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Test;

/**
 * A media caster's session handler hands each message its socket receives to the caster's data receiver, in order.
 */
public class MediaCasterSessionHandlerTest
{
	@Test
	public void messagesAfterOneThatFailsAreStillDelivered()
	{
		// a session holding its message stack, as sessionCreated leaves it
		final List<Object> stack = new ArrayList<Object>();
		// Every getAttribute call returns the same list, whatever the key, and every other session
		// method returns null.
		IoSession session = (IoSession)Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class[]{IoSession.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("getAttribute"))
					return stack;
				return null;
			}
		});
		final ByteBuffer bad = ByteBuffer.allocate(4);
		final List<ByteBuffer> received = new ArrayList<ByteBuffer>();
		// The receiver checks buffers by identity, so only the one bad buffer throws; every other
		// buffer is recorded.
		MediaCasterSessionHandler handler = new MediaCasterSessionHandler(null, new IMediaCasterDataReceiver()
		{
			public void onData(ByteBuffer data)
			{
				if (data == bad)
					throw new IllegalStateException("bad packet");
				received.add(data);
			}
		});

		try
		{
			// The receiver's exception must propagate to the caller, or fail() ends the test.
			handler.messageReceived(session, bad);
			fail();
		}
		catch (IllegalStateException e)
		{
		}
		ByteBuffer next = ByteBuffer.allocate(4);
		// If the failed message had left the handler stuck, this buffer would not arrive and the
		// count would stay 0.
		handler.messageReceived(session, next);
		assertEquals(1, received.size());
	}
}
