package com.norbevia.xqe.data.providers.olap.xmla;

import com.norbevia.xqe.data.providers.olap.xmla.resultsets.ValueTypeEnum;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLAValue;
import com.norbevia.xqe.data.types.DecimalType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;

/**
 * A helper class to convert a {@link XMLAValue} to a {@link Value}.
 *
 */
public final class XMLAValueConverter {

    /**
     * Converts a {@link XMLAValue} to a {@link Value} using the data type of the
     * {@link XMLAValue}.
     *
     * @param xmlaValue the {@link XMLAValue} that should be converted to a {@link Value}
     * @return the created {@link Value} with the equivalent value as the provided
     *          {@link XMLAValue}
     */
    public static Value convert(XMLAValue xmlaValue) {

        return convert(xmlaValue, null);

    } // method convert(XMLAValue)

    /**
     * Converts a {@link XMLAValue} to a {@link Value} with the specified data type.
     *
     * Unlike {@link #convert(XMLAValue)}, the specified data type does not need to
     * match the data type of the {@link XMLAValue} object.
     *
     * This method performs the conversion using the following steps:
     * 1. Create a new {@link Value} matching the specified data type, or the data
     *    type of the {@link XMLAValue} if none (or an unknown one) was specified.
     * 2. Extract the value from the provided {@link XMLAValue} using the getter
     *    that matches that data type and put it into the created {@link Value}.
     *    For example, use {@link XMLAValue#getTime()} if the data type is
     *    {@link ValueTypeEnum#TIME_WITH_TZ}.
     * 3. Set the state of the created {@link Value} to match the state of the provided
     *    {@link XMLAValue} (preserving its ERROR and DIV_BY_ZERO states).
     *
     * @param xmlaValue the {@link XMLAValue} that should be converted to a {@link Value}
     * @param expectedDataType specify a data type that should be used for the returned
     *            {@link Value} object, may be null
     * @return the created {@link Value} with the equivalent value as the provided
     *          {@link XMLAValue}
     */
    public static Value convert(XMLAValue xmlaValue, IDataType expectedDataType) {

        // check if a data type was specified that differs from the one passed in
        // with the XMLAValue object
        ValueTypeEnum valueType = xmlaValue.getDataType();

        // Only a recognised expected type overrides the XMLA value's own type; a null or UNKNOWN
        // expected type keeps the type reported by the value.
        if (null != expectedDataType) {

            ValueTypeEnum expectedValueType = ValueTypeEnum.fromDataType(expectedDataType);
            if (expectedValueType != ValueTypeEnum.UNKNOWN) {

                valueType = expectedValueType;

            } // if

        } // if

        Value result;

        switch (valueType) {
            case STRING:

                result = DataValueFactory.createStringValue();

                if (xmlaValue.isNull()) {
                    result.setNull();
                } else {
                    result.set(xmlaValue.getString());
                }

                break;

            case FLOAT32:

                result = DataValueFactory.createFloatValue();

                if (xmlaValue.isNull()) {
                    result.setNull();
                } else {
                    result.set(xmlaValue.getFloat().floatValue());
                }

                break;

            case FLOAT64:

                result = DataValueFactory.createDoubleValue();

                if (xmlaValue.isNull()) {
                    result.setNull();
                } else {
                    result.set(xmlaValue.getDouble().doubleValue());
                }

                break;

            case INT16:

                result = DataValueFactory.createSmallintValue();

                if (xmlaValue.isNull()) {
                    result.setNull();
                } else {
                    result.set(xmlaValue.getShort().shortValue());
                }

                break;

            case INT32:

                result = DataValueFactory.createIntegerValue();

                if (xmlaValue.isNull()) {
                    result.setNull();
                } else {
                    result.set(xmlaValue.getInteger().intValue());
                }

                break;

            case INT64:

                result = DataValueFactory.createLongValue();

                if (xmlaValue.isNull()) {
                    result.setNull();
                } else {
                    result.set(xmlaValue.getLong().longValue());
                }

                break;

            case BIG_INTEGER:
            case BIG_DECIMAL:

                // A null decimal gets the default decimal type, since there is no BigDecimal to
                // take a precision and scale from.
                if (xmlaValue.isNull()) {
                    result = DataValueFactory.createDecimalValue();
                    result.setNull();
                } else {

                    int scale = xmlaValue.getBigDecimal().scale();
                    int precision = xmlaValue.getBigDecimal().precision();

                    // BigDecimal reports precision as the count of significant digits, which can
                    // be below the scale. For example, 0.005 has precision 1 and scale 3, so
                    // precision is raised to 3 to keep the DecimalType valid.
                    if (scale > precision) {
                        precision = scale;
                    }

                    DecimalType decType = new DecimalType(precision, scale);
                    result = DataValueFactory.createDecimalValue(decType);

                    result.set(xmlaValue.getBigDecimal());
                }

                break;

            case BOOLEAN:

                result = DataValueFactory.createBooleanValue();

                if (xmlaValue.isNull()) {
                    result.setNull();
                } else {
                    result.set(xmlaValue.getBoolean().booleanValue());
                }

                break;

            case DATE_WITH_TZ:

                // Date, time and datetime values are returned as the XMLA value already holds
                // them, so no null check is made here.
                result = xmlaValue.getDate();
                break;

            case TIME_WITH_TZ:

                result = xmlaValue.getTime();
                break;

            case DATETIME_WITH_TZ:

                result = xmlaValue.getDateTime();
                break;

            default:

                // return double value set to null by default
                if (xmlaValue.isNull() || xmlaValue.isError()) {
                    result = DataValueFactory.createDoubleValue();
                    result.setNull();
                } else {

                    // fall back to string if the data type is not (yet)
                    // supported
                    result = DataValueFactory.createStringValue();
                    result.set(xmlaValue.getString());

                } // if not null

        } // switch

        // check special states
        if (xmlaValue.isError()) {

            result.setState(ValueState.ERROR);

        } else if (xmlaValue.isFloatingPointType()) {

            // Infinity is reported as division by zero, while NaN is reported as a general error.
            // These checks apply only when the XMLA value itself is floating point, even if a
            // different expected type was requested.
            if (xmlaValue.isInfinity()) {

                result.setState(ValueState.DIV_BY_ZERO);

            } else if (xmlaValue.isNan()) {

                result.setState(ValueState.ERROR);

            } // if

        } // if

        return result;

    } // method convert(XMLAValue, IDataType)

    /**
     * Private constructor to prevent instantiation.
     */
    private XMLAValueConverter() {
        // nothing
    }

} // class XMLAValueConverter
