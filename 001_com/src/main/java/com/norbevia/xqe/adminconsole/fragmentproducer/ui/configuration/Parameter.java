/*
 * Mutable name/value pair. Equality and hash use the name alone, while compareTo orders by name
 * and then by value. So two parameters with the same name but different values are equal yet
 * compare as nonzero.
 */
package com.norbevia.xqe.adminconsole.fragmentproducer.ui.configuration;

public class Parameter implements Comparable<Parameter>
{
    private String mname;
    private String mvalue;

    public Parameter(String name, String value)
    {
        mname = name;
        mvalue = value;
    }

    public String getName()
    {
        return mname;
    }

    public void setName(String name)
    {
        mname = name;
    }

    public String getValue()
    {
        return mvalue;
    }

    public void setValue(String value)
    {
        mvalue = value;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        Parameter otherParam = null;
        try
        {
            // Casting an object of another type throws ClassCastException, which is caught and
            // reported as not equal.
            otherParam = (Parameter)obj;
        }
        catch (Exception e)
        {
            return false;
        }
        return mname.equals(otherParam.mname);
    }

    @Override    
    public int hashCode()
    {
        // Consistent with equals, which compares names only
        return mname == null ? 0 : mname.hashCode();
    }

    public int compareTo(Parameter obj)
    {
        int val = 1;
        try
        {
            Parameter otherParam = obj;
            val = mname.compareTo(otherParam.mname);
            if (val == 0)
            {
                // When the names tie, the values decide by string order. For example, (a, 2)
                // against (a, 10) gives a positive result because '2' sorts after '1'.
                val = mvalue.compareTo(otherParam.mvalue);
            }
            return val;
        }
        catch (Exception e)
        {
            // Any failure here, such as a null name or value, is rethrown as an unchecked
            // exception that wraps the original.
            throw new RuntimeException(e);
        }
    }
    
    @Override
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(mname);
        buffer.append(": ");
        buffer.append(mvalue);
        return buffer.toString();
    }

}
