/*
 * Places a summary filter whose default scope is "report" above a grouping set on the query's
 * edges. passesNodeCondition accepts only a filter inside an MDXQuery that
 * ValidateSummaryFilterCondition has marked, that is not yet distributed and that has no explicit
 * scope names. apply puts a TNodeApplySummaryFilterToSet above the child of the first
 * non-report-summary group on the first edge with a non-measure hierarchy. If that fails it uses
 * the first group on edge 0 instead. SummaryFilterDistributed then marks the node, and
 * DistributeMemberSummaryFilter waits for that mark.
 */
package com.norbevia.xqe.transformation.olap.summaryfilter;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.CogMDXSummaryFilter;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeApplySummaryFilterToSet;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

public class DistributeScopelessSummaryFilter extends Transformation
{
	    public DistributeScopelessSummaryFilter()
	    {
	        mName = "DistributeScopelessSummaryFilter";
	        mPassNumbers = new int[] { 17 };            
	        mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_SUMMARYFILTER }; 
	    }
	    
	    @Override
	    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	    {
			IXQENodeFactory factory = environment.getNodeFactory();
			CogMDXSummaryFilter summaryFilter = (CogMDXSummaryFilter)node;
			MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

	    	MDXEdge[] edges = mdxQuery.getEdges();
				    
			// Only the first edge with a non-measure hierarchy is used; the break at the end of
			// this branch ends the loop whether or not a group took the apply node.
			for(int i = 0; i < edges.length; i++)
			{
				MDXHierInfo edgeHierInfo = edges[i].getHierarchyInfo();
				if(edgeHierInfo.getNumberOfNonMeasureHierarchiesProjected() > 0 )
				{
					TNodeApplySummaryFilterToSet tNode = (TNodeApplySummaryFilterToSet) factory.createNode(
							OLAPNodeTypeEnum.TNODE_APPLY_SUMMARY_FILTER_TO_SET, summaryFilter);
					//get all descendants of cogmdxgroup nodes off of the edge
					List<IXQEQueryNode> cogMDXGroupNodes = edges[i].getDescendantsOfCategoryOrdered( OLAPNodeTypeEnum.COGMDX_GROUP, false);
					// Groups come in the order getDescendantsOfCategoryOrdered returns them; the
					// first that is not a COGMDX_REPORTSUMMARY gets the apply node, placed between
					// the group and its child set.
					for( IXQEQueryNode grp : cogMDXGroupNodes)
					{
						if ( grp.getType() != OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY)
						{
							CogMDXGroup topCogMDXGroup = (CogMDXGroup)grp;
							tNode.setSummaryFilterId(node.getId());
							IXQEQueryNode targetSet = topCogMDXGroup.getChild(0);	
							targetSet.insertParent(tNode);
							break;
						}							
					}					
					// Set only when a group on this edge took the apply node; otherwise the
					// fallback below inserts it.
					node.setPropertyValue("SummaryFilterDistributed", Boolean.valueOf(tNode.getParent() != null));
					break;
			    }	
			}	
			// summary filter not inserted
			// insert scoped node off of outermost cogMdxgroup
			if(node.getPropertyValue("SummaryFilterDistributed") == null || node.getPropertyValue("SummaryFilterDistributed") != Boolean.TRUE)
			{
				// Reached when no edge projects a non-measure hierarchy, or when the chosen edge
				// held only report summaries. A new apply node then goes above the child of the
				// first group-category node on edges[0], whatever its type.
				TNodeApplySummaryFilterToSet tNode = (TNodeApplySummaryFilterToSet) factory.createNode(
						OLAPNodeTypeEnum.TNODE_APPLY_SUMMARY_FILTER_TO_SET, summaryFilter);
				//get all descendants of cogmdxgroup nodes off of the edge
				List<IXQEQueryNode> cogMDXGroupNodes = edges[0].getDescendantsOfCategoryOrdered( OLAPNodeTypeEnum.COGMDX_GROUP, false);
				CogMDXGroup topCogMDXGroup = (CogMDXGroup)cogMDXGroupNodes.get(0);
				tNode.setSummaryFilterId(node.getId());
				IXQEQueryNode targetSet = topCogMDXGroup.getChild(0);	
				targetSet.insertParent(tNode);
			}
			// Set unconditionally so that passesNodeCondition, which checks it before anything
			// else, declines this node from now on.
			node.setPropertyValue("SummaryFilterDistributed", Boolean.TRUE);
	    }
	    
		@Override
		public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
		{
			XQETrace trace = environment.getTrace();
			IXQEQueryNode mdxQuery = node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
			
			if(mdxQuery == null)
			{
				traceNodeCondition(false, "The target CogMDXSummaryFilter node is not a descendant of an MDXQuery node.", trace);
				return false;
			}
			
			if( node.getPropertyValue("SummaryFilterDistributed") == Boolean.TRUE )
			{
				traceNodeCondition(false, "The summary filter has already been distributed.", trace);
				return false;
			}
			
			// Requires ValidateSummaryFilterCondition to have run on this node first, which orders
			// that transformation ahead of this one.
			if( node.getPropertyValue("ValidateSummaryFilterConditionApplied") != Boolean.TRUE )
			{
				traceNodeCondition(false, "The ValidateSummaryFilterCondition transformation has not yet been applied to the target node.", trace);
				return false;
			}
			
			CogMDXSummaryFilter summaryFilter = (CogMDXSummaryFilter)node;
			List<String> scopedDataItemNames = summaryFilter.getScopedDataItemNames();
			// Scoped filters are declined here with a trace rather than treated as errors.
			if(scopedDataItemNames.size() > 0)
			{
				traceNodeCondition(false, "The target CogMDXSummaryFilter has explicit scopes. DistributeSummaryFilterToSets should be applied.", trace);
				return false;
			}
			
			// The default scope name must equal "report" exactly; any other value, "detail"
			// included, is declined.
			if(summaryFilter.getDefaultScopeName().compareTo("report") == 0)
			{
				traceNodeCondition(true, "The target CogMDXSummaryFilter has for report scope.", trace);
		        return true;
			}
			else
			{
				traceNodeCondition(false, "The CogMDXSummaryFilter doesn't have for report scope.", trace);
				return false;
			}
		}
	    
}
