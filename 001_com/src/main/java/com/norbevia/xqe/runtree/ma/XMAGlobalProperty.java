/*
 * Run-tree node holding a global property name. Executing it always yields a null XML value, and
 * the name is used only when tracing.
 */
package com.norbevia.xqe.runtree.ma;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.XmlValue;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

public class XMAGlobalProperty extends XMANode
{
	private static final long serialVersionUID = 1L;

	public int getType() 
	{
		return XNodeTypeEnum.XMAGLOBALPROPERTY;
	}
	
	private String name;

	protected IValue executeImpl(XDataContext context) 
	{
		// The result depends on neither the context nor the name.
		XmlValue result = DataValueFactory.createXmlValue();
		result.setNull();

		return result;
	}
	
	public void setName(String aname) 
	{
		this.name = aname;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		trace.attribute("name", this.name);
	}
	
	
}
