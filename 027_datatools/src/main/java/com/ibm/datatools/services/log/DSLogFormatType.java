package com.ibm.datatools.services.log;

/**
 * Used to select different log handler result stream format.
 *  
 */
public class DSLogFormatType {

	/**
	 * Must stay declared above the constants. Static fields initialize in text order, so TEXT gets
	 * 1, HTML 2 and XML 3.
	 */
	private static int enumCount = 1;
	private String name;
	private int enumVal;

	private DSLogFormatType(String s) {
		name = s;
		enumVal = enumCount++;
	}

	public String toString() {
		return name;
	}

	public int toInt() {
		return enumVal;
	}

	// to be defined as needed
	public final static DSLogFormatType TEXT = new DSLogFormatType("TEXT");
	public final static DSLogFormatType HTML = new DSLogFormatType("HTML");
	public final static DSLogFormatType XML = new DSLogFormatType("XML");
}
