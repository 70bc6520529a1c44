package com.norbevia.xqe.transformation.olap.projection;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;

/**
 * This transformation removes the invalid BaseMember node(s) that can be used along with the
 * CogMDXGroup node for the given CogMDXGroup node, for a DMR Query
 */
public class RemoveInvalidMemberFromNestedGroupedSetsForDMR extends Transformation
{
    static private final String LOGICAL_NAME_MSG = "Unable to retrieve the logical name for node ";
    static private final String NODE_MSG = "Node ";

    public RemoveInvalidMemberFromNestedGroupedSetsForDMR() {
        mName = "Remove Invalid BaseMember From Nested Grouped Sets using DMR Unique name.";
        mPassNumbers = new int[] {20};
        mTypes =  new int[] {OLAPNodeTypeEnum.COGMDX_GROUP};
    }

    /**
     *@see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(IXQEQueryNode, PlanningEnvironment)
     */
    public boolean passesNodeCondition(IXQEQueryNode aNode, PlanningEnvironment aEnv)
    {
        StringBuilder message = new StringBuilder();
        // The general nesting checks run first; a failure is traced only when they supplied a
        // reason.
        if (!RemoveInvalidTuplesFromNestedGroupedSets.passesNonDMRSpecificNodeConditions(aNode, message)) {
            if (message.length() > 0) {
                traceNodeCondition(false, message.toString(), aEnv.getTrace());
            }
            return false;
        }
        boolean toReturn = passesDMRSpecificNodeConditions(aNode, message);
            if (message.length() > 0) {
                traceNodeCondition(toReturn, message.toString(), aEnv.getTrace());
            }
        return toReturn;
    }

    /**
     * Checks the DMR specific conditions for the given CogMDXGroup node.
     *
     * @param node the CogMDXGroup node to check
     * @param message receives the reason for the result
     * @return true if the node can be processed
     */
    public static boolean passesDMRSpecificNodeConditions(IXQEQueryNode node, StringBuilder message)
    {
        //Correlation already done or not required.
        if (node.getPropertyValue("RemoveInvalidTuplesFromNestedSetExpression") != null) {
            message.append("The correlation already done or not required.");
            return false;
        }

        // it has to be part of a query
        MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        if (mdxQuery == null) {
            message.append("The target CogMDXGroup node is not a descendant of an MDXQuery node.");
            return false;
        }

        //the query has to be a DMR query
        if (!((Boolean) mdxQuery.getPropertyValue("isDMR"))) {
            message.append("The query is not DMR");
            return false;
        }

        if (!validateMDXGroup(node, true, message)) {
            return false;
        }

        //Let's validate the ancestor for the position of the head node that has the BaseMember(s) with the
        // logical unique name used for validation
        if (!validateMDXGroup(node.getParent().getParent(), false, message)) {
            return false;
        }

        message.append("The CogMDXGroup nesting can be validated using the BaseMember(s) logical name.");
        return true;
    }

    /**
     * Checks that the node is a CogMDXGroup whose MDXSet holds BaseMember(s) with a logical name.
     *
     * @param node the node to check
     * @param isNested whether the node is the nested CogMDXGroup
     * @param message receives the reason for a failure
     * @return true if the node is valid
     */
    private static boolean validateMDXGroup(IXQEQueryNode node, boolean isNested, StringBuilder message)
    {
        if (!(node instanceof CogMDXGroup)) {
            message.append(NODE_MSG);
            message.append(node.getId());
            message.append(" is not of type CogMDXGroup.");
            return false;
        }
        //validate define as a MDXGroup suitable to be optimized
        CogMDXGroup mdxGroup = (CogMDXGroup) node;
        //the structure is a CogMDXGroup - MDXSet - BaseMember...
        IXQEQueryNode[] nodes = mdxGroup.getChildren();

        if (isNested) {
            //the parent node has to be a MDXSet
            if (!(node.getParent() instanceof MDXSet)) {
                message.append(NODE_MSG);
                message.append(node.getParent().getId());
                message.append(" is parent node not of type MDXSet.");
                return false;
            }
        }

        //the child has to be a MDXSet
        if (!(nodes[0] instanceof MDXSet)) {
            message.append(NODE_MSG);
            message.append(nodes[0].getId());
            message.append(" is not of type MDXSet.");
            return false;
        }

        //rejected only when neither the CogMDXGroup nor its MDXSet has exactly 1 child
        if (node.getChildren().length != 1 && node.getChildren()[0].getChildren().length != 1) {
            message.append(NODE_MSG);
            message.append(node.getChildren()[0].getId());
            message.append(" does must have exactly 1 child.");
            return false;
        }

        //validate the MDXSet children ( base member)
        for (IXQEQueryNode member : node.getChildren()[0].getChildren()) {
            if (!(member instanceof BaseMember)) {
                message.append(NODE_MSG);
                message.append(member.getId());
                message.append(" is not of type BaseMember.");
                return false;
            }

            //the base member has to have a logical property

            Object logical = member.getPropertyValue("logical");
            if (logical == null) {
                message.append(LOGICAL_NAME_MSG);
                message.append(member.getId());
                return false;
            }
        }

        return true;
    }

    /**
     * @see com.norbevia.xqe.query.engine.Transformation#apply(IXQEQueryNode, PlanningEnvironment)
     */
    public void apply(IXQEQueryNode aNode, PlanningEnvironment aEnv)
    {
        // The first BaseMember in the outer group's set is the parent reference;
        // passesNodeCondition has already checked its type and logical name.
        IXQEQueryNode[] memberBaseChildren = aNode.getParent().getParent().getChild(0).getChildren();
        BaseMember baseMember = (BaseMember) memberBaseChildren[0];
        Object parentLogical = baseMember.getPropertyValue("logical");
        String parentLogicalName = (String) parentLogical;

        for (IXQEQueryNode queryNode : aNode.getChildren()[0].getChildren()) {
            BaseMember member = (BaseMember) queryNode;
            String logicalName = (String) member.getPropertyValue("logical");

            // A nested member is removed only if it lies on a deeper level and its logical name
            // does not start with the parent's. For example, parent "[A].[B]" keeps "[A].[B].[C]"
            // and drops "[A].[X].[C]".
            if (baseMember.getLevel().getIndex() < member.getLevel().getIndex()
                    && !logicalName.regionMatches(0, parentLogicalName, 0, parentLogicalName.length())) {
                // The loop walks the array returned before this call, so detaching here skips no
                // sibling.
                queryNode.detach();
                aNode.setPropertyValue(
                        "RemoveInvalidTuplesFromNestedSetExpression",
                        "applied");
            } else {
                // just mark this node
                aNode.setPropertyValue(
                        "RemoveInvalidTuplesFromNestedSetExpression",
                        "applied");
            }
        }
        // If there are not nested BaseMember left delete the COGMDXGROUP node remaining one;
        if (aNode.getChildren().length == 1 && aNode.getChildren()[0].getChildren().length == 0) {
            aNode.detach();
        }
    }

}
