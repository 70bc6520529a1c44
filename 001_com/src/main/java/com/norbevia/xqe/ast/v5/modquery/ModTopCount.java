/*
 * Builds a top-count node from a modTopCount element. The element must carry a value attribute,
 * stored as text under the property "value", and have exactly two children drawn from modBaseSet
 * and modTuple. Attributes are checked before children, so a bad or missing attribute is reported
 * even when the children are also wrong. isContextDependent returns true without looking at the
 * children, whereas ModSort decides from its children.
 */
package com.norbevia.xqe.ast.v5.modquery;

import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class ModTopCount extends ModSet
{
	/***************************************************************************
	 * Constants
	 **************************************************************************/
	// node name
	public static final String NODE_TYPE_NAME = "ModTopCount";
	public static final String V5_NODE_NAME = "modTopCount";
	
	
	// Inherited methods
	public int getType()
	{
		return V5NodeTypeEnum.MODTOPCOUNT;
	}
	
	public String getNodeTypeName()
	{
		// Returns the element name "modTopCount".
		return V5_NODE_NAME;
	}
	
	// always context dependent
	public boolean isContextDependent()
	{
		return true;
	}
	
	/*
	 * Captures the required value attribute and the children
	 * modBaseSet and modTuple.
	 */
    public void capture( PlanningEnvironment env, Element inputNode) throws V5InvalidAttributeException, V5InvalidElementException
    {
    	XQENodeFactory factory = env.getNodeFactory();
    	
    	// capture attribute: value
    	int size = inputNode.attributeCount();
        String v = null;
    	for( int i = 0; i < size; i++ )
    	{
    		Attribute att = inputNode.attribute(i);
    		String attname = att.getName();
    		// Any attribute other than value aborts capture.
    		if( attname.equals("value")==false )
    		{
    			throw new V5InvalidAttributeException( XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName() );
    		}
    		v = att.getValue();
    		// The value is kept as the raw string; no number parsing happens here.
    		setPropertyValue( "value", v );
    	}
    	// This also fires for an element with no attributes at all.
    	if( v==null )	throw new XQERuntimeException( XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, 
    					"ModTopCount is missing value attribute." );
    	
    	// capture children: modBaseSet and modTuple
		List<Element> children = inputNode.elements();
		size = children.size();
		for( int i = 0; i < size; i++ )
		{
			Element child = children.get(i);
			String childname = child.getName();
			// Both accepted child kinds are handled the same way; the two branches differ only in
			// the name they match.
			if( "modBaseSet".equals( childname ) )
			{
	        	V5QueryNode node = factory.createV5Node( childname );
	        	if( node != null )
	        	{
	        		addChild(node);
	                node.capture(env,child);
	        	}
			}
			else if( ModTuple.V5_NODE_NAME.equals( childname ) )
			{
	        	V5QueryNode node = factory.createV5Node( childname );
	        	if( node != null )
	        	{
	        		addChild(node);
	                node.capture(env,child);
	        	}
			}
			else
			{
				throw new V5InvalidElementException( XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName() );
			}
		}
		// The check counts children of any type, so order does not matter: modTuple before
		// modBaseSet passes. A child for which the factory yielded no node is not added, which
		// leaves the count short.
		if( getNumberChildren() != 2 ) throw new XQERuntimeException( XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, 
				"ModTopCount needs two children: modBaseSet and modTuple." );
    }

}
