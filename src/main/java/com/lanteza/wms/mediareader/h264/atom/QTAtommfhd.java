/*
 * Adds nothing to QTAtom; its constructor passes the given atom to QTAtom's constructor.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTAtommfhd extends QTAtom
{
	public QTAtommfhd(QTAtom copy)
	{
		super(copy);
	}
}
