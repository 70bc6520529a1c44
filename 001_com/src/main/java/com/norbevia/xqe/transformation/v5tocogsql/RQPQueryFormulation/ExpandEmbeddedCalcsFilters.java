package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RMEmbeddedFilter;
import com.norbevia.xqe.ast.rqp.RMModelQueryAsView;
import com.norbevia.xqe.ast.rqp.RMQuery;
import com.norbevia.xqe.ast.rqp.RMQueryItem;
import com.norbevia.xqe.ast.rqp.RMQueryList;
import com.norbevia.xqe.ast.rqp.RMSqlCalcFilter;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.util.LoopDetectionChain;

import java.util.List;

/**
 * Expands the embedded calculations and filters of model query items.
 */
public class ExpandEmbeddedCalcsFilters extends RQPTransformation
{

	public ExpandEmbeddedCalcsFilters()
	{
		mName = "Expand the embedded calculations or filters";
		mPassNumbers = new int[] { 4 };
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER };
	}

	//
	// If the unwound expression lies in an embedded filter and references query subjects
	// other than the one started with, the referenced items are counted in their RMQueries.
	// This is done here, exactly at the time when we unwind nested calculations.
	//
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		LoopDetectionChain ldc = new LoopDetectionChain();
		IXQEQueryNode parentNode = node.getParent();
        int position = parentNode.getPositionOfChild(node);
        // Saving the original query subject before we replace the node with unwound expression graph.
        IQuerySubject originalQS = ((V5BoundModelIdentifier)node).getQuerySubject();
        // Position and query subject are captured before expansion because the node is exchanged
        // in place; afterwards the unwound expression is found at the same child position of the
        // old parent.
        applyImplementation(node, environment, ldc);
        
        // Get the root of the unwound graph.
        IXQEQueryNode unwoundExpr = parentNode.getChild(position);
        // Items from other query subjects are counted only when the unwound expression lies inside
        // an embedded filter, and only if the original identifier had a query subject.
        if (originalQS!=null && unwoundExpr.getAncestorOfType(RQPNodeTypeEnum.RMEMBEDDEDFILTER)!=null)
        	addFilterItemsInProjectionsOfUnderlyingQS(unwoundExpr, originalQS.getName());
	}

	/**
	 * Replaces the identifier with a deep copy of its query item's expression, then recursively
	 * expands nested identifiers; the chain detects cycles of model expressions referring back to
	 * themselves.
	 */
	public void applyImplementation(IXQEQueryNode node, PlanningEnvironment environment, LoopDetectionChain ldc)
	{
		V5BoundModelIdentifier v5Identifier = (V5BoundModelIdentifier) node;

		// A push that fails means this identifier is already being expanded higher up the
		// recursion, so expanding again would never terminate.
		if (!ldc.push(v5Identifier.getIdentifier()))
		{
			throw new XQERuntimeException(XQEMessageKeys.PLN_LoopInExpression, "Model Expression", ldc.serialize());
		}

		RMQueryItem queryItem = getRMQueryItem(v5Identifier);
		// A reference into the same query subject whose item is already counted becomes a data
		// item reference instead of an expanded copy, unless self-reference expansion is
		// requested.
		if (referencesSameQuerySubject(v5Identifier) && !shouldSelfRefCalcsBeExpanded(v5Identifier) && queryItem != null && queryItem.getCount() > 0)
		{
			// we don't need to expand self-reference calculations by default
			// So just replace the node with a reference to the query item.
			V5BoundDataItemReference selfRef = (V5BoundDataItemReference) environment.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE);
			selfRef.setPropertyValue("nameParts", v5Identifier.getNameParts());
			selfRef.setPropertyValue("rmRefCalc", queryItem);
			node.exchange(selfRef);
			// Done with the calc node. Nothing more should be done here.
			ldc.pop();
			return;
		}

		// A deep copy is required so the query item's own expression stays intact for other
		// references.
		IXQEQueryNode replacementNode = environment.getNodeFactory().deepCopyNode(queryItem.getChildren()[0]);

		node.exchange(replacementNode);

		// The descendant list is taken once after the exchange, so nodes replaced during the
		// recursion are not revisited.
		IXQEQueryNode[] allV5BoundNodes = replacementNode.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
		for (IXQEQueryNode v5Node : allV5BoundNodes)
		{
			if (passesNodeCondition(v5Node, environment))
			{
				IXQEQueryNode rmQuery = getRMQuery((V5BoundModelIdentifier) v5Node);
				if (isReferenceOther((V5BoundModelIdentifier) v5Node) || 
						(rmQuery.getType() != RQPNodeTypeEnum.RMSQLCALCFILTER || rmQuery.getPropertyValue("hasDeterminant") != null))
				{
					IXQEQueryNode filter = v5Node.getAncestorOfType(RQPNodeTypeEnum.RMEMBEDDEDFILTER);
					// Inside an embedded filter, expansion stops at the first identifier that
					// leads to another query or to a non-801027 query or one with a determinant;
					// the remaining identifiers in the list are left unexpanded.
					if (filter != null)
						break;
				}

				// make a recursive call here
				applyImplementation(v5Node, environment, ldc);
			}
		}

		ldc.pop();
	}

	/**
	 * Returns true when there is no enclosing query, when the identifier lies outside both a query
	 * item and an embedded filter, or when the flag is absent.
	 */
	private boolean shouldSelfRefCalcsBeExpanded(V5BoundModelIdentifier v5Identifier)
	{
		RMQuery rmQueryAncestorOfV5Identifier = getRMQueryOfV5IdentifierAncestor(v5Identifier);
		if (rmQueryAncestorOfV5Identifier == null)
		{
			return true;
		}
		
		 // Self-ref calcs are expanded unless they are inside a query item or an embedded filter.
		if (v5Identifier.getAncestorOfType(RQPNodeTypeEnum.RMQUERYITEM) == null && v5Identifier.getAncestorOfType(RQPNodeTypeEnum.RMEMBEDDEDFILTER) == null) {
			 return true;
		 }

		Boolean b = rmQueryAncestorOfV5Identifier.getBooleanPropertyValue("expandSefRefCalcs");
		// return true by default if the property is not set.
		if (b == null)
		{
			return true;
		}
		return b;

	}

	protected boolean referencesSameQuerySubject(V5BoundModelIdentifier v5Identifier)
	{
		RMQuery rmQueryAncestorOfV5Identifier = getRMQueryOfV5IdentifierAncestor(v5Identifier);
		RMQuery rmQuery = getRMQuery(v5Identifier);

		// Identity comparison: two null results also count as the same query subject.
		return rmQueryAncestorOfV5Identifier == rmQuery;
	}

	protected RMQueryItem getRMQueryItem(V5BoundModelIdentifier v5Identifier)
	{
		RMQuery rmQuery = getRMQuery(v5Identifier);
		if (rmQuery == null)
		{
			return null;
		}

		RMQueryItem rmQueryItem = rmQuery.getRMQueryItem(v5Identifier);
		return rmQueryItem;
	}
	
	
	/**
	 * Returns null when the identifier has no enclosing RQP query or the query list holds no query
	 * for it.
	 */
	protected RMQuery getRMQuery(V5BoundModelIdentifier v5Identifier)
	{
		// if the rqp query is in the local ancestors, then the queryitem is in that context.
		RQPQuery rqpQuery = (RQPQuery) v5Identifier.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
		
		if (rqpQuery == null)
		{
			return null;
		}
		else
		{
			RMQueryList rmQueryList = RQPUtilities.getRMQueryList(v5Identifier);
			RMQuery rmQuery = rmQueryList.getRMQuery(v5Identifier);
			if (rmQuery == null)
			{
				return null;
			}
			else
			{
				return rmQuery;
			}
		}
		
	}

	protected RMQuery getRMQueryOfV5IdentifierAncestor(V5BoundModelIdentifier v5Identifier)
	{

		int[] types = { RQPNodeTypeEnum.RMSQLCALCFILTER, RQPNodeTypeEnum.RMMODELQUERYASVIEW, RQPNodeTypeEnum.RMSQLASVIEW, RQPNodeTypeEnum.RMQUERYOPERATION };

		RMQuery rmQuery = (RMQuery) v5Identifier.getAncestorOfTypes(types);
		if (rmQuery == null)
		{
			return null;
		}

		return rmQuery;

	}

	protected boolean isQueryItemHasExpression(V5BoundModelIdentifier v5Identifier)
	{
		IMetadata metadata = v5Identifier.getMetadata();
		if (metadata instanceof IQueryItem)
		{
			IQueryItem qi = (IQueryItem) metadata;
			if (qi.getExpression() != null)
				return true;
			else
				return false;
		}
		return false;
	}

	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{

		if (super.passesNodeCondition(node, environment) == false)
		{
			return false;
		}

		XQETrace xqeTrace = environment.getTrace();
		V5BoundModelIdentifier v5Identifier = (V5BoundModelIdentifier) node;

		// There is no expression to expand
		if (!isQueryItemHasExpression(v5Identifier))
		{
			traceNodeCondition(false, "There is no expression to expand in embedded calculations or filters.", xqeTrace);
			return false;
		}

		// get the RMQuery ancestor of the node.
		IXQEQueryNode rmQueryOfV5IdentifierAncestor = getRMQueryOfV5IdentifierAncestor(v5Identifier);

		IXQEQueryNode rmQuery = getRMQuery(v5Identifier);

		// The node is not in the context of an RMQuery.
		if (rmQueryOfV5IdentifierAncestor == null || rmQuery == null)
		{
			traceNodeCondition(false, "The node is not in the context of an RMQuery", xqeTrace);
			return false;
		}
		
		/* stop the unwinding in the self-ref filter */
		IQuerySubject qs = (IQuerySubject)rmQueryOfV5IdentifierAncestor.getPropertyValue("sqsOwner");
		if (qs!=null) {
			RMEmbeddedFilter embeddedFilter = (RMEmbeddedFilter)v5Identifier.getAncestorOfType(RQPNodeTypeEnum.RMEMBEDDEDFILTER);
			if (embeddedFilter!=null && embeddedFilter.getPropertyValue("SQSFilterPAA")!=null && rmQueryOfV5IdentifierAncestor == rmQuery)
				return false;
		}

		// The node is not in the context of the same RMQuery
		if (rmQueryOfV5IdentifierAncestor.getType() != RQPNodeTypeEnum.RMSQLCALCFILTER && rmQueryOfV5IdentifierAncestor != rmQuery)
		{
			if(null == v5Identifier.getAncestorOfType(RQPNodeTypeEnum.RMEMBEDDEDFILTER)){
				traceNodeCondition(false, "The node references other RMQuery, so do not expand it.", xqeTrace);
				return false;
			}
			RMQueryItem rmQueryItem = ((RMQuery)rmQuery).getRMQueryItem(v5Identifier);
			// Across queries inside an embedded filter, an item already counted in its query is
			// not expanded again.
			if(rmQueryItem.getCount() > 0)
				return false;
		}

		return true;
	}

    /**
     * True when the identifier's item expression refers to any identifier resolving to a different
     * query.
     */
    private boolean isReferenceOther(V5BoundModelIdentifier v5Id)
    {
		RMQuery rmQuery = getRMQuery(v5Id);
		RMQueryItem rmQueryItem = rmQuery.getRMQueryItem(v5Id);
		
        IXQEQueryNode expr = rmQueryItem.getChild(0);
        IXQEQueryNode[] allV5BoundNodes = expr.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
        for (IXQEQueryNode v5Node : allV5BoundNodes)
        {
        	if (rmQuery != getRMQuery((V5BoundModelIdentifier)v5Node))
        		return true;
        }
        return false;
    }
    
    /*
     * Counts all QS items of the expression located in the node subtree in their
     * RMQueries if they come from a QS other than the original one.
     */
    protected void addFilterItemsInProjectionsOfUnderlyingQS(IXQEQueryNode unwoundExpr, String originalQSName)
    {
    	List<IXQEQueryNode> v5BoundIds = unwoundExpr.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);

		RMQueryList rmQueryList = (RMQueryList)unwoundExpr.getAncestorOfType(RQPNodeTypeEnum.RMQUERYLIST);
		if (rmQueryList==null) return;
		
		for(IXQEQueryNode node : v5BoundIds) 
		{
			V5BoundModelIdentifier v5BoundId = (V5BoundModelIdentifier)node;
			IQuerySubject qs = v5BoundId.getQuerySubject();
			// Comparison is by name, so a different query subject with the same name is treated as
			// the original and not counted.
			if (!qs.getName().equals(originalQSName)) {
				RMQuery referencedRmQuery = rmQueryList.getRMQuery(qs);
				addItemInRMQuery(v5BoundId, referencedRmQuery);
			}
		}
    }
	
	protected void addItemInRMQuery(V5BoundModelIdentifier v5BoundId, RMQuery referencedRmQuery)
	{
		// Only model-query views and SQL calc filters keep counts; other query kinds are ignored.
		if (referencedRmQuery instanceof RMModelQueryAsView || referencedRmQuery instanceof RMSqlCalcFilter)
		{
			RMQueryItem rmItem = referencedRmQuery.getRMQueryItem(v5BoundId);
		    rmItem.incrementCount();
		}	
	}
}
