package com.norbevia.xqe.transformation.decomposition;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLJoin;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5JoinOperation;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5GroupBody;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This class is the transformation for the v5 join operation.
 *
 */
public final class DecomposeJoinOperation extends Transformation
{

    public static final String ZERO_STRING = "0";

    public DecomposeJoinOperation()
    {
        mName = "DecomposeJoinOperation";
        mPassNumbers = new int[]{15};
        mTypes = new int[]{V5NodeTypeEnum.JOINOPERATION};
        // Unlimited iterations let each nested join be decomposed as later passes reach it.
        mApplicableIterations = ApplicableIterations.UNLIMITED;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        V5QuerySet querySet = (V5QuerySet)node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);

        // Get the left and right joinOperands
        IXQEQueryNode[] joinOperands = node.getChildrenOfTypeOrdered(V5NodeTypeEnum.JOIN_OPERAND);
        // setJoinType and the warning text read operands 0 and 1 directly, so exactly two are
        // required.
        if(joinOperands.length != 2)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                    "Invalid queryspec: join operation requires 2 join operands.");
        }
        
        //join query references
        String[] queryRefs = new String[joinOperands.length];
        for (int i=0; i<joinOperands.length; ++i)
        {
            queryRefs[i] = (String)joinOperands[i].getPropertyValue("queryRef");
        }
        

        // Check the join filterExpression.  Make sure each join operands has at least one bound data item.
        IXQEQueryNode filterExpression = node.getFirstChildByType(V5NodeTypeEnum.FILTEREXPRESSION);
        IXQEQueryNode[] boundDataItemRefs = filterExpression.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false);
        if (boundDataItemRefs.length == 0)
        {
            // no data reference in the join filter condition
            // append a warning (product) message
            ResponseMessage joinWarning = new ResponseMessage(1, ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, XQEMessageKeys.WRN_ConstantJoinFilterExpressioin, queryRefs[0], queryRefs[1]);
            environment.getResponseMessageFolder().appendPlanningResponseMessage(joinWarning);
        }
        else
        {
            // filter expression has bound data item references.   Every query must be represented by at least one data item
            for (String queryRef : queryRefs)
            {
                boolean expressionHasBoundDataItem = false;
                for (int i=0; i<boundDataItemRefs.length; ++i)
                {
                    V5BoundDataItemReference boundDIRef = (V5BoundDataItemReference)boundDataItemRefs[i];
                    // An operand counts as covered only when a query-ref bound reference's first
                    // name part equals that operand's queryRef. A single uncovered operand fails
                    // the whole join.
                    if (boundDIRef.isQueryRefItem() && boundDIRef.getNameParts()[0].equals(queryRef))
                    {
                        expressionHasBoundDataItem = true;
                        break;
                    }
                }

                if (!expressionHasBoundDataItem)
                {
                    String joinQ = (String)node.getAncestorOfType(V5NodeTypeEnum.QUERY).getPropertyValue("name");
                    throw new XQERuntimeException(XQEMessageKeys.PLN_QueryNotFound, joinQ, queryRefs[0], queryRefs[1]);
                }
            }
        }

        
        // Determine the joinType property based on the cardinality and then exchange
        setJoinType(joinOperands);

        // generate the new V5Spec for each join partner. Copy the join query and generating a query result definition
        for(int i = 0; i < joinOperands.length; i++)
        {   
            // Create a new query result definition for the join partner. This replaces the joinOperand.
            V5QuerySet newQuerySet = generateQRDForJoinQuery(nodeFactory, querySet, joinOperands[i]);
            // The copied join query is the first query child of the new query set, added there by
            // generateQRDForJoinQuery.
            V5Query copyQuery = (V5Query)newQuerySet.getFirstChildByType(V5NodeTypeEnum.QUERY);
            
            //Rebind DataItem properties for copied query
            rebindReferenceDataItem(node, copyQuery);
            
            // from this point forward, these V5QuerySets will be transformed independently.
            joinOperands[i].exchange(newQuerySet, false);  
        }
    }
    
    
    /**
     * This is a rebinding DataItem Properties from JoinOperation to new copied Query.
     * 
     * Rebinding are performed for the elements below:<br>
     * (1)filter with JoinOperation and (2)selection items of the original query. <br>
     * 
     * Example: <br>
     *    V5JoinOperation <br>
     *      : <br>
     *      V5LeftJoinOperand (Q1,Q2) contain column A, B; <br>
     *      V5FilterCondition Q1.A = Q2.B <br> 
     *      
     *      Rebinding items: <br>
     *   (1) V5JoinOperation filtering condition: Q1.A, Q2.B <br>
     *   (2) V5SQLBoundDataItemReference in Q1 selection: [A] refDataItem [Q1.A], [B] refDataItem [Q1.B] <br> 
     *      will be rebound to newQuery. i.e [A] refDataItem[Q#newQuery1.A], [B] refDataItem [Q#newQuery2.B] 
     * 
     * @param joinOperation The join operation node.
     * @param newQuery The copied query for the input one.
     */
    private void rebindReferenceDataItem(IXQEQueryNode joinOperation, V5Query newQuery)
    {
        String copyQueryName = (String)newQuery.getPropertyValue("name");
        V5Query origQuery = (V5Query)joinOperation.getAncestorOfType(V5NodeTypeEnum.QUERY);
        V5Selection origSelection = origQuery.getV5Selection();
        
        // 1. filter condition in joinOperation
        IXQEQueryNode filter = joinOperation.getFirstChildByType(V5NodeTypeEnum.FILTEREXPRESSION);
        IXQEQueryNode[] bDIRefsFromFilter = filter.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false);
        ResolveSource.reBindDataItemReferences(bDIRefsFromFilter, newQuery.getV5Selection(), copyQueryName);

        // 2. selection items in the original query
        IXQEQueryNode[] bDIRefsFromSelection = origSelection.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false);
        ResolveSource.reBindDataItemReferences(bDIRefsFromSelection, newQuery.getV5Selection(), copyQueryName);
    }
    /**
     * Based on the cardinality, let's determine the joinType
     * @param joinOperands
     */
    private void setJoinType(IXQEQueryNode[] joinOperands)
    {
        String leftCard = (String)joinOperands[0].getPropertyValue("cardinality");
        String rightCard = (String)joinOperands[1].getPropertyValue("cardinality");
        
        SQLJoin.SubType joinType = determineJoinTypeBasedOnCardinality(leftCard, rightCard);
        
        //Swap the joinOperands when the left cardinality starts with 0.
        V5JoinOperation joinOperation = (V5JoinOperation)joinOperands[0].getParent();
        // When the left side is optional, the right operand is moved to position 0. The
        // joinOperands array keeps its old order, so the later loop still handles the original
        // left operand first.
        if(leftCard != null && leftCard.startsWith(ZERO_STRING))
        {
            joinOperation.detachChild(joinOperands[1]);
            joinOperation.addChild(joinOperands[1], 0);        	
        }
        
        //This updates the joinType
        joinOperation.setJoinType(joinType); 

    }
    
    /**
     * 
     * @param leftCard
     * @param rightCard
     * @return joinType (JoinType will be right outer if LHS cardinality starts with 0. It will not be set to right outer.   
     * However, the LHS and RHS will be swapped around and the join type will be set to left_outer)  
     */
    private SQLJoin.SubType determineJoinTypeBasedOnCardinality(String leftCard, String rightCard)
    {
        // A cardinality that starts with "0" means that side is optional. Both optional gives a
        // full outer join. One optional side gives a left outer join after the operands are
        // swapped. A missing cardinality counts as required; for example, null with "1..n" gives
        // an inner join.
        if(leftCard != null && leftCard.startsWith(ZERO_STRING) && rightCard != null && rightCard.startsWith(ZERO_STRING))
        {
            return SQLJoin.SubType.FULL_OUTER;
        }
        else if(leftCard != null && !leftCard.startsWith(ZERO_STRING) && rightCard != null && !rightCard.startsWith(ZERO_STRING))
        {
            return SQLJoin.SubType.INNER;
        }
        else if(leftCard == null && (rightCard == null || rightCard.startsWith(ZERO_STRING) == false))
        {
            return SQLJoin.SubType.INNER;
        }
        else if(rightCard == null && (leftCard.startsWith(ZERO_STRING) == false))
        {
            return SQLJoin.SubType.INNER;
        }
        else
        {
            return SQLJoin.SubType.LEFT_OUTER;    
        }
    }
    
    /**
     * For a given join operand it generates the V5QuerySet containing a copy of the join query and a QRD that references it.
     * 
     * @param nodeFactory
     * @param querySet
     * @param joinOperand
     */
    private V5QuerySet generateQRDForJoinQuery(IXQENodeFactory nodeFactory, V5QuerySet querySet, IXQEQueryNode joinOperand)
    {
        // retrieve the join query
        String joinQueryName = (String)joinOperand.getPropertyValue("queryRef");
        V5Query joinQuery = querySet.getV5QueryExternal(joinQueryName);
        
        // get the join query selection.  We will use the grain for the group body.
        V5Selection joinSelection = joinQuery.getV5Selection();
        
        V5GroupBody groupBody = (V5GroupBody)nodeFactory.createNode(V5NodeTypeEnum.GROUPBODY);
        for(int k=0; k < joinSelection.getNumberChildren(); k++)
        {
            V5DataItem joinSelectionDI = (V5DataItem)joinSelection.getChild(k);
            //Only include original data items.  Duplicates are not required and can cause problems with grouping
            //in multiple ResultDefinitions when arithmetic expressions are in the selection ( GroupBy[0].0,1 )
            if(joinSelectionDI.isOriginal())
            {
                V5DataItemRef dataItemRef = (V5DataItemRef)nodeFactory.createNode(V5NodeTypeEnum.DATAITEMREF);
                dataItemRef.setPropertyValue("refDataItem", joinSelectionDI.getNameProperty());
                groupBody.addChild(dataItemRef);
            }
        }
        
        // Create the QRD that references the query
        V5QuerySet newQuerySet = (V5QuerySet)nodeFactory.createNode(V5NodeTypeEnum.QUERYSET);
        V5QueryResultDefinition qrd = (V5QueryResultDefinition)nodeFactory.createNode(V5NodeTypeEnum.QUERYRESULTDEFINITION);
        
        qrd.setRefQueryProperty(joinQueryName);

        V5Edge edge = (V5Edge)nodeFactory.createNode(V5NodeTypeEnum.EDGE);
        V5EdgeGroup edgeGroup = (V5EdgeGroup)nodeFactory.createNode(V5NodeTypeEnum.EDGEGROUP);
        V5ValueSet valueSet = (V5ValueSet)nodeFactory.createNode(V5NodeTypeEnum.VALUESET);
        valueSet.addChild(groupBody);
        edgeGroup.addChild(valueSet);

        edge.addChild(edgeGroup);
        qrd.addChild(edge);

        // The QRD refers to the join query by its original name, so the deep copy keeps that name
        // inside the new query set.
        newQuerySet.addChild(nodeFactory.deepCopyNode(joinQuery));
        newQuerySet.addChild(qrd);

        return newQuerySet;
    }

    /**
     * Verify the joinOperation has two join operands and the join query is
     * one of the pending query of rootQRD 
     */
    @Override
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        IXQEQueryNode[] joinOperands = node.getChildrenOfType(V5NodeTypeEnum.JOIN_OPERAND);

        if(joinOperands.length != 2)
        {
            traceQueryCondition(false, "The joinOperands in joinOperation must be 2.", trace);
            return false;
        }
        
        // Decomposition waits until the join lies under a query that the root result definition
        // refers to; until then the condition fails and a later iteration retries.
        if (DecomposeQueryOperation.nodeIsUnderQueryReferencedByRootQRD(node) == false)
        {
            traceQueryCondition(false, "The join operation is not yet under the rootQRD.", trace);
            return false;
        }
        traceQueryCondition(true, "The V5 Join Operation will be decomposed.", trace);
        return true;
    }
}
