/*
 * Holds an SQL day-time interval as a sign of +1 or -1 plus five non-negative int slots inherited
 * from IntervalValue (day, hour, minute, second, nanoseconds), and the type's qualifier decides
 * which slots carry meaning. Values arrive through the set overloads (separate fields, another
 * value, an SQL-style or XSD duration string, a plain integer) or through decode. Those paths
 * mostly finish in normalize, which folds every slot into the layout the qualifier allows.
 * Arithmetic flattens the magnitude to seconds or milliseconds, rebuilds the slots and normalizes
 * again. The text forms (plain, XSD, SQL literal, caller-formatted) and the binary encode/decode
 * pair read the same slots, so they depend on those slots being normalized first.
 */
package com.norbevia.xqe.data.values;

import com.norbevia.xqe.ast.sql.SQLFunction;
import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.DecimalType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntervalDayTimeType;
import com.norbevia.xqe.data.types.IntervalQualifier;
import com.norbevia.xqe.data.types.TimeType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.MathUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents an SQL interval value whose qualifier lies in the day to second range
 * (day, hour, minute, second and fractional seconds).
 */
public class IntervalDayTimeValue extends IntervalValue
{
    static final long        serialVersionUID                        = 1L;
    /** SQL Separators */
    private static final String HYPHEN = "-";
    private static final String COLON = ":";
    /**
     * Slot count handed to the superclass. The index constants below run from the largest unit to
     * the smallest, so set(String) can write parsed numbers into consecutive slots starting at the
     * qualifier's leading field.
     */
    private static final int N_FIELDS = 5;
    private static final int DAY=0;
    private static final int HOUR = 1;
    private static final int MINUTE = 2;
    private static final int SECOND = 3;
    private static final int NANOSECONDS = 4;
    private static final int INTEGER_TEN = 10;
    /**
     * Optional sign, an unbounded day count, whitespace, then hours, minutes and seconds of one or
     * two digits each, with up to nine fraction digits; for example "-3 04:05:06.5". matches() is
     * used, so the whole string must fit.
     */
    private static Pattern dayToSecondPattern = Pattern.compile("(-|\\+)?([0-9]+\\s([0-9]{1,2}+:[0-9]{1,2}+:[0-9]{1,2}+(\\.[0-9]{1,9}+)?))");    
    private static Pattern dayToMinutePattern = Pattern.compile("(-|\\+)?([0-9]+\\s([0-9]{1,2}+:[0-9]{1,2}+))");
    /**
     * Days and hours only, for example "3 04"; the hour part allows two digits, so out-of-range
     * hours are left for validate to reject.
     */
    private static Pattern dayToHourPattern = Pattern.compile("(-|\\+)?([0-9]+\\s([0-9]{1,2}+))");
    /**
     * The leading hour count has no digit limit, so "30:00:00" parses; minutes and seconds take
     * one or two digits.
     */
    private static Pattern hourToSecondPattern = Pattern.compile("(-|\\+)?([0-9]+:[0-9]{1,2}+:[0-9]{1,2}+(\\.[0-9]{1,9}+)?)");
    private static Pattern hourToMinutePattern = Pattern.compile("(-|\\+)?([0-9]+:[0-9]{1,2}+)");
    private static Pattern minuteToSecondPattern = Pattern.compile("(-|\\+)?([0-9]+:[0-9]{1,2}+(\\.[0-9]{1,9}+)?)");
    /**
     * Shared by the single-field DAY, HOUR and MINUTE qualifiers: a signed whole number with no
     * fraction.
     */
    private static Pattern dateTimeFieldPattern = Pattern.compile("(-|\\+)?([0-9]+)");
    /**
     * Used only by INTERVAL_SECOND: a whole second count with an optional fraction of up to nine
     * digits, for example "90.25".
     */
    private static Pattern secondPattern = Pattern.compile("(-|\\+)?([0-9]+(\\.[0-9]{1,9}+)?)");
    
    /**
     * XSD duration forms: "P" with days and an optional time part, or "PT" starting at hours,
     * minutes or seconds. The leading unit has unbounded digits and later units one or two, so
     * "P1DT2H3M4.5S" and "-PT90M" both match.
     */
    private static Pattern xsdPattern = Pattern.compile("(-|\\+)?(P[0-9]+D(T[0-9]{1,2}+H([0-9]{1,2}+M([0-9]{1,2}+(\\.[0-9]{1,9}+)?S)?)?)?|PT[0-9]+H([0-9]{1,2}+M([0-9]{1,2}+(\\.[0-9]{1,9}+)?S)?)?|PT[0-9]+M([0-9]{1,2}+(\\.[0-9]{1,9}+)?S)?|PT[0-9]+(\\.[0-9]{1,9}+)?S)");
    private static final String DURATION_INDICATOR = "P";
    public static final int    DAYS_PER_WEEK    = 7;
    /**
     * Upper bounds that validate applies only to non-leading fields; the leading field of a
     * qualifier has no bound here.
     */
    private static final int MAX_HOUR_VALUE = 23;
    private static final int MAX_MINUTE_VALUE = 59;
    private static final int MAX_SECOND_VALUE = 59;
    /**
     * Extra bytes beyond the base encoding in the largest layout, INTERVAL_DAY_TO_SECOND:
     * qualifier byte (1) + day int (4) + three byte fields (3) + nanosecond int (4) = 12.
     */
    private static final byte MAX_ENCODED_SIZE = 12;

    /**
     * Package-private, so this class and its package create instances; the superclass receives the
     * type and the five-slot count.
     */
    IntervalDayTimeValue(IntervalDayTimeType aDataType)
    {
        super(aDataType, N_FIELDS);
    }

    /**
     * Assumes the value was built with an IntervalDayTimeType; any other type fails with a
     * ClassCastException here.
     */
    private IntervalDayTimeType getDayTimeType() 
    {
        return (IntervalDayTimeType) this.getDataType();
	}

	/**
     * Sets the value from its individual fields and normalizes it.
     * @param isNegative has a sign of negative
     * @param days the days
     * @param hours the hours
     * @param minutes the minutes
     * @param seconds the seconds
     * @param nanos the fractional seconds in nanoseconds
     */
    public void set(boolean isNegative, int days, int hours, int minutes, int seconds,
                    int nanos )
    {
        // The sign is carried separately in isNegative, so each field must be a magnitude; a
        // negative field is refused before any state changes.
        if (days < 0)
        {
            throw new IllegalArgumentException("days < 0");
        }
        if (hours < 0)
        {
            throw new IllegalArgumentException("hours < 0");
        }
        if (minutes < 0)
        {
            throw new IllegalArgumentException("minutes < 0");
        }
        if (seconds < 0)
        {
            throw new IllegalArgumentException("seconds < 0");
        }
        if (nanos < 0)
        {
            throw new IllegalArgumentException("nanos < 0");
        }
        // Stored as exactly -1 or 1, because arithmetic and compareTo multiply by it directly.
        this.sign = (isNegative) ? -1 :1;
        this.fields[DAY] = days;
        this.fields[HOUR] = hours;
        this.fields[MINUTE] = minutes;
        this.fields[SECOND] = seconds;
        this.fields[NANOSECONDS] = nanos;
        // Folds the raw fields into the qualifier's layout; for INTERVAL_DAY_TO_SECOND, set(false,
        // 0, 25, 0, 0, 0) ends as 1 day 1 hour.
        normalize();
        // Comes after normalize, so an overflow exception there leaves the null flag as it was,
        // although the slots have already been overwritten.
        setNotNull();
    }

	@Override
	public void set(IValue v)
	{
		// A Java null reference and an SQL null value both make this value SQL null.
		if ((v == null) || (v.isNull())){
			setNull();
		}
		else {
			// Text and numeric values are parsed through their string form by set(String), which
			// sets the not-null flag itself when parsing succeeds; any other value type must be an
			// IntervalDayTimeValue or the cast below throws.
			if ((v instanceof TextValue) || (v instanceof NumericValue)) {
				set(((Value)v).getString());
			}  else {
				IntervalDayTimeValue value = (IntervalDayTimeValue) v;
				// Copies sign and slots as stored, then normalize re-expresses them for this
				// value's qualifier, which may differ from the source's: HOUR_TO_MINUTE 30:00
				// copied into DAY_TO_HOUR becomes 1 day 6 hours.
				this.sign = value.getSign();
				this.fields[DAY] = value.getDay();
				this.fields[HOUR]= value.getHour();
				this.fields[MINUTE]= value.getMinute();
				this.fields[SECOND]= value.getSecond();
				this.fields[NANOSECONDS]= value.getNanoseconds();
				normalize();	
			}
			copyFormatIdFrom(v);
			// Only the interval branch needs the not-null flag here, since the string branch has
			// already set it or thrown.
			if (!((v instanceof TextValue) || (v instanceof NumericValue))) {
				setNotNull();
			}
		}
	
	}

	@Override
	public void copyFrom(IValue value) {
		set(value);
		copyFormatIdFrom(value);
	}
	
    /* (non-Javadoc)
     * @see com.norbevia.xqe.data.values.IConvertableValue#set(java.lang.String)
     */
    public void set(String sValue) throws ValueConversionException
    {
        // A null or zero-length string gives SQL null rather than an error.
        if ((sValue == null) || (sValue.compareTo("") == 0))
        {
            setNull();
        }
        else
        {
        	Matcher m = null;

        	// Each qualifier has its own pattern that admits only the fields it carries, so a
        	// string written for one qualifier is not accepted by another.
        	IntervalQualifier qualifier = this.getDayTimeType().getQualifier();
			switch (qualifier) {
			case INTERVAL_DAY_TO_SECOND:
				m = dayToSecondPattern.matcher(sValue);
				break;
			case INTERVAL_DAY_TO_MINUTE:
				m = dayToMinutePattern.matcher(sValue);
				break;
			case INTERVAL_DAY_TO_HOUR:
				m = dayToHourPattern.matcher(sValue);
				break;
			case INTERVAL_HOUR_TO_SECOND:
				m = hourToSecondPattern.matcher(sValue);
				break;
			case INTERVAL_HOUR_TO_MINUTE:
				m = hourToMinutePattern.matcher(sValue);
				break;
			case INTERVAL_MINUTE_TO_SECOND:
				m = minuteToSecondPattern.matcher(sValue);
				break;
			case INTERVAL_DAY:
			case INTERVAL_HOUR:
			case INTERVAL_MINUTE:
				m = dateTimeFieldPattern.matcher(sValue);
				break;
			case INTERVAL_SECOND:
				m = secondPattern.matcher(sValue);
				break;
			default:
				break;
			} 

			// A string that fits the SQL form is parsed here; anything else falls to the XSD path
			// below, which throws if that form does not fit either.
			if (m.matches()) {
				// A leading plus is removed so Integer.parseInt sees a plain number; a leading
				// hyphen is kept and parses as a negative first value, handled by the sign step
				// below.
				if (sValue.startsWith("+")) {
		        	sValue = sValue.substring(1);
		        }
		        // Splitting on one space yields two parts only when a day count precedes the time
		        // part.
		        String[] list = sValue.split(" ");
		        // values is filled left to right from the qualifier's leading field, and nFields
		        // counts how many numbers were parsed.
		        int[] values = new int[N_FIELDS]; 
		        int nFields = 0;
		        if (list.length == 2) {
		        	values[nFields++] = Integer.parseInt(list[0]);
		        	list = list[1].split(":");
		        } else {
		        	list = list[0].split(":");
		        }
		        
		        // Every colon part except the last is a whole number; only the last can carry a
		        // fraction.
		        for (int i = 0; i < list.length - 1; i++) {
		        	values[nFields++] = Integer.parseInt(list[i]);
		        }
		        
		        // The last part is split at the dot: "1:02:03.5" gives values 1, 2, 3 and fraction
		        // text "5", which DateTimeValue.extractNanoseconds turns into the nanosecond slot.
		        list = list[list.length-1].split("\\.");
		        values[nFields++] = Integer.parseInt(list[0]);

		        if (list.length > 1) {
		        	this.fields[NANOSECONDS] = DateTimeValue.extractNanoseconds(list[1]);
		        } else {
		        	// Cleared explicitly because the slot may still hold a fraction from an
		        	// earlier value.
		        	this.fields[NANOSECONDS] = 0;
		        }
		        
		        // Index 0 holds the first parsed number whatever the qualifier, not necessarily
		        // days. For "-1:30" under HOUR_TO_MINUTE, values starts as -1, 30; the sign
		        // becomes -1 and the first value becomes 1.
		        if (sValue.startsWith(HYPHEN) || values[DAY] < 0) {
		        	this.sign = -1;
		        	values[DAY] = -values[DAY]; 
		        } else {
		        	this.sign = 1;
		        }

				
		       // Parsed values go into consecutive slots starting at the qualifier's leading
		       // field; HOUR_TO_SECOND writes hour, minute and second. normalize is not called on
		       // this path, so validate sees the values exactly as parsed.
		       switch (this.getDayTimeType().getQualifier()) {
		       	case INTERVAL_DAY :
		       	case INTERVAL_DAY_TO_HOUR :
		       	case INTERVAL_DAY_TO_MINUTE:
		       	case INTERVAL_DAY_TO_SECOND:
					for (int i =0; i < nFields; i++ ) {
						this.fields[DAY + i] = values[i];
					}
					break;
		       	case INTERVAL_HOUR:
				case INTERVAL_HOUR_TO_MINUTE: 
				case INTERVAL_HOUR_TO_SECOND:
					for (int i =0; i < nFields; i++ ) {
						this.fields[HOUR + i] = values[i];
					}
					break;
		       	case INTERVAL_MINUTE:
				case INTERVAL_MINUTE_TO_SECOND:
					
					for (int i =0; i < nFields; i++ ) {
						this.fields[MINUTE + i] = values[i];
					}
					break;
		       	case INTERVAL_SECOND:
		       		// Only the whole seconds are parsed as a value; the fraction is already in the
		       		// nanosecond slot.
		       		this.fields[SECOND] = values[0];
					break;

		       
		       	default:
		       		break;
		       }
				// Reached only after a full match, so a failed parse never marks the value as not
				// null.
				setNotNull();
				
			} else {
				setXSDLiteral(sValue);
			}
			// Runs after both parse paths. "1 25:00" under DAY_TO_MINUTE passes the pattern but
			// fails here, because 25 exceeds 23. On the XSD path normalize has already folded the
			// fields, so they are within range.
			validate(sValue);
		}
    }
    
    /**
     * Sets the value from an XSD duration literal such as "P1DT2H3M4.5S".
     */
    public void setXSDLiteral(String sValue) 
    {
        if ((sValue == null) || (sValue.compareTo("") == 0))
        {
            setNull();
        }
        else
        {
            // Positive unless a hyphen appears, which the pattern allows only before "P".
            this.sign = 1;
        	
            Matcher m = xsdPattern.matcher(sValue);
			// The slots are cleared only after the match succeeds, so a rejected string leaves the
			// previous value intact.
			if(m.matches()) {
				int result = 0;
				// Units missing from the literal must read as zero, so all slots are cleared
				// before the scan.
				Arrays.fill(this.fields, 0);
				// Digits build up in result until a unit letter stores it in its slot and resets
				// it. 'P', 'T' and '+' match no case and leave result alone. For "P1DT2H3M" the
				// scan stores day 1, hour 2, minute 3.
				for(int i=0;i < sValue.length(); i++)
				{
			  		char ch = sValue.charAt(i);
			  		if (Character.isDigit(ch)) {
			  			result *= 10;
			  			result += Character.digit(ch, 10);
			  		} else {
				  		switch (ch) 
				  		{
				  		case 'D':
				  			this.fields[DAY] = result;
				  			result = 0;
				  			break;
				  		case 'H':
				  			this.fields[HOUR] = result;
				  			result = 0;
				  			break;
				  		case 'M':
				  			this.fields[MINUTE] = result;
				  			result = 0;
				  			break;
				  		case 'S':
				  			this.fields[SECOND] = result;
				  			result = 0;
				  			break;
				  		// A dot can occur only in the seconds part, so the whole seconds go to the
				  		// slot and the digits between the dot and 'S' become nanoseconds. The
				  		// method returns at once because the rest of the string is only that
				  		// fraction and the 'S'; for "PT4.25S", seconds 4 and fraction "25".
				  		case '.':
				  			// Deal with the remaining portion of the string
		  					this.fields[SECOND] = result;
		  					int end = sValue.indexOf('S');
				  			String ns = sValue.substring(i+1, end);
				  			this.fields[NANOSECONDS] = DateTimeValue.extractNanoseconds(ns);
				  			normalize();
				  			setNotNull();
				  			return;
				  		case '-':
				  			this.sign = -1;
				  			result = 0;
				  			break;
				  		} // End of case
			  		}
				} // End of for
			} else {
				// Reached when the string fits neither the SQL patterns nor the XSD pattern.
				throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "string", sValue, this.dataType.toString());
			}
			// Folds the literal into the qualifier's layout: "PT90M" read into HOUR_TO_MINUTE
			// becomes 1 hour 30 minutes.
			normalize();
			setNotNull();
        }
    }
    
	/**
	 * Accepted only for single-field qualifiers. The magnitude goes into that one field and the
	 * sign into sign, so -5 under INTERVAL_HOUR is stored as hour 5 with sign -1. Other slots are
	 * not touched and normalize is not called.
	 */
	public void setInteger(int value) 
	{
    	int val = value;
    	if (value < 0) {
    		this.sign = -1;
    		val = -value;
    	} else {
    		this.sign = 1;
    	}
		IntervalDayTimeType type = (IntervalDayTimeType) this.getDataType();
		switch (type.getQualifier()) 
		{
		case INTERVAL_DAY: this.fields[DAY] = val;break;
		case INTERVAL_HOUR: this.fields[HOUR] = val;break;
		case INTERVAL_MINUTE: this.fields[MINUTE] = val;break;
		case INTERVAL_SECOND: this.fields[SECOND] = val;break;
		default:
			throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "integer", Integer.toString(value), "interval day to time");		
		 }
		setNotNull();
	}

	/**
	 * These getters return the unsigned slot contents; the sign has to be read separately through
	 * getSign.
	 */
	public int getDay()
    {
        return this.fields[DAY];
    }

    public int getHour()
    {
        return this.fields[HOUR];
    }

    public int getMinute()
    {
        return this.fields[MINUTE];
    }
    
    public int getSecond()
    {
        return this.fields[SECOND];
    }
    
    public int getNanoseconds()
    {
        return this.fields[NANOSECONDS];
    }
    
    @Override
    public String getString()
    {
        // SQL null has no text form, so callers get a Java null.
        if (isNull()) {
            return null;
        }
        
        String literal = null;
        String nanoSecond;
        StringBuilder b = new StringBuilder(); 
        // The fraction text is built once and reused by each form that shows seconds; the builder
        // is then cleared for the signed literal.
        b.append(DateTimeValue.convertNanosToFractionalString(this.fields[NANOSECONDS]));
        nanoSecond = b.toString();
        b.setLength(0);
        
        // The sign appears once, in front of the whole literal, because the slots themselves hold
        // magnitudes.
        if (this.sign < 0 )
        {
            b.append(HYPHEN);
        }
        
        IntervalDayTimeType type = (IntervalDayTimeType) this.getDataType();
        
        // The leading field is printed without padding and later fields with two digits. A
        // DAY_TO_SECOND value of 3 days 4 h 5 m 6 s gives "3 04:05:06", which the matching
        // set(String) pattern reads back.
        switch (type.getQualifier()) 
        {
        case INTERVAL_DAY_TO_SECOND:
        	// No overlap of fields, so we print out all values in date-time format
            literal = String.format("%1$d %2$02d:%3$02d:%4$02d%5$s", this.fields[DAY], this.fields[HOUR], 
            this.fields[MINUTE], this.fields[SECOND], nanoSecond);
       	  break;
        case INTERVAL_DAY_TO_MINUTE:
        	// No overlap of fields, so we print out all values in date-time format
            literal = String.format("%1$d %2$02d:%3$02d", this.fields[DAY], this.fields[HOUR], this.fields[MINUTE]);
    	  break;
        case INTERVAL_DAY_TO_HOUR:
          	// No overlap of fields, so we print out all values in date-time format
            literal = String.format("%1$d %2$02d", this.fields[DAY], this.fields[HOUR]);
      	  break;
        case INTERVAL_HOUR_TO_SECOND:
        	// No overlap of fields, so we print out all values in date-time format
            literal = String.format("%1$d:%2$02d:%3$02d%4$s", this.fields[HOUR], this.fields[MINUTE], this.fields[SECOND], nanoSecond);
        break;
        case INTERVAL_HOUR_TO_MINUTE:
        	// No overlap of fields, so we print out all values in date-time format
            literal = String.format("%1$d:%2$02d", this.fields[HOUR], this.fields[MINUTE]);
        break;
        case INTERVAL_MINUTE_TO_SECOND:
            literal = String.format("%1$d:%2$02d%3$s", this.fields[MINUTE], this.fields[SECOND], nanoSecond);
            break;
        // Single-field qualifiers other than seconds print a bare number, the form
        // dateTimeFieldPattern reads.
        case INTERVAL_DAY:
            literal = Integer.toString(this.fields[DAY]);
            break;
        case INTERVAL_HOUR:
            literal = Integer.toString(this.fields[HOUR]);
            break;
        case INTERVAL_MINUTE:
            literal = Integer.toString(this.fields[MINUTE]);
            break;
        case INTERVAL_SECOND:
            // Whole seconds followed by the fraction text, the form secondPattern reads.
            literal = String.format("%1$d%2$s", this.fields[SECOND], nanoSecond);
            break;
        default:
            break;
        }
        
        b.append(literal);
        return b.toString();
    }
 
    @Override
	public int getInteger(int precision, int scale) 
	{
    	// Only single-field qualifiers have a single number to return; multi-field ones throw.
    	int val = 0;
		IntervalDayTimeType type = (IntervalDayTimeType) this.getDataType();
		switch (type.getQualifier()) 
		{
		case INTERVAL_DAY: val = this.fields[DAY];break;
		case INTERVAL_HOUR: val = this.fields[HOUR];break;
		case INTERVAL_MINUTE: val = this.fields[MINUTE];break;
		case INTERVAL_SECOND: val = this.fields[SECOND];break;
		default:
			throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "interval day to time", getString(), "integer");		
		 }
		 // The signed field value is scaled by MathUtil.pow10(scale) and cast to int.
		 val *= sign;
		return (int)(val * MathUtil.pow10(scale));		
	}
    
	@Override
	public BigDecimal getBigDecimal(int precision, int scale) 
	{
		IntervalDayTimeType type = (IntervalDayTimeType) this.getDataType();
		switch (type.getQualifier()) 
		{
			case INTERVAL_DAY:
			case INTERVAL_HOUR:
			case INTERVAL_MINUTE:
			case INTERVAL_SECOND:
				// The signed text, such as "-5" or "6.5" for seconds, is parsed by a DecimalValue
				// of the requested precision and scale, so the fraction of seconds is kept.
				String s = this.getString();
				DecimalType decType = DataTypeFactory.getDecimalType(precision, scale);
				DecimalValue decValue = (DecimalValue) decType.createValue();
				decValue.set(s);
		        return decValue.getBigDecimal();
			default:
				throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "interval day to time", getString(), "decimal");		
		}
	}
 
    @Override
    public String getXSDLiteral()
    {
    	IntervalDayTimeType type = (IntervalDayTimeType) this.getDataType();
        // A null value has no XSD form and returns a Java null.
        if (isNull()) {
            return null;
        }
        String seconds;
        StringBuilder b = new StringBuilder();
        // Seconds are written without padding here, unlike the SQL literal, followed by the
        // fraction text.
        b.append(this.fields[SECOND]);
        b.append(DateTimeValue.convertNanosToFractionalString(this.fields[NANOSECONDS]));

        seconds = b.toString();
        
        String literal = null;
        b.setLength(0);
        // The hyphen goes before "P", which is the only place xsdPattern and setXSDLiteral accept
        // a sign.
        if (this.sign < 0) {
        	b.append(HYPHEN);    		
        }
      	b.append(DURATION_INDICATOR);
        switch (type.getQualifier()) 
        {
            // Day-bearing forms put days before "T" and time units after it; 1 day 2 h 3 m 4 s
            // gives "P1DT2H3M4S", which setXSDLiteral reads back.
            case INTERVAL_DAY_TO_SECOND:
            	// No overlap of fields, so we print out all values in date-time format
                literal = String.format("%1$dDT%2$dH%3$dM%4$sS", this.getDay(), this.getHour(), this.getMinute(), seconds);
           	  break;
            case INTERVAL_DAY_TO_MINUTE:
            	// No overlap of fields, so we print out all values in date-time format
                literal = String.format("%1$dDT%2$dH%3$dM", this.getDay(), this.getHour(), this.getMinute());
        	  break;
            case INTERVAL_DAY_TO_HOUR:
            	// No overlap of fields, so we print out all values in date-time format
                literal = String.format("%1$dDT%2$dH", this.getDay(), this.getHour());
         	  break;
            // Forms without days start their time part directly with "T", giving "PT..." after the
            // prefix.
            case INTERVAL_HOUR_TO_SECOND:
            	// No overlap of fields, so we print out all values in date-time format
                literal = String.format("T%1$dH%2$dM%3$sS", this.getHour(), this.getMinute(), seconds);
            break;
            case INTERVAL_HOUR_TO_MINUTE:
            	// No overlap of fields, so we print out all values in date-time format
                literal = String.format("T%1$dH%2$dM", this.getHour(), this.getMinute());
            break;
            case INTERVAL_MINUTE_TO_SECOND:
                literal = String.format("T%1$dM%2$sS", this.getMinute(), seconds);
                break;
            case INTERVAL_DAY:
                literal = String.format("%1$dD", this.getDay());
                break;
            case INTERVAL_HOUR:
                literal = String.format("T%1$dH", this.getHour());
                break;
            case INTERVAL_MINUTE:
                literal = String.format("T%1$dM", this.getMinute());
                break;
            case INTERVAL_SECOND:
                literal = String.format("T%1$sS", seconds);
                break;
            default:
                break;
        }
        
        b.append(literal);
        return b.toString();
    }

	@Override
    public String getSQLLiteral()
    {
    	IntervalDayTimeType type = (IntervalDayTimeType) this.getDataType();
        if (isNull()) {
            return null;
        }
        String seconds;
        StringBuilder b = new StringBuilder();
        // In the SQL literal the seconds are zero-padded to two digits and then followed by the
        // fraction text.
        b.append(String.format("%1$02d", this.fields[SECOND]));
        b.append(DateTimeValue.convertNanosToFractionalString(this.fields[NANOSECONDS]));

        seconds = b.toString();
        
        String literal = null;
        b.setLength(0);
        b.append("INTERVAL ");
        
        // The hyphen follows the INTERVAL keyword and comes before the quoted value.
        if (this.sign < 0) {
        	b.append(HYPHEN);    		
        }
        String leadingPrecision;
        // The precision text is null when the type does not declare one; the bracketed "@n[...]"
        // parts of each format are handled by SQLFunction.format together with these arguments.
        if (type.hasLeadingPrecision()) {
        	leadingPrecision = Integer.toString(type.getLeadingPrecision());
        } else {
        	leadingPrecision = null;
        }
        String fractionalPrecision;
        if (type.hasFractionalPrecision()) {
        	fractionalPrecision = Integer.toString(type.getFractionalSecondsPrecision());
        } else {
        	fractionalPrecision = null;
        }
        switch (type.getQualifier()) 
        {
            // Each case quotes the field values in the same text shape that getString produces and
            // follows them with the qualifier keywords.
            case INTERVAL_DAY_TO_SECOND:
            	// No overlap of fields, so we print out all values in date-time format
               literal = SQLFunction.format("'%1$d %2$02d:%3$02d:%4$s' DAY@5[(%5$s)] TO SECOND@6[(%6$s)]", 
                                             new Object[] {getDay(),getHour(),getMinute(),seconds,leadingPrecision,fractionalPrecision});
          	  break;
            case INTERVAL_DAY_TO_MINUTE:
            	// No overlap of fields, so we print out all values in date-time format
                literal = SQLFunction.format("'%1$d %2$02d:%3$02d' DAY@4[(%4$s)] TO MINUTE", new Object[] {getDay(), getHour(), getMinute(), leadingPrecision});
        	  break;
            case INTERVAL_DAY_TO_HOUR:
            	// No overlap of fields, so we print out all values in date-time format
                literal = SQLFunction.format("'%1$d %2$02d' DAY@3[(%3$s)] TO HOUR", new Object[] {getDay(), getHour(), leadingPrecision});
         	  break;
            case INTERVAL_HOUR_TO_SECOND:
            	// No overlap of fields, so we print out all values in date-time format
                literal = SQLFunction.format("'%1$d:%2$02d:%3$s' HOUR@4[(%4$s)] TO SECOND@5[(%5$s)]", new Object[] {getHour(), getMinute(), seconds,leadingPrecision,fractionalPrecision});
            break;
            case INTERVAL_HOUR_TO_MINUTE:
            	// No overlap of fields, so we print out all values in date-time format
                literal = SQLFunction.format("'%1$d:%2$02d' HOUR@3[(%3$s)] TO MINUTE", new Object[] {getHour(), getMinute(),leadingPrecision});
            break;
            case INTERVAL_MINUTE_TO_SECOND:
                literal = SQLFunction.format("'%1$d:%2$s' MINUTE@3[(%3$s)] TO SECOND@4[(%4$s)]", new Object[] {getMinute(), seconds, leadingPrecision, fractionalPrecision});
                break;
            case INTERVAL_DAY:
                literal = SQLFunction.format("'%1$d' DAY@2[(%2$s)]", new Object[] {getDay(), leadingPrecision});
                break;
            case INTERVAL_HOUR:
                literal = SQLFunction.format("'%1$d' HOUR@2[(%2$s)]", new Object[] {getHour(),leadingPrecision});
                break;
            case INTERVAL_MINUTE:
                literal = SQLFunction.format("'%1$d' MINUTE@2[(%2$s)]", new Object[] {getMinute(), leadingPrecision});
                break;
            case INTERVAL_SECOND:
                // The fractional precision is written only together with the leading precision,
                // inside one pair of parentheses. For example, "(5, 3)" appears when both are set.
                literal = SQLFunction.format((leadingPrecision != null && fractionalPrecision != null)
                                             ? "'%1$s' SECOND@2[(%2$s, %3$s)]" : "'%1$s' SECOND@2[(%2$s)]",
                                             new Object[] {seconds, leadingPrecision, fractionalPrecision});
                break;
            default:
                break;
        }
        
        b.append(literal);
        return b.toString();
    }

	/**
	 * Trims the fraction text to precision digits plus one leading character, the separator that
	 * getString writes right after the seconds. A precision of -1 keeps everything; precision 3
	 * turns ".123456789" into ".123", cutting digits without rounding.
	 */
	private String getNanoString(int precision, String nanoString) {
		String result = nanoString;
		if (precision == -1 || nanoString.length() <= precision + 1) {
			result = nanoString;
		} else {
			result = nanoString.substring(0, precision + 1);
		}
		return result;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.values.IValue#getFormattedLiteral(java.lang.String)
	 */
	@Override
	public String getFormattedLiteral(String formatSpec) {
		
		if (isNull()) {
			return null;
		}
        IntervalDayTimeType type = (IntervalDayTimeType) this.getDataType();
		String literal =null;
		// Unlike getString, the sign goes into the argument list, so the caller's format decides
		// where it appears.
		String signString = "";
        if (this.sign < 0 )
        {
        	signString = HYPHEN;
        }
        String leadingPrecision;
        if (type.hasLeadingPrecision()) {
        	leadingPrecision = Integer.toString(type.getLeadingPrecision());
        } else {
        	leadingPrecision = null;
        }
        String fractionalPrecision;
        if (type.hasFractionalPrecision()) {
        	fractionalPrecision = Integer.toString(type.getFractionalSecondsPrecision());
        } else {
        	fractionalPrecision = null;
        }

		
		// The argument order is fixed for each qualifier: field values, then the trimmed fraction
		// text where seconds exist, leading precision, fractional precision where seconds exist,
		// and the sign last. For DAY_TO_MINUTE the sign is argument 5, so formatSpec must be
		// written for this value's qualifier.
		switch (type.getQualifier()) 
		{
		case INTERVAL_DAY_TO_SECOND:
			// No overlap of fields, so we print out all values in date-time format
			literal = SQLFunction.format(formatSpec, new Object[] {getDay(), getHour(), getMinute(), getSecond(), getNanoString(type.getFractionalSecondsPrecision(), DateTimeValue.convertNanosToFractionalString(getNanoseconds())), leadingPrecision, fractionalPrecision, signString});
			break;
		case INTERVAL_DAY_TO_MINUTE:
			// No overlap of fields, so we print out all values in date-time format
			literal = SQLFunction.format(formatSpec, new Object[] {getDay(), getHour(), getMinute(), leadingPrecision, signString});
			break;
		case INTERVAL_DAY_TO_HOUR:
			// No overlap of fields, so we print out all values in date-time format
			literal = SQLFunction.format(formatSpec, new Object[] {getDay(), getHour(), leadingPrecision, signString});
			break;
		case INTERVAL_HOUR_TO_SECOND:
			// No overlap of fields, so we print out all values in date-time format
			literal = SQLFunction.format(formatSpec, new Object[] {getHour(), getMinute(), getSecond(), getNanoString(type.getFractionalSecondsPrecision(), DateTimeValue.convertNanosToFractionalString(getNanoseconds())), leadingPrecision, fractionalPrecision, signString});
			break;
		case INTERVAL_HOUR_TO_MINUTE:
			// No overlap of fields, so we print out all values in date-time format
			literal = SQLFunction.format(formatSpec, new Object[] {getHour(), getMinute(), leadingPrecision, signString});
			break;
		case INTERVAL_MINUTE_TO_SECOND:
			literal = SQLFunction.format(formatSpec, new Object[] {getMinute(),getSecond(), getNanoString(type.getFractionalSecondsPrecision(), DateTimeValue.convertNanosToFractionalString(getNanoseconds())), leadingPrecision, fractionalPrecision, signString});
			break;
		case INTERVAL_DAY:
			literal = SQLFunction.format(formatSpec, new Object[] {getDay(), leadingPrecision, signString});
			break;
		case INTERVAL_HOUR:
			literal = SQLFunction.format(formatSpec, new Object[] {getHour(), leadingPrecision, signString});
			break;
		case INTERVAL_MINUTE:
			literal = SQLFunction.format(formatSpec, new Object[] {getMinute(), leadingPrecision, signString});
			break;
		case INTERVAL_SECOND:
			literal = SQLFunction.format(formatSpec, new Object[] {getSecond(), getNanoString(type.getFractionalSecondsPrecision(), DateTimeValue.convertNanosToFractionalString(getNanoseconds())), leadingPrecision, fractionalPrecision, signString});
			break;
		default:
			break;
		}

		return literal;
	} // end of getFormattedLiteral
	
		
	 /* (non-Javadoc)
	 * @see com.norbevia.xqe.data.values.IValue#compareTo(java.lang.Object)
	 */
	public int compareTo(Object object)
	{
		
		// The argument is cast to Value first, so a non-Value argument throws ClassCastException;
		// both nulls compare equal and a null sorts before any non-null value.
		Value val = (Value)object;
		if (isNull() && val.isNull()) {
            return 0;  // null sorts before non-null values (null =
                       // '')
        } else if (!isNull() && val.isNull()) {
            return 1; // we sort after the null so return positive
        } else if(isNull() && !val.isNull()) {
            return -1; // we sort before the non-null so return negative
        }
		IntervalDayTimeValue other = (IntervalDayTimeValue) object;
		// Two zero intervals compare equal whatever their signs, so -0 and +0 are the same.
		if (this.fields[NANOSECONDS] == 0 && other.getNanoseconds() == 0
				&& this.fields[SECOND] == 0 && other.getSecond() == 0
				&& this.fields[MINUTE] == 0 && other.getMinute() == 0
				&& this.fields[HOUR] == 0 && other.getHour() == 0
				&& this.fields[DAY] == 0 && other.getDay() == 0) {
			return 0;
		}
 		
		// With both non-zero, differing signs decide the result before any magnitudes are read.
		if (this.sign > 0 && other.getSign() < 0) {
			return 1;
		} else if (this.sign < 0 && other.getSign() > 0) {
			return -1;
		}
		// Both sides are copied into values from the factory and normalized, so their magnitudes
		// are compared in one shared layout rather than each qualifier's own.
		IntervalDayTimeValue thisValue = DataValueFactory.createIntervalDayTimeValue();
		thisValue.set(this);
		thisValue.normalize();
		
		IntervalDayTimeValue aValue = DataValueFactory.createIntervalDayTimeValue();
		aValue.set(other);
		aValue.normalize();
		
		int value1 = -1;
		int value2 = -1;
		
		value1 = thisValue.getDay();
		value2 = aValue.getDay();
		
		// Both signs now match, and each field comparison is multiplied by this.sign so that
		// larger magnitudes sort lower when negative: -2 days against -1 day gives 1 * -1 = -1.
		if (value1 > value2) {
			return 1 * this.sign;
		} else if (value1 < value2) {
			return -1 * this.sign;
		}
		
		value1 = thisValue.getHour();
		value2 = aValue.getHour();
		
		if (value1 > value2) {
			return 1 * this.sign;
		} else if (value1 < value2) {
			return -1 * this.sign;
		}

		value1 = thisValue.getMinute();
		value2 = aValue.getMinute();
		
		if (value1 > value2) {
			return 1 * this.sign;
		} else if (value1 < value2) {
			return -1 * this.sign;
		}
		
		value1 = thisValue.getSecond();
		value2 = aValue.getSecond();
		
		if (value1 > value2) {
			return 1 * this.sign;
		} else if (value1 < value2) {
			return -1 * this.sign;
		}

		value1 = thisValue.getNanoseconds();
		value2 = aValue.getNanoseconds();
		
		if (value1 > value2) {
			return 1 * this.sign;
		} else if (value1 < value2) {
			return -1 * this.sign;
		}
		
		return 0;
	}

	@Override
    public boolean equals(Object o)
    {
        // Equality is defined through compareTo, so values of different qualifiers that normalize
        // to the same magnitude are equal, and a non-Value argument throws rather than returning
        // false.
        return compareTo(o) == 0;
    }
    
    /**
     * Provide a simple hashcode built from the fields.
     */
    public int hashCode() {
        // All SQL nulls share this hash, which matches compareTo treating two nulls as equal.
        if (isNull())
        {
            return Integer.MIN_VALUE;
        }
        
        int hashCode = 1;
        // The sign is not mixed in, so a value and its negation get the same hash.
        for (int i=0; i<N_FIELDS; i++)
        {
            hashCode = ((hashCode * 31) + this.fields[i]);
        }

        return hashCode;
    }

	public BooleanValue sqlCompareTo(Object object) 
	{
		IntervalDayTimeValue other = (IntervalDayTimeValue) object;
		// SQL three-valued logic: a null on either side gives UNKNOWN instead of TRUE or FALSE.
		if (isNull() || other.isNull())
		{
			return BooleanValue.UNKNOWN;
		}
		// Only equality is tested; any ordering difference yields FALSE.
		if (compareTo(other) == 0)
		{
			 return BooleanValue.TRUE; 
		}
		else
		{
			return BooleanValue.FALSE;
		}
	}
    /* (non-Javadoc)
     * @see com.norbevia.xqe.data.values.IValue#add(com.norbevia.xqe.data.values.IValue)
     */
    public void add(IValue value) {
    	
    	// The operand must be an IntervalDayTimeValue; the whole parts are widened to long
    	// seconds, so a day count near Integer.MAX_VALUE cannot overflow the products.
    	IntervalDayTimeValue rValue = (IntervalDayTimeValue)value;
    	
    	int rSign = rValue.getSign();

    	long rSeconds = (rValue.getDay() * 24L * 3600L) + 
    						   (rValue.getHour() * 3600L) + (rValue.getMinute() * 60L) + rValue.getSecond();

    	long lSeconds = (this.fields[DAY] * 24L * 3600L) + 
				   (this.fields[HOUR] * 3600L) + (this.fields[MINUTE] * 60L) + (this.fields[SECOND]);
    	
    	// Whole seconds and nanoseconds are summed with their signs kept separate, so the two
    	// parts may end up with opposite signs.
    	long sumInSeconds = this.sign * lSeconds + rSign * rSeconds;
    	
    	int fracSecs = this.sign * this.fields[NANOSECONDS] + rSign * rValue.getNanoseconds();
    	// The result sign follows the seconds total; when that is exactly zero it follows the
    	// nanosecond total instead.
    	int newSecsSign = (sumInSeconds > 0 || (sumInSeconds == 0 && fracSecs >= 0)) ? 1 : -1;
    	int newFracSecsSign = (fracSecs >= 0) ? 1 : -1;
    	// When the nanosecond part opposes the overall sign, one second is borrowed. 5 s + (-0.3
    	// s) gives seconds 5 and nanoseconds -300000000, which becomes 4 s and 700000000 ns with a
    	// positive sign. -5 s + 0.3 s ends as -4.7 s in the same way.
    	if (newSecsSign != newFracSecsSign && fracSecs != 0) 
    	{
    		if (newSecsSign > 0)
    		{
	    		sumInSeconds = StrictMath.abs(sumInSeconds - 1);
	    		this.fields[NANOSECONDS] = 1000000000 - StrictMath.abs(fracSecs);
	    		this.sign = 1;
    		}
    		else
    		{
	    		sumInSeconds = StrictMath.abs(sumInSeconds + 1);
	    		this.fields[NANOSECONDS] = 1000000000 - StrictMath.abs(fracSecs);
	    		this.sign = -1;
    		}
    	}
    	else
    	{
    		// Both parts agree in sign, so only magnitudes are kept. Two 0.6 s fractions can sum
    		// past one second, and normalize carries that excess later.
    		sumInSeconds = StrictMath.abs(sumInSeconds);
    		this.fields[NANOSECONDS] = StrictMath.abs(fracSecs);
    		this.sign = newSecsSign;
    	}

    	// The magnitude is split back into seconds, minutes, hours and days with repeated
    	// remainder and division.
    	this.fields[SECOND] = (int)(sumInSeconds % 60L);

    	sumInSeconds = StrictMath.abs(sumInSeconds) / 60L;
    	this.fields[MINUTE] = (int)(sumInSeconds % 60L);
    	
    	sumInSeconds = StrictMath.abs(sumInSeconds) / 60L;
    	this.fields[HOUR] = (int)(sumInSeconds % 24L);
    	
    	sumInSeconds = StrictMath.abs(sumInSeconds) / 24L;
    	// A day count past int range cannot be stored and raises an overflow error; otherwise
    	// normalize reshapes the result for this qualifier, for example moving days into hours
    	// under INTERVAL_HOUR.
    	if (sumInSeconds <= Integer.MAX_VALUE)
    	{
    		this.fields[DAY] = (int)sumInSeconds;
    		normalize();
    	}
    	else
    	{
            throw new ValueArithmeticException(
                XQEMessageKeys.DAT_NumericOverflowError,
                getString(),
                "add",
                value.toString(),
                "integer");
    	}
	}
    
    public void addWeeks(int iValue)
    {
    	// Adding to SQL null leaves it null.
    	if (isNull()) return;
            // The week count is multiplied by seven and added as days.
            addToField(DAY, iValue*DAYS_PER_WEEK);
    }

    public void addDays(int iValue)
    {
    	if (isNull()) return;
            addToField(DAY, iValue);
    }
    
    public void addHours(int iValue)
    {
    	if (isNull()) return;
            addToField(HOUR, iValue);
    }
    
    public void addMinutes(int iValue)
    {
    	if (isNull()) return;
    	addToField(MINUTE, iValue);
    }
    
    public void addSeconds(int iValue)
    {
    	if (isNull()) return;
            addToField(SECOND, iValue);
    }

    /**
     * Adds a signed amount of one field through add(), so the sign of this value is respected.
     */
    private void addToField(int field, int iValue)
    {
        // Only the chosen slot is non-zero, holding the magnitude; the sign of iValue becomes the
        // delta's sign.
        int[] parts = new int[N_FIELDS];
        parts[field] = StrictMath.abs(iValue);
        // The delta has this value's type, so set normalizes it the same way: addHours(30) on
        // DAY_TO_HOUR builds a delta of 1 day 6 hours.
        IntervalDayTimeValue delta = new IntervalDayTimeValue(getDayTimeType());
        // For Integer.MIN_VALUE the absolute value stays negative, so set throws
        // IllegalArgumentException.
        delta.set(iValue < 0, parts[DAY], parts[HOUR], parts[MINUTE], parts[SECOND], parts[NANOSECONDS]);
        add(delta);
    }
    
    /**
     * n can be negative or larger than one second. Its magnitude is split into whole seconds and
     * a nanosecond remainder and added through add(), so the sign of this value is respected.
     */
    public void addNanoseconds(long iValue)
    {
    	if (isNull()) return;
	    long n = StrictMath.abs(iValue);
	    IntervalDayTimeValue delta = new IntervalDayTimeValue(getDayTimeType());
	    // The magnitude is split into whole seconds and the rest: 2500000000 becomes 2 s and
	    // 500000000 ns, signed by iValue.
	    delta.set(iValue < 0, 0, 0, 0, (int)(n / 1000000000L), (int)(n % 1000000000L));
	    add(delta);
    }

	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.values.IValue#subtract(com.norbevia.xqe.data.values.IValue)
	 */
	public void subtract(IValue value) {
		// Mirrors add with the right operand's signed parts subtracted, including the same borrow
		// rule between seconds and nanoseconds.
		IntervalDayTimeValue rValue = (IntervalDayTimeValue)value;
    	
    	int rSign = rValue.getSign();

    	long rSeconds = (rValue.getDay() * 24L * 3600L) + 
		   (rValue.getHour() * 3600L) + (rValue.getMinute() * 60L) + rValue.getSecond();

		long lSeconds = (this.fields[DAY] * 24L * 3600L) + 
					   (this.fields[HOUR] * 3600L) + (this.fields[MINUTE] * 60L) + (this.fields[SECOND]);
			
		long diffInSeconds = this.sign * lSeconds - rSign * rSeconds;
    	
    	int fracSecs = this.sign * this.fields[NANOSECONDS] - rSign * rValue.getNanoseconds();

    	// 1 s - 1.5 s gives seconds 0 and nanoseconds -500000000; the zero seconds take the
    	// nanosecond sign, so the result is -0.5 s and no borrow happens.
    	int newSecsSign = (diffInSeconds > 0 || (diffInSeconds == 0 && fracSecs >= 0)) ? 1 : -1;
    	int newFracSecsSign = (fracSecs >= 0) ? 1 : -1;
    	if (newSecsSign != newFracSecsSign && fracSecs != 0) 
    	{
    		if (newSecsSign > 0)
    		{
    			diffInSeconds = StrictMath.abs(diffInSeconds - 1);
	    		this.fields[NANOSECONDS] = 1000000000 - StrictMath.abs(fracSecs);
	    		this.sign = 1;
    		}
    		else
    		{
    			diffInSeconds = StrictMath.abs(diffInSeconds + 1);
	    		this.fields[NANOSECONDS] = 1000000000 - StrictMath.abs(fracSecs);
	    		this.sign = -1;
    		}
    	}
    	else
    	{
    		diffInSeconds = StrictMath.abs(diffInSeconds);
    		this.fields[NANOSECONDS] = StrictMath.abs(fracSecs);
    		this.sign = newSecsSign;
    	}

    	this.fields[SECOND] = (int)(diffInSeconds % 60L);

    	diffInSeconds = StrictMath.abs(diffInSeconds) / 60L;
    	this.fields[MINUTE] = (int)(diffInSeconds % 60L);
    	
    	diffInSeconds = StrictMath.abs(diffInSeconds) / 60L;
    	this.fields[HOUR] = (int)(diffInSeconds % 24L);
    	
    	diffInSeconds = StrictMath.abs(diffInSeconds) / 24L;

    	// Day counts past int range raise an overflow error instead of being truncated.
    	if (diffInSeconds <= Integer.MAX_VALUE)
    	{
    		this.fields[DAY] = (int)diffInSeconds;
        	normalize();
    	}
    	else
    	{
            throw new ValueArithmeticException(
                    XQEMessageKeys.DAT_NumericOverflowError,
                    getString(),
                    "subtract",
                    value.toString(),
                "integer");
    	}
	}
	
    @Override
    public void subtract(IValue value1, IValue value2) throws ValueArithmeticException
    {
    	IDataType dataType = value1.getDataType();
        // Two datetime values give the interval between them; any other first operand takes the
        // interval arithmetic path below.
        if (dataType.getSubType() == DataSubType.DATETIMETYPE)
        {
            DateTimeValue arg1 = (DateTimeValue) value1;
            DateTimeValue arg2 = (DateTimeValue) value2;
            Calendar c1 = arg1.getCalendar();
            Calendar c2 = arg2.getCalendar();
            int days = 0;
            int hours = 0;
            int minutes = 0;
            int seconds = 0;
            int nanoseconds = 0;
        	long milliseconds = 0;
            
            // Two time-of-day values are compared as milliseconds since midnight in UTC; other
            // datetime pairs go through DateTimeValue.subtractNoDST.
            if (value1.getDataType() instanceof TimeType && value2.getDataType() instanceof TimeType) 
            {
				milliseconds = getDefaultUTCTime(c1)-getDefaultUTCTime(c2);            
            } 
            else 
            {
            	milliseconds = DateTimeValue.subtractNoDST(c1,c2);
            }
            
            
        	// The sign comes from the millisecond difference, and the rest of the method works on
        	// its magnitude.
        	boolean isNegative = milliseconds < 0;
        	if (isNegative)
        	{
        		this.sign = -1;
        		milliseconds = Math.abs(milliseconds);
        	}
        	else
        	{
        		this.sign = 1;
        	}
        	
            days = (int)(milliseconds / (24 * 3600 * 1000));

            // for type code 57 only the whole days are kept
			if (dataType.getCCLTypeCode() != DataTypeCode.CCLDTYPEDATE2)
            {
            	// The seconds left inside the last day are split into hours, minutes and seconds:
            	// 90061000 ms gives 1 day, r1 3661, then 1 hour, 1 minute and 1 second.
            	int r1 = (int)((milliseconds / 1000) % (24*3600));
            	int r2 = r1 % 3600;
            	hours = r1/3600;
            	minutes = r2/60;
            	seconds = r2%60;
            	// The stored nanosecond slots of the two values are subtracted on their own, so
            	// this difference can be negative.
            	nanoseconds = arg1.getNanoseconds() - arg2.getNanoseconds();
            	
            	// if the whole milliseconds are zero and the nanoseconds difference is
            	// negative, the result is negative
            	if (nanoseconds < 0 && (milliseconds == 0))
            	{
            		isNegative = true;
            		this.sign = -1;
            	}
            	
            	// For a negative interval the nanosecond difference is flipped to match the
            	// magnitude held in the other fields.
            	if (isNegative)
            	{
            		nanoseconds = -nanoseconds;
            	}
            	// if there are negative fractional seconds, borrow a second
            	if (nanoseconds < 0)
            	{
            		nanoseconds += 1000000000;
            		seconds--;
            	}
               	// same as above, borrow a minute for negative seconds
            	if (seconds < 0)
            	{
            		seconds += 60;
            		minutes--;
            	}
				// The borrow can cascade all the way up: a borrow from 0 h 0 m 0 s turns it into
				// 23:59:59 with one day less.
				if (minutes < 0)
            	{
            		minutes += 60;
            		hours--;
            	}
				if (hours < 0)
            	{
            		hours += 24;
            		days--;
            	}
            }
            // The computed parts are stored as they are; this path does not call normalize, so the
            // layout ignores this value's qualifier.
            this.fields[DAY] = days;
			this.fields[HOUR] = hours;
			this.fields[MINUTE]=minutes;
			this.fields[SECOND] = seconds;
			this.fields[NANOSECONDS] = nanoseconds;
			setNotNull();

        }
        else
        {
        	// if we are not dealing with types like date or datetime
            // do the default implementation.
            set(value1);
            subtract(value2);
        }
    }
    
    @Override
    public void multiply(IValue value) throws ValueArithmeticException
    {
        // The factor is read as a double; a negative factor flips this value's sign, and only its
        // magnitude is used afterwards.
        double x = ((Value)value).getDouble();
        
        if (x < 0)
        {
            this.sign *= -1;
            x = -x;
        }
        
        // The whole part is flattened to milliseconds and the nanoseconds are scaled separately,
        // with whole seconds of the scaled nanoseconds carried into the milliseconds. 1.5 s times
        // 3 gives ms 3000 + 1000 and ns 500000000, so 4.5 s.
        double ms = (fields[DAY] * 24L*3600L*1000L) + 
                    (fields[HOUR] * 3600L*1000L) + 
                    (fields[MINUTE] * 60*1000L) + 
                    (fields[SECOND] * 1000L);
        double ns = fields[NANOSECONDS] * x;
        ms *= x;
        ms += StrictMath.floor(ns / 1000000000.0) * 1000.0;
        ns = ns % 1000000000.0;
        
        // The cast applies to ms before the division, so days come from long division; a count
        // past int range raises an overflow error.
        long days = (long)ms / (24L*3600L*1000L);
        
        if (days > Integer.MAX_VALUE)
        {
            throw new ValueArithmeticException(
                    XQEMessageKeys.DAT_NumericOverflowError,
                    getString(),
                    "*",
                    Double.toString(x),
                "integer");
        }
        
        fields[DAY] = (int)days;
        // The remaining milliseconds are peeled into hours, minutes and seconds. Any leftover
        // below one second, including fractions of a millisecond from a fractional factor, becomes
        // nanoseconds: 1 s times 0.0015 gives 1.5 ms, so 1500000 ns.
        ms = ms % (24*3600*1000);
        fields[HOUR] = (int)(ms / (3600*1000));
        ms = ms % (3600*1000);
        fields[MINUTE] = (int)(ms / (60*1000));
        ms = ms % (60*1000);
        fields[SECOND] = (int)(ms / 1000);
        ms = ms % 1000;
        fields[NANOSECONDS] = (int)(ns + (ms * 1000*1000));
        
        // normalize carries nanoseconds that reach one second and reshapes the fields for the
        // qualifier.
        normalize();
    }
    
    @Override
    public void divide(IValue value)
    {
        // Same shape as multiply, with the magnitude divided; one day divided by 4 gives 21600000
        // ms, so 6 hours.
        double x = ((Value)value).getDouble();
        
        if (x < 0)
        {
            this.sign *= -1;
            x = -x;
        }
        
        double ms = (fields[DAY] * 24L*3600L*1000L) + 
        (fields[HOUR] * 3600L*1000L) + 
        (fields[MINUTE] * 60*1000L) + 
        (fields[SECOND] * 1000L);
        // The nanosecond slot is divided on its own and added back after the millisecond remainder
        // is converted, so its whole seconds are not carried first as they are in multiply.
        double ns = fields[NANOSECONDS] / x;
        ms /= x;
                
        fields[DAY] = (int)(ms / (24*3600*1000));
        ms = ms % (24*3600*1000);
        fields[HOUR] = (int)(ms / (3600*1000));
        ms = ms % (3600*1000);
        fields[MINUTE] = (int)(ms / (60*1000));
        ms = ms % (60*1000);
        fields[SECOND] = (int)(ms / 1000);
        ms = ms % 1000;
        fields[NANOSECONDS] = (int)(ns + (ms * 1000*1000));
        
        normalize();
    }

    /**
     * Milliseconds since midnight of the calendar's time of day minus its zone offset, wrapped
     * into one day: 01:00 at offset +2 h gives -3600000, which becomes 82800000 (23:00).
     * Calendar.MILLISECOND and DST_OFFSET are not read.
     */
    public static long getDefaultUTCTime(Calendar c1) 
    {
        long timeOffset = (c1.get(Calendar.HOUR_OF_DAY)*3600*1000 + 
        c1.get(Calendar.MINUTE)* 60 *1000 + 
        c1.get(Calendar.SECOND) * 1000) - 
        c1.get(Calendar.ZONE_OFFSET);
        
        if (timeOffset > 24*3600*1000)
        {
            timeOffset -= 24*3600*1000;
        }
        else if (timeOffset < 0)
        {
            timeOffset += 24*3600*1000;
        }
        
               
        return timeOffset;
    }

    private void normalize() throws ValueConversionException
    {
        // Each case carries values upward into the qualifier's smallest kept unit in whole units
        // and clears smaller slots, dropping any remainder. It folds larger units down into the
        // leading field, reduces kept non-leading fields modulo their range, and throws
        // ValueConversionException when a result passes int range.
        IntervalDayTimeType type = (IntervalDayTimeType) this.getDataType();
        
        switch (type.getQualifier()) 
        {
            // Every slot is kept, so the carry goes step by step from nanoseconds to days: 25 h 61
            // m becomes 26 h 1 m, then 1 day 2 h 1 m.
            case INTERVAL_DAY_TO_SECOND:
                if (this.fields[NANOSECONDS] >= 1000*1000*1000) {
                    this.fields[SECOND] += this.fields[NANOSECONDS] / (1000*1000*1000);
                    this.fields[NANOSECONDS] = this.fields[NANOSECONDS] % (1000*1000*1000);
                }
                
                if (this.fields[SECOND] >= 60) {
                    this.fields[MINUTE] += this.fields[SECOND] / 60;
                    this.fields[SECOND] = this.fields[SECOND] % 60;
                }
                if (this.fields[MINUTE] >= 60) {
                    this.fields[HOUR] += this.fields[MINUTE] / 60;
                    this.fields[MINUTE] = this.fields[MINUTE] % 60;
                }
                
                if (this.fields[HOUR] >= 24) {
                    // The sum is computed in long so a day count past int range is caught instead
                    // of wrapping.
                    long n = (long)fields[DAY] + fields[HOUR]/24;
                    if (n <= Integer.MAX_VALUE)
                    {
                        this.fields[DAY] = (int)n;
                        this.fields[HOUR] = this.fields[HOUR] % 24;
                    }
                    else
                    {
                        throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, this.dataType.toString(), getString(), this.dataType.toString());
                    }
                }
                break;
            // Only whole minutes survive, so the sub-minute remainder is dropped: 0:00:90 becomes
            // 1 minute and the remaining 30 seconds are lost.
            case INTERVAL_DAY_TO_MINUTE:
                if (this.fields[NANOSECONDS] >= 1000*1000*1000) {
                    this.fields[SECOND] += this.fields[NANOSECONDS] / (1000*1000*1000);
                }
                
                this.fields[NANOSECONDS] = 0;
                if (this.fields[SECOND] >= 60) {
                    this.fields[MINUTE] += this.fields[SECOND] / 60;
                }
                this.fields[SECOND] = 0;
                if (this.fields[MINUTE] >= 60) {
                    this.fields[HOUR] += this.fields[MINUTE] / 60;
                    this.fields[MINUTE] = this.fields[MINUTE] % 60;
                }
                if (this.fields[HOUR] >= 24) {
                    long n = (long)fields[DAY] + fields[HOUR]/24;
                    if (n <= Integer.MAX_VALUE)
                    {
                        this.fields[DAY] = (int)n;
                        this.fields[HOUR] = this.fields[HOUR] % 24;
                    }
                    else
                    {
                        throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, this.dataType.toString(), getString(), this.dataType.toString());
                    }
                }
                break;
	   
            // Only whole hours survive: 90 minutes become 1 hour, and the other 30 minutes are
            // dropped.
            case INTERVAL_DAY_TO_HOUR:
                if (this.fields[NANOSECONDS] >= 1000*1000*1000) {
                    this.fields[SECOND] += this.fields[NANOSECONDS] / (1000*1000*1000);
                }
                
                this.fields[NANOSECONDS] = 0;
                if (this.fields[SECOND] >= 60) {
                    this.fields[MINUTE] += this.fields[SECOND] / 60;
                }
                this.fields[SECOND] = 0;
                if (this.fields[MINUTE] >= 60) {
                    this.fields[HOUR] += this.fields[MINUTE] / 60;
                }
                this.fields[MINUTE] = 0;
                if (this.fields[HOUR] >= 24) {
                    long n = (long)fields[DAY] + fields[HOUR]/24;
                    if (n <= Integer.MAX_VALUE)
                    {
                        this.fields[DAY] = (int)n;
                        this.fields[HOUR] = this.fields[HOUR] % 24;
                    }
                    else
                    {
                        throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, this.dataType.toString(), getString(), this.dataType.toString());
                    }
                }
                break;
                
            // HOUR is the leading field and has no upper bound here; days are folded in at 24
            // hours each, so 1 day 2 h becomes 26 h and the day slot is cleared.
            case INTERVAL_HOUR_TO_SECOND:
                if (this.fields[NANOSECONDS] >= 1000*1000*1000) {
                    this.fields[SECOND] += this.fields[NANOSECONDS] / (1000*1000*1000);
                    this.fields[NANOSECONDS] = this.fields[NANOSECONDS] % (1000*1000*1000);
                }
                
                if (this.fields[SECOND] >= 60) {
                    this.fields[MINUTE] += this.fields[SECOND] / 60;
                    this.fields[SECOND] = this.fields[SECOND] % 60; 
                }
                
                if (this.fields[MINUTE] >= 60) {
                    long n = (long)fields[HOUR] + fields[MINUTE]/60;
                    if (n > Integer.MAX_VALUE)
                    {
                        throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, this.dataType.toString(), getString(), this.dataType.toString());
                    }

                    this.fields[HOUR] = (int)n;
                    this.fields[MINUTE] = this.fields[MINUTE] % 60;
                }
                
                if (this.fields[DAY] > 0) {
                    long n = (long)fields[HOUR] + fields[DAY]*24;
                    if (n > Integer.MAX_VALUE)
                    {
                        throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, this.dataType.toString(), getString(), this.dataType.toString());
                    }
                    this.fields[HOUR] = (int)n;
                }
                this.fields[DAY] = 0;
                break;
                
            // Like HOUR_TO_SECOND, but seconds and nanoseconds are carried in whole minutes and
            // then cleared.
            case INTERVAL_HOUR_TO_MINUTE:
                if (this.fields[NANOSECONDS] >= 1000*1000*1000) {
                    this.fields[SECOND] += this.fields[NANOSECONDS] / (1000*1000*1000);
                }
                this.fields[NANOSECONDS] = 0;
                
                if (this.fields[SECOND] >= 60) {
                    this.fields[MINUTE] += this.fields[SECOND] / 60;
                }
                this.fields[SECOND] = 0;
                
                if (this.fields[MINUTE] >= 60) {
                    long n = (long)fields[HOUR] + fields[MINUTE]/60;
                    if (n > Integer.MAX_VALUE)
                    {
                        throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, this.dataType.toString(), getString(), this.dataType.toString());
                    }

                    this.fields[HOUR] = (int)n;
                    this.fields[MINUTE] = this.fields[MINUTE] % 60;
                }
                
                
                if (this.fields[DAY] > 0) {
                    long n = (long)fields[HOUR] + fields[DAY]*24;
                    if (n > Integer.MAX_VALUE)
                    {
                        throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, this.dataType.toString(), getString(), this.dataType.toString());
                    }

                    this.fields[HOUR] = (int)n;
                }
                this.fields[DAY] = 0;
                break;
                
            // MINUTE leads, so hours fold in at 60 minutes each and days at 1440, and both slots
            // are cleared; seconds keep their 0-59 remainder.
            case INTERVAL_MINUTE_TO_SECOND:
                if (this.fields[NANOSECONDS] >= 1000*1000*1000) {
                    this.fields[SECOND] += this.fields[NANOSECONDS] / (1000*1000*1000);
                    this.fields[NANOSECONDS] = this.fields[NANOSECONDS] % (1000*1000*1000);
                }
                if (this.fields[SECOND] >= 60) {
                    long n = (long)fields[MINUTE] + fields[SECOND]/60;
                    if (n > Integer.MAX_VALUE)
                    {
                        throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, this.dataType.toString(), getString(), this.dataType.toString());
                    }

                    this.fields[MINUTE] = (int)n;
                    this.fields[SECOND] = this.fields[SECOND] % 60; 
                }
                
                if (this.fields[HOUR] > 0) {
                    long n = (long)fields[MINUTE] + fields[HOUR]*60;
                    if (n > Integer.MAX_VALUE)
                    {
                        throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, this.dataType.toString(), getString(), this.dataType.toString());
                    }
                    this.fields[MINUTE] = (int)n;
                }
                this.fields[HOUR] = 0;
                
                
                if (this.fields[DAY] > 0) {
                    long n = (long)fields[MINUTE] + fields[DAY]*24*60;
                    if (n > Integer.MAX_VALUE)
                    {
                        throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, this.dataType.toString(), getString(), this.dataType.toString());
                    }
                    this.fields[MINUTE] = (int)n;
                }
                this.fields[DAY] = 0;
                
                break;
                
            // Only whole days survive: 47 hours give 1 day and the remaining 23 hours are dropped.
            case INTERVAL_DAY:
                if (this.fields[NANOSECONDS] >= 1000*1000*1000) {
                    this.fields[SECOND] += this.fields[NANOSECONDS] / (1000*1000*1000);
                }
                this.fields[NANOSECONDS] = 0;
                
                
                if (this.fields[SECOND] >= 60) {
                    this.fields[MINUTE] += this.fields[SECOND] / 60;
                }
                this.fields[SECOND] = 0;
                
                
                if (this.fields[MINUTE] >= 60) {
                    this.fields[HOUR] += this.fields[MINUTE] / 60;
                }
                this.fields[MINUTE] = 0;
                
                
                if (this.fields[HOUR] >= 24) {
                     long n = (long)fields[DAY] + fields[HOUR]/24;
                     if (n > Integer.MAX_VALUE)
                     {
                         throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, this.dataType.toString(), getString(), this.dataType.toString());
                     }

                     this.fields[DAY] = (int)n;
                }
                this.fields[HOUR] = 0;
                
                break;
                
            // HOUR leads: smaller units are carried in whole hours and cleared, and days fold in
            // at 24 hours each.
            case INTERVAL_HOUR:
                if (this.fields[NANOSECONDS] >= 1000*1000*1000) {
                    this.fields[SECOND] += this.fields[NANOSECONDS] / (1000*1000*1000);
                }
                this.fields[NANOSECONDS] = 0;
                
                
                if (this.fields[SECOND] >= 60) {
                    this.fields[MINUTE] += this.fields[SECOND] / 60;
                }
                this.fields[SECOND] = 0;
                
                
                if (this.fields[MINUTE] >= 60) {
                    long n = (long)fields[HOUR] + fields[MINUTE]/60;
                    if (n > Integer.MAX_VALUE)
                    {
                        throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, this.dataType.toString(), getString(), this.dataType.toString());
                    }

                    this.fields[HOUR] = (int)n;
                }
                this.fields[MINUTE] = 0;
                
                
                if (this.fields[DAY] > 0) {
                    long n = (long)fields[HOUR] + fields[DAY]*24;
                    if (n > Integer.MAX_VALUE)
                    {
                        throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, this.dataType.toString(), getString(), this.dataType.toString());
                    }
                    this.fields[HOUR] = (int)n;
                }
                this.fields[DAY] = 0;
                
                break;
                
            // MINUTE leads: seconds are carried in whole minutes and cleared, and hours and days
            // fold in at 60 and 1440 minutes.
            case INTERVAL_MINUTE:
                if (this.fields[NANOSECONDS] >= 1000*1000*1000) {
                    this.fields[SECOND] += this.fields[NANOSECONDS] / (1000*1000*1000);
                }
                this.fields[NANOSECONDS] = 0;
                
                
                if (this.fields[SECOND] >= 60) {
                    long n = (long)fields[MINUTE] + fields[SECOND]/60;
                    if (n > Integer.MAX_VALUE)
                    {
                        throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, this.dataType.toString(), getString(), this.dataType.toString());
                    }
                    
                    this.fields[MINUTE] = (int)n;
                }
                this.fields[SECOND] = 0;
                
                
                if (this.fields[HOUR] > 0) {
                    long n = (long)fields[MINUTE] + fields[HOUR]*60;
                    if (n > Integer.MAX_VALUE)
                    {
                        throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, this.dataType.toString(), getString(), this.dataType.toString());
                    }
                    
                    this.fields[MINUTE] = (int)n;
                }
                this.fields[HOUR] = 0;
                
                
                if (this.fields[DAY] > 0) {
                    long n = (long)fields[MINUTE] + fields[DAY]*24*60;
                    if (n > Integer.MAX_VALUE)
                    {
                        throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, this.dataType.toString(), getString(), this.dataType.toString());
                    }
                    
                    this.fields[MINUTE] = (int)n;
                }
                this.fields[DAY] = 0;
                
                break;
                
            // SECOND leads and keeps its fraction: nanoseconds past one second carry into seconds,
            // and minutes, hours and days fold in at 60, 3600 and 86400 seconds.
            case INTERVAL_SECOND:
                if (this.fields[NANOSECONDS] >= 1000*1000*1000) {
                    this.fields[SECOND] += this.fields[NANOSECONDS] / (1000*1000*1000);
                    this.fields[NANOSECONDS] = this.fields[NANOSECONDS] % (1000*1000*1000);
                }
              
                if (this.fields[MINUTE] > 0) {
                    long n = (long)fields[SECOND] + fields[MINUTE]*60;
                    if (n > Integer.MAX_VALUE)
                    {
                        throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, this.dataType.toString(), getString(), this.dataType.toString());
                    }
                    
                    this.fields[SECOND] = (int)n;
                }
                this.fields[MINUTE] = 0;
                
                
                if (this.fields[HOUR] > 0) {
                    long n = (long)fields[SECOND] + fields[HOUR]*3600;
                    if (n > Integer.MAX_VALUE)
                    {
                        throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, this.dataType.toString(), getString(), this.dataType.toString());
                    }
                    
                    this.fields[SECOND] = (int)n;
                }
                this.fields[HOUR] = 0;
                
                
                if (this.fields[DAY] > 0) {
                    long n = (long)fields[SECOND] + fields[DAY]*24*3600;
                    if (n > Integer.MAX_VALUE)
                    {
                        throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, this.dataType.toString(), getString(), this.dataType.toString());
                    }
                    
                    this.fields[SECOND] = (int)n;
                }
                this.fields[DAY] = 0;
                
                break;
             default:
                break;
        }

    }
    
	/**
	 * Maps codes 3 to 6 to day, hour, minute and second; seconds include the fraction, so 4 s and
	 * 250000000 ns give 4.25. The sign is not applied, and other codes return 0.
	 */
	public double extract(int field)
	{
        switch (field) 
		{
            case 3:
                return getDay();
            case 4:
                return getHour();
            case 5:
                return getMinute();
            case 6:
                {
                    double result = getSecond();
                    result += (((double)getNanoseconds())/1000000000.0);
                    return result;
                }

            default:  
                return 0;
		}
	}

	@Override
    public Object copy()
    {
		// A fresh instance of the same type; set copies sign, slots, format id and null state.
		IntervalDayTimeValue v = new IntervalDayTimeValue((IntervalDayTimeType) this.dataType);
        v.set(this);
        return v;
    }

	@Override
	public String toString() 
	{
		// The XSD form is also what appears in overflow messages built by add and subtract.
		return getXSDLiteral();
	}

    /** 
     * Reads a value from the data stream.
     * After the data read by the superclass, a non-null value holds one byte with the
     * qualifier followed by the fields that the qualifier uses:
     *   INTERVAL_DAY_TO_SECOND           DAY as an int, HOUR, MINUTE and SECOND as bytes, fractional SECOND as an int.
     *   INTERVAL_DAY_TO_MINUTE           DAY as an int, HOUR and MINUTE as bytes.
     *   INTERVAL_DAY_TO_HOUR             DAY as an int, HOUR as a byte.
     *   INTERVAL_HOUR_TO_SECOND          HOUR as an int, MINUTE and SECOND as bytes, fractional SECOND as an int.
     *   INTERVAL_HOUR_TO_MINUTE          HOUR as an int, MINUTE as a byte.
     *   INTERVAL_MINUTE_TO_SECOND        MINUTE as an int, SECOND as a byte, fractional SECOND as an int.
     *   INTERVAL_DAY                     DAY as an int.
     *   INTERVAL_HOUR                    HOUR as an int.
     *   INTERVAL_MINUTE                  MINUTE as an int.
     *   INTERVAL_SECOND                  SECOND as an int, fractional SECOND as an int.
     */

    public void decode(XDataContext context, DataInput iStream)
            throws IOException 
    {
               
        // The superclass reads the common header first; only a value that is OK afterwards carries
        // interval data.
        super.decode(context, iStream);
    	if (this.isOK())
    	{
            // The layout follows the qualifier byte from the stream, not this value's type. No
            // sign is read in this method, and slots outside the layout are not reset.
            IntervalQualifier qualifier = IntervalQualifier.get(iStream.readByte());
            
            switch (qualifier) 
            {
                case INTERVAL_DAY_TO_SECOND:
                    this.fields[DAY] = iStream.readInt();
                	// readByte is signed, so byte fields read back correctly only for 0 to 127,
                	// which covers normalized hours, minutes and seconds.
                	this.fields[HOUR] = iStream.readByte();
                	this.fields[MINUTE] = iStream.readByte();
                	this.fields[SECOND] = iStream.readByte();
                	this.fields[NANOSECONDS] = iStream.readInt();
                    break;
                case INTERVAL_DAY_TO_MINUTE:
                    this.fields[DAY] = iStream.readInt();
                	this.fields[HOUR] = iStream.readByte();
                	this.fields[MINUTE] = iStream.readByte();
                    break;
                case INTERVAL_DAY_TO_HOUR:
                    this.fields[DAY] = iStream.readInt();
                	this.fields[HOUR] = iStream.readByte();
                    break;
                case INTERVAL_HOUR_TO_SECOND:
                	this.fields[HOUR] = iStream.readInt();
                	this.fields[MINUTE] = iStream.readByte();
                	this.fields[SECOND] = iStream.readByte();
                	this.fields[NANOSECONDS] = iStream.readInt();
                    break;
                case INTERVAL_HOUR_TO_MINUTE:
                	this.fields[HOUR] = iStream.readInt();
                	this.fields[MINUTE] = iStream.readByte();
                    break;
                case INTERVAL_MINUTE_TO_SECOND:
                	this.fields[MINUTE] = iStream.readInt();
                	this.fields[SECOND] = iStream.readByte();
                	this.fields[NANOSECONDS] = iStream.readInt();
                    break;
                case INTERVAL_DAY:
                    this.fields[DAY] = iStream.readInt();
                    break;
                case INTERVAL_HOUR:
                	this.fields[HOUR] = iStream.readInt();
                    break;
                case INTERVAL_MINUTE:
                	this.fields[MINUTE] = iStream.readInt();
                    break;
                case INTERVAL_SECOND:
                	this.fields[SECOND] = iStream.readInt();
                	this.fields[NANOSECONDS] = iStream.readInt();
                    break;
                default:
                    break;
            }
    	}
    }
    
    @Override
    public void encode(XDataContext context, DataOutput oStream)
            throws IOException 
    {
    	super.encode(context, oStream);
        if (isOK())
        {
            IntervalQualifier qualifier = ((IntervalDayTimeType)this.getDataType()).getQualifier();
            // The qualifier goes first so decode can choose the matching layout; the field order
            // in each case must stay identical to decode's.
            oStream.writeByte(qualifier.getOrdinal());
            
            switch (qualifier) 
            {
                case INTERVAL_DAY_TO_SECOND:
                    oStream.writeInt(this.fields[DAY]);
                	// writeByte keeps only the low eight bits, so this relies on non-leading
                	// fields having been normalized or validated into range.
                	oStream.writeByte(this.fields[HOUR]);
                	oStream.writeByte(this.fields[MINUTE]);
                	oStream.writeByte(this.fields[SECOND]);
                	oStream.writeInt(this.fields[NANOSECONDS]);
                    break;
                case INTERVAL_DAY_TO_MINUTE:
                    oStream.writeInt(this.fields[DAY]);
                	oStream.writeByte(this.fields[HOUR]);
                	oStream.writeByte(this.fields[MINUTE]);
                    break;
                case INTERVAL_DAY_TO_HOUR:
                    oStream.writeInt(this.fields[DAY]);
                	oStream.writeByte(this.fields[HOUR]);
                    break;
                case INTERVAL_HOUR_TO_SECOND:
                	oStream.writeInt(this.fields[HOUR]);
                	oStream.writeByte(this.fields[MINUTE]);
                	oStream.writeByte(this.fields[SECOND]);
                	oStream.writeInt(this.fields[NANOSECONDS]);
                    break;
                case INTERVAL_HOUR_TO_MINUTE:
                	oStream.writeInt(this.fields[HOUR]);
                	oStream.writeByte(this.fields[MINUTE]);
                    break;
                case INTERVAL_MINUTE_TO_SECOND:
                	oStream.writeInt(this.fields[MINUTE]);
                	oStream.writeByte(this.fields[SECOND]);
                	oStream.writeInt(this.fields[NANOSECONDS]);
                    break;
                case INTERVAL_DAY:
                    oStream.writeInt(this.fields[DAY]);
                    break;
                case INTERVAL_HOUR:
                	oStream.writeInt(this.fields[HOUR]);
                    break;
                case INTERVAL_MINUTE:
                	oStream.writeInt(this.fields[MINUTE]);
                    break;
                case INTERVAL_SECOND:
                	oStream.writeInt(this.fields[SECOND]);
                	oStream.writeInt(this.fields[NANOSECONDS]);
                    break;
                default:
                    break;
            }
        }
    }
        
    public static int getEncodedSize() 
    {
        // An upper bound for any layout: the base value size plus the twelve bytes of the largest
        // interval layout.
        int sz = Value.getEncodedSize()
                + MAX_ENCODED_SIZE;
        return sz;
    }

	@Override
	public void negate() throws XQERuntimeException {
		// Multiplying by -1 flips the sign and rebuilds the same magnitude, since a factor of 1
		// leaves the flattened milliseconds unchanged.
		multiply(IntegerValue.NEGATIVE_ONE);
		
	}
	
	@Override
    public boolean exactlyEquivalent(Value otherValue)
    {
        // Stricter than equals: after the superclass check the raw slot arrays must match, so 1
        // day and 24 hours held in different layouts are not equivalent. The sign is not part of
        // the array.
        boolean result = super.exactlyEquivalent(otherValue);
        if (result && isOK())
        {
            result = Arrays.equals(this.fields, ((IntervalDayTimeValue)otherValue).fields);
        }
        
        return result;
    }
	
	/**
	 * Only non-leading fields are bounded; single-field qualifiers pass unchecked. "0:60" under
	 * HOUR_TO_MINUTE matches its pattern but fails here, because 60 exceeds 59.
	 */
	private void validate(String value)
	{
		boolean valid = true;
		switch (this.getDayTimeType().getQualifier())
		{
		case INTERVAL_DAY_TO_SECOND:
			valid = this.fields[HOUR] <= MAX_HOUR_VALUE && 
					this.fields[MINUTE] <= MAX_MINUTE_VALUE && 
					  this.fields[SECOND] <= MAX_SECOND_VALUE;
			break;
		case INTERVAL_DAY_TO_MINUTE:
			valid = this.fields[HOUR] <= MAX_HOUR_VALUE && 
					this.fields[MINUTE] <= MAX_MINUTE_VALUE;
			break;
		case INTERVAL_DAY_TO_HOUR:
			valid = this.fields[HOUR] <= MAX_HOUR_VALUE;
			break;
		case INTERVAL_HOUR_TO_SECOND:
			valid = this.fields[MINUTE] <= MAX_MINUTE_VALUE && 
					this.fields[SECOND] <= MAX_SECOND_VALUE;
			break;
		case INTERVAL_HOUR_TO_MINUTE:
			valid = this.fields[MINUTE] <= MAX_MINUTE_VALUE;
			break;
		case INTERVAL_MINUTE_TO_SECOND:
			valid = this.fields[SECOND] <= MAX_SECOND_VALUE;
			break;
		case INTERVAL_DAY:
			break;
		case INTERVAL_HOUR:
			break;
		case INTERVAL_MINUTE:
			break;
		case INTERVAL_SECOND:
			break;
		default:
			break;
		}
		if (!valid)
		{
			// The message carries the original input string rather than the parsed fields.
			throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "string", value, this.dataType.toString());
		}
	}
} // end of IntervalDayTimeValue
