/*
 * Turns the FILTER nodes under a relational SQL select into SQL predicates. Each filter's
 * predicate is detached, the filter itself is extracted, and the predicates are folded into a
 * left-nested AND chain. The chain goes into the select's existing SQLFILTER node, ANDed with its
 * current condition, or into a new SQLFILTER child. The rule applies while the select's first
 * child is an axis specification and FILTER descendants remain, and apply extracts every FILTER it
 * finds.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.sql;

import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLLogical;

import java.util.ArrayList;
import java.util.List;

public class BuildSQLFilter extends SQLQueryRule {
	public BuildSQLFilter() {
		mName = "Construct a SQLFilter node.";
		mPassNumbers = new int[] { 3 };
		mTypes = new int[] { QueryNodeTypeEnum.SQLSELECT };
	}

	public boolean passesNodeCondition(IXQEQueryNode node,PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		if (!hasRelationalDataSource(node)) {
			traceNodeCondition(false, "Node is not associated with a relational data source.", trace);
			return false;
		}

		boolean status = node.getChild(0).getType() == QueryNodeTypeEnum.AXISSPEC &&
						node.getDescendantsOfType(QueryNodeTypeEnum.FILTER, false).length > 0;
		if (status) {
			traceNodeCondition(true, "SQLFilter node needs to be constructed.", trace);
		} else {
			traceNodeCondition(false, "SQLFilter node has already been constructed.", trace);
		}
		return status;
	}

	public void apply(IXQEQueryNode node,PlanningEnvironment environment) {
		XQENodeFactory nodeFactory = environment.getNodeFactory();

		IXQEQueryNode filterNode = null;
		IXQEQueryNode[] children = node.getChildrenOfType(QueryNodeTypeEnum.SQLFILTER);
		if (children.length > 0) {
			filterNode = children[0];
		}

		List<IXQEQueryNode> predicates = new ArrayList<IXQEQueryNode>();

		IXQEQueryNode[] filters = node.getDescendantsOfType(QueryNodeTypeEnum.FILTER, false);
		for (IXQEQueryNode filter : filters) {
			predicates.add(filter.getChild(0).detach());
			filter.extract();
		}

		IXQEQueryNode predicate = null;
		for (int i = 0; i < predicates.size(); i++) {
			// Folding yields ((p1 AND p2) AND p3) for three filters; a single filter is used as it
			// is.
			if (null == predicate) {
				predicate = predicates.get(i);
			} else {
				SQLLogical logical = (SQLLogical)nodeFactory.createNode(QueryNodeTypeEnum.SQLLOGICAL);
				logical.setSubType(SQLLogical.SubType.AND);
				logical.addChild(predicate);
				logical.addChild(predicates.get(i));
				predicate = logical;
			}
		}

		if (filterNode == null) {
			filterNode = nodeFactory.createNode(QueryNodeTypeEnum.SQLFILTER);
			filterNode.addChild(predicate);
			node.addChild(filterNode);
		} else {
			SQLLogical logical = (SQLLogical)nodeFactory.createNode(QueryNodeTypeEnum.SQLLOGICAL);
			logical.setSubType(SQLLogical.SubType.AND);
			// The existing condition becomes the first operand of a new AND, and the folded chain
			// becomes the second.
			filterNode.getChild(0).insertParent(logical);
			logical.addChild(predicate);
		}
	}
}
