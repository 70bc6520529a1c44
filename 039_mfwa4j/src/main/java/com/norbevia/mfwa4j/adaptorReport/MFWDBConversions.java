/*
 * Maps column type names between three vocabularies kept as string and short constants: SQL type
 * names, business-model (BMT) type strings, and operand type codes. translateDataType turns a SQL
 * type name into a BMT string, and translateOperandType turns a BMT string into an operand code,
 * so the two can be chained. For example, "sqlVarChar" gives "characterLength16", which then gives
 * string code 11. Both methods are stateless static if-else chains that call
 * constant.equals(input), so a null or unmatched name gives an unknown result rather than an
 * exception. The one input that can throw is the integer size string.
 */
package com.norbevia.mfwa4j.adaptorReport;

/**
 * 
 * Translates SQL datatypes to CA datatypes.
 *
 */
public class MFWDBConversions{
    /**
     * These are the SQL type names translateDataType accepts. Matching uses String.equals, so it
     * is exact and case-sensitive: "SQLCHAR" or "sqlchar" maps to "unknown".
     */
    private static final String c_sqlChar = "sqlChar";
    private static final String c_sqlVarChar = "sqlVarChar";
    private static final String c_sqlLongVarChar = "sqlLongVarChar";
    private static final String c_sqlSmallInt = "sqlSmallInt";
    private static final String c_sqlInteger = "sqlInteger";
    private static final String c_sqlQuad = "sqlQuad";
    private static final String c_sqlDecimal = "sqlDecimal";
    private static final String c_sqlFloat = "sqlFloat";
    private static final String c_sqlDouble = "sqlDouble";
    private static final String c_sqlDate = "sqlDate";
    private static final String c_sqlTime = "sqlTime";
    private static final String c_sqlDateTime = "sqlDateTime";
    private static final String c_sqlInterval="sqlInterval";
    //Added if RDMBS vendor wants to specify a special type
    private static final String c_sqlDbKey= "sqlDbKey";
    private static final String c_sqlBlob= "sqlBlob";
    private static final String c_sqlText= "sqlText";
    private static final String c_sqlBinary= "sqlBinary";
    private static final String c_sqlVarBinary= "sqlVarBinary";
    private static final String c_sqlBoolean= "sqlBoolean";
    private static final String c_sqlTimeTZ= "sqlTimeTZ";
    private static final String c_sqlTimestampTZ= "sqlTimestampTZ";
    private static final String c_sqlIntervalYM= "sqlIntervalYM";
    private static final String c_sqlNChar= "sqlNChar";
    private static final String c_sqlNVarChar= "sqlNVarChar";
    private static final String c_sqlNumeric= "sqlNumeric";
    private static final String c_sqlTimestamp2= "sqlTimestamp2";
    private static final String c_sqlDate2= "sqlDate2";
    private static final String c_sqlTime2= "sqlTime2";
    private static final String c_sqlInterval2= "sqlInterval2";
    //Types used in BMT files
    private static final String kBmtMDTypeUnknown            = "unknown";       /**< unknown / unsupported             */
    /**
     * These are the BMT type strings that translateDataType produces and translateOperandType
     * consumes. The trailing doc comments give each type's range or format.
     */
    private static final String kBmtMDTypeInt16              = "int16";         /**< signed 16 bit integer             */                     
    private static final String kBmtMDTypeInt32              = "int32";                /**< signed 32 bit integer             */
    private static final String kBmtMDTypeInt64              = "int64";                /**< signed 64 bit integer             */
    private static final String kBmtMDTypeDecimal            = "decimal";       /**< decimal, 0..28 decimal digits     */
    private static final String kBmtMDTypeNumeric            = "numeric";       /**< numeric, 0..38 decimal digits     */
    private static final String kBmtMDTypeFloat32            = "float32";       /**< float (IEEE S_float), see ANSI/IEEE 754-1985 */
    private static final String kBmtMDTypeFloat64            = "float64";       /**< double (IEEE T_float), see ANSI/IEEE 754-1985 */
    private static final String kBmtMDTypeBinary             = "binary";        /**< normal (fixed length) binary data */
    private static final String kBmtMDTypeBinaryLength16     = "binaryLength16";/**< prefixed (max 64KB) binary        */
    private static final String kBmtMDTypeDate               = "date";                 /**< date string, format "YYYY-MM-DD"  */
    private static final String kBmtMDTypeTime               = "time";          /**< time string, format "HH:MM:SS"    */
    private static final String kBmtMDTypeDateTime           = "dateTime";      /**< date and time,  format "YYYY-MM-DD HH:MM:SS.sss" */
    private static final String kBmtMDTypeTimeInterval       = "timeInterval";  /**< time interval, format "-DDDDDDD HH:MM:SS.ssssss" */
    private static final String kBmtMDTypeCharacter          = "character";     /**< normal (fixed length) string      */
    private static final String kBmtMDTypeCharacterLength16  = "characterLength16"; /**< prefixed (max 64KB) string        */
    private static final String kBmtMDTypeCharacterLength32  = "characterLength32";    /**< prefixed (max 2^31 - 1 B) string  */
    private static final String kBmtMDTypeBlob               = "blob";                 /**< binary large object       */
    private static final String kBmtMDTypeTextBlob           = "textBlob";                     /**< text large object       */
    private static final String kBmtMDTypeDatabaseKey        = "databaseKey";   /**< database key                      */
    private static final String kBmtMDTypeBoolean            = "boolean";       /**< boolean, TRUE or FALSE            */
    private static final String kBmtMDTypeTimeTZ             = "timeTZ";        /**< time with time zone               */
    private static final String kBmtMDTypeTimeStampTZ        = "timeStampTZ";   /**< timestamp with time zone          */
    private static final String kBmtMDTypeIntervalYM         = "intervalYM";    /**< year to month interval              */
    private static final String kBmtMDTypeNChar              = "nChar";                 /**< fixed-length Unicode character type   */
    private static final String kBmtMDTypeNVarChar           = "nVarChar";      /**< variable-length Unicode character type   */
    


    
    /*
     * @name kOperandTypeColumnOperand Types
     * Specify if an COperandBase derived
     * operand returns several types of
     * values 
     */
    //@{
    public static final short kOperandTypeUnknown = 0;
    /**
     * Codes run consecutively from 0. translateOperandType returns only 0, 3 to 8, and 10 to 13;
     * it never produces Unsupported, Unspecified, Null, Tuple or YMDInterval.
     */
    public static final short kOperandTypeUnsupported =1;
    public static final short kOperandTypeUnspecified=2;
    public static final short kOperandTypeBinary=3;
    public static final short kOperandTypeBlob=4;
    public static final short kOperandTypeBoolean=5;
    public static final short kOperandTypeDatabaseKey=6;
    public static final short kOperandTypeDate=7;
    public static final short kOperandTypeDateTime=8;
    public static final short kOperandTypeNull=9;
    public static final short kOperandTypeNumeric=10;
    public static final short kOperandTypeString=11;
    public static final short kOperandTypeTime=12;
    public static final short kOperandTypeTimeInterval=13;
    public static final short kOperandTypeTuple=14;
    public static final short kOperandTypeYMDInterval=15;
    //@}
            
    public MFWDBConversions(){
        // All members are static, so an instance carries no state.
        super();
    }
    /**
     * Methods takes the Business Model String type defined in the BMT
     * model and return the OperandType.
     * 
     * @param dataType  BMT type
     * @return Returns an Operand type associated with the BMT Type;
     * 
     */
    static short translateOperandType( String dataType){  
        // Every branch assigns this variable. The first matching string wins, and no later
        // comparison runs.
        short operandType;
    
        // The constant is the receiver of equals, so a null dataType matches nothing and ends in
        // kOperandTypeUnknown (0) without a NullPointerException.
        if(kBmtMDTypeCharacter.equals(dataType)){
            operandType=kOperandTypeString;
        }else if(kBmtMDTypeCharacterLength16.equals(dataType)){
            operandType=kOperandTypeString;
        }else if(kBmtMDTypeCharacterLength32.equals(dataType)){
            operandType=kOperandTypeString;
        }else if("varchar".equals(dataType)){
            operandType=kOperandTypeString;
        }else if(kBmtMDTypeInt16.equals(dataType)){
                // All integer widths, decimal, numeric and both float widths collapse to numeric
                // code 10, so size is not carried into the operand type. For example,
                // translateDataType("sqlInteger","4") gives "int32", which maps here to 10.
                operandType=kOperandTypeNumeric;
        }else if(kBmtMDTypeInt32.equals(dataType)){
                operandType=kOperandTypeNumeric;
        }else if(kBmtMDTypeInt64.equals(dataType)){
                operandType=kOperandTypeNumeric;
        }else if(kBmtMDTypeDecimal.equals(dataType)){
            operandType=kOperandTypeNumeric;
        }else if(kBmtMDTypeNumeric.equals(dataType)){
                operandType=kOperandTypeNumeric;
        }else if("float".equals(dataType)){//internal float
                operandType=kOperandTypeNumeric;
        }else if(kBmtMDTypeFloat32.equals(dataType)){
                operandType=kOperandTypeNumeric;
        }else if(kBmtMDTypeFloat64.equals(dataType)){
                operandType=kOperandTypeNumeric;
        }else if(kBmtMDTypeBinary.equals(dataType)){
                // Fixed and length-prefixed binary both give binary code 3.
                operandType=kOperandTypeBinary;
        }else if(kBmtMDTypeBinaryLength16.equals(dataType)){
                operandType=kOperandTypeBinary;
        }else if( kBmtMDTypeDate.equals(dataType)){
                operandType=kOperandTypeDate;
        }else if(kBmtMDTypeTime.equals(dataType)){
                operandType=kOperandTypeTime;
        }else if(kBmtMDTypeDateTime.equals(dataType)){
                operandType=kOperandTypeDateTime;
        }else if(kBmtMDTypeTimeInterval.equals(dataType)){
                operandType=kOperandTypeTimeInterval;
        }else if(kBmtMDTypeDatabaseKey.equals(dataType)){
            //not supported by CA
            operandType=kOperandTypeDatabaseKey;
        }else if(kBmtMDTypeBlob.equals(dataType)){
            // Both blob and textBlob give blob code 4, so text and binary large objects are not
            // told apart at the operand level.
            operandType=kOperandTypeBlob;
        }else if(kBmtMDTypeTextBlob.equals(dataType)){
            operandType=kOperandTypeBlob;
        }else if(kBmtMDTypeBoolean.equals(dataType)){
            operandType=kOperandTypeBoolean;
        }else if(kBmtMDTypeTimeTZ.equals(dataType)){
            // Time-zone types collapse to the zone-less codes: timeTZ becomes time (12) and
            // timeStampTZ becomes dateTime (8).
            operandType=kOperandTypeTime;
        }else if(kBmtMDTypeTimeStampTZ.equals(dataType)){
            operandType=kOperandTypeDateTime;
        }else if(kBmtMDTypeIntervalYM.equals(dataType)){
            // intervalYM is mapped to time interval code 13, the same code as timeInterval.
            operandType=kOperandTypeTimeInterval;
        }else if(kBmtMDTypeNChar.equals(dataType)){
            // Unicode character types give the same string code 11 as the plain character types.
            operandType=kOperandTypeString;
        }else if(kBmtMDTypeNVarChar.equals(dataType)){
            operandType=kOperandTypeString;
        }
        else{
        	
        	// The "2" variants of the date and time types
        	
        	if("date2".equals(dataType)){
                // These lowercase "2" spellings are tried only after every BMT constant has
                // failed. translateDataType never outputs them, because it maps the sql*2 types
                // onto date, time, timeInterval and dateTime.
                operandType=kOperandTypeDate;
            }else if("time2".equals(dataType)){
                operandType=kOperandTypeTime;
            }else if("interval2".equals(dataType)){
                operandType=kOperandTypeTimeInterval;
            }else if("timestamp2".equals(dataType)){
                operandType=kOperandTypeDateTime;
            }else{
                // Anything else ends here with code 0, including null and the "unknown" string
                // that translateDataType returns for unmatched SQL names.
                operandType=kOperandTypeUnknown;
            }
        }
        // The result is always one of the operand constants above, never a value computed from the
        // input.
        return operandType;
    }
    
    /**
     * Methods takes the SqlColType and converts it to the Business
     * Model String type.
     * This method is used when deriving the datatypes of a column and the
     * ODBC driver only returns SQL types.
     * The CA BMT string values are defined above. 
     * 
     * @param aSqlColType  ODBC Type
     * @return Returns the BMT that was defined by
     *     the datatype. 
     * 
     */
    public static String translateDataType( String aSqlColType, String datasize ){

        // The null start value is always overwritten because the final else assigns
        // kBmtMDTypeUnknown, so the method never returns null.
        String BMTType =null;
        
        // As in translateOperandType, calling equals on the constant makes a null aSqlColType fall
        // through to "unknown".
        if(c_sqlChar.equals(aSqlColType)){
            BMTType=kBmtMDTypeCharacter;
        }else if(c_sqlVarChar.equals(aSqlColType)){
            BMTType=kBmtMDTypeCharacterLength16;
        }else if(c_sqlLongVarChar.equals(aSqlColType)){
            BMTType=kBmtMDTypeCharacterLength32;
        }else if(c_sqlSmallInt.equals(aSqlColType)){
            // sqlSmallInt is always int16 whatever datasize says, unlike sqlInteger below.
            BMTType=kBmtMDTypeInt16;
        }else if(c_sqlInteger.equals(aSqlColType)){
        	// datasize is parsed only for sqlInteger; every other type ignores it. Here a null or
        	// non-numeric datasize throws NumberFormatException.
        	int length=Integer.parseInt(datasize);
        	// Sizes up to 2, including 0 and negatives, give int16; sizes 3 and 4 give int32;
        	// anything larger gives int64. For example, "2" gives int16, "4" gives int32 and "8"
        	// gives int64.
        	if(length==0){
        		BMTType=MFWDBConversions.kBmtMDTypeInt16;
        	}else if(length <=1 ){
        			BMTType=MFWDBConversions.kBmtMDTypeInt16;
        	}else if(length<=2 ){
        			BMTType=MFWDBConversions.kBmtMDTypeInt16;
        	}else if(length<=4 ){
        		BMTType=MFWDBConversions.kBmtMDTypeInt32;
        	}else{
        		BMTType=MFWDBConversions.kBmtMDTypeInt64;
        	}
        }else if(c_sqlQuad.equals(aSqlColType)){
            // sqlQuad takes no size and always gives int64.
            BMTType=kBmtMDTypeInt64;
        }else if(c_sqlDecimal.equals(aSqlColType)){
            BMTType=kBmtMDTypeDecimal;
        }else if(c_sqlFloat.equals(aSqlColType)){
            // sqlFloat maps to the 32-bit float and sqlDouble to the 64-bit one. Both later become
            // operand code 10.
            BMTType=kBmtMDTypeFloat32;
        }else if(c_sqlDouble.equals(aSqlColType)){
            BMTType=kBmtMDTypeFloat64;
        }else if(c_sqlDate.equals(aSqlColType)){
            BMTType=kBmtMDTypeDate;
        }else if(c_sqlTime.equals(aSqlColType)){
            BMTType=kBmtMDTypeTime;
        }else if(c_sqlDateTime.equals(aSqlColType)){
            BMTType=kBmtMDTypeDateTime;
        }else if(c_sqlInterval.equals(aSqlColType)){
            BMTType=kBmtMDTypeTimeInterval;
        }else if(c_sqlDbKey.equals(aSqlColType)){
            //not supported by CA
            BMTType=kBmtMDTypeDatabaseKey;
        }else if(c_sqlBlob.equals(aSqlColType)){
            // sqlBlob and sqlText stay distinct here as blob and textBlob, but both later become
            // the single blob operand code.
            BMTType=kBmtMDTypeBlob;
        }else if(c_sqlText.equals(aSqlColType)){
            BMTType=kBmtMDTypeTextBlob;
        }else if(c_sqlBinary.equals(aSqlColType)){
            BMTType=kBmtMDTypeBinary;
        }else if(c_sqlVarBinary.equals(aSqlColType)){
            BMTType=kBmtMDTypeBinaryLength16;
        }else if(c_sqlBoolean.equals(aSqlColType)){
            BMTType=kBmtMDTypeBoolean;
        }else if(c_sqlTimeTZ.equals(aSqlColType)){
            // Zone information is kept at the BMT level (timeTZ, timeStampTZ) and dropped only
            // when translated to operand codes.
            BMTType=kBmtMDTypeTimeTZ;
        }else if(c_sqlTimestampTZ.equals(aSqlColType)){
            BMTType=kBmtMDTypeTimeStampTZ;
        }else if(c_sqlIntervalYM.equals(aSqlColType)){
            BMTType=kBmtMDTypeIntervalYM;
        }else if(c_sqlNChar.equals(aSqlColType)){
            BMTType=kBmtMDTypeNChar;
        }else if(c_sqlNVarChar.equals(aSqlColType)){
            BMTType=kBmtMDTypeNVarChar;
        }else if(c_sqlNumeric.equals(aSqlColType)){
            // sqlNumeric gives numeric, which is kept separate from the decimal given by
            // sqlDecimal.
            BMTType=kBmtMDTypeNumeric;
        }else if(c_sqlTimestamp2.equals(aSqlColType)){
            // The "2" SQL variants map to the plain BMT date and time names, so no "2" suffix
            // survives into BMT strings.
            BMTType=kBmtMDTypeDateTime;
        }else if(c_sqlDate2.equals(aSqlColType)){
            BMTType=kBmtMDTypeDate;
        }else if(c_sqlTime2.equals(aSqlColType)){
            BMTType=kBmtMDTypeTime;
        }else if(c_sqlInterval2.equals(aSqlColType)){
            BMTType=kBmtMDTypeTimeInterval;
        } 
        
        else{
            // Unmatched names, for example "SQLCHAR", become "unknown", which translateOperandType
            // turns into 0.
            BMTType=kBmtMDTypeUnknown;
        }

        return BMTType;
    }
}
