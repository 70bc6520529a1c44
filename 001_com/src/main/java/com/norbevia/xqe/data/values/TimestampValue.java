package com.norbevia.xqe.data.values;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntervalDayTimeType;
import com.norbevia.xqe.data.types.IntervalYearMonthType;
import com.norbevia.xqe.data.types.TimestampType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.runtree.XDataContext;
import com.soldavel.util.memory.MemorySizeInfo;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is a concrete implementation of <code>Value</code>
 * that represents a TIMESTAMP data type.
 */

public class TimestampValue extends DateTimeValue{

    static final long serialVersionUID = 1L;
    private static final int BITS_PER_LONG = 64;
    /**
     * Accepts a date with an optional time separated by a space or 'T', and a fraction of one to
     * nine digits. Strings that do not match are handed to the superclass parser rather than
     * rejected.
     */
    public static final Pattern PATTERN = Pattern
       .compile("[0-9]{1,4}+-[0-9]{1,2}+-[0-9]{1,2}+((\\s|T)[0-9]{1,2}+:[0-9]{1,2}+:[0-9]{1,2}+(\\.[0-9]{1,9}+)?)?");

    public static Pattern getPattern() {
        return PATTERN;
    }

    /**
     * Create a new <code>TimestampValue</code>.
     * @param aDataType the data type of the <code>TimestampValue</code>
     */
    TimestampValue(TimestampType aDataType) {
        super(aDataType);
    }//fn

    /**
     * A null reference and a null value both make this value null. Any DateTimeValue source is
     * copied by instant plus fraction, so its time zone is not carried over.
     */
    public void set(IValue v) {
        if (v == null || v.isNull()) {
            setNull();
        } else if (v instanceof DateTimeValue) {
	    DateTimeValue dValue = (DateTimeValue)v;
            if (dValue.isNull()) {
                setNull();
            } else {
		set(dValue.getMilliseconds());
		// Nanoseconds are applied after the milliseconds so the source's full fraction is what
		// remains.
		setNanoseconds(dValue.getNanoseconds());
                copyFormatIdFrom(dValue);
            }
        } else {
            super.set(v);
        }
    }//fn
       
    /**
     *@param  sValue timestamp literal in SQL format. <code>null</code> or an empty string sets the value to null.
     *@throws ValueConversionException if the argument is not a valid timestamp
     */
    public void set(String sValue)
        throws ValueConversionException {

	// A null or empty string yields a null value instead of a conversion error.
	if (sValue == null || sValue.compareTo("") == 0) {
	    setNull();
	} else {
	
	    Matcher m = PATTERN.matcher(sValue);
	    
	    if (m.matches()) {
		
		// After the 'T' becomes a space, the pattern guarantees one separator, so the split gives
		// only the date part or the date and time parts.
		sValue = sValue.replace('T', ' ');			
		String[] list = sValue.split(" ");
		String[] dateFields = list[0].split("-");
		setYear(Integer.parseInt(dateFields[0]));
		setMonth(Integer.parseInt(dateFields[1]));
		setDay(Integer.parseInt(dateFields[2]));
		
		if (list.length > 1) {
		    String[] timeFields = list[1].split(":");
		    setHour(Integer.parseInt(timeFields[0]));
		    setMinute(Integer.parseInt(timeFields[1]));
		    timeFields = timeFields[2].split("\\.");
		    setSecond(Integer.parseInt(timeFields[0]));
		    
		    if (timeFields.length > 1) {
			// The fraction is right-padded to nine digits, with the zeros entry chosen by the
			// count of missing digits. For example ".5" becomes 500000000 ns and ".123" becomes
			// 123000000 ns. The pattern caps the fraction at nine digits, so the index stays
			// between 0 and 8.
			StringBuffer tmpBuf = new StringBuffer(timeFields[1]);
			tmpBuf.append(ZEROS[9-timeFields[1].length()]);
			nanoseconds = Integer.parseInt(tmpBuf.toString());
		    } else {
			nanoseconds = 0;
		    }
		} else {
		    // A date-only literal means midnight with no fraction.
		    setHour(0);
		    setMinute(0);
		    setSecond(0);
		    nanoseconds = 0;
		}		
	    } else {
		// Forms outside the pattern are left to the superclass. Its failure is rethrown with
		// "timestamp" as the target type.
		try {
		    super.set(sValue);
		} catch (ValueConversionException e) {
		    throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, e, 
		     "string", sValue, "timestamp");
		}
	    }
	    // This is reached by both parse paths, so a successful parse always clears the null flag.
	    setNotNull();
	}
    }//fn

    /**
	 * Sets the <code>Timestamp</code> value to the specified Object, which can
	 * be a <code>DateTimeValue</code>, <code>Long</code>, <code>String</code>
	 * or <code>Timestamp</code>. Any other object is handed to the superclass.
	 * @param  pObject the object that represents a time
	 */
    public void set(Object pObject) {

        if(pObject == null) {
            setNull();
        } else if (pObject instanceof DateTimeValue) {
	    DateTimeValue dValue = (DateTimeValue)pObject;
            if (dValue.isNull()) {
                setNull();
            } else {
		set(dValue.getMilliseconds());
		setNanoseconds(dValue.getNanoseconds());
                copyFormatIdFrom(dValue);
            }
        } else if (pObject instanceof Long) {
            set(((Long)pObject).longValue());
        } else if (pObject instanceof String) {
            set((String)pObject);
	} else if (pObject instanceof Timestamp) {
	    set((Timestamp)pObject);
        } else {
            super.set(pObject);
        }
    }//fn

    /**
     * Returns a formatted timestamp string in ISO format.  
     */
    public String getString() {
        if (isNull()) return null;

	// Whole-second values omit the fraction. Otherwise all nine fraction digits are printed.
	if (getNanoseconds() > 0)
	    return getStringTimestampWithNanoseconds();
	else
	    return String.format("%1$04d-%2$02d-%3$02d %4$02d:%5$02d:%6$02d",
                                  getYear(), getMonth(), getDay(), 
                                  getHour(), getMinute(), getSecond());
    }//fn

    /**
     * Returns a formatted timestamp string in ISO format, with nanosecond precision.  
     */
    public String getStringWithNanoseconds() {
        return getStringTimestampWithNanoseconds();
    }//fn

    final String getStringTimestampWithNanoseconds() {
        if (isNull()) return null;

	return String.format("%1$4d-%2$02d-%3$02d %4$02d:%5$02d:%6$02d.%7$09d",
                                  getYear(), getMonth(), getDay(),
                                  getHour(), getMinute(), getSecond(),
                                  getNanoseconds());
    }
	
	public String getSQLLiteral(){
		if (isNull()) return null;
		return "TIMESTAMP '" + getString() + "'";
	}
	
	public String getV5Literal() {
		return getString();
	}//fn
	
	public String getJDBCLiteral(){
		if (isNull()) return null;
                // JDBC escape syntax, {ts '...'}, with the fraction cut by
                // truncateNanosecondPrecision.
                String timestamp = truncateNanosecondPrecision(getString());
		return "{ts '" + timestamp + "'}";
	}//fn

  /**
   * Returns a formatted timestamp literal based on the input format.
   */
  public String getFormattedLiteral(String formatSpec){
    if (isNull())
      return null;
    // formatSpec receives seven arguments in this order: year, month, day, hour, minute, second,
    // and then the fraction as a string.
    String lit = String.format(formatSpec, getYear(), getMonth(), getDay(), 
                                            getHour(),
                                            getMinute(),getSecond(),
                                            convertNanosToFractionalString(getNanoseconds())); 
    return lit;
  }
	
	public String toString() {
		return getString();
	}//fn
	
	/**
	 * A null timestamp stays null. Year-month intervals add years and then months. Day-time
	 * intervals add each unit down to nanoseconds. Any other value type is ignored.
	 */
	public void add(IValue pValue) {
        if (isNull())
            return;
		IDataType dataType = pValue.getDataType();				
		if (dataType instanceof IntervalYearMonthType) {
			IntervalYearMonthValue ymv = (IntervalYearMonthValue) pValue;
			addYears(ymv.getYear());
			addMonths(ymv.getMonth());
		}	
		else if (dataType instanceof IntervalDayTimeType) {
			IntervalDayTimeValue dtv = (IntervalDayTimeValue) pValue;
			addDays(dtv.getDay());
			addHours(dtv.getHour());
			addMinutes(dtv.getMinute());
			addSeconds(dtv.getSecond());
			addNanoSeconds(dtv.getNanoseconds());
		}	
	}//fn
	
	/**
	 * This mirrors add: null stays null, and values that are not intervals are ignored.
	 */
	public void subtract(IValue pValue) {
        if (isNull())
            return;
		IDataType dataType = pValue.getDataType();
		if (dataType instanceof IntervalYearMonthType) {
			IntervalYearMonthValue ymv = (IntervalYearMonthValue) pValue;
			subtractYears(ymv.getYear());		
			subtractMonths(ymv.getMonth());
		}	
		else if (dataType instanceof IntervalDayTimeType) {
			IntervalDayTimeValue dtv = (IntervalDayTimeValue) pValue;
			subtractDays(dtv.getDay());
			subtractHours(dtv.getHour());
			subtractMinutes(dtv.getMinute());
			subtractSeconds(dtv.getSecond());
			subtractNanoSeconds(dtv.getNanoseconds());
		}	
	} //fn	
	
	/**
	* Determines if the object specified by the argument is equal to this
	* <code>TimestampValue</code>.
	* @param o object to compare to this <code>Value</code>
	* @return <code>true</code> only if the object is a <code>DateTimeValue</code>
	* that compares equal to this value
	*/
    public boolean equals(Object o) {
        // Any DateTimeValue can compare equal, so equality is decided by compareTo across
        // subclasses.
        if (!(o instanceof DateTimeValue))
            return false;

	return (compareTo(o) == 0);
    }//fn

    /**
     * Return the hash code.
     */
    public int hashCode() {

        int retval;
        if (isNull()) {
            retval = Integer.MIN_VALUE;
        } else {
	    // Whole milliseconds held in the nanosecond field are folded into the instant before
	    // hashing.
	    long l = getMilliseconds() + nanoseconds/1000000;
	    retval = (int) (l^(l>>>(BITS_PER_LONG/2)));
        }
        return retval;
    }//fn    

	/**
	* Return a copy of this <code>TimestampValue</code>.
	*/
	public Object copy() {
		// Copying through set also keeps the format id.
		TimestampValue v = new TimestampValue((TimestampType)dataType);
		v.set(this);
		return v;
	}//fn	
	
    /**
     * Copies the given value's state into this one.
     */
    public void copyFrom(IValue iValue) {
        Value pValue = (Value)iValue;
        if (pValue.isNull()) {
            setNull();
            return;
        } else if (pValue instanceof DateTimeValue) {
	    DateTimeValue dValue = (DateTimeValue)pValue;
	    // The source's fields are read through a zoned temporary, and its wall-clock fields are
	    // then set one by one. This keeps the displayed date and time rather than the instant.
	    TimestampWithTZValue temp = DataValueFactory.createTimestampWithTZValue();
	    temp.copyFrom(dValue);
	    setYear(temp.getYear());
	    setMonth(temp.getMonth());
	    setDay(temp.getDay());
	    setHour(temp.getHour());
	    setMinute(temp.getMinute());
	    setSecond(temp.getSecond());
	    setNanoseconds(temp.getNanoseconds());
	    setNotNull();
	} else {
	    set(pValue.getString());
	} 
	// The format id is copied only on the non-null paths, because the null branch has already
	// returned.
	copyFormatIdFrom(pValue);
    }//fn

    /**
     * Copies the given value's state into this one.
     */
    public void copyFrom(XDataContext context, IValue iValue) {
        Value pValue = (Value)iValue;
        if (pValue.isNull()) {
            setNull();
            return;
        } else if (pValue instanceof TimeValue) {
	    TimeValue dValue = (TimeValue)pValue;
	    TimestampWithTZValue temp = DataValueFactory.createTimestampWithTZValue();
	    temp.copyFrom(context, dValue);
	    setYear(temp.getYear());
	    setMonth(temp.getMonth());
	    setDay(temp.getDay());
	    setHour(temp.getHour());
	    setMinute(temp.getMinute());
	    setSecond(temp.getSecond());
	    setNanoseconds(temp.getNanoseconds());
	    setNotNull();
	} else {
	    // With a context, only TimeValue sources are supported.
	    throw new UnsupportedOperationException();
	} 
	copyFormatIdFrom(pValue);
    }//fn

    public void decode(XDataContext context, DataInput iStream) throws IOException {
	super.decode(context, iStream);
	if (!isNull()) {
	    set(iStream.readLong());
	    setNanoseconds(iStream.readInt());
	}
    }//fn

    public void encode(XDataContext context, DataOutput oStream) throws IOException {
	super.encode(context, oStream);
	if (!isNull()) {
	    oStream.writeLong(value.getTimeInMillis());
	    oStream.writeInt(nanoseconds);
	}
    }//fn

    public static int getEncodedSize() {
	// The base value size plus 8 bytes for the milliseconds and 4 bytes for the nanoseconds.
	return Value.getEncodedSize() + (Long.SIZE/8) + (Integer.SIZE/8);
    }//fn

    public int sizeOf() {
        return MemorySizeInfo.getMemorySize("Size.TimestampValue");
    }//fn

}//class
