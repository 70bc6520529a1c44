package com.norbevia.xqe.data;

import com.norbevia.xqe.data.types.ClobType;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntervalYearMonthType;
import com.norbevia.xqe.data.types.NCharType;
import com.norbevia.xqe.data.types.StringType;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

/**
 * Static rules on pairs of data types: whether they belong to the same family, whether values of
 * them can be compared or cast, which type holds the values of both, and hashing of value arrays
 * consistent with the value comparisons.
 */
public final class DataTypeComparator
{
    /**
     * Same start value (1) and multiplier as java.util.Arrays.hashCode.
     */
    private static final int HASH_PRIME = 31;

    /**
     * Digits of the signed integer types, indexed by their CCL code.
     */
    private static final int INT8_DIGITS = 3;
    /**
     * Digits of the largest value of each width: 127, 32767, 2147483647 and 9223372036854775807
     * have 3, 5, 10 and 19 digits.
     */
    private static final int INT16_DIGITS = 5;
    private static final int INT32_DIGITS = 10;
    private static final int INT64_DIGITS = 19;

    private DataTypeComparator()
    {
    }

    private static boolean isText(IDataType t)
    {
        return t.isTextType() || t.isClob();
    }

    /**
     * A missing, null or variant type fits with any other type.
     */
    private static boolean isOpen(IDataType t)
    {
        return t == null || t.isNullType() || t.isVariant();
    }

    /**
     * True when both types are of the same family: numeric, text, date-time, the same kind of
     * interval, boolean, binary; a null or variant type goes with any type.
     */
    public static boolean areCompatibleDataTypes(IDataType t1, IDataType t2)
    {
        if (isOpen(t1) || isOpen(t2)) {
            return true;
        }
        if (t1.isNumeric() && t2.isNumeric()) {
            return true;
        }
        if (isText(t1) && isText(t2)) {
            return true;
        }
        if (t1.isDatetime() && t2.isDatetime()) {
            // A time has no date, so it goes only with another time.
            return t1.isTime() == t2.isTime();
        }
        if (t1.isInterval() && t2.isInterval()) {
            // A year-month interval goes only with another year-month interval.
            return (t1 instanceof IntervalYearMonthType) == (t2 instanceof IntervalYearMonthType);
        }
        if (t1.isBoolean() && t2.isBoolean()) {
            return true;
        }
        if (t1.isBinary() && t2.isBinary()) {
            return true;
        }
        // A type outside every family above matches only the same CCL type code.
        return t1.getCCLTypeCode() == t2.getCCLTypeCode();
    }

    /**
     * True when values of the two types can be compared with each other. Beside the compatible
     * types, a text compares with a number, a date-time or an interval (it is converted).
     */
    public static boolean isComparableTo(IDataType t1, IDataType t2)
    {
        if (areCompatibleDataTypes(t1, t2)) {
            return true;
        }
        if (isText(t1)) {
            // Text converts to any scalar but not to binary, XML or JSON for a comparison.
            return isScalar(t2);
        }
        if (isText(t2)) {
            return isScalar(t1);
        }
        return false;
    }

    private static boolean isScalar(IDataType t)
    {
        return t.isNumeric() || t.isDatetime() || t.isInterval() || t.isBoolean();
    }

    /**
     * True when the two types are comparable but not of the same type and the first is the side
     * promoted to the other (an integer against a decimal, a date against a timestamp, a text
     * against a number); never true both ways, so swapping the sides of a comparison settles it.
     */
    public static boolean requiresPromotionForComparison(IDataType t1, IDataType t2)
    {
        if (isOpen(t1) || isOpen(t2) || !isComparableTo(t1, t2)) {
            return false;
        }
        if (isText(t1) || isText(t2)) {
            // With a text side, only the text side is promoted. Two texts need no promotion.
            return !isText(t2);
        }
        // Promotion must go one way only. If each code promotes to the other, or neither does,
        // neither side is promoted.
        return DataTypeCode.isPromotableTo(t1.getCCLTypeCode(), t2.getCCLTypeCode())
            && !DataTypeCode.isPromotableTo(t2.getCCLTypeCode(), t1.getCCLTypeCode());
    }

    /**
     * True when a value of type from can be cast to type to.
     */
    public static boolean isValidCast(IDataType from, IDataType to)
    {
        if (isOpen(from) || isOpen(to)) {
            return true;
        }
        if (areCompatibleDataTypes(from, to)) {
            return true;
        }
        // Any scalar converts to and from text.
        if (isText(to)) {
            return isScalar(from) || from.isXML() || from.isJSON();
        }
        if (isText(from)) {
            return isScalar(to) || to.isXML() || to.isJSON();
        }
        // A number casts to a boolean and back.
        if ((from.isNumeric() && to.isBoolean()) || (from.isBoolean() && to.isNumeric())) {
            return true;
        }
        return DataTypeCode.isPromotableTo(from.getCCLTypeCode(), to.getCCLTypeCode());
    }

    /**
     * The type that holds values of both types, or null when they are not compatible. A null type
     * gives way to the other type.
     */
    public static IDataType getCompatibleType(IDataType t1, IDataType t2)
    {
        // Null types are checked before variants, so null with variant gives the variant either
        // way. Two nulls return t2.
        if (t1 == null || t1.isNullType()) {
            return t2;
        }
        if (t2 == null || t2.isNullType()) {
            return t1;
        }
        if (t1.isVariant()) {
            return t1;
        }
        if (t2.isVariant()) {
            return t2;
        }
        // An exact match keeps its own type instead of being rebuilt below.
        if (t1.exactlyEquivalent(t2)) {
            return t1;
        }
        if (!areCompatibleDataTypes(t1, t2)) {
            return null;
        }
        if (t1.isNumeric()) {
            return getCompatibleNumericType(t1, t2);
        }
        if (isText(t1)) {
            return getCompatibleTextType(t1, t2);
        }
        if (t1.isDatetime()) {
            return getCompatibleDatetimeType(t1, t2);
        }
        if (t1.isInterval()) {
            return t1.getPrecision() >= t2.getPrecision() ? t1 : t2;
        }
        if (t1.isBinary()) {
            return t1.getLength() >= t2.getLength() ? t1 : t2;
        }
        return t1;
    }

    private static IDataType getCompatibleNumericType(IDataType t1, IDataType t2)
    {
        if (t1.isApproximateNumeric() || t2.isApproximateNumeric()) {
            // Two FLOATs stay FLOAT. Any other mix with an approximate type becomes double, e.g.
            // FLOAT with INT64.
            if (t1.getCCLTypeCode() == DataTypeCode.CCLDTYPEFLOAT && t2.getCCLTypeCode() == DataTypeCode.CCLDTYPEFLOAT) {
                return t1;
            }
            return DataTypeFactory.getDoubleType();
        }
        // A floating-point decimal wins over fixed decimals and integers whatever their precision.
        if (t1.isFloatingPointDecimal()) {
            return t1;
        }
        if (t2.isFloatingPointDecimal()) {
            return t2;
        }
        if (t1.isInteger() && t2.isInteger() && t1.getScale() == t2.getScale()) {
            // Ties go to t1. Example: INT16 (5 digits) with INT32 (10) gives INT32.
            return digits(t1) >= digits(t2) ? t1 : t2;
        }
        // Enough integer digits for either side and the larger scale.
        final int scale = Math.max(t1.getScale(), t2.getScale());
        final int intDigits = Math.max(digits(t1) - t1.getScale(), digits(t2) - t2.getScale());
        // Example: INT32 (10 digits, scale 0) with DECIMAL(7,3): scale 3, integer digits max(10,
        // 4) = 10, so DECIMAL(13,3).
        return DataTypeFactory.getDecimalType(intDigits + scale, scale);
    }

    private static int digits(IDataType t)
    {
        switch (t.getCCLTypeCode()) {
            case DataTypeCode.CCLDTYPEINT8:
                return INT8_DIGITS;
            case DataTypeCode.CCLDTYPEINT16:
                return INT16_DIGITS;
            case DataTypeCode.CCLDTYPEINT32:
                return INT32_DIGITS;
            case DataTypeCode.CCLDTYPEINT64:
                return INT64_DIGITS;
            default:
                // For the other codes the precision is the digit count.
                return t.getPrecision();
        }
    }

    private static IDataType getCompatibleTextType(IDataType t1, IDataType t2)
    {
        // Order matters: a clob wins over StringType, and both win over bounded text.
        if (t1 instanceof ClobType) {
            return t1;
        }
        if (t2 instanceof ClobType) {
            return t2;
        }
        if (t1 instanceof StringType) {
            return t1;
        }
        if (t2 instanceof StringType) {
            return t2;
        }
        // The result is always varying. Example: CHAR(5) with CHAR(8) gives VARCHAR(8), and
        // CHAR(10) with NVARCHAR(20) gives NVARCHAR(20).
        final int length = Math.max(t1.getLength(), t2.getLength());
        if (isNational(t1) || isNational(t2)) {
            return DataTypeFactory.getNVarcharType(length);
        }
        return DataTypeFactory.getVarcharType(length);
    }

    private static boolean isNational(IDataType t)
    {
        final byte code = t.getCCLTypeCode();
        return t instanceof NCharType || code == DataTypeCode.CCLDTYPENCHAR || code == DataTypeCode.CCLDTYPENVARCHAR;
    }

    private static IDataType getCompatibleDatetimeType(IDataType t1, IDataType t2)
    {
        // One zoned side makes the result zoned. The larger fractional precision is kept.
        final boolean zoned = t1.isTimeZoneBearing() || t2.isTimeZoneBearing();
        final int fraction = Math.max(t1.getPrecision(), t2.getPrecision());
        // A time is compatible only with a time, so here both sides are times.
        if (t1.isTime()) {
            return zoned ? DataTypeFactory.getTimeWithTZType(fraction) : DataTypeFactory.getTimeType(fraction);
        }
        if (t1.isDate() && t2.isDate()) {
            return t1;
        }
        // A date goes with a timestamp as a timestamp.
        final int tsFraction = Math.max(t1.isDate() ? 0 : t1.getPrecision(), t2.isDate() ? 0 : t2.getPrecision());
        return zoned ? DataTypeFactory.getTimestampWithTZType(tsFraction) : DataTypeFactory.getTimestampType(tsFraction);
    }

    /**
     * Of two compatible types, the one whose values all fit in the other (the shorter text, the
     * integer before the decimal, the date before the timestamp). Used to narrow the type of a
     * parameter named name; throws when the types are not compatible.
     */
    public static IDataType getMoreRestrictiveDataType(String name, IDataType t1, IDataType t2)
    {
        // Both null returns t2, which is null.
        if (t1 == null || t1.isNullType() || t1.isVariant()) {
            return t2;
        }
        if (t2 == null || t2.isNullType() || t2.isVariant()) {
            return t1;
        }
        if (!areCompatibleDataTypes(t1, t2)) {
            throw new XQERuntimeException(XQEMessageKeys.PLN_IncompatibleArgumentTypes, name,
                t1.getTypeName(), t2.getTypeName());
        }
        if (t1.exactlyEquivalent(t2)) {
            return t1;
        }
        if (t1.isNumeric()) {
            if (t1.isApproximateNumeric() != t2.isApproximateNumeric()) {
                // An exact type is narrower than an approximate one, and a fixed decimal narrower
                // than a floating-point decimal.
                return t1.isApproximateNumeric() ? t2 : t1;
            }
            if (t1.isFloatingPointDecimal() != t2.isFloatingPointDecimal()) {
                return t1.isFloatingPointDecimal() ? t2 : t1;
            }
            // Fewer integer digits is narrower; ties go to t1. Scale is not weighed.
            return digits(t1) - t1.getScale() <= digits(t2) - t2.getScale() ? t1 : t2;
        }
        if (isText(t1)) {
            // Unbounded text gives way to the other side.
            if (t1 instanceof ClobType || t1 instanceof StringType) {
                return t2;
            }
            if (t2 instanceof ClobType || t2 instanceof StringType) {
                return t1;
            }
            return t1.getLength() <= t2.getLength() ? t1 : t2;
        }
        if (t1.isDatetime()) {
            if (t1.isDate() != t2.isDate()) {
                // A date is narrower than a timestamp, an unzoned value narrower than a zoned one,
                // and then lower fractional precision is narrower.
                return t1.isDate() ? t1 : t2;
            }
            if (t1.isTimeZoneBearing() != t2.isTimeZoneBearing()) {
                return t1.isTimeZoneBearing() ? t2 : t1;
            }
            return t1.getPrecision() <= t2.getPrecision() ? t1 : t2;
        }
        if (t1.isInterval() || t1.isBinary()) {
            // Intervals and binaries are ranked by precision plus length; the smaller sum wins, t1
            // on a tie.
            return t1.getPrecision() + t1.getLength() <= t2.getPrecision() + t2.getLength() ? t1 : t2;
        }
        return t1;
    }

    /**
     * Hash of an array of values; equal arrays give equal hashes. With useFastHash each value's
     * fastHash is used instead of its hashCode.
     */
    public static int hashValueArray(IValue[] values, boolean useFastHash)
    {
        // A null array and an empty array both hash to 1. Example: element hashes 5 and 7 give 31
        // * (31 * 1 + 5) + 7 = 1123.
        int hash = 1;
        if (values != null) {
            for (IValue v : values) {
                hash = HASH_PRIME * hash + hashOf(v, useFastHash);
            }
        }
        return hash;
    }

    /**
     * Hash of the given columns of a row, in the order given.
     */
    public static int hashRowValue(RowValue row, int[] keyColumns, boolean useFastHash)
    {
        int hash = 1;
        // Same formula over the key columns, so this equals hashValueArray of those column values
        // taken in key order.
        for (int column : keyColumns) {
            hash = HASH_PRIME * hash + hashOf(row.getColumn(column), useFastHash);
        }
        return hash;
    }

    /**
     * Hash of all the columns of a row.
     */
    public static int hashRowValue(IRow row, boolean useFastHash)
    {
        // Delegating keeps row and array hashes equal for the same values.
        return hashValueArray(row.getColumns(), useFastHash);
    }

    private static int hashOf(IValue v, boolean useFastHash)
    {
        // A null value adds 0, as in Arrays.hashCode.
        if (v == null) {
            return 0;
        }
        // fastHash and hashCode need not agree, so hashes compared with each other must all use
        // the same useFastHash.
        return useFastHash ? v.fastHash() : v.hashCode();
    }
}
