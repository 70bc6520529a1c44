/*
 * Converts hash join plans that are neither ANTI nor SEMI into XVectorHashJoin run nodes.
 * passesNodeCondition filters by join type. apply copies the plan's join type, join conditions and
 * no-duplicates flag, and sizes a fresh vector context to the plan's column count before swapping
 * the run node in.
 */
package com.norbevia.xqe.transformation.runtree.relational.vectorization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.qep.QEPHashJoin;
import com.norbevia.xqe.ast.qep.QEPJoin;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XJoin;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorHashJoin;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQEVectorTransformation;

public final class GenerateXVectorHashJoin extends RQEVectorTransformation
{
	/** Constructs this query transformation. */
	public GenerateXVectorHashJoin()
	{
        mName = "Generate XVectorHashJoin node.";
		mTypes = new int[]{QEPNodeTypeEnum.QEPHASHJOIN};
	}

	/**
	 * @param node IXQEQueryNode
     * @param environment
	 */
	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
	{
		IXQENodeFactory factory = environment.getNodeFactory();
        QEPHashJoin plan = (QEPHashJoin)node;

		// create xJoin
		XVectorHashJoin xJoin = (XVectorHashJoin)factory.createXNode(XNodeTypeEnum.XVECTORHASHJOIN);

        // set up join type
        xJoin.setJoinType(plan.getJoinType());
        // process join operation
        xJoin.setJoins(plan.getJoins());
        // The plan's no-duplicates flag for the build table is carried over unchanged to the run
        // node.
        xJoin.setNoDuplicatesInBuildTable(plan.getNoDuplicatesInBuildTable());
        // The context gets one slot per plan output column.
        xJoin.setVectorizationContext(new XVectorContext(plan.getNumberColumns()));
        // then exchange the node
        node.exchange(xJoin, true);
	}

    /**
     * Checks that the join plan is neither an anti-join nor a semi-join.
     *
     * @param node IXQEQueryNode
     * @param environment
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        XJoin.JoinType joinType = ((QEPJoin)node).getJoinType();
        // ANTI joins are left to GenerateXVectorHashAntiJoin, and SEMI joins are rejected here, so
        // neither transformation shown handles them.
        boolean status = ((joinType != XJoin.JoinType.ANTI) && (joinType != XJoin.JoinType.SEMI));
        if(status)
            traceQueryCondition(status, "Join plan is not a hash anti-join or hash semi-join plan.", trace);
        else
            traceQueryCondition(status, "Join plan is a hash anti-join or hash semi-join plan.", trace);
        
        return status;
    }
}
