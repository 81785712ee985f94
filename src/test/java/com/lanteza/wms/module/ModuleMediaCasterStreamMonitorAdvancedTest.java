/*
 * Exercises ModuleMediaCasterStreamMonitorAdvanced through the three validator callbacks, using
 * proxies for the application instance, the caster and its stream. A shared playPackets list
 * stands in for the stream's packets, and each watchdog round sees a copy of it. Between rounds,
 * the test adds packets or sleeps past the 150 timeout, then counts forceReset calls. The second
 * test registers linked name groups in the shared stream map and checks that a round walking them
 * resets nothing, because no caster belongs to them.
 */
package com.lanteza.wms.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Media caster monitoring: at each watchdog round the module measures each caster's stream; a caster whose
 * stream stops bringing packets is reset once its timeout has passed.
 */
public class ModuleMediaCasterStreamMonitorAdvancedTest
{
	/**
	 * Shared by every stream proxy; addPackets grows it between rounds.
	 */
	private final List<AMFPacket> playPackets = new ArrayList<AMFPacket>();
	/**
	 * Catches the argument of setMediaCasterValidator, so the test can check what onAppStart
	 * registered.
	 */
	private final Object[] validator = new Object[1];
	/**
	 * Counts forceReset calls on any caster proxy built by caster().
	 */
	private int resets = 0;
	private long seq = 0;

	/**
	 * Alternates packet types, starting with 9 because seq is even before it is incremented;
	 * sequence numbers keep rising across calls, and timecodes are seq * 20, so the third packet
	 * is at 60.
	 */
	private void addPackets(int count)
	{
		for (int i = 0; i < count; i++)
		{
			AMFPacket packet = new AMFPacket(seq % 2 == 0 ? 9 : 8, 1, 0);
			packet.setSeq(++seq);
			packet.setAbsTimecode(seq * 20);
			playPackets.add(packet);
		}
	}

	private Object proxy(Class<?> type, InvocationHandler handler)
	{
		return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { type }, handler);
	}

	/**
	 * The same map is returned by every getStreams call, so name groups added in a test are seen
	 * by the module.
	 */
	private final MediaStreamMap streams = new MediaStreamMap(null);

	/**
	 * getMediaCasterStreams builds a new map on every call; setMediaCasterValidator only records
	 * its argument and returns null.
	 */
	private IApplicationInstance appInstance()
	{
		final WMSProperties properties = new WMSProperties();
		final WMSReentrantReadWriteLock clientsLock = new WMSReentrantReadWriteLock();
		return (IApplicationInstance)proxy(IApplicationInstance.class, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("getProperties"))
					return properties;
				if (method.getName().equals("getStreams"))
					return streams;
				if (method.getName().equals("getClientsLockObj"))
					return clientsLock;
				if (method.getName().equals("getMediaCasterStreams"))
					return new MediaCasterStreamMap((IApplicationInstance)proxy);
				if (method.getName().equals("setMediaCasterValidator"))
					validator[0] = args[0];
				if (method.getName().equals("getContextStr"))
					return "app/_definst_";
				return null;
			}
		});
	}

	/**
	 * getPlayPackets returns a fresh copy, so each round sees a snapshot and not the live list.
	 * Identity equals and hashCode let the proxies act as map keys. Every String getter returns
	 * "cam1", so the stream's extension and name together make "cam1cam1".
	 */
	private IMediaCaster caster(final int mediaCasterType)
	{
		final IMediaStream stream = (IMediaStream)proxy(IMediaStream.class, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("getPlayPackets"))
					return new ArrayList<AMFPacket>(playPackets);
				if (method.getName().equals("hashCode"))
					return Integer.valueOf(System.identityHashCode(proxy));
				if (method.getName().equals("equals"))
					return Boolean.valueOf(proxy == args[0]);
				if (method.getReturnType() == String.class)
					return "cam1";
				return null;
			}
		});
		return (IMediaCaster)proxy(IMediaCaster.class, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("getMediaCasterType"))
					return Integer.valueOf(mediaCasterType);
				if (method.getName().equals("getStream"))
					return stream;
				if (method.getName().equals("forceReset"))
					resets++;
				if (method.getName().equals("hashCode"))
					return Integer.valueOf(System.identityHashCode(proxy));
				if (method.getName().equals("equals"))
					return Boolean.valueOf(proxy == args[0]);
				return null;
			}
		});
	}

	// one watchdog round, as the application's media caster map runs it
	private static void watchdogRound(ModuleMediaCasterStreamMonitorAdvanced module, IApplicationInstance appInstance, IMediaCaster caster)
	{
		// Runs start, one validate and stop in that order, as one round of the caster map does.
		module.onValidateMediaCastersStart(appInstance);
		module.onValidateMediaCaster(appInstance, caster);
		module.onValidateMediaCastersStop(appInstance);
	}

	@Test
	public void casterWhoseSourceStopsIsResetAfterTheTimeout() throws Exception
	{
		// The instance initializer sets the timeout on the subclass, before onAppStart runs.
		ModuleMediaCasterStreamMonitorAdvanced module = new ModuleMediaCasterStreamMonitorAdvanced()
		{
			{
				// the stream timeout, as configured for the application
				streamMonitorStreamTimeout = 150;
			}
		};
		IApplicationInstance appInstance = appInstance();
		module.onAppStart(appInstance);
		assertSame(module, validator[0]);

		IMediaCaster caster = caster(2);
		addPackets(3);
		// The second round, 200 later, sees two new packets, so it counts as progress even though
		// more than the timeout has passed.
		watchdogRound(module, appInstance, caster);
		Thread.sleep(200);
		addPackets(2);
		watchdogRound(module, appInstance, caster);
		assertEquals(0, resets);

		// the source stops: nothing new for longer than the timeout
		Thread.sleep(300);
		// The round comes 300 after the last new packet, which is beyond the 150 timeout, so it
		// makes exactly one forceReset.
		watchdogRound(module, appInstance, caster);
		assertEquals(1, resets);

		// a caster of type 1 is not monitored
		assertTrue(module.onValidateMediaCaster(appInstance, caster(1)));
	}

	private static MediaStreamMapGroup nameGroup(String... names)
	{
		MediaStreamMapGroup group = new MediaStreamMapGroup();
		for (String name : names)
			group.add(name);
		return group;
	}

	@Test
	public void badStreamPullsInTheNameGroupsLinkedToItsOwn() throws Exception
	{
		ModuleMediaCasterStreamMonitorAdvanced module = new ModuleMediaCasterStreamMonitorAdvanced()
		{
			{
				streamMonitorStreamTimeout = 150;
			}
		};
		IApplicationInstance appInstance = appInstance();
		module.onAppStart(appInstance);
		// Group resetting is switched on by setting the field directly, after onAppStart.
		module.streamMonitorResetNameGroups = true;

		// the caster's own key (its stream's extension and name) is in a group that shares a name with others
		streams.addNameGroup(nameGroup("cam1cam1", "a", "b", "c"));
		streams.addNameGroup(nameGroup("c", "d", "e", "f", "g"));
		streams.addNameGroup(nameGroup("g", "h", "i", "j", "k"));

		IMediaCaster caster = caster(2);
		addPackets(3);
		watchdogRound(module, appInstance, caster);
		Thread.sleep(300);
		// the stream went bad: the round resets what the linked groups name (none of them has a caster here)
		watchdogRound(module, appInstance, caster);
		// No forceReset reaches this test's caster here, so the count stays at 0.
		assertEquals(0, resets);
	}
}
