package com.norbevia.xqe.data.providers.relational.jdbc.util;

import com.norbevia.xqe.data.providers.relational.jdbc.JDBCTabularResult;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.xqejapi.IRSAPIHasColumns;

/**
 * A DirectAccessJDBCRow is a collection of DirectAccessJDBCValue columns
 * that read their values directly from the JDBC result set.
 * 
 */
public class DirectAccessJDBCRow implements IRSAPIHasColumns 
{
	
	/**
	 * One wrapper per column of the row the constructor was given, in the same order, so index i
	 * here is column i of that row.
	 */
	DirectAccessJDBCValue [] values = null;
	
	/**
	 * Each wrapper keeps its column position so it can read that column from the result set later,
	 * on demand.
	 */
	public DirectAccessJDBCRow(RowValue row, JDBCTabularResult jt)
	{
		int n = row.getNumColumns();
		values = new DirectAccessJDBCValue[n];
		for (int i=0; i<values.length; i++)
		{
			values[i] = new DirectAccessJDBCValue((Value)row.getColumn(i), jt, i);
		}
	}
	
	/**
	 * 
	 * @return - this api returns the number of columns or values in the row. 
	 */
	public int getNumColumns()
	{
		
		return(values.length);
	}

	/**
	 *
   * Return the ith column in row.
	 * @param i - index of the the column
	 * @return the IValue at column 0..row.getNumColumns()-1. 
	 */
	public IValue getColumn(int i)
	{
		return(values[i]);
	}
	
	/**
	 * Return all columns in the row.
	 * @return the IValues of columns 0..row.getNumColumns()-1. 
	 */
	public IValue[] getColumns()
	{
		return(values);
	}
	
	/**
	 * Call after the result set moves to another row, so each column reloads on its next read
	 * instead of returning the previous row's value.
	 */
	public void invalidate()
	{
	  for (int i=0; i<values.length; i++)
	  {
	    values[i].invalidate();
	  }
	}
}
