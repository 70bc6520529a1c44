/*
 * Holds three object references that are set through the constructor or the setters, and compares
 * triples slot by slot. Two triples are equal when each slot is null in both or equal by the
 * slot's own equals, and hashCode adds up the slot hashes so that equal triples hash alike.
 */
package com.norbevia.xqe.util;

public class Triple
{
    private Object first;
    private Object second;
    private Object third;

    public Triple()
    {
        // nothing to do
    }

    public Triple( Object firstElement, Object secondElement, Object thirdElement )
    {
        first = firstElement;
        second = secondElement;
        third = thirdElement;
    }

    public void setFirst( Object firstElement )
    {
        first = firstElement;
    }

    public Object getFirst()
    {
        return ( first );
    }

    public void setSecond( Object secondElement )
    {
        second = secondElement;
    }

    public Object getSecond()
    {
        return ( second );
    }

    public void setThird( Object thirdElement )
    {
        third = thirdElement;
    }
    public Object getThird()
    {
        return ( third );
    }

    public int hashCode()
    {
        // if all things are null, the hash is zero, so two empty triples that equals reports as
        // equal hash alike
        if (((first == null) && (second == null) && (third == null)))
            return 0;

        // Null slots add nothing, so hashes 3, null and 5 give 8. Sums ignore order, so swapped
        // elements collide, and large sums wrap as int arithmetic.
        int code = 0;
        if ( first != null )
            code = first.hashCode();
        if ( second != null )
            code += second.hashCode();
        if ( third != null )
            code += third.hashCode();
        return code;
    }

    public boolean equals(Object obj)
    {
    	// Any instance of a subclass passes this check, and the comparison below reads only the
    	// three slots.
    	if (!(obj instanceof Triple)) return false;

    	Triple otherTriple = (Triple) obj;
    	
    	if (first == null)
    	{
    	    if (otherTriple.first != null) return false; 
    	}
    	else
    	{
    	    if (!(first.equals(otherTriple.first))) return false;
    	}
    	
    	if (second == null)
        {
            if (otherTriple.second != null) return false; 
        }
        else
        {
            if (!(second.equals(otherTriple.second))) return false;
        }
	    
    	if (third == null)
        {
            if (otherTriple.third != null) return false; 
        }
        else
        {
            if (!(third.equals(otherTriple.third))) return false;
        }

    	// the triple is equal if and only if all three things are equal
    	return true;
    }
    
    /**
     * Only the first element is shown, so triples that differ only in the second or third slot
     * print alike.
     */
    public String toString()
    {
        return getFirst().toString();
    }
}
