package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQuantifier;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * Convert an "<> ALL" predicate to "NOT IN"
 * 1. extract the SQLQuantifier child of the comparison
 * 2. create an IN predicate node
 * 3. exchange the comparison with the new node
 * 4. add a SQLLogical NOT node as the parent of the new node
 *
 * <pre>
 *           SQLComparison                 SQLLogical (NOT)
 *              /  \                             |
 *             /    \         =>           IN predicate
 *           fid   SQLQuantifier (ALL)        /    \
 *                      |                   fid    list
 *                     list
 *  </pre>
 *
 */
public class ConvertAllPredicate extends RQETransformation {

    /**
     * Public constructor.
     */
    public ConvertAllPredicate() {
        this.mName = "Convert a '<> ALL' predicate node.";
        this.mPassNumbers = new int[] {0};
        this.mTypes = new int[] {SQLNodeTypeEnum.SQLCOMPARISON};

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void apply(final IXQEQueryNode node, final IPlanningEnvironment env) {

        IXQENodeFactory factory = env.getNodeFactory();
        // The new IN node receives the comparison's remaining children through the exchange. The
        // quantifier is taken out first so the IN node keeps the fid and the list.
        IXQEQueryNode inNode = factory.createNode(SQLNodeTypeEnum.SQLIN);
        SQLComparison comparison = (SQLComparison) node;
        SQLQuantifier quantifier = (SQLQuantifier) comparison.getChild(1);
        // The quantifier is removed before the exchange so its list is not carried over as a
        // second wrapper level.
        quantifier.extract(); //extract the SQLQuantifier node

        comparison.exchange(inNode, true); //exchange with the IN predicate node

        SQLLogical notNode = (SQLLogical) factory.createNode(SQLNodeTypeEnum.SQLLOGICAL);
        notNode.setSubType(SQLLogical.SubType.NOT);
        // NOT is inserted above the IN node, so "x <> ALL (list)" becomes "NOT (x IN list)".
        inNode.insertParent(notNode);  //add a SQLLogical_NOT node as the parent of the IN predicate node
    }
    /**
     * Checks if the node can be used to transform itself.  To be used to transform,
     * defined the following:
     * 1. the node corresponds to a '<> ALL' operation
     * 2. if the query block has a data source, the comparison is not supported by it
     *    or the query block is not foreign
     * @param node the node to check.
     * @param env the planning environment.
     * @return True if the transformation can be applied otherwise false is returned.
     */
    @Override
    public boolean passesNodeCondition(final IXQEQueryNode node,
                                       final IPlanningEnvironment env) {

        XQETrace trace = env.getTrace();

        SQLComparison comparison = (SQLComparison) node;
        // This assumes every comparison has a query block ancestor. The cast fails otherwise.
        SQLQueryBlock pQueryBlock = (SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        IDataSource dataSource = pQueryBlock.getDataSource();
        boolean status = false;
        IXQEQueryNode child = comparison.getChild(1);
        if (comparison.getSubType() == SQLComparison.SubType.NOTEQUAL) {
            // Only NOTEQUAL with an ALL quantifier on the right qualifies. For example, "= ALL" is
            // left alone.
            status = child.getType() == SQLNodeTypeEnum.SQLQUANTIFIER
                        && ((SQLQuantifier) child).getSubType() == SQLQuantifier.SubType.ALL;
        }
        if (dataSource != null && status) {
            // With no data source the rewrite always applies. With one, it is skipped only when
            // the source supports the comparison and the block is foreign.
            status = !(comparison.isSupported(dataSource)) || !pQueryBlock.isForeign();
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
