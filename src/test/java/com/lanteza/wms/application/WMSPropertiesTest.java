package com.lanteza.wms.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WMSPropertiesTest
{
	// a caster's or reader's properties copy every key of its definition, one set to null too
	@Test
	public void cloneCopiesEveryKey()
	{
		WMSProperties src = new WMSProperties();
		src.setProperty("unset", null);
		src.setProperty("name", "value");
		WMSProperties dest = new WMSProperties();
		WMSProperties.cloneProperties(src, dest);
		assertTrue(dest.containsKey("unset"));
		assertEquals("value", dest.getProperty("name"));
	}
}
