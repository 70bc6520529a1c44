/*
 * Base for vectorized subquery expressions that carries a list of parameter names and writes it to
 * the persisted plan under the parameters element, reading it back on restore.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;

import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.dom4j.Element;

public abstract class XVectorSubQuery extends XVectorExpression
{
	private static final long serialVersionUID = 1L;
	private static final String ELEMENT_PARAMETERS = "parameters";
	protected ReadWriteLock lock = new ReentrantReadWriteLock();
	
	/**
	 * Null when no parameters were set. In that case nothing is persisted, and the list stays null
	 * after a restore.
	 */
	protected List<String> parameters;
	
	@Override
	public int getContextNo()
	{
		return contextNo;
	}

	@Override
	public void setContextNo(int theContextNo)
	{
		contextNo = theContextNo;
	}
	
	public List<String> getParameters()
	{
		return parameters;
	}

	
	public void setParameters(List<String> theParameters)
	{
		parameters= theParameters;
	}

	//Persist
	protected void persistElementProperties(XQEPersistContext ctx)
	{
	    super.persistElementProperties(ctx);
		if (parameters != null)
		{
			ctx.elementProperty(ELEMENT_PARAMETERS, parameters);
		}
	}

	protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode)
	{
		// The pname attribute selects the property. Only the parameters property is handled here;
		// every other one goes to the base class.
		String pname = node.attributeValue("pname");
		if (pname.equals(ELEMENT_PARAMETERS))
		{
			Object val = ctx.elementValue(node);
			parameters = (List<String>)val;

		}
		else
		{
		    super.restoreElementProperty(ctx, node, inputNode);
		}
	}	

	
}
