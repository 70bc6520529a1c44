/*
 * Pushes single-source filter predicates from a WITH query's main body into the WITH clause entry
 * they reference. A WITH node holds the clause entries as range variables in every child but the
 * last, and the main query as its last child. Both methods take the filter chain from that last
 * child's filter node and find the node below the filters. For each filter whose incidence has one
 * bit, they trace the predicate to a relation that refers to a WITH clause entry and match it to
 * the range variable of the same name. passesNodeCondition requires a foreign query block whose
 * data source supports predicate pushdown, and it succeeds on the first factor SQLPreoptimizerUtil
 * allows. apply then moves every allowed predicate into the entry's base projection, or into a new
 * HAVING clause.
 */
package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLFilter;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.optimization.util.BitMask;
import com.norbevia.xqe.transformation.relational.preoptimization.SQLPreoptimizerUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Push predicate factors down into a WITH clause if it can be resolved by one source.
 *
 */
public final class PredicatePushDownWithClause extends RQETransformation
{
    /**
     * Initializes the transform.
     */
    public PredicatePushDownWithClause()
    {
        mName = "Predicate push down for WITH clause.";

        int passNumbers[] = { 3 };
        mPassNumbers = passNumbers;

        int types[] = { SQLNodeTypeEnum.SQLWITH };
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

        // Apply the predicate directly to the referenced query block
        SQLQueryNode root = (SQLQueryNode)node.getChild(node.getNumberChildren() - 1);
        // getFilterNode gives the start of the filter chain. passesNodeCondition only succeeds
        // when this is not null, and the following loop relies on that.
        root = (SQLQueryNode)root.getFilterNode();

        List<SQLFilter> factorList = new ArrayList<SQLFilter>();
        // After this loop, root is the first non-filter node, which is the product, join or single
        // source that every factor is resolved against.
        while(root.getType() == SQLNodeTypeEnum.SQLFILTER)
        {
            // temporary list, innermost filter first
            factorList.add(0, (SQLFilter)root);
            root = (SQLQueryNode)root.getChild(0);
        }

        for(SQLFilter factor : factorList)
        {
            BitMask incidence = factor.getIncidence();
            if(incidence == null || incidence.cardinality() != 1)
            {
                continue;
            }

            IXQEQueryNode child = root;
            // A single source needs no search. For a product or join, the leaf that resolves the
            // predicate is looked up, and factors with no such leaf are skipped.
            if(child.getType() == SQLNodeTypeEnum.SQLPRODUCT || child.getType() == SQLNodeTypeEnum.SQLJOIN)
            {
                child = root.getLeafNodeForPredicatePushdown(factor.getPredicate());
                if(child == null)
                {
                    continue;
                }
            }

            // A range variable wrapping a relation is replaced by that relation, whose name
            // identifies the WITH clause entry.
            if(child.getType() == SQLNodeTypeEnum.SQLRANGEVAR && child.getChild(0).getType() == SQLNodeTypeEnum.SQLRELATION)
            {
                child = (SQLQueryNode)child.getChild(0);
            }

            if(child.getType() == SQLNodeTypeEnum.SQLRELATION && ((SQLRelation)child).isWithClauseQueryRef() == true)
            {
                // Only the first n-1 children are clause entries; the last child is the main query
                // itself. The first entry whose name equals the relation's name is used, and the
                // search ends there whether or not the predicate was moved.
                for(int i = 0; i < node.getNumberChildren() - 1; i++)
                {
                    SQLRangeVar rangeVar = (SQLRangeVar)node.getChild(i);
                    if(rangeVar.getName().equals(((SQLRelation)child).getName()))
                    {
                        if(SQLPreoptimizerUtil.canPushDownPredicate(rangeVar, factor.getPredicate()) == true)
                        {
                            // Detaching the predicate first lets extract leave just the filter's
                            // input behind in the main query.
                            SQLQueryNode predicate = (SQLQueryNode)factor.getPredicate().detach();
                            IXQEQueryNode baseNode = SQLPreoptimizerUtil.getBaseNodeForPredicatePushDown(rangeVar);
                            if(baseNode.getType() == SQLNodeTypeEnum.SQLPROJECT)
                            {
                                // The filter node moves into the clause entry, above its base
                                // projection, and takes its predicate back.
                                baseNode.insertParent(factor.extract());
                                factor.addChild(predicate);
                            }
                            else
                            {
                                // Column references in the predicate are replaced by deep copies
                                // of the base node's output list entries at their column numbers.
                                // The predicate is then stated in terms of the entry's own
                                // expressions; e.g. a reference to column 0 becomes a copy of
                                // output entry 0.
                                List<SQLFid> fidList = predicate.getFieldIdentifiers();
                                IXQEQueryNode vList = ((SQLProject)baseNode).getOutputList();

                                for(SQLFid fid : fidList)
                                {
                                    fid.exchange(factory.deepCopyNode(vList.getChild(fid.getColumnNo())));
                                }

                                factor.extract();

                                // A new HAVING node holding the predicate is appended to the base
                                // node, and the filter extracted above is no longer part of the
                                // tree.
                                IXQEQueryNode havingNode = factory.createNode(SQLNodeTypeEnum.SQLHAVING);
                                havingNode.addChild(predicate);
                                baseNode.addChild(havingNode);
                            }
                        }
                        break;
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

        SQLQueryBlock qBlock = (SQLQueryBlock)node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        IDataSource dataSource = qBlock.getDataSource();

        // The capability and foreign-block tests are the same as in PredicatePushDown; no check is
        // made on the WITH node's parent.
        if( dataSource != null &&
            dataSource.getCapabilities().isSupported("performance.predicatePushdown") &&
            qBlock.isForeign() )
        {
            IXQEQueryNode root = node.getChild(node.getNumberChildren() - 1);
            root = ((SQLQueryNode)root).getFilterNode();

            if(root != null)
            {
                SQLQueryNode baseNode = (SQLQueryNode)root;

                // baseNode is the node beneath the whole filter chain, while root steps through
                // the filters one at a time.
                while(baseNode.getType() == SQLNodeTypeEnum.SQLFILTER)
                {
                    baseNode = (SQLQueryNode)baseNode.getChild(0);
                }
                while(root.getType() == SQLNodeTypeEnum.SQLFILTER)
                {
                    BitMask incidence = ((SQLFilter)root).getIncidence();
                    if(incidence != null && incidence.cardinality() == 1)
                    {
                        IXQEQueryNode child = baseNode;
                        IXQEQueryNode predicate = ((SQLFilter)root).getPredicate();

                        if(child.getType() == SQLNodeTypeEnum.SQLPRODUCT || child.getType() == SQLNodeTypeEnum.SQLJOIN)
                        {
                            child = baseNode.getLeafNodeForPredicatePushdown(predicate);
                        }

                        if(child != null)
                        {
                            if(child.getType() == SQLNodeTypeEnum.SQLRANGEVAR && child.getChild(0).getType() == SQLNodeTypeEnum.SQLRELATION)
                            {
                                child = (SQLQueryNode)child.getChild(0);
                            }

                            // This test matches apply: only references to a WITH clause entry are
                            // candidates.
                            if(child.getType() == SQLNodeTypeEnum.SQLRELATION && ((SQLRelation)child).isWithClauseQueryRef() == true)
                            {
                                SQLRangeVar rangeVar = null;
                                // Finds the clause entry with the relation's name; the break
                                // leaves rangeVar at that entry.
                                for(int i = 0; i < node.getNumberChildren() - 1; i++)
                                {
                                    rangeVar = (SQLRangeVar)node.getChild(i);
                                    if(rangeVar.getName().equals(((SQLRelation)child).getName()))
                                    {
                                       break;
                                    }
                                }

                                // One pushable factor is enough for the rule to fire, so the break
                                // leaves the filter loop.
                                if(SQLPreoptimizerUtil.canPushDownPredicate(rangeVar, predicate) == true)
                                {
                                    status = true;
                                    break;
                                }
                            }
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
