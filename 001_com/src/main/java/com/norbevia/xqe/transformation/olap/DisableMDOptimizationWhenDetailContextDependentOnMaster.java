package com.norbevia.xqe.transformation.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeIndex;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.v5.V5MasterDetailWindow;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

/**
 * Disables the master-detail optimization when a set projected in the detail
 * query is context dependent on a hierarchy projected by the master query.
 *
 */
public final class DisableMDOptimizationWhenDetailContextDependentOnMaster extends Transformation 
{

    /**
     * Constructor
     */
	public DisableMDOptimizationWhenDetailContextDependentOnMaster()
	{
		// The name and pass numbers identify the rule to the planner; the rule runs only in pass
		// 4.
		mName = "Disable m-d optimization when sets projects in detail query context depend on hierarchy projected in master query.";
		mPassNumbers = new int[] { 4 };
		// V5MasterDetailWindow
		mTypes = new int[] { LocalProcessingNodeTypeEnum.V5_MASTERDETAIL_WINDOW };
	}
	
	/**
	 * Disables the m-d optimization. The detail and master window nodes of the
	 * combined window are extracted and the enclosing m-d window ancestor is detached.
	 * 
	 * @param node_in V5MasterDetailWindow - the combined window node
	 * 
	 * @param env_in the planning environment
	 */
	public void apply(IXQEQueryNode node_in, PlanningEnvironment env_in) 
	{
		// The cast holds because the rule only registers for V5MasterDetailWindow nodes, and
		// passesQueryCondition has already required the combined window.
		V5MasterDetailWindow mdwCombined = (V5MasterDetailWindow)node_in;
		XQENodeIndex nodeIndex = env_in.getNodeIndex();
		// The detail window is looked up by its stored node ID through the node index, not found
		// by walking the tree, so the ID has to stay registered in the index.
		IXQEQueryNode mdwDetail = (V5MasterDetailWindow)
									nodeIndex.getNodeByID(
											mdwCombined.getMasterDetailWindowNodeIDDetail());

		// The detail window is extracted without a null check, so a combined window whose detail
		// ID no longer resolves fails here.
		mdwDetail.extract();
		
		// The master window may already be gone, so it is extracted only when the lookup finds it.
		IXQEQueryNode mdwMaster = (V5MasterDetailWindow)
		nodeIndex.getNodeByID(
				mdwCombined.getMasterDetailWindowNodeIDMaster());

		if (mdwMaster != null)
		{
			mdwMaster.extract();
		}
		
		//get rid of the enclosing m-d window node.
		node_in.getAncestorOfType(RSAPINodeTypeEnum.DATASET).detach();
	}

	/**
	 * The node must be the combined master-detail window node.
	 * 
	 */	
	public boolean passesQueryCondition(IXQEQueryNode node_in,
			PlanningEnvironment env_in) 
	{
		XQETrace t = env_in.getTrace();
		boolean bQueryPass = false;
		
		V5MasterDetailWindow mdw = (V5MasterDetailWindow)node_in;

	
		// Only the combined window has its own ID recorded as the combined node ID; the master and
		// detail windows fail this check and are left alone.
		if (mdw.getMasterDetailWindowNodeIDCombined() == node_in.getId().intValue())
		{
			bQueryPass = true;
		}

		if (bQueryPass) 
		{
		    traceQueryCondition(bQueryPass, "The node is in the combined query.", t);
		}
		else 
		{
            traceQueryCondition(bQueryPass, "The node is not in the combined query.", t);
		}
			
		return(bQueryPass);
	}

	/**
	 * Passes when a group set of a detail edge is context dependent on a hierarchy
	 * projected on the master (last) edge. More than one MDXQuery below the node
	 * is an internal error.
	 */
	public boolean passesNodeCondition(IXQEQueryNode node_in,
			PlanningEnvironment env_in) 
	{
		XQETrace t = env_in.getTrace();
		boolean bPassed = false;

		// MDXQuery
		List<IXQEQueryNode> mdxQueries = node_in.getDescendantsOfCategory(OLAPNodeTypeEnum.MDX_QUERY, false);
		// The check covers both zero and several MDXQuery descendants, though the message speaks
		// of more than one; the get(0) below relies on exactly one.
		if (mdxQueries.size() != 1)
		{
			node_in.throwInternalError("m-d optimization resulted in more than 1 query, this is not expected.");
		}
		MDXQuery mdxQuery = (MDXQuery)mdxQueries.get(0);
		// The last edge is taken as the master edge, so a query with no edges would index at -1.
		MDXEdge masterEdge = mdxQuery.getEdges()[mdxQuery.getNumberOfEdges() - 1];
		MDXEdge[] edges = mdxQuery.getEdges();
		//get the master hierarchy
		MDXLevelInfo levelInfoMaster = masterEdge.getLevelInfo();
		MDXHierInfo hierarchyInfoMaster = levelInfoMaster.getHierarchyInfo();
		List<IHierarchy> projectedMasterHierarchies = hierarchyInfoMaster.getProjectedHierarchies();
		boolean bContextDependent = false;
		
		// The inner break leaves only the group loop, so the scan keeps going over the other edges
		// and hierarchies; the result is still true once any group set matches.
		for (IHierarchy hierarchy : projectedMasterHierarchies)
		{
			// Stopping at length - 1 leaves out the master edge, so only detail edges are tested.
			for (int i = 0; i < edges.length - 1; i++)
			{
				MDXEdge detailEdge = edges[i];
				//get groups of interest for each set of the detail query
				IXQEQueryNode[] groups = detailEdge.getDescendantsOfTypes(new int[]{OLAPNodeTypeEnum.COGMDX_GROUP, 
						OLAPNodeTypeEnum.COGMDX_NEST}, false); 
				for (IXQEQueryNode group : groups)
				{
					((AbstractMDXNode)group).throwOnInvalidChildCategories();
					// The child categories are checked first because the group set is read by
					// position as child 0.
					AbstractMDXSet groupSet = (AbstractMDXSet)group.getChild(0);
					
					if (groupSet.isContextDependent(hierarchy))
					{
						bContextDependent = true;
						break;
					}
				}
			}
		}
	
		if (bContextDependent)
		{
			bPassed = true;
		}

		if (bPassed)
		{
			traceNodeCondition(bPassed, "Detail query projects set context dependent on data item projected in master.", t);
		}
		else
		{
            traceNodeCondition(bPassed, "Detail query projects set context independent of master.", t);			
		}
		return(bPassed);
	}

}
