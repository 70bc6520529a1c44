package com.norbevia.xqe.transformation.decomposition;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * <p>
 * This transformation will add a query to source's referenced query list if a
 * data item in this query has a reference to the sub-query. Also it will stamp
 * a flag on sub-query if the reference is from query filter.
 * </p>
 * <p>
 * For example:
 * </p>
 * 
 * <code><br>
 * t1:<br>
 * -- select [Account] as [Account1] from [vanilla];<br>
 * t1 / 11000: Line 1:<br>
 * -- selection<br>
 * ----- data item [Account1] = [Account]<br>
 * <br>
 * t2:<br>
 * -- select [Account2] from [t1];<br>
 * t2 / 11006: Line 1:<br>
 * -- selection<br>
 * ----- data item [Account2] = [Account1]<br>
 * <br>
 * ==>
 * <br>
 * t2 / 11006: Line 1:<br>
 * -- selection<br>
 * ----- data item [Account2] = [t1].[Account1]<br>
 * </code>
 * <p>
 * This transformation will introduce following change in t2:<br>
 * <code>
 * -- query: set the source list with the query's name<br>
 * ----- referenced queries<br>
 * --------- [t1]<br>
 * -- selection<br>
 * ----- data item [Account2] = [t1].[Account1]<br>
 * </code><br>
 * <p>
 * In general, we have following change:
 * </p>
 * 
 * <pre>
 * (query scope data item query reference) -&gt; (query source query reference)
 * </pre>
 */

public class NormalizeSubQueryRefs extends Transformation {

    public static final String PROP_NORMALIZE_SUBQUERYREF_IS_DONE = "NormalizeSubQueryRef";

    public static final String PROP_QUERYREF_FROMFILTER = "queryReferencedFromFilter";

    public NormalizeSubQueryRefs() {
        mName = "Normalize sub-query references.";
        mPassNumbers = new int[] { 0 };
        mTypes = new int[] { V5NodeTypeEnum.QUERY };
    }

    @Override
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        V5Query query = (V5Query) node;

        // Because of this flag, the query is processed once. apply always sets it, even when no
        // reference came from a filter.
        Object isDone = query.getPropertyValue(PROP_NORMALIZE_SUBQUERYREF_IS_DONE);
        if (isDone != null && ((Boolean) isDone).booleanValue()) {
            return false;
        }

        boolean state = false;

        V5Source source = query.getV5Source();
        IXQEQueryNode[] dataItemRefs = query.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false);
        if (dataItemRefs.length == 0) {
            traceQueryCondition(state, "No data items referencing queries.", trace);
            return state;
        }

        Set<String> qRefsFromDataItems = new HashSet<String>();
        for (IXQEQueryNode iter : dataItemRefs) {
            V5BoundDataItemReference dataItemRef = (V5BoundDataItemReference) iter;
            if (dataItemRef.isQueryRefItem()) {
                // The first name part of a query-ref item is taken to be the name of the
                // referenced query, as in [t1].[Account1].
                String qRefs = dataItemRef.getNameParts()[0];
                qRefsFromDataItems.add(qRefs);
            }
        }
        if (qRefsFromDataItems.size() == 0) {
            traceQueryCondition(state, "No query refs by data items.", trace);
            return state;
        }

        Set<String> qRefsFromSource = source.getReferencedQueries();
        if (qRefsFromSource == null || qRefsFromSource.size() == 0) {
            // If the source has no references at all, any query ref from a data item is missing,
            // so the transformation applies.
            state = true;
            traceQueryCondition(state, "Source does not have query references that data item query references need.", trace);
            return state;
        }

        boolean sourceHasAllQueryRefsFromDataItems = true;
        for (Iterator<String> qRefsFromDataItemsIter = qRefsFromDataItems.iterator(); qRefsFromDataItemsIter.hasNext();) {
            String qRefFromDataItem = qRefsFromDataItemsIter.next();
            if (!qRefsFromSource.contains(qRefFromDataItem)) {
                sourceHasAllQueryRefsFromDataItems = false;
                break;
            }
        }
        // Applies when at least one query named by a data item is absent from the source's
        // referenced queries.
        return !sourceHasAllQueryRefsFromDataItems;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        V5Query query = (V5Query) node;
        V5Source source = query.getV5Source();
        IXQEQueryNode[] dataItemRefs = query.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false);
        for (IXQEQueryNode iter : dataItemRefs) {
            V5BoundDataItemReference dataItemRef = (V5BoundDataItemReference) iter;
            if (dataItemRef.isQueryRefItem()) {
                String queryName = dataItemRef.getNameParts()[0];
                // Every query-ref name is added, including ones the source already lists.
                source.addReferencedQuery(queryName);
                // If a query is referenced from filter, then we mark the
                // referenced query.
                if (dataItemRef.getAncestorOfType(V5NodeTypeEnum.DETAILFILTER) != null) {
                    V5QuerySet querySet = (V5QuerySet) query.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
                    if (querySet != null) {
                        V5Query refQuery = querySet.getV5Query(queryName);
                        if (refQuery != null) {
                            refQuery.setPropertyValue(PROP_QUERYREF_FROMFILTER, true);
                        }
                    }
                }
            }
        }
        node.setPropertyValue(PROP_NORMALIZE_SUBQUERYREF_IS_DONE, Boolean.TRUE);
    }

}
