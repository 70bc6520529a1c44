/*
 * Rewrites a set operation whose children are query references into nested query sets, one per
 * reference, each holding a deep copy of the referenced query and a query result definition that
 * projects that query's original data items through one edge, value set and group body. The
 * planning engine calls apply only when passesNodeCondition holds: references remain and the
 * operation sits under a query reached from a root query result definition. apply first checks
 * that every leg exists and projects the same number of original data items. It then builds a
 * template result definition for the first leg and deep copies it for each later leg. Only the
 * first leg's copied query is used to rebind bound query item references in the enclosing query.
 */
package com.norbevia.xqe.transformation.decomposition;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5QueryItem;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5BoundQueryItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

/**
 * Decompose all children under a V5 QueryOperation One query reference at a
 * time
 */
public final class DecomposeQueryOperation extends Transformation
{
    /**
     * DecomposeQueryOperation Default Constructor.
     */
    public DecomposeQueryOperation()
    {
        super();
        mName = "DecomposeQueryOperation";
        // Runs in pass 15 on query operation nodes with no limit on iterations; repetition ends
        // because apply exchanges every query reference, after which passesNodeCondition finds
        // none and returns false.
        mPassNumbers = new int[]{15};
        mTypes = new int[]{V5NodeTypeEnum.QUERYOPERATION};
        mApplicableIterations = ApplicableIterations.UNLIMITED;
    }

    /**
     * Apply case set/union decomposition logic
     * 
     * @param queryOperation
     * @param env
     */
    @Override
    public void apply(IXQEQueryNode queryOperation, PlanningEnvironment env)
    {
        IXQENodeFactory nodeFactory = env.getNodeFactory();
        // Validation runs before any node is created, so a bad leg fails before the tree is
        // changed.
        throwExceptionForInvalidSetOperation(queryOperation);

        V5QuerySet querySet = (V5QuerySet) queryOperation.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        IXQEQueryNode[] queryRefs = queryOperation.getChildrenOfType(V5NodeTypeEnum.QUERYREF);
        // The template is nested as edge "_edge1", then edge group, then value set "_vs1", then
        // group body "_gb1"; the group body is filled with data item references during the first
        // leg.
        V5QueryResultDefinition qrdElement = (V5QueryResultDefinition) nodeFactory.createNode(V5NodeTypeEnum.QUERYRESULTDEFINITION);
        IXQEQueryNode nodeEdge = nodeFactory.createNode(V5NodeTypeEnum.EDGE);
        nodeEdge.setPropertyValue("name", "_edge1");
        qrdElement.addChild(nodeEdge);
        IXQEQueryNode nodeEdgeGroup = nodeFactory.createNode(V5NodeTypeEnum.EDGEGROUP); 
        nodeEdge.addChild(nodeEdgeGroup);
        V5ValueSet nodeValueSet = (V5ValueSet) nodeFactory.createNode(V5NodeTypeEnum.VALUESET);
        nodeValueSet.setNameProperty("_vs1");
        nodeEdgeGroup.addChild(nodeValueSet);
        IXQEQueryNode nodeGroupBody = nodeFactory.createNode(V5NodeTypeEnum.GROUPBODY);
        nodeGroupBody.setPropertyValue("name", "_gb1");
        nodeValueSet.addChild(nodeGroupBody);

        for (int i = 0; i < queryRefs.length; i++)
        {
            // get refQuery from each queryReference and find the corresponding
            // query
            String queryName = (String) queryRefs[i].getPropertyValue("refQuery");
            V5Query query = querySet.getV5QueryExternal(queryName);

            // Create the structure
            V5QuerySet newQuerySet = (V5QuerySet) nodeFactory.createNode(V5NodeTypeEnum.QUERYSET);
            V5QueryResultDefinition qrd = null;

            IXQEQueryNode nodeSelection = query.getFirstChildByType(V5NodeTypeEnum.SELECTION);
            List<IXQEQueryNode> v5DataItemsList = nodeSelection.getDescendantsOfTypeOrdered(V5NodeTypeEnum.DATAITEM, false);
            // the first leg builds the data item references of the QRD,
            // later legs point the copied references at their own original data items
            if (i == 0)
            {
                qrd = qrdElement;
                for (IXQEQueryNode v5DataItem : v5DataItemsList)
                {
                    // Only original data items are projected; for a selection of A (original), B
                    // (not original) and C (original), the group body gets two references, naming
                    // A and C.
                    if (((V5DataItem) v5DataItem).isOriginal())
                    {
                        IXQEQueryNode dataItem = nodeFactory.createNode(V5NodeTypeEnum.DATAITEMREF);
                        Object name = v5DataItem.getPropertyValue("name");
                        dataItem.setPropertyValue("refDataItem", name);
                        nodeGroupBody.addChild(dataItem);
                    }
                }
            }
            else
            {
                // Deep copy the QRD
                qrd = (V5QueryResultDefinition) nodeFactory.deepCopyNode(qrdElement);
                List<IXQEQueryNode> queryRefsOriginal = qrd.getDescendantsOfTypeOrdered(V5NodeTypeEnum.DATAITEMREF, false);
                
                // k pairs the nth original data item of this leg with the nth copied reference, so
                // projected positions line up across legs.
                int k = 0;
                for (IXQEQueryNode v5DataItem : v5DataItemsList)
                {
                    if (((V5DataItem) v5DataItem).isOriginal())
                    {
                        Object name = v5DataItem.getPropertyValue("name");
                        queryRefsOriginal.get(k++).setPropertyValue("refDataItem", name);
                    }
                }
            }
            // Links this result definition to the leg's query by name.
            qrd.setRefQueryProperty(queryName);
            
            // Get a deep copy of the query
            V5Query copyQuery = (V5Query) nodeFactory.deepCopyNode(query);
            // Rebind the ReferenceDataItem to a DataItem
            if (i == 0)
            {
                // Bound references in the enclosing query are pointed at the first leg's copy,
                // since legs are matched by position.
                rebindReferenceDataItem(queryOperation, copyQuery);
            }
            newQuerySet.addChild(copyQuery);
            newQuerySet.addChild(qrd);
            // Replaces the reference with the new set; once every reference is replaced, the
            // operation counts as decomposed.
            queryRefs[i].exchange(newQuerySet, false);
        }
        
        
    }

    /**
     * rebind all IXQEQueryRef under a set/join operation change the associated
     * data item for each IXQEQueryReference to have the same ordinal position
     * as the encapsulating IXQEQueryRef
     * 
     * @param queryOperation
     * @param v5Query
     */
    private void rebindReferenceDataItem(IXQEQueryNode queryOperation, V5Query v5Query)
    {
        // Each bound query item reference in the query containing the operation is pointed at the
        // data item of v5Query found at the same ordinal position as its query item.
        V5Query queryOperationQuery = (V5Query)queryOperation.getAncestorOfType(V5NodeTypeEnum.QUERY);
        List<IXQEQueryNode> boundQIRefs = queryOperationQuery.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_QUERYITEM_REFERENCE, queryOperation);
        for(IXQEQueryNode bQIRef : boundQIRefs)
        {
            V5BoundQueryItemReference boundQIRef = (V5BoundQueryItemReference)bQIRef;
            V5QueryItem v5QueryItem = boundQIRef.getRefQueryItem();
            V5DataItem v5DataItem = getDataItemReference(v5QueryItem, v5Query);
            boundQIRef.setRefDataItem(v5DataItem);
        }
    }

    /**
     * Get the DataItem at the same ordinal position
     * inside the new deep-copied Query given a QueryItemRef
     * @param queryItem
     * @param v5Query the referenced query
     * @return the data item at the same ordinal position
     */
    private V5DataItem getDataItemReference(V5QueryItem queryItem, V5Query v5Query)
    {     
        V5Selection queryRefSelection = v5Query.getV5Selection();
        // A query item at position 2 among its siblings maps to the child at position 2 of the
        // copied query's selection.
        int queryItemPos = queryItem.getParent().getPositionOfChild(queryItem);
        if (queryItemPos < queryRefSelection.getNumberChildren())
        {
            return (V5DataItem)queryRefSelection.getChild(queryItemPos);
        }
        // With fewer selection children than the position, null is returned and the bound
        // reference gets a null data item.
        return null;
    }

    /**
     * Throws an exception if the set operation contains queries with different
     * number of projections
     * 
     * @param queryOperation
     */
    private void throwExceptionForInvalidSetOperation(IXQEQueryNode queryOperation)
    {
        V5QuerySet querySet = (V5QuerySet) queryOperation.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        IXQEQueryNode[] queryRefs = queryOperation.getChildrenOfType(V5NodeTypeEnum.QUERYREF);

        // -1 means no leg has been counted yet; the first leg sets the count every other leg must
        // match.
        int numProjections = -1;

        for (IXQEQueryNode queryRef : queryRefs)
        {
            String queryName = (String) queryRef.getPropertyValue("refQuery");
            V5Query query = querySet.getV5QueryExternal(queryName);
            
            // An unknown query name stops planning here with an internal error, before apply could
            // use a null query.
            if (query == null)
            {
                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "SetOperation references unknown query: "
                        + queryName);
            }
            
            IXQEQueryNode nodeSelection = query.getFirstChildByType(V5NodeTypeEnum.SELECTION);
            IXQEQueryNode[] v5DataItemsList = nodeSelection.getChildrenOfType(V5NodeTypeEnum.DATAITEM);
            int numProjectionsInLeg = 0;

            for (IXQEQueryNode di : v5DataItemsList)
            {
                V5DataItem v5DataItem = (V5DataItem) di;
                // Only original data items count as projections, matching what apply puts into the
                // group body.
                if (v5DataItem.isOriginal())
                {
                    numProjectionsInLeg++;
                }
            }

            if (numProjections == -1)
            {
                numProjections = numProjectionsInLeg;
            }

            // For legs with 3, 3 and 2 original data items, the third leg throws.
            if (numProjectionsInLeg != numProjections)
            {
                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                "The number of columns of set operation children are not equal.");
            }
        }
    }

    /**
     * will be resolved if there are still references under QueryOperation
     *
     * @return true if the QueryOperation operation has not been decomposed yet
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();

        IXQEQueryNode[] queryRefs = node.getChildrenOfType(V5NodeTypeEnum.QUERYREF);
        // No references left means apply has already replaced them all with query sets.
        if (queryRefs.length == 0)
        {
            traceQueryCondition(false, "The V5 Query Operation has been already decomposed.", trace);
            return false;
        }
        
        // Operations in queries not reached from a root result definition are deferred; the
        // condition is checked again on later iterations.
        if (!nodeIsUnderQueryReferencedByRootQRD(node))
        {
            traceQueryCondition(false, "The V5 Query Operation is only decomposed once referenced by root QRD.", trace);
            return false;
        }
        
        traceQueryCondition(true, "The V5 Query Operation will be decomposed.", trace);
        return true;
    }

    public static boolean nodeIsUnderQueryReferencedByRootQRD(IXQEQueryNode node)
    {
        // Without a root query set the node cannot be reached from a root result definition.
        V5QuerySet rootQuerySet = V5QuerySet.getRootQuerySet(node);

        if (rootQuerySet == null) return false;
        
        IXQEQueryNode[] qrds = rootQuerySet.getChildrenOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION);
        
        for (IXQEQueryNode qrd : qrds)
        {
            V5Query refQuery = ((V5QueryResultDefinition)qrd).getV5Query();
            // Succeeds for the first root result definition whose query is the node itself or
            // satisfies isAncestor with it.
            if (node == refQuery || node.isAncestor(refQuery))
            {
                return true; 
            }
        }
        
        return false;
    }
}
