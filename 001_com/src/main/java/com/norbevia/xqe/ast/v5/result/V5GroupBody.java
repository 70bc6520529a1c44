/*
 * Builds a group body node from its XML element: a name attribute becomes a string property, and
 * child elements become child query nodes created by the environment's node factory. Children come
 * from two places: each element nested inside a propertyExpressions wrapper, and any dataItemRef
 * or V5DataItemRef element directly under the body. Each created node is attached before it
 * captures its own element, so children keep document order. Unknown attributes and elements are
 * rejected only in strict V5 spec format and are otherwise ignored.
 */
package com.norbevia.xqe.ast.v5.result;

import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class V5GroupBody extends V5QueryNode {

	public static final String NODE_TYPE_NAME = "V5GroupBody";

	public static final String V5_NODE_NAME = "groupBody";
	
	public static final String PROP_STRING_NAME = "name";
	
	private static final String DATAITEM_REF = "dataItemRef";
	
	private static final String PROPERTY_EXPRESSIONS = "propertyExpressions"; 
	
	public static final String PROP_NON_DETAIL_GROUPBODY_VALUE = "nonDetailGroupBodyValue";
	
	public static final String PROP_NON_DETAIL_GROUPBODY_PROPERTY = "nonDetailGroupBodyProperty";

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.v5.V5QueryNode#getType()
	 */
	public int getType() {
		return V5NodeTypeEnum.GROUPBODY;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.v5.V5QueryNode#getNodeTypeName()
	 */
	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.v5.V5QueryNode#capture(com.norbevia.xqe.query.engine.PlanningEnvironment, org.dom4j.Element)
	 */
	public void capture(PlanningEnvironment env, Element inputNode) throws V5InvalidAttributeException, V5InvalidElementException
	{
		boolean readV5SpecFormat = env.isReadV5SpecFormat();
    	XQENodeFactory factory = env.getNodeFactory();
		
		// Attributes are seen before child elements
		// -- Validate and get properties
    	
    	//groupBody has a name string attr:
		int size = inputNode.attributeCount();
		for (int i = 0; i < size; i++)
		{
			Attribute att =					inputNode.attribute(i);
			String attname = 				att.getName();

			if( attname.equals(PROP_STRING_NAME) ) {
				setStringPropertyValue(attname, att.getValue());
			}else if( readV5SpecFormat){
				throw new V5InvalidAttributeException(
					XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
			}
		}// for

		// Get all children
		List<Element>	children = 			inputNode.elements();
		size = 							children.size();

		for (int i = 0; i < size; i++)
		{
			Element child = 			children.get(i);
			String childname = 				child.getName();

			// The wrapper itself produces no node, and its grandchildren are not checked by name
			// here, so any name the factory can build is accepted.
			if (childname.equals(PROPERTY_EXPRESSIONS))
			{
				List<Element>	grandchildren =	child.elements();
				int gsize = 						grandchildren.size();
				
				for (int j = 0; j < gsize; j++)
				{
					Element grandchild = 			grandchildren.get(j);
					String grandchildname = 				grandchild.getName();
					
					V5QueryNode node = 						factory.createV5Node(grandchildname);
					
					// A null from the factory means the grandchild is skipped without error, even
					// in strict format.
					if( node != null ){
						addChild(node);
						
						node.capture(env, grandchild);
					}
				}				
			}					
			else 
				if( childname.equals(DATAITEM_REF) || childname.equals("V5DataItemRef") ){				
				V5QueryNode node = 						factory.createV5Node(childname);
				
				if ( node != null ) {
					addChild(node);
				
					node.capture(env, child);
				}
			} else if(readV5SpecFormat){
				throw new V5InvalidElementException(
					XQEMessageKeys.V5_InvalidElement, childname, 
					inputNode.getName());
			}
			
		}
		
	}
}
