package com.norbevia.xqe.data.values;

import com.norbevia.xqe.data.types.NumericType;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Base class for all numerical values which supports conversion to/from integer types, floating types and BigDecimal.
 */
public abstract class NumericValue extends Value
    implements IAddable, ISubtractable, IMultiplicable, IDivisible, INegatable
{
    static final long serialVersionUID = -4231132006736867360L;
    
    // numeric constants
    public static final double ONE_HALF      = 0.5;
    public static final int    FIVE          = 5;
    public static final int    TEN           = 10;
    public static final double NEGATIVE_ZERO = -0.0;

    // modes for decimal rounding
    public static final int ROUND_NEAR   = 0;
    public static final int ROUND_UP     = 1;
    public static final int ROUND_DOWN   = 2;
    public static final int ROUND_ZERO   = 3;

    /**
     * Constructs a NumericValue instance of the given numeric type.
     */
    NumericValue(final NumericType typ)
    {
        super(typ);
    }

    /**
     * Copies the state and format id of the given value; a null reference makes this value NULL.
     * Subclasses read the payload afterwards when the source is OK.
     */
    @Override
    public void set(final IValue v)
    {
        if (v == null) {
            setNull();
            return;
        }
        copyStateFrom(v);
        if (!v.isNull()) {
            copyFormatIdFrom(v);
        }
    }

    /**
     * Checks that this value and the operand of a binary operation are both usable. When one is
     * not, this value takes the state of the first unusable one (this value's own state wins, a
     * null reference counts as NULL) and false is returned: the caller leaves the payload alone.
     */
    protected boolean validateStates(final IValue operand)
    {
        if (!isOK()) {
            return false;
        }
        if (operand == null) {
            setNull();
            return false;
        }
        final Value other = (Value) operand;
        if (!other.isOK()) {
            copyStateFrom(other);
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public abstract void add(IValue operand)
        throws XQERuntimeException;

    /**
     * {@inheritDoc}
     */
    public abstract void subtract(IValue operand)
        throws XQERuntimeException;

    /**
     * {@inheritDoc}
     * @throws ValueArithmeticException
     */
    public void subtract(final IValue dValue1, final IValue dValue2)
        throws ValueArithmeticException
    {
        set(dValue1);
        // The first operand is loaded into this value, then the second is subtracted in place, so
        // the result replaces the current contents.
        subtract(dValue2);
    }

    /**
     * {@inheritDoc}
     */
    public abstract void multiply(IValue operand)
        throws XQERuntimeException;

    /**
     * {@inheritDoc}
     */
    public abstract void divide(IValue operand)
        throws XQERuntimeException;
    
    /**
     * {@inheritDoc}
     */
    public abstract void mod(IValue operand) throws XQERuntimeException;

    /**
     * {@inheritDoc}
     */
    public abstract void abs()
        throws XQERuntimeException;
    
    /**
     * {@inheritDoc}
     */
    public abstract int sign()
        throws XQERuntimeException;

    /**
     * {@inheritDoc}
     */      
    public abstract void trunc(final int n);
    
    /**
     * {@inheritDoc}
     */      
     public abstract void round(final int n);
     
     /**
      * {@inheritDoc}
      */          
     public abstract void roundUp(final int n);
     
     /**
      * {@inheritDoc}
      */          
     public abstract void roundDown(final int n);

    /**
     * {@inheritDoc}
     */
    @Override
    public final void set(final Object theValue)
        throws XQERuntimeException
    {
        // A null argument clears the value rather than being passed to a typed setter.
        if (theValue == null) {
            setNull();
        } else if (theValue instanceof Byte) {
            set(((Byte) theValue).intValue());
        } else if (theValue instanceof Short) {
            set(((Short) theValue).shortValue());
        } else if (theValue instanceof Integer) {
            set(((Integer) theValue).intValue());
        } else if (theValue instanceof Long) {
            set(((Long) theValue).longValue());
        } else if (theValue instanceof Float) {
            set(((Float) theValue).floatValue());
        } else if (theValue instanceof Double) {
            set(((Double) theValue).doubleValue());
        } else if (theValue instanceof BigDecimal) {
            set((BigDecimal) theValue);
        } else if (theValue instanceof String) {
            set((String) theValue);
        } else if (theValue instanceof Value) {
            set((Value) theValue);
        } else {
            // Types not matched above fall through to the base class, which decides whether they
            // are accepted.
            super.set(theValue);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public abstract void set(final short theValue)
        throws XQERuntimeException;

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract void set(final int theValue)
        throws XQERuntimeException;

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract void set(final long theValue)
        throws XQERuntimeException;

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract void set(final BigDecimal theValue)
        throws XQERuntimeException;

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract void set(final double theValue)
        throws XQERuntimeException;

    /**
     * {@inheritDoc}
     */
    public abstract short getShort(final int thePrecision, 
        final int theScale) throws XQERuntimeException;

    /**
     * {@inheritDoc}
     */
    public abstract int getInteger(final int thePrecision, 
        final int theScale) throws XQERuntimeException;

    /**
     * {@inheritDoc}
     */
    public abstract BigDecimal getBigDecimal()
        throws XQERuntimeException;

    /**
     * {@inheritDoc}
     */
    public abstract BigDecimal getBigDecimal(final int thePrecision,
        final int theScale) throws XQERuntimeException;
    
    public abstract long getLong(final int thePrecision, 
        final int theScale) throws XQERuntimeException;

    /**
     * {@inheritDoc}
     */
    public abstract float getFloat()
        throws XQERuntimeException;

    /**
     * {@inheritDoc}
     */
    public abstract double getDouble()
        throws XQERuntimeException;

    /**
     * {@inheritDoc}
     */
    public abstract boolean isZero()
        throws XQERuntimeException;
    
    /**
     * {@inheritDoc}
     */
    public String getSQLLiteral() {
        // A null value yields a null literal rather than a string, so callers must handle null.
        return isNull() ? null : getString();
    }

    /**
     * Increment this NumericValue.
     * @exception ValueArithmeticException
     */
    public void increment()
        throws XQERuntimeException
    {
        // Adding the shared integer one leaves the result type to the subclass's add.
        add(IntegerValue.ONE);
    }

    /**
     * Negate this NumericValue.
     * @exception ValueArithmeticException
     */
    public void negate()
        throws XQERuntimeException
    {
        // Negation is done as multiplication by the shared integer minus one, so it follows the
        // subclass's multiply rules.
        multiply(IntegerValue.NEGATIVE_ONE);
    }

    /**
     * {@inheritDoc}
     */
    public void copyFrom(final IValue srcValue)
        throws XQERuntimeException
    {
        // The source must be a Value, or this cast throws ClassCastException.
        final Value pValue = (Value) srcValue;
        // The state and the number are copied (each subclass's set reads its payload); a null
        // source leaves the format id as it was.
        set(pValue);
        if (!pValue.isNull()) {
            copyFormatIdFrom(pValue);
        }
    }

    /**
     * Calculates integral value that is not greater than this NumericValue.
     */
    public void floor() {}

    /**
     * Calculates integer value that is not less than this NumericValue.
     */
    public void ceil() {}
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isNumeric()
    {
        // Every subclass reports numeric, which callers rely on to take arithmetic paths.
        return true;
    }

    /**
     * Utility for casting one BigDecimal to another BigDecimal with specific
     * precision and scale.  May throw exception if insufficient space after casting.
     * <p>
     * Uses the default rounding mode of {@link RoundingMode#HALF_DOWN}
     * </p>
     * @param aBigDecimal BigDecimal to cast
     * @param newPrecision desired precision
     * @param newScale desired scale
     * @return new casted value
     */
    protected static BigDecimal cast(final BigDecimal aBigDecimal, final int newPrecision, final int newScale)
    {
        return cast(aBigDecimal, newPrecision, newScale, RoundingMode.HALF_DOWN);
    }    
   
    /**
     * Utility for casting a BigDecimal to another BigDecimal with specific precision and scale
     * using a specific rounding mode.  Returns a new value.
     * May throw exception if insufficient space are available after casting operation.
     * @param aBigDecimal
     * @param newPrecision
     * @param newScale
     * @param roundingMode
     * @return casted BigDecimal
     */
    protected static BigDecimal cast(final BigDecimal aBigDecimal, final int newPrecision, final int newScale,
            final RoundingMode roundingMode) 
    {
        // Scale and precision are read once so each branch below compares against the same
        // original values.
        final int scale = aBigDecimal.scale();
        final int precision = aBigDecimal.precision();
        // An exact match returns the argument itself, not a copy, which is fine because BigDecimal
        // is immutable.
        if (precision == newPrecision && scale == newScale) {
            return aBigDecimal;
        } else if (precision == newPrecision) {
            // Same precision means only the scale changes, so rounding applies only to the
            // fractional digits.
            return aBigDecimal.setScale(newScale, roundingMode);
        } else {
            // Rebuilding from the unscaled digits with a MathContext rounds to the new precision
            // (HALF_UP, the MathContext default) before any scale change. For example, 123.456 at
            // precision 4 becomes 123.5.
            BigDecimal newValue = new BigDecimal(aBigDecimal.unscaledValue(), scale, new MathContext(newPrecision));
            if (scale == newScale) {
                return newValue;
            } else {
                // The second rounding uses the caller's mode, so a value can be rounded twice,
                // first by precision and then by scale.
                return newValue.setScale(newScale, roundingMode);
            }
        }
    }    

    /**
     * Returns false if null else if zero returns false else true
     */
    @Override
    public boolean getBoolean()
    {
        // Null is tested before zero so isZero is never called on a null value.
        if (isNull()) {
            return false;
        } else if (isZero()) {
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Returns the V5 literal (text version) of a numeric value.
     * <p>
     * Returns the value of getV5formattedString() by default.
     * </p>
     */
    @Override
    public String getV5Literal()
    {
        return getV5formattedString();
    }
}
