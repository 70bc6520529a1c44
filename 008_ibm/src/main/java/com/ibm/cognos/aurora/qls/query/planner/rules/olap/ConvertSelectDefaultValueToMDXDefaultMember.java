/*
 * Rewrites a default-value selection action on an OLAP source as the MDX default member of the
 * selection's hierarchy, in planning pass 2 and top-down. apply reads the hierarchy from the
 * parent selection specification. It builds a base hierarchy for it inside a default member node
 * and exchanges that node in for the selection.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.olap;

import com.ibm.cognos.aurora.api.model.IHierarchy;
import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.api.query.queryspec.ISelectionSpecification;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.cognos.aurora.core.expert.rules.AbstractRule;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.BaseHierarchy;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXDefaultMember;

public class ConvertSelectDefaultValueToMDXDefaultMember extends
		OLAPQueryRule {

	public ConvertSelectDefaultValueToMDXDefaultMember() {
		mName = "Convert an All selection to a MDX Hierarchy."; //$NON-NLS-1$
		mPassNumbers = new int[] { 2 };
		mTypes = new int[] { QueryNodeTypeEnum.SELECTION_ACTION_DEFAULT };
		
		mMode = AbstractRule.Mode.TOP_DOWN;
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();		
		if (!hasOLAPDataSource(node)) {
			traceNodeCondition(false, "Node is not associated with an OLAP data source.", trace);
			return false;
		}

		traceNodeCondition(true, "Default value selection needs to be converted to a MDXDefaultMember", trace); //$NON-NLS-1$

		return true;		
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		XQENodeFactory nodeFactory = environment.getNodeFactory();

		// Unlike the select-all rule, this looks only at the direct parent, so the selection
		// action must be an immediate child of the selection specification.
		ISelectionSpecification selection = (ISelectionSpecification) node.getParent();  
		INode businessHierarchy[] = selection.getBusinessHierarchy();
		// A selection that carries a business hierarchy is rejected with IllegalStateException;
		// only a null business hierarchy reaches the conversion.
		if (businessHierarchy != null) {
			throw new IllegalStateException();
		}
		
		IHierarchy hierarchy = selection.getHierarchy();
		String hun = hierarchy.getUniqueName();
		
		MDXDefaultMember defaultMember = (MDXDefaultMember) nodeFactory.createNode(QueryNodeTypeEnum.MDX_DEFAULT_MEMBER);
		BaseHierarchy baseHierarchyNode = (BaseHierarchy) nodeFactory.createNode(QueryNodeTypeEnum.MDX_BASE_HIERARCHY, node);

		baseHierarchyNode.setHierarchyUniqueName(hun);	
		baseHierarchyNode.setPropertyValue("membersProjected", Boolean.TRUE);
		// The base hierarchy, flagged membersProjected, becomes the default member's only child
		// before the exchange, so the whole subtree replaces the selection in one step.
		defaultMember.addChild(baseHierarchyNode);
		node.exchange(defaultMember, true);
	}
}
