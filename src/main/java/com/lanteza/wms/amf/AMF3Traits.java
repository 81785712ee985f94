/*
 * Plain holder of AMF3 traits: a new instance starts dynamic, not externalizable, with no sealed
 * members.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * AMF3 object traits: class name, sealed member names, dynamic flag.
 */
public class AMF3Traits
{
	public String className = "";
	public boolean dynamic = true;
	public boolean externalizable = false;
	public List<String> members = new ArrayList<String>();
}
