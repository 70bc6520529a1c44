package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.LoopDetectionChain;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.Set;

/**
 * Expand data item references to a refrenced data item
 */
public  final class ExpandDataItemReferences extends Transformation
{

    /**
     * Constructor
     * 
     * @param passNumbers
     *            Pass to which we should apply this transformation
     */
    public ExpandDataItemReferences(int[] passNumbers)
    {
        mName = "Expand data item references.";
        mPassNumbers = passNumbers;
        mTypes = new int[]
        {
            V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE,
        };
        mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
    }

    /**
     * Expand the data item reference to the data item
     * 
     * @param node
     *            The data item reference to expand.
     * @param environ  
     * @see com.norbevia.xqe.query.engine.Transformation#apply
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environ)
    {
        processNode(node, environ);
    }
    
    //Replaces the data item reference with a deep copy of the referenced data item.
    public static void processNode(IXQEQueryNode node, PlanningEnvironment planning_environ){
        IXQENodeFactory factory = planning_environ.getNodeFactory();
        V5BoundDataItemReference dataItemRef = (V5BoundDataItemReference) (node);
        IXQEQueryNode refDataItem = dataItemRef.getRefDataItem();
        String[] parts = (String[]) dataItemRef.getPropertyValue("nameParts");

        String queryName = dataItemRef.getIdentifier();
        if( parts != null && parts.length > 0 ) {
            queryName = parts[0];
        }
            
        // Checked before any copy is made, so a loop throws instead of expanding without end; the
        // first name part stands in for the query name in the message when present.
        findCircularReference(queryName, dataItemRef, dataItemRef.getIdentifier());
        // The deep copy replaces the reference, so each reference gets its own subtree and the
        // referenced item is left untouched.
        V5DataItem newDataItem = (V5DataItem) factory.deepCopyNode(refDataItem);

        // Keeps a link back to the referenced item so later passes can still reach it after the
        // copy replaces the reference.
        newDataItem.setOriginalV5DataItem((V5DataItem) refDataItem);
        // subQueryDataItemRef is set if this data item reference is cross query and not from the source query list.
        V5Query query = (V5Query) node.getAncestorOfType(V5NodeTypeEnum.QUERY);
        // Query item references record "orgDefined", which findCircularReference reads on
        // ancestors to spot repeats in nested expansions.
        if(dataItemRef.isQueryRefItem()) {
            // Remember the original properties on the new node.
            newDataItem.setPropertyValue("orgDefined", dataItemRef.getIdentifier());

            if (null != query) {
                V5Source src = query.getV5Source();
                if (null != src) {
                    Set<String> referencedQueries = src.getReferencedQueries();
                    // There are no referenced queries, so we know this must be the dataref to a non-source query.
                    if (null == referencedQueries || !referencedQueries.contains(queryName)) {
                        newDataItem.setPropertyValue("subQueryDataItemRef", Boolean.TRUE);
                    }
                }
            }
        }
        
        // The expanded calculation is recorded on the enclosing query; if the reference has no
        // enclosing query this call fails on null.
        if( generateSubqueryForCalc(node, planning_environ) ) {
            IXQEQueryNode origExpr = ((V5DataItem)refDataItem).getCalculationExpression();
            if (null != origExpr) {
                query.addExpandedCalculation((V5BoundDataItemReference)node, origExpr);
            }
        }

        // Must come last: the checks above still walk the reference's ancestors, which the copy
        // does not have until it is exchanged in.
        node.exchange(newDataItem);
    }

    /**
     * Check to see if the specified node meets the conditions for the
     * transformation to apply.
     * 
     * @param node
     *            The data item reference to check.
     * @param environ  
     * @return true If the transformation can be applied to the node
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environ)
    {
        XQETrace trace = environ.getTrace();

        // Only references inside a query are expanded; processNode depends on this to find the
        // enclosing query.
        V5Query query = (V5Query) node.getAncestorOfType(V5NodeTypeEnum.QUERY); 
        
        if (null == query)
        {
            traceQueryCondition(false, "The V5 expression is not within a V5Query.", trace); //$NON-NLS-1$
            return false;
        }
        
        // Find out if the V5 expression is part of a rollup expression.
        // If the reference belongs to a rollup expression, do not process it.
        V5DataItem dataItem = (V5DataItem)node.getAncestorOfType(V5NodeTypeEnum.DATAITEM);
        // References inside a rollup expression are left as they are.
        if(( null != dataItem ) && dataItem.getPropIsRollupExpression())
        {
            traceQueryCondition(false, "The V5 expression is a rollupExpression.", trace); //$NON-NLS-1$
            return false;
        }
        
        V5BoundDataItemReference dataItemRef = (V5BoundDataItemReference) (node);
        // A reference to a query item is not expanded when its query is based on a join or is tabular.
        if(dataItemRef.isQueryRefItem())
        {
            // Assumes the query always has a source; a join anywhere beneath the source blocks
            // expansion of query item references.
            if( null != query.getV5Source().getFirstDescendantOfTypeOrdered(V5NodeTypeEnum.JOINOPERATION, false))
            {
                traceNodeCondition(false, "The query of the reference is based on a join operation.", trace); //$NON-NLS-1$
                return false;
            }
            else if (query.isTabular() || query.isRelStyle() || query.getForcedDMRToRelational())
            {
                traceNodeCondition(false, "The query of the reference is tabular.", trace); //$NON-NLS-1$
                return false;
            }
        }
        traceQueryCondition(true, "The data item reference can be replaced with the referenced data item.", trace); //$NON-NLS-1$
        return true;

    }

    /**
     * Checks for circular references.
     * 
     * @param queryName
     *            The query name.
     * @param dataItemRef
     *            The data item reference to check.
     */
    private static void findCircularReference(String queryName, V5BoundDataItemReference dataItemRef, String id)
    {
        // Check for simple loops.
        LoopDetectionChain refChain = new LoopDetectionChain();
        // The reference's own id starts the chain, so an ancestor defined from the same id is
        // reported as a loop.
        refChain.push(id);

        IXQEQueryNode parent = dataItemRef.getParent();
        // Walks up only as far as the first node of type 101009, so loops are looked for within
        // that boundary.
        while (null != parent && parent.getType() != V5NodeTypeEnum.SELECTION)
        {
            if (parent.getType() == V5NodeTypeEnum.DATAITEM)
            {
                V5DataItem di = (V5DataItem) parent;
                if (null != di.getPropertyValue("orgDefined"))
                {
                    // push returns false when the name is already in the chain, meaning an
                    // expansion has reached itself again.
                    if (refChain.push((String) di.getPropertyValue("orgDefined")) == false)
                    {
                        throw new XQERuntimeException(XQEMessageKeys.PLN_LoopInExpression, queryName, refChain.serialize());
                    }
                }
            }
            parent = parent.getParent();
        }

        // Check for complex loops of the form A->B->B->A.
        IXQEQueryNode refDataItem = dataItemRef.getRefDataItem();

        LoopDetectionChain circRefChain = new LoopDetectionChain();
        String firstRefToUse = null;
        parent = dataItemRef.getParent();
        while (null != parent && parent.getType() != V5NodeTypeEnum.SELECTION)
        {
            if (parent.getType() == V5NodeTypeEnum.DATAITEM)
            {
                V5DataItem di = (V5DataItem) parent;
                if (null == firstRefToUse)
                {
                    // The innermost enclosing data item's name is kept so the reported chain ends
                    // where it began, e.g. A, B, A.
                    firstRefToUse = di.getNameProperty();
                }
                circRefChain.push(di.getNameProperty());

                // Identity comparison: the reference points at a data item that already encloses
                // it, so expanding would nest it in itself.
                if (refDataItem == di)
                {
                    circRefChain.push(firstRefToUse);
                    throw new XQERuntimeException(XQEMessageKeys.PLN_LoopInExpression, queryName, circRefChain.serialize());
                }
            }
            parent = parent.getParent();
        }
    }
    
    /**
     * Checks to see if subquery generation should be attempted on the data item reference.
     * 
     * @param n
     *            Node that is a data item expression.
     * @param environ  
     * @return boolean indicating if subquery should be generated; If there was neither a query
     * level governor nor a global setting specified, "false" is returned.
     */
    public static boolean generateSubqueryForCalc(IXQEQueryNode n, PlanningEnvironment environ)
    {
        V5QuerySet querySet = (V5QuerySet)n.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        // A query-level governor setting wins over the global configuration; either one may be
        // absent.
        Governors governor = querySet.getGovernorOfRetrieveDatasetV5Query();
        if(null!= governor){
        	Boolean subqueryForCalcsSetting = governor.getGenerateSubqueryForCalcs();
        	if(subqueryForCalcsSetting != null){
            	return subqueryForCalcsSetting;
            }
        }
        //Governor value not set, now check global setting.
        return environ.getMultiRequestContext().fetchBooleanConfiguration("queryPlanning.generateSubqueryForCalcs[@enabled]", false);
    }
}
