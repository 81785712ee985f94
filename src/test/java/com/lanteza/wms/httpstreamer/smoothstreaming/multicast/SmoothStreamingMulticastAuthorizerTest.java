package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The listener that answers multicast authorisation requests of a group.
 */
public class SmoothStreamingMulticastAuthorizerTest
{
	@Test
	public void authorizerWhoseGroupCannotBeJoinedDoesNotStart() throws Exception
	{
		// a unicast address is no group to join
		SmoothStreamingMulticastAuthorizer authorizer = new SmoothStreamingMulticastAuthorizer("127.0.0.1");
		authorizer.init();
		Thread.sleep(50);
		assertFalse(authorizer.isAlive());
		authorizer.shutdown();
	}
}
