package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXOrder;
import com.norbevia.xqe.ast.olap.MDXTopBottomFunction;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This Transformation will remove the order function that wraps a top or bottom function
 * when the order is redundant. The order is redundant if:
 * <ul>
 * <li>The order has the same value expression as the top or bottom function.
 * <li>The ordering property matches the direction of the top or bottom function.
 * </ul>
 */
public final class RemoveRedundantOrderOnTopBottomFn extends Transformation {
    
    /**
     * Store a constant to avoid the use of a magic number.
     */
    private static final int THREE = 3;
    
    /**
     * Public constructor for this transformation.
     */
    public RemoveRedundantOrderOnTopBottomFn () {
        // The name appears in trace output; changing it changes what traces show.
        mName = "Optimize Order On Topcounts."; 
        mPassNumbers = new int[] {41};
        mTypes = new int[] {OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION};
    }

    /**
     * This function will remove the order function that wraps the top or bottom
     * function specified by the target node.
     * @param target - The top or bottom function node.
     * @param pEnv - The planning environment.
     */
    public void apply(final IXQEQueryNode target, final PlanningEnvironment pEnv) {
        
        // Remove the set node between the top or bottom function and the order function.
        if (target.getParent().getType() == OLAPNodeTypeEnum.MDX_HIERARCHIZE) {
            // Extracting the 1037 node first makes the order function the direct parent, so the
            // next two steps act on it.
            target.getParent().extract();
        }
        
        // Drop the order value expression and then the order function itself.
        target.getParent().detachChild(1);
        // Extracting the order puts its remaining child, the top or bottom function, in its place.
        target.getParent().extract();
    }

    /**
     * {@inheritDoc}
     */
    public boolean passesNodeCondition(
        final IXQEQueryNode targetNode,
        final PlanningEnvironment pEnv) {
        
        XQETrace trace = pEnv.getTrace();
        
        // Find the order function.
        MDXOrder order = null;
        // The order may sit directly above the target or one level higher with a 1037 node between
        // them; apply relies on these being the only two shapes.
        IXQEQueryNode nextAncestor = targetNode.getParent();
        if (nextAncestor.getType() == OLAPNodeTypeEnum.MDX_ORDER) {
            order = (MDXOrder) nextAncestor;
        } else {
            if (nextAncestor.getType() == OLAPNodeTypeEnum.MDX_HIERARCHIZE &&
                nextAncestor.getParent().getType() == OLAPNodeTypeEnum.MDX_ORDER) {
                order = (MDXOrder) nextAncestor.getParent();
            } else {
                traceNodeCondition(false, "Cannot find an order function.", trace);
                return false;
            }
        }
        
        // The top or bottom function needs at least three children.
        if (targetNode.getNumberChildren() < THREE) {
            traceNodeCondition(false, 
                    "The topbottom function has less than three children.", 
                    trace);
            return false;
        }
        
        // The order function must have at least 2 children.  
        // The first is the set and second is the order
        // by value expression.
        if (order.getNumberChildren() < 2) {
            traceNodeCondition(false, 
                    "The order function has less than two children.", 
                    trace);
            return false;
        }        

        // Child 2 of the top or bottom function is compared with child 1 of the order; the
        // child-count checks above keep both indexes in range.
        if (!targetNode.getChild(2).isSameExpression(order.getChild(1), false)) {
            traceNodeCondition(false, "The value expressions are not the same.", trace);
            return false;
        }
        
        // Check the ordering properties.
        MDXTopBottomFunction topBottom = (MDXTopBottomFunction) targetNode;        
        int type = topBottom.getOperatorType();
        // Operator types 1, 3 and 2 are treated as top forms and need ordering property 3; any
        // other type is treated as bottom and needs property 1.
        if (type == MDXTopBottomFunction.TOPCOUNT
                || type == MDXTopBottomFunction.TOPPERCENT
                || type == MDXTopBottomFunction.TOPSUM) {
            
            if (order.getOrderingProperty() == 3) {
                traceNodeCondition(true, "The order on the top function is redundant and can be removed.", trace);
                return true;
            }
        } else if (order.getOrderingProperty() == 1) {
            traceNodeCondition(true, "The order on the bottom function is redundant and can be removed.", trace);
            return true;
        }
        
        // A top function with a non-matching ordering property also ends here.
        traceNodeCondition(false, "The order cannot be removed.", trace);
        return false;
    }

}
