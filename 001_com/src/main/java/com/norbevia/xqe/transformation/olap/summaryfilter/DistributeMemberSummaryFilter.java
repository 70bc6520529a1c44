/*
 * Scopes a member summary filter to detail groupings and wraps each matching grouping's set in an
 * apply node. passesNodeCondition admits a filter only when it has no scope yet and its default
 * scope is "detail". The query must also project a non-measure hierarchy, every plain summary
 * filter must already be distributed, and no TNODE_APPLY_SUMMARY_FILTER_TO_SET node may remain.
 * apply takes scope names from the refDataItem of the outermost group/nest sets in the filter's
 * hierarchy, which getGroupNestTopMostSets finds. It matches them to grounded detail CogMDXGroup
 * nodes and inserts a TNodeApplyMemberSummaryFilterToSet above each group's set.
 * SummaryFilterDistributed, set last, stops it running twice on one node.
 */
package com.norbevia.xqe.transformation.olap.summaryfilter;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNumericValueFunction;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.CogMDXIn;
import com.norbevia.xqe.ast.olap.CogMDXSummaryFilter;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXFilter;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeApplyMemberSummaryFilterToSet;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.slicer_detailfilter.application.DFSLApplicationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class DistributeMemberSummaryFilter extends Transformation
{
    
    public DistributeMemberSummaryFilter()
    {
        mName = "Set Summary Filter Scope.";
        // Runs in pass 17, like DistributeScopelessSummaryFilter; the checks at the end of
        // passesNodeCondition hold this one back until those scopeless filters are distributed.
        mPassNumbers = new int[] { 17 };
        mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_MEMBER_SUMMARYFILTER }; 
    }
    
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
		MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

    	MDXEdge[] edges = mdxQuery.getEdges();
    	
		// Get hierarchy info from the IN set and find the detail level, if there is a single one.
		
		// get IN node
		CogMDXIn in = (CogMDXIn)node.getChild(0);
		
		// Stays null unless the IN set projects exactly one level of the filter hierarchy;
		// getGroupNestTopMostSets uses it as the level at which a group/nest becomes the top node.
		ILevel deCluster = null;

		MDXLevelInfo levelInfo = ((AbstractMDXSet)in.getChild(0)).getLevelInfo();
		
		// The filter must name members of exactly one hierarchy, and that hierarchy decides which
		// groupings get scoped.
		if (  levelInfo.getHierarchyInfo().getNumProjectedHierarchies() != 1 )
		{
			node.throwInternalError("Error getting");
		}
		
		IHierarchy filterHierarchy = levelInfo.getHierarchyInfo().getProjectedHierarchy(0);
		if (levelInfo.getNumProjectedLevels(filterHierarchy) == 1)
		{
    		deCluster = levelInfo.getProjectedLevel(filterHierarchy, 0);
		}

		// Each edge that projects the filter hierarchy adds the refDataItem names of its outermost
		// group/nest sets to the filter's scope; getGroupNestTopMostSets itself searches from the
		// first such edge.
		for(int i = 0; i < edges.length; i++)
    	{
    		MDXHierInfo edgeHierInfo = edges[i].getHierarchyInfo();
        	if(edgeHierInfo.projectsHierarchy(filterHierarchy))
        	{
        		// Get the topmost CogMDXGroup/Nest set node in the hierarchy.
        		List<AbstractMDXSet> detailSets = DistributeMemberSummaryFilter.getGroupNestTopMostSets(mdxQuery, filterHierarchy, deCluster );
        		Iterator<AbstractMDXSet> it = detailSets.iterator();
                while( it.hasNext() )
                {
                	IXQEQueryNode parentGroupNest = it.next().getAncestorOfTypes( new int[] { OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.COGMDX_NEST } );
                	// passesNodeCondition has already checked that this property is non-empty for
                	// the first top-most set.
                	String refDataItemName = (String)parentGroupNest.getPropertyValue( "refDataItem" );
                	( (CogMDXSummaryFilter)node ).addScopedDateItemName(refDataItemName);
                }
        	}
    	}

        IXQENodeFactory factory = environment.getNodeFactory();
        
		CogMDXSummaryFilter summaryFilter = (CogMDXSummaryFilter)node;
		List<String> scopedDataItemNames = summaryFilter.getScopedDataItemNames();

		// get cogMDXGroup nodes; non-detail ones are skipped below
	  	IXQEQueryNode[] cogMDXGroupNodes = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_GROUP, false);

	  	// One refDataItem name can sit on several grounded detail groups, so each name maps to a
	  	// list of groups.
	  	Map<String, ArrayList<IXQEQueryNode>> projectedDataItemNameCogMDXGroupListMap = new HashMap<String, ArrayList<IXQEQueryNode>>();
	  	for(int i=0; i < cogMDXGroupNodes.length; ++i)
	  	{
	  		String isDetail = ((CogMDXGroup)cogMDXGroupNodes[i]).getDetailProperty();
	  		// A null detail property counts as detail; only the literal "false" leaves a group
	  		// out.
	  		if( isDetail == null || ! isDetail.equals("false") )
	  		{
				CogMDXGroup group = (CogMDXGroup)cogMDXGroupNodes[i];
				
				// is group grounded?
				AbstractMDXNode ancestor = (AbstractMDXNode)group.getAncestorOfTypes(new int[] { OLAPNodeTypeEnum.MDX_EDGE,
						OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION, OLAPNodeTypeEnum.MDX_COUNT, OLAPNodeTypeEnum.COGMDX_AGGREGATE});

				// A group is grounded when its nearest edge, summary function, count or aggregate
				// ancestor is an edge, or is a numeric value function within a detail calculation.
				// The type test runs first, so the cast is reached only for ancestors that are not
				// edges.
				if( ancestor != null &&
						(ancestor.getType() == OLAPNodeTypeEnum.MDX_EDGE ||
									( (AbstractMDXNumericValueFunction)ancestor ).isWithinDetailCalc()) )
				{
					// Being under the ancestor is not enough: the group must be a projected
					// descendant of that ancestor's first child.
					if( ((AbstractMDXNode)ancestor.getChild(0)).isProjectedDescendant(group))
					{
				  		String refDataItemName = (String)cogMDXGroupNodes[i].getPropertyValue("refDataItem");
			    		if(refDataItemName == null || refDataItemName.length() == 0)
						{
				  			node.throwInternalError("Missing refDataItem property on a CogMDXGroup node.");
						}
			    		if(projectedDataItemNameCogMDXGroupListMap.get(refDataItemName) == null)
				    	{
				    		projectedDataItemNameCogMDXGroupListMap.put( refDataItemName, new ArrayList<IXQEQueryNode>() );
				    	}
							
				    	projectedDataItemNameCogMDXGroupListMap.get(refDataItemName).add(cogMDXGroupNodes[i]);
					}
				}
	  		}
	  	}
	  	
	  	for (Iterator<String> it = scopedDataItemNames.iterator(); it.hasNext();)
		{	
			String dataItemName = it.next();
			ArrayList<IXQEQueryNode> cogMDXGroupList = projectedDataItemNameCogMDXGroupListMap.get(dataItemName);

			// Every scope name must match at least one grounded detail group; a name with none is
			// reported as an internal error.
			if(cogMDXGroupList == null)
			{
				node.throwInternalError("Internal Error.");
			}
			
			for( Iterator<IXQEQueryNode> cogMDXGroupIt = cogMDXGroupList.iterator(); cogMDXGroupIt.hasNext(); )
			{
				// for each detail cogMDXGroup node
				CogMDXGroup cogMDXGroup = (CogMDXGroup)cogMDXGroupIt.next();
				cogMDXGroup.throwOnInvalidChildCategories();
			
				// Each scoped group gets its own apply node, created from the same summary filter
				// and carrying its id.
				TNodeApplyMemberSummaryFilterToSet tNode = (TNodeApplyMemberSummaryFilterToSet) factory.createNode(
						OLAPNodeTypeEnum.TNODE_APPLY_MEMBER_SUMMARY_FILTER_TO_SET, summaryFilter);
				
			
				tNode.setSummaryFilterId(node.getId());
				// Example: if the group's child is an MDXFilter marked as a measure summary
				// filter, the apply node goes between that filter and its child, so the measure
				// filter stays outermost on the group's set.
				IXQEQueryNode targetSet = cogMDXGroup.getChild(0);
				// A measure summary filter stays on top: insert below it
				if(targetSet.getType() == OLAPNodeTypeEnum.MDX_FILTER && ((MDXFilter)targetSet).isMeasureSummaryFilter())
				{
					targetSet = (AbstractMDXSet)targetSet.getChild(0);
				}
				targetSet.insertParent(tNode);
			}
		}		
		
		// Set last so that passesNodeCondition rejects this node on later visits.
		node.setPropertyValue("SummaryFilterDistributed", Boolean.TRUE);
		
    }
    
	/**
	 * Returns child 0 of each outermost group/nest on the first edge that projects the hierarchy,
	 * in the order getDescendantsOfTypesOrdered gives. The list is empty if no edge projects the
	 * hierarchy or no grouping there keeps a non-calculation level.
	 */
	public static List<AbstractMDXSet> getGroupNestTopMostSets(MDXQuery mdxQuery, IHierarchy hierarchy, ILevel deCluster )
	{
		List<AbstractMDXSet> outermostProjectedSetsInHierarchy = new ArrayList<AbstractMDXSet>();
		MDXEdge edge = null;
		
		MDXEdge[] edges = mdxQuery.getEdges();
    	for(int i = 0; i < edges.length; i++)
    	{
    		MDXHierInfo edgeHierInfo = edges[i].getHierarchyInfo();
        	if(edgeHierInfo.projectsHierarchy(hierarchy))
        	{
        		edge = edges[i];
        		break;
        	}
    	}
		
    	if ( edge != null )
    	{
    		int[] types = { OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.COGMDX_NEST };
    		
    		List<IXQEQueryNode> cogMDXGroupNestNodes = edge.getDescendantsOfTypesOrdered(types, false);
    		
    		Iterator<IXQEQueryNode> it = cogMDXGroupNestNodes.iterator();
    		IXQEQueryNode topCogMDXGroupNest = null;
    		while( it.hasNext() )
    		{
    			AbstractMDXSet groupNest = (AbstractMDXSet)it.next();    			
    			
    		    // Skips a node for which isAncestor reports the current top node, and skips groups
    		    // whose detail property is "false".
    		    if( ( topCogMDXGroupNest == null || ! groupNest.isAncestor(topCogMDXGroupNest ) ) &&
    		    		(groupNest.getType() != OLAPNodeTypeEnum.COGMDX_GROUP || ! "false".equals(((CogMDXGroup)groupNest).getDetailProperty())) )
				{
    		    	AbstractMDXSet targetSet = (AbstractMDXSet)groupNest.getChild(0);
    		    	
    		    	MDXHierInfo hierInfo = targetSet.getHierarchyInfo();
    	    		if( hierInfo.projectsHierarchy(hierarchy) )
    	    		{			    		
    	    			MDXLevelInfo levelInfo = groupNest.getLevelInfo();
    	    			// Calculation levels are removed before the levels are counted, so a
    	    			// grouping that projects only calculated levels of the hierarchy is
    	    			// skipped.
    	    			levelInfo.removeCalculationLevels( hierarchy );
    	    			
    	    			// Sets that DFSLApplicationUtil.isSetANoMemberOnly flags are skipped too,
    	    			// and leave the current top node as it was.
    	    			if ( levelInfo.getNumProjectedLevels( hierarchy ) == 0 ||
    	    				DFSLApplicationUtil.isSetANoMemberOnly(targetSet) )
    	    			{
    	    				continue;
    	    			}
    	    			
    	    			outermostProjectedSetsInHierarchy.add(targetSet);

    	    			// Example: with deCluster at a City level, a group projecting only City
    	    			// becomes the top node, so later nodes tied to it by isAncestor are
    	    			// skipped. A group projecting Country and City resets it to null, and the
    	    			// search goes on. passesNodeCondition passes a null deCluster.
    	    			if( levelInfo.getNumProjectedLevels( hierarchy ) == 1 && levelInfo.getProjectedLevel( hierarchy, 0) == deCluster )
    	    			{
    	    				topCogMDXGroupNest = groupNest;    	    				
    	    			}
    	    			else
    	    			{
    	    				topCogMDXGroupNest = null;
    	    			}
    	    		}
				}
    		}
    	}
    	
    	return outermostProjectedSetsInHierarchy;    	
	}

	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		
		// Compared by identity with Boolean.TRUE, the constant that apply stores.
		if(node.getPropertyValue("SummaryFilterDistributed") == Boolean.TRUE)
		{
			traceNodeCondition(false, "The summary filter has already been distributed.", trace);
			return false;
		}

		CogMDXSummaryFilter summaryFilter = (CogMDXSummaryFilter)node;
		List<String> scopedDataItemNames = summaryFilter.getScopedDataItemNames();

		// This transformation works out the scope itself, so a filter that already has scope names
		// is an internal error rather than a quiet decline.
		if(scopedDataItemNames.size() > 0)
		{
			node.throwInternalError("The target CogMDXSummaryFilter node has a scope defined.");
		}
		
		node.throwOnInvalidChildCategories();
		CogMDXIn in = (CogMDXIn)summaryFilter.getChild(0);
		in.throwOnInvalidChildCategories();
		
		// Only the first projected hierarchy is read here; apply later requires that there be
		// exactly one.
		IHierarchy filterHierarchy = ((AbstractMDXSet)in.getChild(0)).getHierarchyInfo().getProjectedHierarchy(0);
		
		MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		
    	MDXEdge[] edges = mdxQuery.getEdges();
		boolean queryProjectsNonMeasureHierarchy = false;
    	// Only edges with a non-measure hierarchy are examined. Any of them that projects the
    	// filter hierarchy must give a top-most set whose group/nest has a refDataItem, or apply
    	// could not derive a scope.
    	for(int i = 0; i < edges.length; i++)
    	{
    		MDXHierInfo edgeHierInfo = edges[i].getHierarchyInfo();
        	if(edgeHierInfo.getNumberOfNonMeasureHierarchiesProjected() != 0)
        	{
        		queryProjectsNonMeasureHierarchy = true;        		
        		
	        	if(edgeHierInfo.projectsHierarchy(filterHierarchy))
	        	{
	        		List<AbstractMDXSet> detailSets = DistributeMemberSummaryFilter.getGroupNestTopMostSets( mdxQuery, filterHierarchy, null );
	        		
	        		if( detailSets.isEmpty() )
	        		{
	        			traceNodeCondition(false, "The MDXQuery do not project any sets in hierarchy " + filterHierarchy.getUniqueName() + "", trace);
	        			return false;
	        		}
	        		// Only the first top-most set is checked for a group/nest parent and a name.
	        		IXQEQueryNode parentGroupNest = detailSets.get(0).getAncestorOfTypes( new int[] { OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.COGMDX_NEST } );
	        		
	        		if( parentGroupNest == null )
	        		{
	        			node.throwInternalError("Unabled to locate CogMDXGroup/Nest parent for detail set.");
	        		}
	        		
	        		String refDataItemName = (String)parentGroupNest.getPropertyValue( "refDataItem" );
	        				        		
	        		if( refDataItemName == null || refDataItemName.length() == 0 )
	        		{
	        			traceNodeCondition(false, "The refDataItem property has not been set on the detail CogMDXGroup/Nest nodes that project hierarchy " + filterHierarchy.getUniqueName(), trace);
	        			return false;        			
	        		}
	        	}
        	}
    	}
    	if ( ! queryProjectsNonMeasureHierarchy )
    	{
    		traceNodeCondition(false, "The edges of the MDXQuery do not project any non-Measure hierarchies.", trace);
    		return false;            		
    	}
    	
		if(summaryFilter.getDefaultScopeName().compareTo("detail") != 0)
		{
			traceNodeCondition(false, "The target CogMDXSummaryFilter node does not have for_detail scope. The default scope is for_report.", trace);
			return false;
		}
		
		// Every COGMDX_SUMMARYFILTER node must be marked distributed, and none of their apply
		// nodes may remain in the query, before this filter is handled.
		IXQEQueryNode[] cogMDXSummaryFilterNodes = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_SUMMARYFILTER, false);
	  	for(IXQEQueryNode MemberSF : cogMDXSummaryFilterNodes)
	  	{
	  		if(MemberSF.getPropertyValue("SummaryFilterDistributed") != Boolean.TRUE)
	  		{
				traceNodeCondition(false, "The MDXQuery still contains measure Summary Filter nodes that have not yet been distributed to the MDXQuery.", trace);
				return false;	  			
	  		}
	  	}
	  	IXQEQueryNode[] applySummaryFilterNodes = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.TNODE_APPLY_SUMMARY_FILTER_TO_SET, false);
	  	if(applySummaryFilterNodes.length > 0)
	  	{
	  		traceNodeCondition(false, "The MDXQuery still contains measure summary filter nodes that have not yet been applied to the MDXQuery.", trace);
	  		return false;
	  	}
	  	
	  	traceNodeCondition(true, "The transformation can be applied to the target node.", trace);
		return true;
	}
}
