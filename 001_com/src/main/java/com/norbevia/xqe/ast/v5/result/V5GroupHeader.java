/*
 * Builds a group header node from its XML element, keeping a name attribute as a string property
 * and capturing each dataItemRef child as a child node made by the environment's node factory. No
 * spec-format flag is consulted, so any other attribute or child name always throws. The matching
 * edge rowset is fetched from the property stored under "RSAPIEdgeRowset".
 */
package com.norbevia.xqe.ast.v5.result;

import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class V5GroupHeader extends V5QueryNode {

	public static final String NODE_TYPE_NAME = "V5GroupHeader";

	public static final String V5_NODE_NAME = "groupHeader";
	
	public static final String PROP_STRING_NAME = "name";
	
	private static final String DATAITEM_REF = "dataItemRef";
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.v5.V5QueryNode#getType()
	 */
	public int getType() {
		return V5NodeTypeEnum.GROUPHEADER;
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
    	XQENodeFactory factory = env.getNodeFactory();
		
		// Attributes are seen before child elements
		// -- Validate and get properties
    	
    	//groupHeader has a name string attr:
		int size = inputNode.attributeCount();
		for (int i = 0; i < size; i++)
		{
			Attribute att =					inputNode.attribute(i);
			String attname = 				att.getName();

			if( attname.equals(PROP_STRING_NAME) ) {
				setStringPropertyValue(attname, att.getValue());
			}else{
				throw new V5InvalidAttributeException(
					XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
			}
		}// for

		// Get all children
		List<Element>	children = 			inputNode.elements();
		size = 							children.size();

		if(children.size() > 0) {
			for (int i = 0; i < size; i++)
			{
				Element child = 			children.get(i);
				String childname = 				child.getName();

				// The child check is by exact name, so the V5DataItemRef spelling is refused;
				// earlier valid children stay attached when this throws.
				if( !childname.equals(DATAITEM_REF) ){
					throw new V5InvalidElementException(
						XQEMessageKeys.V5_InvalidElement, childname, 
						inputNode.getName());
				}
				
				V5QueryNode node = 						factory.createV5Node(childname);
				
				// When the factory returns null, the child is skipped without error.
				if( node != null ){
					addChild(node);
				
					node.capture(env, child);
				}
			}	
		}
	}

	/**
	 * Gets the corresponding RSAPIEdgeRowset for this group header.
	 */
	public RSAPIEdgeRowset getRSAPIEdgeRowset() {
		// Anything other than an RSAPIEdgeRowset under this key makes the cast throw
		// ClassCastException.
		return (RSAPIEdgeRowset) getPropertyValue("RSAPIEdgeRowset");
	}

}
