package com.norbevia.xqe.transformation.decomposition;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;

import java.util.ArrayList;
import java.util.List;

/**
 * The clone query referenced by filter transformation is applicable to filters that
 * reference data items from a different query than the query containing the filter. This
 * transformation clones the referenced query, places the clone inside the QuerySet as a
 * tabular query, updates the data item reference to point to the clone, and then applies
 * logical decomposition to the result definitions of the query containing the filter.
 * <ul>
 * <li>Only references to other, non-tabular queries are handled.</li>
 * <li>References to the query containing the filter itself, and to queries already
 * referenced by the query's selection, are ignored.</li>
 * </ul>
 */
public final class CloneQueryRefByFilter extends Transformation
{
    /**
     * Constructor for the clone query transformation.
     */
    public CloneQueryRefByFilter()
    {
        mName = "Clone query referenced by filter.";
        mPassNumbers = new int[] {5};
        mTypes = new int[] {V5NodeTypeEnum.FILTEREXPRESSION};
    }

    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        List<V5BoundDataItemReference> dataItemRefs = getDataItemRefsInFilter(node);
        V5Query query = (V5Query)node.getAncestorOfType(V5NodeTypeEnum.QUERY);
        V5QuerySet querySet = (V5QuerySet)query.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        for (V5BoundDataItemReference dataItemRef : dataItemRefs)
        {
            // The clone name joins the referenced query name with the filtering query name, so
            // each pair gets at most one clone and later references reuse it.
            String queryToClone = dataItemRef.getNameParts()[0]+"_referenced_by_filer_in_"+query.getV5QueryName();
            // An existing clone is reused rather than copied again; only the reference is
            // redirected below.
            if (querySet.getV5Query(queryToClone)==null)
            {
                V5Query refQuery = querySet.getV5Query(dataItemRef.getNameParts()[0]);
                // clone query
                XQENodeFactory factory = environment.getNodeFactory();
                // A deep copy lets the clone be marked tabular without changing the original
                // query, which other references may still use.
                V5Query clone = (V5Query)factory.deepCopyNode(refQuery);
                clone.setPropertyValue("name", queryToClone);
                clone.setBooleanPropertyValue("isTabular", "true");
                querySet.addChild(clone);
            }

            // update filter
            query.getV5Source().removeQueryReference(dataItemRef.getNameParts()[0]);
            query.getV5Source().addReferencedQuery(queryToClone);
            // The name part is overwritten in place, so the filter's reference now names the
            // clone; this must follow the source update so source and reference agree.
            dataItemRef.getNameParts()[0] = queryToClone;

            // apply decomposition for main query
            query.removeProperty("isTabular");
            query.removeProperty("isRelStyle");
            query.removeProperty("qrdDecomposed");
            List<V5QueryResultDefinition> qrds = querySet.getReferencedQRDs(query);
            Transformation transformation = new LogicalDecomposition();
            for (IXQEQueryNode qrd : qrds)
            {
                // Decomposition is applied only to result definitions that pass its own query
                // condition.
                if (transformation.passesQueryCondition(qrd, environment))
                {
                    transformation.apply(qrd, environment);
                }
            }
        }
    }


    /**
     * Returns list of all data item references used in filter pointing to a non-tabular
     * query different from the query containing the filter.
     *
     * @param filter filter node
     *
     * @return list of data item references used in filter pointing to a query different
     * from the query containing the filter
     */
    private List<V5BoundDataItemReference> getDataItemRefsInFilter(IXQEQueryNode filter)
    {
    	List<V5BoundDataItemReference> diRefs= new ArrayList<V5BoundDataItemReference>();
    	IXQEQueryNode[] dataItemRefs = filter.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false);
    	V5Query query = (V5Query)filter.getAncestorOfType(V5NodeTypeEnum.QUERY);
    	List<String> queryRefs = getQueriesReferencedByDataItems(query);
    	for (IXQEQueryNode dataItemRef : dataItemRefs)
    	{
    		V5BoundDataItemReference di = (V5BoundDataItemReference)dataItemRef;
    		String refName = di.getNameParts()[0];
    		// References whose query is already used by the selection are skipped, as are items
    		// that are not query references.
    		if (di.isQueryRefItem() && !queryRefs.contains(refName))
    		{
    			//filter can point to itself
    			if (!refName.equals(query.getV5QueryName()))
    			{
    				V5QuerySet querySet = (V5QuerySet)query.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
                    V5Query refQuery = querySet.getV5Query(refName);
                    // Already tabular queries are left alone, so a clone, which is marked tabular,
                    // is never picked up again.
                    if(!refQuery.isTabular())
                    {
                        diRefs.add(di);
                    }
    			}
    		}
    	}
    	return diRefs;
    }
    
    /**
     * Get names of queries referenced by data item references in the query selection
     * @param query the query
     * @return names of the referenced queries
     */
    private List<String> getQueriesReferencedByDataItems(IXQEQueryNode query)
    {
    	List<String> queries= new ArrayList<String>();
    	// Only the first selection child is searched; the list may hold duplicate names, which
    	// contains() tolerates.
    	IXQEQueryNode[] dataItemRefs = query.getFirstChildByType(V5NodeTypeEnum.SELECTION).getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false);
    	for (IXQEQueryNode dataItemRef : dataItemRefs)
    	{
    		V5BoundDataItemReference di = (V5BoundDataItemReference)dataItemRef;
    		queries.add(di.getNameParts()[0]);
    	}
    	return queries;
    }

    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // Applies only to filter nodes whose parent has type 101008 and that hold at least one
        // reference to clone.
        return (node.getParent().getType()==V5NodeTypeEnum.DETAILFILTER)&&
              (!getDataItemRefsInFilter(node).isEmpty());
    }
    
}
