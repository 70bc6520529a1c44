/*
 * Picks, from a set and the cells evaluated for its tuples, the tuples whose values add up to a
 * given percentage of the set's non-error grand total. getTopSet puts a zero-valued entry at every
 * set position and replaces the entries named by cell ordinals with the real cells. It then sorts
 * them and walks from the small end when ascending is true, or from the large end otherwise.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.set;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NullObject;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * The BottomPercent function gets the smallest members of a set until their running total
 * reaches the specified percentage of the grand total of the set's values.
 * Members whose values are errors are kept in the result without adding to the running total.
 */
public class BottomPercent
	extends TopPercent {

	private static final double ONE_HUNDRED = 100;
	public static final String BOTTOMPERCENT_FUNCTION_NAME = "BottomPercent";

	@Override
	public Class<?> getSubjectType() {
		return null;
	}

	@Override
	public Class<?>[][] getArguments() {
		Class<?>[] a = { Set.class,
				Set.class };
		Class<?>[][] result = { a };
		return result;
	}

	@Override
	public Class<?> getReturnType() {
		return Set.class;
	}

	@Override
	public String getName() {
		return BOTTOMPERCENT_FUNCTION_NAME;
	}

	@Override
	public Set getTopSet( Set s,
			boolean ascending,
			double maxPercent,
			TreeSet<Cell> rs,
			InterpreterContext interpreterContext )
		throws InterpreterException {

		Set result = null;
		// A set of zero or one tuple is already its own answer, so it is returned without looking
		// at the cells.
		if( s.size() <= 1 ) {
			return s;
		}

		double grandTotal = 0.0;
		TupleValue[] tupleValuesToSort = null;
		Cell fobj;
		Tuple setTuple = null;

		// With no cells, or a first cell holding NullObject, there is nothing to total, so a
		// single tuple is returned: head(1) when not ascending, tail(1) when ascending.
		if( rs == null ) {
			if( !ascending ) {
				return  (Set)s.head( 1 );
			} else {
				return s.tail( 1 );
			}
		}

		fobj = rs.first();
		if( fobj.getObjectValue() instanceof NullObject ) {
			if( !ascending ) {
				return  (Set)s.head( 1 );
			} else {
				return s.tail( 1 );
			}
		}
		// Tuples with no matching cell keep this zero value, so they still take part in the sort
		// and count as zero.
		tupleValuesToSort = new TupleValue[(int)s.size()];
		int tupleValueIdx = 0;
		IIterator setIter = s.iterator();
		while (setIter.hasNext()) {
			setTuple = (Tuple)((ITuple)setIter.next()).copy();

			Value v = DataValueFactory.createDoubleValue();
			v.set(0.0);
			v.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);
			Cell cell = new Cell(-1L, v);
			new TupleValue(setTuple, cell);
			
			tupleValuesToSort[tupleValueIdx] = new TupleValue(setTuple,  cell);
			// This tie-break key falls with position: in a four-tuple set the first gets 3 and the
			// last gets 0.
			tupleValuesToSort[tupleValueIdx].setTiesComp(tupleValuesToSort.length - tupleValueIdx - 1);
			tupleValueIdx++;
		}

		Iterator<Cell> cellIt = rs.iterator();

		if( cellIt.hasNext() ) {
			while( cellIt.hasNext() ) {
				Cell cell = cellIt.next();
				setTuple = (Tuple)s.getTuple(cell.getOrdinal());
				TupleValue tupleValue = new TupleValue( setTuple, cell );
				// A cell's ordinal is its position in the set, so the cell replaces the zero entry
				// at that index. Error cells stay out of the grand total.
				tupleValueIdx = (int)cell.getOrdinal();
				tupleValuesToSort[tupleValueIdx] = tupleValue;
				tupleValuesToSort[tupleValueIdx].setTiesComp(tupleValuesToSort.length - tupleValueIdx - 1);
				Value theValue = (Value)tupleValue.getCell().getValue();
				if( !theValue.isError() ) {
					grandTotal += tupleValuesToSort[tupleValueIdx].getCellValue();
				}

			}
		}

		// sort smallest to largest
		Arrays.sort( tupleValuesToSort );
		ArrayList<Tuple> al = new ArrayList<Tuple>();

		double totalSoFar = 0.0;
		TupleValue tupleValue;
		int tupleIdx;
		// Example: values 10, 20, 30 and 40 with maxPercent 25 give a grandTotal of 100 and a
		// maxValue of 25. Ascending takes 10 (total 10), then 20 (total 30), then stops, so the
		// tuple that crosses the limit is included.
		double maxValue = grandTotal * maxPercent / ONE_HUNDRED;
		for( int i = 0; i < tupleValuesToSort.length; i++ ) {
			if( ascending ) {
				tupleIdx = i;
			} else {
				tupleIdx = tupleValuesToSort.length - i - 1;
			}

			tupleValue= tupleValuesToSort[tupleIdx];
			// error values are kept without counting towards the total
			Value theValue = (Value)tupleValue.getCell().getValue();
			// Error tuples are added only while the walk lasts; any that sort after the break
			// point are dropped.
			if ( theValue.isError() ) {
				al.add( tupleValue.getTuple() );
				continue;
			}
			double cellValue = tupleValue.getCellValue();
			// The limit is checked before adding, and a running total of zero never stops the
			// loop, so the first non-error tuple is always taken, even when maxPercent is 0.
			if( totalSoFar >= maxValue && totalSoFar != 0.0 ) {
				break;
			}
			totalSoFar += cellValue;
			al.add( tupleValue.getTuple() );
		}

		result = new Set( al.toArray( new Tuple[0] ) );
		return result;
	}

}
