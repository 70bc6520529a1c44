/*
 * Turns type descriptions from several sources into IDataType instances for the query engine:
 * internal CCL type codes, JDBC result-set metadata, interval field names and textual type specs.
 * Types without parameters come back as shared constants. Smallint, integer, long and decimal
 * types with a precision and scale are cached in four static pools keyed by that pair. Types that
 * take a length, qualifier, element type or fractional-seconds precision are built fresh on each
 * call. The code-driven lookups and the JDBC mapping all go through the small per-type getters, so
 * changing what one getter returns changes every path that reaches it.
 */
package com.norbevia.xqe.data.types;

import com.norbevia.xqe.ast.sql.parser.ParseException;
import com.norbevia.xqe.ast.sql.parser.SQLProcessor;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DataTypeFactory
{
	/**
	 * Each pool maps a key holding precision in the high 32 bits and scale in the low 32 bits to
	 * one shared instance for that pair. Entries are never removed, so a pool grows with the
	 * number of distinct pairs requested. The three pools below use the same scheme.
	 */
	private static Map<Long, SmallintType>	smallintTypePool			= new ConcurrentHashMap<Long, SmallintType>();
	private static Map<Long, IntegerType>	integerTypePool				= new ConcurrentHashMap<Long, IntegerType>();
	private static Map<Long, LongType>		longTypePool				= new ConcurrentHashMap<Long, LongType>();
	private static Map<Long, DecimalType>	decimalTypePool				= new ConcurrentHashMap<Long, DecimalType>();

	/**
	 * Every member is static, so the private constructor keeps the class from being instantiated.
	 */
	private DataTypeFactory(){}

	public static TinyintType getTinyintType()
	{
		return TinyintType.TINYINTTYPE;
	}

	public static SmallintType getSmallintType(){
		return SmallintType.SMALLINTTYPE;
	}

	/**
	 * Fixes precision at 5 and pools by scale. The result is the pooled (5, scale) instance, which
	 * is a different object from the SMALLINTTYPE constant returned by the no-argument overload.
	 */
	public static SmallintType getSmallintType(int scale) {
		return getSmallintType(5, scale);
	}

    public static SmallintType getSmallintType(int precision, int scale)
	{
		// Builds the pool key from the pair: precision 5 and scale 2 give 5 << 32 | 2, which is
		// 0x0000000500000002. Non-negative pairs that differ in either field therefore get
		// distinct keys.
		long key = precision;
		key = key << 32;
		key = key | scale;
		// On a miss, the instance is constructed and stored, so later calls with the same pair
		// return that stored object.
		SmallintType type = smallintTypePool.get(key);
        if (type == null)
        {
			type = new SmallintType(precision, scale);
        	smallintTypePool.put(key, type);
        }
        return type;
	}

	public static IntegerType getIntegerType(){
		return IntegerType.INTEGERTYPE;
	}
	/**
	 * Fixes precision at 10, so getIntegerType(2) and getIntegerType(10, 2) return the same pooled
	 * instance.
	 */
	public static IntegerType getIntegerType(int scale) {
		return getIntegerType(10, scale);
	}
    public static IntegerType getIntegerType(int precision, int scale)
	{
		long key = precision;
		key = key << 32;
		key = key | scale;
		IntegerType type = integerTypePool.get(key);
        if (type == null)
        {
			type = new IntegerType(precision, scale);
        	integerTypePool.put(key, type);
        }
        return type;
	}

	public static LongType getLongType(){
		return LongType.LONGTYPE;
	}
	/**
	 * Fixes precision at 19 and otherwise works like the smallint and integer scale-only
	 * overloads.
	 */
	public static LongType getLongType(int scale) {
		return getLongType(19, scale);
	}
	public static VariantType getVariantType() {
		return VariantType.VARIANT;
	}
	public static LongType getLongType(int precision, int scale)
	{
		long key = precision;
		key = key << 32;
		key = key | scale;
		LongType type = longTypePool.get(key);
        if (type == null)
        {
			type = new LongType(precision, scale);
			longTypePool.put(key, type);
        }
        return type;
	}

	public static FloatType getFloatType(){
		return FloatType.FLOATTYPE;
	}

	public static DoubleType getDoubleType(){
		return DoubleType.DOUBLETYPE;
	}

	public static DecimalType getDecimalType(){
		return DecimalType.DEFAULT_DECIMALTYPE;
	}

	/**
	 * Uses the same packed key and pool-on-miss steps as the integer pools, but stores into
	 * decimalTypePool.
	 */
	public static DecimalType getDecimalType(int precision, int scale){
		long key = precision;
		key = key << 32;
		key = key | scale;
		DecimalType type = decimalTypePool.get(key);
        if (type == null)
        {
			type = new DecimalType(precision, scale);
        	decimalTypePool.put(key, type);
        }
        return type;
	}

	/**
	 * A precision-only decimal has scale 0, so getDecimalType(8) is the pooled (8, 0) instance.
	 */
	public static DecimalType getDecimalType(int precision){
		return getDecimalType(precision, 0);
	}

	public static BooleanType getBooleanType(){
		return BooleanType.BOOLEANTYPE;
	}

	public static DateType getDateType(){
		return DateType.DATETYPE;
	}

	public static TimeType getTimeType(){
		return TimeType.TIMETYPE;
	}
	
	/**
	 * Unlike the pooled numeric getters, this method and the three fractional-seconds overloads
	 * below construct a new instance on every call. Two calls with the same precision therefore
	 * return distinct objects.
	 */
	public static TimeType getTimeType(int fSecondsPrecision){
		return new TimeType(fSecondsPrecision);
	}

	public static TimeWithTZType getTimeWithTZType(){
		return TimeWithTZType.TIMEWITHTZTYPE;
	}
	
	public static TimeWithTZType getTimeWithTZType(int fSecondsPrecision){
		return new TimeWithTZType(fSecondsPrecision);
	}

	public static TimestampType getTimestampType(){
		return TimestampType.TIMESTAMPTYPE;
	}
	
	public static TimestampType getTimestampType(int fSecondsPrecision){
		return new TimestampType(fSecondsPrecision);
	}

	public static TimestampWithTZType getTimestampWithTZType(){
		return TimestampWithTZType.TIMESTAMPWITHTZTYPE;
	}
	
	public static TimestampWithTZType getTimestampWithTZType(int fSecondsPrecision){
		return new TimestampWithTZType(fSecondsPrecision);
	}
	
	public static IntervalYearMonthType getIntervalYearMonthType(){
		return IntervalYearMonthType.DEFAULT_INTERVALYEARMONTHTYPE;
	}

	/**
	 * Passing a qualifier, with or without a leading precision, always builds a new interval type.
	 * Only the no-argument getters return the shared defaults.
	 */
	public static IntervalYearMonthType getIntervalYearMonthType(IntervalQualifier pQualifier){
		return new IntervalYearMonthType(pQualifier);
	}

	public static IntervalYearMonthType getIntervalYearMonthType(IntervalQualifier pQualifier, int leadPrecision){
		return new IntervalYearMonthType(pQualifier, leadPrecision);
	}

	public static IntervalDayTimeType getIntervalDayTimeType(){
		return IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE;
	}

	public static IntervalDayTimeType getIntervalDayTimeType(IntervalQualifier pQualifier){
		return new IntervalDayTimeType(pQualifier);
	}

	public static IntervalDayTimeType getIntervalDayTimeType(IntervalQualifier pQualifier, int leadPrecision){
		return new IntervalDayTimeType(pQualifier, leadPrecision);
	}
	
	public static IntervalDayTimeType getIntervalDayTimeType(IntervalQualifier pQualifier, int leadPrecision, int fractionalSecondsValue){
		return new IntervalDayTimeType(pQualifier, leadPrecision, fractionalSecondsValue);
	}
	
	/**
	 * Combines a start and an optional end field into one interval qualifier, then picks the
	 * year-month or day-time family. A missing end is signalled by INTERVAL_UNKNOWN, not null.
	 */
	public static IntervalType getIntervalType(IntervalQualifier fromType, IntervalQualifier toType, int leadPrecision, int fSecondPrecision){
		IntervalType dType = null;
		IntervalQualifier bestQualifier;
		boolean yearMonth = false;
		
		IntervalQualifier qualifier = IntervalQualifier.INTERVAL_UNKNOWN;
		
    	if (toType == IntervalQualifier.INTERVAL_UNKNOWN){
    		// With no end field, the start field becomes the qualifier as is. Only YEAR or MONTH
    		// alone select the year-month family.
    		bestQualifier = fromType;
    		if ((bestQualifier == IntervalQualifier.INTERVAL_YEAR) ||
    			(bestQualifier == IntervalQualifier.INTERVAL_MONTH)){
    			yearMonth = true;
    		}
    	}
    	else if (fromType == IntervalQualifier.INTERVAL_YEAR){
    		// A YEAR start with any end field becomes YEAR TO MONTH; the end field itself is not
    		// examined.
    		bestQualifier = IntervalQualifier.INTERVAL_YEAR_TO_MONTH;
    		yearMonth = true;
    	}
    	else{
    		// Day-time ranges come from the start/end pair: for example DAY with SECOND gives
    		// INTERVAL_DAY_TO_SECOND. A pair with no case, such as DAY with DAY or a MONTH start
    		// with an end, leaves qualifier at INTERVAL_UNKNOWN.
    		switch (fromType){
    			case INTERVAL_DAY:
    				switch (toType){
    					case INTERVAL_HOUR:
    						qualifier = IntervalQualifier.INTERVAL_DAY_TO_HOUR;
    						break;
    					case INTERVAL_MINUTE:
    						qualifier = IntervalQualifier.INTERVAL_DAY_TO_MINUTE;
    						break;
    					case INTERVAL_SECOND:
    						qualifier = IntervalQualifier.INTERVAL_DAY_TO_SECOND;
    						break;
    				}
    				break;
    			case INTERVAL_HOUR:
    				switch (toType){
    					case INTERVAL_MINUTE:
    						qualifier = IntervalQualifier.INTERVAL_HOUR_TO_MINUTE;
    						break;
    					case INTERVAL_SECOND:
    						qualifier = IntervalQualifier.INTERVAL_HOUR_TO_SECOND;
    						break;
    				}
    				break;
    			case INTERVAL_MINUTE:
    				switch (toType){
    					case INTERVAL_SECOND:
    						qualifier = IntervalQualifier.INTERVAL_MINUTE_TO_SECOND;
    						break;
    				}
    				break;
    		}
    		bestQualifier = qualifier;
    	}

    	// Every outcome other than the year-month cases above, INTERVAL_UNKNOWN included, builds a
    	// day-time type. fSecondPrecision is used only for that family; a year-month type gets
    	// just the leading precision.
    	if (yearMonth)
			dType = getIntervalYearMonthType(bestQualifier, leadPrecision);
    	else
    		dType = getIntervalDayTimeType(bestQualifier, leadPrecision, fSecondPrecision);

		return dType;
	}
	
	public static IntervalType getIntervalType(String start, String end, int leadPrecision, int fSecondPrecision){
		IntervalQualifier toType = IntervalQualifier.INTERVAL_UNKNOWN;
		// A null end makes this a single-field interval: toType stays INTERVAL_UNKNOWN, so the
		// start field alone becomes the qualifier. Both names are resolved through
		// IntervalQualifier.get.
		if (end != null){
			toType = IntervalQualifier.get(end);
		}
		
		return getIntervalType(IntervalQualifier.get(start), toType, leadPrecision, fSecondPrecision);
	}
	
	public static PeriodType getPeriodType(IDataType baseType){
		byte dType;
		// A null base type is replaced with the shared timestamp-with-time-zone constant before
		// its code is read.
		if (baseType == null)
			baseType = getTimestampWithTZType();
			
		// The period's own type code is chosen from the base type's CCL code. Date, time, time
		// with time zone and timestamp each get a separate value, and any other base code gets the
		// last one.
		byte cclDType = baseType.getCCLTypeCode();
		if (cclDType == DataTypeCode.CCLDTYPEDATE2){
			dType = 108;
		}
		else if (cclDType == DataTypeCode.CCLDTYPETIME2)
			dType = 109;
		else if (cclDType == DataTypeCode.CCLDTYPETIMETZ)
			dType = 110;
		else if (cclDType == DataTypeCode.CCLDTYPETIMESTAMP2)
			dType = 111;
		else
			dType = 112;
			
		return new PeriodType(dType, baseType);
	}

	public static StringType getStringType(){
		return StringType.DEFAULTSTRINGTYPE;
	}

	/**
	 * Overloads that take a length build a new instance per call, while the no-argument ones
	 * return the shared defaults.
	 */
	public static CharType getCharType(int length){
		return new CharType(length);
	}

	public static CharType getCharType(){
		return CharType.DEFAULTCHARTYPE;
	}

	public static NCharType getNCharType(int length){
		return new NCharType(length);
	}

	public static NCharType getNCharType(){
		return NCharType.DEFAULTNCHARTYPE;
	}

	public static VarcharType getVarcharType(int length){
		return new VarcharType(length);
	}

	public static VarcharType getVarcharType(){
		return VarcharType.DEFAULTVARCHARTYPE;
	}

	public static NVarcharType getNVarcharType(int length){
		return new NVarcharType(length);
	}

	public static NVarcharType getNVarcharType(){
		return NVarcharType.DEFAULTNVARCHARTYPE;
	}

	public static BlobType getBlobType(){
		return BlobType.BLOBTYPE;
	}

	public static ClobType getClobType(){
		return ClobType.CLOBTYPE;
	}

	public static XmlType getXmlType(){
		return XmlType.XMLTYPE;
	}

	public static JSONType getJSONType(){
		return JSONType.JSONTYPE;
	}

	/**
	 * Returns a fresh row type each call. The named overload below adds fields to the row it gets,
	 * so sharing one instance would merge the fields of unrelated rows.
	 */
	public static RowType getRowType(){
		return new RowType();
	}

	public static ObjectType getObjectType(){
		return ObjectType.OBJECTTYPE;
	}

	public static RefType getRefType(){
		return RefType.REFTYPE;
	}

	public static NullType getNullType(){
		return NullType.NULLTYPE;
	}

	public static UnknownType getUnknownType(){
		return UnknownType.UNKNOWNTYPE;
	}

	public static NullArgType getNullArgType(){
		return NullArgType.NULLARGTYPE;
	}

	public static DataLinkType getDataLinkType(){
		return DataLinkType.DATALINKTYPE;
	}

	public static RowType getRowType(IDataType[] columnTypes){
		return new RowType(columnTypes);
	}

	public static RowType getRowType(String[] names, IDataType[] columnTypes){
		RowType dType = new RowType();
		// names and columnTypes are paired by index and the length of names drives the loop. A
		// shorter columnTypes array throws ArrayIndexOutOfBoundsException, and fields are added in
		// array order.
		for (int i=0; i < names.length; i++){
			dType.addField(names[i], columnTypes[i]);
		}
		return dType;
	}

	/**
	 * Returns the unparameterized type for a CCL code: shared defaults for scalar types and new
	 * empty instances for row, array, multiset, struct and map. A code with no case returns null,
	 * so callers must check the result.
	 */
	public static IDataType getDataType(byte cclDType){
		IDataType dType = null;

		switch (cclDType){
			case DataTypeCode.CCLDTYPESTRING:
				dType = getStringType();
				break;
			case DataTypeCode.CCLDTYPENCHAR:
				dType = getNCharType();
				break;
			case DataTypeCode.CCLDTYPEEXTERNALBUFFER:
				// The external-buffer code is treated as a default varchar.
				dType = getVarcharType();
				break;
			case DataTypeCode.CCLDTYPENVARCHAR:
				dType = getNVarcharType();
				break;
			case DataTypeCode.CCLDTYPEDATE2:
				dType = getDateType();
				break;
			case DataTypeCode.CCLDTYPETIME2:
				dType = getTimeType();
				break;
			case DataTypeCode.CCLDTYPETIMESTAMP2:
				dType = getTimestampType();
				break;
			case DataTypeCode.CCLDTYPETIMETZ:
				dType = getTimeWithTZType();
				break;
			case DataTypeCode.CCLDTYPETIMESTAMPTZ:
				dType = getTimestampWithTZType();
				break;
			case DataTypeCode.CCLDTYPEFLOAT:
				dType = getFloatType();
				break;
			case DataTypeCode.CCLDTYPEDOUBLE:
				dType = getDoubleType();
				break;
			case DataTypeCode.CCLDTYPEDECIMAL:
			case DataTypeCode.CCLDTYPENUMERIC:
				dType = getDecimalType();
				break;
			case DataTypeCode.CCLDTYPEINT64:
				dType = getLongType();
				break;
			case DataTypeCode.CCLDTYPEINT32:
				dType = getIntegerType();
				break;
			case DataTypeCode.CCLDTYPEINT16:
				dType = getSmallintType();
				break;
			case DataTypeCode.CCLDTYPEBINARY:
				dType = getBinaryType();
				break;
			case DataTypeCode.CCLDTYPEVARBINARY:
				dType = getVarBinaryType();
				break;
			case DataTypeCode.CCLDTYPETEXTBLOB:
				dType = getClobType();
				break;
			case DataTypeCode.CCLDTYPEBLOB:
				dType = getBlobType();
				break;
			case DataTypeCode.CCLDTYPEBOOLEAN:
				dType = getBooleanType();
				break;
			case DataTypeCode.CCLDTYPELEVELNUMBER:
				dType = getLevelNumberType();
				break;
			case DataTypeCode.CCLDTYPEURL:
				dType = getDataLinkType();
				break;
			case DataTypeCode.CCLDTYPEVARIANT:
				dType = getVariantType();
				break;
			case DataTypeCode.CCLDTYPEINT8:
				dType = getTinyintType();
				break;
			case DataTypeCode.CCLDTYPEXML:
				dType = getXmlType();
				break;
			case DataTypeCode.CCLDTYPEJSON:
				dType = getJSONType();
				break;
			case DataTypeCode.CCLDTYPEROW:
				dType = getRowType();
				break;
			case DataTypeCode.CCLDTYPEARRAY:
				dType = getArrayType();
				break;
			case DataTypeCode.CCLDTYPEMULTISET:
				dType = getMultisetType();
				break;
			case DataTypeCode.CCLDTYPESTRUCT:
				dType = getStructType();
				break;
			case DataTypeCode.CCLDTYPEMAP:
				// Neither the key type nor the value type can be known from the code alone, so
				// both are passed as null.
				dType = getMapType(null, null);
				break;
			case DataTypeCode.CCLDTYPENULL:
				dType = getNullType();
				break;
			case DataTypeCode.CCLDTYPEJAVAOBJECT:
				dType = getObjectType();
				break;
			case DataTypeCode.CCLDTYPEYMINTERVAL:
				dType = getIntervalYearMonthType();
				break;
			case DataTypeCode.CCLDTYPEINTERVAL2:
				dType = getIntervalDayTimeType();
				break;
		}
		return dType;
	}

	/**
	 * Covers the same codes as the one-argument overload. INT16, INT32, INT64 and DECIMAL/NUMERIC
	 * go through the pools with the given pair, and NCHAR, EXTERNALBUFFER and NVARCHAR use
	 * precision as their length. For example, INT32 with precision 10 and scale 2 returns the same
	 * pooled object as getIntegerType(2). Every other code ignores both arguments, and codes with
	 * no case return null.
	 */
	public static IDataType getDataType(byte cclDType, int precision, int scale){
		IDataType dType = null;

		switch (cclDType){
			//Numeric types
			case DataTypeCode.CCLDTYPEINT32:
				dType = getIntegerType(precision, scale);
				break;
			case DataTypeCode.CCLDTYPEINT16:
				dType = getSmallintType(precision, scale);
				break;
			case DataTypeCode.CCLDTYPEDECIMAL:
			case DataTypeCode.CCLDTYPENUMERIC:
				dType = getDecimalType(precision, scale);
				break;
			case DataTypeCode.CCLDTYPEFLOAT:
				dType = getFloatType();
				break;
			case DataTypeCode.CCLDTYPEDOUBLE:
				dType = getDoubleType();
				break;
			case DataTypeCode.CCLDTYPEINT64:
				dType = getLongType(precision, scale);
				break;

			//Date/Time types
			case DataTypeCode.CCLDTYPEDATE2:
				// Date and time codes ignore precision here and return the shared defaults, not a
				// fractional-seconds variant.
				dType = getDateType();
				break;
			case DataTypeCode.CCLDTYPETIME2:
				dType = getTimeType();
				break;
			case DataTypeCode.CCLDTYPETIMESTAMP2:
				dType = getTimestampType();
				break;
			case DataTypeCode.CCLDTYPETIMETZ:
				dType = getTimeWithTZType();
				break;
			case DataTypeCode.CCLDTYPETIMESTAMPTZ:
				dType = getTimestampWithTZType();
				break;
			case DataTypeCode.CCLDTYPEYMINTERVAL:
				dType = getIntervalYearMonthType();
				break;
			case DataTypeCode.CCLDTYPEINTERVAL2:
				dType = getIntervalDayTimeType();
				break;
			//String types
			case DataTypeCode.CCLDTYPESTRING:
				// STRING is not sized even though precision is available; only the three codes
				// below use it as a length.
				dType = getStringType();
				break;
			case DataTypeCode.CCLDTYPENCHAR:
				dType = getNCharType(precision);
				break;
			case DataTypeCode.CCLDTYPEEXTERNALBUFFER:
				dType = getVarcharType(precision);
				break;
			case DataTypeCode.CCLDTYPENVARCHAR:
				dType = getNVarcharType(precision);
				break;
			case DataTypeCode.CCLDTYPETEXTBLOB:
				dType = getClobType();
				break;
			case DataTypeCode.CCLDTYPEBLOB:
				dType = getBlobType();
				break;
			case DataTypeCode.CCLDTYPEURL:
				dType = getDataLinkType();
				break;

			//Binary Types
			case DataTypeCode.CCLDTYPEBINARY:
				dType = getBinaryType();
				break;
			case DataTypeCode.CCLDTYPEVARBINARY:
				dType = getVarBinaryType();
				break;
			case DataTypeCode.CCLDTYPEBOOLEAN:
				dType = getBooleanType();
				break;
			//Special Types
			case DataTypeCode.CCLDTYPELEVELNUMBER:
				dType = getLevelNumberType();
				break;
			case DataTypeCode.CCLDTYPEINT8:
				dType = getTinyintType();
				break;
			case DataTypeCode.CCLDTYPENULL:
				dType = getNullType();
				break;

			case DataTypeCode.CCLDTYPEROW:
				dType = getRowType();
				break;
			case DataTypeCode.CCLDTYPEARRAY:
				dType = getArrayType();
				break;
			case DataTypeCode.CCLDTYPEMULTISET:
				dType = getMultisetType();
				break;
			case DataTypeCode.CCLDTYPESTRUCT:
				dType = getStructType();
				break;
			case DataTypeCode.CCLDTYPEMAP:
				dType = getMapType(null, null);
				break;

			//XML
			case DataTypeCode.CCLDTYPEXML:
				dType = getXmlType();
				break;
			case DataTypeCode.CCLDTYPEJSON:
				dType = getJSONType();
				break;
			case DataTypeCode.CCLDTYPEJAVAOBJECT:
				dType = getObjectType();
				break;
			case DataTypeCode.CCLDTYPEVARIANT:
				dType = getVariantType();
				break;
		}
		return dType;
	}

	/**
	 * Maps a CCL code to a java.sql.Types constant. The four character codes all collapse to CHAR,
	 * and so does every code without its own case through the default branch. That includes
	 * BOOLEAN, the LOB codes and both time-zone codes.
	 */
	public static int getJdbcDataType(byte cclDType){
		int jdbcType;

		switch (cclDType){
			case DataTypeCode.CCLDTYPESTRING:
			case DataTypeCode.CCLDTYPEEXTERNALBUFFER:
			case DataTypeCode.CCLDTYPENCHAR:
			case DataTypeCode.CCLDTYPENVARCHAR:
				jdbcType = java.sql.Types.CHAR;
				break;
			case DataTypeCode.CCLDTYPEDATE2:
				jdbcType = java.sql.Types.DATE;
				break;
			case DataTypeCode.CCLDTYPETIME2:
				jdbcType = java.sql.Types.TIME;
				break;
			case DataTypeCode.CCLDTYPETIMESTAMP2:
				jdbcType = java.sql.Types.TIMESTAMP;
				break;
			case DataTypeCode.CCLDTYPEFLOAT:
				jdbcType = java.sql.Types.FLOAT;
				break;
			case DataTypeCode.CCLDTYPEDOUBLE:
				jdbcType = java.sql.Types.DOUBLE;
				break;
			case DataTypeCode.CCLDTYPEDECIMAL:
				jdbcType = java.sql.Types.DECIMAL;
				break;
			case DataTypeCode.CCLDTYPENUMERIC:
				jdbcType = java.sql.Types.NUMERIC;
				break;
			case DataTypeCode.CCLDTYPEINT64:
				jdbcType = java.sql.Types.BIGINT;
				break;
			case DataTypeCode.CCLDTYPEINT32:
				jdbcType = java.sql.Types.INTEGER;
				break;
			case DataTypeCode.CCLDTYPEINT16:
				jdbcType = java.sql.Types.SMALLINT;
				break;
			case DataTypeCode.CCLDTYPEINT8:
				jdbcType = java.sql.Types.TINYINT;
				break;
			default:
				jdbcType = java.sql.Types.CHAR;
				break;
		}
		return jdbcType;
	}

	public static IDataType getType(String typeSpec){
		IDataType dType;
		
		// Fixed names are compared case-sensitively in the order listed; "rollupType" resolves to
		// the member rollup type. A null typeSpec throws NullPointerException on the first equals
		// call.
		if (typeSpec.equals("string"))
			dType = getStringType();
		else if (typeSpec.equals("long"))
			dType = getLongType();
		else if (typeSpec.equals("currencyCode"))
			dType = getCurrencyCodeType();
		else if (typeSpec.equals("dimensionUniqueName"))
			dType = getDimensionUniqueNameType();
		else if (typeSpec.equals("hierarchyUniqueName"))
			dType = getHierarchyUniqueNameType();
		else if (typeSpec.equals("levelLabel"))
			dType = getLevelLabelType();
		else if (typeSpec.equals("levelNumber"))
			dType = getLevelNumberType();
		else if (typeSpec.equals("levelUniqueName"))
			dType = getLevelUniqueNameType();
		else if (typeSpec.equals("memberCaption"))
			dType = getMemberCaptionType();
		else if (typeSpec.equals("memberDescription"))
			dType = getMemberDescriptionType();
		else if (typeSpec.equals("member"))
			dType = getMemberType();
		else if (typeSpec.equals("memberUniqueName"))
			dType = getMemberUniqueNameType();
		else if (typeSpec.equals("parentUniqueName"))
			dType = getParentUniqueNameType();
		else if (typeSpec.equals("parentLevelNumber"))
			dType = getParentLevelNumberType();
		else if (typeSpec.equals("queryItemModelID"))
			dType = getQueryItemModelIDType();
		else if (typeSpec.equals("rollupType"))
			dType = getMemberRollupType();
		else if (typeSpec.equals("businessKey"))
			dType = getBusinessKeyType();
		else if (typeSpec.equals("PPDSCode"))
			dType = getPPDSCodeType();
		else if (typeSpec.equals("MultiPartBusinessKey"))
			dType = getMultiPartBusinessKeyType();
		else{
			try {
				// Any other name is handed to the SQL type parser. A spec it cannot parse yields
				// null instead of propagating the ParseException.
				dType = SQLProcessor.parseDataType(typeSpec);
			} catch (ParseException e) {
				dType = null;
			}
		}
		
		return dType;
	}
	
	public static IDataType createDataTypeFromStandardJDBCType(ResultSetMetaData metadata, int columnNo){
		IDataType dataType = null;
		int type;
		
		try{
			// The type name, JDBC code and column name are read once up front. The column name is
			// used only in the REF_CURSOR error.
			String typeName = metadata.getColumnTypeName(columnNo);
			type = metadata.getColumnType(columnNo);
			String  name = metadata.getColumnName(columnNo);

			// NULL and any JDBC code without a case leave dataType null, and that null is
			// returned.
			switch (type){
				case java.sql.Types.NULL:{

					break;
				}
				case java.sql.Types.BOOLEAN:
				{
					dataType = DataTypeFactory.getBooleanType();
					break;
				}
				case java.sql.Types.BIT:
				{
					// BIT becomes the pooled smallint with precision 5 and scale 0, the same
					// object as getSmallintType(5, 0).
					dataType = DataTypeFactory.getSmallintType(0);
					break;
				}
				case java.sql.Types.CHAR:
				{
					// Character lengths come from the column display size, not from getPrecision.
					dataType = getCharType(metadata.getColumnDisplaySize(columnNo));
					break;
				}
				case java.sql.Types.VARCHAR:{
					dataType = getVarcharType(metadata.getColumnDisplaySize(columnNo));
					break;
				}
				case java.sql.Types.ROWID:
				{
					dataType = getStringType();
					break;
				}
				case java.sql.Types.DECIMAL:
				case java.sql.Types.NUMERIC:
				{
	                // For example, precision 10 with scale 2 returns the pooled decimal (10, 2),
	                // while precision 5 with scale 7, or any negative scale, falls back to double.
	                int precision = metadata.getPrecision(columnNo);
	                int scale = metadata.getScale(columnNo);

	                //fall back to double if scale is not in range of precision
	                if (scale < 0 || precision < scale)
	                	dataType = getDoubleType();
	                else
	                	dataType = DataTypeFactory.getDecimalType(precision, scale);
	                break;
				}
				case java.sql.Types.TINYINT: {
					// TINYINT is widened to a smallint with precision 5. For this and the other
					// integer codes, only the driver's scale is read; getPrecision is not
					// consulted.
					int scale = metadata.getScale(columnNo);
					dataType = DataTypeFactory.getSmallintType(scale);
					break;
	            }
				case java.sql.Types.SMALLINT:{
					int scale = metadata.getScale(columnNo);
					dataType = DataTypeFactory.getSmallintType(scale);
					break;
				}
				case java.sql.Types.INTEGER: {
					int scale = metadata.getScale(columnNo);
					dataType = DataTypeFactory.getIntegerType(scale);
					break;
				}
				case java.sql.Types.BIGINT: {
					int scale = metadata.getScale(columnNo);
					dataType = DataTypeFactory.getLongType(scale);
					break;
				}
				 case java.sql.Types.BINARY:
					// Binary columns ignore the reported length and share the default instances;
					// LONGVARBINARY maps to the same default as VARBINARY.
					dataType = BinaryType.DEFAULTBINARYTYPE;
					break;
				 case java.sql.Types.VARBINARY:
				 case java.sql.Types.LONGVARBINARY:
					dataType = VarBinaryType.DEFAULTVARBINARYTYPE;
					break;
				 case java.sql.Types.REAL: {

					 dataType = DataTypeFactory.getFloatType();
					 break;
				 }
				 case java.sql.Types.FLOAT: {
					 //up to 7 digits fit in single precision
					 int precision = metadata.getPrecision(columnNo);
					 // For example, a reported precision of 7 selects float and 15 selects double.
					 if (precision <= 7)
						 dataType = DataTypeFactory.getFloatType();
					 else
						 dataType = DataTypeFactory.getDoubleType();
					 break;
				 }
				 case java.sql.Types.DOUBLE: {
					 dataType = DataTypeFactory.getDoubleType();
					 break;
				 }
				 case java.sql.Types.DATALINK:
					 dataType = getDataLinkType();
					 break;
				 case java.sql.Types.DATE:
					 dataType = DataTypeFactory.getDateType();
					 break;
				case 1111:// java.sql.Types.OTHER; some drivers report XML columns this way
					// The type name must equal "XML" exactly here, unlike the case-insensitive
					// check for long character columns below. Every other OTHER column becomes a
					// plain string.
					if (typeName.equals("XML"))
						dataType = getXmlType();
					else
						dataType = DataTypeFactory.getStringType();
					break;
				case java.sql.Types.JAVA_OBJECT:
					dataType = DataTypeFactory.getObjectType();
					break;
				case java.sql.Types.DISTINCT:
					dataType = DataTypeFactory.getObjectType();
					break;
				case java.sql.Types.STRUCT:
					// STRUCT columns are read as plain strings, not mapped to StructType.
					dataType = DataTypeFactory.getStringType();
					break;
			  	case java.sql.Types.BLOB:
			  		dataType = DataTypeFactory.getBlobType();
			  		break;
			  	case java.sql.Types.CLOB:
			  		dataType = DataTypeFactory.getClobType();
			  		break;
			  	case java.sql.Types.NCLOB:
			  		dataType = DataTypeFactory.getClobType();
			  		break;
				case java.sql.Types.ARRAY:
					// The element type cannot be taken from the metadata, so the array is typed
					// with object elements.
					dataType = DataTypeFactory.getArrayType(DataTypeFactory.getObjectType());
					break;
				case java.sql.Types.TIMESTAMP:
					dataType = DataTypeFactory.getTimestampType();
					break;
				case java.sql.Types.TIME:
					dataType = DataTypeFactory.getTimeType();
					break;
			  	case java.sql.Types.REF:
			  		dataType =  DataTypeFactory.getRefType();
			  		break;
			  	case java.sql.Types.REF_CURSOR:{
			  		// REF_CURSOR fails immediately and names the column. This exception is not a
			  		// SQLException, so the catch below does not wrap it.
			  		throw new XQERuntimeException(XQEMessageKeys.GEN_UnsupportedColumnDataType, "refcursor", name); //$NON-NLS-1$
			  	}
			  	case java.sql.Types.SQLXML:
			  		dataType = getXmlType();
			  		break;
			  	case java.sql.Types.LONGVARCHAR:
			  	case java.sql.Types.LONGNVARCHAR:
			  		// The xml check ignores case and applies to both long character codes.
			  		// Otherwise LONGVARCHAR becomes a varchar and LONGNVARCHAR an nvarchar, both
			  		// sized by display size.
			  		if ("xml".equalsIgnoreCase(typeName))
			  			dataType = getXmlType();
			  		else if (type == java.sql.Types.LONGVARCHAR)
			  			dataType = getVarcharType(metadata.getColumnDisplaySize(columnNo));
			  		else
			  			dataType = DataTypeFactory.getNVarcharType(metadata.getColumnDisplaySize(columnNo));
					break;
			  	case java.sql.Types.NVARCHAR:
			  		dataType = DataTypeFactory.getNVarcharType(metadata.getColumnDisplaySize(columnNo));
					break;
			  	case java.sql.Types.NCHAR:
			  		dataType = DataTypeFactory.getNCharType(metadata.getColumnDisplaySize(columnNo));
					break;
			} 	 
		}catch(SQLException se){
			// A SQLException from any metadata call is rethrown as an engine runtime error. The
			// new exception receives only the text of se, not the exception object.
			throw new XQERuntimeException(XQEMessageKeys.DAT_RSMDDataSourceAdapterError, se.toString());
		}
			  
		return dataType;
	}
	
	public static ArrayType getArrayType(){
		// Array, multiset and struct getters build a new instance on every call, with or without
		// an element type.
		return new ArrayType();
	}
	
	public static ArrayType getArrayType(IDataType dType){
		return new ArrayType(dType);
	}
	
	public static ArrayType getArrayType(IDataType dType, int length){
		return new ArrayType(dType, length);
	}
	
	public static ContextValueType getContextValueType(IDataType valueType){
		return new ContextValueType(valueType);
	}
	
	public static BinaryType getBinaryType(){
		// The no-argument binary getters return the same defaults that the JDBC mapping uses; the
		// length overloads build new instances.
		return BinaryType.DEFAULTBINARYTYPE;
	}
	
	public static BinaryType getBinaryType(int length){
		return new BinaryType(length);
	}
	
	public static VarBinaryType getVarBinaryType(){
		return VarBinaryType.DEFAULTVARBINARYTYPE;
	}
	
	public static VarBinaryType getVarBinaryType(int length){
		return new VarBinaryType(length);
	}
	
	public static MultisetType getMultisetType(){
		return new MultisetType();
	}
	
	public static MultisetType getMultisetType(IDataType dType){
		return new MultisetType(dType);
	}
	
	public static StructType getStructType(){
		return new StructType();
	}
	
	public static MapType getMapType(IDataType keyDataType, IDataType valueDataType){
		// Key and value types are passed to the MapType constructor unchanged, including the nulls
		// supplied by both getDataType overloads.
		return new MapType(keyDataType, valueDataType);
	}
	
	public static CurrencyCodeType getCurrencyCodeType(){
		// The getters from here on return shared constants for the dimensional metadata types that
		// getType resolves by name. getLevelType, getMeasureType, getTextType, getNumericType and
		// getAnyType are not among getType's fixed names.
		return CurrencyCodeType.DEFAULTCURRENCYCODETYPE;
	}
	
	public static DimensionUniqueNameType getDimensionUniqueNameType(){
		return DimensionUniqueNameType.DEFAULTDIMENSIONUNIQUENAMETYPE;
	}
	
	public static HierarchyUniqueNameType getHierarchyUniqueNameType(){
		return HierarchyUniqueNameType.DEFAULTHIERARCHYUNIQUENAMETYPE;
	}
	
	public static LevelType getLevelType(){
		return LevelType.LEVELTYPE;
	}
	
	public static LevelLabelType getLevelLabelType(){
		return LevelLabelType.DEFAULTLEVELLABELTYPE;
	}
	
	public static LevelNumberType getLevelNumberType(){
		// This constant is reached both by the LEVELNUMBER CCL code in getDataType and by the name
		// "levelNumber" in getType.
		return LevelNumberType.LEVELNUMBERTYPE;
	}
	
	public static LevelUniqueNameType getLevelUniqueNameType(){
		return LevelUniqueNameType.DEFAULTLEVELUNIQUENAMETYPE;
	}
	public static MemberCaptionType getMemberCaptionType(){
		return MemberCaptionType.DEFAULTMEMBERCAPTIONTYPE;
	}
	
	public static MemberDescriptionType getMemberDescriptionType(){
		return MemberDescriptionType.DEFAULTMEMBERDESCRIPTIONTYPE;
	}
	
	public static MemberUniqueNameType getMemberUniqueNameType(){
		return MemberUniqueNameType.DEFAULTMEMBERUNIQUENAMETYPE;
	}
	
	public static ParentUniqueNameType getParentUniqueNameType(){
		return ParentUniqueNameType.DEFAULTPARENTUNIQUENAMETYPE;
	}
	
	public static ParentLevelNumberType getParentLevelNumberType(){
		return ParentLevelNumberType.DEFAULTPARENTLEVELNUMBERTYPE;
	}
	
	public static QueryItemModelIDType getQueryItemModelIDType(){
		return QueryItemModelIDType.DEFAULTQUERYITEMMODELIDTYPE;
	}
	
	public static MemberType getMemberType(){
		return MemberType.MEMBERTYPE;
	}
	
	public static MeasureType getMeasureType(){
		return MeasureType.MEASURETYPE;
	}
	
	public static MemberRollupType getMemberRollupType(){
		return MemberRollupType.DEFAULTMEMBERROLLUPTYPE;
	}
	
	public static BusinessKeyType getBusinessKeyType(){
		return BusinessKeyType.DEFAULTBUSINESSKEYTYPE;
	}
	
	public static PPDSCodeType getPPDSCodeType(){
		return PPDSCodeType.PPDSCODETYPE;
	}
	
	public static MultiPartBusinessKeyType getMultiPartBusinessKeyType(){
		return MultiPartBusinessKeyType.DEFAULTMULTIPARTBUSINESSKEYTYPE;
	}
	
	public static TextType getTextType(){
		// None of the code-driven lookups or fixed names in this class return the text, numeric or
		// any types, so these getters are their only route here.
		return TextType.TEXTTYPE;
	}
	
	public static NumericType getNumericType(){
		return NumericType.NUMERICTYPE;
	}
	
	public static AnyType getAnyType(){
		return AnyType.ANYTYPE;
	}
	
}
