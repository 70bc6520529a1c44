/*
 * Describes one field as a public, mutable record: its name, a numeric type code from the BTYPE
 * constants, two length and offset pairs, and a decimal count.
 */
package com.norbevia.xqe.conn.bapi;

public class JBapiFieldDesc {
  
  /**
   * The type codes are not contiguous: 15, 18 to 22 and 25 have no constant, so code that maps
   * fldType should not assume a dense range.
   */
  public static final int BTYPE_CHAR      = 0;
  public static final int BTYPE_DATE      = 1;
  public static final int BTYPE_BCD       = 2;
  public static final int BTYPE_TIME      = 3;
  public static final int BTYPE_BYTE      = 4;
  public static final int BTYPE_TABLE     = 5;
  public static final int BTYPE_NUM       = 6;
  public static final int BTYPE_FLOAT     = 7;
  public static final int BTYPE_INT       = 8;
  public static final int BTYPE_INT2      = 9;
  public static final int BTYPE_INT1      = 10;
  public static final int BTYPE_W         = 11;
  public static final int BTYPE_1         = 12;
  public static final int BTYPE_2         = 13;
  public static final int BTYPE_NULL      = 14;
  public static final int BTYPE_ABAPOBJ   = 16;
  public static final int BTYPE_STRUCTURE = 17;
  public static final int BTYPE_DECF16    = 23;
  public static final int BTYPE_DECF34    = 24;
  public static final int BTYPE_PADDING   = 26;
  public static final int BTYPE_UNICODE   = 27;
  public static final int BTYPE_XMLDATA   = 28;
  public static final int BTYPE_STRING    = 29;
  public static final int BTYPE_XSTRING   = 30;
  public static final int BTYPE_INT8      = 31;

	public String fldName;
	/**
	 * A plain int with no check, so it can hold any value, not only the listed codes.
	 */
	public int fldType;
	public int fldNUCLength;
	public int fldNUCOffset;
	public int fldUCLength;
	public int fldUCOffset;
	public int fldDecimals;

	/**
	 * Starts with an empty name, BTYPE_NULL and all numbers zero. An unfilled descriptor therefore
	 * reads as type 14 rather than BTYPE_CHAR, whose code is 0.
	 */
	public JBapiFieldDesc() {
		fldName = "";
		fldType = BTYPE_NULL;
		fldNUCLength = 0;
		fldNUCOffset = 0;
		fldUCLength = 0;
		fldUCOffset = 0;
		fldDecimals = 0;
	}
	
}
