/*
 * Turns a node-selection action on an OLAP source into MDX level expressions, in planning pass 2
 * and top-down. For each selected model node, apply resolves the identifier attribute's data item
 * and takes its level metadata. On a parent-child hierarchy it builds a members-of-levels
 * expression addressed by depth. On any other hierarchy it builds a base level reference by level
 * unique name. Each result is added as a child of the selection node, which is then extracted.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.olap;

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
import com.ibm.cognos.aurora.qls.query.queryspec.SelectionActionNodes;

@Deprecated
public class ConvertNodeSelectionsToMDXLevels extends OLAPQueryRule {

	/**
	 * Property key set to TRUE on the base hierarchy built for a parent-child level; it is stored
	 * as a plain node property, so anything reading it must use this same string.
	 */
	private static final String SUPPRESS_MEMBERS_PROJECTION = "suppressMembersProjection"; //$NON-NLS-1$
	
	public ConvertNodeSelectionsToMDXLevels() {
		mName = "Convert nodes selection to a MDX Levels."; //$NON-NLS-1$
		mPassNumbers = new int[] { 2 };
		mTypes = new int[] { QueryNodeTypeEnum.SELECTION_ACTION_NODES };		
		
		mMode = AbstractRule.Mode.TOP_DOWN;
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		
		if (!hasOLAPDataSource(node)) {
			traceNodeCondition(false, "Node is not associated with an OLAP data source.", trace);
			return false;
		}

		traceNodeCondition(true, "SelectionActionNodes needs to be converted to a MDX Levels.", trace);
		return true;
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		XQENodeFactory nodeFactory = environment.getNodeFactory();

		SelectionActionNodes selectNodes = (SelectionActionNodes) node;
		INode[] nodes = selectNodes.getNodes();

		for (INode aNode: nodes) {
			IDataItem dataItem;
			// Resolves each entry to the identifier attribute's data item: an attribute whose
			// concept is named cIdentifier is used as is, any other attribute goes through its
			// category, and a non-attribute is treated as the category itself.
			if (aNode.isAttribute()) {
				if ("cIdentifier".equals(aNode.getConcept().getName())) {
					// Already the identifier attribute
					dataItem = aNode.getDataItem();
				} else {
					INode category = NavigationHelper.getCategoryFromAttribute(aNode);
					dataItem = NavigationHelper.getIdentifierAttributeFromCategory(category).getDataItem();
				}
			} else {
				dataItem = NavigationHelper.getIdentifierAttributeFromCategory(aNode).getDataItem();
			}

			// The identifier attribute's physical metadata must be an IOlapLevel, and the level in
			// turn gives the hierarchy.
			IOlapLevel levelMetadata = (IOlapLevel) dataItem.getPhysicalMetadata();
			IOlapHierarchy hierarchyMetadata = levelMetadata.getHierarchy();

			// A parent-child hierarchy is addressed by depth: for example a level whose
			// getLevelNumber() is 2 yields an MDX_MEMBERS node over an MDX_LEVELS node with a base
			// hierarchy and the numeric constant 2.
			if (hierarchyMetadata.isParentChild()) {
				
				MDXMembers mdxMembersNode = (MDXMembers) nodeFactory.createNode(QueryNodeTypeEnum.MDX_MEMBERS, node);
				MDXLevels mdxLevelsNode = (MDXLevels) nodeFactory.createNode(QueryNodeTypeEnum.MDX_LEVELS, mdxMembersNode);
				mdxMembersNode.addChild(mdxLevelsNode);
				
				BaseHierarchy baseHierNode = (BaseHierarchy) nodeFactory.createNode(QueryNodeTypeEnum.MDX_BASE_HIERARCHY, mdxLevelsNode);
				baseHierNode.setHierarchyUniqueName(hierarchyMetadata.getUniqueName());
				// Only this branch sets SUPPRESS_MEMBERS_PROJECTION on a base hierarchy; the base
				// level branch below sets no such flag.
				baseHierNode.setPropertyValue(SUPPRESS_MEMBERS_PROJECTION, Boolean.TRUE);
				
				MDXNumericConstant depthConstNode = (MDXNumericConstant) nodeFactory.createNode(QueryNodeTypeEnum.MDX_NUMERIC_CONSTANT, mdxLevelsNode);
				depthConstNode.setConstantValue(levelMetadata.getLevelNumber());
				
				// The hierarchy is added before the depth constant, giving the levels node its two
				// children in that order.
				mdxLevelsNode.addChild(baseHierNode);
				mdxLevelsNode.addChild(depthConstNode);
				
				node.addChild(mdxMembersNode);
			} else {
				// On a hierarchy that is not parent-child, the level is referenced directly by its
				// unique name.
				BaseLevel baseLevelNode = (BaseLevel) nodeFactory.createNode(QueryNodeTypeEnum.MDX_BASE_LEVEL, node);
				String lun = levelMetadata.getUniqueName();
				baseLevelNode.setLevelUniqueName(lun);

				node.addChild(baseLevelNode);
			}			
		}
		// extract is called once, after the loop, so the child for every entry is in place before
		// the selection node is taken out.
		node.extract();
	}

}
