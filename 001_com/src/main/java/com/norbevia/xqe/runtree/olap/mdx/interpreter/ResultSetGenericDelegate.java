package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.resultset.interfaces.ITuple;

import java.util.ArrayList;
import java.util.List;

/**
 * The main idea of the delegates is that they allow building/rebuilding
 * cell and axis lists in separate instances and then commit the result
 * to the main result set.
 */
public class ResultSetGenericDelegate
{
	/**
	 * The result set that rebuilt cells and axes are committed to.
	 */
	protected AbstractResultSet resultSet = null;
	protected List<TupleValue> tupleValues = null;
	
	// Constructor
	public ResultSetGenericDelegate(AbstractResultSet rs)
	{
		resultSet = rs;
		tupleValues = new ArrayList<TupleValue>(); 
	}
	
	// Add a new tuple value
	public void addTupleValue(ITuple tuple, Cell cell)
	{
		tupleValues.add(new TupleValue(tuple, cell));
	}
	
	// Rebuild the cells in the result set
	public void rebuildCellList() 
	{
		// Cells are added in the order their tuple values were collected.
		for (TupleValue tv : tupleValues)
		{
			resultSet.addCell(tv.getTuple(), tv.getCell());
		}
	}
	
	// Rebuild the axes in the result set
	public void rebuildAxesList() throws InterpreterException {}
}
