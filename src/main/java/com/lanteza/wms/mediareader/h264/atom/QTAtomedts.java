/*
 * Adds nothing to QTAtom; its constructor passes the given atom to QTAtom's constructor.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTAtomedts extends QTAtom
{
	public QTAtomedts(QTAtom copy)
	{
		super(copy);
	}
}
