package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLJoin;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * Rewrite inner join to cross join.
 */
public class RewriteJoinAsCrossJoin extends RQETransformation
{
    /**
     * Construct the rule
     */
    public RewriteJoinAsCrossJoin()
    {
        mName = "Rewrite join as cross join.";
        mPassNumbers = new int[] { 1 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLJOIN };
    }

    /**
     * Rewrite inner join to cross join.
     */
    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment env)
    {
        XQENodeFactory factory = env.getNodeFactory();
        SQLJoin jNode = (SQLJoin) node;
        // Insert a SQLFilter node between SQLJoin and its parent and move
        // join predicate of the join node to the filter node.
        IXQEQueryNode filterNode = factory.createNode(SQLNodeTypeEnum.SQLFILTER);
        // The filter goes above the join, so the predicate still limits the rows of the cross
        // join.
        jNode.insertParent(filterNode);
        // The predicate is detached from the join before it is added to the filter, because a node
        // cannot have two parents.
        filterNode.addChild(jNode.getPredicate().detach());
        // Re-write the join type to cross join.
        jNode.setJoinType(SQLJoin.SubType.CROSS);
    }

    /**
     * Pass the query condition when the query block is foreign, the
     * data source supports only limited theta joins for inner joins,
     * the join is an inner join and its predicate has no equi-join.
     */
    @Override
    public boolean passesQueryCondition(IXQEQueryNode node,
            IPlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();
        SQLJoin jNode = (SQLJoin) node;

        SQLQueryBlock qBlock = (SQLQueryBlock) node
                .getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        IDataSource dataSource = qBlock.getDataSource();

        // The null check on the data source comes first, so the capability lookup never sees a
        // null data source.
        boolean status =
                (dataSource != null) &&
                qBlock.isForeign() &&
                dataSource.getCapabilities()
                .isSupported(
                    "supports.join.inner.limitedThetaJoins") &&
                jNode.getJoinType() == SQLJoin.SubType.INNER &&
                !hasEquiJoin(jNode.getPredicate());

        if (status) {
            traceQueryCondition(status, "Join needs to be rewritten as cross join.", trace);
        } else {
            traceQueryCondition(status, "Join doesn't need to be rewritten as cross join.", trace);
        }

        return status;
    }

    /**
     * Check if the predicate of a join node has an equi-join between columns of different sources.
     */
    private boolean hasEquiJoin(IXQEQueryNode predicate) {
        // The search descends only through AND nodes. An equality under OR or NOT does not count,
        // so such predicates are rewritten.
        boolean result = false;
        if (predicate.getType() == SQLNodeTypeEnum.SQLLOGICAL &&
            ((SQLLogical) predicate).getSubType() == SQLLogical.SubType.AND) {
            result = hasEquiJoin(predicate.getChild(0)) ||
                     hasEquiJoin(predicate.getChild(1));
        } else if (predicate.getType() == SQLNodeTypeEnum.SQLCOMPARISON &&
            ((SQLComparison)predicate).getSubType() == SQLComparison.SubType.EQUAL) {
            IXQEQueryNode left = predicate.getChild(0);
            IXQEQueryNode right = predicate.getChild(1);
            // Only an equality between two field references from different sources counts. An
            // equality with a literal or within one source does not.
            result = (left.getType() == SQLNodeTypeEnum.SQLFID && right.getType() == SQLNodeTypeEnum.SQLFID &&
                    ((SQLFid) left).getSourceNo() != ((SQLFid) right).getSourceNo());
        }
        return result;
    }
}
