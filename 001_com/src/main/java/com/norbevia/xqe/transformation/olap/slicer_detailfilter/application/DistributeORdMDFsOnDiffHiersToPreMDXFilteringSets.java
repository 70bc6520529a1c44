package com.norbevia.xqe.transformation.olap.slicer_detailfilter.application;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.AbstractMDXTuple;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeApplyORdMDFsOnDiffHiersToSet;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * <code>DistributeORdMDFsOnDiffHiersToPreMDXFilteringSets</code> This class
 * gets the <code>TNodeORdMDFsOnDiffHiers</code> node and uses nodes 
 * <code>TNodeApplyORdMDFsOnDiffHiersToSet</code> instead.  If an
 * <code>MDXSet</code> node is found then a
 * <code>TNodeApplyORdMDFsOnDiffHiersToSet</code> node will be inserted as
 * parent of the <code>MDXSet</code> node, or of new <code>MDXSet</code> nodes
 * grouping its plain children.  If a non-<code>MDXSet</code> node is found,
 * then a <code>TNodeApplyORdMDFsOnDiffHiersToSet</code> node will be inserted
 * as its parent.
 * </p>
 *
 * @see PlanningEnvironment
 *
 */
public final class DistributeORdMDFsOnDiffHiersToPreMDXFilteringSets extends Transformation
{
	/** The <code>String</code> key for the property that will be attached to a distributed <code>TNodeORdMDFsOnDiffHiers</code> indicating the transformation has been applied. */
	public final static String PROPERTY_TRANSFORMATION_APPLIED = "DistributeORdMDFsOnDiffHiersToPreMDXFilteringSetsApplied";

	/**
	 * Candidate set types; unlike the unprojected-reference list this one has no named set
	 * reference (1014), so named sets are not filtered directly here.
	 */
	private int[] targetSetTypes = {OLAPNodeTypeEnum.MDX_SET, OLAPNodeTypeEnum.MDX_MEMBERS, OLAPNodeTypeEnum.MDX_CHILDREN, OLAPNodeTypeEnum.MDX_DESCENDANTS, OLAPNodeTypeEnum.MDX_ANCESTORS, OLAPNodeTypeEnum.MDX_ASCENDANTS, OLAPNodeTypeEnum.MDX_PERIODSTODATE};

	/**
	 * Class constructor
	 */
	public DistributeORdMDFsOnDiffHiersToPreMDXFilteringSets()
	{
		mName = "Distribute ORd Member Detail Filters On Different Hierarchies to Pre-MDX Filtering Sets.";
		mPassNumbers = new int[]{18};
		mTypes = new int[]{OLAPNodeTypeEnum.TNODE_OR_MDFS_ON_DIFF_HIERS};
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode,
	 *      com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public void apply(IXQEQueryNode targetNode, PlanningEnvironment env)
	{
		IXQENodeFactory factory = env.getNodeFactory();
		MDXQuery query = (MDXQuery)targetNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		// Useless MDXSet wrappers are removed first, so the distribution sees the simplified edge
		// sets.
		DistributeMDFToPreMDXFilteringSets.removeUselessMDXSetNodes(query);
		AbstractMDXSet mdfTargetSet;
		IHierarchy mdfTargetHier;
		MDXHierInfo hierInfo = null;
		MDXHierInfo queryHierInfo = null;
		
		List<AbstractMDXNode> targetSets = new ArrayList<AbstractMDXNode>();
		MDXEdge[] edges = query.getEdges();
		// Only sets on the query edges are considered, not those in the slicer or in definitions.
		for (int i=0; i<edges.length; i++)
			targetSets.addAll(edges[i].getDescendantsOfTypes(targetSetTypes, true, true, true, true, false));
		
        for(Iterator<AbstractMDXNode> targetSet = targetSets.iterator(); targetSet.hasNext(); )
        {
        	mdfTargetSet = (AbstractMDXSet) targetSet.next();

        	if(!DistributeMDFToPreMDXFilteringSets.isValidTargetSetNode(mdfTargetSet))
        	{
        		continue;
        	}        	
        	
        	hierInfo = mdfTargetSet.getHierarchyInfo();
        	
        	if (hierInfo.getNumProjectedHierarchies() == 0)
        		continue;
        	
        	mdfTargetHier = hierInfo.getProjectedHierarchy(0);
        	
        	// A measures-only set is filtered only when the query projects only the measures
        	// hierarchy; otherwise it is skipped.
        	if (mdfTargetHier.getDimension().isMeasuresDimension())
        	{
        		if (queryHierInfo == null)
        			queryHierInfo = query.getHierarchyInfo();
        		
        		if (queryHierInfo.getNumProjectedHierarchies() > 1 || !(queryHierInfo.getProjectedHierarchy(0).getDimension().isMeasuresDimension()))
        			continue;
        	}
        	
    		if(mdfTargetSet.isEmpty())
    		{
    			continue;
    		}
        		
        	// If the set is already wrapped by a single-hierarchy apply node, the ORd filter goes
        	// above that wrapper instead.
        	if(mdfTargetSet.getParent().getType() == OLAPNodeTypeEnum.TNODE_APPLY_MDF_ON_SINGLE_HIERARCHY_TO_SET)
        		mdfTargetSet = (AbstractMDXSet)mdfTargetSet.getParent();
        	
        	// An existing ORd apply parent (1112) just gets this filter's id added, so several ORd
        	// filters share one wrapper.
        	if (mdfTargetSet.getParent().getType() == OLAPNodeTypeEnum.TNODE_APPLY_OR_MDFS_ON_DIFF_HIERS_TO_SET)
        	{
        		((TNodeApplyORdMDFsOnDiffHiersToSet)mdfTargetSet.getParent()).addDetailFilterId(targetNode.getId());
        	}
        	else
        	{
        		if (mdfTargetSet.getType() != OLAPNodeTypeEnum.MDX_SET)
        		{
					TNodeApplyORdMDFsOnDiffHiersToSet tNode = (TNodeApplyORdMDFsOnDiffHiersToSet)factory.createNode(OLAPNodeTypeEnum.TNODE_APPLY_OR_MDFS_ON_DIFF_HIERS_TO_SET);
					tNode.addDetailFilterId(targetNode.getId());
	        		mdfTargetSet.insertParent(tNode);
        		}
        		else
        			addTNodeToMDXSet(factory, (MDXSet)mdfTargetSet, targetNode.getId());
        	}
        }
        
        targetNode.setPropertyValue(PROPERTY_TRANSFORMATION_APPLIED, java.lang.Boolean.TRUE);
	}

	/**
	 * Adds a <code>TNodeApplyORdMDFsOnDiffHiersToSet</code> node to an <code>MDXSet</code>.
	 * @param factory A <code>IXQENodeFactory</code> instance.
	 * @param mdxSet The set that will hold the <code>TNodeApplyORdMDFsOnDiffHiersToSet</code>.
	 * @param dfNodeId The detail filter node that is associated with the <code>TNodeApplyORdMDFsOnDiffHiersToSet</code>.
	 */
	private void addTNodeToMDXSet(IXQENodeFactory factory, MDXSet mdxSet, Integer dfNodeId)
	{
		TNodeApplyORdMDFsOnDiffHiersToSet tNode = null;

		//If there is no set expression child, then just add it in at the top.
		if(!mdxSet.containsSetExpression() && !mdxSet.projectsCalculatedMember())
		{
			tNode = (TNodeApplyORdMDFsOnDiffHiersToSet)factory.createNode(OLAPNodeTypeEnum.TNODE_APPLY_OR_MDFS_ON_DIFF_HIERS_TO_SET);
			tNode.addDetailFilterId(dfNodeId);
			mdxSet.insertParent(tNode);
		}
		else
		{
			IXQEQueryNode[] children = mdxSet.getChildren();

			IXQEQueryNode newSet = null;
			for(int i = 0; i < children.length; i++)
			{
				// Plain children are grouped into new MDXSets; set expressions (1021), type 1013
				// and tuples with calculated members end a group and stay unfiltered. For example,
				// m1, m2, S, m3 gives filter(set(m1, m2)), S, filter(set(m3)).
				if(!children[i].isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET) &&
						children[i].getType() != OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE &&
						(!children[i].isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE) ||
						(!((AbstractMDXTuple)children[i]).containsCalculatedMember())))
				{
					// Later plain children join the open group; the first one opens it by
					// inserting a new set as its parent.
					if(newSet != null)
						children[i].move(newSet);
					else
					{
						newSet = factory.createNode(OLAPNodeTypeEnum.MDX_SET);
						children[i].insertParent(newSet);
					}
				}
				else if(newSet != null)
				{
					tNode = (TNodeApplyORdMDFsOnDiffHiersToSet)factory.createNode(OLAPNodeTypeEnum.TNODE_APPLY_OR_MDFS_ON_DIFF_HIERS_TO_SET);
					tNode.addDetailFilterId(dfNodeId);
					newSet.insertParent(tNode);
					newSet = null;
				}
			}

			//Apply the filter to a trailing group of plain children as well.
			if(newSet != null)
			{
				tNode = (TNodeApplyORdMDFsOnDiffHiersToSet)factory.createNode(OLAPNodeTypeEnum.TNODE_APPLY_OR_MDFS_ON_DIFF_HIERS_TO_SET);
				tNode.addDetailFilterId(dfNodeId);
				newSet.insertParent(tNode);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode,
	 *      com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
	{
		XQETrace trc = env.getTrace();

		Object test = node.getPropertyValue(PROPERTY_TRANSFORMATION_APPLIED);
		if(test == Boolean.TRUE)
		{
			traceNodeCondition(false, "The transformation was already applied to this node.", trc);
			return false;
		}

		IXQEQueryNode query = node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

		//If the query contains any CogMDXDetailFilter nodes, then this transformation
		//does not apply for this node.
		if(query.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_DETAILFILTER, false).length > 0)
		{
			traceNodeCondition(false, "The query contains CogMDXDetailFilter nodes that have not yet been categorized.", trc);
			return false;
		}
		
		//Before this transformation applies, the TNodeMDFOnSingleHierarchy must all
		//have had the transformation apply.
			IXQEQueryNode[] memberFilters = query.getDescendantsOfType(OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_HIERARCHY, false);
			// Single-hierarchy member filters (1093) must all be distributed before the ORd
			// filter, so the sets they wrap are already in place.
			for(int i = 0; i < memberFilters.length; i++)
				if(memberFilters[i].getPropertyValue("DistributeMemberDFToPreMDXFilteringSetsApplied") != Boolean.TRUE)
				{
					traceNodeCondition(false, "The query contains TNodeMDFOnSingleHierarchy nodes that have not yet been distributed to all parts of the query.", trc);
					return false;
				}
		
		//Verify that the child categories of this node are topologically correct
		if(!node.validateChildCategories())
		{
			traceNodeCondition(false, "The child categories of the target TNodeORdMDFsOnDiffHiers node are invalid.", trc);
			return false;
		}

		traceNodeCondition(true, "The transformation has not yet been applied to this node.", trc);
		return true;
	}
}
