package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RMQueryItem;
import com.norbevia.xqe.ast.rqp.RMQueryList;
import com.norbevia.xqe.ast.rqp.RMQueryOperation;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPDataItemSelfRef;
import com.norbevia.xqe.ast.rqp.RQPDetailFilterList;
import com.norbevia.xqe.ast.rqp.RQPGroupByList;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPProjectionList;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSummaryFilterList;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLFromClause;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.sql.SQLSetOperator;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.GenerateColumnAlias;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceV5SummaryFunction;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.AggregateExpressionBuilder;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.CopyV5FiltersToRQPQuery;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.SummaryFilters.CreateRQPSubqueryForSummaryFilters;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPNameGenerator;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.itemNormalization.ItemNormalization;
import com.norbevia.xqemoser.MoserQuerySubjectWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * RQP optimization tasks :
 *   1. alias all projections of the query for summary query subject
 *       (including all generated RQPDataItem nodes representing summary filters)
 *   2. clean up sub query for summary query subject
 *   3. create a sub query on top of the SqlSetOperator if necessary
 *   4. detail filters => for sqs
 *       a. extract non-post-auto-filters.
 *       b. aggregate query item (i.e. member of inner query) and convert them into summary filters.
 */
public class ProcessSummaryQuerySubject extends Transformation {

    public static final String PROP_BOOL_FORSUMMARYFILTER = "forSummaryFilter";

    public ProcessSummaryQuerySubject() {
        mName = "ProcessSummaryQuerySubject";
        mPassNumbers = new int[]{23};
        mTypes = new int[]{RQPNodeTypeEnum.RQPQUERY, SQLNodeTypeEnum.SQLSETOPERATOR };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        /*
         * First, build a sub query on top of the SqlSetOperator
         */
        RQPQuery rqpQuery = null;
        if (node.getType() == SQLNodeTypeEnum.SQLSETOPERATOR) {
            rqpQuery = buildSubQueryOnTopOfSetOperator(node, environment);
        } else {
            // node is the sub query for summary query subject
            rqpQuery = (RQPQuery) node;
        }

        /*
         * A summary query subject whose query items are not simple
         * is not supported.
         */
        
        if (rqpQuery.getPropertyValue("complexSQS") != null) {
            // Such queries are rejected before any part of the tree is changed.
            throw new XQERuntimeException(XQEMessageKeys.GEN_NotYetSupported_INTERNAL, 
                "Summary query subject with explicit aggregates in query item expressions is not yet supported.");
        }

        /*
         * Now process the sub query
         */
        processSimpleSQS(environment, rqpQuery, node);
    }

    private void processSimpleSQS(PlanningEnvironment environment, RQPQuery rqpQuery, IXQEQueryNode node) {
        /*
         * First, difference between wrapper/non-wrapper, we shall handle projections differently
         */
        MoserQuerySubjectWrapper wrapper = null;
        if(node.getType() == SQLNodeTypeEnum.SQLSETOPERATOR) {
            IQuerySubject qs = (IQuerySubject) node.getPropertyValue("sqsOwner");
            if(qs instanceof MoserQuerySubjectWrapper) {
                wrapper = (MoserQuerySubjectWrapper)qs;
            }
        }
        if(wrapper==null) {
            processSQSProjections(environment, rqpQuery);
        } else {
            processSQSProjectionsItemNormalization(environment, rqpQuery, wrapper);
        }

        /*
         * Second, process detail/summary filters
         */
        RQPDetailFilterList detailFilterList = rqpQuery.getDetailFilterList();
        boolean hasSummaryFilters = false;
        if(detailFilterList!=null) {
            IXQEQueryNode [] v5DetailFilters = detailFilterList.getChildrenOfType(V5NodeTypeEnum.DETAILFILTER);
            // Only detail filters marked for post auto aggregation survive, as summary filters;
            // all other detail filters are removed from the summary query subject query.
            for(IXQEQueryNode v5DetailFilter : v5DetailFilters) {
                if(((V5DetailFilter)v5DetailFilter).getPostAutoAggregation()) {
                    convertDetailFilterToSummaryFilter(environment, rqpQuery, (V5DetailFilter)v5DetailFilter);
                    hasSummaryFilters = true;
                } else {
                    v5DetailFilter.extract();
                }
            }

            // Summary filter processing runs once, after all qualifying detail filters have been
            // converted.
            if(hasSummaryFilters) {
                processSummaryFilters(environment, rqpQuery);
            }
        }

        /*
         * Third, alias projections of the query
         */
        RQPProjectionList projectionList = rqpQuery.getProjectionList();
        // Aliasing runs last so it also covers the data items added for summary filters and the
        // grouping changes made above.
        int [] passNumber = new int [] {1 };
        RQPTransformation t = new GenerateColumnAlias(passNumber);
        t.apply(projectionList, environment);
    }

    private void processSQSProjections(PlanningEnvironment environment, RQPQuery rqpQuery) {
        //need to add grouping item and change projection items to be aggregate if necessary.
        IXQEQueryNode [] projections = rqpQuery.getProjectionList().getChildren();
        for(IXQEQueryNode p : projections) {
            RQPDataItem proj = (RQPDataItem)p;
            IQueryItem qi = (IQueryItem)proj.getPropertyValue("queryItem");
            // Identifier, attribute and unknown usages are grouped on; other items are aggregated
            // with their regular aggregate unless it is "unknown" or "unsupported".
            if(isTreatedAsGroupingItem(qi.getUsage())) {
                addGroupingColumn(environment, rqpQuery, proj); //identifier/attribute/nousage
            } else {
                String regAgg = qi.getRegularAggregate();
                if("unknown".equals(regAgg) || "unsupported".equals(regAgg)) {
                    addGroupingColumn(environment, rqpQuery, proj); //fact_with_groupby
                } else {
                    //fact_with_aggr, calculated
                    IXQEQueryNode aggrExpr = generateAggrExpr(environment, proj.getExpression(), regAgg);
                    // The first child of the data item is its expression, so exchanging it keeps
                    // the data item and its name while wrapping the value in the aggregate.
                    proj.getChild(0).exchange(aggrExpr);
                }
            }
        }
    }

    private String getSQLOperate(MoserQuerySubjectWrapper wrapper, IQueryItem qi) {
        String strSQLOp = wrapper.getSQLOperator(qi);
        if(strSQLOp==null) {
            return "unknown";
        } else {
            // 1 = average, 4 = maximum, 6 = minimum
            int subType = RQPUtilities.convertAggregateNameToV5AggregateFunctionSubtype(strSQLOp);
            if( subType==V5AggregateFunctionSubtype.SUBTYPE_AVERAGE ||
                subType==V5AggregateFunctionSubtype.SUBTYPE_MAXIMUM ||
                subType==V5AggregateFunctionSubtype.SUBTYPE_MINIMUM) {

                if(subType==V5AggregateFunctionSubtype.SUBTYPE_MINIMUM) {
                    return "minimum";
                } else if(subType==V5AggregateFunctionSubtype.SUBTYPE_MAXIMUM) {
                    return "maximum";
                } else { //AVERAGE
                    return "average";
                }
            } else {
                return "unknown";
            }
        }
    }

    private void processSQSProjectionsItemNormalization(PlanningEnvironment environment, RQPQuery rqpQuery, MoserQuerySubjectWrapper wrapper) {
        //item normalization of sub query for SQS
        //need to add grouping item and change projection items to be aggregate if necessary.

        IXQEQueryNode [] projections = rqpQuery.getProjectionList().getChildren();
        List<IXQEQueryNode> done = new ArrayList<IXQEQueryNode>();
        List<IXQEQueryNode> unused = new ArrayList<IXQEQueryNode>();

        //Step1. find out all unused projections and group key projections
        for(IXQEQueryNode p : projections) {
            RQPDataItem proj = (RQPDataItem)p;
            IQueryItem qi = (IQueryItem)proj.getPropertyValue("queryItem");
            if(!ItemNormalization.isWrappedQueryItem(wrapper, qi)) {
                unused.add(p);
                continue;
            } else if(ItemNormalization.isGroupKey(wrapper, qi)) {
                addGroupingColumn(environment, rqpQuery, proj);
                done.add(p);
            }
        }

        //Step2. found measures, added aggregate if necessary
        for(IXQEQueryNode p : projections) {
            if(unused.contains(p)) {
                continue;
            } else if(done.contains(p)) {
                continue;
            }

            RQPDataItem proj = (RQPDataItem)p;
            IQueryItem qi = (IQueryItem)proj.getPropertyValue("queryItem");
            // Only minimum, maximum and average from the wrapper become aggregates; any other
            // operator, or none, comes back as "unknown" and the item is grouped on instead.
            String regAgg = getSQLOperate(wrapper, qi);
            if("unknown".equals(regAgg)) {
                addGroupingColumn(environment, rqpQuery, proj); //fact_with_groupby
            } else {
                //measure, we added aggregate for projections.
                IXQEQueryNode aggrExpr = generateAggrExpr(environment, proj.getExpression(), regAgg);
                proj.getChild(0).exchange(aggrExpr);
            }
        }

        //now detach all unused projections
        for(IXQEQueryNode p : unused) {
            p.detach();
        }
    }

    private IXQEQueryNode generateAggrExpr(PlanningEnvironment environment, IXQEQueryNode originalExpr, String regAgg) {
        // The aggregate builder is given "total" where the metadata says "sum"; every other name
        // is passed through unchanged.
        if("sum".equals(regAgg)) {
            regAgg = "total";
        }

        AggregateExpressionBuilder aggExprBuilder = new AggregateExpressionBuilder(environment);
        IXQEQueryNode aggrExpr = aggExprBuilder.generateAggregateExpression(regAgg, originalExpr);
        // Every V5 aggregate found in the built expression is replaced by an SQLAggregate, so the
        // returned expression holds none of the node type searched for here.
        IXQEQueryNode [] v5Aggregates = aggrExpr.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, true);
        if (v5Aggregates.length>0) { //change V5AggregateFunction to SQLAggregate
            for(int i=0;i<v5Aggregates.length;i++) {
                IXQEQueryNode v5Agg = v5Aggregates[i];
                int v5AggregateFunctionSubtype = ReplaceV5SummaryFunction.getV5AggregateFunctionSubType(v5Agg);
                SQLAggregate sqlAggregate = ReplaceV5SummaryFunction.createSqlAggregateNode(environment, v5Agg, v5AggregateFunctionSubtype);
                // An aggregate with no parent is the root of the built expression, so its operand
                // is moved under the new SQLAggregate and that node becomes the returned
                // expression; exchange would have no parent to attach to.
                if(v5Agg.getParent()==null) { //root of the expression: the new aggregate becomes the result
                    v5Agg.getChild(0).move(sqlAggregate);
                    aggrExpr = sqlAggregate;
                } else {
                    v5Agg.exchange(sqlAggregate, true);
                }

                //PERCENTILE_CONT needs an extra conversion
                if(sqlAggregate.getSubType()==SQLAggregate.SubType.PERCENTILE_CONT) {
                   ReplaceV5SummaryFunction.convertToPercentileCont(environment.getNodeFactory(), sqlAggregate);
                }
            }
        }

        return aggrExpr;
    }

    private void processSummaryFilters(PlanningEnvironment environment, RQPQuery rqpQuery) {
        // First, create RQP subquery for summary filters
        Transformation t = new CreateRQPSubqueryForSummaryFilters();
        RQPSummaryFilterList sfl = rqpQuery.getSummaryFilterList();
        if (sfl!=null) {
            t.apply(sfl, environment);
        }

        // Second, update this subquery, (it is based on the subquery for SQS)
        updateSubQueryForSummaryFilter(sfl);

        // Third, update the outer query
        modifyOuterQueryToReferenceSummaryFilterSubQuery(sfl, environment);

        // delete SummaryFilterList node
        sfl.detach();

        //create alias for projections in summary filter subquery.
        RQPQuery sfSubQuery = rqpQuery.getSubqueryForSummaryFilters();
        RQPProjectionList projectionList = sfSubQuery.getProjectionList();
        int [] passNumber = new int [] {1 };
        RQPTransformation t2 = new GenerateColumnAlias(passNumber);
        t2.apply(projectionList, environment);
    }

    /**
     * The query structure after the first step (i.e. CreateRQPSubqueryForSummaryFilters):
     *
     *  -- RQPQuery
     *      -- RQPGroupByList ..... not expected after summary filters merge optimization
     *      -- RQPDetailFilterList
     *      -- RQPProjectionList
     *          -- RQPDataItem
     *      -- SQLFromClause
     *          -- SQLRangeVar - with name _inner_qry1
     *              -- RQPQuery
     *                  -- RQPGroupByList
     *                  -- RQPDetailFilterList
     *                  -- RQPProjectionList (for detail query)
     *                  -- SQLFromClause
     *              -- RQPProjectionList (for summary filter subquery, which does not have projection on dereived table)
     *                  -- RQPDataItem ..... detail query
     *                  -- RQPDataItem .... detail query
     *                  -- RQPDataItem .... detail query
     *                  -- RQPDataItem .... detail query
     *                  .....
     *                  -- RQPDataItem ...  summary filter
     *                  -- RQPDataItem ...  summary filter
     */
    private void updateSubQueryForSummaryFilter(RQPSummaryFilterList sfl) {

        RQPQuery rqpQuery = (RQPQuery) sfl.getParent();
        RQPQuery sfSubQuery = rqpQuery.getSubqueryForSummaryFilters();

        // Clean up sub query for summary filters
        // sf subquery is a copy of query for SQS, but is not a sqs query.
        sfSubQuery.removeProperty("sqsOwner");
        sfSubQuery.removeProperty("QSNAME");
        sfSubQuery.removeProperty("asViewModelQuery");
        sfSubQuery.removeProperty("asViewSubqueryGeneration");

        //remove empty detail filters, and the detail filter list if it ends up empty
        IXQEQueryNode detailFilterList = sfSubQuery.getDetailFilterList();
        if(detailFilterList!=null) {
            if (detailFilterList.getNumberChildren()>0) {
                List<IXQEQueryNode> nodesToBeDeleted = new ArrayList<IXQEQueryNode>();
                for (IXQEQueryNode child : detailFilterList.getChildren()) {
                    if (child.getType()==V5NodeTypeEnum.DETAILFILTER && child.getNumberChildren()==0) {
                        nodesToBeDeleted.add(child);
                    }
                }

                // Extraction is deferred to this second loop so the child array being iterated
                // above is not changed underneath it.
                for (int i=0; i<nodesToBeDeleted.size(); i++) {
                    nodesToBeDeleted.get(i).extract();
                }

                if (detailFilterList.getNumberChildren()==0) {
                    detailFilterList.extract();
                }
            } else {
                detailFilterList.extract();
            }
        }

        // move join path, fromClause, groupby from outerQuery to subQuery
        IXQEQueryNode rqpJoinPath = rqpQuery.getFirstChildByType(RQPNodeTypeEnum.RQPJOINPATH);
        IXQEQueryNode sqlFromClause = rqpQuery.getFirstChildByType(SQLNodeTypeEnum.SQLFROMCLAUSE);
        IXQEQueryNode rqpGroupByList = rqpQuery.getFirstChildByType(RQPNodeTypeEnum.RQPGROUPBYLIST);

        // An empty join path is left in place.
        if (rqpJoinPath!=null && rqpJoinPath.getNumberChildren()>0) {
            rqpJoinPath.move(sfSubQuery);
        }

        if (sqlFromClause!=null) {
            sqlFromClause.move(sfSubQuery);
        }

        if (rqpGroupByList!=null) {
            rqpGroupByList.move(sfSubQuery);
        }
    }

    private void modifyOuterQueryToReferenceSummaryFilterSubQuery (RQPSummaryFilterList sfl, PlanningEnvironment environment) {

        //traverse rqp query nodes and update references to dataitem which are all moved to sfSubQuery
        RQPQuery outerQuery = RQPNode.getRQPQuery(sfl);
        RQPProjectionList outerQueryProjList = outerQuery.getProjectionList();
        RQPQuery summaryFilterSubQuery = outerQuery.getSubqueryForSummaryFilters();
        RQPProjectionList sfSubQueryProjList = summaryFilterSubQuery.getProjectionList();
        List<IXQEQueryNode> projectionsForFilter = new ArrayList<IXQEQueryNode>();
        int projListSize = outerQueryProjList.getChildren().length;

        // Outer projections are matched to the summary filter subquery projections by position i,
        // so both lists must still be in the same order here; the detach of filter-only items is
        // deferred until after this loop so the indexes do not shift.
        for (int i = 0; i < projListSize; i++) {
             RQPDataItem outerQueryProj = (RQPDataItem) outerQueryProjList.getChild(i);
             if (outerQueryProj.getPropertyValue(PROP_BOOL_FORSUMMARYFILTER) != null) {
                 // These are used by summary filters only and are removed below
                 projectionsForFilter.add(outerQueryProj);
             } else {
                 IXQEQueryNode outerQueryProjExpr = outerQueryProj.getExpression();

                 //part1: update query name
                 RQPDataItem sfQueryProj = (RQPDataItem) sfSubQueryProjList.getChild(i);
                 if(outerQueryProjExpr.getType()==RQPNodeTypeEnum.RQPDATAITEMREF) {
                     //a reference to the same item of the outer query is kept as it is
                     RQPDataItemRef existingRef = (RQPDataItemRef) outerQueryProjExpr;
                     // A reference that already names the outer query and the matching subquery
                     // item is left unchanged; any other expression is replaced by a reference to
                     // the subquery item at the same position.
                     if (existingRef.getQueryName().equals(outerQuery.getName()) && 
                             existingRef.getName().equals(sfQueryProj.getName())) {
                     } else {
                         RQPDataItemRef refToSfQuery = RQPDataItemRef.create(environment,(RQPDataItem) sfSubQueryProjList.getChild(i));
                         outerQueryProjExpr.exchange(refToSfQuery);
                     }
                 } else {
                     RQPDataItemRef refToSfQuery = RQPDataItemRef.create(environment,(RQPDataItem) sfSubQueryProjList.getChild(i));
                     outerQueryProjExpr.exchange(refToSfQuery);
                 }
             }
        }

        //part2: delete dataItems used for filter in outer query
        for (int i = 0; i < projectionsForFilter.size(); i++) {
            projectionsForFilter.get(i).detach();
        }

        //part3: update the filter reference
        for (IXQEQueryNode sf : sfl.getChildren()) {
            updateItemRefToPointToSFSubQuery(sf, outerQuery, summaryFilterSubQuery);

            // Move filter into outerQ's detail filter list
            sf.detach();
            outerQuery.addToDetailFilterList(environment, sf);
        }
    }

    private void updateItemRefToPointToSFSubQuery(IXQEQueryNode sf, RQPQuery outerQuery, RQPQuery summaryFilterSubQuery) {
        //part4: point every item reference in the filter expression to the summary filter sub query
        String sfSubQueryName = summaryFilterSubQuery.getName();
        
        IXQEQueryNode [] itemRefs = sf.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, true);
        for (IXQEQueryNode node : itemRefs) {
            RQPDataItemRef diRef = (RQPDataItemRef) node;
            
            // References already naming the summary filter subquery are skipped; all others are
            // renamed to it, so after this loop every item reference in the filter points at that
            // subquery.
            if (diRef.getQueryName().equals(sfSubQueryName)) {
                continue;
            }

            diRef.setQueryName(sfSubQueryName);
        }
    }

    /**
     * Build a sub query on top of the SqlSetOperator.
     *
     * -SQLFromClause                      <= existingFromClause
     *     - SQLRangeVar (name=2000_xx)    <= existingRangeVar
     *          - SQLSetOperator           <= node
     *
     * would be changed to
     *
     * -SQLFromClause                      <= newSqlFromClause, added to outerQuery
     *     - SQLRangeVar (name=2000_xx)    <= newSqlRangeVar
     *          - RQPQuery (name=2000_xx)  <= newRQPQuery
     *               - RQPProjectionList   <= newRQPProjList
     *               - SQLFromClause       <= existingFromClause
     *                   - SQLRangeVar     <= existingRangeVar, renamed to set operator key + "_" + range name
     *                       - SQLSetOperator
     *
     * @param node
     * @param environment
     * @return newRQPQuery
     */
    private RQPQuery buildSubQueryOnTopOfSetOperator(IXQEQueryNode node, PlanningEnvironment environment) {

        IXQENodeFactory nodeFactory = environment.getNodeFactory();

        //create new from clause and move over the other existing ranges
        IQuerySubject qs = (IQuerySubject) node.getPropertyValue("sqsOwner");
        SQLRangeVar existingRangeVar = (SQLRangeVar) node.getParent();
        String existingRangeVarName = existingRangeVar.getName();
        IXQEQueryNode existingFromClause = existingRangeVar.getAncestorOfType(SQLNodeTypeEnum.SQLFROMCLAUSE);
        RQPQuery outerQuery = (RQPQuery) existingFromClause.getParent();
        SQLFromClause newSqlFromClause = (SQLFromClause) nodeFactory.createNode(SQLNodeTypeEnum.SQLFROMCLAUSE);

        // Only for a wrapper are the other ranges of the from clause moved to the new from clause;
        // otherwise they stay in the existing clause, which becomes the inner query's from clause.
        if (qs instanceof MoserQuerySubjectWrapper) {
            IXQEQueryNode[] children = existingFromClause.getChildren();
            for (IXQEQueryNode c : children) {
                if (!c.equals(existingRangeVar)) {
                    c.detach();
                    newSqlFromClause.addChild(c);
                }
            }
        }
        SQLRangeVar newSqlRangeVar = (SQLRangeVar) nodeFactory.createNode(SQLNodeTypeEnum.SQLRANGEVAR);
        newSqlRangeVar.setName(existingRangeVarName);

        RQPQuery newRQPQuery = (RQPQuery) nodeFactory.createNode(RQPNodeTypeEnum.RQPQUERY);
        RQPProjectionList newRQPProjList = newRQPQuery.getOrCreateProjectionList(environment);
        newRQPQuery.setName(existingRangeVarName);

        newSqlFromClause.addChild(newSqlRangeVar);
        newSqlRangeVar.addChild(newRQPQuery);

        existingFromClause.detach();
        newRQPQuery.addChild(existingFromClause);

        //add projections to reference those from union query
        String newQueryOperationName = 
            ((SQLSetOperator) node).getSubType().key() + "_" + existingRangeVarName;
        existingRangeVar.setName(newQueryOperationName);

        outerQuery.addChild(newSqlFromClause);

        //projections are taken from the query items of the RM query operation
        RMQueryList rmQueryList = getRMList(node);
        // The RM query for the owner is looked up directly first, and through item normalization
        // only when that lookup finds nothing.
        RMQueryOperation rmQueryOperation = (RMQueryOperation)rmQueryList.getRMQuery(qs);
        if(rmQueryOperation==null) {
            rmQueryOperation = ItemNormalization.getRMQueryOperation(rmQueryList, qs);
        }

        IXQEQueryNode[] rmQIs = rmQueryOperation.getRMQueryItemList(environment).getChildren();
        for (IXQEQueryNode item : rmQIs) {
            RMQueryItem rmQueryItem = (RMQueryItem) item;
            IQueryItem qi = (IQueryItem) rmQueryItem.getQueryItem();

            // Each new projection references the same named item on the renamed set operator range
            // and keeps its query item, which the projection processing later reads.
            RQPDataItemRef rqpDIRef = RQPDataItemRef.create(environment, newQueryOperationName, rmQueryItem.getName());

            RQPDataItem newRqpDI = RQPDataItem.create(environment, rmQueryItem.getName());
            newRqpDI.addChild(rqpDIRef);

            newRqpDI.setPropertyValue("queryItem", qi);
            newRQPProjList.addChild(newRqpDI);
        }

        return newRQPQuery;
    }

    private void convertDetailFilterToSummaryFilter(PlanningEnvironment environment, RQPQuery rqpQuery, V5DetailFilter v5DetailFilter) {

        IXQEQueryNode filterExpr = v5DetailFilter.getChild(0);
        IXQEQueryNode[] v5BoundIds = filterExpr.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);

        //replace each bound model identifier with a reference to an aggregate projection
        environment.getNodeFactory();
        for (int i=0;i<v5BoundIds.length;i++) {
            V5BoundModelIdentifier v5ID = (V5BoundModelIdentifier)v5BoundIds[i];

            IQuerySubject qs = getQuerySubject(v5ID);
            RQPDataItem aggrExprDI = null;
            // Identifiers of the summary query subject itself reuse its projection, which is
            // already aggregated; grouping items get a MIN projection so the summary filter
            // compares an aggregate.
            if(qs!=null && qs.getID().equals(rqpQuery.getSQSOwner().getID())) { //for QS
                //the projection is already normalized (enclosed with aggregate function as expected)
                RQPDataItem rqpDI = rqpQuery.getRQPDataItemByName(v5ID.getMetadata().getCaption());
                if(rqpDI.isGroupingItem()) { //add MIN function, for RFilter
                    aggrExprDI = getAggrExprProjectionForGroupingItem(environment, rqpQuery, rqpDI);
                } else {
                    aggrExprDI = rqpDI;
                }
            } else { //for query item
                aggrExprDI = getAggrExprProjectionForQueryItem(environment, rqpQuery, v5ID);
            }

            // The bound identifier is replaced by a reference to a projection of this query, so
            // the filter expression can then be converted to a summary filter.
            RQPDataItemRef refToAggExpr = RQPDataItemRef.create(environment, rqpQuery.getName(), aggrExprDI.getName());
            v5ID.exchange(refToAggExpr);
        }

        //default converted to summary
        CopyV5FiltersToRQPQuery.convertToSummaryFilter(environment, rqpQuery, v5DetailFilter, false);
    }

    private IQuerySubject getQuerySubject(V5BoundModelIdentifier v5id) {
        IQuerySubject qs = null;
        IMetadata metadata = v5id.getMetadata();
        if(metadata instanceof IQueryItem) {
            qs = ((IQueryItem)metadata).getQuerySubject();
        }

        return qs;
    }

    private RQPDataItem getAggrExprProjectionForGroupingItem(PlanningEnvironment environment, RQPQuery rqpQuery, RQPDataItem rqpDI) {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        SQLAggregate minFunction;{
            minFunction = (SQLAggregate) nodeFactory.createNode(SQLNodeTypeEnum.SQLAGGREGATE);
            minFunction.setSubType(SQLAggregate.SubType.MIN);
            // The expression is deep copied so the grouping projection keeps its own expression
            // while the MIN projection gets a separate one.
            minFunction.addChild(nodeFactory.deepCopyNode(rqpDI.getExpression())); //Simply get RQPDataItem from projection

            RQPDataItem rqpDataItem = RQPDataItem.create(environment,
                    RQPNameGenerator.generateUniqueRQPDataItemName(rqpQuery, rqpDI.getName()));
            rqpDataItem.addChild(minFunction);
            // Projections marked with this property exist only for summary filters and are removed
            // from the outer query once the filters point at the subquery.
            rqpDataItem.setPropertyValue(PROP_BOOL_FORSUMMARYFILTER, true);
            rqpQuery.addToProjectionList(environment, rqpDataItem);

            return rqpDataItem;
        }
    }

    private RQPDataItem getAggrExprProjectionForQueryItem(PlanningEnvironment environment, RQPQuery rqpQuery, V5BoundModelIdentifier v5Id) {
        IMetadata metadata = v5Id.getMetadata();
        if(!(metadata instanceof IQueryItem)) {
            return null;
        }

        IQueryItem qi = (IQueryItem)metadata;
        IXQEQueryNode aggrExpr = null;
        if(isTreatedAsGroupingItem(qi.getUsage())) {
            aggrExpr = generateAggrExpr(environment, v5Id, "minimum");
        } else {
            aggrExpr = generateAggrExpr(environment, v5Id, qi.getRegularAggregate());
        }

        //now add this as a projection (if necessary)
        RQPDataItem di = rqpQuery.getRQPDataItemWithSameExpression(aggrExpr);
        if(di==null) {
            di = RQPDataItem.create(environment, RQPNameGenerator.generateUniqueRQPDataItemName(rqpQuery, qi.getCaption()));
            di.addChild(aggrExpr);
            di.setPropertyValue(PROP_BOOL_FORSUMMARYFILTER, true);
            rqpQuery.addToProjectionList(environment, di);
        }

        return di;
    }

    private void addGroupingColumn(PlanningEnvironment environment, RQPQuery rqpQuery, RQPDataItem proj) {
        /* add grouping column for grouping item.
         * This is required by summary filter: a grouping item that is not a grouping node
         * causes an error when used in a summary filter.
        */
        RQPGroupByList groupByList = rqpQuery.getOrCreateGroupbyList(environment);
        // The group by entry is a self reference by projection name, and the projection is flagged
        // as a grouping item, which the filter conversion checks.
        RQPDataItemSelfRef selfRef = RQPDataItemSelfRef.create(environment, proj.getName());
        groupByList.addChild(selfRef);
        proj.setGroupingItem(true);
    }

    private boolean isTreatedAsGroupingItem(String usage) {
        return "identifier".equals(usage) ||     // masked attribute
               "attribute".equals(usage) ||      // unmasked attribute
               "unknown".equals(usage);          // project spot
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {

        XQETrace xqeTrace = environment.getTrace();
        IQuerySubject qs = (IQuerySubject)node.getPropertyValue("sqsOwner");
        if (qs == null) {
            traceNodeCondition(false, "This is not a sub query for summary query subject.", xqeTrace);
            return false;
        }

        //so far, this rule shall apply to either query for subquery side, or SqlSetOperator query
        if(node.getType() == SQLNodeTypeEnum.SQLSETOPERATOR) {
            //a SqlSetOperator is handled only outside RMQueryOperation nodes and when an RM query list can be found

            if(node.getAncestorOfType(RQPNodeTypeEnum.RMQUERYOPERATION)!=null) {
                traceNodeCondition(false, "This SqlSetOperator node is under an RMQueryOperation node.", xqeTrace);
                return false;
            }

            if(getRMList(node)==null) {
                traceNodeCondition(false, "This SqlSetOperator node is missing RMList an RMQuery nodes.", xqeTrace);
                return false;
            }
        }

        traceNodeCondition(true, "This is a sub query for summary query subject.", xqeTrace);
        return true;
    }

    private RMQueryList getRMList(IXQEQueryNode node) {
        //look for the RM query list on the queries enclosing the from clauses, walking outwards
        IXQEQueryNode existingFromClause = node.getAncestorOfType(SQLNodeTypeEnum.SQLFROMCLAUSE);

        //Please mind, we could have subquery even from structure like this:
        //SQLFromClause
        //    -SQLRangeVar (name=rmQuery)
        //        -RQPQuery (name=rmQuery) <= outerQuery
        //        -SQLFromClause
        //          -SQLSetOperator + multiple ranges

        if(existingFromClause==null) {
            return null;
        }

        // When the from clause's parent has no RM query list, the search continues from that from
        // clause outwards, and ends with null once no enclosing from clause remains.
        RQPQuery outerQuery = (RQPQuery) existingFromClause.getParent();
        if(outerQuery==null || outerQuery.getRMQueryList()==null) { //from clause may not be under a query
            return getRMList(existingFromClause);
        } else {
            return outerQuery.getRMQueryList();
        }
    }
}
