/*
 * Contract for a node in a tree of MP4 boxes. Each atom has an id, a payload with its length, a
 * total atom length, and a list of child atoms that can be added, looked up or removed by id. The
 * overloads that also take a byte array let callers choose a child by payload as well as by id.
 * The constants are box type codes, and "url " keeps a trailing space to fill four characters.
 */
package com.lanteza.wms.parsers.atom;

import java.util.List;

public interface IAtom
{
	public static final String ATOM_ID_MOOF = "moof";
	public static final String ATOM_ID_MOOV = "moov";
	public static final String ATOM_ID_MVEX = "mvex";
	public static final String ATOM_ID_TREX = "trex";
	public static final String ATOM_ID_MDIA = "mdia";
	public static final String ATOM_ID_MFHD = "";
	public static final String ATOM_ID_MDHD = "";
	public static final String ATOM_ID_VMHD = "";
	public static final String ATOM_ID_SMHD = "";
	public static final String ATOM_ID_TRAF = "traf";
	public static final String ATOM_ID_TRAK = "trak";
	public static final String ATOM_ID_TFHD = "";
	public static final String ATOM_ID_TKHD = "";
	public static final String ATOM_ID_MVHD = "";
	public static final String ATOM_ID_TRUN = "trun";
	public static final String ATOM_ID_SDTP = "";
	public static final String ATOM_ID_TFDT = "";
	public static final String ATOM_ID_UUID = "uuid";
	public static final String ATOM_ID_MDAT = "mdat";
	public static final String ATOM_ID_FTYP = "ftyp";
	public static final String ATOM_ID_STBL = "";
	public static final String ATOM_ID_STSD = "";
	public static final String ATOM_ID_STYP = "styp";
	public static final String ATOM_ID_SIDX = "sidx";
	public static final String ATOM_ID_STTS = "";
	public static final String ATOM_ID_STSC = "";
	public static final String ATOM_ID_STSZ = "";
	public static final String ATOM_ID_STCO = "stco";
	public static final String ATOM_ID_HDLR = "";
	public static final String ATOM_ID_MINF = "minf";
	public static final String ATOM_ID_DINF = "dinf";
	public static final String ATOM_ID_DREF = "dref";
	public static final String ATOM_ID_URL  = "url ";
	public static final String ATOM_ID_IODS = "iods";

	public String getId();

	public byte[] getData();

	public int getDataLen();

	public int getAtomLength();
	
	public void setData(byte[] data);

	public List<IAtom> getAtoms();

	public void addAtom(IAtom atom);

	public IAtom getAtom(String id);

	public IAtom getAtom(String id, byte[] data);

	public void removeAtom(String id, byte[] data);

	public void removeAtom(String id);
}
