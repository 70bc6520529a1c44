package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.decomposition.NormalizeV5ValueExpression;
import com.norbevia.xqe.transformation.v5.ExpandDataItemReferences;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.List;

// We want to introduce references to existing RQPDataItems.
// Calculation expressions found in the query that match the expression of
// an expanded calculation are replaced by a reference to that calculation.

public class ReplaceCalcsWithReferences
extends RQPTransformation
{
	
	/**
	 * A candidate calculation referenced at least this many times makes the query eligible.
	 */
	public static final int NUM_TIMES_REFERENCED_LIMIT = 3;
	/**
	 * A chain of at least this many nested calculation references also makes the query eligible.
	 */
	private static final int NESTED_LIMIT = 2;
	private static final String PROP_IS_DETAIL = "isDetail";
	
	int[] mAggregateCategories= new int [] 
                             {
			                   V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_FUNCTION, 
			                   SQLNodeTypeEnum.SQLAGGREGATE
	};

	public ReplaceCalcsWithReferences()
	{
		mName = "ReplaceCalcsWithReferences";
		mPassNumbers = new int[] { 63 };
        mTypes = new int[] { RQPNodeTypeEnum.RQPQUERY, 
        		RQPNodeTypeEnum.RQPSUMMARYQUERY, RQPNodeTypeEnum.RQPFOOTERQUERY,
        		RQPNodeTypeEnum.RQPTABULARQUERY };
        mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;

	}

	/**
	 * Applies only when a subquery will be generated for calculations, the query is not a
	 * relational subquery, it has candidate calculations and expressions, and either the
	 * reference-count or the nesting limit is reached.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{

		// Check that the subquery will be created prior to checking
		// the conditions of the calculations.
		if (!ExpandDataItemReferences.generateSubqueryForCalc(node, environment))
		{
			return false;
		}

		RQPQuery rqpQuery = ((RQPQuery)node).getParentRQPQuery();
		V5Query v5Query = rqpQuery.getRefV5Query();
		if (null == v5Query) return false;

		// Relational subqueries are skipped.
		if (v5Query.isRelationalSubquery()) return false;

		// V5Query caches the V5DataItemReferences that may be combined.
		// Get this list now.  If empty or null, return.
        List<IXQEQueryNode> expandedRefs = getCandidateCalculations( v5Query );
        if (null == expandedRefs || expandedRefs.isEmpty() ) return false;

		// Get the calculation expressions below this node.
		List <IXQEQueryNode> expressions = getCalcExpressions(node);

        if ( null == expressions || expressions.isEmpty() ) return false;


		if (numTimesReferencedLimitReached( expandedRefs )) return true;
		if (numNestedReferencesLimitReached( expandedRefs )) return true;

		return false;
	}
	
	// Collects the expanded calculations of the query, leaving out the ones
	// with an aggregate property of "none" that contain an aggregate.
	private List<IXQEQueryNode> getCandidateCalculations( V5Query v5Query )
	{
		// Never returns null; an empty list means there are no candidates.
		List <IXQEQueryNode> candidateCalcs = new ArrayList<IXQEQueryNode>();
		List <IXQEQueryNode> expandedCalcs = v5Query.getExpandedCalculations();
		if (null == expandedCalcs) return candidateCalcs;
		
		for ( IXQEQueryNode node : expandedCalcs )
		{
		     V5BoundDataItemReference ref = (V5BoundDataItemReference)node; 
		     V5DataItem refDataItem = ref.getRefDataItem();
        	 if (null != refDataItem )
        	 {
            	 String aggregateProperty = refDataItem.getAggregateProperty();
        		 
            	 // When calculations reference other calclations and have an aggregate
        		 // property of "none", then treat them as detail expressions as their
        		 // result is basically the same thing.
        		 // If the node or any of its children are a V5AggregateFunction then
        		 // do not continue processing this item.
        		 if ("none".equals(aggregateProperty) && 
        				 RQPUtilities.hasAggregateInExpression(refDataItem) )
        		 {
        			 continue;
        		 }
        	 }
			 candidateCalcs.add(node);
		}
		
		
		return candidateCalcs;
	
	}
	private boolean numNestedReferencesLimitReached(List <IXQEQueryNode> expandedRefs)
	{
		// Determine if any of the calculations nests references to other
		// calculations at least NESTED_LIMIT levels deep.
		
		for ( IXQEQueryNode node : expandedRefs )
		{
		     V5BoundDataItemReference ref = (V5BoundDataItemReference)node; 
		     // query reference items are not counted
		     if (ref.isQueryRefItem()) continue;
		     
			 
		     // The count starts at 0, so a calculation that references one candidate calculation
		     // gives 1 and a chain of two gives 2, reaching NESTED_LIMIT.
		     int refCount = getNestedRefCount( expandedRefs, ref, 0 );
			 if (refCount >= NESTED_LIMIT)
			 {
				 return true;
			 }
		}
		
		return false;
	}
	
	/**
	 * Returns the deepest nesting level reached through candidate calculations, starting from
	 * nestedRefCount; query reference items and references not in the list end a branch.
	 */
	private int getNestedRefCount (List <IXQEQueryNode> expandedRefs, V5BoundDataItemReference node, int nestedRefCount)
	{
	     
		IXQEQueryNode refExpr = node.getRefDataItemExpression();
		if ( null == refExpr ) return nestedRefCount;

		int maxRefCount = nestedRefCount;
		
		// look for calculated dataitems in the datasubject/datasource
		IXQEQueryNode[] refs = refExpr.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false /*includeMe */);

		for ( IXQEQueryNode ref : refs )
		{
			 V5BoundDataItemReference nestedRef = findInList(expandedRefs, (V5BoundDataItemReference)ref );
			 if ((null == nestedRef) || (nestedRef.isQueryRefItem())) continue;
			 
			 
			 // Recursion has no cycle guard, so calculations that refer to each other would
			 // recurse without end.
			 int thisRefCount = getNestedRefCount( expandedRefs, nestedRef, nestedRefCount+1 );
			 if (thisRefCount > maxRefCount) maxRefCount = thisRefCount;
		}
		
		return maxRefCount;
	}
	
	private V5BoundDataItemReference findInList( List <IXQEQueryNode> listToSearch, V5BoundDataItemReference node )
	{
		for ( IXQEQueryNode ref : listToSearch )
		{
			if (node.isSameExpression( ref, false )) return (V5BoundDataItemReference)ref;
		}
		return (null);
	}
	
	private boolean numTimesReferencedLimitReached(List <IXQEQueryNode> expandedRefs)
	{
		for ( IXQEQueryNode node : expandedRefs )
		{
		     V5BoundDataItemReference ref = (V5BoundDataItemReference)node; 
		     
			 if (ref.getNumTimesReferenced() >= NUM_TIMES_REFERENCED_LIMIT)
			 {
				 return true;
			 }
		}
		return false;
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		// Look for each opportunity to replace the calculation expressions
		// with a reference to the matching calculation.
		
		RQPQuery rqpQuery = ((RQPQuery)node).getParentRQPQuery();
		V5Query v5Query = rqpQuery.getRefV5Query();
		
		List<IXQEQueryNode> expandedRefs = getCandidateCalculations( v5Query );
		
		// Get V5ValueExpressions in V5CalculationDataItems references and normalize
		normalizeV5ValueExpressions( expandedRefs, environment );
		
		// Repeats until a full pass replaces nothing, because a replacement can expose matches for
		// other calculations.
		boolean expanded = true;
		
		List <IXQEQueryNode> expressions = getCalcExpressions(node);
		boolean isDetail = false;
		// First, start with the expressions of the calculations themselves.
		while (expanded)
		{
			expanded = false;
			for ( IXQEQueryNode ref : expandedRefs )
			{
				 
				 IXQEQueryNode refExpr = ((V5BoundDataItemReference)ref ).getRefDataItemExpression();
				 if (null == refExpr) continue;
				 // A calculation without an aggregate is treated as detail, which allows matches
				 // inside aggregates.
				 isDetail = !RQPUtilities.hasAggregateInExpression(refExpr);
				 
				 boolean refReplaced = replaceMatchingExprWithReference( environment, rqpQuery,
						 		expressions, ref, refExpr, isDetail);
				 if (refReplaced) expanded = true;
				 
			}
		}

		// Then consider the expressions of the referenced RQPDataItems
		// for the references that were not replaced as detail.
		expanded = true;
		int[] forClause = new int[] { V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE, SQLNodeTypeEnum.SQLPARTITION };
		
		while (expanded)
		{
			expanded = false;
			for ( IXQEQueryNode ref : expandedRefs )
			{
				// References already replaced as detail are skipped in this second phase.
				Boolean detail = ref.getBooleanPropertyValue( PROP_IS_DETAIL );
				
				// if detail, it has already been processed.
				if (detail != null && detail.booleanValue() == true) continue;

				IXQEQueryNode refExpr = getReferencedRQPDataItemExpression( (RQPQuery)node, ref );
				if (null == refExpr) continue;
				
				// if there is something in the for clause of an expression,
				// then this calculation cannot be used since it different datasource
				// characteristics.
				if (refExpr.getDescendantsOfTypes( forClause, false ).length != 0) continue;

							 
				// Matches against the RQPDataItem's expression are always non-detail, so
				// expressions inside aggregates are not touched.
				boolean refReplaced = replaceMatchingExprWithReference( environment, rqpQuery,
						expressions, ref, refExpr, false);
				 
				if (refReplaced) expanded = true;
				 
			}
		}		
		
		// Remove before going further:
		v5Query.removeProperty( "DUMPROPERTY" );
	}
	
	private List <IXQEQueryNode> getCalcExpressions(IXQEQueryNode node )
	{
		// Collects descendant calculation expressions, excluding those under category 801022.
		List<IXQEQueryNode> allCalculations = node.getDescendantsOfCategory( V5ExpNodeTypeEnum.V5_ABSTRACT_CALCULATION,
																			 false,
																			 RQPNodeTypeEnum.RQPSUBQUERYLIST );
		return allCalculations;
	}
	
	private IXQEQueryNode getReferencedRQPDataItemExpression(RQPQuery rqpQuery, IXQEQueryNode ref)
	{
		RQPDataItem di = getReferencedRQPDataItem( rqpQuery, ref );
		if (di != null) return di.getExpression();
		return null;
	}
	
	private RQPDataItem getReferencedRQPDataItem(RQPQuery rqpQuery, IXQEQueryNode ref)
	{
		String name = getDataItemReferenceName( ref );
		RQPDataItem di = rqpQuery.getRQPDataItemByName(name);
		return di;
	}
	
	private String getDataItemReferenceName(IXQEQueryNode boundRef)
	{
		String[] nameParts = ((V5BoundDataItemReference)boundRef).getNameParts();
		// The name we need is the last item in the array.
		String name = nameParts[nameParts.length - 1];
		return name;
	}

	// Replaces each expression matching refExpr with a copy of the reference.
	// Unless the reference is a detail expression, expressions inside of an
	// aggregate are left alone.
	private boolean replaceMatchingExprWithReference(PlanningEnvironment environment, RQPQuery rqpQuery,
			List<IXQEQueryNode> expressions, IXQEQueryNode ref, IXQEQueryNode refExpr, boolean isDetail)
	{
		boolean refReplaced = false;
		for (int i=0; i< expressions.size(); i++)
		{
			IXQEQueryNode expr = expressions.get(i);
			//isDetail - means that it will generate a detail group.
			//else make sure that it is not inside of an aggregate.
			if (!isDetail && 
					expr.getAncestorOfCategories( mAggregateCategories ) != null ) continue;
			
			// Skip expressions directly below the excluded parent type.
			if (expr.getParent().getNodeType() == RQPNodeTypeEnum.RQPDATAITEM) continue;

			// Matching expressions of type 801009 are never replaced.
			if (refExpr.isSameExpression(expr, false) && refExpr.getType() != RQPNodeTypeEnum.RQPDATAITEMREF )
			{
				refReplaced = true;

				IXQEQueryNode refCopy = environment.getNodeFactory().deepCopyNode(ref);
				// The list entry is updated too, so later passes compare against the reference
				// copy instead of the detached expression.
				expressions.set( i, refCopy );

				expr.exchange( refCopy );
				refCopy.setPropertyValue( PROP_IS_DETAIL, isDetail );
				// Marking the original reference lets the second phase of apply skip it once it
				// has been replaced as detail.
				ref.setPropertyValue( PROP_IS_DETAIL, isDetail );
				
				// Mark the referenced RQPDataItem so that it is not removed.
				RQPDataItem refDI = getReferencedRQPDataItem( rqpQuery, ref );
				if (null != refDI) refDI.setDoNotRemove();
			}
		}
		return refReplaced;		
	}
	
	// NormalizeV5ValueExpression transformation only operates on a single node at
	// any point in time.  We need to look for all the instances here.
	private void normalizeV5ValueExpressions( List<IXQEQueryNode> expandedRefs
												, PlanningEnvironment environment)
	{
		// The empty type array is passed because the transformation is driven by hand here rather
		// than by the engine.
		NormalizeV5ValueExpression tr = new NormalizeV5ValueExpression(new int[0]);
		// Look for any V5ValueExpressions found in the definitions of
		// calculations.
		for ( IXQEQueryNode ref : expandedRefs )
		{
			 IXQEQueryNode refExpr = ((V5BoundDataItemReference)ref ).getRefDataItemExpression();
			 if (null == refExpr) continue;
		     
			 // The true argument includes the expression itself, so a top-level value expression
			 // is also normalized.
			 for ( IXQEQueryNode valueExpr : refExpr.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP, true))
			 {
				 if (tr.passesNodeCondition( valueExpr, environment ))
				 {
					 tr.apply( valueExpr, environment );
				 }
				 
			 }
		}
	}
}
