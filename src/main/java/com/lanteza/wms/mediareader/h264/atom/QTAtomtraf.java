/*
 * Gives a traf box its own atom type, built from an already parsed QTAtom.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTAtomtraf extends QTAtom
{
	public QTAtomtraf(QTAtom copy)
	{
		super(copy);
	}
}
