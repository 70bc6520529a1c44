/*
 * Builds a fact query node from a dom4j element during planning: the name and refDataItem
 * attributes become string properties, then each grandchild under every scope child is turned into
 * a V5 node through the environment's node factory. The scope element itself never becomes a node,
 * so scope contents end up as direct children of the fact, in document order.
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

public class V5Fact extends V5QueryNode
{
	public static final String NODE_TYPE_NAME = "V5Fact";

	// V5 references
	public static final String V5_NODE_NAME = "fact";

	// property names
	public static final String PROP_STRING_NAME = "name";
	/**
	 * capture accepts only these two attribute names and stores each under its own name, so
	 * getRefDataItem reads back the refDataItem attribute text.
	 */
	public static final String PROP_STRING_REF_DATAITEM = "refDataItem";

	// node names
	private static final String SCOPE = "scope";

	public int getType()
	{
		return V5NodeTypeEnum.FACT;
	}

	public String getNodeTypeName()
	{
		return NODE_TYPE_NAME;
	}

	public void capture(PlanningEnvironment env, Element inputNode) throws V5InvalidAttributeException,
			V5InvalidElementException
	{
		Attribute att;
		String attname;

		XQENodeFactory factory = env.getNodeFactory();

		int size = inputNode.attributeCount();
		for( int i = 0; i < size; i++ )
		{
			// outright errors to store any attributes we don't care about. Just
			// in case
			att = inputNode.attribute(i);
			attname = att.getName();
			// The first unexpected attribute aborts the whole capture, but properties already set
			// from earlier attributes stay on this node.
			if (!attname.equals(PROP_STRING_NAME) && !attname.equals(PROP_STRING_REF_DATAITEM))
				throw new V5InvalidAttributeException( XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());

			setStringPropertyValue( attname, att.getValue());
		}

		V5QueryNode node;
		List<Element> children = inputNode.elements();
		size = children.size();
		for( int i = 0; i < size; i++ )
		{
			Element child = children.get(i);
			String childname = child.getName();

			// currently only expect "scope" children
			if (!childname.equals(SCOPE))
				throw new V5InvalidElementException( XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());

			// we'll let it fall into the child elements.
			List<Element> grandchildren = child.elements();
			int gsize = grandchildren.size();
			for( int j = 0; j < gsize; j++ )
			{
				Element grandchild = grandchildren.get(j);
				String grandchildname = grandchild.getName();

				// When the factory returns null for an element name, that grandchild is skipped
				// without error, unlike an unexpected name directly under the fact, which throws.
				node = factory.createV5Node(grandchildname);
				if (node != null)
				{
					// The child is attached before its own capture runs, so it stays in the tree
					// even if that capture throws.
					addChild(node);
					node.capture(env, grandchild);
				}
			}
		}
	}

	public String getRefDataItem()
	{
		return (String) getPropertyValue(PROP_STRING_REF_DATAITEM);
	}
}
