package com.norbevia.xqe.runtree.olap.mdx.util;

import java.math.BigInteger;
import java.util.Comparator;

/**
 * CompareNumbers provides the compare method needed to enable the instantiation
 * of this interface. 
 */
public class CompareNumbers implements Comparator<Number> 
{
	/**
     * The compare method compares numbers of type Long or BigInteger.
     * 
     * @param arg0
     *                first number to compare
     * @param arg1
     *                second number to compare
     * @return value of comparison
	 */
	@Override
	public int compare(Number arg0, Number arg1) 
	{	
		// Type 1 marks a BigInteger; anything else is cast to Long, so other Number types throw
		// ClassCastException.
		int arg0Type = 0;
		int arg1Type = 0;

		if(arg0 instanceof java.math.BigInteger)
			arg0Type = 1;
		if(arg1 instanceof java.math.BigInteger)
			arg1Type = 1;

		if(arg0Type == 1 && arg1Type == 1)
			return ((BigInteger) arg0).compareTo((BigInteger) arg1);
		else if(arg0Type == 0 && arg1Type == 0)	
			return ((Long) arg0).compareTo((Long) arg1);
		else if (arg0Type == 0 && arg1Type == 1)
			return BigInteger.valueOf((Long) arg0).compareTo((BigInteger)arg1);
		else if (arg0Type == 1 && arg1Type == 0)
			return ((BigInteger)arg0).compareTo(java.math.BigInteger.valueOf((Long)arg1));
		else 
		{
			// Unreachable, since every type combination is handled above.
			return 0;
		}	
	}

	
	
}
