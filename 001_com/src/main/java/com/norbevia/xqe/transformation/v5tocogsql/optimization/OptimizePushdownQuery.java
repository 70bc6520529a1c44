/*
 * Collapses redundant measure queries in a query set produced by custom value pushdown, then
 * prunes projections that nothing reads. apply treats the first child query as the innermost one,
 * the second as the outermost and every later child as a measure query. It gathers the bound data
 * item references from the non-grouping projections of the innermost RQP query once and shares
 * that array with every later step. With four or more queries, measure queries with equal join
 * paths and filters are merged pairwise, which renames the shared references in place. Only
 * afterwards are unreferenced projections detached, so merged columns still count as used.
 */
package com.norbevia.xqe.transformation.v5tocogsql.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDetailFilterList;
import com.norbevia.xqe.ast.rqp.RQPJoinPath;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPProjectionList;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ComparisonExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs on query set nodes in its configured pass; passesNodeCondition gates apply on the pushdown
 * marker and on a minimum number of child queries.
 */
public class OptimizePushdownQuery extends RQPTransformation {
    /**
     * Property set on a measure query once its projections have been moved into another query;
     * flagged queries are skipped by later comparisons and detached at the end of regrouping.
     */
    private static final String MERGED = "merged";
    /**
     * Minimum child query count (innermost, outermost and one measure query) for this pass to
     * apply; apply regroups only when there are more queries than this.
     */
    private static final int THREE = 3;

    public OptimizePushdownQuery() {
        mName = "Optimize Pushdown Query";
        mPassNumbers = new int[] { 123 };
        mTypes = new int[] { V5NodeTypeEnum.QUERYSET };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        // Child order matters: index 0 is taken as the innermost query, index 1 as the outermost
        // and indices 2 and up as the measure queries.
        IXQEQueryNode[] queries = node.getChildrenOfType(V5NodeTypeEnum.QUERY);

        V5Query innerMostQuery = (V5Query) queries[0];
        RQPQuery innerMostRqpQuery = getInnerMostRQPQuery(innerMostQuery, queries);
        // References are collected once, before any merging; merge later rewrites these same
        // nodes, so removeUnreferencedProjections matches projections under their new query names.
        IXQEQueryNode[] diRefs = getReferencesInCalculationExpr(innerMostRqpQuery.getProjectionList());

        // Three queries hold a single measure query with nothing to pair, so regrouping needs at
        // least two; for example, five queries give candidates at indices 2, 3 and 4.
        if (queries.length > THREE) {
            regroupQueries(queries, innerMostRqpQuery, diRefs);
        }

        V5Query outerMostQuery = (V5Query) queries[1];
        removeUnreferencedProjections(node, diRefs, innerMostRqpQuery, outerMostQuery);

        // Dropping the marker makes passesNodeCondition return false for this node afterwards.
        node.removeProperty("customValuePushDown");
    }

    /**
     * Find the inner most RQP query: the first subquery of the first query whose first projection references one of
     * the queries 2 and up, otherwise the RQP query of the first query.
     * 
     * @param innerMostQuery
     * @param queries
     * @return
     */
    private RQPQuery getInnerMostRQPQuery(V5Query innerMostQuery, IXQEQueryNode[] queries) {
        // Only the names of the measure queries are collected; a subquery is chosen when its first
        // projection reads from any of them.
        Set<String> queryNames = new HashSet<String>();
        for (int i = 2; i < queries.length; i++) {
            queryNames.add(((V5Query) queries[i]).getV5QueryName());
        }

        RQPQuery innerMostRqpQuery = (RQPQuery) innerMostQuery.getChildrenOfType(RQPNodeTypeEnum.RQPQUERY)[0];
        IXQEQueryNode sqList = innerMostRqpQuery.getSubqueryList();
        // With no subqueries, or none whose first projection matches, the RQP query of the first
        // query itself is returned.
        if (null != sqList && sqList.getNumberChildren() > 0) {
            for (IXQEQueryNode subQ : sqList.getChildren()) {
                RQPQuery subQuery = (RQPQuery) subQ;
                RQPProjectionList projList = subQuery.getProjectionList();
                if (null != projList && projList.getNumberChildren() > 0) {
                    IXQEQueryNode firstProj = projList.getChild(0);
                    IXQEQueryNode[] refs = firstProj.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false);
                    // the first projection identifies the subquery that references the considered queries
                    for (IXQEQueryNode ref : refs) {
                        V5BoundDataItemReference diRef = (V5BoundDataItemReference) ref;
                        // Only query reference items are considered, and their first name part is
                        // compared as the query name.
                        if (diRef.isQueryRefItem() && queryNames.contains(diRef.getNameParts()[0])) {
                            return subQuery;
                        }
                    }
                }
            }
        }
        return innerMostRqpQuery;
    }

    /**
     * Merge queries from index 2 on into one query if they have the same join path & filters.
     * 
     * @param queries
     * @param innerMostRqpQuery
     * @param diRefs
     */
    private void regroupQueries(IXQEQueryNode[] queries, RQPQuery innerMostRqpQuery, IXQEQueryNode[] diRefs) {
        // Set once at least one pair was merged, so the detach pass below runs only when something
        // changed.
        boolean regroupQuery = false;
        // The outer index stops one before the end because each query is only compared with the
        // queries after it; a query already merged is neither a target nor merged again.
        for (int i = 2; i < queries.length - 1; i++) {
            V5Query query1 = (V5Query) queries[i];
            if (null != query1.getPropertyValue(MERGED)) {
                continue;
            }
            RQPQuery rqpQuery1 = (RQPQuery) query1.getChildrenOfType(RQPNodeTypeEnum.RQPQUERY)[0];
            boolean mergedQueryIsLastQuery = false;
            for (int j = i + 1; j < queries.length; j++) {
                V5Query query2 = (V5Query) queries[j];
                if (null != query2.getPropertyValue(MERGED)) {
                    continue;
                }
                RQPQuery rqpQuery2 = (RQPQuery) query2.getChildrenOfType(RQPNodeTypeEnum.RQPQUERY)[0];
                // On a match, query2's referenced projections move into query1 and query2 is
                // flagged so later outer iterations skip it; query1 keeps collecting matches from
                // the remaining queries.
                if (areRedundant(rqpQuery1, rqpQuery2)) {
                    // Merging the last query changes how updateJoinFilter treats the filter
                    // joining the two queries: it is removed instead of rewritten.
                    if (j == queries.length - 1) {
                        mergedQueryIsLastQuery = true;
                    }
                    merge(rqpQuery1, rqpQuery2, innerMostRqpQuery, diRefs, mergedQueryIsLastQuery);
                    query2.setPropertyValue(MERGED, true);
                    regroupQuery = true;
                }
            }
        }
        if (regroupQuery) {
            // Merged queries are detached from the query set, and their names are dropped from the
            // referenced queries set returned by the first query's source.
            V5Source source = ((V5Query) queries[0]).getV5Source();
            Set<String> queryRefs = source.getReferencedQueries();
            for (IXQEQueryNode query : queries) {
                if (null != query.getPropertyValue(MERGED)) {
                    query.detach();
                    queryRefs.remove(((V5Query) query).getV5QueryName());
                }
            }
        }
    }

    /**
     * Get all references in the non-grouping data items' expressions of the given projection list, skipping
     * references whose parent is of type 201037.
     * 
     * @param projList
     * @return
     */
    private IXQEQueryNode[] getReferencesInCalculationExpr(RQPProjectionList projList) {
        List<IXQEQueryNode> references = new ArrayList<IXQEQueryNode>();
        for (IXQEQueryNode child : projList.getChildren()) {
            RQPDataItem proj = (RQPDataItem) child;
            // Grouping items are skipped; only calculated projections are searched for references.
            if (proj.isGroupingItem()) {
                continue;
            }
            IXQEQueryNode[] refs = proj.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false);
            for (IXQEQueryNode ref : refs) {
                // A reference whose parent is an aggregate break clause is left out, so a column
                // used only there does not count as read by a measure.
                if (null == ref.getParent() || ref.getParent().getType() != V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE) {
                    references.add(ref);
                }
            }
        }
        IXQEQueryNode[] arrayRef = new IXQEQueryNode[references.size()];
        return references.toArray(arrayRef);
    }

    /**
     * Remove unused projection every V5Query
     * 
     * @param node
     * @param diRefs
     * @param innerMostRQPQuery
     * @param outermostQuery
     */
    private void removeUnreferencedProjections(IXQEQueryNode node, IXQEQueryNode[] diRefs, RQPQuery innerMostRQPQuery,
        V5Query outermostQuery) {
        // collect the unreferenced projections
        IXQEQueryNode[] queries = node.getChildrenOfType(V5NodeTypeEnum.QUERY);
        // The query list is re-read from the node so queries detached during regrouping are not
        // scanned. Projections are gathered first and detached afterwards, so no projection list
        // changes while it is iterated.
        List<RQPDataItem> unReferencedProjs = new ArrayList<RQPDataItem>();
        collectUnreferencedProjections(diRefs, queries, unReferencedProjs);
        // delete them from the queries
        for (int i = 0, size = unReferencedProjs.size(); i < size; i++) {
            RQPDataItem proj = unReferencedProjs.get(i);
            proj.detach();
        }
    }

    /**
     * Collect the unreferenced non-grouping projections of every query from index 2 on
     * 
     * @param diRefs
     * @param queries
     * @param unReferencedProjs
     */
    private void collectUnreferencedProjections(
        IXQEQueryNode[] diRefs,
        IXQEQueryNode[] queries,
        List<RQPDataItem> unReferencedProjs) {

        // Only measure queries from index 2 on are pruned; a non-grouping projection survives only
        // if some collected reference names both this query and this projection.
        for (int i = 2; i < queries.length; i++) {
            RQPQuery rqpQuery = (RQPQuery) queries[i].getChildrenOfType(RQPNodeTypeEnum.RQPQUERY)[0];

            for (IXQEQueryNode di : rqpQuery.getProjectionList().getChildren()) {
                RQPDataItem rqpDi = (RQPDataItem) di;
                if (!rqpDi.isGroupingItem()) {
                    if (!hasMatchingReference(diRefs, ((V5Query) queries[i]).getV5QueryName(), rqpDi.getName())) {
                        unReferencedProjs.add(rqpDi);
                    }
                }
            }
        }
    }

    /**
     * Get list of redundant projection
     * 
     * @param rqpDis
     * @param redundantProjections
     */
    private void getRedundantProjections(List<RQPDataItem> rqpDis, List<String> redundantProjections) {
        // Compares data item expressions pairwise and records the later item of each equal pair by
        // name; names already recorded are skipped on both sides. For example, items a, b and c
        // with equal expressions record b and c once each.
        for (int i = 0; i < rqpDis.size() - 1; i++) {
            String proj1Name = rqpDis.get(i).getName();
            if (!redundantProjections.contains(proj1Name)) {
                IXQEQueryNode expr1 = rqpDis.get(i).getExpression();
                for (int j = i + 1; j < rqpDis.size(); j++) {
                    String proj2Name = rqpDis.get(j).getName();
                    if (!redundantProjections.contains(proj2Name)) {
                        IXQEQueryNode expr2 = rqpDis.get(j).getExpression();
                        if (expr1.isSameExpression(expr2, false)) {
                            redundantProjections.add(proj2Name);
                        }
                    }
                }
            }
        }
    }

    /**
     * Merge query2's projection into query1
     * 
     * @param rqpQuery1
     * @param rqpQuery2
     * @param rqpQuery0
     * @param diRefs
     * @param mergedQueryIsLastQuery
     */
    private void merge(
        RQPQuery rqpQuery1,
        RQPQuery rqpQuery2,
        RQPQuery rqpQuery0,
        IXQEQueryNode[] diRefs,
        boolean mergedQueryIsLastQuery) {
        // The two query names are used both to match references and to find the join filters in
        // the innermost query.
        String rqpQuery1Name = rqpQuery1.getName();
        String rqpQuery2Name = rqpQuery2.getName();
        PlanningEnvironment environment = (PlanningEnvironment) rqpQuery1.getPlanningEnvironment();
        for (IXQEQueryNode di : rqpQuery2.getProjectionList().getChildren()) {

            RQPDataItem rqpDi = (RQPDataItem) di;
            // Only non-grouping projections that some collected reference reads are moved; the
            // rest stay in query2.
            if (!rqpDi.isGroupingItem()) {
                // References are retargeted to query1 before the projection moves, so the shared
                // reference array already names query1 when unreferenced projections are
                // collected.
                if (updateMatchingReferences(diRefs, rqpQuery2Name, rqpDi.getName(), rqpQuery1Name)) {
                    RQPDataItem proj = (RQPDataItem) rqpDi.detach();
                    rqpQuery1.addToProjectionList(environment, proj);
                    // The join filters are updated once per moved projection.
                    updateJoinFilter(rqpQuery1Name, rqpQuery2Name, rqpQuery0, mergedQueryIsLastQuery);
                }
            }
        }
    }

    /**
     * Update filters of rqpQuery0 (inner most leaf rqpQuery)
     * 
     * @param rqpQuery1Name
     * @param rqpQuery2Name
     * @param rqpQuery0
     * @param mergedQueryIsLastQuery
     */
    private void updateJoinFilter(
        String rqpQuery1Name,
        String rqpQuery2Name,
        RQPQuery rqpQuery0,
        boolean mergedQueryIsLastQuery) {
        // Only equality filters between two bound references are examined, with each side's query
        // name read from its first name part.
        RQPDetailFilterList filters = rqpQuery0.getDetailFilterList();
        List<V5DetailFilter> filterToUpdate = new ArrayList<V5DetailFilter>();
        List<V5DetailFilter> filterToRemove = new ArrayList<V5DetailFilter>();
        String newQueryName = null;
        for (IXQEQueryNode child : filters.getChildren()) {
            V5ComparisonExpression compExpr =
                (V5ComparisonExpression) child.getFirstChildByType(V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP);
            if (null != compExpr && compExpr.getSubType() == V5ComparisonExpression.SUBTYPE_EQUAL) {
                IXQEQueryNode leftOperand = compExpr.getChild(0);
                IXQEQueryNode rightOperand = compExpr.getChild(1);
                if (leftOperand.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE
                    && rightOperand.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE) {
                    // A filter joining query1 to query2 is kept and rewritten when query2 is not
                    // the last query, and removed when it is.
                    if (((V5BoundDataItemReference) leftOperand).getNameParts()[0].equals(rqpQuery1Name)
                        && ((V5BoundDataItemReference) rightOperand).getNameParts()[0].equals(rqpQuery2Name)) {
                        if (!mergedQueryIsLastQuery) {
                            filterToUpdate.add((V5DetailFilter) child);
                        }
                        else {
                            filterToRemove.add((V5DetailFilter) child);
                        }
                    }
                    else if (((V5BoundDataItemReference) leftOperand).getNameParts()[0].equals(rqpQuery2Name)) {
                        filterToRemove.add((V5DetailFilter) child);
                        newQueryName = ((V5BoundDataItemReference) rightOperand).getNameParts()[0];
                    }
                }
            }
        }
        int i, size;
        // Removals and rewrites run after the scan, so the filter list is not changed while
        // iterated and newQueryName is known whatever the order of the filters.
        for (i = 0, size = filterToRemove.size(); i < size; i++) {
            filters.detachChild(filterToRemove.get(i));
        }
        for (i = 0, size = filterToUpdate.size(); i < size; i++) {
            IXQEQueryNode[] diRefs = filterToUpdate.get(i).getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE,
                false);
            for (IXQEQueryNode diRef : diRefs) {
                // Only references to query2 are renamed; the column part is kept.
                if (((V5BoundDataItemReference) diRef).getNameParts()[0].equals(rqpQuery2Name)) {
                    ((V5BoundDataItemReference) diRef).setIdentifier(UniqueNameGenerator.createUniqueName(
                        newQueryName, (((V5BoundDataItemReference) diRef).getNameParts()[1])));
                }
            }
        }
    }

    /**
     * Rewrites every reference to queryName.columnName in the array to newQueryName with the same
     * column, and returns true if at least one matched; all duplicates are rewritten, not just the
     * first.
     */
    private boolean updateMatchingReferences(
        IXQEQueryNode[] diRefs,
        String queryName,
        String columnName,
        String newQueryName) {
        boolean status = false;
        for (IXQEQueryNode ref : diRefs) {
            V5BoundDataItemReference boundDiRef = (V5BoundDataItemReference) ref;
            String[] nameParts = boundDiRef.getNameParts();

            if (nameParts[0].equals(queryName) && nameParts[1].equals(columnName)) {
                nameParts[0] = newQueryName;
                boundDiRef.setIdentifier(UniqueNameGenerator.createUniqueName(
                    newQueryName, (nameParts[1])));
                status = true;
            }
        }
        return status;
    }

    /**
     * Returns true on the first reference whose query and column name parts both match.
     */
    private boolean hasMatchingReference(IXQEQueryNode[] diRefs, String queryName, String columnName) {
        for (IXQEQueryNode ref : diRefs) {
            V5BoundDataItemReference diRef = (V5BoundDataItemReference) ref;
            if (diRef.getNameParts()[0].equals(queryName) && diRef.getNameParts()[1].equals(columnName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Queries are redundant only when both their join paths and their filter lists match.
     */
    private boolean areRedundant(RQPQuery rqpQuery1, RQPQuery rqpQuery2) {
        return haveSameJoinPath(rqpQuery1, rqpQuery2) && haveSameFilters(rqpQuery1, rqpQuery2);
    }

    private boolean haveSameJoinPath(RQPQuery rqpQuery1, RQPQuery rqpQuery2) {
        RQPJoinPath path1 = rqpQuery1.getJoinPath();
        RQPJoinPath path2 = rqpQuery2.getJoinPath();

        if (null != path1 && null == path2) {
            return false;
        }
        else if (null == path1 && null != path2) {
            return false;
        }
        else if (null == path1) {
            return false;
        }
        return path1.isSameExpression(path2, false);
    }

    /**
     * Whether two rqpQuery have same filters
     * 
     * @param rqpQuery1
     * @param rqpQuery2
     * @return
     */
    private boolean haveSameFilters(RQPQuery rqpQuery1, RQPQuery rqpQuery2) {
        RQPDetailFilterList dfList1 = rqpQuery1.getDetailFilterList();
        RQPDetailFilterList dfList2 = rqpQuery2.getDetailFilterList();

        if (null != dfList1 && null == dfList2) {
            return false;
        }
        else if (null == dfList1 && null != dfList2) {
            return false;
        }
        else if (null == dfList1) {
            return true;
        }
        // Equal counts together with each filter of list 1 matching a distinct filter of list 2 is
        // treated as "same", so a repeated filter must appear equally often in both lists.
        if (dfList1.getNumberChildren() != dfList2.getNumberChildren()) {
            return false;
        }
        // Each filter of list 2 can be matched once, since a match removes it from the unmatched
        // list; for example, [a, a, b] against [a, b, b] fails because the second a finds no
        // unmatched a.
        List<IXQEQueryNode> unmatched = new ArrayList<IXQEQueryNode>();
        for (IXQEQueryNode df2 : dfList2.getChildren()) {
            unmatched.add(df2);
        }
        for (IXQEQueryNode df1 : dfList1.getChildren()) {
            boolean found = false;
            for (int k = 0; k < unmatched.size(); k++) {
                if (df1.isSameExpression(unmatched.get(k), false)) {
                    unmatched.remove(k);
                    found = true;
                    break;
                }
            }
            if (false == found) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {

        XQETrace xqeTrace = environment.getTrace();
        // Only query sets marked by custom value pushdown are handled.
        if (node.getPropertyValue("customValuePushDown") == null) {
            traceNodeCondition(false, "This query is not generated by CustomValue pushdown.", xqeTrace);
            return false;

        }
        IXQEQueryNode[] queries = node.getChildrenOfType(V5NodeTypeEnum.QUERY);
        // With exactly three queries the pass still runs, but apply only prunes projections.
        if (queries.length < THREE) {
            traceNodeCondition(false, "The pushdown query has only 1 measure, no redundant queries.", xqeTrace);
            return false;
        }
        return true;
    }
}
