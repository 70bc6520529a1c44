package com.ibm.ba.flint.thrift.util;

import com.ibm.ba.flint.thrift.types.AnyValue;
import com.ibm.ba.flint.thrift.types.DateValue;
import com.ibm.ba.flint.thrift.types.DecimalValue;
import com.ibm.ba.flint.thrift.types.Row;
import com.ibm.ba.flint.thrift.types.TimestampValue;
import com.ibm.ba.flint.util.DecimalUtil;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

/**
 * Thrift conversion utilities.
 */
public class ThriftHelper {
    
    protected ThriftHelper() { }
    
    /**
     * Converts a Thrift {@link DateValue} to an SQL {@link Date}.
     * 
     * @param dateValue
     * @return
     */
    public static Date toSqlDate(DateValue dateValue) {
        if (null == dateValue) {
            return null;
        }
        
        // The stored fields are taken as calendar year, 1-based month and day; out-of-range values
        // make LocalDate.of throw.
        LocalDate localDate = LocalDate.of(dateValue.getYear(), dateValue.getMonth(), dateValue.getDay());
        return Date.valueOf(localDate);
    }
    
    /**
     * Converts an SQL {@link Date} to a Thrift {@link DateValue}.
     * 
     * @param date
     * @return
     */
    public static DateValue toDateValue(Date date) {
        if (null == date) {
            return null;
        }
        
        // The instant is read in the JVM default zone, matching how java.sql.Date stores local
        // midnight; a different default zone between peers can shift the day.
        LocalDate localDate = Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
        // Year, month and day are narrowed to short; years beyond the short range would wrap.
        return new DateValue((short)localDate.getYear(), (short)localDate.getMonthValue(), (short)localDate.getDayOfMonth());
    }
    
    /**
     * Converts a Thrift {@link TimestampValue} to an SQL {@link Timestamp}.
     * 
     * @param timestampValue
     * @return
     */
    public static java.sql.Timestamp toSqlTimestamp(TimestampValue timestampValue) {
        if (null == timestampValue) {
            return null;
        }
        
        // seconds and nanos are combined by ofEpochSecond, which normalizes a nanos value outside
        // 0..999999999.
        return java.sql.Timestamp.from(Instant.ofEpochSecond(timestampValue.seconds, timestampValue.nanos));
    }
    
    /**
     * Converts an SQL {@link Timestamp} to a Thrift {@link TimestampValue}.
     * 
     * @param ts
     * @return
     */
    public static TimestampValue toTimestampValue(java.sql.Timestamp ts) {
        if (null == ts) {
            return null;
        }
        
        Instant instant = ts.toInstant();
        // Nanos are always 0..999999999 here, with seconds carrying the sign for times before the
        // epoch.
        return new TimestampValue(instant.getEpochSecond(), instant.getNano());
    }
    
    /**
     * Converts an {@link BigDecimal} to a Thrift {@link DecimalValue}.
     * 
     * @param decimal
     * @return
     */
    public static DecimalValue toDecimalValue(BigDecimal decimal) {
        if (null == decimal) {
            return null;
        }
        
        // The unscaled value is sent as big-endian two's-complement bytes; 12.34 becomes scale 2
        // and the bytes of 1234.
        return new DecimalValue(decimal.scale(), ByteBuffer.wrap(decimal.unscaledValue().toByteArray()));
    }
    
    /**
     * Converts an {@link BigDecimal} to a Thrift {@link DecimalValue}, adjusting the scale and precision to fit.
     * 
     * @param decimal
     * @param precision the target precision
     * @param scale the target scale
     * @return
     */
    public static DecimalValue toDecimalValue(BigDecimal decimal, int precision, int scale) {
        if (null == decimal) {
            return null;
        }
        
        // The value is adjusted before conversion so the sent scale matches the target column
        // rather than the input.
        decimal = DecimalUtil.adjustDecimalForPrecisionAndScale(decimal, precision, scale);
        return toDecimalValue(decimal);
    }
    
    /**
     * Converts a Thrift {@link DecimalValue} to a {@link BigDecimal}.
     * 
     * @param decimal
     * @return
     */
    public static BigDecimal toBigDecimal(DecimalValue decimal) {
        if (null == decimal) {
            return null;
        }
                
        // Decodes the big-endian two's-complement bytes written by toDecimalValue, so the round
        // trip preserves scale and sign.
        BigInteger unscaled = new BigInteger(decimal.getUnscaledValue());
        return new BigDecimal(unscaled, decimal.getScale());
    }
    
    /**
     * Converts an arbitrary value to a Thrift {@link AnyValue}
     * 
     * @param o 
     * @return
     */
    public static AnyValue toAnyValue(Object o) {
        AnyValue any = null;
        
        // Null maps to a set nullValue flag, not a missing AnyValue, so each row slot always holds
        // a value.
        if (null == o) {
            // Null
            any = AnyValue.nullValue(true);
        } else if (o instanceof Number) {
            // Numeric types
            if (o instanceof Byte) {
                any = AnyValue.byteValue((byte)o);
            } else if (o instanceof Short) {
                any = AnyValue.shortValue((short)o);
            } else if (o instanceof Integer) {
                any = AnyValue.intValue((int)o);
            } else if (o instanceof Long) {
                any = AnyValue.longValue((long)o);
            } else if (o instanceof Float) {
                any = AnyValue.floatValue((float)o);
            } else if (o instanceof Double) {
                any = AnyValue.doubleValue((double)o);
            } else if (o instanceof BigDecimal) {
                any = AnyValue.decimalValue(toDecimalValue((BigDecimal)o));
            } else if (o instanceof BigInteger) {
                any = AnyValue.decimalValue(toDecimalValue(new BigDecimal((BigInteger)o)));
            } else {
                // Number subclasses not listed here default to a String.
                any = AnyValue.stringValue(o.toString());
            }
        } else if (o instanceof Date) { 
            // Date/time
            any = AnyValue.dateValue(toDateValue((Date)o));
        } else if (o instanceof java.sql.Timestamp) {
            any = AnyValue.timestampValue(toTimestampValue((java.sql.Timestamp)o));
        } else if (o instanceof Boolean) {
            any = AnyValue.booleanValue((boolean)o);
        } else if (o instanceof byte[]) {
            any = AnyValue.binaryValue((byte[])o);
        } else {
            // Default to a String
            any = AnyValue.stringValue(o.toString());
        }
                
        return any;
    }
    
    /**
     * Constructs a row from the given values. Values are converted to their corresponding 
     * Thrift AnyValue types as if {@link #toAnyValue(Object)} were called on each.
     * 
     * @param values
     * @return returns a new row
     */
    public static Row makeRow(Object... values) {
        // A null varargs array throws here; a single null argument arrives as a one-element array
        // holding null.
        List<AnyValue> anyValues = new ArrayList<AnyValue>(values.length);
        for (Object value : values) {
            anyValues.add(toAnyValue(value));
        }
        return new Row(anyValues);
    }
}
