package com.norbevia.xqe.runtree.relational.dataset;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLIdentifier;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLParameter;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.CharType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.NCharType;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.data.values.DateValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.ParameterValues;
import com.norbevia.xqe.query.parameters.SimpleParameterValueItem;
import com.norbevia.xqe.runtree.XDataContext;
import com.ibm.bi.platform.datasetutils.parquet.ParquetOptions;
import com.ibm.bi.platform.datasetutils.utils.DateTimeUtils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

import org.apache.parquet.filter2.predicate.FilterApi;
import org.apache.parquet.filter2.predicate.FilterPredicate;
import org.apache.parquet.filter2.predicate.Operators;
import org.apache.parquet.io.api.Binary;

/**
 * Translates an XQE filter condition tree into a Parquet FilterPredicate. Every branch either
 * returns a predicate or throws UnsupportedOperationException, so a condition that cannot be
 * pushed down fails the whole call instead of being partly dropped.
 */
public final class ParquetFilters {
    private ParquetFilters() { }

    public static FilterPredicate buildFilterPredicate(XDataContext context, IXQEQueryNode condition,
        ParquetOptions pqOptions) {
        // Only comparison and logical nodes are accepted; any other node type throws here,
        // including nested inside AND, OR or NOT, since those recurse back through this method.
        switch (condition.getType()) {
            // SQL comparison node
            case SQLNodeTypeEnum.SQLCOMPARISON:
                return buildSQLComparision(context, (SQLComparison) condition, pqOptions);
            // SQL logical node
            case SQLNodeTypeEnum.SQLLOGICAL:
                return buildSQLLogical(context, (SQLLogical) condition, pqOptions);
            default:
                throw new UnsupportedOperationException(
                    "Unsupported condition type: " + condition.dumpToString());
        }
    }

    static FilterPredicate buildSQLLogical(XDataContext context, SQLLogical logical, ParquetOptions pqOptions) {
        SQLLogical.SubType subType = logical.getSubType();
        // NOT reads only child 0; any further children are ignored.
        if (subType == SQLLogical.SubType.NOT) {
            FilterPredicate operand = buildFilterPredicate(context, logical.getChild(0), pqOptions);
            return FilterApi.not(operand);
        }

        // AND and OR read exactly children 0 and 1, so a node with more operands must already be
        // nested in pairs.
        if (subType == SQLLogical.SubType.AND || subType == SQLLogical.SubType.OR) {
            FilterPredicate left = buildFilterPredicate(context, logical.getChild(0), pqOptions);
            FilterPredicate right = buildFilterPredicate(context, logical.getChild(1), pqOptions);
            if (subType == SQLLogical.SubType.AND) {
                return FilterApi.and(left, right);
            } else {
                return FilterApi.or(left, right);
            }
        }

        // Shouldn't hit this case.
        throw new UnsupportedOperationException("Unsupported logical type: " + logical.dumpToString());
    }

    /**
     * Converts a SQLComparision into a Parquet Expression.
     * <p>
     * It expects the left side to be a identifier and the right side either a paramter or
     * a literal.  We also only support a set of datatypes.
     *
     * @param context Runtree context.
     * @param comparison the SQL comparison.
     * @return a parquet expression.
     */
    static FilterPredicate buildSQLComparision(XDataContext context, SQLComparison comparison,
        ParquetOptions pqOptions) {
        // Get the identifier name.
        SQLIdentifier fid = (SQLIdentifier) comparison.getChild(0);

        // Get the parameter or literal value.
        IXQEQueryNode rightChild = comparison.getChild(1);
        // The right side must be a parameter or a literal; any other node fails the SQLLiteral
        // cast below with a ClassCastException.
        Value value;
        // SQL parameter node
        if (rightChild.getType() == SQLNodeTypeEnum.SQLPARAMETER) {
            // Only the first value of the parameter is used, so a multi-value parameter filters on
            // its first item alone. The cast fails if that item is not a SimpleParameterValueItem.
            String parameterName = ((SQLParameter) rightChild).getName();
            Parameter parameter = context.getParameter(parameterName);
            ParameterValues paramValues = parameter.getParameterValueItems();
            // TODO: Handle multi value parameter.
            SimpleParameterValueItem paramValueItem = (SimpleParameterValueItem) paramValues.get(0);
            value = (Value) paramValueItem.getValueFromInternalValue();
        } else {
            // The right is a literal.
            SQLLiteral rightLiteral = (SQLLiteral) rightChild;
            value = rightLiteral.getValue();
        }

        // Get the data type.  Try from the identifer first since the parameter may not have
        // a datatype defined.
        IDataType dType;
        // The identifier's type wins over the value's type, so a literal is read through the
        // column's getters, for example getInteger on a decimal column.
        if (fid.getDataType() != null) {
            dType = fid.getDataType();
        } else {
            dType = value.getDataType();
        }

        // Get the precision first.  Used by numbers and decimals but we need to fetch
        // it before we try to covert the right to a java object.  We get some errors
        // converting decimals to float/double.
        int precision = dType.getPrecision();

        // The column name is used as the Parquet column path as it stands, so it must match the
        // schema's field name exactly.
        String columnName = fid.getName();
        SQLComparison.SubType opType = comparison.getSubType();

        // The CCL type code picks both the Parquet column kind and the Java type of the value.
        // These must agree with how the file was written, or the filter fails or matches nothing.
        switch (dType.getCCLTypeCode()) {
            // Character types
            case DataTypeCode.CCLDTYPESTRING:
            case DataTypeCode.CCLDTYPEEXTERNALBUFFER:
            case DataTypeCode.CCLDTYPENCHAR:
            case DataTypeCode.CCLDTYPENVARCHAR:
                String strValue = value.getString();

                // Chars are space padded so we add the spaces so they match the data,
                // otherwise all the records will be filters out.
                if (dType instanceof CharType || dType instanceof NCharType) {
                    // Example: CHAR(5) with the value "ab" becomes "ab   ". A value that is
                    // already as long as, or longer than, the precision is passed through
                    // unchanged.
                    int maxLength = dType.getPrecision();
                    if (strValue.length() < maxLength) {
                        StringBuilder b = new StringBuilder(maxLength);
                        b.append(strValue);
                        int padChars = maxLength - strValue.length();
                        for (int k = 0; k < padChars; k++) {
                            b.append(' ');
                        }
                        strValue = b.toString();
                    }
                }

                // Binary.fromString encodes the string as UTF-8 bytes, so the comparison is
                // bytewise over the stored column data.
                return buildComparisonOperator(FilterApi.binaryColumn(columnName),
                    Binary.fromString(strValue), opType);

            // Integer types stored as INT32
            case DataTypeCode.CCLDTYPEINT8:
            case DataTypeCode.CCLDTYPEINT16:
            case DataTypeCode.CCLDTYPEINT32:
                return buildComparisonOperator(FilterApi.intColumn(columnName),
                    value.getInteger(), opType);

            // Code 8 maps to an INT64 column and compares a long.
            case DataTypeCode.CCLDTYPEINT64:
                return buildComparisonOperator(FilterApi.longColumn(columnName), value.getLong(), opType);

            // Below support float and double but we can't guarantee these will match.
            // I think they can cause issues.
            case DataTypeCode.CCLDTYPEFLOAT:
                return buildComparisonOperator(FilterApi.floatColumn(columnName), value.getFloat(), opType);
            case DataTypeCode.CCLDTYPEDOUBLE:
                return buildComparisonOperator(FilterApi.doubleColumn(columnName), value.getDouble(), opType);

            // Decimal types
            case DataTypeCode.CCLDTYPEDECIMAL:
            case DataTypeCode.CCLDTYPENUMERIC:
                return buildDecimalComparisonOperator(columnName, precision, value, opType, pqOptions);

            case DataTypeCode.CCLDTYPEDATE2:
                // These casts assume the value object matches the column type. A parameter whose
                // value holds a different Value subclass throws ClassCastException.
                DateValue dateValue = (DateValue) value;
                return buildDateComparisonOperator(columnName, dateValue, opType, pqOptions);

            // Time and timestamp types
            case DataTypeCode.CCLDTYPETIME2:
            case DataTypeCode.CCLDTYPETIMESTAMP2:
                DateTimeValue dateTimeValue = (DateTimeValue) value;
                return buildDateTimeComparisonOperator(columnName, dateTimeValue, opType, pqOptions);

            default:
                throw new UnsupportedOperationException("Unsupported data type: " + dType.toString());
        }
    }

    static FilterPredicate buildDecimalComparisonOperator(String columnName, int precision,
        Value value, SQLComparison.SubType subType, ParquetOptions pqOptions) {
        // Precision thresholds follow the Parquet decimal storage rules: up to 9 digits as INT32
        // and up to 18 as INT64, both holding the unscaled number. The value here is read with
        // getInteger or getLong, so it must already be in the form the column stores.
        if (precision <= 9) {
            return buildComparisonOperator(FilterApi.intColumn(columnName), value.getInteger(), subType);
        }

        if (precision <= 18) {
            return buildComparisonOperator(FilterApi.longColumn(columnName), value.getLong(), subType);
        }

        // With the decimal-as-string option set, the column holds the decimal's text, and the
        // value's string form must match it character for character.
        if (pqOptions.isDecimalAsStringEnabled()) {
            return buildComparisonOperator(FilterApi.binaryColumn(columnName),
                Binary.fromString(value.getString()), subType);
        }

        // When writing a DECIMAL parquet stores them as binary and converts the bigdecimal
        // unscaledValue to byte array and writes the scale and precision as metadata.
        // Here we get the unscaledValue from the bigdecimal also stored as byte array and use that
        // to compare with the binary column.
        byte[] uncaledBytes = value.getBigDecimal().unscaledValue().toByteArray();
        // toByteArray gives big-endian two's-complement bytes with no padding. Example: unscaled
        // 300 gives 0x01 0x2C. The bytes compare as binary, so ordering operators follow byte
        // order, not numeric order.
        return buildComparisonOperator(FilterApi.binaryColumn(columnName),
            Binary.fromConstantByteArray(uncaledBytes), subType);
    }

    /**
     * Paruqet Dates are stored as INT32 with a logical type Date metadata.
     * Here we get the value in parquet DateWriteable form and use that directly to compare with.
     * Java and DateWritable both seem to ignore the timezone so when we calculate the epoch time we
     * can ignore it too.
     *
     * @param columnName Name of the column.
     * @param dateValue The parquet date.
     * @param subType The comparison filter type.
     * @return FilterPredicate.
     */
    static FilterPredicate buildDateComparisonOperator(String columnName, DateValue dateValue,
        SQLComparison.SubType subType, ParquetOptions pqOptions) {

        // In epoch-millis mode the date column is INT64 milliseconds; otherwise it is INT32 days
        // since 1970-01-01.
        if (pqOptions.isDateAsEpochMillisEnabled()) {
            return buildComparisonOperator(FilterApi.longColumn(columnName),
                dateValue.getMilliseconds(), subType);
        }

        LocalDate localDate = dateValue.getJdbcDate().toLocalDate();
        // Example: 1970-01-11 gives epoch day 10. The int cast is lossless for any year within the
        // int day range.
        return buildComparisonOperator(FilterApi.intColumn(columnName), (int) localDate.toEpochDay(), subType);
    }

    /**
     * Paruqet DateTime and Time can be stored either as INT96 or a group consisting of the
     * number of milliseconds and nanoseconds.
     *
     * See {@link ParquetOptions#isTimestampAsGroupEnabled()}  for more info.
     */
    static FilterPredicate buildDateTimeComparisonOperator(String columnName, DateTimeValue dateTimeValue,
        SQLComparison.SubType subType, ParquetOptions pqOptions) {
        if (pqOptions.isTimestampAsGroupEnabled()) {
            // Fetch the ns and ms and get the corresponding columns.
            // Create the binary data, attach the filters and and("and") them together.
            long milliseconds = dateTimeValue.getMilliseconds();
            int nanoseconds = dateTimeValue.getNanoseconds();
            // The same operator is applied to both ms and ns and then ANDed. For range operators
            // this can reject rows where ms alone already decides the order but ns compares the
            // other way.
            return FilterApi.and(buildComparisonOperator(FilterApi.longColumn(columnName + ".ms"),
                milliseconds, subType), buildComparisonOperator(FilterApi.intColumn(columnName + ".ns"),
                nanoseconds, subType));
        } else {
            // Delegate to the DateTimeUtils for transferability.
            if (dateTimeValue.getDataType().isTime()) {
                // Times and timestamps go through DateTimeUtils.toInt96 and compare against the
                // INT96 binary column.
                LocalTime localTime = dateTimeValue.getTime().toLocalTime();
                return buildComparisonOperator(FilterApi.binaryColumn(columnName), DateTimeUtils.toInt96(localTime),
                    subType);
            } else {
                LocalDateTime localDateTime = dateTimeValue.getTimestamp().toLocalDateTime();
                return buildComparisonOperator(
                    FilterApi.binaryColumn(columnName), DateTimeUtils.toInt96(localDateTime),
                    subType);
            }
        }
    }

    /*
     *  Builds the java method form of the comparison.  Because this method is generic
     *  the value passed into the special relational operator (lt, let, ...) must be
     *  the same as the type of associated column (int and {@link FilterApi#intColumn(String)}.
     *  This seems to work fine with longs as well but Java will fail when they are mixed,
     *  (not sure why since I thought all primitves extend Object).  The Operators utilities
     *  check this anyways so we get a pretty good error message on why.
     */
    static <T extends Comparable<T>,
        C extends Operators.Column<T> & Operators.SupportsLtGt> FilterPredicate buildComparisonOperator(
            C column, T value, SQLComparison.SubType subType) {
        // An operator outside these six, such as LIKE or IS NULL, throws with no message.
        switch (subType) {
            case LESS:
                return FilterApi.lt(column, value);
            case LESSEQUAL:
                return FilterApi.ltEq(column, value);
            case EQUAL:
                return FilterApi.eq(column, value);
            case NOTEQUAL:
                return FilterApi.notEq(column, value);
            case GREATEREQUAL:
                return FilterApi.gtEq(column, value);
            case GREATER:
                return FilterApi.gt(column, value);
            default:
                throw new UnsupportedOperationException();
        }
    }
}
