package com.norbevia.xqe.runtree.olap.mdx.functions.other;

import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Caster;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSetFactory;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.SetEvaluator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;

import java.util.Iterator;

/**
 * MDX function that replaces each cell's value with the named cell property, dropping cells that
 * lack it. The argument is either cells or sets, and the cells are changed in place.
 */
public class CellProperties implements Function 
{

	private static final String CELLPROPERTIES_FUNCTION_NAME = "CellProperties";

	/**
	 * Encapsulates the parameter ordinals.
	 */
	public enum Parameter {
		PROPERTY_NAME, // the name of the cell property to read
		VALUE // the cells whose property is read
	};	
	
	public CellProperties() {
	}

	public Class<?> getSubjectType() {
		return String.class;
	}

	public Class<?>[][] getArguments() {
		return new Class<?>[][] { { String.class} };
	}

	public int getMaxNumberOfArguments() {
		// The maximum equals the number of Parameter constants, so adding a constant raises the
		// argument limit.
		Parameter tmp[] = Parameter.values();
		
		return tmp.length;
	}

	public Class<?> getReturnType() {
		return Double.class;
	}

	public String getName() {
		return CELLPROPERTIES_FUNCTION_NAME;
	}

	public Object execute(Object subject, ParameterFetcher parameterFetcher) throws InterpreterException {	
		InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();
		Object cellValue = parameterFetcher.getParameter(Parameter.VALUE.ordinal());
		String propertyName;

		// The property name must be a string or a Value.
		Object objPropertyName = parameterFetcher.getParameter(Parameter.PROPERTY_NAME.ordinal());
		// Anything other than a String or Value is rejected before the cells are touched. The name
		// is upper-cased, so property lookup ignores case.
		if ( objPropertyName instanceof String || objPropertyName instanceof Value) 
		{
			if ( objPropertyName instanceof Value ) 
			{
				objPropertyName = ((Value) objPropertyName).getString();
			}
			propertyName = ((String) objPropertyName).toUpperCase();
		}
		else
		{
			throw new InterpreterException("Invalid second parameter for CellProperties " + objPropertyName);
		}

			// A scalar value is rejected
		if (cellValue instanceof Double  ||
			cellValue instanceof String  ||
		    cellValue instanceof Value ) 
		{
			throw new InterpreterException("Invalid first parameter for CellProperties " + cellValue);
		}

			// Get the result set for the value parameter
		IResultSet rs;
		 
		if ( cellValue instanceof TupleValue[]) 
		{
			rs = (ResultSet) Caster.cast(cellValue, ResultSet.class);
		} 
		else if (cellValue instanceof ResultSet )    
		{
			rs = (ResultSet) cellValue;
		}
		else 
		{
			// Anything that is neither tuple values nor a result set is cast to sets. Only the
			// first set is evaluated, against an empty set, with empty cells left out.
			Set[] sets = (Set[]) Caster.cast(cellValue, Set[].class);
			SetEvaluator setEvaluator = new SetEvaluator(interpreterContext);
			setEvaluator.setNonEmpty(true);
			rs = setEvaluator.getSetResults(sets[0], new Set(new Tuple[0]));			
		}
		// Cells are removed by ordinal while iterating, which needs a result set with random
		// access.
		rs = ResultSetFactory.ensureInstanceSupportsRandomAccess( rs );
		
			// for each cell in the set, grab the required property	
		Cell cell;
		Iterator<ICell> iter = rs.iterator();
		Double propertyValue;
		Long delayedRemovalCellOrdinal = null;
			
		while (iter.hasNext()) 
		{
			// This cast assumes the result set holds Cell instances.
			cell = (Cell) iter.next();
				
				// Remove the previous cell, if any, now that the iterator has moved past it.
		    if ( delayedRemovalCellOrdinal != null )
		    {
		      ((ResultSet)rs).removeCell( delayedRemovalCellOrdinal );
		      delayedRemovalCellOrdinal = null; // done deleting now
		   	}	

		   // The property value is cast to Double, so a property of any other type raises
		   // ClassCastException.
		   propertyValue = (Double) cell.getCellProperty( propertyName );

			// If the property exists make the value of the cell be that property
			// else the cell is dropped; its removal from the result set is
			// completed at the next round
		   if (propertyValue != null) 
		   {
			   cell.setValue(propertyValue);
		   } 
		   else 
		   {
				// remember the ordinal so the cell can be removed at the next round
			   iter.remove();

			   // The ordinal is kept so the cell is removed from the result set on the next pass.
			   // If the last cell lacks the property, this removal never runs.
			   delayedRemovalCellOrdinal = cell.getOrdinal();
		   }
		}			
		return rs;


	}
}
