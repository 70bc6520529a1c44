/*
 * Adds security to a pipeline result set. Visibility checks, capturing and looking up secured
 * ordinals, and the security-enabled flag all go to one SecuredResultSetHelper, built in the
 * constructor from either an interpreter context or a security manager. Marking tuples as errors
 * is not done during construction; it waits until executeDeferredProducerAdditions is called.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter.pipeline;

import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.SecuredResultSetHelper;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;

public class SecuredPipelineResultSet extends PipelineResultSet {

	/**
	 * Assigned once by whichever constructor runs, so every override below queries the same helper
	 * state.
	 */
	private final SecuredResultSetHelper srsh;

	public SecuredPipelineResultSet(CrossJoinedSet qs, InterpreterContext ic) {
		super(qs);
		this.srsh = new SecuredResultSetHelper(ic);
	}

	public SecuredPipelineResultSet(CrossJoinedSet qs, SecurityManagerInterface theSecManager) {
		super(qs);
		this.srsh = new SecuredResultSetHelper(theSecManager);
	}


	public SecuredPipelineResultSet(ISet[] axisSets, ISet slicerSet, InterpreterContext ic) {
		super(axisSets, slicerSet);
		this.srsh = new SecuredResultSetHelper(ic);
	}

	public SecuredPipelineResultSet(InterpreterContext interpreterContext){
		super(interpreterContext);
		this.srsh = new SecuredResultSetHelper(interpreterContext);
	}

	/**
	 * The error marking is tied to the deferred-producer hook here, whereas the synchronous
	 * variant does it in its constructors.
	 */
	@Override
	public void executeDeferredProducerAdditions() {
		srsh.setTuplesToError(this);
	}

	@Override
	public boolean isTupleValueVisible(Number cellOrdinal) {
		// Passes this result set along with the ordinal so the helper can resolve the cell against
		// it.
		return srsh.isTupleValueVisible(cellOrdinal, this);
	}
	
	@Override
	public boolean isTupleValueVisible(ITuple tuple) {
		return srsh.isTupleValueVisible(tuple);
	}	

	@Override
	public void captureSecuredOrdinal(Number cellOrdinal) {
		srsh.captureSecuredOrdinal(cellOrdinal);		
	}

	@Override
	public boolean isSecuredOrdinal(Number ordinal) {
		return srsh.isSecuredOrdinal(ordinal);
	}

	@Override
	public boolean isSecurityEnabled() {
		return srsh.isSecurityEnabled();
	}

	/**
	 * @return the srsh
	 */
	public SecuredResultSetHelper getSecurityHelper() {
		return srsh;
	}

}
