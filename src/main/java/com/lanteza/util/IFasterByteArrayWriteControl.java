/*
 * A single callback that takes a source number, a start flag, a control type and data.
 */
package com.lanteza.util;

public interface IFasterByteArrayWriteControl
{
	public void writeControl(int src, boolean start, int controlType, Object data);
}
