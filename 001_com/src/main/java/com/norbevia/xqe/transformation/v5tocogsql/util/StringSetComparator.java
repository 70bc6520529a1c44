/*
 * Orders string sets lexicographically: elements are compared pairwise in each set's iteration
 * order, the first unequal pair decides, and a set that is a prefix of the other sorts first.
 */
package com.norbevia.xqe.transformation.v5tocogsql.util;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

public class StringSetComparator implements Comparator<TreeSet<String>>
{
	@Override
	public int compare( TreeSet<String> v1, TreeSet<String> v2 )
	{
		Iterator<String> v1Iter = v1.iterator();
		Iterator<String> v2Iter = v2.iterator();
		
		while( v1Iter.hasNext() && v2Iter.hasNext() )
		{
			String strFromV1 = v1Iter.next();
			String strFromV2 = v2Iter.next();
			int comparisonResult = strFromV1.compareTo( strFromV2 );
			
			if( comparisonResult != 0 ) return comparisonResult;
		}
		
		// For example, {"a","b"} against {"a","b","c"} leaves the loop with no difference, then
		// sizes 2 < 3 give -1.
		if( v1.size() == v2.size() ) {
			return 0;
		}
		if( v1.size() < v2.size() ) {
			return -1;
		}
		
		return 1;
	}
}
