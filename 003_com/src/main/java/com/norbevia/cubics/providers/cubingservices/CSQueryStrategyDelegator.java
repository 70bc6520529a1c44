package com.norbevia.cubics.providers.cubingservices;

import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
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
