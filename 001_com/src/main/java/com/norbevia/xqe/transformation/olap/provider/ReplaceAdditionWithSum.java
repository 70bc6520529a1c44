package com.norbevia.xqe.transformation.olap.provider;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.olap.MDXNumericOperator;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.MDXSummaryFunctionTypeEnum;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NullBehavior;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Expands Addition expressions using a SUM.
 */
public final class ReplaceAdditionWithSum extends Transformation {

    public ReplaceAdditionWithSum() {
        mName = "Replaces a sequence of additions of base members with a SUM function";
        mPassNumbers = new int[] {41};
        mTypes = new int[] {OLAPNodeTypeEnum.MDX_NUMERIC_OPERATOR};
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode,
     *      com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public void apply(final IXQEQueryNode node, final PlanningEnvironment environment) {

        // Keyed by tuple hierarchy, so every base-member tuple of one hierarchy lands in a single
        // SUM. HashMap order decides the order in which the SUMs are combined.
        Map<MDXHierInfo, List<IXQEQueryNode>> plusNodes = new HashMap<MDXHierInfo, List<IXQEQueryNode>>();
        Map<MDXHierInfo, List<IXQEQueryNode>> minusNodes = new HashMap<MDXHierInfo, List<IXQEQueryNode>>();

        List<IXQEQueryNode> otherNodes = new ArrayList<IXQEQueryNode>();

        //Obtain the additive operations.
        collectAdditiveOperations(node, plusNodes, minusNodes, otherNodes, true);

        //Read the position of each other operand now: every detach below shifts the operands
        //that follow the detached one.
        int[] otherPositions = new int[otherNodes.size()];
        for (int i = 0; i < otherPositions.length; i++) {
            otherPositions[i] = otherNodes.get(i).getParent().getPositionOfChild(otherNodes.get(i));
        }

        //Obtain the replacement nodes.
        IXQEQueryNode replacementNode = null;
        // Order of assembly: added SUMs first, then the other operands, then subtracted SUMs. The
        // result is only equal to the input because a null PLUS operand counts as zero, which
        // passesNodeCondition checks.
        if (!plusNodes.isEmpty()) {
            XQENodeFactory factory = environment.getNodeFactory();

            //Create one or more sum functions from all the individual members of a hierarchy.
            for (List<IXQEQueryNode> values : plusNodes.values()) {
                MDXSet mdxSet = (MDXSet) factory.createNode(OLAPNodeTypeEnum.MDX_SET);
                for (IXQEQueryNode value : values) {
                    IXQEQueryNode n = value;
                    // The member may be wrapped in a node of type 1059. Only the inner tuple goes
                    // into the set, and the wrapper is dropped with the old tree.
                    if (n.getType() == OLAPNodeTypeEnum.MDX_VALUE) {
                        n = n.getChild(0);
                    }
                    // Detach before adding, so the node has exactly one parent when it joins the
                    // new set.
                    n.detach();
                    mdxSet.addChild(n);
                }
                MDXSummaryFunction sum = (MDXSummaryFunction) factory.createNode(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION);
                sum.setSummaryType(MDXSummaryFunctionTypeEnum.SUM);
                sum.addChild(mdxSet);

                if (replacementNode == null) {
                    //This is the first sum function.
                    replacementNode = sum;
                } else {
                    //Create an addition between the sum function that was just created and the one created before.
                    MDXNumericOperator op = (MDXNumericOperator) factory.createNode(OLAPNodeTypeEnum.MDX_NUMERIC_OPERATOR);
                    op.setOperatorProperty(MDXNumericOperator.NUM_OP_PLUS);
                    op.addChild(replacementNode);
                    op.addChild(sum);

                    replacementNode = op;
                }
            }
        }

        if (!otherNodes.isEmpty()) {
            XQENodeFactory factory = environment.getNodeFactory();

            //Append all the other nodes to the above replacement.
            for (int i = 0; i < otherPositions.length; i++) {
                IXQEQueryNode n = otherNodes.get(i);
                if (replacementNode == null) {
                    //This is the first node.  Use it directly, unless it was negated or is the
                    //right operand of a subtraction; in that case wrap it in a negation.
                    int operator = ((MDXNumericOperator) n.getParent()).getOperatorProperty();
                    // When the first other operand was negated, or was the right side of a
                    // subtraction, it has no left operand, so it becomes a unary negation instead
                    // of a bare node.
                    if (operator != MDXNumericOperator.NUM_OP_UNARY_MINUS
                            && !(operator == MDXNumericOperator.NUM_OP_MINUS
                            && otherPositions[i] == 1)) {

                        replacementNode = n.detach();
                    } else {
                        MDXNumericOperator op = (MDXNumericOperator) factory.createNode(OLAPNodeTypeEnum.MDX_NUMERIC_OPERATOR);
                        op.setOperatorProperty(MDXNumericOperator.NUM_OP_UNARY_MINUS);
                        // n is read through its old parent before this move. The parent's operator
                        // and the operand position must be read before the node is relinked.
                        n.move(op);
                        replacementNode = op;
                    }
                } else {
                    //Combine the current node with the one that came before.
                    MDXNumericOperator op = (MDXNumericOperator) factory.createNode(OLAPNodeTypeEnum.MDX_NUMERIC_OPERATOR);

                    //Determine if we should do an addition or subtraction between these two nodes.
                    int operator = ((MDXNumericOperator) n.getParent()).getOperatorProperty();
                    // A right operand keeps its parent's operator, so a subtrahend stays a
                    // subtraction. A left operand always becomes an addition. Example: with a-(x)
                    // collected, x is subtracted, while the left operand of (x)-b is added.
                    if (operator == MDXNumericOperator.NUM_OP_UNARY_MINUS) {
                        //A negated node is subtracted from the expression built so far.
                        operator = MDXNumericOperator.NUM_OP_MINUS;
                    } else if (otherPositions[i] == 0) {
                        //The left operand of its operator is always added.
                        operator = MDXNumericOperator.NUM_OP_PLUS;
                    }

                    op.setOperatorProperty(operator);
                    op.addChild(replacementNode);
                    op.addChild(n.detach());

                    replacementNode = op;
                }
            }
        }

        if (!minusNodes.isEmpty()) {
            XQENodeFactory factory = environment.getNodeFactory();

            //Subtract all the individual nodes from hierarchies.
            for (List<IXQEQueryNode> values : minusNodes.values()) {

                MDXSet mdxSet = (MDXSet) factory.createNode(OLAPNodeTypeEnum.MDX_SET);
                for (IXQEQueryNode value : values) {
                    IXQEQueryNode n = value;
                    if (n.getType() == OLAPNodeTypeEnum.MDX_VALUE) {
                        n = n.getChild(0);
                    }
                    n.detach();
                    mdxSet.addChild(n);
                }
                MDXSummaryFunction sum = (MDXSummaryFunction) factory.createNode(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION);
                sum.setSummaryType(MDXSummaryFunctionTypeEnum.SUM);
                sum.addChild(mdxSet);

                // This happens when everything collected was subtracted. For example, -a-b gives a
                // negated SUM({a,b}).
                if (replacementNode == null) {
                    //Nothing to subtract from yet, so negate the sum.
                    MDXNumericOperator op = (MDXNumericOperator) factory.createNode(OLAPNodeTypeEnum.MDX_NUMERIC_OPERATOR);
                    op.setOperatorProperty(MDXNumericOperator.NUM_OP_UNARY_MINUS);
                    op.addChild(sum);

                    replacementNode = op;
                } else {
                    //Create a subtraction between the current node and the one that came before.
                    MDXNumericOperator op = (MDXNumericOperator) factory.createNode(OLAPNodeTypeEnum.MDX_NUMERIC_OPERATOR);
                    op.setOperatorProperty(MDXNumericOperator.NUM_OP_MINUS);
                    op.addChild(replacementNode);
                    op.addChild(sum);

                    replacementNode = op;
                }
            }
        }

        // The whole additive subtree is replaced in one step, so this only runs on the top-most
        // additive operator.
        node.exchange(replacementNode);
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode,
     * com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(final IXQEQueryNode node, final PlanningEnvironment environment) {

        XQETrace trace = environment.getTrace();
        MDXQuery query = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

        //The rewrite is only valid when a null operand of PLUS behaves as zero.
        if (!query.getCapabilities().getStringValue("null.plus.operator",
                NullBehavior.ZERO.getKeywordValue())
                .equals(NullBehavior.ZERO.getKeywordValue())) {

            traceNodeCondition(false, "The null behaviour for the PLUS operator is not set to zero.", trace);
            return false;
        }

        //The provider has to enable the rewrite.
        if (!query.getCapabilities().getBooleanValue("mdx.replaceAdditionOperatorWithSUM", false)) {
            traceQueryCondition(false, "Replacing addition with SUM is not enabled.", trace);
            return false;
        }

        int opType = ((MDXNumericOperator) node).getOperatorProperty();
        if (opType != MDXNumericOperator.NUM_OP_PLUS
                && opType != MDXNumericOperator.NUM_OP_MINUS) {
            traceQueryCondition(false, "The numeric operator is not an addition operation.", trace);
            return false;
        }

        IXQEQueryNode currentNode = node.getParent();
        // If the parent is also +/- and this node is its left operand, the parent will collect
        // this subtree. Stopping here keeps a chain from being rewritten piece by piece.
        if (currentNode.getType() == OLAPNodeTypeEnum.MDX_NUMERIC_OPERATOR
                && (((MDXNumericOperator) currentNode).getOperatorProperty() == MDXNumericOperator.NUM_OP_PLUS
                || ((MDXNumericOperator) currentNode).getOperatorProperty()
                == MDXNumericOperator.NUM_OP_MINUS)
                && currentNode.getPositionOfChild(node) == 0) {

            traceQueryCondition(false, "This node is not the top-most additive operator.", trace);
            return false;
        }

        //At least one hierarchy must have more than one member to sum.
        Map<MDXHierInfo, List<IXQEQueryNode>> plusNodes = new HashMap<MDXHierInfo, List<IXQEQueryNode>>();
        Map<MDXHierInfo, List<IXQEQueryNode>> minusNodes = new HashMap<MDXHierInfo, List<IXQEQueryNode>>();

        List<IXQEQueryNode> otherNodes = new ArrayList<IXQEQueryNode>();

        // This is the same walk that apply uses, so the condition and the rewrite see the same
        // grouping.
        collectAdditiveOperations(node, plusNodes, minusNodes, otherNodes, true);
        if (!plusNodes.isEmpty()) {

            for (List<IXQEQueryNode> values : plusNodes.values()) {

                // With a single member per hierarchy there is nothing to merge, and rewriting
                // would only wrap one member in a SUM.
                if (values.size() > 1) {

                    traceQueryCondition(true, "We have at least one addition that can be replaced with a SUM.", trace);
                    return true;
                }
            }
        }

        if (!minusNodes.isEmpty()) {
            for (List<IXQEQueryNode> values : minusNodes.values()) {

                if (values.size() > 1) {
                    traceQueryCondition(true, "We have at least one minus that can be replaced with a SUM.", trace);
                    return true;
                }
            }
        }

        traceQueryCondition(false, "The addition expression can not be rewritten with a SUM function.", trace);
        return false;
    }

    /**
     * Collects all the additive operators in a section of the tree and relates those
     * operations to a hierarchy.
     */
    private void collectAdditiveOperations(final IXQEQueryNode node,
                                           final Map<MDXHierInfo, List<IXQEQueryNode>> plusNodes,
                                           final Map<MDXHierInfo, List<IXQEQueryNode>> minusNodes,
                                           final List<IXQEQueryNode> otherNodes,
                                           boolean isTopOfAdditiveTree) {

        //A negation reached as a left operand: only its operand is collected, as a subtracted node.
        //Note:  plusNodes and minusNodes are out parameters.  Do not re-initialize them!
        if (isTopOfAdditiveTree
                && node.getType() == OLAPNodeTypeEnum.MDX_NUMERIC_OPERATOR
                && ((MDXNumericOperator) node).getOperatorProperty()
                == MDXNumericOperator.NUM_OP_UNARY_MINUS) {

            MDXHierInfo hierInfo = getHierarchyInfo(node.getChild(0));
            if (hierInfo != null) {
                List<IXQEQueryNode> nodes = minusNodes.get(hierInfo);
                if (nodes == null) {
                    nodes = new ArrayList<IXQEQueryNode>();
                    minusNodes.put(hierInfo, nodes);
                }

                nodes.add(node.getChild(0));
            } else {
                otherNodes.add(node.getChild(0));
            }

            return;
        }

        if (isTopOfAdditiveTree
                && node.getType() == OLAPNodeTypeEnum.MDX_NUMERIC_OPERATOR
                && (((MDXNumericOperator) node).getOperatorProperty() == MDXNumericOperator.NUM_OP_MINUS
                || ((MDXNumericOperator) node).getOperatorProperty() == MDXNumericOperator.NUM_OP_PLUS)) {

            //Walk down the entire branch collecting all the additive operators.  This walk may
            //return entire expression trees in otherNodes.
            for (int i = 0; i < node.getChildren().length; i++) {
                IXQEQueryNode currentNode = node.getChild(i);

                if (currentNode.getType() != OLAPNodeTypeEnum.MDX_NULL) {
                    // Only the left child (i == 0) continues the additive chain. A right-hand +/-
                    // subtree is treated as an opaque operand, which keeps grouping under operator
                    // precedence correct.
                    collectAdditiveOperations(currentNode, plusNodes, minusNodes, otherNodes, i == 0);
                }
            }

            return;
        }

        //Base member tuples are keyed by their hierarchy: the right operand of a subtraction is
        //subtracted, anything else is added.  All other expressions are kept as they are.

        MDXHierInfo hierInfo = getHierarchyInfo(node);
        // The parent check matters because a top negation passes its operand in the other branch.
        // Here the sign comes from the immediate parent's operator and this node's position in it.
        if (hierInfo != null && node.getParent().getType() == OLAPNodeTypeEnum.MDX_NUMERIC_OPERATOR) {

            int op = ((MDXNumericOperator) node.getParent()).getOperatorProperty();
            if (op == MDXNumericOperator.NUM_OP_MINUS
                    && node.getParent().getPositionOfChild(node) != 0) {

                List<IXQEQueryNode> nodes = minusNodes.get(hierInfo);
                if (nodes == null) {
                    nodes = new ArrayList<IXQEQueryNode>();
                    minusNodes.put(hierInfo, nodes);
                }

                nodes.add(node);
            } else {
                List<IXQEQueryNode> nodes = plusNodes.get(hierInfo);
                if (nodes == null) {
                    nodes = new ArrayList<IXQEQueryNode>();
                    plusNodes.put(hierInfo, nodes);
                }

                nodes.add(node);
            }
        } else {
            otherNodes.add(node);
        }
    }

    /**
     * This determines if the given node is a tuple of base objects and if so what hierarchy it represents.
     * 
     * @param node
     *  The node to test
     *  
     * @return the hierarchy of the tuple, or null if the node is not such a tuple
     */
    private MDXHierInfo getHierarchyInfo(IXQEQueryNode node) {
        IXQEQueryNode n = node;
        if (n.getType() == OLAPNodeTypeEnum.MDX_VALUE) {
            n = n.getChild(0);
        }

        // Only a tuple whose children are all base objects (1067) can be keyed by hierarchy. Any
        // other child makes the tuple an ordinary operand.
        if (n.getType() == OLAPNodeTypeEnum.MDX_TUPLE) {
            //We need all of the children of this tuple to be of base object type.
            for (IXQEQueryNode currentNode : n.getChildren()) {
                if (currentNode.getType() != OLAPNodeTypeEnum.MDX_BASE_MEMBER) {
                    return null;
                }
            }

            return ((MDXTuple) n).getHierarchyInfo();
        }

        return null;
    }
}
