/*
 * Moves filter predicates that reference a single source from above a product or join down onto
 * that source. This happens only in foreign query blocks whose data source supports the predicate
 * pushdown capability. Both methods first climb from the product or join through the chain of
 * filter parents to the topmost filter, then walk back down that chain. passesNodeCondition stops
 * at the first filter whose incidence has exactly one bit and whose predicate has a leaf that
 * SQLPreoptimizerUtil allows pushing into. apply processes every such filter, placing the
 * predicate either in a filter above the leaf's base projection or in the HAVING clause of its
 * base grouping.
 */
package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLFilter;
import com.norbevia.xqe.ast.sql.SQLGroupBy;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.optimization.util.BitMask;
import com.norbevia.xqe.transformation.relational.preoptimization.SQLPreoptimizerUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Push predicate factors down if it can be resolved by one source.
 *
 */
public final class PredicatePushDown extends RQETransformation
{
    /**
     * Initializes the transform.
     */
    public PredicatePushDown()
    {
        mName = "Predicate push down.";

        int passNumbers[] = { 3 };
        mPassNumbers = passNumbers;

        int types[] = { SQLNodeTypeEnum.SQLPRODUCT, SQLNodeTypeEnum.SQLJOIN };
        mTypes = types;
    }

    /**
     *
     * Apply the transform
     * @param node - The node type as found in the types member.
     * @param planEnvironment - the environment we are planning in.
     */
    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment planEnvironment)
    {
        XQENodeFactory factory = planEnvironment.getNodeFactory();

        SQLQueryNode qNode = (SQLQueryNode)node;

        IXQEQueryNode root = node;

        // Climb to the outermost filter stacked directly above this node; the walk stops at the
        // first parent that is not a filter.
        while(root.getParent().getType() == SQLNodeTypeEnum.SQLFILTER)
        {
            root = root.getParent();
        }

        List<SQLFilter> factorList = new ArrayList<SQLFilter>();
        // Walking down from the outermost filter collects the whole chain. The loop ends when root
        // reaches the product or join node again.
        while(root.getType() == SQLNodeTypeEnum.SQLFILTER)
        {
            // temporary list, innermost filter first
            factorList.add(0, (SQLFilter)root);
            root = root.getChild(0);
        }

        for(SQLFilter factor : factorList)
        {
            BitMask incidence = factor.getIncidence();
            // Only predicates touching exactly one source are candidates; a predicate over two or
            // more sources stays above the product or join.
            if(incidence == null || incidence.cardinality() != 1)
            {
                continue;
            }

            IXQEQueryNode child = qNode.getLeafNodeForPredicatePushdown(factor.getPredicate());
            if(child != null && SQLPreoptimizerUtil.canPushDownPredicate(child))
            {
                // The predicate is detached before the filter is extracted, so that extract leaves
                // only the filter's input in its place.
                SQLQueryNode predicate = (SQLQueryNode)factor.getPredicate().detach();
                IXQEQueryNode baseNode = SQLPreoptimizerUtil.getBaseNodeForPredicatePushDown(child);
                if(baseNode.getType() == SQLNodeTypeEnum.SQLPROJECT)
                {
                    // The same filter node is reused: it is removed from above the join, inserted
                    // as the parent of the base projection, and then given its predicate back.
                    baseNode.insertParent(factor.extract());
                    factor.addChild(predicate);
                }
                else
                {
                    SQLGroupBy groupBy = (SQLGroupBy)baseNode;
                    // The predicate's column references point at the grouping's output. Each is
                    // swapped for a deep copy of the output list entry at its column number, so a
                    // reference to column 2 becomes a copy of output entry 2.
                    List<SQLFid> fidList = predicate.getFieldIdentifiers();
                    IXQEQueryNode vList = groupBy.getOutputList();

                    for(SQLFid fid : fidList)
                    {
                        fid.exchange(factory.deepCopyNode(vList.getChild(fid.getColumnNo())));
                    }

                    // On this path the filter node is dropped and its predicate moves into HAVING.
                    factor.extract();

                    IXQEQueryNode havingNode = groupBy.getHavingClause();
                    if(havingNode != null)
                    {
                        // An existing HAVING condition is combined with the new one: the AND node
                        // goes above the old condition, and the pushed predicate becomes its
                        // second operand.
                        SQLLogical lNode = (SQLLogical)factory.createNode(SQLNodeTypeEnum.SQLLOGICAL);
                        lNode.setSubType(SQLLogical.SubType.AND);
                        havingNode.getChild(0).insertParent(lNode);
                        lNode.addChild(predicate);
                    }
                    else
                    {
                        // Without a HAVING clause, one is created and appended to the grouping
                        // node.
                        havingNode = factory.createNode(SQLNodeTypeEnum.SQLHAVING);
                        havingNode.addChild(predicate);
                        baseNode.addChild(havingNode);
                    }
                }
            }
        }
    }

    /**
     *
     * Perform any additional checks for this rule.
     * @param node - The node as found in the types member
     * @param planEnvironment - The environment the plan is taking place in
     * @return true if at least one predicate factor can be pushed down
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment planEnvironment)
    {
        XQETrace trace = planEnvironment.getTrace();

        boolean status = false;

        SQLQueryNode baseNode = (SQLQueryNode)node;
        SQLQueryBlock qBlock = (SQLQueryBlock)node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        IDataSource dataSource = qBlock.getDataSource();

        // A join is handled only when its parent is neither a join nor a product, so nested joins
        // are reached through the outermost one. Products are accepted at any level.
        if( dataSource != null &&
            dataSource.getCapabilities().isSupported("performance.predicatePushdown") &&
            qBlock.isForeign() &&
            (baseNode.getType() == SQLNodeTypeEnum.SQLPRODUCT ||
             (baseNode.getParent().getType() != SQLNodeTypeEnum.SQLJOIN && baseNode.getParent().getType() != SQLNodeTypeEnum.SQLPRODUCT)) )
        {
            IXQEQueryNode root = node;

            while(root.getParent().getType() == SQLNodeTypeEnum.SQLFILTER)
            {
                root = root.getParent();
            }

            if(root != null)
            {
                while(root.getType() == SQLNodeTypeEnum.SQLFILTER)
                {
                    BitMask incidence = ((SQLFilter)root).getIncidence();
                    if(incidence != null && incidence.cardinality() == 1)
                    {
                        // This is the same test apply uses; finding one pushable factor is enough.
                        IXQEQueryNode child = baseNode.getLeafNodeForPredicatePushdown(((SQLFilter)root).getPredicate());
                        if(child != null && SQLPreoptimizerUtil.canPushDownPredicate(child))
                        {
                            status = true;
                            break;
                        }
                    }
                    root = root.getChild(0);
                }
            }
        }

        if(status)
        {
            traceQueryCondition(status, "Predicate push down can be performed.", trace);
        }
        else
        {
            traceQueryCondition(status, "Predicate push down cannot be performed.", trace);
        }

        return status;
    }
}
