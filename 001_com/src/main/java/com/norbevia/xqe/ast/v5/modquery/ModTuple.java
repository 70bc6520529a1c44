/*
 * Builds a tuple node from a modTuple element. It creates and captures a child for each
 * modTupleFacets, modMeasure or modTupleBehavior element, then requires that at least one captured
 * child is of the modMeasure type. Attributes of the element are not read.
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

import org.dom4j.Element;

/*
 * Implements the v5 modTuple node; accepts the children
 * modTupleFacets, modMeasure and modTupleBehavior.
 */
public class ModTuple extends V5QueryNode
{
	public static final String NODE_TYPE_NAME = "ModTuple";
	public static final String V5_NODE_NAME = "modTuple";

	public int getType()
	{
		return V5NodeTypeEnum.MODTUPLE;
	}

	public String getNodeTypeName()
	{
		return NODE_TYPE_NAME;
	}

	public void capture(PlanningEnvironment env, Element inputNode)
			throws V5InvalidAttributeException, V5InvalidElementException
	{
		XQENodeFactory factory = env.getNodeFactory();
		// process node elements
		List<Element> children = inputNode.elements();
		int size = children.size();
		for (int i = 0; i < size; i++)
		{
			Element child = children.get(i);

			String childname = child.getName();
			// Unknown names abort capture. A modTupleBehavior child gets past this test but then
			// fails in its own capture, which always throws.
			if (!childname.equals(ModTupleFacets.V5_NODE_NAME)
					&& !childname.equals("modMeasure")
					&& !childname.equals(ModTupleBehavior.V5_NODE_NAME))
				throw new V5InvalidElementException(
						XQEMessageKeys.V5_InvalidElement, childname, inputNode
								.getName());
			V5QueryNode node = factory.createV5Node(childname);
			if (node != null)
			{
				// The child is attached before its capture runs, so a failing child is already in
				// the tree when the exception propagates.
				addChild(node);
				node.capture(env, child);
			}
		}

		// a child of the required value type must be present
		if (getFirstChildByType(V5NodeTypeEnum.MODMEASURE) == null)
		{
			throw new XQERuntimeException(
					XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
					"ModTuple is missing either modMeasure or modValueCalc");
		}
	}
}
