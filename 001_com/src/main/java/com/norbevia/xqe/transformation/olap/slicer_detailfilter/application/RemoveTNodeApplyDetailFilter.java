package com.norbevia.xqe.transformation.olap.slicer_detailfilter.application;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeAbstractMDXNode;
import com.norbevia.xqe.ast.olap.TNodeApplyMDFOnSingleHierarchyToSet;
import com.norbevia.xqe.ast.olap.TNodeApplyORdMDFsOnDiffHiersToSet;
import com.norbevia.xqe.ast.olap.TNodeApplyVDFToSet;
import com.norbevia.xqe.ast.olap.TNodeValueDetailFilter;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;
import java.util.List;

/**
 * 
 * This transformation removes any TNodeApplyMDFOnSingleHierarchyToSet , TNodeApplyVDFToSet or 
 * TNodeApplyORdMDFsOnDiffHiersToSet from the query.  
 * 
 */

final public class RemoveTNodeApplyDetailFilter extends Transformation
{
	
   /**
    * Constructor
    */
	public RemoveTNodeApplyDetailFilter()
	{	
	  //
      // Set name of this transformation for trace messages
	  //
      mName = "Remove TNodeApplyMDFOnSingleHierarchyToSet and TNodeApplyVDFToSet nodes.";

      //
      // Set the planning pass for this transformation
      //
      int[] passNumbers = { 18  };
      mPassNumbers = passNumbers;

      //
      // Set the types this transformation will look for
      //
      int[] types = { OLAPNodeTypeEnum.TNODE_APPLY_MDF_ON_SINGLE_HIERARCHY_TO_SET, OLAPNodeTypeEnum.TNODE_APPLY_VDF_TO_SET,
    		  OLAPNodeTypeEnum.TNODE_APPLY_OR_MDFS_ON_DIFF_HIERS_TO_SET };
      mTypes = types;
	}
	
	 
    /**
     * Delete node - meets criteria - after any children nodes have been processed.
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
		
		// apply runs only after passesNodeCondition has confirmed this node carries no detail
		// filter ids.
		final MDXQuery mdxQuery = (MDXQuery)target.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		
		//
		// Ensure no references to the removed node remain in the query:
		//	Get any TNodeValueDetailFilter nodes and remove the reference to the node id 
		//

		IXQEQueryNode[] tNodeValueDetailFilters = mdxQuery.getChildrenOfType(OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER);	
		// Each value detail filter keeps a list of apply-to-set node ids; the one for the node
		// being extracted must be dropped so that no filter references a node that has left the
		// tree.
		for (int i=0; i < tNodeValueDetailFilters.length; i++)
		{
			List<Integer> tnIds = ((TNodeValueDetailFilter)tNodeValueDetailFilters[i]).getTNodeApplyVDFSetIds();
			Iterator<Integer> itTnId = tnIds.iterator();
			while (itTnId.hasNext())
			{
				Integer tnId = itTnId.next();
				// The Integer is unboxed and compared by value, assuming getId() returns a
				// primitive. Breaking straight after remove avoids continuing with an iterator
				// over a list just changed by a call other than itTnId.remove().
				if (tnId == target.getId())
				{
					tnIds.remove(tnId);
					break;
				}
			}
		}

		// extract() rather than detach(), which differs from RemoveDetailFilterTNodes.
		target.extract();		
		
	}
	
    /*
     * The node can be removed once no unprocessed value detail filters remain in the query
     * and the node itself has no remaining detail filters.
     */
	public boolean passesNodeCondition(IXQEQueryNode target, PlanningEnvironment environment)
	{
	 			
		XQETrace trace = environment.getTrace();
	
		final MDXQuery mdxQuery = (MDXQuery)target.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		
		boolean removeNode = false;
		
		//
		// Make sure there are no TNodeValueDetailFilter remaining that have not yet been processed
		//		
		List<TNodeAbstractMDXNode> valueDF = DFSLAggrUtil.getUnprocessedVDFs(mdxQuery);
		
		// Nothing is removed while any value detail filter is still unprocessed, because such a
		// filter may yet add ids to these nodes.
		if (valueDF.size() > 0)
		{
			traceNodeCondition(false,"The node does have remaining value detail filters to be processed.",trace);
			return false;		
		}	

		
		switch (target.getType())
		{
			case OLAPNodeTypeEnum.TNODE_APPLY_MDF_ON_SINGLE_HIERARCHY_TO_SET:
			{
				TNodeApplyMDFOnSingleHierarchyToSet node = (TNodeApplyMDFOnSingleHierarchyToSet)target;	
				if (node.getDetailFilterIds().size() == 0)
				{
					removeNode = true;
				}
				break;
			}
			case OLAPNodeTypeEnum.TNODE_APPLY_VDF_TO_SET:
			{
				TNodeApplyVDFToSet node = ( TNodeApplyVDFToSet) target;	
				if (node.getDetailFilterIds().size() == 0)
				{
					removeNode = true;
				}
				break;
			}
			case OLAPNodeTypeEnum.TNODE_APPLY_OR_MDFS_ON_DIFF_HIERS_TO_SET:
			{
				TNodeApplyORdMDFsOnDiffHiersToSet node = (TNodeApplyORdMDFsOnDiffHiersToSet) target;	
				if (node.getDetailFilterIds().size() == 0)
				{
					removeNode = true;
				}
				break;
			}
			// An unexpected type leaves removeNode false, so the node is kept.
			default:
				break;
		}

		if (removeNode)
		{
			traceNodeCondition(removeNode,"The node does not have any remaining filters to be processed.",trace);
		}

		// This trace runs whatever removeNode is, so a removable node records both messages.
		traceNodeCondition(removeNode,"The node has at least one remaining filter that must be processed..",trace);
		
		return removeNode; 
		
	}


}  // End class RemoveTNodeApplyDetailFilter
