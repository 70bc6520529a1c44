package com.norbevia.xqe.transformation.olap.alternatemeasure;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeNestedLevelCalcReplacement;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Detach the nested level calculation reference from the tree once it has been
 * replaced by a nested level calculation replacement node.
 * 
 * 
 */
@SuppressWarnings("nls")
public final class DetachNestedLevelCalculationFromTree extends Transformation
{
	/**
	 * Constructor to set name, pass number, and type for rule.
	 * 1171 is the nested level calculation replacement node
	 */
    public DetachNestedLevelCalculationFromTree()
    {
        // This rule runs in pass 26, one pass after the candidates are built in pass 25, so the
        // reference is still in the tree when they are made.
        mName = "Detach The Nested Level Calculation From The Tree.";
        mPassNumbers = new int[]{26};
        mTypes = new int[]{OLAPNodeTypeEnum.TNODE_NLC_REPLACEMENT};
    }
    
    /**
     * Detach the nested level calculation reference held by the replacement node.
     * 
     * @param theNLCalcReplacementNode the nested level calculation replacement node.
     * @param environment PlanningEnvironment
     */
    @Override
    public void apply(IXQEQueryNode theNLCalcReplacementNode, PlanningEnvironment environment)
    {
    	final TNodeNestedLevelCalcReplacement tNode = (TNodeNestedLevelCalcReplacement)theNLCalcReplacementNode;
    	final MDXCalculatedMemberReference nlCalc = tNode.getNLCalcReference();
    	// The replacement node keeps the reference through its own field, so detaching it from the
    	// tree still leaves it reachable from the candidates and from the replacement node.
    	nlCalc.detach();    	
    }


    /**
     * Returns true if the given node meets all conditions necessary for this transformation.
     * 
     * @param theNLCalcReplacementNode the nested level calculation replacement node.
     * @param environment PlanningEnvironment
     * @return
     *         <p>
     *         True if the node meets all necessary conditions.
     *         </p>
     *         <p>
     *         False if the node does not meet all necessary conditions.
     *         </p>
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode theNLCalcReplacementNode,
            PlanningEnvironment environment)
    {
        final XQETrace trace = environment.getTrace();
        
        // Local variables
        String traceMsgTrue = "The target node is nesting a nested level calculation.";
        String traceMsgFalse = "The target node is not nesting a nested level calculation.";
        boolean result = false;
        final TNodeNestedLevelCalcReplacement tNode = (TNodeNestedLevelCalcReplacement)theNLCalcReplacementNode;
        // Two children means the current member and the reference are both still present; once the
        // reference is detached only one is left, so the rule does not fire again on the same
        // node.
        result = (tNode.getNumberChildren()==2);

        if (result)
        {
            traceNodeCondition(result, traceMsgTrue, trace);
        }
        else
        {
            traceNodeCondition(result, traceMsgFalse, trace);
        }
        return result;       
    }
}
