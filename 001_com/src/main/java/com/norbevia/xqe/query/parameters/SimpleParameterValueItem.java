/*
 * Holds one parameter value as an IValue together with the parameter it belongs to, renders that
 * value as SQL literal text, and compares items by value alone. Its persisted state is the value
 * and the associated parameter, written under named properties and read back by matching the pname
 * attribute, with any other property passed to the superclass.
 */
package com.norbevia.xqe.query.parameters;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.util.SQLAbstractFormattedQueryFormatter;
import com.norbevia.xqe.ast.sql.util.SQLPlainQueryFormatter;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;

import org.dom4j.Element;

public class SimpleParameterValueItem extends ParameterValueItem {
	private static final String ELEMENT_VALUE = "valueObj";
	private static final String ELEMENT_ASSOCIATED_PARAMETER = "associatedParameter";
	
	/**
	 * Null until setValue or restore assigns it; hasNullValue treats a missing value the same as
	 * an IValue that reports itself null.
	 */
	private IValue valueObj;
	
	protected Parameter associatedParameter = null;	
	
	public SimpleParameterValueItem()
	{
	}
	
	/**
	 * Package-private, so code outside this package gets only the no-argument form, which leaves
	 * the associated parameter null until it is set or restored.
	 */
	SimpleParameterValueItem(Parameter theAssociatedParameter)
	{ 
		this.associatedParameter = theAssociatedParameter;
	}
	
	public Parameter getAssociatedParameter()
	{
		return associatedParameter;
	}
	
	protected void setAssociatedParameter(Parameter theAssociatedParameter)
	{
		associatedParameter = theAssociatedParameter;
	}	
	
	
	void setValue(IValue value)
	{
		valueObj = value;
	}
	
	public boolean hasNullValue()
	{
		return (valueObj == null || valueObj.isNull());
	}
	
	public IValue getValue()
	{
		return valueObj;
	}
	
	public IValue getValueFromInternalValue() {
		return valueObj;
	}
	
	@Override
	public void asSQLString(StringBuilder buffer, String prefix, String suffix, IDataSourceCapabilities capabilities)
	{
		// Wraps the value in a literal node typed from the value's own data type and runs a plain
		// formatter over it with the given capabilities; the value must be non-null and a Value
		// for the cast.
		SQLLiteral sqlLiteral = new SQLLiteral();
		sqlLiteral.setDataType(valueObj.getDataType());
		sqlLiteral.setValue((Value)valueObj);
		SQLAbstractFormattedQueryFormatter formatter = new SQLPlainQueryFormatter();
		sqlLiteral.accept(formatter, capabilities);
	    buffer.append(formatter.bufferToString());		
	}		
	
	@Override
	public int hashCode()
	{
		// Hashes only the value, in step with equals, so items with equal values hash alike
		// whatever their associated parameter; a null value hashes to 0.
		if (valueObj != null)
		{
			return valueObj.hashCode();
		}
		return 0;
	}
	
	@Override
	public boolean equals(Object pvi)
	{
		if (pvi instanceof SimpleParameterValueItem)
		{
			// The associated parameter is not compared, and an item whose value is null is equal
			// to no item.
			return valueObj != null && valueObj.equals(((SimpleParameterValueItem)pvi).getValue());
		}
		return false;
	}
	
	/**
	 * Persist the attributes of this class into the persisted format.
	 * 
	 * @param ctx
	 *            the persist context.
	 **/	
	@Override
	public void persistElementProperties(XQEPersistContext ctx)
	{
		super.persistElementProperties(ctx);
		if (valueObj != null) { ctx.elementProperty(ELEMENT_VALUE, valueObj); }
		if (associatedParameter != null) { ctx.elementProperty(ELEMENT_ASSOCIATED_PARAMETER, associatedParameter); }
	}
	
	/**
	 * restore and initialize attributes on this class, using the persisted file.
	 * 
	 * @param ctx
	 *            the restore context.
	 * @param node
	 *            the xml node representing the object in the persisted file.
	 **/
	@Override
	protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode)
	{
		String pname = node.attributeValue ("pname");
		if (pname.equals(ELEMENT_VALUE))
		{
			Object val = ctx.elementValue(node);
			this.valueObj = (IValue) val;
		} 
		else if (pname.equals(ELEMENT_ASSOCIATED_PARAMETER))
		{
			Object val = ctx.elementValue(node);
			this.associatedParameter = (Parameter) val;
		} 
		else
		{
			super.restoreElementProperty(ctx, node, inputNode);
		}
	}
	
}
