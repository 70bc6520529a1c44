package com.norbevia.xqe.util;

/**
 * Holds two references, typed F and S (untyped when used raw); either may be null, and both can
 * be replaced after construction through the setters.
 */
public class Pair<F, S>
{
	/**
	 * The first element of this pair
	 */
	private F first;
	/**
	 * The second element of this pair
	 */
	private S second;

	public Pair()
	{
		super();
	}

	public Pair(F firstElement, S secondElement)
	{
		super();
	    first = firstElement;
	    second = secondElement;
	}

	/**
	 * Sets the first element of this pair to be firstElement
	 * 
	 * @param firstElement
	 *            The object to be set as the first element
	 */
	public void setFirst(F firstElement)
	{
	    first = firstElement;
	}

	/**
	 * Gets the stored first element of this pair.
	 * 
	 * @return Returns the first element of this pair
	 */
	public F getFirst()
	{
	    return first;
	}

	/**
	 * Sets the second element of this pair to be secondElement
	 * 
	 * @param secondElement
	 *            The object to be set as the second element
	 */
	public void setSecond(S secondElement)
	{
	    second = secondElement;
	}

	/**
	 * Returns the second element of this pair
	 * 
	 * @return The second element of this pair
	 */
	public S getSecond()
	{
	    return second;
	}

	/**
	 * Returns the hash code of a pair. The hash code of a pair is the sum of the
	 * hash codes of its non-null elements; if both elements are null the hash code
	 * is zero.
	 * 
	 * @return int The hash code of the pair
	 */
	@Override
	public int hashCode()
	{
		// When both elements are null the hash is zero, so two empty pairs that equals
		// reports as equal hash alike.
		if(first == null && second == null)
			return 0;
		
		int code = 0;
		
		// A null element contributes zero, so a pair with only a first of hash h hashes to h, the
		// same as a pair with only a second of hash h.
		if (first != null)
			code = first.hashCode();
		
		if (second != null)
			code += second.hashCode();

	    return code;
	}
	
	/**
	 * Returns true if the passed pair and this pair represent the same mapping
	 * 
	 * @param  obj Object The object that we are comparing to this pair
	 * @return Boolean  True if the two pairs have equal firsts and seconds
	 *         Otherwise false is returned.
	 */
	@Override
	public boolean equals(Object obj)
	{
		//Check for null and type
		if (!(obj instanceof Pair))
			return false;
		
		// Elements are compared field by field, with null equal only to null and non-null elements
		// compared by their own equals.
		Pair otherPair = (Pair) obj;
		
			
		//Since Object.equals doesnt' handle null values check both assume match if both null
		if (first == null)
		{
			if (otherPair.first != null)
				return false;
		}
		else if (!first.equals(otherPair.first))
		{
			return false;
		}
			
		//Since Object.equals doesnt' handle null values check both assume match if both null
		if (second == null)
		{
			if (otherPair.second != null)
				return false;
		}
		else if (!second.equals(otherPair.second))
		{
			return false;
		}

	    return true;
	}
}
