/*
 * Parse-tree node for the target type of a cast. The generated parser creates it through the
 * jjtCreate factories and fills in a one-byte type code and optional size figures, and visitors
 * read them back. Every value lives in SimpleNode's property store under the string keys declared
 * here, so each typed getter unboxes whatever the matching setter stored.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTCastTarget extends SimpleNode {

	public ASTCastTarget(int id) {
		super(id);
	}

	public ASTCastTarget(V5ExpressionParser p, int id) {
		super(p, id);
	}

	/** Factory method for jjtree. */
	public static Node jjtCreate(int id) {
		return new ASTCastTarget(id);
	}

	/** Factory method for jjtree. */
	public static Node jjtCreate(V5ExpressionParser p, int id) {
		return new ASTCastTarget(p, id);
	}

	/** Accept the visitor. **/
	@Override
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
	    return visitor.visit(this, data);
    }
	
	/**
	 * Keys into the property store; the type word in each name is the boxed type the value is
	 * expected to have. Only data type, length, precision and scale have accessors in this class.
	 */
	public static final String PROP_BYTE_DATATYPE = "dataType";
	public static final String PROP_INTEGER_FROM_QUALIFIER = "fromQualifier";
	public static final String PROP_INTEGER_TO_QUALIFIER = "toQualifier";
	public static final String PROP_INTEGER_LEADING_PRECISION = "leadingPrecision";
	public static final String PROP_INTEGER_FSECONDS_PRECISION = "fSecondsPrecision";
	public static final String PROP_INTEGER_LENGTH = "length";
	public static final String PROP_INTEGER_PRECISION = "precision";
	public static final String PROP_INTEGER_SCALE = "scale";

	/**
	 * Byte codes meant for setDataType; this class stores them as given and does not interpret
	 * them.
	 */
	public static final byte CCLDTYPESTRING = 1;
	public static final byte CCLDTYPEINT16 = 4;
	public static final byte CCLDTYPEINT32 = 6;
	public static final byte CCLDTYPEINT64 = 8;
	public static final byte CCLDTYPEFLOAT = 10;
	public static final byte CCLDTYPEDOUBLE = 11;
	public static final byte CCLDTYPEDECIMAL = 12;
	public static final byte CCLDTYPEEXTERNALBUFFER = 45;
	public static final byte CCLDTYPEBOOLEAN = 51;
	public static final byte CCLDTYPETIMETZ = 52;
	public static final byte CCLDTYPETIMESTAMPTZ = 53;
	public static final byte CCLDTYPENCHAR = 55;
	public static final byte CCLDTYPENVARCHAR = 56;
	public static final byte CCLDTYPEDATE2 = 57;
	public static final byte CCLDTYPETIME2 = 58;
	public static final byte CCLDTYPETIMESTAMP2 = 59;
	public static final byte CCLDTYPEINTERVAL2 = 60;

	public byte getDataType() {
		// Casts to Byte before unboxing, so it relies on setDataType having stored the value; a
		// value of any other type under this key throws ClassCastException.
		return ((Byte)getPropertyValue(PROP_BYTE_DATATYPE)).byteValue();
	}
	
	public void setDataType(byte dType) {
		setPropertyValue(PROP_BYTE_DATATYPE, dType);
	}

	public int getLength() {
		// Same pattern as the other getters: the value must have been stored as an Integer, as
		// setLength's int argument supplies.
		return ((Integer)getPropertyValue(PROP_INTEGER_LENGTH)).intValue();
	}
	
	public void setLength(int length) {
		setPropertyValue(PROP_INTEGER_LENGTH, length);
	}

	public int getPrecision() {
		return ((Integer)getPropertyValue(PROP_INTEGER_PRECISION)).intValue();
	}
	
	public void setPrecision(int precision) {
		setPropertyValue(PROP_INTEGER_PRECISION, precision);
	}

	public int getScale() {
		return ((Integer)getPropertyValue(PROP_INTEGER_SCALE)).intValue();
	}
	
	public void setScale(int scale) {
		setPropertyValue(PROP_INTEGER_SCALE, scale);
	}
}
