/*
 * Extends ResultSet so that cell visibility, secured-ordinal tracking and the security-enabled
 * flag are all answered by a SecuredResultSetHelper held in srsh. Most constructors build that
 * helper from an interpreter context or from an explicit security manager, then pass this result
 * set to its setTuplesToError. The copy constructor reuses the source's helper instead. Each
 * override forwards to the helper, passing this where an ordinal must be resolved against the
 * result set.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.pipeline.SecuredPipelineResultSet;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;

public class SecuredResultSet extends ResultSet {
	/**
	 * Shared by reference with result sets copied from this one through the copy constructor.
	 */
	SecuredResultSetHelper srsh;
	
	// The interpreter is used to retrieve the security manager from the context
	protected SecuredResultSet(CrossJoinedSet qs, InterpreterContext ic) {
		super(qs);
		srsh = new SecuredResultSetHelper(ic);
		// Unlike the other constructors, this one calls setTuplesToError only when the context
		// yields a security manager.
		if(srsh.getSecurityManager()!=null)
			srsh.setTuplesToError(this);
	}	
	
	// The security manager is explicitly supplied.
	protected SecuredResultSet(CrossJoinedSet qs, SecurityManagerInterface theSecManager) {
		super(qs);
		srsh = new SecuredResultSetHelper(theSecManager);
		srsh.setTuplesToError(this);
	}
	
	protected SecuredResultSet(ISet[] theAxes, ISet aSlicer, InterpreterContext ic) {
		super(theAxes, aSlicer);
		srsh = new SecuredResultSetHelper(ic);
		srsh.setTuplesToError(this);
	}

	public SecuredResultSet(InterpreterContext interpreterContext) {
		super(interpreterContext);
		srsh = new SecuredResultSetHelper(interpreterContext);
		srsh.setTuplesToError(this);
	}
	
	protected SecuredResultSet(AbstractResultSet rs) {
			super(rs);
			// The helper is taken from a SecuredResultSet or SecuredPipelineResultSet source; for
			// any other source srsh is not assigned.
			if (rs instanceof SecuredResultSet) {
				srsh = ((SecuredResultSet)rs).srsh;
			} else if (rs instanceof SecuredPipelineResultSet) {
				srsh = ((SecuredPipelineResultSet)rs).getSecurityHelper();
			}
	}
	
	public SecuredResultSet() {
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.resultset.AbstractResultSet#isTupleValueVisible(java.lang.Number)
	 */
	@Override
	public boolean isTupleValueVisible(Number cellOrdinal) {
		// Passes this so the helper can resolve the ordinal against this result set's tuples.
		return srsh.isTupleValueVisible(cellOrdinal, this);
	}
	
	@Override
	public boolean isTupleValueVisible(ITuple tuple){		
		return srsh.isTupleValueVisible(tuple);
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSet#captureSecuredOrdinal(java.lang.Number)
	 */
	@Override
	public void captureSecuredOrdinal(Number cellOrdinal) {			
		srsh.captureSecuredOrdinal(cellOrdinal);
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSet#isSecuredOrdinal(java.lang.Number)
	 */
	@Override
	public boolean isSecuredOrdinal(Number ordinal) {
		return srsh.isSecuredOrdinal(ordinal);
	}	
	
	@Override
	public boolean isSecurityEnabled() {
		return srsh.isSecurityEnabled();
	}

}
