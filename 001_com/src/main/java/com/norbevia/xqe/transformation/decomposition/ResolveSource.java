/*
 * Inlines the queries that a source node names in its "queryRef" set. passesNodeCondition accepts
 * a source only if it is not yet marked resolved, its enclosing query is referenced from a filter
 * or by the root query definition, and every named query exists in the root query set. apply then
 * deep-copies each named query under the source, skipping any already present as an operand of a
 * leading join or query operation. It re-points the parent query's bound data item references at
 * the copy's selection and finally marks the source resolved, so later iterations reject it.
 */
package com.norbevia.xqe.transformation.decomposition;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5JoinOperand;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5QueryRef;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Set;

public class ResolveSource extends Transformation
{
    /**
     * Only the presence of this property matters, not its value: apply sets it last, and
     * passesNodeCondition tests it first.
     */
    private static final String PROP_SOURCE_RESOLVED = "isResolved";
    
    public ResolveSource()
    {
        this.mName = "ResolveSource";
        this.mPassNumbers = new int[]{15};
        this.mTypes = new int[]{ V5NodeTypeEnum.SOURCE };
        // With unlimited iterations, only the resolved flag keeps the same source from getting its
        // queries copied again.
        this.mApplicableIterations = ApplicableIterations.UNLIMITED;
    }    

    public void apply(IXQEQueryNode currentNode, PlanningEnvironment planEnv)
    {
        V5QuerySet qs = V5QuerySet.getRootQuerySet(currentNode);
        
        // passesNodeCondition has already checked that this set is non-null and that every name in
        // it is found in qs, so there are no null checks here.
        java.util.Set<String> queryRefs = (Set<String>) currentNode.getPropertyValue("queryRef");
        boolean hasTabularSubquery = false;
        for (String queryRef : queryRefs)
        { 
            V5Query query = qs.getV5Query(queryRef);
            // An already embedded query is skipped so that it does not appear twice under the
            // source.
            if (queryIsForJoinOrQueryOp(currentNode, query))
            {
                // The query has already been embedded
                continue;
            }
            IXQENodeFactory nodeFactory = planEnv.getNodeFactory();
            // Clone the query and plug it into the source node
            V5Query queryCopy = (V5Query)nodeFactory.deepCopyNode(query);
            currentNode.addChild(queryCopy);
            
            // Re-bind the data item references in the selection of the parent query
            // to the cloned query's selection.
            V5Query sourceQuery = (V5Query)currentNode.getParent();
            String queryName = (String)query.getPropertyValue("name");
            V5Selection queryCopySelection = queryCopy.getV5Selection();

            // Every bound data item reference under the parent's selection is passed in, but only
            // those whose first name part equals queryName are rebound.
            reBindDataItemReferences(sourceQuery.getV5Selection().getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false),
                                     queryCopySelection, queryName);
            
            // One tabular query is enough to set the flag; non-tabular queries never clear it.
            if (query.isTabular())
            {
                hasTabularSubquery = true;
            }
        }

        // Mark the source query as tabular if a tabular query was cloned
        if (hasTabularSubquery)
        {
            V5Query sourceQuery = (V5Query)currentNode.getParent();
            sourceQuery.setPropertyValue("isTabular", hasTabularSubquery);
        }
        // This is set even when every query was skipped as already embedded.
        currentNode.setPropertyValue(PROP_SOURCE_RESOLVED, true);
    }

    /**
     * Checks whether the query is already an operand of the join or query operation
     * under the source.
     * @param source the source node
     * @param query the referenced query
     * @return true if the query is already embedded as an operand
     */
    private boolean queryIsForJoinOrQueryOp(IXQEQueryNode source, V5Query query)
    {
        // A source with no children cannot hold an operation.
        if (source.getNumberChildren() == 0)
        {
            return false;
        }
        IXQEQueryNode child = source.getChild(0);
        // Only the first child is examined; an operation at any other position is not detected.
        int childType = source.getChild(0).getType();
        if (childType == V5NodeTypeEnum.JOINOPERATION || childType == V5NodeTypeEnum.QUERYOPERATION)
        {
            String queryName = query.getV5QueryName();
            // A query without a name cannot be matched against any operand.
            if (queryName == null)
            {
                return false;
            }
            
            // Operands that are query sets
            IXQEQueryNode [] querySets = child.getChildrenOfType(V5NodeTypeEnum.QUERYSET);
            // The operand kinds are tried in a fixed order and the first kind present decides the
            // result. For example, if the operation has query-set operands, any join operands or
            // query refs it also has are never compared.
            if (querySets.length > 0)
            {
                for (int i = 0; i < querySets.length; i++)
                {
                    // Each query-set operand is compared through the name of its first QUERY
                    // child.
                    V5Query childQuery = (V5Query)querySets[i].getFirstChildByType(V5NodeTypeEnum.QUERY);
                    String childQueryName = childQuery.getV5QueryName();
                    if (childQueryName != null && queryName.equals(childQueryName))
                    {
                        return true;
                    }
                }
                return false;
            }
            // Operands that are join operands
            IXQEQueryNode [] joinOperands = child.getChildrenOfType(V5NodeTypeEnum.JOIN_OPERAND);
            if (joinOperands.length > 0)
            {
                for (int i = 0; i < joinOperands.length; i++)
                {
                    V5JoinOperand joinOperand = (V5JoinOperand)joinOperands[i];
                    String childQueryName = joinOperand.getQueryRef();
                    if (childQueryName != null && queryName.equals(childQueryName))
                    {
                        return true;
                    }
                }
                return false;
            }
            // Operands that are query references
            IXQEQueryNode [] queryRefs = child.getChildrenOfType(V5NodeTypeEnum.QUERYREF);
            for (int i = 0; i < queryRefs.length; i++)
            {
                V5QueryRef queryRef = (V5QueryRef)queryRefs[i];
                String childQueryName = queryRef.getRefQuery();
                if (childQueryName != null && queryName.equals(childQueryName))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Example: with newQueryName "Q1", a query-ref item whose name parts are ["Q1", "Revenue"]
     * gets the item that newQuerySelection finds under ref name "Revenue". References that are not
     * query-ref items, or that name another query, are left unchanged.
     */
    public static void reBindDataItemReferences(IXQEQueryNode [] dataItemRefs, V5Selection newQuerySelection, String newQueryName)
    {
        for (IXQEQueryNode iter : dataItemRefs)
        {
            // Every element must be a V5BoundDataItemReference; otherwise the cast throws.
            V5BoundDataItemReference dataItemRef = (V5BoundDataItemReference) iter;
            if (dataItemRef.isQueryRefItem() && (dataItemRef.getNameParts()[0].equals(newQueryName)))
            {
                dataItemRef.setRefDataItem(newQuerySelection.
                        getDataItemByRefName(dataItemRef.getNameParts()[1]));
            }
        }
    }

    public boolean passesNodeCondition(IXQEQueryNode currentNode, PlanningEnvironment planEnv)
    {
        // If we resolved it already, return.
        if (currentNode.getPropertyValue(PROP_SOURCE_RESOLVED) != null)
        {
            return false;
        }
            
        XQETrace trace = planEnv.getTrace();
        V5Source source = (V5Source) currentNode;

        // Only resolve sources of queries referenced from a filter or by the root
        // query definition.
        V5Query refQuery = (V5Query) source.getAncestorOfType(V5NodeTypeEnum.QUERY);
        // Both conditions must fail for the source to be rejected; either one alone is enough to
        // go on.
        if (refQuery.getPropertyValue("queryReferencedFromFilter") == null 
                && !DecomposeQueryOperation.nodeIsUnderQueryReferencedByRootQRD(currentNode))
        {
            return false;
        }
        
        boolean status;

        java.util.Set<String> queryRefs = (Set<String>) currentNode.getPropertyValue("queryRef");

        // A source without the queryRef property has nothing to inline.
        if (queryRefs == null)
        {
            traceNodeCondition(false, "No query refs.", trace);
            return false;
        }

        // Check if queries referenced by source can be found
        status = true;
        String reason;
        V5QuerySet qs = V5QuerySet.getRootQuerySet(currentNode);
        // The loop does not stop at the first missing query, so each missing name gets its own
        // trace entry before the summary trace.
        for (java.util.Iterator<String> iter = queryRefs.iterator(); iter.hasNext(); )
        {
            String queryRef = iter.next();
            V5Query query = qs.getV5Query(queryRef);
            if (query == null)
            {
                status = false;
                reason = "Unable to find the external V5Query " + queryRef;
                traceNodeCondition(false, reason, trace);
            }
        }

        if (status)
        {
            reason = "The source can be resolved";
        }
        else
        {
            reason = "The source refers to one or more undefined queries.";
        }
        traceNodeCondition(status, reason, trace);

        return status;
    }

}
