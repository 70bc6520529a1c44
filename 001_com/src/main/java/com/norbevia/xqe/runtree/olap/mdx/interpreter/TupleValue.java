/*
 * Pairs a tuple with its cell so tuples can be sorted by cell value. compareTo uses the Value
 * comparison when the first cell's object is a Value, a case-insensitive comparison when both
 * objects are strings, and the numeric cell values otherwise; a ties comparable, used only when
 * set on both sides, breaks equal results.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.resultset.interfaces.ITuple;

public class TupleValue implements Comparable<Object> {
	
	private final Tuple tuple;
	private final Cell cell;
	Comparable tiesComp = null;
	
	public TupleValue(ITuple t, Cell c) {
		cell = c;
		tuple = (Tuple)t;
		
	}
	
	public double getCellValue()
	{
		return cell.getNumericValue();
	}
	
	public String getCellStringValue()
	{
		return cell.getStringValue();
	}
	

	@Override
	public int compareTo(Object o) 
	{
		final Object value1 = getCell().getObjectValue();
		final Object value2 = (((TupleValue)o).getCell()).getObjectValue();
		int compValue = 0;
		
		if(value1 instanceof Value)
		{
			compValue = ((Value)value1).compareTo(value2);
		}
		
		else if(value1 instanceof String && value2 instanceof String)
		{
			compValue = ((String)value1).compareToIgnoreCase((String)value2);
		}
		
		else
		{
			compValue = Double.compare(getCellValue(),  ((TupleValue)o).getCellValue());
			
			// Flips the result when either value is NaN: Double.compare ranks NaN above every
			// number, so NaN against 5 gives 1, flipped to -1, and NaN sorts before numbers.
			if(Double.isNaN(this.getCellValue()) || Double.isNaN(((TupleValue)o).getCellValue()))
				compValue *= -1;
		}
		if (compValue ==0 && tiesComp !=null && ((TupleValue)o).tiesComp !=null)
		{
			compValue = tiesComp.compareTo (((TupleValue)o).tiesComp);
		}
		return compValue;

	}
	
	@Override
	public String toString()
	{
		return "t:" + tuple + "value :" + cell;
	}
	
	


	/**
	 * @return the cell
	 */
	public Cell getCell() {
		return cell;
	}
	
	
	/**
	 * @return the tuple
	 */
	public Tuple getTuple() {
		return tuple;
	}

	public void setTiesComp (Comparable theTiesComp)
	{
		tiesComp = theTiesComp;
	}
}
