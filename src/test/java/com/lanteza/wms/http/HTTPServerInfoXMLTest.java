/*
 * Starts the server and a named virtual host in a temporary home and gives the host a connection
 * limit of 7. It then calls the server-information provider directly with a response that wraps an
 * RTMP response message, and searches the body bytes for the host name followed by its numbers.
 * The host is stopped after each test, so the name can be used again.
 */
package com.lanteza.wms.http;

import static org.junit.Assert.assertTrue;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.apache.mina.common.ByteBuffer;
import org.junit.After;
import org.junit.Test;

/**
 * The server information provider, as the HTTP request adapter calls it for a host port
 */
public class HTTPServerInfoXMLTest
{
	private static final String VHOSTNAME = "serverinfo-test";

	@After
	public void stopVHost()
	{
		Server.getInstance().stopVHost(VHOSTNAME);
	}

	@Test
	public void listsTheRunningVHostWithItsLimitAndCounters() throws Exception
	{
		// the server and virtual host as the start builds them behind the licence gate
		File home = Files.createTempDirectory("serverinfo").toFile();
		Bootstrap.init(home.getPath(), null, null);
		Server server = Server.getInstance();
		server.startThreadPools();
		VHostSingleton.setServer(server);
		VHost vhost = (VHost)VHostSingleton.getInstance(VHOSTNAME, true);
		VHostSingleton.init(VHOSTNAME, home.getPath());
		vhost.setByteArrayOutputStreamBaseClassPath(FasterByteArrayOutputStream.class.getName());
		// The limit appears in the output as the 7 in the pattern's tail "70000", followed by four
		// zero counters because nothing has connected.
		vhost.setConnectionLimit(7);

		HTTPServerInfoXML provider = new HTTPServerInfoXML();
		provider.init();
		RtmpResponseMessage message = new RtmpResponseMessage(VHOSTNAME);
		provider.onHTTPRequest(vhost, null, new HTTPResponse(message));

		StringBuffer out = new StringBuffer();
		// Each body byte becomes one char, so only single-byte text is rebuilt; [0-9.E]+ in the
		// pattern takes the running time, whether it prints as a plain decimal or with an
		// exponent.
		for (ByteBuffer bb : message.getBodyList())
			while (bb.hasRemaining())
				out.append((char)bb.get());
		// the element names are hidden strings; the values stand in the order the provider writes them:
		// name, seconds running, connection limit, current, total, accepted, rejected
		assertTrue(out.toString(), Pattern.compile(Pattern.quote(VHOSTNAME) + "[0-9.E]+70000").matcher(out).find());
	}
}
