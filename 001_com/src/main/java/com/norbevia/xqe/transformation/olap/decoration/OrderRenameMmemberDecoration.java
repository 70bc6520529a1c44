/*
 * In pass 31, moves a V5_POSITION_ROW node up so it sits above the unbroken chain of category
 * 601007 ancestors it was found in. The check overrides passesQueryCondition: it requires the
 * node's parent to be of category 601007 and not itself a V5_POSITION_ROW. apply then finds the
 * top of that chain, extracts the node and inserts it as that top node's parent.
 */
package com.norbevia.xqe.transformation.olap.decoration;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This class implements QTE Transformation
 * 
 */
public class OrderRenameMmemberDecoration
    extends Transformation
{
    /**
     * Constructor
     */
    public OrderRenameMmemberDecoration()
    {
        mName = "Move the decoration renaming the member as the top one.";
        mPassNumbers  = new int[]{31};
        mTypes = new int[]{LocalProcessingNodeTypeEnum.V5_POSITION_ROW};
    }

    /**
     * @see com.norbevia.xqe.query.engine.QTETransformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    public void apply(
            IXQEQueryNode node,
            PlanningEnvironment environment)
    {
       IXQEQueryNode parent = node.getParent();
       // Climbs while the next ancestor is also category 601007, so parent ends at the highest
       // node of the chain. Example: node under A (601007) under B (601007) under C (other) stops
       // at B.
       while(parent.getParent().isOfCategory(601007))
           parent = parent.getParent();
       // The node is taken out of its place first, so inserting it above the chain does not leave
       // a second copy below.
       node.extract();
       parent.insertParent(node);
    }
    
    /**
     * @see com.norbevia.xqe.query.engine.QTETransformation#passesQueryCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    public boolean passesQueryCondition(
            IXQEQueryNode node,
            PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        // Excluding a parent of type V5_POSITION_ROW keeps the check from firing for such a
        // parent, even when it also belongs to category 601007.
        if(node.getParent().getType() != LocalProcessingNodeTypeEnum.V5_POSITION_ROW && 
           node.getParent().isOfCategory(601007))
        {
            traceQueryCondition(true, "Need to push the sort node upper in the plan.", trace);
            return true;
        }
        traceQueryCondition(false, "No need to re-order this sort node.", trace);
        return false;
    }

}
