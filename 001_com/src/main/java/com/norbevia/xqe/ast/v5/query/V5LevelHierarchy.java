/*
 * Builds a level hierarchy query node from a dom4j element, keeping its name attribute as a string
 * property and turning each levelRef child into a V5 node through the environment's node factory.
 * Unlike fact and level, there is no container step: each levelRef element is handed straight to
 * the new node's capture, and any other child name or attribute throws.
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

public class V5LevelHierarchy extends V5QueryNode
{
	public static final String NODE_TYPE_NAME = "V5LevelHierarchy";

	// V5 references
	public static final String V5_NODE_NAME = "levelHierarchy";

	// property names
	public static final String PROP_STRING_NAME = "name";

	// node names
	private static final String LEVELREF = "levelRef";

	public int getType()
	{
		return V5NodeTypeEnum.LEVELHIERARCHY;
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
			// outright errors to store any attributes we don't care about. Just in case
			att = inputNode.attribute(i);
			attname = att.getName();

			// Only name is allowed; the first other attribute throws, carrying the offending name
			// and this element's name.
			if (!attname.equals(PROP_STRING_NAME))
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

			// currently only expect "levelRef" children
			if (!childname.equals(LEVELREF))
				throw new V5InvalidElementException( XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());

			// The factory is looked up with the literal levelRef name, and a null result skips the
			// child without error.
			node = factory.createV5Node(childname);
			if (node != null)
			{
				addChild(node);
				node.capture(env, child);
			}
		}
	}
}
