/*
 * Rewrites a select-all action on an OLAP source as an MDX base hierarchy, in planning pass 2 and
 * top-down. apply takes the hierarchy from the nearest enclosing calculated member definition when
 * there is one, otherwise from the enclosing selection specification. It then exchanges a new base
 * hierarchy node for that hierarchy in place of the selection.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.olap;

import com.ibm.cognos.aurora.api.model.IHierarchy;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapHierarchy;
import com.ibm.cognos.aurora.api.query.queryspec.ISelectionSpecification;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.cognos.aurora.core.expert.rules.AbstractRule;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.BaseHierarchy;

public class ConvertSelectAllToMDXHierarchy extends OLAPQueryRule {

	public ConvertSelectAllToMDXHierarchy() {
		mName = "Convert an All selection to a MDX Hierarchy."; //$NON-NLS-1$
		mPassNumbers = new int[] { 2 };
		mTypes = new int[] { QueryNodeTypeEnum.SELECTION_ACTION_ALL };
		
		mMode = AbstractRule.Mode.TOP_DOWN;
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();		
		
		if (!hasOLAPDataSource(node)) {
			traceNodeCondition(false, "Node is not associated with an OLAP data source.", trace);
			return false;
		}

		traceNodeCondition(true, "SelectionActionAll needs to be converted to a BaseHierarchy.", trace); //$NON-NLS-1$
		return true;		
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		XQENodeFactory nodeFactory = environment.getNodeFactory();
		
		// A null result means no calculated member definition encloses the node, which sends
		// control to the selection specification path below.
		IXQEQueryNode calcMemberDef = node.getAncestorOfType(QueryNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);
		
		//If the select all node is nested within a calculatedMemberDef the one hierarchy
		//that can be used for basehier is the hierarchy that the calc member is defined on!
		if (calcMemberDef != null) {		
			// The hierarchy is read from the definition's "hierarchy" property, so that property
			// must hold an IOlapHierarchy by the time this rule runs.
			IOlapHierarchy hierarchy = (IOlapHierarchy) calcMemberDef.getPropertyValue("hierarchy");
			String hun = hierarchy.getUniqueName();
			BaseHierarchy baseHierarchyNode = (BaseHierarchy) nodeFactory.createNode(QueryNodeTypeEnum.MDX_BASE_HIERARCHY, node);
			baseHierarchyNode.setHierarchyUniqueName(hun);
			node.exchange(baseHierarchyNode, true);
			return;
		}
		
		
		
		// Outside a calculated member, the hierarchy comes from the enclosing selection
		// specification, so the node must sit under a SELECTIONSPEC ancestor.
		ISelectionSpecification selection = (ISelectionSpecification) node.getAncestorOfType(QueryNodeTypeEnum.SELECTIONSPEC);		
		IHierarchy hierarchy = selection.getHierarchy();
		
		String hun = hierarchy.getUniqueName();
		BaseHierarchy baseHierarchyNode = (BaseHierarchy) nodeFactory.createNode(QueryNodeTypeEnum.MDX_BASE_HIERARCHY, node);
		baseHierarchyNode.setHierarchyUniqueName(hun);
		node.exchange(baseHierarchyNode, true);

	}
}
