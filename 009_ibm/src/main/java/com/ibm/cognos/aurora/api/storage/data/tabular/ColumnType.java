package com.ibm.cognos.aurora.api.storage.data.tabular;

import com.ibm.cognos.aurora.api.model.datatype.DataTypes;
import com.ibm.cognos.aurora.api.model.datatype.DecimalType;
import com.ibm.cognos.aurora.api.model.datatype.IDataType;
import com.ibm.cognos.aurora.api.model.datatype.StringType;

import java.sql.Types;
import java.util.Arrays;

/**
 * Column data type definition. Represents information about column type that is used in tabular storage
 * to create columns in tables. It represents a subset of data types mapped directly to
 * java.sql.Types and having possibility to be converted to more abstract IDataType objects.
 */
public class ColumnType
{
	// Column fixed length character data
	public static ColumnType getChar( int length)
	{
		return new ColumnType( Types.CHAR, length);
	}
	// Column variable length character data (of defined maximum length)
	public static ColumnType getVarChar( int length)
	{
		return new ColumnType( Types.VARCHAR, length);
	}
	// Column character string with arbitrary length
	private static final ColumnType CLOB = new ColumnType( Types.CLOB, (Object[]) null);
	/**
	 * Parameterless types are shared singletons, so equals() and not identity must be used when
	 * comparing types built by parse() or the factories.
	 */
	public static ColumnType getClob()
	{
		return CLOB;
	}
	// Column with decimal 
	public static ColumnType getDecimal( int precision, int scale)
	{
		return new ColumnType( Types.DECIMAL, precision, scale);
	}
	
	// 8-bit integer value
	private static final ColumnType TINYINT = new ColumnType( Types.TINYINT, (Object[]) null);
	public static ColumnType getTinyInt()
	{
		return TINYINT;
	}
	// 16-bit integer value
	private static final ColumnType SMALLINT = new ColumnType( Types.SMALLINT, (Object[]) null);
	public static ColumnType getSmallInt()
	{
		return SMALLINT;
	}
	// 32-bit integer value
	private static final ColumnType INT = new ColumnType( Types.INTEGER, (Object[]) null);
	public static ColumnType getInt()
	{
		return INT;
	}
	// 64-bit integer value
	private static final ColumnType BIGINT = new ColumnType( Types.BIGINT, (Object[]) null);
	public static ColumnType getBigInt()
	{
		return BIGINT;
	}
	// Floating-point number (single precision)
	private static final ColumnType REAL = new ColumnType( Types.REAL, (Object[]) null);
	public static ColumnType getReal()
	{
		return REAL;
	}
	// Floating-point number (double precision)
	private static final ColumnType DOUBLE = new ColumnType( Types.DOUBLE, (Object[]) null);
	public static ColumnType getDouble()
	{
		return DOUBLE;
	}

	// Boolean value
	private static final ColumnType BOOLEAN = new ColumnType( Types.BOOLEAN, (Object[]) null);
	public static ColumnType getBoolean()
	{
		return BOOLEAN;
	}
	
	// Date value (year, month, day)
	private static final ColumnType DATE = new ColumnType( Types.DATE, (Object[]) null);
	public static ColumnType getDate()
	{
		return DATE;
	}
	// Time value (hour, minute, second, fractionalSec) with optional timezone specification
	private static final ColumnType TIME_DEFAULT = new ColumnType( Types.TIME, (Object[]) null);
	public static ColumnType getTime()
	{
		return TIME_DEFAULT;
	}
	/**
	 * Create Time column type with specified precision (seconds-after-second digits) and
	 * with/without time zone support.
	 */	
	public static ColumnType getTime( int precision, boolean withTimeZone)
	{
		return new ColumnType( Types.TIME, precision, withTimeZone);
	}
	
	// Timestamp value (date with time)
	private static final ColumnType TIMESTAMP_DEFAULT = new ColumnType( Types.TIMESTAMP, (Object[]) null);
	public static ColumnType getTimestamp()
	{
		return TIMESTAMP_DEFAULT;
	}
	/**
	 * Create Timestamp column type with specified precision (seconds-after-second digits) and
	 * with/without time zone support.
	 */
	public static ColumnType getTimestamp( int precision, boolean withTimeZone)
	{
		return new ColumnType( Types.TIMESTAMP, precision, withTimeZone);
	}
	
	/**
	 * Given the data type, determine the most suitable column type to store it's values.
	 */
	public static ColumnType fromDataType( IDataType dataType)
	{
		// Maps an abstract data type to storage columns; unknown base types fall back to
		// VARCHAR(255).
		switch( dataType.getBaseType())
		{
			case BOOLEAN: return getBoolean();
			case DOUBLE: return getDouble();
			case FLOAT: return getReal();
			case INTEGER: return getInt();
			case LONG: return getBigInt();
			// STRING data types are expected to be StringType instances; otherwise the cast throws
			// ClassCastException.
			case STRING: return getVarChar( ((StringType) dataType).getMaxLength());
			case DATE: return getDate();
			// Time and timestamp values are stored with nanosecond precision (9 digits) and with a
			// time zone.
			case TIME: return getTime( 9, true);
			case TIMESTAMP: return getTimestamp( 9, true);
			case DECIMAL:
			{
				DecimalType decType = (DecimalType) dataType;
				if( decType.getScale() >= 0)
				{
					return getDecimal( decType.getPrecision(), decType.getScale());
				}
				else
				{
					// A negative scale means digits to the left of the point are dropped; widening
					// the precision keeps them as an integer column, e.g. precision 5, scale -2
					// gives DECIMAL(7, 0).
					return getDecimal( decType.getPrecision() - decType.getScale(), 0);
				}
			}
			default: return getVarChar( 255);
		}
	}
	
	// base type - according to JDBC (java.sql.Types)
	private final int				mBaseType;
	// type parameters - passed as variable arguments to the constructor:
	// - length: number
	// - precision and scale: numbers
	// - precision and presence of timezone - number and boolean (true/false)
	private final Object[]			mParams;
	
	/**
	 * The singletons pass a null array so they get an empty parameter list; equals() and
	 * hashCode() rely on mParams never being null.
	 */
	private ColumnType( int baseType, Object... params)
	{
		mBaseType = baseType;
		if( null == params)
		{
			mParams = new Object[0];
		}
		else
		{
			mParams = params;
		}
	}
	
	public boolean isString()
	{
		switch( mBaseType)
		{
		case Types.CHAR: return true;
		case Types.CLOB: return true;
		case Types.VARCHAR: return true;
		default: return false;
		}
	}
	public boolean isNumeric()
	{
		switch( mBaseType)
		{
		case Types.TINYINT: return true;
		case Types.BIGINT: return true;
		case Types.DECIMAL: return true;
		case Types.INTEGER: return true;
		case Types.SMALLINT: return true;
		case Types.FLOAT: return true;
		case Types.REAL: return true;
		case Types.DOUBLE: return true;
		default: return false;
		}
	}
	
	public int getBaseType()
	{
		return mBaseType;
	}
	/**
	 * Returns the internal array itself, so writing into it would change this type's equality and
	 * hash.
	 */
	public Object[]	getParams()
	{
		return mParams;
	}
	
	/**
	 * Return only existing primitive data types
	 */
	public IDataType				toDataType()
	{
		switch( mBaseType)
		{
			case Types.BOOLEAN:
				return DataTypes.getBooleanType();
			case Types.TINYINT:
			case Types.INTEGER:
			case Types.SMALLINT:
				return DataTypes.getIntegerType();
			case Types.BIGINT:
				return DataTypes.getLongType();
			case Types.DECIMAL:
			{
				// DECIMAL built by getDecimal always has two parameters; the single-parameter
				// branch is for a precision-only decimal.
				if( mParams.length == 2)
				{
					return DataTypes.getDecimalType( (Integer) mParams[0], (Integer) mParams[1]);
				}
				else
				{
					return DataTypes.getDecimalType( (Integer) mParams[0]);
				}
			}
			case Types.FLOAT:
			case Types.REAL:
				return DataTypes.getFloatType();
			case Types.DOUBLE:
				return DataTypes.getDoubleType();
			case Types.DATE:
				return DataTypes.getDateType();
			case Types.TIME:
				return DataTypes.getTimeType();
			case Types.TIMESTAMP:
				return DataTypes.getTimestampType();
			case Types.CHAR:
			case Types.VARCHAR:
				// The stored length parameter must be an Integer; a CHAR or VARCHAR built with no
				// length throws here.
				return DataTypes.getStringType( (Integer) mParams[0]);
			case Types.CLOB:
				// CLOB has no declared length, so the string type is given the largest int length.
				return DataTypes.getStringType( Integer.MAX_VALUE);
			default:
				throw new RuntimeException( "Unexpected base type: " + mBaseType);
		}
	}

	/**
	 * Create SQL name of this data type
	 */
	@Override
	public String	toString()
	{
		switch( mBaseType)
		{
			case Types.BOOLEAN:
				return "BOOLEAN";
			case Types.TINYINT:
				return "TINYINT";
			case Types.SMALLINT:
				return "SMALLINT";
			case Types.INTEGER:
				return "INT";
			case Types.BIGINT:
				return "BIGINT";
			case Types.REAL:
				return "REAL";
			case Types.DOUBLE:
				// Factory-built DOUBLE never carries parameters, so only the plain "DOUBLE" name
				// is produced for it.
				if( mParams.length == 0)
				{
					return "DOUBLE";
				}
				else
				{
					return String.format( "DOUBLE %d", mParams[0]);
				}
			case Types.FLOAT:
				return "FLOAT";
			case Types.DECIMAL:
				return String.format( "DECIMAL(%d, %d)", mParams[0], mParams[1]);
			case Types.DATE:
				return "DATE";
			case Types.TIME:
				// Factory-built TIME has either no parameters or a precision plus time zone flag,
				// so mParams[1] exists when the list is not empty.
				if( mParams.length == 0)
				{
					return "TIME";
				}
				else if( Boolean.TRUE.equals( mParams[1]))
				{
					return String.format( "TIME(%d) WITH TIME ZONE", mParams[0]);
				}
				else
				{
					return String.format( "TIME(%d)", mParams[0]);
				}
			case Types.TIMESTAMP:
				if( mParams.length == 0)
				{
					return "TIMESTAMP";
				}
				else if( Boolean.TRUE.equals( mParams[1]))
				{
					return String.format( "TIMESTAMP(%d) WITH TIME ZONE", mParams[0]);
				}
				else
				{
					return String.format( "TIMESTAMP(%d)", mParams[0]);
				}
			case Types.CHAR:
				return String.format( "CHAR(%d)", mParams[0]);
			case Types.VARCHAR:
				return String.format( "VARCHAR(%d)", mParams[0]);
			case Types.CLOB:
				return "CLOB";
			default:
				return "?";
		}
	}

	/**
	 * Reverses toString(); unknown names throw RuntimeException, and a null string throws
	 * NullPointerException.
	 */
	public static ColumnType parse( String str)
	{
		if( "BIGINT".equals( str))
		{
			return getBigInt();
		}
		else if( "BOOLEAN".equals( str))
		{
			return getBoolean();
		}
		else if( str.startsWith( "CHAR("))
		{
			// Takes the text between "CHAR(" and the last character, assumed to be ")"; e.g.
			// "CHAR(10)" gives length 10.
			String lengthStr = str.substring( 5, str.length() - 1);
			return getChar( Integer.parseInt( lengthStr));
		}
		else if( str.startsWith( "VARCHAR("))
		{
			String lengthStr = str.substring( 8, str.length() - 1);
			return getVarChar( Integer.parseInt( lengthStr));
		}
		else if( "CLOB".equals( str))
		{
			return getClob();
		}
		else if( "DATE".equals( str))
		{
			return getDate();
		}
		else if( str.startsWith( "DECIMAL("))
		{
			// "DECIMAL(10, 2)" yields "10, 2", split at the comma into precision 10 and scale 2; a
			// missing comma makes substring fail.
			String paramsStr = str.substring( 8, str.length() - 1);
			// scan for comma
			int commaPos = paramsStr.indexOf( ',');
			String param1 = paramsStr.substring( 0, commaPos).trim();
			String param2 = paramsStr.substring( commaPos + 1, paramsStr.length()).trim();
			return getDecimal( Integer.parseInt( param1), Integer.parseInt( param2));
		}
		else if( str.startsWith( "DOUBLE"))
		{
			// nothing useful to check...
			return getDouble();
		}
		else if( "FLOAT".equals( str) || "REAL".equals( str))
		{
			return getReal();
		}
		else if( "INT".equals( str))
		{
			return getInt();
		}
		else if( "SMALLINT".equals( str))
		{
			return getSmallInt();
		}
		else if( "TINYINT".equals( str))
		{
			return getTinyInt();
		}
		else if( str.startsWith( "TIMESTAMP"))
		{
			if( str.length() == "TIMESTAMP".length())
			{
				return getTimestamp();
			}
			else
			{
				// find precision
				int openBracketPos = str.indexOf( '(');
				if( -1 == openBracketPos)
				{
					throw new RuntimeException( "Malformed TIMESTAMP");
				}
				int closeBracketPos = str.indexOf( ')', openBracketPos + 1);
				if( -1 == closeBracketPos)
				{
					throw new RuntimeException( "Malformed TIMESTAMP");
				}
				String precisionStr = str.substring( openBracketPos + 1, closeBracketPos);
				// The time zone flag is taken from the string's ending only, e.g. "TIMESTAMP(9)
				// WITH TIME ZONE" gives precision 9 with zone.
				return getTimestamp( Integer.parseInt( precisionStr), str.endsWith( "WITH TIME ZONE"));
			}
		}
		else if( str.startsWith( "TIME"))
		{
			if( str.length() == "TIME".length())
			{
				return getTime();
			}
			else
			{
				// find precision
				int openBracketPos = str.indexOf( '(');
				if( -1 == openBracketPos)
				{
					throw new RuntimeException( "Malformed TIME");
				}
				int closeBracketPos = str.indexOf( ')', openBracketPos + 1);
				if( -1 == closeBracketPos)
				{
					throw new RuntimeException( "Malformed TIME");
				}
				String precisionStr = str.substring( openBracketPos + 1, closeBracketPos);
				return getTime( Integer.parseInt( precisionStr), str.endsWith( "WITH TIME ZONE"));
			}
		}
		else
		{
			throw new RuntimeException( "Unsupported type: " + str);
		}
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals( Object o)
	{
		if( this == o)
		{
			return true;
		}
		if( !(o instanceof ColumnType))
		{
			return false;
		}
		ColumnType other = (ColumnType) o;
		// compare base types, and if equal compare the parameters
		return mBaseType == other.mBaseType &&
				Arrays.equals( mParams, other.mParams);
	}
	
	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		// Consistent with equals(): equal base types and equal parameter arrays give the same
		// hash.
		return mBaseType + Arrays.hashCode( mParams);
	}


}
