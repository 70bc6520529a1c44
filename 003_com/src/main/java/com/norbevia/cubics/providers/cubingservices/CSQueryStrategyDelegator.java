package com.norbevia.cubics.providers.cubingservices;

import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.virtual.VirtualQueryStrategy;
import com.ibm.cubeservices.mdx.sapi.ICSCube;

/**
 * Picks the concrete strategy in setCube; execute and getTupleValues must not be called before
 * that.
 */
public class CSQueryStrategyDelegator extends QueryStrategy {

	/** Runs the older form and adds the values it gathered to the result set. */
	@Override
	public void execute(CrossJoinedSet cjs, IResultSet resultSet) throws InterpreterException
	{
		execute(cjs);
		CSQueryStrategyDelegator.addTupleValues(getTupleValues(), resultSet);
	}

	/** Adds each gathered tuple value as a cell of the result set; null adds nothing. */
	public static void addTupleValues(TupleValue[] values, IResultSet resultSet) throws InterpreterException
	{
		if (values == null) return;
		for (TupleValue value : values) {
			resultSet.addCell(value.getTuple(), value.getCell());
		}
	}
	
	QueryStrategy delegate = null;

	public void execute(CrossJoinedSet cjs) throws InterpreterException {

		assert(delegate != null);
		delegate.execute(cjs);

	}

	public TupleValue[] getTupleValues() {

		assert(delegate != null);
		return delegate.getTupleValues();

	}



	/**
	 * @param c
	 *
	 * Creates the appropriate type of query strategy based on the cube.
	 */
	public void setCube(ICube c) {

		
		  // State 2 selects the mock strategy ahead of the virtual check.
		  if(((ICSCube)c).getState() == 2){ 
			delegate = new
		  CSMockQueryStrategy(); } else 
			  if(((ICSCube)c).isVirtual()) {
		              delegate = new VirtualQueryStrategy();
		  } else {
			  delegate = new CSQueryStrategy();
		  }		 

		// The cube is forwarded so the chosen strategy is bound to the same cube.
		delegate.setCube(c);


	}

}
