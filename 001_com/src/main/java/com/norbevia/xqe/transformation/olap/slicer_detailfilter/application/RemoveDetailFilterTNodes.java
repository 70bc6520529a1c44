package com.norbevia.xqe.transformation.olap.slicer_detailfilter.application;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeApplyMDFOnSingleHierarchyToSet;
import com.norbevia.xqe.ast.olap.TNodeApplyORdMDFsOnDiffHiersToSet;
import com.norbevia.xqe.ast.olap.TNodeApplyVDFToSet;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * 
 * The purpose of this transformation is to remove any Values, Member, or OrderedMember filter 
 * nodes that have not already been removed from the query.
 * 
 */

final public class RemoveDetailFilterTNodes extends Transformation
{
	
   /**
    * Constructor
    */
	public RemoveDetailFilterTNodes()
	{	
	  //
      // Set name of this transformation for trace messages
	  //
      mName = "Remove Detail Filter Transformation Nodes.";

      //
      // Set the planning pass for this transformation
      //
      int[] passNumbers = { 18 };
      mPassNumbers = passNumbers;

      //
      // Set the types this transformation will look for
      //
      int[] types = { OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_HIERARCHY,
    		  OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_UNREF_HIERARCHY,
    		  OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER,
    		  OLAPNodeTypeEnum.TNODE_OR_MDFS_ON_DIFF_HIERS	};
      mTypes = types;
	}
	
	 
    /**
     * Override default behaviour and simply delete node - meets criteria - after any children nodes have been processed.
     * 
     * 
	 * @param target the target query node
	 * @param environment planning environment in which transformation is executing.
	 * 
	 * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 * 
	 */  
	public void apply(IXQEQueryNode target, PlanningEnvironment environment)
	{
	    // detach() removes the filter node outright; the condition check guarantees no
	    // apply-to-set node still lists one of its detail filter ids when this runs.
	    target.detach();		
	}
	
	public boolean passesNodeCondition(IXQEQueryNode target, PlanningEnvironment environment)
	{
	 			
		// Every failing branch below records its reason through this trace before returning, so a
		// stalled removal can be diagnosed from the trace output.
		XQETrace trace = environment.getTrace();
	
		// Get AST for current query
		final MDXQuery mdxQuery = (MDXQuery)target.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);	
		
		//
		// If the node is a TNodeMDFOnSingleHierarchy, first check that it has been 
		// distributed to all parts of the query
		//
		if (target.getType() == OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_HIERARCHY && target.getPropertyValue("DistributeMemberDFToPreMDXFilteringSetsApplied") != Boolean.TRUE)
		{
			// Each filter type has its own distribution flag; only Boolean.TRUE counts, so a
			// missing (null) property blocks removal just as FALSE does.
			traceNodeCondition(false,"The TNodeMDFOnSingleHierarchy node has not yet been distributed to all parts of the query.",trace);				
			return false;
		}
		
		//
		// If the node is a TNodeValueDetailFilter, first check that it has been 
		// distributed to all parts of the query
		//
		else if (target.getType() == OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER && target.getPropertyValue("DistributeVDFToPreMDXFilteringSets") != Boolean.TRUE)
		{
			traceNodeCondition(false,"The TNodeValueDetailFilter node has not yet been distributed to all parts of the query.",trace);				
			return false;
		}
		
		//
		// Detail filter on different hierarchies node check
		//
		else if (target.getType() == OLAPNodeTypeEnum.TNODE_OR_MDFS_ON_DIFF_HIERS && target.getPropertyValue("DistributeORdMDFsOnDiffHiersToPreMDXFilteringSetsApplied") != Boolean.TRUE)
		{
			traceNodeCondition(false,"The TNodeORdMDFsOnDiffHiers node has not yet been distributed to all parts of  the query.",trace);				
			return false;
		}
		else if (target.getPropertyValue("AggregationRequired") == Boolean.FALSE 				
				|| 
				target.getPropertyValue("AggregationRequired") == Boolean.TRUE 
				&& target.getPropertyValue("AggregationApplied") == Boolean.TRUE)
		{
			
		//
		// Look for any remaining TNodeApplyMDFOnSingleHierarchyToSet	
		//
			IXQEQueryNode[] nodes = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.TNODE_APPLY_MDF_ON_SINGLE_HIERARCHY_TO_SET, false);
	         // Any apply-to-set node that still holds detail filter ids is not finished, and
	         // removing the filter now would leave those ids pointing at a node that no longer
	         // exists.
	         for (int i=0;i<nodes.length;i++)
	         {
	            TNodeApplyMDFOnSingleHierarchyToSet node = (TNodeApplyMDFOnSingleHierarchyToSet)nodes[i];
	            if (node.getDetailFilterIds().size() > 0)
	            {
					traceNodeCondition(false,"The query contains TNodeApplyMDFOnSingleHierarchyToSet nodes that have not yet been fully processed.",trace);				
					return false;	               
	            }
	         }
	         

			//
			// Look for any remaining TNodeApplyVDFToSet					
			//
			nodes = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.TNODE_APPLY_VDF_TO_SET, false);
	        // Same check for value detail filter apply nodes.
	        for (int i=0;i<nodes.length;i++)
	        {
	            TNodeApplyVDFToSet node = (TNodeApplyVDFToSet)nodes[i];
	            if (node.getDetailFilterIds().size() > 0)
	            {
					traceNodeCondition(false,"The query contains TNodeApplyVDFToSet nodes that have not yet been fully processed.",trace);				
					return false;	               
	            }
	         }
	        
	        //
			// Look for any remaining TNodeApplyORdMDFsOnDiffHiersToSet Node
			//
			nodes = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.TNODE_APPLY_OR_MDFS_ON_DIFF_HIERS_TO_SET, false);
	        // Same check for the apply nodes that combine ORed member filters on different
	        // hierarchies.
	        for (int i=0;i<nodes.length;i++)
	        {
	            TNodeApplyORdMDFsOnDiffHiersToSet node = (TNodeApplyORdMDFsOnDiffHiersToSet)nodes[i];
	            if (node.getDetailFilterIds().size() > 0)
	            {
					traceNodeCondition(false,"The query contains TNodeApplyORdMDFsOnDiffHiersToSet nodes that have not yet been fully processed.",trace);				
					return  false;
	            }
	         }
	        
			//
			// Reached end so can remove any of these types of nodes.     
			//
			traceNodeCondition(true,"The node has been fully processed and can be removed.",trace);				
			// Removal needs both aggregation settled (not required, or required and applied) and
			// an empty id list on every apply-to-set node in the query.
			return true;				
		}
		else
		{
			// Reached when AggregationRequired is null, or TRUE while AggregationApplied is not
			// TRUE.
			traceNodeCondition(false,"Aggregation for the target node has not yet been applied to the query.",trace);				
			return false;			
		}

	} // End passesNodeCondition

}  // End class RemoveDetailFilterTNodes
