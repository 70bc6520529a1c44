/*
 * Builds a node for a multidimensional info element from two kinds of wrapper children,
 * mdDimensions and mdFacts. The children of each wrapper are turned into nodes by the
 * environment's factory, added to this node and captured recursively. The wrappers themselves
 * produce no node, so the created nodes sit directly under this one in document order. Any
 * attribute on this element, or any other child, makes capture throw.
 */
package com.norbevia.xqe.ast.v5.query;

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

public class V5MdDimensionalInfo extends V5QueryNode
{
	//local ident
	public static final String NODE_TYPE_NAME = "V5MdDimensionalInfo";
	public static final String V5_NODE_NAME = "mdDimensionInfo";
	private static final String MDDIMENSIONS = "mdDimensions";
	private static final String MDFACTS = "mdFacts";
	
	@Override
	public int getType()
	{
		return V5NodeTypeEnum.MDDIMENSIONINFO;
	}
	
	@Override
	public String getNodeTypeName()
	{
		return NODE_TYPE_NAME;
	}
	
	@Override
	public void capture(PlanningEnvironment env, Element iElement ) throws V5InvalidAttributeException, V5InvalidElementException
	{
		XQENodeFactory factory = env.getNodeFactory();

		// Any attribute at all is rejected; only the first one is named in the exception.
		if(iElement.attributeCount() > 0)
		{
			Attribute att = iElement.attribute(0);
			String attname = att.getName();
			throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute,attname,iElement.getName());
		}
		List<Element> children = iElement.elements();
		int size = children.size();
		for(int i = 0; i < size; i++ )
		{
			Element child = children.get(i);
			String childname = child.getName();
			
			if( childname.equals(MDDIMENSIONS) || childname.equals(MDFACTS))
			{
				List<Element> grandchildren = child.elements();
				int gsize = grandchildren.size();
				for(int j = 0; j < gsize; j++)
				{
					Element grandchild = grandchildren.get(j);
					String grandchildname = grandchild.getName();
					// Grandchildren are looked up by element name alone, and a null from the
					// factory skips that entry without error; for example, mdDimensions holding
					// two entries followed by mdFacts holding one gives three children in that
					// order.
					V5QueryNode node = factory.createV5Node(grandchildname);
					if( node != null )
					{
						addChild(node);
						node.capture(env, grandchild);
					}
				}
			}
			else
			{
				//unknown element
				throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, iElement.getName());
			}
		}
	}
}
