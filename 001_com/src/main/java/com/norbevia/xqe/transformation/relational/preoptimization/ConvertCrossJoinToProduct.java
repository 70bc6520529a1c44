package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLJoin;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.Collection;

/**
 * Transform a CROSS JOIN into a product
 *  by changing a SQLJoin node to a product node.
 *  
 * <pre>
 *               SQLJoin                    product
 *               /    \                      /   \
 *          child1   child2              child1  child2
 * </pre>
 *
 */
public final class ConvertCrossJoinToProduct extends  RQETransformation {

    /**
     * Public constructor.
     */
    public ConvertCrossJoinToProduct() {
        this.mName = "Convert the CROSS JOIN node to a product node.";
        this.mPassNumbers = new int[] {3};
        this.mMode = QTEAbstractTransformation.Mode.INDEXED;
        this.mTypes = new int[] {SQLNodeTypeEnum.SQLJOIN};
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void apply(final IXQEQueryNode node,
                      final IPlanningEnvironment env) {
        IXQENodeFactory nodeFactory = env.getNodeFactory();
        IXQEQueryNode product = nodeFactory.createNode(SQLNodeTypeEnum.SQLPRODUCT);
        // The exchange keeps both join inputs as children of the product.
        node.exchange(product, true); // exchange the original node with the new product node

    }

    /**
     * Checks if this node passes the transformation condition.
     * To be used to transform, defined the following:
     * 1. The node corresponds to a CROSS JOIN
     * 2. The query block has no single data source that supports the CROSS JOIN
     * @param node to check.
     * @param env the planning environment.
     * @return True if the transformation can be applied otherwise false is returned.
     */
    @Override
    public boolean passesNodeCondition(final IXQEQueryNode node,
                                       final IPlanningEnvironment env) {

        XQETrace trace  = env.getTrace();

        SQLJoin joinNode = (SQLJoin) node;
        // Only CROSS joins are rewritten. Inner and outer joins are untouched.
        boolean status = joinNode.getJoinType() == SQLJoin.SubType.CROSS;
        if (status) {
            SQLQueryBlock pQueryBlock = (SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
            Collection<IDataSource> dataSources = pQueryBlock.getDataSourceList();
            // doesn't support a cross join if there is no data source, there are multiple data sources
            // or the only data source that is connected to this query block doesn't support a cross join
            IDataSource dataSource = pQueryBlock.getDataSource();
            // For example, two data sources force the product even if each could run a cross join.
            status = dataSource == null || dataSources.size() > 1 || !joinNode.isSupported(dataSource);
        }

        // write tracing info
        if (status) {
            traceQueryCondition(status, "CROSS JOIN node needs to be converted to a product node.", trace);
        } else {
            traceQueryCondition(status, "CROSS JOIN node doesn't need to be converted to a product node.", trace);
        }
        return status;
    }

}
