package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DecimalValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQEMessageKeys;

/**
 * Exact numeric with caller-set precision and scale. Equality and hashing use both.
 */
public class DecimalType extends ExactNumericType
{
	// Required for serialisable objects in java
	static final long serialVersionUID = -1292624492665318144L;

	// Private constants
	private static final int THIRTY_ONE = 31;

	/** Name of the type */
	public static final String TYPE_NAME = "decimal";

	/**
	 * Minimum Precision of Decimal.
	 */
	public static final int MIN_PRECISION = 0;

	/**
	 * Maximum Precision of Decimal, unless the precision is unlimited
	 * (Integer.MAX_VALUE).
	 */
	public static final int MAX_PRECISION = 256;

	/**
	 * Maximum cached precision of Decimal.
	 */
	public static final int MAX_CACHED_PRECISION = 256;

  /**
   * MAX_SPECIALIZED_PRECISION defines the maximum number of digits
   * (precision) to be supported by a specialized decimal value class.
   */
  public static final int MAX_SPECIALIZED_PRECISION = 18;

  /** Minimum value allowed by the SCALE Parameter */
  public static final int MIN_SCALE = -256;

  /** Maximum value allowed by the SCALE Parameter */
  public static final int MAX_SCALE = 128;

  /** Default Precision of DECIMAL while using query parameters. */
  public static final int DEFAULT_PRECISION = 256;

  /** Default Scale of Decimal while using query parameters. */
  public static final int DEFAULT_SCALE = 2;

  /**
   * Constant holding the singleton data type specialised to the default
   * precision and scale.
   */
  public static final DecimalType DEFAULT_DECIMALTYPE = new DecimalType();

  /**
   * Create a default decimal type with precision of 256 and a scale of 2.
   *
   */
  DecimalType()
  {
    // The defaults give decimal(256,2).
    this( DEFAULT_PRECISION, DEFAULT_SCALE );
  }

  /**
   * Create a decimal type with the specified precision and scale of 2.
   *
   * @param iPrecision Precision for the new type.
   *
   */
  DecimalType( int iPrecision )
  {
    this( iPrecision, DEFAULT_SCALE );
  }

  /**
   * Create a decimal type with the specified precision and scale.
   *
   * @param iPrecision Precision for the new type.
   * @param iScale Scale of the new type.
   *
   * @exception TypeRuntimeException if the parameters are not valid.
   */
  public DecimalType( int iPrecision, int iScale )
    throws TypeRuntimeException
  {
    // Fields are stored before the checks below, so an invalid pair still throws rather than
    // yielding a type.
    super( (byte) 12, iPrecision, iScale );

    // Integer.MAX_VALUE is the only precision above 256 that is accepted, and it marks unlimited
    // precision.
    boolean isUnlimitedUpperBoundry = ( iPrecision == Integer.MAX_VALUE );

    // Valid when 0 <= precision <= 256 (or unlimited) and -256 <= scale <= precision. For example,
    // (10,2) and (5,-3) pass, while (10,11) and (300,2) throw.
    if ( iPrecision < MIN_PRECISION ||
    ( iPrecision > MAX_PRECISION && !isUnlimitedUpperBoundry ) ||
      iScale < MIN_SCALE ||
      iScale > iPrecision )
  {
      throw new TypeInvalidArgumentException( XQEMessageKeys.DAT_DecimalTypeInvalid,
                                                            Integer.toString(iPrecision), Integer.toString(iScale) );
  }
}

  /**
   * Create a new empty decimal data value.
   *
   * @return IValue Empty decimal data value.
   */
  @Override
  public IValue createValue()
  {
    return DataValueFactory.createDecimalValue( this );
  }

  /**
   * Gets the byte count that encodes one decimal value.
   *
   * @return The byte count that encodes one decimal value.
   */
  @Override
  public int getEncodedValueSize()
  {
    return DecimalValue.getEncodedSize();
  }

  /**
   * Gets type name for the type
   *
   * @return DecimalType name
   */
  @Override
  public String getTypeName()
  {
    return TYPE_NAME;
  }

  // Map the decimal type to SQL string DECIMAL(n,s)
   @Override
  public String getSQLText()
  {
    StringBuilder buffer = new StringBuilder();
    buffer.append( getSQLTypeName() );
    // For precision 10 and scale 2 this appends "(10,2)" to the SQL type name.
    buffer.append( String.format( "(%1$d,%2$d)", precision, scale ));
    return buffer.toString();
  }

  /**
   * Returns a String describing the decimal number as: decimal(%d, %d)
   *
   * @return String describing the decimal number
   *
   */
  @Override
  public String toString()
  {
    // Unlike ExactNumericType.toString, precision and scale always appear, even when scale is 0.
    return "decimal(" + precision + "," + scale + ")";
  }

  /**
   * Gets the length in bytes for decimal.
   *
   * @return The length in bytes.
   */
  @Override
  public int sizeOf()
  {
    // For precision 10 this is (9/2)+1+1 = 6, and for precision 9 it is 4+1+1 = 6. Precision 0
    // gives 2, since -1/2 truncates to 0.
    return ((precision-1)/2)+1+1;
  }

  @Override
  public int getLength()
  {
    return ((precision-1)/2)+1+1;
  }

  /**
   * Get CCL length of the type.
   *
   * @return int CCL length.
   */
  @Override
  public int getCCLLength()
  {
    // Precision 10 gives 6 and precision 9 gives 5, so for odd precisions this is one less than
    // sizeOf.
    return (precision / 2)+1;
  }

  /**
   * Return the model string for the type.
   *
   * @return the model string for the type.
   */
  @Override
  public String toModelType()
  {
    return "decimal";
  }

  /**
   * Determine if the object passed is an instance of decimal with same precision and scale
   * then return true.
   *
   * @param obj Object to compare against
   *
   * @return (boolean) True if the same, false otherwise.
   */
  @Override
  public boolean equals( Object obj )
  {
    if ( obj instanceof DecimalType )
    {
      DecimalType other = (DecimalType) obj;

      // Subclasses of DecimalType with matching precision and scale also compare equal.
      return getScale() == other.getScale() && getPrecision() == other.getPrecision();
    }

    return false;

  }

  /**
   * The hash code for the type.
   *
   * @return The hash code.
   */
  @Override
  public int hashCode()
  {
    // Uses the same scale and precision that equals compares. For scale 2 and precision 10 it adds
    // 2*31+10 = 72.
    return super.hashCode() + getScale() * THIRTY_ONE + getPrecision();
  }
  
    /**
     * @return the java.sql.Types.DECIMAL value
     */
    @Override
    public int getJDBCType()
    {
        return 3;
  }
}
