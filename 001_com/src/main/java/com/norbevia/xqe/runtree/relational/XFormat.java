/*
 * Expression node that yields a fixed object value. Every execution returns the same ObjectValue
 * instance, which starts as an empty object-type value and can be replaced through setValue. The
 * value is written to a "value" attribute when persisted or traced and read back from it on
 * restore. The node's declared data type is the member type.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.ast.IValueExpression;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.MemberType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.ObjectValue;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class XFormat extends XExpression implements IValueExpression {
	
	private static final long serialVersionUID = 3191293824778165420L;
	
	/**
	 * One instance is shared by every execution of this node; executeImpl hands it out directly.
	 */
	private ObjectValue objectValue = (ObjectValue)DataTypeFactory.getObjectType().createValue();
	private static final String ATTRIBUTE_VALUE = "value";
	
	public XFormat()
	{
		setDataType(MemberType.MEMBERTYPE);
	}
	
	/**
	 * The argument must be an ObjectValue, or the cast throws ClassCastException.
	 */
	public void setValue(IValue v) {
		objectValue = (ObjectValue)v;
	}
	
	@Override
	protected IValue executeImpl(XDataContext context) 
	{
		return objectValue;
	}
	
	@Override
	public void dumpExtraInfo( XQETrace trace, boolean includeRuntimeSpecifics )
	{
		trace.attribute(ATTRIBUTE_VALUE, objectValue);
		// The value is traced before the base class adds its own details.
		super.dumpExtraInfo(trace, includeRuntimeSpecifics);
	}
	
	@Override
	protected void persistAttributeProperties( XQEPersistContext ctx )
	{
		super.persistAttributeProperties( ctx );
		ctx.property(ATTRIBUTE_VALUE, objectValue);
	}
	
	@Override
	protected void restoreAttributeProperty( XQERestoreContext ctx, Attribute att, Element inputNode )
	{
		String attname = att.getName();
		if( attname.equals( ATTRIBUTE_VALUE) )
		{
			Object val = ctx.attributeValue( att );
			objectValue = (ObjectValue)val;
		}
		else
		{
			super.restoreAttributeProperty( ctx, att, inputNode );
		}
	}
	
	@Override
	public int getType() 
	{
		return XNodeTypeEnum.XFORMAT;
	}

}
