package com.norbevia.xqe.transformation.olap.summaryfilter;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.olap.AbstractMDXBooleanExpression;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.CogMDXSummaryFilter;
import com.norbevia.xqe.ast.olap.MDXComparisonOperator;
import com.norbevia.xqe.ast.olap.MDXCount;
import com.norbevia.xqe.ast.olap.MDXCrossjoin;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXFilter;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeApplySummaryFilterToSet;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

/**
 * This transformation is responsible for handling the
 * distribution of SummaryFilter anywhere a detail (i.e. context
 * dependent aggregation) needs to be replaced, in the case
 * where the SummaryFilter has multiple scopes.
 * The detail expressions in the SummaryFilter need to
 * be replaced based on the aggregation type(s).
 * This transformation is designed to be applied to an instance of the
 * placeholder node, TNodeApplySummaryFilterToSet.
 */
public final class ApplySummaryFilterMultipleScopesToSet extends Transformation
{	
    /**
     * Constructs a new ApplySummaryFilterMultipleScopesToSet transformation and
     * initializes its mName, mPassNumbers, mTypes variables.
     */
	public ApplySummaryFilterMultipleScopesToSet()
	{
		// The transformation runs in pass 17 and only on TNODE_APPLY_SUMMARY_FILTER_TO_SET nodes.
		mName = "Apply Summary Filter With Multiple Scopes To Detail Set." ;
		mPassNumbers = new int [] { 17 } ;
		mTypes = new int [] { OLAPNodeTypeEnum.TNODE_APPLY_SUMMARY_FILTER_TO_SET };
	}
	
	/**
	 * Apply the ApplySummaryFilterMultipleScopesToSet transformation to the input node.
	 * 
	 * @param input  The IXQEQueryNode input node.
	 * @param planningEnv  The PlanningEnvironment object.
	 */
	@Override
	public void apply(IXQEQueryNode      input,
					  PlanningEnvironment planningEnv)
	{
		// Prepare the PlanningEnvironment services.
		XQENodeFactory    iNodeFactory = planningEnv.getNodeFactory() ;
		
		// Retrieve the parent MDXQuery node for the input TNodeApplySummaryFilterToSet node.
		MDXQuery   mdxQueryNode = (MDXQuery)(input.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY)) ;
		
		TNodeApplySummaryFilterToSet   tNodeApplySummaryFilterToSet = (TNodeApplySummaryFilterToSet)(input) ;
		
		// Child 0 of the placeholder must be an AbstractMDXSet, or the cast fails.
		MDXLevelInfo    applySFLevelInfo  = ((AbstractMDXSet)(tNodeApplySummaryFilterToSet.getChild(0))).getLevelInfo() ;
		// Only the first projected hierarchy of the target set is used.
		IHierarchy      applySFHier  = applySFLevelInfo.getHierarchyInfo().getProjectedHierarchy(0) ;

		// Retrieve the SummaryFilter to apply and its scoped data item names.
		Integer     summaryFilterId = tNodeApplySummaryFilterToSet.getSummaryFilterId() ;
		// The summary filter is looked up by ID and must be a CogMDXSummaryFilter.
		CogMDXSummaryFilter   cogMDXSummaryFilter = (CogMDXSummaryFilter)(iNodeFactory.getNodeIndex().getNodeByID(summaryFilterId)) ;
		List<String>  scopedDataItemNames = cogMDXSummaryFilter.getScopedDataItemNames() ;
		// The condition is deep copied so that it can be moved under the filter and adjusted while
		// the summary filter keeps its own child.
		AbstractMDXBooleanExpression    sfCondition = (AbstractMDXBooleanExpression)(iNodeFactory.deepCopyNode(cogMDXSummaryFilter.getChild(0))) ;

		// Check if the query came from an upgraded VDF.
		boolean detailScope = false ;
		// The test is a reference comparison with Boolean.TRUE, so a missing (null) property
		// leaves detailScope false.
		if (cogMDXSummaryFilter.getBooleanPropertyValue("fromUpgradedVDF") == Boolean.TRUE)
		{
			detailScope = true ;
		}

		
		// Filter the target set and build the aggregation set for the opposite edges.
		
		AbstractMDXSet  newAggrOppEdgeSetsTNode = null ;
		AbstractMDXSet  tAbstractMDXSetForAggrCtxtTNode = null ; 
		boolean  propagateDetailSets = false ;

		newAggrOppEdgeSetsTNode = applyCase1Transformation(planningEnv,
				                                           tNodeApplySummaryFilterToSet,
				                                           scopedDataItemNames,
				                                           sfCondition, 
				                                           detailScope) ;
		
		// Join the nested set when the target node has one.
		if (tNodeApplySummaryFilterToSet.hasNestedSet())
		{
			newAggrOppEdgeSetsTNode = applyCase2Transformation(planningEnv,
					                                           tNodeApplySummaryFilterToSet,
					                                           newAggrOppEdgeSetsTNode) ;
		}
		
		// propagateDetailSets is never set to true in this method, so the adjustment below always
		// receives false.
		tAbstractMDXSetForAggrCtxtTNode = newAggrOppEdgeSetsTNode ;
		
		// Perform the final adjustments to the SummaryFilter condition
		// and/or opposite details expression.
		if (tAbstractMDXSetForAggrCtxtTNode != null)
		{
			// Skipped when neither the opposite edges nor the nested set produced an aggregation
			// set.
			SFUtil.aggrCtxtDepValExprCondOperands(
					planningEnv,
					tAbstractMDXSetForAggrCtxtTNode,
					sfCondition,
					propagateDetailSets,
					null,
					tNodeApplySummaryFilterToSet) ;
		}
		
		// Scope the measures to the target levels when the nested set projects the target hierarchy.
		MDXLevelInfo    scopedLevelInfo = null ;
		// scopedLevelInfo stays null unless the nested set projects the same hierarchy as the
		// target set.
		if (  tNodeApplySummaryFilterToSet.hasNestedSet()
		   && tNodeApplySummaryFilterToSet.getNestedSet().getHierarchyInfo().projectsHierarchy(applySFHier)
		   )
		{
			scopedLevelInfo = new MDXLevelInfo() ;
			scopedLevelInfo.addProjectedLevels(applySFLevelInfo.getProjectedLevels(applySFHier)) ;
		}
		
	    // Flag each of the corresponding projected measures as being
	    // CogMDXDataItems with summary filters.
	    SFUtil.flagApplySummaryFilterToProjectedMeasures(iNodeFactory,
	                                                     mdxQueryNode,
	                                                     summaryFilterId,
	                                                     scopedLevelInfo,
	                                                     sfCondition) ;

	    // Delete the input node from the query tree because it has now been replaced.
	    input.detachChildrenExceptFirst();
	    // Only the first child is kept before extraction, and after applyCase1Transformation that
	    // child is the outer MDXFilter wrapping the target set.
	    input.extract(  ) ;
	   				 
	}

	/**
	 * Generate the Case 1 transformation for the current incarnation of the
	 * TNodeApplySummaryFilterToSet node.
	 * 
	 * @param planningEnv  The PlanningEnvironment object.
	 * @param tNodeApplySummaryFilterToSet  The TNodeApplySummaryFilterToSet node being transformed.
	 * @param scopedDataItemNames  The List of data item names that correspond to the scopes of the summary filter.
	 * @param sfCondition  The AbstractMDXBooleanExpression that represents the CogMDXSummaryFilter condition.
	 * @param detailScope  True if the SummaryFilter is scoped to detail sets (e.g. from upgraded VDF).
	 * @return  The AbstractMDXSet representing the set that can be aggregated by the TNodeAggrCtxtDependentSet.
	 */
	private AbstractMDXSet   applyCase1Transformation(PlanningEnvironment   planningEnv,
				                                      TNodeApplySummaryFilterToSet   tNodeApplySummaryFilterToSet,
				                                      List<String>   scopedDataItemNames,
				                                      AbstractMDXBooleanExpression   sfCondition,
				                                      boolean   detailScope)
	{
	    // Prepare the XQENodeFactory service.
	    XQENodeFactory nodeFactory = planningEnv.getNodeFactory(  ) ;
		    
	    // Wrap the target set in a filter on the count of matching opposite edge tuples.
	    MDXFilter   mdxFilterNode = (MDXFilter)(nodeFactory.createNode(OLAPNodeTypeEnum.MDX_FILTER)) ;
	    mdxFilterNode.setIsMeasureSummaryFilter( true ) ;
	    // insertParent runs before gtExpr is added, so the target set becomes child 0 of the
	    // filter and the comparison becomes child 1.
	    tNodeApplySummaryFilterToSet.getChild(0).insertParent(mdxFilterNode) ;
	    	
	    MDXCount   mdxCountNode = (MDXCount)(nodeFactory.createNode(OLAPNodeTypeEnum.MDX_COUNT)) ;
	    // The comparison takes the count of filtered opposite edge tuples as its left operand and
	    // the constant 0 as its right operand.
	    MDXComparisonOperator   gtExpr = MDXBuilder.buildMDXComparisonExpr(nodeFactory,
				                                                            3,
				                                                            mdxCountNode,
				                                                            MDXBuilder.buildMDXNumericConstant(nodeFactory, 0)) ;
	    mdxFilterNode.addChild(gtExpr) ;
	    // From here the variable names the inner filter under MDXCount, not the outer one. The
	    // outer filter keeps the target set as child 0 and the count comparison as child 1. The
	    // inner filter later receives the joined opposite edge sets and then the condition, in
	    // that order.
	    mdxFilterNode = (MDXFilter)(nodeFactory.createNode(OLAPNodeTypeEnum.MDX_FILTER)) ;
	    mdxCountNode.addChild(mdxFilterNode) ;
	    mdxFilterNode.setIsMeasureSummaryFilter( true ) ;
	    
	    // Copy each of the opposite edge sets and join the copies together.
    	AbstractMDXSet   aggrCtxtDepEdges = null ;
    	AbstractMDXSet[]  oppositeEdgeSets = tNodeApplySummaryFilterToSet.getOppositeEdgeSets(  ) ;
    	for ( int curEdgeSetIndex = 0 ; curEdgeSetIndex < oppositeEdgeSets.length ; curEdgeSetIndex++ )
    	{
    	    // Each opposite edge set is deep copied, so detaching groups and siblings below leaves
    	    // the originals untouched. buildOppEdgesAggrSet reads those originals afterwards and
    	    // still needs the second child of each scoped group.
    	    AbstractMDXSet   oppositeEdgeSet = (AbstractMDXSet)(nodeFactory.deepCopyNode(oppositeEdgeSets[curEdgeSetIndex])) ;
    	    
    	    // Reduce any projected CogMDXGroup nodes referring to scoped data items to their first child.
    	    IXQEQueryNode[] cogMdxGrpNodes = oppositeEdgeSet.getDescendantsOfType( OLAPNodeTypeEnum.COGMDX_GROUP, true ) ;
    	    for ( int curCogMdxGrpIndex = 0 ; curCogMdxGrpIndex < cogMdxGrpNodes.length ; curCogMdxGrpIndex++ )
    	    {
    	   		 CogMDXGroup   cogMdxGrpNode = (CogMDXGroup)(cogMdxGrpNodes[curCogMdxGrpIndex]) ;
    	   		 
    	   		 // Check if the current CogMDXGroup node should be handled by the TNodeAggrCtxtDependentSet node.
				if (oppositeEdgeSet.isProjectedDescendant(cogMdxGrpNode))
				{
				    Object  refDataItem = cogMdxGrpNode.getPropertyValue("refDataItem") ;
				    if (scopedDataItemNames.contains(refDataItem) == true)
				    {
					  cogMdxGrpNode.detachChildrenExceptFirst() ;
					  
					  // Without a detail scope, drop the non-compensation peers of this group and its enclosing groups.
					  if (!detailScope)
					  {
						  detachSiblingsAbove(cogMdxGrpNode) ;
						  // Without a detail scope, only the first projected scoped group in each
						  // copied edge set is reduced. Siblings detached above it may still
						  // appear later in the descendant array.
						  break ;
					  }
				    }
				}
    	    }
    	    
    	    // Join the current opposite edge set with the joined opposite edges set.
    	    if (aggrCtxtDepEdges == null)
    	    {
    	    	aggrCtxtDepEdges = oppositeEdgeSet ;
    	    }
    	    else
    	    {
    	    	// Joins nest to the left in edge order. For example, sets A, B and C give
    	    	// Crossjoin(Crossjoin(A, B), C).
    	    	MDXCrossjoin   crossjoinNode = (MDXCrossjoin)(nodeFactory.createNode( OLAPNodeTypeEnum.MDX_CROSSJOIN )) ;  	    			
    	    	crossjoinNode.addChild(aggrCtxtDepEdges) ;
    	    	aggrCtxtDepEdges = crossjoinNode ;  	    			
    	    	crossjoinNode.addChild(oppositeEdgeSet) ;
    	    }
    	}
    	
    	// Update the newly created set to project details only.
    	SFUtil.setProjectDetailsOnlyOnCogMDXGroups(aggrCtxtDepEdges);
    	
    	// Update the non-detail depth settings for the scoped groups of the cloned sets.
    	setProjectNonDetailsOnlyOnScopedCogMDXGroups(aggrCtxtDepEdges, scopedDataItemNames);
    	    	
    	// Construct and insert the TNodeAggrCtxtDependentSet node.
	mdxFilterNode.addChild(aggrCtxtDepEdges) ;
	// The set must already be attached under the inner filter here, so that insertParent places
	// the new node between that filter and the set.
	aggrCtxtDepEdges.insertParent(nodeFactory.createNode(OLAPNodeTypeEnum.TNODE_REMOVE_NON_DETAIL_SETS, tNodeApplySummaryFilterToSet)) ;
	planningEnv.enableLockNodeQueryPlanning(OLAPNodeTypeEnum.TNODE_REMOVE_NON_DETAIL_SETS) ;
	
	// Move SummaryFilter condition under MDXFilter*
	mdxFilterNode.addChild(sfCondition) ;

	// Build the aggregation set from the detail sets of the scoped opposite edge groups.
	aggrCtxtDepEdges = buildOppEdgesAggrSet(planningEnv,
			                                tNodeApplySummaryFilterToSet,
			                                scopedDataItemNames) ;
	    	
    	return aggrCtxtDepEdges ;
    	
	}
	
	/**
	 * Detaches peers at each level, starting at the given group and moving outward. The loop ends
	 * once no enclosing CogMDXGroup remains.
	 */
	void detachSiblingsAbove(CogMDXGroup detailNode)
	{
		CogMDXGroup n = detailNode ;
		while (n != null)
		{
			detachSiblings(n) ;
			n = (CogMDXGroup)n.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP) ;
		}

	}
	void detachSiblings(AbstractMDXSet node)
	{
		IXQEQueryNode p = node.getParent() ;
		// Peers are only removed when the parent is an MDX_SET; any other parent leaves the tree
		// unchanged.
		if (p != null && p.getType() == OLAPNodeTypeEnum.MDX_SET)
		{
			List<IXQEQueryNode> siblings = Arrays.asList(p.getChildren()) ;
			for (IXQEQueryNode sibling : siblings)
			{
				if (sibling != node && sibling.getType() == OLAPNodeTypeEnum.COGMDX_GROUP)
				{
					CogMDXGroup sibGrpNode = (CogMDXGroup)sibling ;
					// Ragged and unbalanced compensation groups are always kept, even when they
					// are peers of a scoped group.
					if (!sibGrpNode.isRaggedCompensation() && !sibGrpNode.isUnbalancedCompensation())
					{
						sibGrpNode.detach(  ) ;
					}
				}
			}
		}
	}

	/**
	 * Generate the Case 2 transformation for the current incarnation of the
	 * TNodeApplySummaryFilterToSet node.
	 * 
	 * @param planningEnv  The PlanningEnvironment object.
	 * @param tNodeApplySummaryFilterToSet  The TNodeApplySummaryFilterToSet node being transformed.
	 * @param newAggrOppEdgeSetsTNode  The aggregation set that has been constructed so far.
	 * @return  The aggregation set joined with the nested set.
	 */
	private AbstractMDXSet   applyCase2Transformation(PlanningEnvironment   planningEnv,
					                                  TNodeApplySummaryFilterToSet   tNodeApplySummaryFilterToSet,
					                                  AbstractMDXSet   newAggrOppEdgeSetsTNode)
	{
		// Prepare the XQENodeFactory service.
		XQENodeFactory    nodeFactory = planningEnv.getNodeFactory(  ) ;
					    
    	AbstractMDXSet   aggrCtxtDepEdges = newAggrOppEdgeSetsTNode ;
    	AbstractMDXSet   nestedSet = (AbstractMDXSet)(nodeFactory.deepCopyNode(tNodeApplySummaryFilterToSet.getNestedSet(  ))) ;
    	// The copy may come back null. In that case the aggregation set built so far is returned
    	// unchanged, or null if there was none.
    	nestedSet = SFUtil.removeSetFromAncestorLevels(nestedSet, tNodeApplySummaryFilterToSet);
    	if (newAggrOppEdgeSetsTNode == null)
    	{
    		aggrCtxtDepEdges = nestedSet ;
    	}
    	else if(nestedSet != null)
    	{
			// Here the nested set comes first in the crossjoin, ahead of the opposite edge
			// aggregation set.
			MDXCrossjoin   crossjoinNode = (MDXCrossjoin)(nodeFactory.createNode( OLAPNodeTypeEnum.MDX_CROSSJOIN )) ;
			crossjoinNode.addChild(nestedSet) ;
			crossjoinNode.addChild(newAggrOppEdgeSetsTNode) ;
			aggrCtxtDepEdges = crossjoinNode ;
    	}
    	
    	return aggrCtxtDepEdges ;

	}
	
	/**
	 * Set the 'projectNonDetailsOnly' flag on all projected CogMDXGroup
	 * nodes that are scoped by the summary filter being applied.
	 * 
	 * @param node  The input AbstractMDXSet node.
	 * @param scopedDataItemNames  The list of data item names that are used to scope the summary filter.
	 */
	public void setProjectNonDetailsOnlyOnScopedCogMDXGroups(AbstractMDXSet  node,
			                                                 List<String>    scopedDataItemNames)
	{
		IXQEQueryNode[]    cogMDXGroupNodes = node.getDescendantsOfType( OLAPNodeTypeEnum.COGMDX_GROUP, true ) ;
		
		for ( int curCogMDXGroupIndex = 0 ; curCogMDXGroupIndex < cogMDXGroupNodes.length ; curCogMDXGroupIndex++ )
		{
			CogMDXGroup   cogMDXGroup = (CogMDXGroup)(cogMDXGroupNodes[curCogMDXGroupIndex]) ;
			
			if (node.isProjectedDescendant(cogMDXGroup))
			{
				// Check if the current CogMDXGroup corresponds to an entry in the dataItemNames list.
				Object    itemName = cogMDXGroup.getPropertyValue("refDataItem") ;
				if (scopedDataItemNames.contains(itemName))
				{
					cogMDXGroup.setProjectNonDetailsOnly(  ) ;
				}
			}
		}
	}
	
	/**
	 * Build the edges aggregate set for the application to the detail set.
	 * 
	 * @param planningEnv  The PlanningEnvironment object.
	 * @param tNodeApplySummaryFilterToSet  The TNodeApplySummaryFilterToSet node being transformed.
	 * @param scopedDataItemNames  The List of data item names that correspond to the scopes of the summary filter.
	 */
	public AbstractMDXSet  buildOppEdgesAggrSet(PlanningEnvironment   planningEnv,
					                            TNodeApplySummaryFilterToSet   tNodeApplySummaryFilterToSet,
					                            List<String>   scopedDataItemNames)
	{
		// Prepare the XQENodeFactory service.
		XQENodeFactory    nodeFactory = planningEnv.getNodeFactory(  ) ;
		
		List<AbstractMDXSet>   nestedSets =  new ArrayList<AbstractMDXSet>() ;
		
		AbstractMDXSet[]  oppositeEdgeSets = tNodeApplySummaryFilterToSet.getOppositeEdgeSets(  ) ;
		for ( int curEdgeSetIndex = 0 ; curEdgeSetIndex < oppositeEdgeSets.length ; curEdgeSetIndex++ )
		{
			AbstractMDXSet   oppositeEdgeSet = oppositeEdgeSets[curEdgeSetIndex] ;
			  
			// Collect the detail set of the first projected CogMDXGroup referring to a scoped data item.
			IXQEQueryNode[]    cogMDXGroupNodes = oppositeEdgeSet.getDescendantsOfType( OLAPNodeTypeEnum.COGMDX_GROUP, true ) ;
			for ( int curCogMDXGroupIndex = 0 ; curCogMDXGroupIndex < cogMDXGroupNodes.length ; curCogMDXGroupIndex++ )
			{
			    CogMDXGroup   cogMDXGroup = (CogMDXGroup)(cogMDXGroupNodes[curCogMDXGroupIndex]) ;
			    
			    // Check if the CogMDXGroup corresponds to the detail operands.
				if (  (oppositeEdgeSet.isProjectedDescendant( cogMDXGroup ))
					  && (scopedDataItemNames.contains(cogMDXGroup.getPropertyValue("refDataItem"))) 
			       )
			    {
				    
					// Only a group with exactly two children contributes a detail set. The break
					// below still ends the search at the first matching scoped group, even when it
					// has a different child count.
					if (  (cogMDXGroup.getNumberChildren() == 2)
                              )
                    {
						// Save a copy of the detail expression (second child) if it projects non-measure hierarchies.
						AbstractMDXSet		detailPathSet = (AbstractMDXSet)(cogMDXGroup.getChild(1)) ;
						int    memberCount = detailPathSet.getHierarchyInfo().getNumberOfNonMeasureHierarchiesProjected(  ) ;
						// Detail sets that project only measures are skipped.
						if (memberCount > 0)
                        {
							nestedSets.add((AbstractMDXSet)(nodeFactory.deepCopyNode(detailPathSet))) ;
                        }
	
                     }
					// Exit this loop, we are done here.
					break ;
				}
			}
		}
		
		AbstractMDXSet    aggrCtxtDepEdges = null ;
	    // An empty list leaves the result null. Otherwise the sets are joined left to right in
	    // edge order, for example D1, D2 and D3 give Crossjoin(Crossjoin(D1, D2), D3).
	    if (nestedSets.size() > 0)
	    {
	    	for ( AbstractMDXSet nestedSet : nestedSets )
		    {
	    		if (aggrCtxtDepEdges == null)
	    		{
	    			aggrCtxtDepEdges = nestedSet ;
	    		}
	    		else
	    		{
	    			MDXCrossjoin   crossjoinNode = (MDXCrossjoin)(nodeFactory.createNode( OLAPNodeTypeEnum.MDX_CROSSJOIN )) ;

	    			crossjoinNode.addChild(aggrCtxtDepEdges) ;
	    			crossjoinNode.addChild(nestedSet) ;
	    			aggrCtxtDepEdges = crossjoinNode ;
	    		}
		    }
	    }
	    
	    return aggrCtxtDepEdges ;

	}
	
	/**
	 * Returning false holds this node back until the checks below pass, for example until every
	 * summary filter in the query is flagged as distributed.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode  node,
			                           PlanningEnvironment  planningEnv)
	{
		// Prepare the PlanningEnvironment services.
		XQENodeFactory    nodeFactory = planningEnv.getNodeFactory(  ) ;
		XQETrace   trace = planningEnv.getTrace(  ) ;
		
	    TNodeApplySummaryFilterToSet   tNodeApplySummaryFilterToSet = (TNodeApplySummaryFilterToSet)(node) ;
		 
 
		 // Retrieve the SummaryFilter to apply and its scoped data item names.
		 Integer    summaryFilterId = tNodeApplySummaryFilterToSet.getSummaryFilterId(  ) ;
		 CogMDXSummaryFilter   cogMDXSummaryFilter = (CogMDXSummaryFilter)(nodeFactory.getNodeIndex().getNodeByID( summaryFilterId )) ;
		 List<String>   scopedDataItemNames = cogMDXSummaryFilter.getScopedDataItemNames() ;
		 
		 // Check if the SummaryFilter has multiple scopes.
		 if (scopedDataItemNames.size() < 2)
		 {
			 traceNodeCondition( false, "The CogMDXSummaryFilter for the target TNodeApplySummaryFilterToSet does not have multiple scopes.", trace ) ;
			 return false ;
		 }
		 // A filter scoped to fewer than two edges is also rejected, even when it has several
		 // scoped names.
		 if(cogMDXSummaryFilter.getNumberOfScopedEdges(  ).intValue() < 2)
			 
		 {
			 traceNodeCondition( false, "The CogMDXSummaryFilter for the target TNodeApplySummaryFilterToSet is not scoped to multiple edges.", trace ) ;
			 return false ;
		 }
		 
		 // Check if the child nodes are in their valid categories.
		 if (!node.validateChildCategories(  ))
		 {
			 traceNodeCondition( false, "The child nodes of the target TNodeApplySummaryFilterToSet node are invalid.", trace ) ;
			 return false ;
	     }
		 
		 // Retrieve the parent MDXQuery node for the input TNodeApplySummaryFilterToSet node.
		 MDXQuery   mdxQueryNode = (MDXQuery)(node.getAncestorOfType( OLAPNodeTypeEnum.MDX_QUERY )) ;
			
		 // Check that the CogMDXSummaryFilter node lies within the parent MDXQuery.
		 if (!cogMDXSummaryFilter.isAncestor(mdxQueryNode))
		 {
		     // Raises an internal error rather than returning false.
		     node.throwInternalError("Internal Error.") ;
		 }
		 
		 // Check that the node is projected to an enclosing CogMDXGroup node.
		 CogMDXGroup   parentCogMDXGroup = (CogMDXGroup)(node.getAncestorOfType( OLAPNodeTypeEnum.COGMDX_GROUP )) ;
		 	
		 if (  (parentCogMDXGroup == null)
			   || (parentCogMDXGroup.isDescendantOfNodeInSubtree(parentCogMDXGroup, 0))
			   || (!parentCogMDXGroup.isProjectedDescendant((AbstractMDXNode)(node)))
			)
		 {
			 // Raises an internal error when there is no enclosing CogMDXGroup, or the node is not
			 // projected through it.
			 node.throwInternalError(""); // Internal error, the node was either not found or was not projected to the axis.
		 }
		 
		 // Make sure that the query no longer contains CogMDXSummaryFilter nodes
		 // that have not yet been distributed to the MDXQuery level.  If it does,
		 // those have to be applied before the current CogMDXSummaryFilter can be applied.
		 IXQEQueryNode[] cogMDXSummaryFilterNodes = mdxQueryNode.getDescendantsOfType( OLAPNodeTypeEnum.COGMDX_SUMMARYFILTER, false ) ;
		 for ( int curTNodeIndex = 0 ; curTNodeIndex < cogMDXSummaryFilterNodes.length ; curTNodeIndex += 1 )
		 {
			 // A missing property counts as not distributed, because only the Boolean.TRUE
			 // instance passes.
			 if (cogMDXSummaryFilterNodes[curTNodeIndex].getPropertyValue("SummaryFilterDistributed")!= Boolean.TRUE)
			 {
				 traceNodeCondition(false, "The MDXQuery still contains CogMDXSummaryFilter nodes that have not yet been distributed to the MDXQuery.", trace ) ;
				 return false ;
			 }
		 }
		 
	    // Make sure that the target TNodeApplySummaryFilterToSet has its
	    // complete list of opposite edge sets if the multi-edge detail
	    // SummaryFilter transformation hasn't processed the query yet.
	    if (  (mdxQueryNode.getNumberOfEdges(  ) > 1)
	    	     && (SFUtil.getNumEdgesThatProjectDetails(mdxQueryNode) > 1)
			)
	    {
	    	// Check if the target TNodeApplySummaryFilter has complete opposite edge sets.
	    	if (tNodeApplySummaryFilterToSet.hasOppositeEdgeSets(  ) == false)
		     {
	    		traceNodeCondition(false, "The query contains multiple edges that project details and these opposite edge detail expressions have not get been copied to the target TNodeApplySummaryFilterToSet node.", trace ) ;
		    	return false ;
		     }
		     
	    	// Make sure all other TNodeApplySummaryFilter nodes in the MDXQuery have their
	    	// complete list of opposite edge sets before allowing the current CogMDXSummaryFilter
	    	// to be distributed to the MDXQuery node.
		    IXQEQueryNode[]    tNodeApplySummaryFilterToSetNodes = mdxQueryNode.getDescendantsOfType( OLAPNodeTypeEnum.TNODE_APPLY_SUMMARY_FILTER_TO_SET, false ) ;
		    // The current node is excluded, since its own opposite edge sets were checked above.
		    for ( int curTNodeIndex = 0 ; curTNodeIndex < tNodeApplySummaryFilterToSetNodes.length ; curTNodeIndex += 1 )
		    {
		    	if (  (tNodeApplySummaryFilterToSetNodes[curTNodeIndex] != node) // Skip the current instance.
				      && (((TNodeApplySummaryFilterToSet)(tNodeApplySummaryFilterToSetNodes[curTNodeIndex])).hasOppositeEdgeSets() == false)
		           )
		    	{
		    	   traceNodeCondition(false, "The query contains multiple edges that project details and there are TNodeApplySummaryFilterToSet nodes in the query that do not yet have copies of these opposite edge detail expressions.", trace ) ;
		    	   return false ;
		    	}
		    }
	    }
	    
	    // Check if this TNodeApplySummaryFilterToSet node is the last
	    // node of this type within the current edge subtree.
	    MDXEdge    mdxEdgeNode = (MDXEdge)(node.getAncestorOfType( OLAPNodeTypeEnum.MDX_EDGE )) ;
	    if (mdxEdgeNode != null)
	    {
	    	List<IXQEQueryNode>    tNodes = mdxEdgeNode.getDescendantsOfTypeOrdered( OLAPNodeTypeEnum.TNODE_APPLY_SUMMARY_FILTER_TO_SET, false ) ;
	    	// Only the last placeholder in the ordered list for this edge passes; earlier ones are
	    	// rejected at this point.
	    	if (tNodes.get(tNodes.size() -1) != node)
	    	{
	    		traceNodeCondition( true, "This is not the last TNode of this type.", trace ) ;
	    		return false ;
	    	}	    	
	    }
	    
	    // The input TNodeApplySummaryFilterToSet node passed all of the test conditions.
	    traceNodeCondition(true, "The transformation can be applied to the target node.", trace ) ;
	    return true ;

	}
	
}
