/*
 * Replaces an MA MUN validation query node with an executable XMAMunValidationQuery that carries
 * the source node's metadata connection and paths. The condition accepts every candidate. Both
 * values are copied before exchange swaps the nodes, and the transformation runs in pass 0.
 */
package com.norbevia.xqe.transformation.runtree.ma;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MAMunValidationQuery;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.ma.XMAMunValidationQuery;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Genarate an executable MUNs validation query node.
 */
public class GenerateXMAMunValidationQuery extends Transformation {

    public GenerateXMAMunValidationQuery() {
        mName = "Genarate an executable MUNs validation query node.";
        mPassNumbers = new int[] { 0 };
        mTypes = new int[] { MANodeTypeEnum.MA_MUN_VALIDATION_QUERY };
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        // No structural check is made; every MA_MUN_VALIDATION_QUERY node qualifies.
        XQETrace trace = environment.getTrace();
        traceQueryCondition(true, "MA MUN validation executable node will be generated.", trace);
        return true;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        MAMunValidationQuery munQuery = (MAMunValidationQuery) node;
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        XMAMunValidationQuery xQuery = (XMAMunValidationQuery) nodeFactory.createXNode(XNodeTypeEnum.XMAMUNVALIDATIONQUERY);
        xQuery.setMetadataConnection(munQuery.getMetadataConnection());
        xQuery.setPaths(munQuery.getPaths());
        // exchange comes last, so the executable query already holds the connection and paths when
        // it takes the source node's place.
        node.exchange(xQuery);
    }
}
