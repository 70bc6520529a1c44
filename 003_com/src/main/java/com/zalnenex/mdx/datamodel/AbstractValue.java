package com.zalnenex.mdx.datamodel;

import com.zalnenex.mdx.CubeMessage;

/**
 * Implements the various values that are used by the olap engine.
 *
 */
public abstract class AbstractValue {
    
     /* Object types */
    public static final int VALUE_UNKNOWN           = 0x0000;     
    /**
     * Each type is a distinct bit so a set of accepted types fits in one int and is tested with a
     * bitwise AND, as generateValueTypeString does.
     */
    public static final int VALUE_CUBE              = 0x0001;
    public static final int VALUE_DIMENSION         = 0x0002;
    public static final int VALUE_HIERARCHY         = 0x0004;
    public static final int VALUE_LEVEL             = 0x0008;
    public static final int VALUE_MEMBER            = 0x0010;
    public static final int VALUE_SET               = 0x0020;
    public static final int VALUE_TUPLE             = 0x0040;
    public static final int VALUE_NUMERIC           = 0x0080;
    public static final int VALUE_BOOLEAN           = 0x0100;
    public static final int VALUE_STRING            = 0x0200;
    public static final int VALUE_DATE              = 0x0400;
    public static final int VALUE_CELL              = 0x0800;
    public static final int VALUE_CALCULATED_MEMBER = 0x1000;
    public static final int VALUE_NAMED_SET         = 0x2000;
    public static final int VALUE_ARRAY_ARRAY       = 0x4000;
    public static final int VALUE_CUBE_CACHE        = 0x8000;
    public static final int VALUE_ERROR             = 0x10000;
    public static final int VALUE_IDX_LOCATION      = 0x20000;
    public static final int VALUE_MEM_LOCATION      = 0x40000;
    public static final int VALUE_LEVEL_COLLECTION  = 0x80000;
    public static final int VALUE_NULL              = 0x100000;
    /**
     * New types must take the next unused bit; reusing a bit would make two types
     * indistinguishable in every mask test.
     */
    public static final int VALUE_ARRAY_ARRAY_ARRAY = 0x200000; 
    /**
     * This is a mask, not a bit of its own: it has four bits set (0x0080 | 0x0100 | 0x0200 |
     * 0x0400 = 0x0780), so a test against it matches any of the four scalar types.
     */
    public static final int VALUE_MISSING           = VALUE_NUMERIC | VALUE_STRING | VALUE_BOOLEAN | VALUE_DATE;
    
    /**
     * @return all possible Set types
     */
    public static final int SetTypes() {
        // Both plain and named sets count as sets, so callers testing (type & SetTypes()) != 0
        // accept either.
        return VALUE_SET | VALUE_NAMED_SET;
    }
    
    /* Missing or Error values that subclasses may have */
    protected boolean mIsMissingValue = false;
    /**
     * Subclasses set these flags; the operators in BooleanValue check them on the other operand
     * before anything else.
     */
    protected boolean mIsErrorValue  = false;
    
    /**
     * returns if the value is missing like NumericValue.MissingDouble
     */
    public boolean isMissingValue(){ return mIsMissingValue; }
    
    /**
     * returns if the value is an error value
     */
    public boolean isErrorValue(){ return mIsErrorValue; }

    /**
     * Returns the type. For generating MDX statements.  
     */
    public abstract int getCSValueType();
    
    /**
     * Returns a Java Object representing the Value.
     * This should not be used for performance purposes.
     *
     */
    public abstract Object getObjectValue();

    /**
     * Generate a String based on valueTypes.
     * 
     */
     public static void generateValueTypeString(int valueTypes, StringBuffer buf) {
 
        // Set after the first name is written so later names get a ", " separator and the text
        // never starts with one.
        boolean needComma = false;
       
        // A cube and a cube cache print the same single name, so a mask holding both still shows
        // it only once.
        if ((valueTypes & VALUE_CUBE) != 0 || (valueTypes & VALUE_CUBE_CACHE) != 0) {
            buf.append(CubeMessage.getString("CMP_TYPECUBE"));
            needComma = true;
        }
        if ((valueTypes & VALUE_DIMENSION) != 0) {
            if (needComma)
                buf.append(", ");
            buf.append(CubeMessage.getString("CMP_TYPEDIMENSION"));
            needComma = true;
        }
        
        if ((valueTypes & VALUE_HIERARCHY) != 0) {
            if (needComma)
                buf.append(", ");
            buf.append(CubeMessage.getString("CMP_TYPEHIERARCHY"));
            needComma = true;
        }
        if ((valueTypes & VALUE_LEVEL) != 0) {
            if (needComma)
                buf.append(", ");
            buf.append(CubeMessage.getString("CMP_TYPELEVEL"));
            needComma = true;
        }
        if ((valueTypes & VALUE_MEMBER) != 0) {
            if (needComma)
                buf.append(", ");
            buf.append(CubeMessage.getString("CMP_TYPEMEMBER"));
            needComma = true;
        }
        if ((valueTypes & VALUE_SET) != 0) {
            if (needComma)
                buf.append(", ");
            buf.append(CubeMessage.getString("CMP_TYPESET"));
            needComma = true;
        }
        if ((valueTypes & VALUE_TUPLE) != 0) {
            if (needComma)
                buf.append(", ");
            buf.append(CubeMessage.getString("CMP_TYPETUPLE"));
            needComma = true;
        }
        if ((valueTypes & VALUE_NUMERIC) != 0) {
            if (needComma)
                buf.append(", ");
            buf.append(CubeMessage.getString("CMP_TYPENUMERIC"));
            needComma = true;
        }
        if ((valueTypes & VALUE_STRING) != 0) {
            if (needComma)
                buf.append(", ");
            buf.append(CubeMessage.getString("CMP_TYPESTRING"));
            needComma = true;
        }
        if ((valueTypes & VALUE_DATE) != 0) {
            if (needComma)
                buf.append(", ");
            buf.append(CubeMessage.getString("CMP_TYPEDATE"));
            needComma = true;
        }
        if ((valueTypes & VALUE_CELL) != 0) {
            if (needComma) {
                buf.append(", ");
            }
            buf.append(CubeMessage.getString("CMP_TYPECELL"));
            needComma = true;
        }
        if ((valueTypes & VALUE_CALCULATED_MEMBER) != 0) {
            if (needComma) {
                buf.append(", ");
            }
            buf.append(CubeMessage.getString("CMP_TYPECALCMEMBER"));
            needComma = true;
        }
        if ((valueTypes & VALUE_NAMED_SET) != 0) {
            if (needComma) {
                buf.append(", ");
            }
            buf.append(CubeMessage.getString("CMP_TYPENAMEDSET"));
            needComma = true;
        }
        // Boolean is checked last even though its bit lies between numeric and string, so it
        // always ends the list; being last, it does not need to set needComma.
        if ((valueTypes & VALUE_BOOLEAN) != 0) {
            if (needComma)
                buf.append(", ");
            buf.append(CubeMessage.getString("CMP_TYPEBOOLEAN"));
        }
    }
    
    /**
     * Maps a java.sql.Types code to one engine type bit; any code not listed, and the binary,
     * OTHER and NULL codes, yield VALUE_UNKNOWN.
     */
    public static int sqlTypeToEngineType(int sqlType)
     {
         int returnVal = VALUE_UNKNOWN;
         switch (sqlType) 
         {
             case java.sql.Types.SMALLINT:
             case java.sql.Types.INTEGER :
             case java.sql.Types.BIGINT :
             
             case java.sql.Types.TINYINT  :   
             case java.sql.Types.DECIMAL  :
             case java.sql.Types.NUMERIC  :
             case java.sql.Types.REAL     :
             case java.sql.Types.FLOAT    :
             case java.sql.Types.DOUBLE   :
                 returnVal = VALUE_NUMERIC;
                 break;
                 
             // Only BIT maps to boolean here; any other SQL code not listed stays unknown.
             case java.sql.Types.BIT :  // boolean bit
                 returnVal = VALUE_BOOLEAN;
                 break;
                 
             // These codes fall through to break and leave returnVal at VALUE_UNKNOWN.
             case java.sql.Types.VARBINARY :
             case java.sql.Types.LONGVARBINARY :
             case java.sql.Types.BINARY:
             case java.sql.Types.OTHER:
             case java.sql.Types.NULL:
                 break;
             case java.sql.Types.LONGVARCHAR :
             case java.sql.Types.CHAR:
             case java.sql.Types.VARCHAR:
                 returnVal = VALUE_STRING;
                 break;

             case java.sql.Types.DATE:  
             case java.sql.Types.TIME :
             case java.sql.Types.TIMESTAMP :
                 returnVal = VALUE_DATE;
                 break;

         }
         return returnVal;
     }
    
// binary operators
// the base versions assert and return null; subclasses override the ones they support

    /**
     * less than expression. Returns the result of this 
     * less-than the AbstractValue specified.
     * @param AbstractValue
     * @return Result
     */
    public AbstractValue lessThan(AbstractValue av){ assert( false); return null; }
    /**
     * greater than expression. Returns the result of this 
     * greater-than the AbstractValue specified.
     * @param AbstractValue
     * @return Result
     */
    public AbstractValue greaterThan(AbstractValue av){ assert( false); return null; }
    /**
     * greaterOrEqualTo expression. Returns the result of this 
     * greaterOrEqualTo the AbstractValue specified.
     * @param AbstractValue
     * @return Result
     */
    public AbstractValue greaterOrEqualTo(AbstractValue av){ assert( false); return null; }
    /**
     * lessOrEqualTo expression. Returns the result of this 
     * lessOrEqualTo the AbstractValue specified.
     * @param AbstractValue
     * @return Result
     */
    public AbstractValue lessOrEqualTo(AbstractValue av){ assert( false); return null; }
    /**
     * equalTo expression. Returns the result of this 
     * equalTo the AbstractValue specified.
     * @param AbstractValue
     * @return Result
     */
    public AbstractValue equalTo(AbstractValue av){ assert( false); return null; }
    /**
     * notEqualTo expression. Returns the result of this 
     * notEqualTo the AbstractValue specified.
     * @param AbstractValue
     * @return Result
     */
    public AbstractValue notEqualTo(AbstractValue av){ assert( false); return null; }

    /**
     * add expression. Returns the result of this 
     * added with the AbstractValue specified.
     * @param AbstractValue
     * @return Result
     */
    public AbstractValue add(AbstractValue v) { assert( false); return null;}
    /**
     * subtract expression. Returns the result of this 
     * subtracted with the AbstractValue specified.
     * @param AbstractValue
     * @return Result
     */
    public AbstractValue subtract(AbstractValue v) { assert( false); return null;}
    /**
     * multiply expression. Returns the result of this 
     * multiplied with the AbstractValue specified.
     * @param AbstractValue
     * @return Result
     */
    public AbstractValue multiply(AbstractValue v) { assert( false); return null;}
    /**
     * divide expression. Returns the result of this 
     * divided with the AbstractValue specified.
     * @param AbstractValue
     * @return Result
     */
    public AbstractValue divide(AbstractValue v) { assert( false); return null;}
    /**
     * modulo expression. Returns the result of this 
     * modulo with the AbstractValue specified.
     * @param AbstractValue
     * @return Result
     */
    public AbstractValue mod(AbstractValue v) { assert( false); return null;}
    /**
     * unary positive expression.
     *
     * @return Result
     */
    public AbstractValue positive() {assert( false); return null;}
    /**
     * negative operator. Returns the result of -1 * this
     *
     * @return Result
     */
    public AbstractValue negative() {assert( false); return null;}
    /**
     * And expression. Returns the result of this 
     * anded with the AbstractValue specified.
     * @param AbstractValue
     * @return Result
     */
    public AbstractValue doExprAnd(AbstractValue v) { assert( false); return null;}
    /**
     * Or expression. Returns the result of this 
     * or'ed with the AbstractValue specified.
     * @param AbstractValue
     * @return Result
     */
    public AbstractValue doExprOr(AbstractValue v) { assert( false); return null;}
    /**
     * Xor expression. Returns the result of this 
     * xor'ed with the AbstractValue specified.
     * @param AbstractValue
     * @return Result
     */
    public AbstractValue doExprXor(AbstractValue v) { assert( false); return null;}

    /**
     * Not expression. Returns the result of this 
     * not'd.
     * @return Result
     */
    public AbstractValue doExprNot() { assert( false); return null;} 
}
