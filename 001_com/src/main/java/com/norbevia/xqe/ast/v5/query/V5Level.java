/*
 * Builds a level query node from a dom4j element: the name attribute becomes a string property, a
 * caption child sets the caption property, and the children of keys, attributes, sortList and
 * calculatedMembers containers are created through the node factory and attached directly to the
 * level. Containers are flattened, so a level with keys holding two items and sortList holding one
 * ends up with three children in that order. Any other child name throws.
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

public class V5Level extends V5QueryNode
{
	public static final String NODE_TYPE_NAME = "V5Level";

	// V5 references
	public static final String V5_NODE_NAME = "level";

	// property names
	public static final String PROP_STRING_NAME = "name";
	public static final String PROP_STRING_CAPTION = "caption";

	// node names
	private static final String REF_DATAITEM = "refDataItem";
	private static final String KEYS = "keys";
	private static final String ATTRIBUTES = "attributes";
	private static final String SORT_LIST = "sortList";
	private static final String CALCULATED_MEMBERS = "calculatedMembers";

	public int getType()
	{
		return V5NodeTypeEnum.LEVEL;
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

			// All four container names share one path, so the node built from a grandchild does
			// not record which container it came from.
			if (childname.equals(KEYS) || childname.equals(ATTRIBUTES) || childname.equals(SORT_LIST)
					|| childname.equals(CALCULATED_MEMBERS))
			{
				// we'll let it fall into the child elements.
				List<Element> grandchildren = child.elements();
				int gsize = grandchildren.size();
				for( int j = 0; j < gsize; j++ )
				{
					Element grandchild = grandchildren.get(j);
					String grandchildname = grandchild.getName();

					// Grandchild names for which the factory returns null are skipped silently.
					node = factory.createV5Node(grandchildname);
					if (node != null)
					{
						addChild(node);
						node.capture(env, grandchild);
					}
				}
			}
			else if (childname.equals(PROP_STRING_CAPTION))
			{
				// The caption property holds the caption element's refDataItem attribute, not its
				// text: for <caption refDataItem="c1"/> it becomes "c1", and with no such
				// attribute dom4j returns null.
				setStringPropertyValue( childname, child.attributeValue(REF_DATAITEM));
			}
			else
				throw new V5InvalidElementException( XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());

		}
	}
}
