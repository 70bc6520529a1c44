/*
 * Converts a hash join plan whose join type is ANTI into an XVectorHashAntiJoin run node.
 * passesNodeCondition admits only ANTI joins. apply copies the join conditions, sets the run
 * node's join type to INNER, and gives it a vector context sized to the plan's column count before
 * swapping it into the tree.
 */
package com.norbevia.xqe.transformation.runtree.relational.vectorization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.qep.QEPJoin;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XJoin;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorHashAntiJoin;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQEVectorTransformation;

public final class GenerateXVectorHashAntiJoin extends RQEVectorTransformation
{
	/** Constructs this query transformation. */
	public GenerateXVectorHashAntiJoin()
	{
        mName = "Generate XVectorHashAntiJoin node.";
		mTypes = new int[]{QEPNodeTypeEnum.QEPHASHJOIN};
	}

	/**
	 * @param node IXQEQueryNode
     * @param environment
	 */
	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
	{
        QEPJoin joinPlan = (QEPJoin) node;
		IXQENodeFactory factory = environment.getNodeFactory();
        
		// create xJoin
		XVectorHashAntiJoin xJoin = (XVectorHashAntiJoin) factory.createXNode(XNodeTypeEnum.XVECTORHASHANTIJOIN);

        // set up join type
        xJoin.setJoinType(XJoin.JoinType.INNER);
        // process join operation
        xJoin.setJoins(joinPlan.getJoins());
        // The context gets one slot per plan output column, as returned by getNumberColumns.
        xJoin.setVectorizationContext(new XVectorContext(joinPlan.getNumberColumns()));
        
        // then exchange the node
        node.exchange(xJoin, true);
	}

    /**
     * Checks that the join plan is an anti-join.
     *
     * @param node IXQEQueryNode
     * @param environment
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        // This transformation and GenerateXVectorHashJoin both target QEPHASHJOIN. That one
        // rejects ANTI and SEMI, so at most one of them accepts a given join, and a SEMI hash join
        // passes neither.
        boolean status = ((QEPJoin)node).getJoinType() == XJoin.JoinType.ANTI;
        if(status)
            traceQueryCondition(status, "Join plan is a hash anti-join plan.", trace);
        else
            traceQueryCondition(status, "Join plan is not a hash anti-join plan.", trace);
        
        return status;
    }
}
