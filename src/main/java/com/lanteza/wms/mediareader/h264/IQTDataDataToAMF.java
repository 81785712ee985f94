/*
 * Maps size bytes at offset in buffer, belonging to the given track, to a byte array.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public interface IQTDataDataToAMF
{
	public byte[] dataDataToAMF(QTAtomtrak trak, byte[] buffer, int offset, int size);
}
