/*
 * An immutable description of one field: its name, offset, length, decimal count and type code.
 * The constants name the codes 0, 1, 2, 6 and 8, but the constructor stores any int without
 * checking it against them.
 */
package com.norbevia.xqe.data.providers.olap.sbwodp.bapi;

public class JBapiField {
	private final String name;
	private final int offset;
	private final int length;
	private final int decimals;
	private final int sapType;
	
	public static final int CHAR_TYPE = 0;
	public static final int DATE_TYPE = 1;
	public static final int BCD_TYPE = 2;
	public static final int NUMC_TYPE = 6;
	public static final int INT_TYPE = 8;
    
    public JBapiField(String nm, int off, int len, int dec, int type) {
        name = nm;
        offset = off;
        length = len;
        decimals = dec;
        sapType = type;
    }
    
    public String getName() {
    	return name;
    }
    
    public int getOffset() {
    	return offset;
    }
    
    public int getLength() {
    	return length;
    }
    
    public int getDecimals() {
    	return decimals;
    }
    
    public int getType() {
    	return sapType;
    }
}
