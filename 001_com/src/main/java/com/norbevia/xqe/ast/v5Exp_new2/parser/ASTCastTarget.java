/*
 * Parse-tree node describing the target type of a cast: a byte data-type code plus integer length,
 * precision and scale. All of these are kept as node properties under the keys declared at the
 * top. Each setter stores its value under its key, and the matching getter reads it back and
 * unboxes it, so each getter depends on its setter having run. Keys for from and to qualifiers,
 * leading precision and fractional-seconds precision are declared too, but this class has no
 * accessors for them.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

public class ASTCastTarget extends SimpleNode {

	/**
	 * PROP_BYTE_DATATYPE holds one of the byte codes declared below, and the PROP_INTEGER_ keys
	 * hold int values.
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
	 * Declare all possible data types for the cast target datatypes.
	 */
	public static final byte CCLDTYPESTRING             = 1;  /* ASCII */

	public static final byte CCLDTYPEINT16              = 4;

	public static final byte CCLDTYPEINT32              = 6;

	public static final byte CCLDTYPEINT64              = 8;

	public static final byte CCLDTYPEFLOAT              = 10;

	public static final byte CCLDTYPEDOUBLE             = 11; 

    public static final byte CCLDTYPEDECIMAL            = 12;

	public static final byte CCLDTYPEEXTERNALBUFFER     = 45;

	public static final byte CCLDTYPEBOOLEAN            = 51;  /* extern : bit */

	public static final byte CCLDTYPETIMETZ          	= 52;  /* TIMETZ   like TIME2 including time zone. */

	public static final byte CCLDTYPETIMESTAMPTZ     	= 53;  /* TIMESTAMPTZ  include time zone info.  */
	            
	public static final byte CCLDTYPENCHAR              = 55;

	public static final byte CCLDTYPENVARCHAR           = 56; /* internal format is LDVARCHAR*/

	public static final byte CCLDTYPEDATE2              = 57;  /* first parameter for date functions   */

	public static final byte CCLDTYPETIME2              = 58;  /* first parameter for time function    */

	public static final byte CCLDTYPETIMESTAMP2         = 59;  /* first parameter for timestamp series */

	public static final byte CCLDTYPEINTERVAL2          = 60;  /* first parameter for interval series  */

	// Constructors
	public ASTCastTarget(int id) {
	    super(id);
	}

	public ASTCastTarget(V5ExpressionParser p, int id) {
	    super(p, id);
	}

	public static Node jjtCreate(int id) {
	    return new ASTCastTarget(id);
	}

	public static Node jjtCreate(V5ExpressionParser p, int id) {
	    return new ASTCastTarget(p, id);
	}

	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
	    return visitor.visit(this, data);
	}
	
	protected SimpleNode createNode()
    {
        return new ASTCastTarget(id);
    }
	
	public byte getDataType()
	{
		// The Byte cast matches setDataType, which stores a byte under the same key; storing the
		// code in any other form would make this cast fail.
		return ((Byte)getPropertyValue(PROP_BYTE_DATATYPE)).byteValue();
	}
	public void setDataType(byte dType)
	{
		setPropertyValue(PROP_BYTE_DATATYPE, dType);
	}
	
	public int getLength()
	{
		// Length, precision and scale are each stored under their own key, so setting one never
		// changes the others.
		return ((Integer)getPropertyValue(PROP_INTEGER_LENGTH)).intValue();
	}
	public void setLength(int length)
	{
		setPropertyValue(PROP_INTEGER_LENGTH, length);
	}
	
    public int getPrecision()
    {
        // Precision and scale are kept apart, so a getter returns only what its own setter stored.
        return ((Integer)getPropertyValue(PROP_INTEGER_PRECISION)).intValue();
    }
    public void setPrecision(int precision)
    {
        setPropertyValue(PROP_INTEGER_PRECISION, precision);
    }
    
    public int getScale()
    {
        return ((Integer)getPropertyValue(PROP_INTEGER_SCALE)).intValue();
    }
    public void setScale(int scale)
    {
        setPropertyValue(PROP_INTEGER_SCALE, scale);
    }
}
