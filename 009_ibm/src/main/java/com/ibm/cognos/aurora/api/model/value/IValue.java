package com.ibm.cognos.aurora.api.model.value;

import com.ibm.cognos.aurora.api.format.IValueFormat;
import com.ibm.cognos.aurora.api.model.datatype.IDataType;
import com.ibm.cognos.aurora.api.util.EncoderContext;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.dom4j.Element;

/**
 * A typed value of the aurora model, with a status (null, error) and an optional format that
 * gives its display text.
 */
public interface IValue extends Comparable<IValue>
{
    IDataType getType();

    ValueStatus getStatus();

    boolean isNull();

    /**
     * @return true when the value holds data (its status is OK).
     */
    boolean isOK();

    void setNull();

    /**
     * Marks the value as an error: it has no data.
     */
    void setError();

    /**
     * Marks the value as the result of a division by zero: it has no data.
     */
    void setDivByZero();

    /**
     * Takes the data and status of another value (converted to this value's type).
     */
    void assignFrom(IValue value);

    /**
     * Takes the data the text gives (as this value's type reads it); null makes the value null.
     */
    void assignFrom(String text);

    /**
     * @return the data as a plain Java object (String, Integer, BigDecimal, Date, ...), or null.
     */
    Object objectValue();

    /**
     * @return the data as text, "" for a null value.
     */
    String stringValue();

    /**
     * @return the data as a number (text is read as a decimal number).
     */
    Number numberValue();

    int intValue();

    long longValue();

    float floatValue();

    double doubleValue();

    /**
     * @return the data as a boolean: a number is true when not zero, text when it reads "true".
     */
    boolean booleanValue();

    /**
     * @return the point in time of a date, time or timestamp value.
     */
    java.util.Date dateValue();

    void setFormatter(IValueFormat formatter);

    /**
     * @return the text the format gives, or {@link #stringValue()} without one.
     */
    String getFormattedValue();

    void encodeBinary(DataOutput out, EncoderContext ctx) throws IOException;

    void decodeBinary(DataInput in, EncoderContext ctx) throws IOException;

    void encodeElement(Element elem, EncoderContext ctx);

    void decodeElement(Element elem, EncoderContext ctx);
}
