/*
 * Builds typed value holders for the engine's data types through static methods. Most methods
 * construct a value from a type the caller supplies, or from the default type that DataTypeFactory
 * returns for that kind. A few also load an initial value. Row methods either allocate an empty
 * column array or ask each column's IDataType to create its own value with a shared Collator. Two
 * dispatchers pick a value kind at run time: one by the Java class of an object, one by a simple
 * class-name string. The class holds no state, so calls may come in any order.
 */
package com.norbevia.xqe.data.values;

import com.norbevia.xqe.data.types.ArrayType;
import com.norbevia.xqe.data.types.BinaryType;
import com.norbevia.xqe.data.types.BlobType;
import com.norbevia.xqe.data.types.CharType;
import com.norbevia.xqe.data.types.ClobType;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.DecimalType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.data.types.IntervalDayTimeType;
import com.norbevia.xqe.data.types.IntervalYearMonthType;
import com.norbevia.xqe.data.types.JSONType;
import com.norbevia.xqe.data.types.LongType;
import com.norbevia.xqe.data.types.MapType;
import com.norbevia.xqe.data.types.MultisetType;
import com.norbevia.xqe.data.types.NCharType;
import com.norbevia.xqe.data.types.NVarcharType;
import com.norbevia.xqe.data.types.PeriodType;
import com.norbevia.xqe.data.types.RowType;
import com.norbevia.xqe.data.types.SmallintType;
import com.norbevia.xqe.data.types.StringType;
import com.norbevia.xqe.data.types.StructType;
import com.norbevia.xqe.data.types.TimeType;
import com.norbevia.xqe.data.types.TimeWithTZType;
import com.norbevia.xqe.data.types.TimestampType;
import com.norbevia.xqe.data.types.TimestampWithTZType;
import com.norbevia.xqe.data.types.TinyintType;
import com.norbevia.xqe.data.types.VarBinaryType;
import com.norbevia.xqe.data.types.VarcharType;
import com.norbevia.xqe.data.types.XmlType;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.ibm.icu.text.Collator;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Date;
import java.sql.ResultSetMetaData;

public final class DataValueFactory {
    /**
     * The private constructor stops instances; every member is static.
     */
    private DataValueFactory() {
    }

    public static ArrayValue createArrayValue(final ArrayType dataType) {
        return new ArrayValue(dataType);
    }

    /**
     * Wraps the element type in an array type from DataTypeFactory, so callers pass the element
     * type, not an ArrayType.
     */
    public static ArrayValue createArrayValue(final IDataType baseType) {
        return new ArrayValue(DataTypeFactory.getArrayType(baseType));
    }

    public static BinaryValue createBinaryValue(final BinaryType dataType) {
        return new BinaryValue(dataType);
    }

    public static BinaryValue createBinaryValue() {
        return new BinaryValue(DataTypeFactory.getBinaryType());
    }

    public static VarBinaryValue createVarBinaryValue(final VarBinaryType dataType) {
        return new VarBinaryValue(dataType);
    }

    public static VarBinaryValue createVarBinaryValue() {
        return new VarBinaryValue(DataTypeFactory.getVarBinaryType());
    }

    public static TinyintValue createTinyintValue(final TinyintType dataType) {
        return new TinyintValue(dataType);
    }
    
    public static TinyintValue createTinyintValue() {
        return new TinyintValue(DataTypeFactory.getTinyintType());
    }
    
    /**
     * Starts from the default tinyint type and then stores the byte, so the value is populated
     * when it is returned, unlike the no-argument overload.
     */
    public static TinyintValue createTinyintValue( byte i ) {
    	TinyintValue result = new TinyintValue( DataTypeFactory.getTinyintType());
    	result.set( i );
    	return result;
    }

    public static SmallintValue createSmallintValue(final SmallintType dataType) {
        return new SmallintValue(dataType);
    }
    
    public static SmallintValue createSmallintValue() {
        return new SmallintValue(DataTypeFactory.getSmallintType());
    }
    
    /**
     * Takes an int rather than a short and passes it unchanged to set, so range handling for
     * smallint is left to SmallintValue.
     */
    public static SmallintValue createSmallintValue( int i ) {
    	SmallintValue result = new SmallintValue( DataTypeFactory.getSmallintType());
    	result.set( i );
    	return result;
    }

    public static IntegerValue createIntegerValue(final IntegerType dataType) {
        return new IntegerValue(dataType);
    }

    public static IntegerValue createIntegerValue() {
        return new IntegerValue(DataTypeFactory.getIntegerType());
    }
    
    /**
     * Same pattern as the tinyint and smallint initialisers: default integer type first, then set
     * with the given int.
     */
    public static IntegerValue createIntegerValue( int i ) {
    	IntegerValue result = new IntegerValue( DataTypeFactory.getIntegerType());
    	result.set( i );
    	return result;
    }

    public static LongValue createLongValue(final LongType dataType) {
        return new LongValue(dataType);
    }

    public static LongValue createLongValue() {
        return new LongValue(DataTypeFactory.getLongType());
    }

    /**
     * Float, double, date, boolean, blob, clob, ref, null and data-link values are built with no
     * type argument here, unlike most other kinds.
     */
    public static FloatValue createFloatValue() {
        return new FloatValue();
    }

    public static DoubleValue createDoubleValue() {
        return new DoubleValue();
    }

    /**
     * Picks the implementation from the declared precision, checked in this order. Precision 0
     * gives a Decfloat128DecimalValue. Any precision up to 18, such as 10, gives a
     * SmallDecimalValue. Anything larger, such as 38, gives a BigDecimalValue. Because the first
     * test catches 0, the second test only sees nonzero precisions.
     */
    public static DecimalValue createDecimalValue(final DecimalType dataType) {
        if (0 == dataType.getPrecision()) {
            return new Decfloat128DecimalValue(dataType);
        }
        
        if ( dataType.getPrecision() <= 18 ) {
        	return new SmallDecimalValue(dataType);
        }
        
        return new BigDecimalValue(dataType);
    }
    
    /**
     * Always returns a BigDecimalValue on the default decimal type and does not go through the
     * precision switch above. The BigDecimal case in convertObjectToIValue and both decimal names
     * in createByName rely on this.
     */
    public static DecimalValue createDecimalValue() {
        return new BigDecimalValue(DataTypeFactory.getDecimalType());
    }

    /**
     * A null Collator is passed, and every collator-less string, char, varchar, nchar and nvarchar
     * factory below does the same.
     */
    public static StringValue createStringValue(final StringType datatype) {
        return new StringValue(datatype, null);
    }

    public static StringValue createStringValue() {
        return new StringValue(DataTypeFactory.getStringType(), null);
    }
    
    public static StringValue createStringValue( Collator collator ) {
    	return new StringValue( DataTypeFactory.getStringType(), collator );
    }
    
    public static StringValue createStringValue( StringType stringType, Collator collator ) {
    	return new StringValue( stringType, collator );
    }

    public static CharValue createCharValue(final CharType dataType, final Collator col) {
        return new CharValue(dataType, col);
    }
    
    public static CharValue createCharValue(final CharType dataType) {
        return new CharValue(dataType, null);
    }
    
    public static CharValue createCharValue() {
        return new CharValue(DataTypeFactory.getCharType(), null);
    }

    /**
     * The char width comes from the initial string's length, so "abc" yields a width-3 char type
     * holding "abc" and "" yields width 0. A null argument throws NullPointerException at length()
     * before any value is built.
     */
    public static CharValue createCharValue(String initialValue) {
    	CharValue result = new CharValue(DataTypeFactory.getCharType( initialValue.length()), null);
    	result.set( initialValue );
    	return result;
    }
    
    public static CharValue createCharValue( int width) {
    	return new CharValue(DataTypeFactory.getCharType( width ), null );
    }

    public static VarcharValue createVarcharValue(final VarcharType dataType) {
        return new VarcharValue(dataType, null);
    }

    public static VarcharValue createVarcharValue( Collator collator ) {
        return new VarcharValue(DataTypeFactory.getVarcharType(), collator );
    }

    public static VarcharValue createVarcharValue(final VarcharType dataType, final Collator collator) {
        return new VarcharValue(dataType, collator);
    }
    
    /**
     * The width selects a sized varchar type from DataTypeFactory. The no-argument overload uses
     * the factory's default varchar type instead.
     */
    public static VarcharValue createVarcharValue( final int width) {
        return new VarcharValue(DataTypeFactory.getVarcharType(width), null);
    }

    public static VarcharValue createVarcharValue() {
    	return new VarcharValue( DataTypeFactory.getVarcharType(), null);
    }
    
	/**
	 * Takes the element type and gets the multiset type from DataTypeFactory. The overload below
	 * uses a ready-made MultisetType as given.
	 */
	public static MultisetValue createMultisetValue(IDataType elementType) {
		return new MultisetValue(DataTypeFactory.getMultisetType(elementType));
	}
	
	public static MultisetValue createMultisetValue(MultisetType dataType) {
		return new MultisetValue(dataType);
	}

    /**
     * Does not use the given MapType directly. It asks DataTypeFactory for a map type with the
     * same key and element types and builds the value on that one.
     */
    public static MapValue createMapValue(final MapType dataType) {
        return new MapValue(DataTypeFactory.getMapType(dataType.getKeyType(), dataType.getElementType()));
    }

    /** Create a national character value. 
     * 
     * @param dataType
     * @return NCharValue
     */
    public static NCharValue createNCharValue(final NCharType dataType) {
        return new NCharValue(dataType, null);
    }
    
    public static NCharValue createNCharValue( final NCharType dataType, Collator col )
    {
        return new NCharValue(dataType, col );
    }
    
    public static NCharValue createNCharValue() {
        return new NCharValue(DataTypeFactory.getNCharType(), null);
    }

    public static NCharValue createNCharValue(final int width) {
        return new NCharValue(DataTypeFactory.getNCharType(width), null);
    }

    public static NVarcharValue createNVarcharValue(final NVarcharType dataType) {
        return new NVarcharValue(dataType, null);
    }
    
    public static NVarcharValue createNVarcharValue(final NVarcharType dataType, final Collator col ) {
        return new NVarcharValue(dataType, col );
    }

    public static NVarcharValue createNVarcharValue(final int width) {
        return new NVarcharValue(DataTypeFactory.getNVarcharType(width), null);
    }

    public static NVarcharValue createNVarcharValue() {
        return new NVarcharValue(DataTypeFactory.getNVarcharType(), null);
    }

    public static DateValue createDateValue() {
        return new DateValue();
    }

    public static TimeValue createTimeValue(final TimeType dataType) {
        return new TimeValue(dataType);
    }
    
    public static TimeValue createTimeValue() {
    	return new TimeValue(DataTypeFactory.getTimeType());
    }

    public static TimeWithTZValue createTimeWithTZValue(final TimeWithTZType dataType) {
    	return new TimeWithTZValue(dataType);
    }
    
    public static TimeWithTZValue createTimeWithTZValue() {
    	return new TimeWithTZValue(DataTypeFactory.getTimeWithTZType());
    }

    public static TimestampValue createTimestampValue(final TimestampType dataType) {
    	return new TimestampValue(dataType);
    }
    
    public static TimestampValue createTimestampValue() {
    	return new TimestampValue(DataTypeFactory.getTimestampType());
    }

    public static TimestampWithTZValue createTimestampWithTZValue(final TimestampWithTZType dataType) {
        return new TimestampWithTZValue(dataType);
    }
    
    public static TimestampWithTZValue createTimestampWithTZValue() {
        return new TimestampWithTZValue(DataTypeFactory.getTimestampWithTZType());
    }

    public static PeriodValue createPeriodValue(final PeriodType dataType) {
        return new PeriodValue(dataType);
    }

    public static BooleanValue createBooleanValue() {
        return new BooleanValue();
    }

    public static IntervalYearMonthValue createIntervalYearMonthValue() {
        return new IntervalYearMonthValue(DataTypeFactory.getIntervalYearMonthType());
    }
    
    public static IntervalYearMonthValue createIntervalYearMonthValue(final IntervalYearMonthType dataType) {
        return new IntervalYearMonthValue(dataType);
    }
    
    public static IntervalDayTimeValue createIntervalDayTimeValue() {
        return new IntervalDayTimeValue(DataTypeFactory.getIntervalDayTimeType());
    }
    
    public static IntervalDayTimeValue createIntervalDayTimeValue(final IntervalDayTimeType dataType) {
        return new IntervalDayTimeValue(dataType);
    }

    /**
     * Builds the same value as the no-argument overload; the given type is not passed on to
     * BlobValue.
     */
    public static BlobValue createBlobValue(final BlobType dataType) {
        return new BlobValue();
    }

    public static BlobValue createBlobValue() {
        return new BlobValue();
    }

    /** Create a character large object value. 
     * 
     * @param dataType
     * @return ClobValue
     */
    public static ClobValue createClobValue(final ClobType dataType) {
        return new ClobValue();
    }

    public static ClobValue createClobValue() {
        return new ClobValue();
    }

    public static XmlValue createXmlValue(final XmlType dataType) {
        return new XmlValue(dataType);
    }
    
    public static XmlValue createXmlValue() {
        return new XmlValue(DataTypeFactory.getXmlType());
    }
    
    public static JSONValue createJSONValue(final JSONType dataType) {
        return new JSONValue(dataType);
    }
    
    public static JSONValue createJSONValue() {
        return new JSONValue(DataTypeFactory.getJSONType());
    }

    public static StructValue createStructValue(final StructType dataType) {
        return new StructValue(dataType);
    }

    /**
     * The collator comes first here, unlike the string factories, where it comes last.
     */
    public static StructValue createStructValue(final Collator collator, final StructType dataType) {
        return new StructValue(collator, dataType);
    }

    public static VariantValue createVariantValue() {
        return new VariantValue(DataTypeFactory.getVariantType());
    }

    /**
     * Allocates a row sized for nColumns. The column values are not created here.
     */
    public static RowValue createRowValue(final int nColumns) {
        return new RowValue(nColumns);
    }

    public static RowValue createRowValue(final IValue[] values) {
        return new RowValue(values);
    }

    /**
     * The array is sized from the rowset's column count but every slot stays null. Callers must
     * fill each column before reading it, or use the collator overload below, which creates each
     * column's value.
     */
    public static RowValue createRowValue(final IRowsetInfo rowsetInfo) {
        return new RowValue(new IValue[rowsetInfo.getNumColumns()]);
    }

    /**
     * Each column's value comes from its own data type's createValue, so a row of an INTEGER and a
     * VARCHAR column gets one value of each kind. The same collator is handed to every column.
     * getNumColumns is read again on each loop pass, so it must not change during the call.
     */
    public static RowValue createRowValue(final Collator collator, final IRowsetInfo rowsetInfo) {
    	IValue[] values = new IValue[rowsetInfo.getNumColumns()];
    	for ( int i=0; i<rowsetInfo.getNumColumns(); i++ ) {
    		values[i] = rowsetInfo.getColumnInfo(i).getDataType().createValue( collator );
    	}
        return new RowValue( values );
    }

    /**
     * Delegates with a null collator to the overload that fills every field.
     */
    public static RowValue createRowValue(final RowType rowType) {
        return createRowValue(null, rowType);
    }

    /**
     * The RowValue is built from the row type first and then given its per-field values through
     * set. Field values come from getFieldDataType(i), for i from 0 up to the type's column count.
     */
    public static RowValue createRowValue(final Collator collator, final RowType rowType) {
    	RowValue result = new RowValue( rowType );
    	IValue[] values = new IValue[ rowType.getNumberColumns() ];
    	for ( int i=0; i<values.length; i++ ) {
    		values[i] = rowType.getFieldDataType(i).createValue( collator );
    	}
    	result.set( values );
    	return result;
    }

    /**
     * Builds one value per entry in columnTypes, in array order. An empty array gives a row with
     * no columns, and a null entry throws NullPointerException when createValue is called on it.
     */
    public static RowValue createRowValue(final Collator collator,
                                          final IDataType[] columnTypes) {
    	IValue[] values = new IValue[columnTypes.length];
    	for( int i=0; i<values.length; i++ ) {
    		values[i] = columnTypes[i].createValue( collator );
    	}

    	return new RowValue(values);
    }

    /**
     * Same as the overload above with a null collator.
     */
    public static RowValue createRowValue(final IDataType[] columnTypes) {
    	return createRowValue(null, columnTypes);
    }

    public static ObjectValue createObjectValue() {
        return new ObjectValue();
    }

    /**
     * Wraps any object, including null, in an ObjectValue and stores it through set.
     */
    public static ObjectValue createObjectValue(final Object obj)
    {
    	ObjectValue objValue = new ObjectValue();
        objValue.set(obj);
        return objValue;
    }

    public static RefValue createRefValue() {
        return new RefValue();
    }

    public static NullValue createNullValue() {
        return new NullValue();
    }

    public static DataLinkValue createDataLinkValue() {
        return new DataLinkValue();
    }

    /**
     * Resolves the column's IDataType from the JDBC metadata with columnNo passed on unchanged,
     * then lets that type create its value with the given collator.
     */
    public static IValue createValueFromStandardJDBCType(final Collator collator,
                                                         final ResultSetMetaData metadata,
                                                         final int columnNo) {
        final IDataType dataType = DataTypeFactory
                .createDataTypeFromStandardJDBCType(metadata, columnNo);
        return dataType.createValue(collator);
    }

    /**
     * The string property value is given a null second argument, in the same way as the
     * collator-less string factories.
     */
    public static IValue createMemberPropertyValue(final IDataType dataType) {
        return new MemberStringPropertyValue(dataType, null);
    }

    public static IValue createMemberNumericPropertyValue(
            final IDataType dataType) {
        return new MemberNumericPropertyValue(dataType);
    }

    public static IValue createMemberRSAPIValue() {
        return new MemberRSAPIValue(null);
    }
    
    /**
     * Wraps an Object in a value of the matching type and sets it.
     * Objects of unrecognized classes are wrapped in an ObjectValue.
     */
    public static Value convertObjectToIValue(final Object object) {

    	Value value = null;

    	if( object instanceof String ) {
    		value = createStringValue();
    	} else if( object instanceof Integer ) {
    		value = createIntegerValue();
    	} else if( object instanceof Boolean ) {
    		value = createBooleanValue();
    	} else if( object instanceof Float ) {
    		value = createFloatValue();
    	} else if( object instanceof Double ) {
    		value = createDoubleValue();
    	} else if ( object instanceof BigDecimal ) {
    		// Gives a BigDecimalValue on the default decimal type whatever the BigDecimal's scale
    		// or precision, since createDecimalValue() skips the precision switch.
    		value = createDecimalValue();
    	} else if ( object instanceof Date ) {
    		value = createDateValue();
    	} else if ( object instanceof Array ) {
    		// A java.sql.Array gets an array value built with a null element type before set is
    		// called.
    		value = createArrayValue(null);
    	} else if ( object instanceof Long ) {
    		value = createLongValue();
    	} else {
    		value = createObjectValue();
    	}
    	// Every branch assigns value, so set is always called on a non-null holder, with the
    	// original object as its argument.
    	value.set( object );
    	return value;
    }

	/**
	 * Maps a class-name string to a new, empty value of that kind and returns null for any name
	 * not listed. Matching uses equals, so it is case-sensitive. A null typename throws
	 * NullPointerException on the first equals call.
	 */
	public static Value createByName(String typename) {
		
		Value result = null;
		
		// The "BigDecimalValue" and "SmallDecimalValue" names both go to createDecimalValue(), so
		// both yield a BigDecimalValue on the default decimal type.
		if( typename.equals( "BigDecimalValue")) {
			result = createDecimalValue();
		} else if( typename.equals( "BooleanValue" )) {
			result = createBooleanValue();
		} else if( typename.equals( "CharValue" )) {
			result = createCharValue();
		} else if( typename.equals( "DateValue")) {
			result = createDateValue();
		} else if( typename.equals( "DoubleValue" )) {
			result = createDoubleValue();
		} else if( typename.equals( "FloatValue" )) {
			result = createFloatValue();
		} else if( typename.equals( "IntegerValue")) {
			result = createIntegerValue();
		} else if( typename.equals( "IntervalDayTimeValue")) {
			result = createIntervalDayTimeValue();
		} else if( typename.equals( "IntervalYearMonthValue")) {
			result = createIntervalYearMonthValue();
		} else if( typename.equals( "LongValue" ) || typename.equals( "Long" )) {
			result = createLongValue();
		} else if( typename.equals( "NCharValue" )) {
			result = createNCharValue();
		} else if( typename.equals( "NullValue" )) {
			result = createNullValue();
		} else if( typename.equals( "NVarcharValue" )) {
			result = createNVarcharValue();
		} else if( typename.equals( "SmallDecimalValue" )) {
			result = createDecimalValue();
		} else if( typename.equals( "SmallintValue" )){
			result = createSmallintValue();
		} else if( typename.equals( "StringValue" )) {
			result = createStringValue();
		} else if( typename.equals( "TimestampValue" )) {
			result = createTimestampValue();
		} else if( typename.equals( "TimeValue" )) {
			result = createTimeValue();
		} else if( typename.equals( "VarcharValue" )) {
			result = createVarcharValue();
		}
		
		// Stays null when no name matched, so callers must check for null before using the result.
		return result;
	}
}
