package com.norbevia.xqe.data.values;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.types.ClobType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.MathUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import org.dom4j.Element;

/**
 * This implements an XQE Value type to support the SQL type Clob.
 * 
 * There are two forms of a clob: a super clob delegates to a
 * java.sql.Clob object, a sub clob keeps its contents in a string buffer.
 */
public class ClobValue extends Value implements ITextValue, IAppendable, 
IPosition, Clob 
{
	/** local serialVersionUID */
	static final long serialVersionUID = -8931617823567402600L;

	/** If a super clob, delegate logic to this object. */
	private Clob clob;
	
	/** If a sub clob, this is the clob buffer. */
	private String value;

	/**
	 * Constructor
	 */
	ClobValue()
	{
		super( ClobType.CLOBTYPE );
	}

	/*****************
	 * Value methods
	 *****************/
    
    /**
     * @see com.norbevia.xqe.data.values.Value#set(java.lang.Object)
     */
	public void set(final Object object) throws XQERuntimeException
	{
		// A null argument also drops the delegate, so a later string set stores into the buffer
		// instead of writing into the old clob.
		if ( object == null )
		{
			clob = null;
			setNull(); 
			return;
		}

		// A string goes through set(String), which writes into the delegate if one is already
		// held. A Clob replaces the delegate and leaves the buffer as it was.
		if ( object instanceof String )
			set( (String) object ); 
		else if ( object instanceof Clob )
			clob = (Clob) object; 
		else
			super.set( object );

		setNotNull();
	}


	/**
	 * @see com.norbevia.xqe.data.values.ITextValue#set(java.lang.String)
	 */
	public void set(final String sValue) throws XQERuntimeException
	{
		// If the value is null, then set it to be a null value.
		if ( sValue == null )
		{
			// Only the null flag changes here. The buffer and delegate are kept, and getString
			// answers null through the flag.
			setNull();
			return;
		}
		setNotNull();

		// If this isn't a superValue
		if (clob == null)
		{
			value = sValue;
			return;
		}

		// Write through to the delegated clob.
		OutputStream os = null;
		try {
            // Clob positions are 1-based, so position 1 starts the write at the first character of
            // the delegate.
            os = clob.setAsciiStream(1);
        } catch (SQLException e) {
            throw new XQERuntimeException(e);
        }
		try (OutputStream out = os)
		{
	        // getBytes uses the platform default charset to turn the text into bytes.
	        out.write(sValue.getBytes());
        } 
		catch (IOException e) 
        {
            throw new XQERuntimeException(e);
        }
		
        return;
	}

	/**
	 * @see com.norbevia.xqe.data.values.IAppendable#append(com.norbevia.xqe.data.values.IValue)
	 */
	public void append(final IValue sValue) throws ValueConversionException
	{
		// The argument must be a Value subclass, or the cast throws ClassCastException.
		append(((Value) sValue).getString());
	}
	
	/**
	 * @see com.norbevia.xqe.data.values.IAppendable#append(java.lang.String)
	 */
	public void append(final String sValue) throws XQERuntimeException
	{
		// If the value is null, then set it to be a null value.
		if ( sValue == null )
		{
			// Appending null makes the whole clob null rather than leaving it unchanged.
			setNull();
			return;
		}
		setNotNull();

		// If this isn't a superValue
		if (clob == null)
		{
			if ( value == null )
				value = sValue;
			else
				value = value.concat( sValue );
			return;
		}

		// Write through to the end of the delegated clob.
		OutputStream os = null;
		try {
            // The position just past the last character: a delegate of length 10 is written from
            // position 11.
            os = clob.setAsciiStream( clob.length() + 1);
        } catch (SQLException e) {
            throw new XQERuntimeException(e);
        }
		try (OutputStream out = os)
		{
	        out.write(sValue.getBytes());
        } 
		catch (IOException e) 
        {
            throw new XQERuntimeException(e);
        }
		
        return;
	}

	
	/**
	 * From IValue
	 * @see com.norbevia.xqe.data.values.IValue#set(com.norbevia.xqe.data.values.Value)
	 */
	public void set(IValue v) throws XQERuntimeException
	{
		set(((Value) v).getString());
	}


	/** 
	 * @see com.norbevia.xqe.data.values.Value#getObject() 
	 */
	public Object getObject() 
	{
		// A sub clob answers its buffer. A super clob, or a null sub clob, answers the delegate,
		// which is null in the latter case.
		if ( clob == null && !isNull() )
			return value;
		return clob;
	}

  	/** 
  	 * @see com.norbevia.xqe.data.values.Value#getString()
  	 */
  	public String getString() {
		if ( isNull() )
			return null;

		// If this isn't a superValue
		if (clob == null)
			return value;

		// Read the whole contents of the delegated clob.
		String result = null;
		try 
		{
			// The length is cast to int, so at most 2147483647 characters are read.
			if (clob.length() == 0)
				result = "";
			else
				result = clob.getSubString(1,(int) clob.length());
		} 
		catch (SQLException e) 
		{
			throw new XQERuntimeException(e);
		}
        return result;
  	} //getString()


	/** 
	 * @see com.norbevia.xqe.data.values.IValue#getJDBCLiteral()
	 */
	public String getJDBCLiteral() { return getSQLLiteral(); }

	
	/** 
	 * @see com.norbevia.xqe.data.values.Value#getSQLLiteral()
	 */
	public String getSQLLiteral()
	{
		if ( isNull() )
			return null;
	  	// Embedded quotes are doubled for SQL, so it's becomes 'it''s'.
	  	return "'" + getString().replace( "'", "''" ) + "'";
	} //getSQLLiteral()

	
	/** 
	 * @see com.norbevia.xqe.data.values.IValue#getFormattedLiteral(java.lang.String)
	 */
	public String getFormattedLiteral( String formatSpec )
	{
		if ( isNull() )
			return null;
		// The text is the only format argument: "%.3s" on "abcdef" gives "abc".
		return String.format( formatSpec, getString() );
	} //getFormattedLiteral()

	
	/**
	 * @see com.norbevia.xqe.data.values.Value#copy()
	 */
	public Object copy()
	{
	  	// A super copy shares the same Clob delegate. Writes through either value reach the same
	  	// contents.
	  	ClobValue v = new ClobValue();
	  	if ( isNull() )
  			v.setNull();
	    else
	    {
	    	if (clob == null)
	    		v.set(value);
	    	else
	    		v.set(clob);
	    }
	  	return v;
	} //copy()

	
	/**@see com.norbevia.xqe.data.values.Value#toJSON()*/
	public Object toJSON()
    {
		return getString();
	} //toJSON()


	/*******************
	 * IPosition methods
	 *******************/

	/**
	 * For:				xpath('position(...)' )
	 * @see com.norbevia.xqe.data.values.IPosition#position(com.norbevia.xqe.data.values.IValue)
	 */
	public long position(IValue pattern)
	{
		long result;
		try 
		{
			String searchStr = pattern.toString();
			// indexOf gives -1 when the pattern is absent, so adding 1 maps not-found to 0 and a
			// match at index 2 to position 3.
			if (clob == null)
				result = value.indexOf(searchStr)+1;
			else
				result = clob.position(searchStr, 1);
		}
		catch (SQLException e) 
		{
			throw new XQERuntimeException(e);
		}
		// Clamps a negative "not found" answer from the delegate to 0, matching the buffer path.
		if (result < 0)
			result = 0;
		return result;
	} //position()

	
	/**
	 * For: 			xpath('substring(...)' )
	 * @see com.norbevia.xqe.data.values.IPosition#substring(long int)
	 */
	public String substring(long position, int length )
	{
		String result = null;
		try 
		{
			if (clob == null)
			{
				// Positions are 1-based: position 3, length 2 on "abcdef" gives "cd". An empty
				// clob gives "" for any position. A range past the end throws
				// StringIndexOutOfBoundsException.
				if (value.length() == 0)
					result = "";
				else
					result = value.substring((int) position - 1, (int) position - 1 + length);
			}
			else
			{
				if (clob.length() == 0)
					result = "";
				else
					result = clob.getSubString(position, length);
			}
		} 
		catch (SQLException e) 
		{
			throw new XQERuntimeException(e);
		}

		return result;
	} //substring()

	
	/*******************
     * Comparison Methods
     *******************/

	/**
	 * Fuzzy comparisons of data Values; clobs always compare as FALSE.
	 * @param pObject - Value to be compared with.
	 * @return BooleanValue
	 */
	public BooleanValue sqlCompareTo(final Object pObject)
	{
		return BooleanValue.FALSE;
	} //sqlCompareTo()

	/**
	 * Compares current object with the specified object for order. 
	 * Returns a negative integer, zero, or a positive integer as this 
	 * object is less than, equal to, or greater than the specified object.
	 * Null values sort before non-null values; non-null values compare by their string.
	 * This comparison method is also used in the Java equals() method.
	 * @param pObject - Object to compare with 
	 * @return Returns a negative integer, zero, or a positive integer as this 
	 * object is less than, equal to, or greater than the specified object.
	 */
	public int compareTo(Object pObject)
	{
		// Any argument that is not a Value throws ClassCastException, and equals inherits this.
		Value sValue = (Value) pObject;
		int result;
		if ( isNull() )
		{
			if ( sValue.isNull() )
				result = 0;
			else
				result = -1;
		}
		else
		{
			if ( sValue.isNull() )
				result = 1;
			else
				result = getString().compareTo( sValue.getString() );
		}
		return result;
	}
	
	/**
	 * Compares current object with the specified object for equality. 
	 * Returns true/false depending upon the equality.
	 * @param pObject - Object to compare with 
	 * @return true if equal.
	 */
	public boolean equals(Object pObject)
	{
		return compareTo(pObject)==0;
	} //equals()


	/**@see java.lang.Object#hashCode()*/
	public int hashCode()
	{
		// A constant hash stays consistent with equals, which compares text that may live in a
		// delegate. It also puts every clob in the same hash bucket.
		return 0;
	}
	
	
	/*******************
     * Misc Methods
     *******************/

    /**
     * @see com.norbevia.xqe.data.values.Value#decode(com.norbevia.xqe.runtree.XDataContext, java.io.DataInput)
     */
    public void decode(XDataContext context, DataInput iStream) throws IOException
    {
        // A decoded value lands in the buffer unless this instance already holds a delegate, in
        // which case set(String) writes into it.
        super.decode(context,iStream);
        if ( isOK() )
            set( iStream.readUTF() );
    }

    
    /**
     * @see com.norbevia.xqe.data.values.Value#encode(com.norbevia.xqe.runtree.XDataContext, java.io.DataOutput)
     */
    public void encode(XDataContext context, DataOutput oStream) throws IOException
    {
        super.encode( context, oStream );
        // writeUTF throws UTFDataFormatException when the encoded text exceeds 65535 bytes.
        if ( isOK() )
        	oStream.writeUTF( getString() );
    }

    /**
     * Return -1, Clobs aren't fixed sized values.
     * @return int
     */
    public static int getEncodedSize()
    {
    	// -1 marks a variable encoded size.
    	return -1;
    }

	public void copyFrom(IValue iValue) throws XQERuntimeException {
		set(iValue);
    }

	
	/**
     * @see com.norbevia.xqe.data.values.Value#exactlyEquivalent(com.norbevia.xqe.data.values.Value)
     */
    public boolean exactlyEquivalent(final Value otherValue)
    {
    	boolean result = super.exactlyEquivalent(otherValue);
    	if (!result  || !isOK())
    		return result;

    	// Compare the clob values.
    	ClobValue otherClob = (ClobValue)otherValue;
    	// If both sides are super clobs, compare the Clob objects.
    	if (clob == null)
    		result = (otherClob.clob == null);
    	else
    		result =  clob.equals(otherClob.clob);

    	if (!result)
    		return result;

    	// Compare the sub values.
    	if (value == null)
    		result = (otherClob.value == null);
    	else
    		result = value.equals(otherClob.value);

    	return result;
    }
    
	/** @see java.sql.Clob#getAsciiStream() */
	public InputStream getAsciiStream() throws SQLException {
		return null;
	}
	/** @see java.sql.Clob#getCharacterStream() */
	public Reader getCharacterStream() throws SQLException {
		return null;
	}
	/** @see com.norbevia.xqe.data.values.IValue#getInteger() */
	public int getInteger() 
	{
		int result = 0;
		try
		{
			// Surrounding whitespace is trimmed, so " 42 " parses as 42.
			result = Integer.parseInt(getString().trim());
		}
		catch (NumberFormatException nfe)
		{
			throw new ValueConversionException(
				XQEMessageKeys.DAT_GeneralConversionError,nfe,
				"string",getString(),"integer");
		}
		return result;
	}
	
	/** @see com.norbevia.xqe.data.values.IValue#getInteger(int,int) */
	public int getInteger(int precision, int scale) 
	{
		int result = getInteger();
		
		if (scale == 0)
			return result;
		
		// Multiplies by 10 to the scale through a double: "12" with scale 2 gives 1200.
		return (int)((double)result * MathUtil.pow10(scale));
	}

	/** 
	 * Get the value as a long, scaled by the given scale.
	 * @see com.norbevia.xqe.data.values.IValue#getLong(int,int) 
	 */
	public long getLong(int precision, int scale) 
	{
		// Parses the text as a long and then scales it: "7" with scale 3 gives 7000.
		long result = getTimeInNanoseconds();
		
		if (scale == 0)
			return result;
		
		return (long)((double)result * MathUtil.pow10(scale));
	}

	/** Parses the string value as a long. */
	public long getTimeInNanoseconds() 
	{
		long result = 0;
		try
		{
			result = Long.parseLong(getString().trim());
		}
		catch (NumberFormatException nfe)
		{
			throw new ValueConversionException(
				XQEMessageKeys.DAT_GeneralConversionError,nfe,
				"string",getString(),"long");
		}
		return result;
	}

	/** @see com.norbevia.xqe.data.values.IValue#getShort() */
	public short getShort() 
	{
		short result = 0;
		try
		{
			result = Short.parseShort(getString().trim());
		}
		catch (NumberFormatException nfe)
		{
			throw new ValueConversionException(
				XQEMessageKeys.DAT_GeneralConversionError,nfe,
				"string",getString(),"smallint");
		}
		return result;
	}
	
	/** @see com.norbevia.xqe.data.values.IValue#getShort(int,int) */
	public short getShort(int precision, int scale) 
	{
		short result = getShort();
		
		if (scale == 0)
			return result;
		
		return (short)((double)result * MathUtil.pow10(scale));
	}

	/** @see com.norbevia.xqe.data.values.INumericValue#getBigDecimal() */
	public BigDecimal getBigDecimal() 
	{
		return new BigDecimal(getString());
	}

	/** @see com.norbevia.xqe.data.values.INumericValue#getBigDecimal(int,int) */
	public BigDecimal getBigDecimal(int precision, int scale) 
	{
		// Rounds to the precision first, then to the scale, both half-down. "2.5" with precision 1
		// becomes 2. A precision of 0 means no precision limit.
		BigDecimal bd = new BigDecimal(getString(),
				new MathContext(precision, RoundingMode.HALF_DOWN));
		
		return bd.setScale(scale, RoundingMode.HALF_DOWN);
	}

	/** @see com.norbevia.xqe.data.values.IValue#getFloat() */
	public float getFloat() 
	{
	    FloatValue floatValue = DataValueFactory.createFloatValue();
	    floatValue.set(getString());
		return floatValue.getFloat();
	}

	/** @see com.norbevia.xqe.data.values.IValue#getDouble() */
	public double getDouble() throws XQERuntimeException
	{
	    DoubleValue doubleValue = DataValueFactory.createDoubleValue();
	    doubleValue.set(getString());
	    return doubleValue.getDouble();
	}

	/** @see com.norbevia.xqe.data.values.IValue#getDate() */
	public Date getDate() throws XQERuntimeException
	{
        if ( isNull() || getString() == null )
            return null;
        DateValue dv = DataValueFactory.createDateValue();
        dv.set( getString() );
        return dv.getDate();	}

	/** @see com.norbevia.xqe.data.values.IValue#getTimestamp() */
	public Timestamp getTimestamp() throws XQERuntimeException
	{
        if ( isNull() || getString() == null )
            return null;
        TimestampValue tv = DataValueFactory.createTimestampValue();
        tv.set( getString() );
        return tv.getTimestamp();
	}


	/**@see java.sql.Clob#getSubString(long, int)*/
	public String getSubString(long pos, int length) throws SQLException
    {
		if (clob != null)
			return substring(pos,length);

		// Clob positions are 1-based.
    	return value.substring( (int) pos -1, ((int) pos) + length -1 );
    }

	/**@see java.sql.Clob#length()*/
	public long length() throws SQLException {
		if (clob != null)
			return clob.length();
		return value.length();
	}

	/**@see java.sql.Clob#position(java.sql.Clob, long)*/
	public long position(Clob searchstr, long start) throws SQLException {
		// TODO: Convert searchstr to a string if it exists.
		return 0;
	}

	/**@see java.sql.Clob#position(java.lang.String, long)*/
	public long position(String searchstr, long start) throws SQLException {
		// TODO: Convert value to a string, and then do the position.
		return 0;
	}

	/**@see java.sql.Clob#setAsciiStream(long)*/
	public OutputStream setAsciiStream(long pos) throws SQLException {
		return null;
	}

	/**@see java.sql.Clob#setCharacterStream(long)*/
	public Writer setCharacterStream(long pos) throws SQLException {
		return null;
	}

	/**@see java.sql.Clob#setString(long, java.lang.String)*/
	public int setString(long pos, String str) throws SQLException {
		// TODO: if this is a sub, then copy into the sub.

		// If this is a super, then done with the super
		return 0;
	}

	/**@see java.sql.Clob#setString(long, java.lang.String, int, int)*/
	public int setString(long pos, String str, int offset, int len) throws SQLException {
		// TODO: if this is a sub, then copy into the sub.

		// If this is a super, then done with the super
		return 0;
	}

	/**@see java.sql.Clob#truncate(long)*/
	public void truncate(long len) throws SQLException {
	}

	/**@see java.sql.Clob#free()
	 */
	public void free() throws SQLException 
	{
	}

	/**@see java.sql.Clob#getCharacterStream(long, long)*/
	public Reader getCharacterStream(long pos, long length) throws SQLException {
		return null;
	}
	
	/*************************
	 * Persist/Restore Methods
	 *************************/

	/**@see com.norbevia.xqe.data.values.Value#persistAttributes(com.norbevia.xqe.ast.XQEPersistContext)*/
	public void persistAttributes( XQEPersistContext ctx )
	{
		super.persistAttributes( ctx );
	}
	/**@see com.norbevia.xqe.data.values.Value#restore(com.norbevia.xqe.ast.XQERestoreContext, org.dom4j.Element)*/
	public void restore( XQERestoreContext ctx, Element node )
	{
	}

	/**@see com.norbevia.xqe.data.values.Value#persistData(com.norbevia.xqe.ast.XQEPersistContext)*/
	public void persistData( XQEPersistContext ctx )
    {
		// Only the buffer is persisted. Nothing is written for a super clob.
		if ( value != null )
			ctx.data( value );
    }
    
	/**@see com.norbevia.xqe.data.values.Value#restoreData(com.norbevia.xqe.ast.XQERestoreContext, org.dom4j.Element)*/
	public void restoreData( XQERestoreContext ctx, Element node )
    {
		String text = node.getText();
		// Empty text leaves the buffer unchanged, and the null flag is not touched here.
		if ( text != null && !text.isEmpty() )
			value = text;
	}

}// ClobValue
