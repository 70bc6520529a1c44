package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQuantifier;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * Convert a predicate of '= ANY' or '= SOME' to an IN predicate.
 * <pre>
 *           SQLComparison                  IN predicate
 *              /  \                          /    \
 *             /    \         =>            fid    list
 *           fid     SQLQuantifier
 *                        |
 *                       list
 *  </pre>
 *
 */
public class ConvertAnyPredicate extends RQETransformation {

    /**
     * Public constructor.
     */
    public ConvertAnyPredicate() {
        this.mName = "Convert a '= ANY' predicate node.";
        this.mPassNumbers = new int[] {0};
        this.mTypes = new int[] {SQLNodeTypeEnum.SQLQUANTIFIER};

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void apply(final IXQEQueryNode node, final IPlanningEnvironment env) {

        IXQENodeFactory factory = env.getNodeFactory();
        IXQEQueryNode inNode = factory.createNode(SQLNodeTypeEnum.SQLIN);
        // The trigger node is the quantifier, so its parent comparison is the node that gets
        // replaced.
        IXQEQueryNode comparison = node.getParent();
        comparison.exchange(inNode, true);
        //extract the quantifier on the right hand side
        inNode.getChild(1).extract();

    }
    /**
     * Checks if this node passes the transformation condition.
     * To be used to transform, defined the following:
     * 1. The node corresponds to an '= ANY' or '= SOME' predicate
     * 2. if the query block has a data source, the query block is not supported by it
     * @param node to check.
     * @param env the planning environment.
     * @return True if the transformation can be applied otherwise false is returned.
     */
    @Override
    public boolean passesNodeCondition(final IXQEQueryNode node,
                                       final IPlanningEnvironment env) {
        XQETrace trace = env.getTrace();

        // This assumes the quantifier's parent is a comparison. The cast fails for any other
        // parent.
        SQLComparison comparison = (SQLComparison) node.getParent();
        SQLQueryBlock pQueryBlock = (SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        IDataSource dataSource = pQueryBlock.getDataSource();
        boolean status = false;
        if (comparison.getSubType() == SQLComparison.SubType.EQUAL) {
            // status of false means that the parent comparison is not a "= ANY"
            status = (node.getType() == SQLNodeTypeEnum.SQLQUANTIFIER)
                      && (((SQLQuantifier) node).getSubType() == SQLQuantifier.SubType.ANY
                              || ((SQLQuantifier) node).getSubType() == SQLQuantifier.SubType.SOME) ;
        }
        if (dataSource != null && status) {
            // This checks support on the whole query block, not on the comparison.
            status = !pQueryBlock.isSupported(dataSource);
        }
        // write tracing info
        if (status) {
            traceQueryCondition(status, "IN expression is not supported.", trace);
        } else {
            traceQueryCondition(status, "IN expression is supported.", trace);
        }
        return status;
    }

}
