package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSubqueryList;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.TreeSet;

/**
 * Moves the sub-queries of a summary query into the fromClause of the given query.
 */
public class TransferRQPSummaryQueryToFromClause extends RQPTransformation {

    /**
     * Constructor for TransferRQPSummaryQueryToFromClause.
     */
    public TransferRQPSummaryQueryToFromClause() {
        // Runs in pass 24, after the subquery pass 22, with no limit on iterations, so nested
        // queries that still have subquery lists are handled again.
        super();

        mName = "TransferRQPSummaryQueryToFromClause"; //$NON-NLS-1$
        mPassNumbers = new int[] { 24 };
        mTypes = new int[] { RQPNodeTypeEnum.RQPQUERY };
        mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
    }

    /**
     * @see com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation#apply(IXQEQueryNode,
     *      PlanningEnvironment)
     */
    @Override
    public void apply(final IXQEQueryNode n, final PlanningEnvironment pe) {
        IXQENodeFactory nf = pe.getNodeFactory();
        IXQEQueryNode subQueryList = n
                .getFirstChildByType(RQPNodeTypeEnum.RQPSUBQUERYLIST);
        // Reference counts are set before the from clause is built, because createSubquery uses
        // the count to decide between moving and copying.
        if (subQueryList.getNumberChildren() > 0) {
            setNumReferencesForSubqueries((RQPQuery) n);
            // Only build from clause the sub-queries if this query references
            // them.
            buildFromClause(n, nf);
        }

        RQPQuery rootQuery = (RQPQuery) n;
        // The subquery list is removed even when it was empty, so passesNodeCondition stops
        // matching this query.
        if (rootQuery.getFirstChildByType(RQPNodeTypeEnum.RQPSUBQUERYLIST) != null) {
            rootQuery.removeSubqueryList();
        }
    }

    /**
     * Creates a Node List of the named sub-queries and then creates alias
     * objects and from nodes in the tree.
     * 
     * @param n The RQPQuery node we are generating the sub-query list
     *        correspondence for.
     * @param nf the node factory for creating SQL nodes for the from clause.
     * @return true if the node was transformed, otherwise false.
     */
    private boolean buildFromClause(IXQEQueryNode n, IXQENodeFactory nf) {
        // A TreeSet holds each referenced subquery once even when several refs name it; the
        // iteration order follows RQPNode's ordering.
        TreeSet<RQPNode> dataSources = new TreeSet<RQPNode>();
        getDataSourcesFromRQPQuery((RQPQuery) n, dataSources, nf);

        buildFromClauseFromDataSources(n, nf, dataSources);

        RQPQuery rootQuery = (RQPQuery) n;
        // The subquery list is dropped only for RQPQuery nodes; buildFromClause also recurses into
        // sub-queries through createSubquery.
        if (rootQuery.getType() == RQPNodeTypeEnum.RQPQUERY) {
            if (rootQuery.getFirstChildByType(RQPNodeTypeEnum.RQPSUBQUERYLIST) != null) {
                rootQuery.removeSubqueryList();
            }
        }
        return true;
    }

    /**
     * Sets the number of times a subquery is referenced by the query that
     * references it.
     * 
     * @param n RQPQuery whose sub-queries are referenced.
     */
    private void setNumReferencesForSubqueries(RQPQuery n) {
        // Counting recurses depth first, and a subquery reached along several paths is counted
        // once per path. For example, if A refers to B and C, and both refer to D, then D ends up
        // with 2 references.
        TreeSet<RQPNode> subqueries = new TreeSet<RQPNode>();
        getSubquerySourcesFromRQPQuery(n, subqueries);
        Iterator<RQPNode> it = subqueries.iterator();
        while (it.hasNext()) {
            RQPQuery subquery = (RQPQuery) it.next();
            // Only direct self reference is detected; a longer cycle recurses with no depth limit.
            if (subquery == n) {
                throw new XQERuntimeException(
                        XQEMessageKeys.PLN_CircularReferenceInSubQueries,
                        subquery.getName());
            }
            subquery.incrementNumReferences();
            // Now process sub-queries of this sub-query
            setNumReferencesForSubqueries(subquery);
        }
    }

    /**
     * Find the sub-queries referenced by the given query.
     * 
     * @param query The RQPQuery whose sub query datasources we are retrieving
     * @param subqueries Tree set in which to place the sub-queries.
     */
    private void getSubquerySourcesFromRQPQuery(RQPQuery query,
            TreeSet<RQPNode> subqueries) {
        // Data item refs are collected from three child types, 801016, 801011 and 801023, the same
        // three that getDataSourcesFromRQPQuery reads, so the counts and the built from clause
        // agree.
        getSubquerySourcesFromChildOfType(query, RQPNodeTypeEnum.RQPPROJECTIONLIST,
                subqueries);
        getSubquerySourcesFromChildOfType(query, RQPNodeTypeEnum.RQPDETAILFILTERLIST,
                subqueries);
        getSubquerySourcesFromChildOfType(query, RQPNodeTypeEnum.RQPSUMMARYFILTERLIST,
                subqueries);
        subqueries.addAll(getSubQueryWithSummaryFilter(query));
        subqueries.addAll(getBridgeSubqueries(query));
    }

    /**
     * Returns the summarized sub-queries of the given query that contain a
     * summary filter.
     * 
     * @param query the given query
     * @return the matching sub-queries
     */
    private List<RQPNode> getSubQueryWithSummaryFilter(RQPQuery query) {
        List<RQPNode> subqueries = new ArrayList<RQPNode>();
        IXQEQueryNode subQueryList = query
                .getSubqueryList();
        if (subQueryList == null) {
            return subqueries;
        }
        IXQEQueryNode[] subQueries = subQueryList
                .getChildren();
        for (IXQEQueryNode subq : subQueries) {
            // Summarized sub-queries are included without a data item ref only when they hold a
            // node of type 101011.
            if (((RQPQuery) subq).isSummarizedQuery()) {
                if (subq.getDescendantsOfType(V5NodeTypeEnum.SUMMARYFILTER,
                        false).length == 0) {
                    continue;
                }
                subqueries.add((RQPNode) subq);
            }
        }
        return subqueries;
    }

    /**
     * Bridge queries and bridge data streams are always data sources of the query that lists them,
     * whether or not a ref names them.
     */
    private List<RQPNode> getBridgeSubqueries(RQPQuery query) {
        List<RQPNode> subqueries = new ArrayList<RQPNode>();
        IXQEQueryNode subQueryList = query.getSubqueryList();
        if (subQueryList == null) {
            return subqueries;
        }
        IXQEQueryNode[] subQueries = subQueryList
                .getChildren();
        for (IXQEQueryNode s : subQueries) {
            RQPQuery subquery = (RQPQuery) s; 
            if (subquery.isBridgeQuery() || subquery.isBridgeDataStream()) {
                subqueries.add((RQPNode) s);
            }
        }
        return subqueries;
    }

    /**
     * Finds the sub-queries from the data item refs of the given child type.
     * 
     * @param query the given query
     * @param childtype the type of child this datasource is part of
     * @param subqueries the set of sub-queries being built up.
     */
    private void getSubquerySourcesFromChildOfType(RQPQuery query,
            int childtype, TreeSet<RQPNode> subqueries) {
        IXQEQueryNode childNode = query.getFirstChildByType(childtype);
        if (childNode == null) {
            return; // The child query with this child type doesn't exist 
        }
        getSubquerySourcesFromDataItemRefs(query, childNode, subqueries);
    }

    /**
     * Adds a range variable for each data source to the fromClause of the
     * given query, or marks the query as a leaf sub-query if there are none.
     * 
     * @param n the query
     * @param nf the node factory
     * @param dataSources the referenced sub-queries
     */
    private void buildFromClauseFromDataSources(IXQEQueryNode n,
            IXQENodeFactory nf, TreeSet<RQPNode> dataSources) {
        // With no data sources, the from clause is never created; the leafSubQuery flag records
        // this case instead.
        if (dataSources.isEmpty()) {
            // flag this as a leaf subQuery so we can clean up the subquery
            // fromClause later and decide if we can run the query in a single
            // sql or not.
            n.setPropertyValue("leafSubQuery", true); //$NON-NLS-1$
            return;
        }

        IXQEQueryNode rqpFromClause = RQPUtilities.getFromClauseNode(n, nf);

        Iterator<RQPNode> it = dataSources.iterator();
        while (it.hasNext()) {
            RQPQuery query = (RQPQuery) it.next();
            createSubquery(nf, rqpFromClause, query);
        }
    }

    /**
     * Wraps the given sub-query in a range variable and adds it to the
     * fromClause.
     * 
     * @param nf the node factory
     * @param rqpFromClause the fromClause to add to
     * @param query the sub-query
     */
    private void createSubquery(IXQENodeFactory nf,
            IXQEQueryNode rqpFromClause, RQPQuery query) {

        // create alias & rvr for each dataSource
        // If the query has no From clause generate the from clause first.
        IXQEQueryNode rqpFromClauseInQuery = query
                .getFirstChildByType(SQLNodeTypeEnum.SQLFROMCLAUSE);
        // A sub-query without its own from clause gets one built first, depth first, so nested
        // references are resolved before it is wrapped.
        if (rqpFromClauseInQuery == null) {
            buildFromClause(query, nf);
        }

        SQLRangeVar rBVar = (SQLRangeVar) nf
                .createNode(SQLNodeTypeEnum.SQLRANGEVAR);
        rBVar.setName(query.getName());

        // fact queries and lowest level summary queries are candidates for reuse
        if(query.isFactQuery() || (query.isSummarizedQuery() && query.isLowestLevelSummaryQuery())) {
        	rBVar.setCandidateForQueryReuse(true);
        }

        // A subquery referenced more than once is deep-copied for each range variable, because a
        // single node can have only one parent; the last reference could otherwise move a node
        // that is still in use.
        if (query.getNumReferences() > 1) {
            // referenced more than once: add a copy instead of moving it
            rBVar.addChild(nf.deepCopyNode(query));

        } else {
            query.move(rBVar);
        }
        
        if (query.getPropertyValue("underSubQueryForSF") != null) { //$NON-NLS-1$
            rBVar.setPropertyValue("underSubQueryForSF", true); //$NON-NLS-1$
        }

        if (query.isSubqueryForCalcsInQS()) {
            RQPQuery.setSubqueryForCalcsInQS(rBVar, true);
        }

        // Add the range variable to the from clause.
        rqpFromClause.addChild(rBVar);
    }
    
    /**
     * Find the sub-queries referenced by the given query.
     * 
     * @param query The query whose data sources are retrieved.
     * @param dataSources Tree set in which to place the sub-queries.
     * @param nf the node factory
     */
    private void getDataSourcesFromRQPQuery(RQPQuery query,
            TreeSet<RQPNode> dataSources, IXQENodeFactory nf) {

        getDataSourcesFromChildOfType(query, RQPNodeTypeEnum.RQPPROJECTIONLIST,
                dataSources, nf);
        getDataSourcesFromChildOfType(query, RQPNodeTypeEnum.RQPDETAILFILTERLIST,
                dataSources, nf);
        getDataSourcesFromChildOfType(query, RQPNodeTypeEnum.RQPSUMMARYFILTERLIST,
                dataSources, nf);
        dataSources.addAll(getSubQueryWithSummaryFilter(query));
        dataSources.addAll(getBridgeSubqueries(query));
    }

    /**
     * Finds the datasources from the data item refs for the query.
     * 
     * @param query the given query
     * @param childtype the type of child this datasource is part of
     * @param dataSources the list of dataSources being built up.
     * @param nf node factory to creating range variables
     */
    private void getDataSourcesFromChildOfType(RQPQuery query, int childtype,
            TreeSet<RQPNode> dataSources, IXQENodeFactory nf) {
        IXQEQueryNode childNode = query.getFirstChildByType(childtype);
        if (childNode == null) {
            return;
        }
        getSubquerySourcesFromDataItemRefs(query, childNode, dataSources);
    }

    /**
     * Adds the sub-queries referenced by data item refs under the child node
     * that were not created from a query subject.
     * 
     * @param query the given query
     * @param childNode the child node whose data item refs are examined
     * @param dataSources the set of sub-queries being built up
     */
    private void getSubquerySourcesFromDataItemRefs(RQPQuery query,
            IXQEQueryNode childNode, TreeSet<RQPNode> dataSources) {
        // Collection uses the ordered descendant walk with 801017 as the second argument, matching
        // the nesting stop used elsewhere for query nodes.
        List<IXQEQueryNode> dataItemRefs = childNode.getDescendantsOfTypeOrdered(
                RQPNodeTypeEnum.RQPDATAITEMREF, RQPNodeTypeEnum.RQPQUERY);

        RQPQuery parent = (RQPQuery) childNode
                .getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
        
        if (null == parent) {
        	// no enclosing query to resolve the sub-queries against
            return;
        }

        ListIterator<IXQEQueryNode> it = dataItemRefs
                .listIterator();
        while (it.hasNext()) {
            RQPDataItemRef rqpDataItemRef = (RQPDataItemRef) it.next();
            if (rqpDataItemRef.createdFromQS()) {
                // only handle cases where not created from QS
                continue;
            }
            String queryName = rqpDataItemRef.getQueryName();

            // The query being referred to may be in the scope of the describing query or
            // one of it's ancestors.

            RQPQuery subquery = parent.getSubquery(queryName);
            RQPQuery parentancestor = (RQPQuery) parent
                    .getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
            while (subquery == null && parentancestor != null) {
                subquery = parentancestor.getSubquery(queryName);
                parentancestor = (RQPQuery) parentancestor
                        .getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
            }

            // If no enclosing query defines the name, subquery is null and is still added to the
            // set.
            dataSources.add(subquery);
        }
    }

    /**
     * Checks whether the query has a subquery list.
     * 
     * @see com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation#passesNodeCondition(IXQEQueryNode,
     *      PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode n, PlanningEnvironment pe) {

        if (!super.passesNodeCondition(n, pe)) {
            return false;
        }

        XQETrace trace = pe.getTrace();
        RQPSubqueryList subqueryList = (RQPSubqueryList) n
                .getFirstChildByType(RQPNodeTypeEnum.RQPSUBQUERYLIST);
        // A query matches whenever it has a subquery list, even an empty one; apply then only
        // removes that list.
        if (subqueryList == null) {
            traceNodeCondition(false, "No subquery nodes to move/clean.", trace); //$NON-NLS-1$
            return false;

        } else {
            traceNodeCondition(
                    true,
                    "This RQPQuery includes subqueries that will be moved under the sqlFrom clause.", //$NON-NLS-1$
                    trace);
            return true;
        }
    }

}
