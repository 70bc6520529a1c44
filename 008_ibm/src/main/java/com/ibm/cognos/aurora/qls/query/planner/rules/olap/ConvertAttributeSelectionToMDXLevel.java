/*
 * Replaces an attribute-selection node on an OLAP source with an MDX level expression, in pass 2,
 * top-down. The attribute is resolved to the data item of an identifier attribute: an attribute
 * whose concept is "cIdentifier" is used directly, another attribute goes through its category's
 * identifier, and a non-attribute node is treated as the category. That data item's physical
 * metadata gives the level and its hierarchy. Parent-child hierarchies get
 * MDXMembers(MDXLevels(BaseHierarchy, level number)), and other hierarchies get a BaseLevel. The
 * new node is attached under the selection node before extract() is called.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.olap;

import com.ibm.cognos.aurora.api.model.IAttribute;
import com.ibm.cognos.aurora.api.model.IDataItem;
import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapHierarchy;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapLevel;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.cognos.aurora.core.expert.rules.AbstractRule;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.core.model.NavigationHelper;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.BaseHierarchy;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.BaseLevel;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXLevels;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXMembers;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXNumericConstant;
import com.ibm.cognos.aurora.qls.query.queryspec.SelectionActionAttribute;

public class ConvertAttributeSelectionToMDXLevel extends OLAPQueryRule
{

	/**
	 * Property key set to true on the BaseHierarchy node in the parent-child case.
	 */
	private static final String SUPPRESS_MEMBERS_PROJECTION = "suppressMembersProjection";

	public ConvertAttributeSelectionToMDXLevel()
	{

		mName = "Convert nodes selection to a MDX Levels.";
		mPassNumbers = new int[] { 2 };
		mTypes = new int[] { QueryNodeTypeEnum.SELECTION_ACTION_ATTRIBUTE };
		// Top-down mode, unlike the other rules shown, which leave the mode unset.
		mMode = AbstractRule.Mode.TOP_DOWN;

	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();

		if (!hasOLAPDataSource(node))
		{
			traceNodeCondition(false, "Node is not associated with an OLAP data source.", trace);
			return false;
		}

		traceNodeCondition(true, "SelectionActionAttribute needs to be converted to a MDX Levels.", trace);
		return true;
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		SelectionActionAttribute selectAttribute = (SelectionActionAttribute) node;

		IAttribute attribute = selectAttribute.getIAttribute();
		INode aNode = attribute.getNode();
		XQENodeFactory nodeFactory = environment.getNodeFactory();

		// retrieve dataitem from Attribute node
		IDataItem dataItem;
		if (aNode.isAttribute())
		{
			// Only an attribute whose concept is named exactly "cIdentifier" supplies its own data
			// item.
			if ("cIdentifier".equals(aNode.getConcept().getName()))
			{ // check if the attribute is cIdentifier
				dataItem = aNode.getDataItem();
			}
			else
			{ // if not, retrieve category
				INode category = NavigationHelper.getCategoryFromAttribute(aNode);

				// from the category retrieve the identifier attribute and extract dataItem
				dataItem = NavigationHelper.getIdentifierAttributeFromCategory(category).getDataItem();
			}
		}
		else
		{ // retrieve category
			// from the category retrieve the identifier attribute and extract dataItem
			dataItem = NavigationHelper.getIdentifierAttributeFromCategory(aNode).getDataItem();
		}

		// retrieve metadata for the level to which Attribute belongs
		IOlapLevel levelMetadata = (IOlapLevel) dataItem.getPhysicalMetadata();
		// The cast to IOlapLevel depends on the condition having limited this rule to OLAP
		// sources.
		IOlapHierarchy hierarchyMetadata = levelMetadata.getHierarchy();

		// Parent-child levels are addressed by depth number, not by unique name. A level whose
		// level number is 2 yields MDXLevels(hierarchy, 2).
		if (hierarchyMetadata.isParentChild())
		{
			// For parent-child hierarchy level create
			// MDXMembers(
			// MDXLevels(
			// BaseHierarchy(<uniqueName>, suppressMembersProjection),
			// MDXNumericConstant(<levelNumber>)))
			MDXMembers mdxMembersNode = (MDXMembers) nodeFactory.createNode(QueryNodeTypeEnum.MDX_MEMBERS, node);
			MDXLevels mdxLevelsNode = (MDXLevels) nodeFactory.createNode(QueryNodeTypeEnum.MDX_LEVELS, mdxMembersNode);
			mdxMembersNode.addChild(mdxLevelsNode);
			BaseHierarchy baseHierNode = (BaseHierarchy) nodeFactory.createNode(QueryNodeTypeEnum.MDX_BASE_HIERARCHY, mdxLevelsNode);
			baseHierNode.setHierarchyUniqueName(hierarchyMetadata.getUniqueName());
			baseHierNode.setPropertyValue(SUPPRESS_MEMBERS_PROJECTION, Boolean.TRUE);

			MDXNumericConstant depthConstNode = (MDXNumericConstant) nodeFactory.createNode(QueryNodeTypeEnum.MDX_NUMERIC_CONSTANT,
					mdxLevelsNode);
			depthConstNode.setConstantValue(levelMetadata.getLevelNumber());

			// Child order matters: the hierarchy comes first and the depth constant second,
			// matching the structure in the comment above.
			mdxLevelsNode.addChild(baseHierNode);
			mdxLevelsNode.addChild(depthConstNode);

			// The generated node must be attached before extract(), or it would not be in the tree
			// when the selection node is taken out.
			node.addChild(mdxMembersNode);
		}
		else
		{
			// create balanced hierarchy node
			BaseLevel baseLevelNode = (BaseLevel) nodeFactory.createNode(QueryNodeTypeEnum.MDX_BASE_LEVEL, node);
			// Balanced hierarchies refer to the level directly by its unique name.
			String lun = levelMetadata.getUniqueName();
			baseLevelNode.setLevelUniqueName(lun);
			node.addChild(baseLevelNode);
		}
		node.extract();
	}

}
