/*
 * Base for subquery expressions, holding the context number, a per-instance read-write lock and
 * the list of parameter names. When persisting, the parameter list is saved as an element property
 * named parameters, and when restoring it is read back under the same name; every other property
 * goes to the superclass.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;

import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.dom4j.Element;

public abstract class XVectorSubQuery extends XVectorExpression {

	private static final long serialVersionUID = 1L;

	private static final String ELEMENT_PARAMETERS = "parameters";

	/**
	 * One lock per node instance; XVectorScalarSubQuery takes its write lock around running its
	 * child.
	 */
	protected ReadWriteLock lock = new ReentrantReadWriteLock();

	protected List<String> parameters;


	public int getContextNo() {
		return contextNo;
	}

	public void setContextNo(int theContextNo) {
		contextNo = theContextNo;
	}
	
	public List<String> getParameters(){
		return parameters;
	}
	
	public void setParameters(List<String> theParameters){
		parameters = theParameters;
	}
	
	@Override
	protected void persistElementProperties(XQEPersistContext ctx) {
		super.persistElementProperties(ctx);
		// A null list is not persisted, so after a restore it stays null.
		if(parameters != null){
			ctx.elementProperty("parameters", parameters);
		}
	}

	protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode) {
		// Each restored property node must carry a pname attribute, since equals is called on it
		// directly.
		String pname = node.attributeValue("pname");
		if (pname.equals("parameters")) {
			Object val = ctx.elementValue(node);
			// The restored value is cast without checking its element types.
			parameters = (List)val;
		} else {
			super.restoreElementProperty(ctx, node, inputNode);
		}

	}	

}
