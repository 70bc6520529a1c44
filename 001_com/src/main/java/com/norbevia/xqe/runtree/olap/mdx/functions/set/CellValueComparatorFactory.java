package com.norbevia.xqe.runtree.olap.mdx.functions.set;

import com.norbevia.xqe.runtree.olap.mdx.functions.Utilities;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NullBehavior;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.SimpleTupleValueComparator;
import com.ibm.icu.text.Collator;

import java.util.Comparator;

/**
 * Simple factory class to create consistent comparators;
 */
public class CellValueComparatorFactory {

	/**
	 * Builds a comparator using the current configuration 
	 * 
	 * @param interpreterContext The interpreterContext to read configuration from
	 * @param useOrdinalsToBreakTies if set to true orders items by ordinal when the wrapped comparator is 0
	 * @return the configured comparator
	 */
	public static Comparator<Object> getComparator( InterpreterContext interpreterContext, boolean useOrdinalsToBreakTies ) {
		NullBehavior nullHandling = Utilities.getNullBehavior( interpreterContext );
		Collator collator = interpreterContext.getXDataContext().getLocalCollator();
				
		Comparator<Object> c = new SimpleTupleValueComparator( collator, false, nullHandling );
		if( useOrdinalsToBreakTies ) {
			// Breaking ties by ordinal gives a total order, so cells with equal values are never
			// treated as duplicates in sorted collections.
			c = new UseOrdinalToBreakTieComparator( c );
		}
		
		return c;
	}
	
	private static class UseOrdinalToBreakTieComparator
		implements Comparator<Object> {

		private final Comparator<Object> valueComparator;

		/**
		 * Wraps a {@link Comparator} to order by ordinal when the wrapped {@link Comparator} returns 0
		 * 
		 * @param aValueComparator the wrapped/inner comparator
		 */
		UseOrdinalToBreakTieComparator( Comparator<Object> aValueComparator ) {
			valueComparator = aValueComparator;
		}

		public int compare(Object o1, Object o2) {
			int compareResult = valueComparator.compare( o1, o2 );
			if( compareResult == 0 ) {
				Cell c1 = (Cell)o1;
				Cell c2 = (Cell)o2;
				// Lower ordinals sort first; equal ordinals fall back to the inner result of 0.
				if( c1.getOrdinal() < c2.getOrdinal() ) {
					return -1;
				}
				if( c2.getOrdinal() < c1.getOrdinal() ) {
					return 1;
				}
			}
			return compareResult;
		}
	}
}
