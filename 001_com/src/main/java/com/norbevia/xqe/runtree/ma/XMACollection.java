/*
 * Run-tree node for a named collection with a set of required property names. capture reads the
 * name and the property children. executeImpl reuses its parent's response element and then
 * executes each child in order, so the children can write into that shared element. The node
 * produces no value of its own.
 */
package com.norbevia.xqe.runtree.ma;

import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;

public class XMACollection extends XMANode
{
	private static final long serialVersionUID = 1L;
	private static final String NAME = "name";
	private static final String PROPERTY = "property";
	
	public int getType() 
	{
		return XNodeTypeEnum.XMACOLLECTION;
	}
	
	private String collectionName = "";
	private String[] properties;

	/**
	 * Taken from the context property named gateway on each execution.
	 */
	MFWGateway gateway;
	
	public void setName(String name) {
		this.collectionName = name;
	}
	
	public String getName() {
		return this.collectionName;
	}

	public String[] getMaProperties() {
		return this.properties;
	}
	
	public void setRequiredProperties(Set<String> requiredProperties) {
		this.properties = new String[requiredProperties.size()];
		requiredProperties.toArray(this.properties);
	}
	
	protected IValue executeImpl(XDataContext context) 
	{
		this.gateway = (MFWGateway) context.getProperty("gateway");
		
		// The parent must be an XMANode whose response element is already built, because this node
		// takes that same element rather than making its own.
		Element responseRootElem = ((XMANode)getParent()).getResponseElement();
		this.setResponseElement(responseRootElem);
		
		IXQEQueryNode[] children = getChildren();

		for (IXQEQueryNode child : children) 
		{
			((XNode) child).execute(context);
		}
		return null;
	}
	
	public void dumpExtraInfo( XQETrace trace, boolean includeRuntimeSpecifics ) 
	{
		trace.attribute( NAME, getName() );
		
		// Relies on setRequiredProperties having run, normally through capture.
		for(String value : this.getMaProperties()) {			
			trace.beginElement( PROPERTY);
			trace.attribute( NAME, value);
			trace.endElement();
		}
	}

	/**
	 * @see com.norbevia.xqe.runtree.XNode#capture(com.norbevia.xqe.query.engine.PlanningEnvironment,
	 *      org.dom4j.Element)
	 */
	public void capture( PlanningEnvironment env, Element inputNode )
	{
		setName( inputNode.attributeValue( NAME ) );
		
		List<Element> propertiesElem = inputNode.elements( PROPERTY );
		// The set drops repeated names and loses document order, so the array built from it has no
		// guaranteed order. A property element without a name attribute contributes null.
		Set<String> requiredProperties = new HashSet<String>();
		for( Element propertyElem :  propertiesElem ) {
			requiredProperties.add( propertyElem.attributeValue( NAME) );
		}
		setRequiredProperties(requiredProperties);
		
		super.capture( env, inputNode );
	}

}
