package com.norbevia.xqe.runtree.olap.mdx.util;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.pool.XQEBigIntegerPool;
import com.norbevia.xqe.util.pool.XQELongPool;

import java.math.BigInteger;

/**
 * Numbers here are either Long or BigInteger. Results that fit in 63 bits come back as pooled
 * Longs; larger ones stay as BigInteger.
 */
public class NumberOp 
{
    public static final BigInteger LONG_MAX_VALUE_AS_BIGINT = BigInteger.valueOf(Long.MAX_VALUE);

    /**
     * 63 bits is the largest magnitude a signed long can hold, so bitLength() <= 63 means
     * longValue() is exact.
     */
    public static final int LONG_MAX_VALUE_BITLENGTH = 63;

    /**
     * Long.MIN_VALUE doubles as the marker for a quantity that cannot be represented.
     */
    public static final long NEGATIVE_ORDINAL = Long.MIN_VALUE;
   
    private static final String OVERFLOW_MSG = "Long operation overflow: ";
    
    public static long noOverflowMultiply( long a, long b )
        throws XQERuntimeException
    {
        // The product is checked by dividing it back, which holds for any signs. Example: a=4,
        // b=3 gives 12 / 4 == 3, so 12 is returned.
        long r = a * b;
        if ( a == 0 ||
             ( r / a == b && !( a == -1 && b == Long.MIN_VALUE ) ) )
            return r;
        
        throw new XQERuntimeException( 
            XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
            OVERFLOW_MSG + a + " * " + b );
    }
    
    /**
     * Same test as noOverflowMultiply, but it returns the Long.MIN_VALUE marker instead of
     * throwing.
     */
    public static long multiplyQuantities( long a, long b )
    {
        long r = a * b;
        if ( a == 0 ||
             ( r / a == b && !( a == -1 && b == Long.MIN_VALUE ) ) )
            return r;
        
        // Cannot represent quantity
        return Long.MIN_VALUE;
    }

    public static Number convertNumberToLong(Number n)
    {
    	if (n instanceof Long)
        {
            return n;
        }
        else if (((BigInteger)n).compareTo( LONG_MAX_VALUE_AS_BIGINT ) < 0)
        {
            return XQELongPool.getLong((n).longValue());
        }

    	return n;
    }
    
    
    public static long addQuantities( long a, long b )
    {
        // Quantities are non-negative, so a negative operand yields the marker.
        if ( a < 0 ||
             b < 0 )
            return Long.MIN_VALUE;

        // Example: a=Long.MAX_VALUE-1, b=2 fails this test and gives the marker instead of
        // wrapping.
        if ( a <= (Long.MAX_VALUE - b) )
        {
            // can represent ordinal
            return a + b;
        }
        
        return Long.MIN_VALUE;
    }

    public static Number multiply( Number a, Number b )
    {       
        boolean aLong = false;
        boolean bLong = false;
        
        if (a instanceof Long)
            aLong = true;
        
        if (b instanceof Long)
            bLong = true;
    
        // Every non-Long operand below is cast to BigInteger, so other Number types throw
        // ClassCastException.
        if (aLong && bLong)
           return multiply( a.longValue(), b.longValue() );
          
        BigInteger result = null;
        if (aLong)
            result = ((BigInteger)b).multiply(BigInteger.valueOf((Long)a));
        else if (bLong)
            result = ((BigInteger)a).multiply(BigInteger.valueOf((Long)b));
        else
            result = ((BigInteger)a).multiply((BigInteger)b);
        
        if (result.bitLength() <= LONG_MAX_VALUE_BITLENGTH)
            return XQELongPool.getLong(result.longValue());
        else
            return result;
    }
    

    public static Number multiply( long a, long b )
    {
        // Note - There are problems with detecting result of multiply
        // operation exceeds the range of Long.  Zero and positive
        // numbers can be detected via division, but negative numbers
        // are more problematic (such as Long.MAX_VALUE * -1 or
        // Long.MIN_VALUE * -1) .  It may be possible to treat this
        // case as a pure special case by checking for values below
        // Long.MIN_VALUE, and treated independently.  
        // Also, the return value of Long.MIN_VALUE would be insufficient
        // to be treated as an error.
        long result = NumberOp.multiplyQuantities( a, b );

        // A non-negative result means the multiply was exact. A negative one, whether the marker
        // or a negative operand, is redone in BigInteger.
        if (result >= 0)  // None of the negative numbers will be captured
            return XQELongPool.getLong(result);
        // The result is not narrowed here, so a small negative product comes back as a BigInteger.
        return BigInteger.valueOf(a).multiply(BigInteger.valueOf(b));        
    }
    
    public static Number add( Number a, Number b )
    {
        boolean aLong = false;
        boolean bLong = false;
        
        if (a instanceof Long)
            aLong = true;
        
        if (b instanceof Long)
            bLong = true;
    
        if (aLong && bLong)
           return add( a.longValue(), b.longValue() );
          
        BigInteger result = null;
        if (aLong)
            result = ((BigInteger)b).add(BigInteger.valueOf((Long)a));
        else if (bLong)
            result = ((BigInteger)a).add(BigInteger.valueOf((Long)b));
        else
            result = ((BigInteger)a).add((BigInteger)b);
        
        if (result.bitLength() <= LONG_MAX_VALUE_BITLENGTH)
            return XQELongPool.getLong(result.longValue());
        else
            return result;
    }
    
    public static Number add( long a, long b )
    {
        // TODO - If we start imposing smaller types in the NumberOp then we should create an
        //        overflow exception if we get a result that is too small.
        
        long result = NumberOp.addQuantities( a, b );
        // A non-negative result means a valid sum of two non-negative operands.
        if (result >= 0)
            return XQELongPool.getLong(result);
        // Operands of opposite signs cannot overflow, so plain long addition is exact. Example: -5
        // + 3 gives -2.
        if ((a< 0 && b > 0) || (a > 0 && b < 0))
            return XQELongPool.getLong(a+b);
        // Reached when both operands share a sign, or one is zero and the other negative.
        // BigInteger avoids wraparound, for example when two large negative values are added.
        return BigInteger.valueOf(a).add(BigInteger.valueOf(b)); 
    }
    
    public static Number divide( Number a, Number b )
    {
        boolean aLong = false;
        boolean bLong = false;
        
        if (a instanceof Long)
            aLong = true;
        
        if (b instanceof Long)
            bLong = true;
    
        if (aLong && bLong)
        { 
           // Long division truncates toward zero; a zero divisor throws ArithmeticException.
           return XQELongPool.getLong(a.longValue() / b.longValue());
        }
        BigInteger result = null;
        if (aLong)
            result = BigInteger.valueOf(a.longValue()).divide((BigInteger)b);
        else if (bLong)
            result = ((BigInteger)a).divide(BigInteger.valueOf(b.longValue()));
        else
            result = ((BigInteger)a).divide((BigInteger)b);
        
        // BigInteger division also truncates toward zero, and the result is narrowed back to a
        // Long when it fits.
        if (result.bitLength() <= LONG_MAX_VALUE_BITLENGTH)
            return XQELongPool.getLong(result.longValue());
        else
            return result;
    }
    
    public static Number divide( long a, long b )
    {
        // TODO - If we start imposing smaller types in the NumberOp then we should create an
        //        overflow exception if we get a result that is too small.
        return XQELongPool.getLong(a / b);
    }
    
    public static Number mod( long a, long b )
    {
        // TODO - If we start imposing smaller types in the NumberOp then we should create an
        //        overflow exception if we get a result that is too small.
        return XQELongPool.getLong(a % b);
    }
    
    public static Number mod( Number a, Number b )
    {
        boolean aLong = false;
        boolean bLong = false;
        
        if (a instanceof Long)
            aLong = true;
        
        if (b instanceof Long)
            bLong = true;
    
        if (aLong && bLong)
        { 
           // Two Longs use %, whose sign follows the dividend, while the BigInteger branches below
           // use mod, which is never negative. Example: -7 and 3 give -1 here but 2 below, and a
           // negative BigInteger divisor throws.
           return XQELongPool.getLong(a.longValue() % b.longValue());
        }
        BigInteger result = null;
        if (aLong)
            result = BigInteger.valueOf(a.longValue()).mod((BigInteger)b);
        else if (bLong)
            result = ((BigInteger)a).mod(BigInteger.valueOf(b.longValue()));
        else
            result = ((BigInteger)a).mod((BigInteger)b);
        
        if (result.bitLength() <= LONG_MAX_VALUE_BITLENGTH)
            return XQELongPool.getLong(result.longValue());
        else
            return result;
    }
    
    /**
     * Will compare numbers where nulls are treated as zero.
     * @param a
     * @param b
     * @return
     */
    public static int compareWithNull(Number a, Number b)
    {
        // Null counts as zero. Example: compareWithNull(null, 5) compares 0 with 5 and returns a
        // negative number.
        if (a == null && b == null)
        {
            return 0;
        }
        else if (a == null)
        {
            a = XQELongPool.getLong(0L);
        }
        else if (b == null)
        {
            b = XQELongPool.getLong(0L);
        } 
        return compare( a, b );
    }

    public static int compare(Number a, Number b)
    {
        boolean aLong = false;
        boolean bLong = false;
        
        if (a instanceof Long)
            aLong = true;
        
        if (b instanceof Long)
            bLong = true;
    
        // Mixed operand types are compared through BigInteger, so a Long and a BigInteger of equal
        // value compare as 0.
        if (aLong && bLong)
            return ((Long)a).compareTo((Long)b);
          
        if (aLong)
            return XQEBigIntegerPool.getBigInteger(a.longValue()).compareTo( (BigInteger)b );
        else
        {
            if (bLong)
                return ((BigInteger)a).compareTo(XQEBigIntegerPool.getBigInteger(b.longValue()));
            else
                return ((BigInteger)a).compareTo((BigInteger)b);
        }
    }

    /**
     * Makes sure that a + b will not result in an overflow.
     * 
     * @param a
     * @param b
     * @return a + b
     * @throws XQERuntimeException
     */
    public static long noOverflowPlus( long a, long b )
        throws XQERuntimeException
    {
        // Overflow past either end of the long range is tested, choosing the bound by the sign
        // of b.
        if ( b < 0 ? a >= (Long.MIN_VALUE - b) : a <= (Long.MAX_VALUE - b) )
            return a + b;
        
        throw new XQERuntimeException( 
            XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
            OVERFLOW_MSG + a + " + " + b );
    }    

    public static Number subtract( long a, long b )
    {
        // An invalid difference comes back as a Long holding the Long.MIN_VALUE marker, not a
        // negative result.
        return XQELongPool.getLong(NumberOp.subtractQuantities(a,b));
    }
        
    public static Number subtract( Number a, Number b )
    {   
        boolean aLong = false;
        boolean bLong = false;
        
        if (a instanceof Long)
            aLong = true;
        
        if (b instanceof Long)
            bLong = true;
    
        if (aLong && bLong)
            return subtract(((Long)a).longValue(),((Long)b).longValue());
          
        BigInteger result = null;
        if (aLong)
            result = BigInteger.valueOf((Long)a).subtract((BigInteger)b);
        else
        {
            if (bLong)
                result = ((BigInteger)a).subtract(BigInteger.valueOf((Long)b));
            else
                result = ((BigInteger)a).subtract((BigInteger)b);
        }
        
        if (result.bitLength() <= LONG_MAX_VALUE_BITLENGTH)
            return XQELongPool.getLong(result.longValue());
        else
            return result;
    }
    
    /**
     * Quantities must not go below zero. A negative operand, or a smaller than b, yields the
     * Long.MIN_VALUE marker.
     */
    public static long subtractQuantities( long a, long b )
    {
        if ( a < 0 ||
             b < 0 )
            return Long.MIN_VALUE;
        
        if ( a < b  )
            return Long.MIN_VALUE;

        return a - b;
    }
    
}
