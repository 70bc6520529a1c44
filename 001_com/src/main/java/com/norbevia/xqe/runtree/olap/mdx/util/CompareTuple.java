package com.norbevia.xqe.runtree.olap.mdx.util;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;

import java.util.Comparator;

/**
 * Accepts Tuple or TupleValue on either side; any other object leaves a null and makes compare
 * throw NullPointerException.
 */
public class CompareTuple implements Comparator<Object>
{

	/**
	 * The compare method compares objects of type Tuple or TupleValue
	 * @param o1 first object to compare
	 * @param o2 second object to compare
	 * @return value of comparison
	 */
	@Override
	public int compare(Object o1, Object o2)
	{
		Tuple t1 = null;
		Tuple t2 = null;
		
		if (o1 instanceof TupleValue)
			t1 = ((TupleValue)o1).getTuple();
		else if (o1 instanceof Tuple)
			t1 = (Tuple)o1;
		
		if (o2 instanceof TupleValue)
			t2 = ((TupleValue)o2).getTuple();
		else if (o2 instanceof Tuple)
			t2 = (Tuple)o2;
		
		return t1.compareTo(t2);
	}

}
