/*
 * Holds constants and helpers for building CEA-608 caption byte pairs: an odd-parity lookup table,
 * two calcParity methods that apply it to one byte or to both bytes of a 16-bit code, and
 * control-code tables indexed by caption channel, color, column and format values. The
 * control-code and character-set arrays hold raw 7-bit pairs with no parity bits, and
 * calcParity(short) adds them. The FORMAT_ITALICS, FORMAT_ITALICS_UNDERLINE and FORMAT_FLASH
 * values already carry their parity bits. The class keeps no mutable state.
 */
package com.lanteza.wms.closedcaption.cea608;

public class ClosedCaptionCEA608Utils
{
	//SEI NAL
	public static final byte SEI_PAYLOADTYPE = 4;
	public static final byte SEI_USERDATATYPECODE =  3;
	public static final int MAX_CCCOUNT = 31;

	public static final byte[] SEI_STARTCODE =
	{
	};

    /**
     * Entry i is the 7-bit value i with bit 7 set or cleared so that the byte has an odd count of
     * one bits. For example, entry 0x14 has two one bits and becomes 0x94, while entry 0x13 has
     * three one bits and stays 0x13.
     */
    public static final byte[] ODDPARITY =
    {	// odd parity lookup, indexed by 7-bit value
		(byte)0x80, 0x01, 0x02, (byte)0x83, 0x04, (byte)0x85, (byte)0x86, 0x07,
		0x08, (byte)0x89, (byte)0x8A, 0x0B, (byte)0x8C, 0x0D, 0x0E, (byte)0x8F,
		0x10, (byte)0x91, (byte)0x92, 0x13, (byte)0x94, 0x15, 0x16, (byte)0x97,
		(byte)0x98, 0x19, 0x1A, (byte)0x9B, 0x1C, (byte)0x9D, (byte)0x9E, 0x1F,
		0x20, (byte)0xA1, (byte)0xA2, 0x23, (byte)0xA4, 0x25, 0x26, (byte)0xA7,
		(byte)0xA8, 0x29, 0x2A, (byte)0xAB, 0x2C, (byte)0xAD, (byte)0xAE, 0x2F,
		(byte)0xB0, 0x31, 0x32, (byte)0xB3, 0x34, (byte)0xB5, (byte)0xB6, 0x37,
		0x38, (byte)0xB9, (byte)0xBA, 0x3B, (byte)0xBC, 0x3D, 0x3E, (byte)0xBF,
		0x40, (byte)0xC1, (byte)0xC2, 0x43, (byte)0xC4, 0x45, 0x46, (byte)0xC7,
		(byte)0xC8, 0x49, 0x4A, (byte)0xCB, 0x4C, (byte)0xCD, (byte)0xCE, 0x4F,
		(byte)0xD0, 0x51, 0x52, (byte)0xD3, 0x54, (byte)0xD5, (byte)0xD6, 0x57,
		0x58, (byte)0xD9, (byte)0xDA, 0x5B, (byte)0xDC, 0x5D, 0x5E, (byte)0xDF,
		(byte)0xE0, 0x61, 0x62, (byte)0xE3, 0x64, (byte)0xE5, (byte)0xE6, 0x67,
		0x68, (byte)0xE9, (byte)0xEA, 0x6B, (byte)0xEC, 0x6D, 0x6E, (byte)0xEF,
		0x70, (byte)0xF1, (byte)0xF2, 0x73, (byte)0xF4, 0x75, 0x76, (byte)0xF7,
		(byte)0xF8, 0x79, 0x7A, (byte)0xFB, 0x7C, (byte)0xFD, (byte)0xFE, 0x7F,
    };

    /**
     * Bit 7 of the input is masked off before the lookup, so a negative byte still indexes 0 to
     * 127 and any existing parity bit is replaced rather than kept.
     */
    public static byte calcParity(byte v)
    {
    	return (byte)ODDPARITY[v & 0x7f];
    }

    /**
     * Looks up the high and low bytes separately and masks each table result with 0xff, so a
     * negative table byte does not sign-extend over the other half. For example, 0x1420 becomes
     * 0x94 and 0x20, giving 0x9420. Bits 7 and 15 of the input are ignored.
     */
    public static short calcParity(short v)
    {
	    return (short)(((ODDPARITY[(v >> 8) & 0x7f] & 0xff) << 8)| (ODDPARITY[v & 0x7f] & 0xff));
    }

	public static final int COL0_WHITE	 = 00;
	public static final int COL0_GREEN	 = 0x02; 
	public static final int COL0_BLUE	 = 0x04; 
	public static final int COL0_CYAN	 = 0x06;
	public static final int COL0_RED	 = 0x08;
	public static final int COL0_YELLOW	 = 0x0a;
	public static final int COL0_MAGENTA = 0x0c;

    /**
     * Each two-element control-code and character-set array below is ordered by these values.
     * Index 0 holds the code with high byte 0x10, 0x14 or 0x17, and index 1 holds the same code
     * with 0x08 added to the high byte.
     */
    public static final int CHANNEL1 = 0;	//0x14/15
    public static final int CHANNEL2 = 1;	//0x1C/1D

    public static final int FIELD1 = 0;
    public static final int FIELD2 = 1;

	/**
	 * Both bytes equal ODDPARITY[0], so this is a zero pair with parity applied. DONOTHING_BYTE
	 * holds the same short value.
	 */
	public static final short DONOTHING_SHORT = (short)0x8080;
	public static final short DONOTHING_BYTE = (short)0x8080;

    // Misc Control Codes
	public static final short[] CONTROLCODES_RCL = {(short)0x1420, (short)0x1C20};	//resume caption loading
	public static final short[] CONTROLCODES_BS = {(short)0x1421, (short)0x1C21};	//back space
	public static final short[] CONTROLCODES_AOF = {(short)0x1422, (short)0x1C22};	//alarm off
	public static final short[] CONTROLCODES_AON = {(short)0x1423, (short)0x1C23};	//alarm on
	public static final short[] CONTROLCODES_DER = {(short)0x1424, (short)0x1C24};	//delete to end of row
	public static final short[] CONTROLCODES_RU2 = {(short)0x1425, (short)0x1C25};	//roll up 2
	public static final short[] CONTROLCODES_RU3 = {(short)0x1426, (short)0x1C26};	//roll up 3
	public static final short[] CONTROLCODES_RU4 = {(short)0x1427, (short)0x1C27};	//roll up 4
	public static final short[] CONTROLCODES_FON = {(short)0x1428, (short)0x1C28};	//flash on
	public static final short[] CONTROLCODES_RDC = {(short)0x1429, (short)0x1C29};	//resume direct captioning
	public static final short[] CONTROLCODES_TR = {(short)0x142A, (short)0x1C2A};		//text restart
	public static final short[] CONTROLCODES_RTD = {(short)0x142B, (short)0x1C2B};	//resume text display
	public static final short[] CONTROLCODES_EDM = {(short)0x142C, (short)0x1C2C};	//erase displayed memory
	public static final short[] CONTROLCODES_CR = {(short)0x142D, (short)0x1C2D};		//carriage return
	public static final short[] CONTROLCODES_ENM = {(short)0x142E, (short)0x1C2E};	//erase non-displayed memory
	public static final short[] CONTROLCODES_EOC = {(short)0x142F, (short)0x1C2F};	//end of caption(f)

	//Tab Offset Control Codes
	public static final short[] CONTROLCODES_TO1 = {(short)0x1721, (short)0x1F21};
	public static final short[] CONTROLCODES_TO2 = {(short)0x1722, (short)0x1F22};
	public static final short[] CONTROLCODES_TO3 = {(short)0x1723, (short)0x1F23};

	// Background colors
	public static final short[] CONTROLCODES_BWO = {(short)0x1020, (short)0x1820};	//background white, opaque
	public static final short[] CONTROLCODES_BWS = {(short)0x1021, (short)0x1821};	//background white, semi-transparent
	public static final short[] CONTROLCODES_BGO = {(short)0x1022, (short)0x1822};	//background green, opaque
	public static final short[] CONTROLCODES_BGS = {(short)0x1023, (short)0x1823};	//background green, s-t
	public static final short[] CONTROLCODES_BBO = {(short)0x1024, (short)0x1824};	//background blue, opaque
	public static final short[] CONTROLCODES_BBS = {(short)0x1025, (short)0x1825};	//background blue, s-t
	public static final short[] CONTROLCODES_BCO = {(short)0x1026, (short)0x1826};	//background cyan, opaque
	public static final short[] CONTROLCODES_BCS = {(short)0x1027, (short)0x1827};	//background cyan, s-t
	public static final short[] CONTROLCODES_BRO = {(short)0x1028, (short)0x1828};	//background red, opaque
	public static final short[] CONTROLCODES_BRS = {(short)0x1029, (short)0x1829};	//background red, s-t
	public static final short[] CONTROLCODES_BYO = {(short)0x102A, (short)0x182A};	//background yellow, opaque
	public static final short[] CONTROLCODES_BYS = {(short)0x102B, (short)0x182B};	//background yellow, s-t
	public static final short[] CONTROLCODES_BMO = {(short)0x102C, (short)0x182C};	//background magenta, opaque
	public static final short[] CONTROLCODES_BMS = {(short)0x102D, (short)0x182D};	//background magenta, s-t
	public static final short[] CONTROLCODES_BAO = {(short)0x102E, (short)0x182E};	//background black, opaque
	public static final short[] CONTROLCODES_BAS = {(short)0x102F, (short)0x182F};	//background black, s-t

	//Background: Transparent
	public static final short[] CONTROLCODES_BT = {(short)0x172D, (short)0x1F2D};	//background transparent
	public static final short[] CONTROLCODES_FA = {(short)0x172E, (short)0x1F2E};	//foreground black
	public static final short[] CONTROLCODES_FAU = {(short)0x172F, (short)0x1F2F};	//foreground black, underline

    //Character sets
	public static final short[] LANG_ASCII = {(short)0x1724, (short)0x1F24};
	public static final short[] LANG_ASCII_DBL = {(short)0x1725, (short)0x1F25};
	public static final short[] LANG_PRIV1 = {(short)0x1726, (short)0x1F26};
	public static final short[] LANG_PRIV2 = {(short)0x1727, (short)0x1F27};
	public static final short[] LANG_GB231280 = {(short)0x1728, (short)0x1F28};
	public static final short[] LANG_KSC56011987 = {(short)0x1729, (short)0x1F29};
	public static final short[] LANG_REG1 = {(short)0x172A, (short)0x1F2A};


	public static final int COUNT_ROWS = 15;
	public static final int COUNT_COLS = 31;

	public static final short[][] COL0_HIBYTE =
	{
	};

	public static final short[][] COL0_LOWBYTE =
	{
	};

	public static final int COL_0 = 0;
	public static final int COL_4 = 2;
	public static final int COL_5 = 4;
	public static final int COL_12 = 6;
	public static final int COL_16 = 8;
	public static final int COL_20 = 10;
	public static final int COL_24 = 12;
	public static final int COL_28 = 14;

	public static final short[][] COLN_LOWBYTE =
	{
	};

	public static final short[] FORMAT_COLOR = {};
	/**
	 * Unlike the arrays above, these three values already include parity: 0x91AE is calcParity of
	 * 0x112E, 0x912F is calcParity of 0x112F, and 0x94A8 is calcParity of 0x1428, the channel 1
	 * flash-on code.
	 */
	public static final short FORMAT_ITALICS = (short)0x91AE;
	public static final short FORMAT_ITALICS_UNDERLINE = (short)0x912F;
	public static final short FORMAT_FLASH = (short)0x94A8;

}
