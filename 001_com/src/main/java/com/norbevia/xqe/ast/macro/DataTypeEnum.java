/*
 * Maps each macro data type name to a shared IDataType instance taken from the data type classes.
 * Callers pick a type by enum constant and read its type object through getDataType.
 */
package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.data.types.DateType;
import com.norbevia.xqe.data.types.DecimalType;
import com.norbevia.xqe.data.types.DoubleType;
import com.norbevia.xqe.data.types.FloatType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.data.types.IntervalDayTimeType;
import com.norbevia.xqe.data.types.IntervalYearMonthType;
import com.norbevia.xqe.data.types.LongType;
import com.norbevia.xqe.data.types.MemberUniqueNameType;
import com.norbevia.xqe.data.types.SmallintType;
import com.norbevia.xqe.data.types.StringType;
import com.norbevia.xqe.data.types.TimeType;
import com.norbevia.xqe.data.types.TimeWithTZType;
import com.norbevia.xqe.data.types.TimestampType;
import com.norbevia.xqe.data.types.TimestampWithTZType;

public enum DataTypeEnum {
    /**
     * Each constant passes its type instance to the constructor, and getDataType returns that same
     * object, not a copy made here.
     */
    STRING(StringType.DEFAULTSTRINGTYPE),
    DATE(DateType.DATETYPE),
    TIMESTAMP(TimestampType.TIMESTAMPTYPE),
    TIMESTAMPTZ(TimestampWithTZType.TIMESTAMPWITHTZTYPE),
    TIME(TimeType.TIMETYPE),
    TIMETZ(TimeWithTZType.TIMEWITHTZTYPE),
    INTERVAL(IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE),
    INTERVALYM(IntervalYearMonthType.DEFAULT_INTERVALYEARMONTHTYPE),
    SMALLINT(SmallintType.SMALLINTTYPE),
    INTEGER(IntegerType.INTEGERTYPE),
    LONG(LongType.LONGTYPE),
    FLOAT(FloatType.FLOATTYPE),
    DOUBLE(DoubleType.DOUBLETYPE),
    DECIMAL(DecimalType.DEFAULT_DECIMALTYPE),
    MEMBERUNIQUENAME(MemberUniqueNameType.DEFAULTMEMBERUNIQUENAMETYPE),
    // An unspecified type maps to the default string type.
    UNSPECIFIED(StringType.DEFAULTSTRINGTYPE);

    /**
     * This field is assigned only in the constructor. Because UNSPECIFIED and STRING hold the same
     * instance, getDataType cannot tell them apart, so check the enum constant itself when the
     * difference matters.
     */
    private IDataType datatype;

    public IDataType getDataType() {
        return datatype;
    }

    private DataTypeEnum(IDataType datatype) {
        this.datatype = datatype;
    }
}
