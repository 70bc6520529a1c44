/*
 * Wraps a Java Number as a cube expression value and implements the expression operators for it,
 * each returning a new value object rather than changing this one. Every binary operator checks
 * its argument in the same order. An ErrorValue argument is returned as is, and a missing value
 * gets a fixed rule. After that, the bits of the argument's getCSValueType decide how it is read.
 * Arithmetic works in double and comparisons return BooleanValue, while the bitwise operators
 * first truncate both sides to int. An argument type these branches do not accept gives ErrorValue
 * code 12 for arithmetic and bitwise operators, and false for comparisons.
 */
package com.zalnenex.mdx.datamodel;

import com.zalnenex.mdx.CubeMessage;

public class NumericValue extends AbstractValue implements INumericValue
{
    /**
     * Shared error value with code 11 and the ERR_NUMBER message, built once when the class loads;
     * it is public and not final, so any code can reassign it.
     */
    public static ErrorValue    mErrorValue = new ErrorValue(11,
                                                             CubeMessage.getFormattedString("ERR_NUMBER"));
    /**
     * The wrapped number, assigned only by the constructors. Every read goes through intValue or
     * doubleValue, so its concrete class shows only in toString and getObjectValue.
     */
    private Number              mNumVal;

    public NumericValue(int intval)
    {
        mNumVal = new Integer(intval);
    }

    public NumericValue(double dblval)
    {
        mNumVal = new Double(dblval);
    }

    /**
     * Keeps the given reference without checks; a null num is accepted here but makes every getter
     * and toString throw NullPointerException later.
     */
    public NumericValue(Number num)
    {
        mNumVal = num;
    }

    /**
     * Narrows through Number.intValue, so for a Double the fraction is dropped toward zero: 2.9
     * gives 2 and -2.9 gives -2.
     */
    public int getInteger()
    {
        return mNumVal.intValue();
    }

    public double getDouble()
    {
        return mNumVal.doubleValue();
    }

    /**
     * 128 is 0x80, the bit the operators below test to recognize a numeric argument, so another
     * NumericValue always takes the numeric branch.
     */
    public int getCSValueType()
    {
        return 128;
    }

    public Object getObjectValue()
    {
        return mNumVal;
    }

    public String toString()
    {
        return mNumVal.toString();
    }

    /**
     * Sums as doubles, so the result holds a Double even for two integers: 2 + 3 gives a value
     * whose toString is 5.0. A missing argument leaves this value as the result.
     */
    public AbstractValue add(AbstractValue v)
    {
        if (v.isErrorValue()) return v;
        if (v.isMissingValue()) return this;

        if ((v.getCSValueType() & 0x80) != 0)
            return new NumericValue(this.getDouble() + ((INumericValue) v).getDouble());
        else
            return new ErrorValue(12,
                                  CubeMessage
                                          .getFormattedString("ERR_NUMERIC_ARGUMENT"));
    }

    /**
     * As in add, a missing argument acts like zero and this same instance is returned.
     */
    public AbstractValue subtract(AbstractValue v)
    {
        if (v.isErrorValue()) return v;
        if (v.isMissingValue()) return this;

        if ((v.getCSValueType() & 0x80) != 0)
            return new NumericValue(this.getDouble() - ((INumericValue) v).getDouble());
        else
            return new ErrorValue(12,
                                  CubeMessage
                                          .getFormattedString("ERR_NUMERIC_ARGUMENT"));
    }

    /**
     * Unlike add and subtract, a missing argument makes the result the missing value itself, not
     * this number.
     */
    public AbstractValue multiply(AbstractValue v)
    {
        if (v.isErrorValue()) return v;
        if (v.isMissingValue()) return v;

        if ((v.getCSValueType() & 0x80) != 0)
            return new NumericValue(this.getDouble() * ((INumericValue) v).getDouble());
        else
            return new ErrorValue(12,
                                  CubeMessage
                                          .getFormattedString("ERR_NUMERIC_ARGUMENT"));
    }

    /**
     * A missing divisor becomes 0 in double arithmetic, which does not throw: 5 over missing gives
     * Infinity and 0 over missing gives NaN. A numeric zero divisor behaves the same way.
     */
    public AbstractValue divide(AbstractValue v)
    {
        if (v.isErrorValue())
            return v;
        else if (v.isMissingValue()) return new NumericValue(this.getDouble() / 0);

        if ((v.getCSValueType() & 0x80) != 0)
            return new NumericValue(this.getDouble() / ((INumericValue) v).getDouble());
        else
            return new ErrorValue(12,
                                  CubeMessage
                                          .getFormattedString("ERR_NUMERIC_ARGUMENT"));
    }

    /**
     * As with divide, a missing divisor becomes a double 0, and x % 0.0 yields NaN for any x
     * instead of throwing.
     */
    public AbstractValue mod(AbstractValue v)
    {
        if (v.isErrorValue())
            return v;
        else if (v.isMissingValue()) return new NumericValue(this.getDouble() % 0);

        if ((v.getCSValueType() & 0x80) != 0)
            return new NumericValue(this.getDouble() % ((INumericValue) v).getDouble());
        else
            return new ErrorValue(12,
                                  CubeMessage
                                          .getFormattedString("ERR_NUMERIC_ARGUMENT"));
    }

    /**
     * Subtracts from 0 in double, so the result is a Double even when an Integer is wrapped.
     */
    public AbstractValue negative()
    {
        return new NumericValue(0 - this.getDouble());
    }

    public AbstractValue positive()
    {
        return this;
    }

    /**
     * A missing argument compares as 0, so 3 < missing is false and -1 < missing is true. A
     * numeric argument (bit 0x80) is compared by its double. A value with bit 0x100 is cast to
     * BooleanValue and compared by getIntVal. Any other type yields false rather than an error.
     */
    public AbstractValue lessThan(AbstractValue av)
    {
        if (av.isErrorValue()) return av;
        if (av.isMissingValue()) return new BooleanValue(this.getDouble() < 0);
        if ((av.getCSValueType() & 0x80) != 0)
        {
            double doubleval = ((INumericValue) av).getDouble();
            return new BooleanValue(this.getDouble() < doubleval);
        } else if ((av.getCSValueType() & 0x100) != 0)
        {
            double doubleval = ((BooleanValue) av).getIntVal();
            return new BooleanValue(this.getDouble() < doubleval);
        } else
            return new BooleanValue(false);
    }

    public AbstractValue greaterThan(AbstractValue av)
    {
        if (av.isErrorValue()) return av;
        if (av.isMissingValue()) return new BooleanValue(this.getDouble() > 0);
        if ((av.getCSValueType() & 0x80) != 0)
        {
            double doubleval = ((INumericValue) av).getDouble();
            return new BooleanValue(this.getDouble() > doubleval);
        } else if ((av.getCSValueType() & 0x100) != 0)
        {
            double doubleval = ((BooleanValue) av).getIntVal();
            return new BooleanValue(this.getDouble() > doubleval);
        } else
            return new BooleanValue(false);
    }

    public AbstractValue lessOrEqualTo(AbstractValue av)
    {
        if (av.isErrorValue()) return av;
        if (av.isMissingValue()) return new BooleanValue(this.getDouble() <= 0);
        if ((av.getCSValueType() & 0x80) != 0)
        {
            double doubleval = ((INumericValue) av).getDouble();
            return new BooleanValue(this.getDouble() <= doubleval);
        } else if ((av.getCSValueType() & 0x100) != 0)
        {
            double doubleval = ((BooleanValue) av).getIntVal();
            return new BooleanValue(this.getDouble() <= doubleval);
        } else
            return new BooleanValue(false);
    }

    public AbstractValue greaterOrEqualTo(AbstractValue av)
    {
        if (av.isErrorValue()) return av;
        if (av.isMissingValue()) return new BooleanValue(this.getDouble() >= 0);
        if ((av.getCSValueType() & 0x80) != 0)
        {
            double doubleval = ((INumericValue) av).getDouble();
            return new BooleanValue(this.getDouble() >= doubleval);
        } else if ((av.getCSValueType() & 0x100) != 0)
        {
            double doubleval = ((BooleanValue) av).getIntVal();
            return new BooleanValue(this.getDouble() >= doubleval);
        } else
            return new BooleanValue(false);
    }

    /**
     * Uses double ==, so a NaN on either side never compares equal.
     */
    public AbstractValue equalTo(AbstractValue av)
    {
        if (av.isErrorValue()) return av;
        if (av.isMissingValue()) return new BooleanValue(this.getDouble() == 0);
        if ((av.getCSValueType() & 0x80) != 0)
        {
            double doubleval = ((INumericValue) av).getDouble();
            return new BooleanValue(this.getDouble() == doubleval);
        } else if ((av.getCSValueType() & 0x100) != 0)
        {
            double doubleval = ((BooleanValue) av).getIntVal();
            return new BooleanValue(this.getDouble() == doubleval);
        } else
            return new BooleanValue(false);
    }

    /**
     * Negates the double equality test for numeric and BooleanValue arguments; an argument of any
     * other type gives false.
     */
    public AbstractValue notEqualTo(AbstractValue av)
    {
        if (av.isErrorValue()) return av;
        if (av.isMissingValue()) return new BooleanValue(this.getDouble() != 0);
        if ((av.getCSValueType() & 0x80) != 0)
        {
            double doubleval = ((INumericValue) av).getDouble();
            return new BooleanValue(!(this.getDouble() == doubleval));
        } else if ((av.getCSValueType() & 0x100) != 0)
        {
            double doubleval = ((BooleanValue) av).getIntVal();
            return new BooleanValue(!(this.getDouble() == doubleval));
        } else
            return new BooleanValue(false);
    }

    /**
     * Both sides are truncated through getInteger before the AND, so 5.7 AND 3 is 5 & 3 = 1. A
     * missing argument counts as 0, giving 0, and a BooleanValue argument contributes its
     * getIntVal.
     */
    public AbstractValue doExprAnd(AbstractValue v)
    {
        int i;
        if (v.isErrorValue()) return v;
        if (v.isMissingValue()) return new NumericValue(this.getInteger() & 0);

        if ((v.getCSValueType() & 0x80) != 0)
            return new NumericValue(this.getInteger() & ((INumericValue) v).getInteger());
        else if ((v.getCSValueType() & 0x100) != 0)
        {
            i = ((BooleanValue) v).getIntVal();
            return new NumericValue(this.getInteger() & i);
        } else
            return new ErrorValue(12,
                                  CubeMessage
                                          .getFormattedString("ERR_NUMERIC_ARGUMENT"));
    }

    /**
     * Same dispatch as doExprAnd with |; a missing argument acts as 0, so the result is this value
     * truncated to int.
     */
    public AbstractValue doExprOr(AbstractValue v)
    {
        int i;
        if (v.isErrorValue()) return v;
        if (v.isMissingValue()) return new NumericValue(this.getInteger() | 0);

        if ((v.getCSValueType() & 0x80) != 0)
            return new NumericValue(this.getInteger() | ((INumericValue) v).getInteger());
        else if ((v.getCSValueType() & 0x100) != 0)
        {
            i = ((BooleanValue) v).getIntVal();
            return new NumericValue(this.getInteger() | i);
        } else
            return new ErrorValue(12,
                                  CubeMessage
                                          .getFormattedString("ERR_NUMERIC_ARGUMENT"));
    }

    /**
     * Same dispatch as doExprAnd with ^; XOR with a missing argument also returns the truncated
     * int unchanged.
     */
    public AbstractValue doExprXor(AbstractValue v)
    {
        int i;
        if (v.isErrorValue()) return v;
        if (v.isMissingValue()) return new NumericValue(this.getInteger() ^ 0);

        if ((v.getCSValueType() & 0x80) != 0)
            return new NumericValue(this.getInteger() ^ ((INumericValue) v).getInteger());
        else if ((v.getCSValueType() & 0x100) != 0)
        {
            i = ((BooleanValue) v).getIntVal();
            return new NumericValue(this.getInteger() ^ i);
        } else
            return new ErrorValue(12,
                                  CubeMessage
                                          .getFormattedString("ERR_NUMERIC_ARGUMENT"));
    }

    /**
     * Bitwise complement of the truncated int, equal to -x-1: 5 gives -6 and 2.9 gives -3.
     */
    public AbstractValue doExprNot()
    {
        return new NumericValue(~this.getInteger());
    }
}
