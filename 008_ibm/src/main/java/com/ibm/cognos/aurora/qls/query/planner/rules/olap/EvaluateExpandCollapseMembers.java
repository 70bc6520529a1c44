/*
 * Rewrites an expand or collapse members action on an OLAP source into MDX set functions in pass
 * 2, visiting top-down. apply branches on isExpandOperation. Expanding adds the Children of each
 * listed member to the current selection under Distinct and Hierarchize. Collapsing subtracts
 * every descendant below each listed member's level through Except. Both paths first call
 * wrapCurrentSelection with the node that will combine the existing selection with the member
 * sets.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.olap;

import com.ibm.cognos.aurora.api.model.IMember;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.IExpandMembers;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.cognos.aurora.core.expert.rules.AbstractRule;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.BaseMember;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXDescendants;

/**
 * Rule to rewrite typed expand/collapse members into something executable by the MDX Query
 */
public class EvaluateExpandCollapseMembers extends OLAPQueryRule {

    public EvaluateExpandCollapseMembers() {
        mName = "Evaluate expand/collapse members to generate MDX AST nodes";
        mPassNumbers = new int[] { 2 };
        mTypes = new int[] { QueryNodeTypeEnum.EXPAND_MEMBERS };
        mMode = AbstractRule.Mode.TOP_DOWN;
    }

    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        if (!hasOLAPDataSource(node)) {
            traceNodeCondition(false, "Node is not associated with an OLAP data source.", trace);
            return false;
        }
        traceNodeCondition(true, "ExpandMember needs to be evaluated.", trace);
        return true;
    }

    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        XQENodeFactory nodeFactory = environment.getNodeFactory();
        IExpandMembers expandMembers = (IExpandMembers) node;
        if (expandMembers.isExpandOperation()) {
            expandMembers(node, nodeFactory);
        } else {
            collapseMembers(node, nodeFactory);
        }
    }

    private void expandMembers(IXQEQueryNode node, XQENodeFactory nodeFactory) {
        IExpandMembers expandMembers = (IExpandMembers) node;

        IXQEQueryNode aSet = nodeFactory.createNode(QueryNodeTypeEnum.MDX_SET);
        IXQEQueryNode mdxHierarchize = nodeFactory.createNode(QueryNodeTypeEnum.MDX_HIERARCHIZE);
        IXQEQueryNode distinctFunction = nodeFactory.createNode(QueryNodeTypeEnum.MDX_DISTINCT);

        // wrapCurrentSelection runs before the member children are added, with aSet as the set
        // that receives them.
        wrapCurrentSelection(node, aSet, nodeFactory);

        // For each expanded member, add a children function applied to the expanded member
        IMember[] members = expandMembers.getMembers();
        // For members P and Q the set gains Children(P) and Children(Q). Each member's measure
        // flag follows whether its hierarchy is the values hierarchy.
        for (IMember aMember : members) {
            String mun = aMember.getUniqueName();
            BaseMember baseMember = (BaseMember) nodeFactory.createNode(QueryNodeTypeEnum.MDX_BASE_MEMBER, node);
            baseMember.setMemberUniqueName(mun);
            baseMember.setMeasure(aMember.getHierarchy().isValues());

            IXQEQueryNode membersFunction = nodeFactory.createNode(QueryNodeTypeEnum.MDX_CHILDREN);
            membersFunction.addChild(baseMember);
            aSet.addChild(membersFunction);
        }

        // add a distinct set function
        aSet.insertParent(distinctFunction);

        // add a hierarchize function
        distinctFunction.insertParent(mdxHierarchize);
    }

    private void collapseMembers(IXQEQueryNode node, XQENodeFactory nodeFactory) {
        IExpandMembers expandMembers = (IExpandMembers) node;

        IXQEQueryNode exceptFunction = nodeFactory.createNode(QueryNodeTypeEnum.MDX_EXCEPT);
        wrapCurrentSelection(node, exceptFunction, nodeFactory);

        IXQEQueryNode aSet = nodeFactory.createNode(QueryNodeTypeEnum.MDX_SET);
        IMember[] members = expandMembers.getMembers();
        for (IMember aMember : members) {
            // Each collapsed member M contributes Descendants(M, Level(M), AFTER), which covers
            // only the members below M's own level, so M itself remains in the selection after
            // Except.
            MDXDescendants descendantsFunction = (MDXDescendants) nodeFactory.createNode(QueryNodeTypeEnum.MDX_DESCENDANTS);
            descendantsFunction.setRangeFlag(MDXDescendants.AFTER);

            String mun = aMember.getUniqueName();
            BaseMember baseMember = (BaseMember) nodeFactory.createNode(QueryNodeTypeEnum.MDX_BASE_MEMBER, node);
            baseMember.setMemberUniqueName(mun);
            baseMember.setMeasure(aMember.getHierarchy().isValues());
            descendantsFunction.addChild(baseMember);

            IXQEQueryNode levelFunction = nodeFactory.createNode(QueryNodeTypeEnum.MDX_LEVEL);
            // A second BaseMember with the same name feeds the Level function, so the two uses are
            // distinct nodes.
            baseMember = (BaseMember) nodeFactory.createNode(QueryNodeTypeEnum.MDX_BASE_MEMBER, node);
            baseMember.setMemberUniqueName(mun);
            baseMember.setMeasure(aMember.getHierarchy().isValues());
            levelFunction.addChild(baseMember);
            descendantsFunction.addChild(levelFunction);

            aSet.addChild(descendantsFunction);
        }

        // The set of descendant ranges is added to Except after any children that
        // wrapCurrentSelection gave it.
        exceptFunction.addChild(aSet);
    }
}
