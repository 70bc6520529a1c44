/*
 * Replaces a query parameter node with a vectorized parameter node that records the parameter's
 * name, its data type and an output column. passesNodeCondition rejects parameters inside a
 * foreign query block. apply allocates the column in the enclosing dataflow node's vector context
 * before exchanging the nodes.
 */
package com.norbevia.xqe.transformation.runtree.relational.vectorization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLParameter;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.vectorization.IVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.XVectorParameter;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQEVectorTransformation;

/**
 * Generate XVectorParameter relational runtime tree node.
 *
 */
public final class GenerateXVectorParameter extends RQEVectorTransformation {

    /**
     * Constructor.
     *
     */
    public GenerateXVectorParameter() {

        mName = "Generate XVectorParameter node.";

        mTypes = new int[] {
             SQLNodeTypeEnum.SQLPARAMETER,
        };
    }

    /**
     * @see com.norbevia.xqe.transformation.relational.RQEVectorTransformation#apply(
     *      com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.IPlanningEnvironment)
     */
    @Override
    public void apply(
            final IXQEQueryNode node,
            final IPlanningEnvironment env) {

        IXQENodeFactory nodeFactory = env.getNodeFactory();

        SQLParameter parameter = (SQLParameter) node;

        XVectorParameter xNode = 
            (XVectorParameter) nodeFactory.createXNode(XNodeTypeEnum.XVECTORPARAMETER);

        // As in the literal rule, the context comes from the nearest dataflow ancestor, so
        // parameters and constants under one operator draw columns from the same context.
        IVectorContext dfNode = (IVectorContext) node.getAncestorOfCategory(SQLNodeTypeEnum.SQLDATAFLOW);
        XVectorContext vContext = dfNode.getVectorizationContext();

        // The column is allocated with the parameter's data type, the same type later given to the
        // runtime node, so the column and the node agree.
        int outputCol = vContext.allocateOutputColumn(parameter.getDataType());
        xNode.setOutColumnNumber(outputCol);
        xNode.setParameterName(parameter.getName());
        xNode.setDataType(parameter.getDataType());

        node.exchange(xNode, false);
    }

    /**
     * @see com.norbevia.xqe.transformation.relational.RQEVectorTransformation#passesNodeCondition(
     *      com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.IPlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(final IXQEQueryNode node, final IPlanningEnvironment env) {
        
        XQETrace trace = env.getTrace();

        // A parameter outside any query block has no block to test and passes; one inside a block
        // passes only if that block is not foreign.
        SQLQueryBlock qBlock = (SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);

        boolean status = qBlock == null || !qBlock.isForeign();
        if (status) {
            traceQueryCondition(status,
                    "Parameter node is not contained in a foreign query block.",
                    trace);
        } else {
            traceQueryCondition(status,
                    "Parameter node is contained in a foreign query block.",
                    trace);
        }

        return status;
    }
}
