package com.norbevia.xqe.runtree.ma;

import com.norbevia.xqe.ast.maExp.MAFDSConstraint;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.XmlValue;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Holds an operation, a constraint and a value for tracing and later reading; execution always
 * returns a null XML value.
 */
public class XMAFDSConstraint extends XMANode
{
	/**
	 * Starts as NOT_DEFINED until setOperation is called; constraint and value start null.
	 */
	private MAFDSConstraint.Operation operation = MAFDSConstraint.Operation.NOT_DEFINED;
	private String constraint = null;
	private String value = null;
	
	private static final long serialVersionUID = 1L;

	public int getType() 
	{
		return XNodeTypeEnum.XMAFDSCONSTRAINT;
	}
	
	/**
	 * Nothing is queried here; the result is an XML value set to null.
	 */
	protected IValue executeImpl(XDataContext context) 
	{
		XmlValue result = DataValueFactory.createXmlValue();
		result.setNull();

		return result;
	}
	
	/**
	 * Getter for the Operation.
	 * 
	 * @return The Operation enum.
	 */
	public MAFDSConstraint.Operation getOperation()
	{
	    return this.operation;
	}
	/**
	 * Setter for the Operation.
	 * 
	 * @param oper
	 *            The Operation to set.
	 */
	public void setOperation( MAFDSConstraint.Operation oper)
	{
	    this.operation = oper;
	}

	/**
	 * Getter for the constraint.
	 * 
	 * @return The constraint.
	 */
	public String getConstraint()
	{
	    return this.constraint;
	}
	/**
	 * Setter for the constraint.
	 * 
	 * @param constr
	 *            The constraint to set.
	 */
	public void setConstraint( String constr)
	{
	    this.constraint = constr;
	}
	
	/**
	 * Getter for the value of the constraint.
	 * 
	 * @return The value.
	 */
	public String getValue()
	{
	    return this.value;
	}
	/**
	 * Setter for the constraint value.
	 * 
	 * @param val
	 *            The value to set.
	 */
	public void setValue( String val)
	{
	    this.value = val;
	}
	
	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		trace.attribute("operation", this.operation);
		trace.attribute("constraint", this.constraint);
		trace.attribute("value", this.value);
	}
	
	
}
