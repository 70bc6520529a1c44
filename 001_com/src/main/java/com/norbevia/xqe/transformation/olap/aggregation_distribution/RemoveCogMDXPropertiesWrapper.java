/*
 * Matches numeric properties wrapper nodes in planning pass 29 and removes each one.
 * passesNodeCondition accepts every such node and traces that it must be removed, and apply then
 * extracts the node from the tree.
 */
package com.norbevia.xqe.transformation.olap.aggregation_distribution;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

public class RemoveCogMDXPropertiesWrapper extends Transformation
{

    
    public RemoveCogMDXPropertiesWrapper()
    {
        mName = "Remove CogMDXNumericPropertiesWrapper";
        mPassNumbers = new int[] { 29};
        mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_NUMERIC_PROPERTIES_WRAPPER};
        
    }
    
    /* (non-Javadoc)
     * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public void apply (IXQEQueryNode node, PlanningEnvironment planningEnv)
    {
        // extract is called on the wrapper itself; no other node is touched.
        node.extract();
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition (IXQEQueryNode node,
                                        PlanningEnvironment planningEnv)
    {
        // There is no condition to test, so every matched wrapper qualifies.
        boolean condition = true;
        XQETrace trace = planningEnv.getTrace();
        
        traceNodeCondition(condition, "The CogMDXNumericPropertiesWrapper must be removed.", trace);
        return condition;
    }

}
