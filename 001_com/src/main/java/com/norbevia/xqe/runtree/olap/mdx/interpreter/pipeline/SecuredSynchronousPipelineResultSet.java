/*
 * Adds security to the synchronous pipeline result set. Visibility checks, capturing and looking
 * up secured ordinals, and the security-enabled flag all go to one SecuredResultSetHelper, built
 * from an interpreter context or a security manager. The synchronous parent leaves
 * executeDeferredProducerAdditions empty, so each constructor calls setTuplesToError immediately.
 * By then the parent constructor has created the cell set and the helper field has been assigned.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter.pipeline;

import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.SecuredResultSetHelper;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;

public class SecuredSynchronousPipelineResultSet extends SynchronousPipelineResultSet {

	private final SecuredResultSetHelper srsh;

	public SecuredSynchronousPipelineResultSet(CrossJoinedSet qs, InterpreterContext ic) {
		super(qs);
		this.srsh = new SecuredResultSetHelper(ic);
		// Must come after the helper is assigned because it runs through srsh. Each constructor
		// repeats this call, since no later hook in this class does it.
		this.srsh.setTuplesToError(this);
	}

	public SecuredSynchronousPipelineResultSet(CrossJoinedSet qs, SecurityManagerInterface theSecManager) {
		super(qs);
		this.srsh = new SecuredResultSetHelper(theSecManager);
		this.srsh.setTuplesToError(this);
	}

	public SecuredSynchronousPipelineResultSet(ISet[] axisSets, ISet slicerSet, InterpreterContext ic) {
		super(axisSets, slicerSet);
		this.srsh = new SecuredResultSetHelper(ic);
		this.srsh.setTuplesToError(this);
	}

	public SecuredSynchronousPipelineResultSet(InterpreterContext interpreterContext){
		super(interpreterContext);
		this.srsh = new SecuredResultSetHelper(interpreterContext);
		this.srsh.setTuplesToError(this);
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
