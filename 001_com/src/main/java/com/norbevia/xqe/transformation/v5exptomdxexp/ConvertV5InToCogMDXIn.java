package com.norbevia.xqe.transformation.v5exptomdxexp;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * An <code>ConvertV5InToCogMDXIn</code> object is an object of a class
 * derived from <code>Transformation</code> for which the
 * <code>apply</code> method replaces V5 IN nodes with CogMDXIn nodes. 
 */
public class ConvertV5InToCogMDXIn extends Transformation {

    /**
     * Constructs an <code>ConvertV5InToCogMDXIn</code> object and
     * intializes its data members.
     */
    public ConvertV5InToCogMDXIn(
    ){
        // The transformation runs only in pass 3 and only on nodes of type 201011; both arrays are
        // read by the framework to schedule apply.
        mName = "Convert the V5 IN operator to the CogMDXIn operator.";
        mPassNumbers = new int[] {3};
        mTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_IN_EXP};
    }

    /**
     * Replaces the specified node with a CogMDXIn node.
     * 
     * @param node The node to replace.
     * @param environment The current planning environment
     * information.
     */
    public void apply(
        IXQEQueryNode node,
        PlanningEnvironment environment
    ){
        // Get the node factory.
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        // If the operand after the left operand is not an MDX set,
        // wrap all operands after the left operand in a new set node.
        if (!node.getChild(1).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)) {
            // Add the node for the set.
            IXQEQueryNode mdxSetNode =
                nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);
            // The child array is taken before any move, so the loop walks the original operands
            // even as they leave the node.
            IXQEQueryNode [] children = node.getChildren();
            int idx;
            // Move the operands after the left operand into the set.
            for (idx = 1; idx < children.length; idx++){
                children[idx].move(mdxSetNode);
            }
            // The set is appended after the moves, so it becomes child 1, the position the
            // CogMDXIn operator reads as its right operand.
            node.addChild(mdxSetNode);
        }

        // Create a Norbevia MDX IN node.
        IXQEQueryNode cogMDXInNode = nodeFactory.createNode(OLAPNodeTypeEnum.COGMDX_IN);

        // Exchange the V5 IN node with the Norbevia MDX IN node.
        node.getParent().exchangeChildNode(node, cogMDXInNode, true);
        return;
    }
    
    /**
     * Supports replacing the V5 IN function when within detail
     * filters.
     * @param node An <code>IXQEQueryNode</code> object.
     * @param environment The current planning environment
     * information.
     * @return true if the node has a detail filter ancestor that is
     * not pushed to the relational provider; false otherwise.
     */
    public boolean passesQueryCondition(
        IXQEQueryNode node,
        PlanningEnvironment environment
    ){
        // Only detail-filter contexts qualify; a filter pushed to the relational provider is left
        // alone so the V5 IN is not rewritten there.
        XQETrace trace = environment.getTrace();
        boolean status = false;
        IXQEQueryNode detailFilterNode = 
            node.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_DETAILFILTER);
        if (detailFilterNode != null) {
            if (((CogMDXDetailFilter) detailFilterNode).
                    pushDetailFilterToRelationalProvider()) {
                traceQueryCondition(false, "Detail filter pushed to the relational query, not applicable.", trace);
                return false;
            }
            status = true;
            traceQueryCondition(status, "The node is within a Cog MDX Detail Filter.",
                               trace);
        } else {
            traceQueryCondition(status, "The node is not within a Cog MDX Detail Filter.", trace);
        }
        return status;
    }

    /**
     * Ensures that the query contains a <code>IN</code> operator and
     * it contains operands that are properly coerced.
     *
     * @param node The V5 IN operator.
     * @param environment The current planning environment
     * information.
     * @return Returns <code>true</code> if query contains a 
     * <code>IN</code> operator with properly coerced operands;
     * returns <code>false</code> otherwise.
     */

    public boolean passesNodeCondition(
        IXQEQueryNode node,
        PlanningEnvironment environment
    ) {
        XQETrace trace = environment.getTrace();
        boolean status = false;
        int idx;
        int nbrChildren = node.getNumberChildren();
        // Fewer than two operands can never pass, since IN needs a left operand and at least one
        // right operand.
        if (nbrChildren >= 2) {
            IXQEQueryNode leftExpression = node.getChild(0);
            if (leftExpression.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)) { 
                MDXHierInfo leftExprLevelInfo = 
                    ((AbstractMDXNode) leftExpression).getHierarchyInfo();
                IXQEQueryNode rightExpression = node.getChild(1); 
                // When child 1 is already an MDX set, only that child is compared; any further
                // children are not checked in this branch.
                if (!rightExpression.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)) { 
                    // Every operand after the left operand must be an
                    // MDX expression that projects the same single
                    // hierarchy as the left operand.
                    for (idx = 1; idx < nbrChildren; idx++) {
                        rightExpression = node.getChild(idx);
                        if (rightExpression.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER)) { 
                            MDXHierInfo rigthExprLevelInfo =
                                ((AbstractMDXNode) node.getChild(idx)).getHierarchyInfo(); 
                            // With three children, for example, idx runs 1 and 2; a mismatch at 2
                            // breaks with idx 2, which is not 3.
                            if (leftExprLevelInfo.getNumProjectedHierarchies() == 1 &&
                                    leftExprLevelInfo.compareProjectedHierarchies(
                                                            rigthExprLevelInfo)) {
                                continue;
                            }
                        }
                        break;
                    }
                    if (idx == nbrChildren) {
                        status = true;
                    } 
                } else {
                    MDXHierInfo rightExprLevelInfo =
                        ((AbstractMDXNode) rightExpression).getHierarchyInfo();
                    // The left operand must project exactly one
                    // hierarchy, matching that of the right operand.
                    if (leftExprLevelInfo.getNumProjectedHierarchies() == 1
                        && leftExprLevelInfo.compareProjectedHierarchies(rightExprLevelInfo)){
                        status = true;
                    }
                }
            } 
        }
        if (status) {
            traceNodeCondition(status, "The V5 IN operator contains operands that are " +
                         "properly coerced.", trace);
        } else {
            traceNodeCondition(status, "The V5 IN operator contains operands that are " +
                         "not properly coerced.", trace);
        }
        return status;
    }    

}
