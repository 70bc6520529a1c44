/*
 * Wraps a Java String as a cube expression value whose operators return new value objects.
 * Comparisons use the comparator from ICUStringUtils. An ErrorValue argument is passed back, a
 * missing argument compares as the empty string, and a string argument (bit 0x200) is compared
 * directly. For a date argument (bit 0x400), this string is parsed through the argument's
 * convertStringToDate before the dates are compared. add concatenates through concat, while the
 * other arithmetic and bitwise operators always answer with an ErrorValue of code 12.
 */
package com.zalnenex.mdx.datamodel;

import com.zalnenex.mdx.CubeMessage;
import com.ibm.cubeservices.mdx.common.ICUStringUtils;

import java.util.Date;

public class StringValue extends AbstractValue implements IStringValue
{
    /**
     * The wrapped text; assigned only by the constructor and returned unchanged by getString and
     * toString.
     */
    private String mString;

    /**
     * Construct a string value
     * 
     * @param string
     */
    public StringValue(String string)
    {
        // Stored without checks, so a null string is kept and later returned as null by getString
        // and toString.
        mString = string;
    }

    /**
     * Get String 
     * 
     * @return a String associated with this StringValue object.
     */
    public String getString()
    {
        return mString;
    }

    public String toString()
    {
        return mString;
    }

    /**
     * 512 is 0x200, the bit that concat and the comparisons test to recognize a string argument.
     */
    public int getCSValueType()
    {
        return 512;
    }

    public Object getObjectValue()
    {
        // When isMissingValue reports this value as missing, a new MissingValue object is returned
        // in place of the text, so callers may receive either type.
        if (isMissingValue()) return new MissingValue();
        return mString;
    }

    /**
     * A missing argument leaves this string as the result, and a string argument is appended, so
     * ab with cd gives abcd. Any other type, a number included, gives ErrorValue code 15 instead
     * of being turned into text.
     */
    public AbstractValue concat(AbstractValue string)
    {
        if (string.isErrorValue()) return string;
        if (string.isMissingValue()) return this;

        if ((string.getCSValueType() & 0x200) != 0)
            return new StringValue(this.getString()
                    + ((StringValue) string).getString());
        else
            return new ErrorValue(
                                  15,
                                  CubeMessage
                                          .getFormattedString("ERR_STRING_ARGUMENT"));
    }

    /**
     * With a missing argument, the result is true only if the comparator orders this text before
     * the empty string. For a date argument, the argument parses this string. When
     * convertStringToDate returns null, control falls through to false, as it does for any type
     * that is neither string nor date.
     */
    public AbstractValue lessThan(AbstractValue av)
    {
        if (av.isErrorValue()) return av;
        if (av.isMissingValue()) return new BooleanValue(ICUStringUtils.getStringComparator().compare(
                                                                         this.getString(), "") < 0);
        if ((av.getCSValueType() & 0x200) != 0)
        {
            String stringval = ((IStringValue) av).getString();
            return new BooleanValue(ICUStringUtils.getStringComparator().compare(
                                                                                 this.getString(),
                                                                                 stringval) < 0);
        } else if ((av.getCSValueType() & 0x400) != 0)
        {
            Date dateval = ((DateValue) av).convertStringToDate(mString);
            if (dateval != null)
                return new BooleanValue(dateval.before(((IDateValue) av).getDate()));
        }
        return new BooleanValue(false);
    }

    public AbstractValue greaterThan(AbstractValue av)
    {
        if (av.isErrorValue()) return av;
        if (av.isMissingValue()) return new BooleanValue(ICUStringUtils.getStringComparator().compare(
                                                                         this.getString(), "") > 0);
        if ((av.getCSValueType() & 0x200) != 0)
        {
            String stringval = ((IStringValue) av).getString();
            return new BooleanValue(ICUStringUtils.getStringComparator().compare(
                                                                                 this.getString(),
                                                                                 stringval) > 0);
        } else if ((av.getCSValueType() & 0x400) != 0)
        {
            Date dateval = ((DateValue) av).convertStringToDate(mString);
            if (dateval != null)
                return new BooleanValue(dateval.after(((IDateValue) av).getDate()));
        }
        return new BooleanValue(false);
    }

    /**
     * Built from Date.after or Date.equals, which compare millisecond instants, so the parsed text
     * must match the date's exact instant to count as equal.
     */
    public AbstractValue greaterOrEqualTo(AbstractValue av)
    {
        if (av.isErrorValue()) return av;
        if (av.isMissingValue()) return new BooleanValue(ICUStringUtils.getStringComparator().compare(
                                                                         this.getString(), "") >= 0);
        if ((av.getCSValueType() & 0x200) != 0)
        {
            String stringval = ((IStringValue) av).getString();
            return new BooleanValue(ICUStringUtils.getStringComparator().compare(
                                                                                 this.getString(),
                                                                                 stringval) >= 0);
        } else if ((av.getCSValueType() & 0x400) != 0)
        {
            Date dateval = ((DateValue) av).convertStringToDate(mString);
            if (dateval != null)
                return new BooleanValue(dateval.after(((IDateValue) av).getDate()) || dateval.equals(((IDateValue) av).getDate()));
        }
        return new BooleanValue(false);
    }

    /**
     * Mirror of greaterOrEqualTo, using before or equals on the parsed date.
     */
    public AbstractValue lessOrEqualTo(AbstractValue av)
    {
        if (av.isErrorValue()) return av;
        if (av.isMissingValue()) return new BooleanValue(ICUStringUtils.getStringComparator().compare(
                                                                         this.getString(), "") <= 0);
        if ((av.getCSValueType() & 0x200) != 0)
        {
            String stringval = ((IStringValue) av).getString();
            return new BooleanValue(ICUStringUtils.getStringComparator().compare(
                                                                                 this.getString(),
                                                                                 stringval) <= 0);
        } else if ((av.getCSValueType() & 0x400) != 0)
        {
            Date dateval = ((DateValue) av).convertStringToDate(mString);
            if (dateval != null)
                return new BooleanValue(dateval.before(((IDateValue) av).getDate()) || dateval.equals(((IDateValue) av).getDate()));
        }
        return new BooleanValue(false);
    }

    /**
     * Equality is decided by the comparator returning 0, so the result follows the comparator's
     * ordering rather than String.equals.
     */
    public AbstractValue equalTo(AbstractValue av)
    {
        if (av.isErrorValue()) return av;
        if (av.isMissingValue()) return new BooleanValue(ICUStringUtils.getStringComparator().compare(
                                                                         this.getString(), "") == 0);
        if ((av.getCSValueType() & 0x200) != 0)
        {
            String stringval = ((IStringValue) av).getString();
            return new BooleanValue(ICUStringUtils.getStringComparator().compare(
                                                                                 this.getString(),
                                                                                 stringval) == 0);
        } else if ((av.getCSValueType() & 0x400) != 0)
        {
            Date dateval = ((DateValue) av).convertStringToDate(mString);
            if (dateval != null)
                return new BooleanValue(dateval.equals(((IDateValue) av).getDate()));
        }
        return new BooleanValue(false);
    }

    /**
     * For a date argument whose text does not parse, and for types that are neither string nor
     * date, the result is false.
     */
    public AbstractValue notEqualTo(AbstractValue av)
    {
        if (av.isErrorValue()) return av;
        if (av.isMissingValue()) return new BooleanValue(ICUStringUtils.getStringComparator().compare(
                                                                         this.getString(), "") != 0);
        if ((av.getCSValueType() & 0x200) != 0)
        {
            String stringval = ((IStringValue) av).getString();
            return new BooleanValue(ICUStringUtils.getStringComparator().compare(
                                                                                 this.getString(),
                                                                                 stringval) != 0);
        } else if ((av.getCSValueType() & 0x400) != 0)
        {
            Date dateval = ((DateValue) av).convertStringToDate(mString);
            if (dateval != null)
                return new BooleanValue(!dateval.equals(((IDateValue) av).getDate()));
        }
        return new BooleanValue(false);
    }

    /**
     * Plus on strings means concatenation, so a non-string argument gets error code 15 from
     * concat, not the code 12 used by the other operators.
     */
    public AbstractValue add(AbstractValue v)
    {
        return concat(v);
    }

    /**
     * The argument is never inspected, so even an ErrorValue argument is replaced by this new code
     * 12 error rather than passed back as the comparisons do.
     */
    public AbstractValue subtract(AbstractValue v)
    {
        return new ErrorValue(12,
                              CubeMessage
                                      .getFormattedString("ERR_NUMERIC_ARGUMENT"));
    }

    /**
     * Same unconditional code 12 error as subtract, whatever the argument.
     */
    public AbstractValue multiply(AbstractValue v)
    {
        return new ErrorValue(12,
                              CubeMessage
                                      .getFormattedString("ERR_NUMERIC_ARGUMENT"));
    }

    /**
     * Division has no string meaning here; the argument, even a missing one, is ignored.
     */
    public AbstractValue divide(AbstractValue v)
    {
        return new ErrorValue(12,
                              CubeMessage
                                      .getFormattedString("ERR_NUMERIC_ARGUMENT"));
    }

    /**
     * Same unconditional code 12 error; no remainder is ever computed on text.
     */
    public AbstractValue mod(AbstractValue v)
    {
        return new ErrorValue(12,
                              CubeMessage
                                      .getFormattedString("ERR_NUMERIC_ARGUMENT"));
    }

    /**
     * The bitwise operators have no string meaning here; this and the following three return the
     * same error regardless of argument.
     */
    public AbstractValue doExprAnd(AbstractValue v)
    {
        return new ErrorValue(12,
                              CubeMessage
                                      .getFormattedString("ERR_NUMERIC_ARGUMENT"));
    }

    public AbstractValue doExprOr(AbstractValue v)
    {
        return new ErrorValue(12,
                              CubeMessage
                                      .getFormattedString("ERR_NUMERIC_ARGUMENT"));
    }

    public AbstractValue doExprXor(AbstractValue v)
    {
        return new ErrorValue(12,
                              CubeMessage
                                      .getFormattedString("ERR_NUMERIC_ARGUMENT"));
    }

    /**
     * The argument is ignored; the result is always an ErrorValue of code 12.
     */
    public AbstractValue doExprNot(AbstractValue v)
    {
        return new ErrorValue(12,
                              CubeMessage
                                      .getFormattedString("ERR_NUMERIC_ARGUMENT"));
    }
}
