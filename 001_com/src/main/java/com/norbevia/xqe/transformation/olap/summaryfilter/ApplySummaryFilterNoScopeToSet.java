package com.norbevia.xqe.transformation.olap.summaryfilter;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.olap.AbstractMDXBooleanExpression;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.CogMDXSummaryFilter;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXFilter;
import com.norbevia.xqe.ast.olap.MDXMembers;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeApplySummaryFilterToSet;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Rewrites a TNodeApplySummaryFilterToSet whose summary filter has no scoped data items and report
 * default scope, then removes the tnode.
 */
public class ApplySummaryFilterNoScopeToSet extends Transformation 
{
    public ApplySummaryFilterNoScopeToSet(){
    	mName = "Apply Summary Filter To Detail Set.";
    	mPassNumbers = new int[]{17};
        mTypes = new int[]{OLAPNodeTypeEnum.TNODE_APPLY_SUMMARY_FILTER_TO_SET};
    }
    

    @Override
	public void apply (IXQEQueryNode node, PlanningEnvironment ce)
    {
    	TNodeApplySummaryFilterToSet tNode = (TNodeApplySummaryFilterToSet) node;
    	IXQENodeFactory nf = ce.getNodeFactory();
        
        // The summary filter condition is applied to a copy of the edge set and added as
        // MDXFilter nodes, either under the top level cogmdxgroups or around the edge set
        
        // Get the MDXEdge parent
        IXQEQueryNode edge = node.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
        
        // Copy the edge pick list 
        IXQEQueryNode forReportSet = nf.deepCopyNode(edge.getChild(0));
        
        // Remove the tnodes from the copy
        IXQEQueryNode[] tNodes = forReportSet.getDescendantsOfType(OLAPNodeTypeEnum.TNODE_APPLY_SUMMARY_FILTER_TO_SET, false);
        // Nested tnodes in the copied pick list are reduced to their first child and extracted, so
        // the copy holds no pending tnodes.
        for (int j=0; j<tNodes.length; j++) {
        	IXQEQueryNode aTNode = tNodes[j];
			aTNode.detachChildrenExceptFirst();
			aTNode.extract();
		}
        // If a set on the edge is projected apply the summary filter to set and demote to summary filter
        if (((MDXEdge)edge).getHierarchyInfo().getNumberOfNonMeasureHierarchiesProjected() > 0) {
        
	        // The report set is evaluated apart from the edge context, so its top level groups and
	        // their projected members must not depend on context.
	        flagTopLevelCogMDXGroupContextIndependent(forReportSet);
	        
	        AbstractMDXSet forReportSetOpt = (AbstractMDXSet)forReportSet;
	
	        if(tNode.hasOppositeEdgeSets())
	        {
	            for(int i= 0; i<tNode.getOppositeEdgeSets().length; i++)
	            {
	                flagTopLevelCogMDXGroupContextIndependent(tNode.getOppositeEdgeSets()[i]);
	            }
	            
	            // May return a different set node, so the result replaces forReportSetOpt.
	            forReportSetOpt = SFUtil.applyOppositeEdgeTransformation(ce, tNode, forReportSetOpt);
	        }
	        
	            SFUtil.setProjectDetailsOnlyOnCogMDXGroups(forReportSetOpt);
	            Integer summaryFilterId = tNode.getSummaryFilterId();
	            CogMDXSummaryFilter cogMDXSummaryFilter = (CogMDXSummaryFilter)nf.getNodeIndex().getNodeByID(summaryFilterId);
	            MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
	            
	            // Apply the summary filter expression to all projected sets on the edges
	            MDXEdge [] edges = mdxQuery.getEdges();
	            // The first filter reuses forReportSetOpt itself; every later filter gets a fresh
	            // deep copy, because one set node cannot sit under two filters.
	            boolean copySet = false;
	            
	            for (int i=0; i<edges.length; i++) {
	            	// Only if a non measure hierarchy is projected on the edge
	            	MDXHierInfo edgeHierInfo = edges[i].getHierarchyInfo();
	            	if (edgeHierInfo.getNumberOfNonMeasureHierarchiesProjected() != 0) {
	            		// Get the top level cogmdxgroups in the pick list 
		        		List<CogMDXGroup> cogMDXGroupNodes = getTopLevelCogMDXGroupFromEdge(edges[i]);
		        		//Add a filter for each top level cogmdxgroup child
		        		Iterator<CogMDXGroup> it = cogMDXGroupNodes.iterator();
		        		while (it.hasNext()) {
		        			// Create the filter
			    	    	AbstractMDXBooleanExpression condition = (AbstractMDXBooleanExpression)nf.deepCopyNode(cogMDXSummaryFilter.getChild(0));
		            		CogMDXGroup topCogMDXGroup = it.next();
		            		// Apply the expression to the sets and demote to filter
		            		if (copySet) {
		            	        forReportSetOpt = (AbstractMDXSet) nf.deepCopyNode(forReportSetOpt);
		            		}
		                    SFUtil.aggrCtxtDepValExprCondOperands(ce, forReportSetOpt,condition, false, null, tNode);
		                    copySet = true;
		                    // Add the filter
		            	    MDXFilter mdxFilter = (MDXFilter)nf.createNode(OLAPNodeTypeEnum.MDX_FILTER, tNode);
		            	    // Wraps the group's first child, so each top level group on each
		            	    // projecting edge is filtered separately.
		            	    topCogMDXGroup.getChild(0).insertParent(mdxFilter);
		                    mdxFilter.addChild(condition);
		            	}
	            	}
            	}
        } else	{

            Integer summaryFilterId = tNode.getSummaryFilterId();
            CogMDXSummaryFilter cogMDXSummaryFilter = (CogMDXSummaryFilter)nf.getNodeIndex().getNodeByID(summaryFilterId);
    	    AbstractMDXBooleanExpression condition = (AbstractMDXBooleanExpression)nf.deepCopyNode(cogMDXSummaryFilter.getChild(0));
    	    // Add the filter around the edge set
    	    MDXFilter mdxFilter = (MDXFilter)nf.createNode(OLAPNodeTypeEnum.MDX_FILTER, forReportSet);
    	    edge.getChild(0).insertParent(mdxFilter);
    	    mdxFilter.addChild(condition);
        }
        
		// Must run before the tnode is extracted below; the tnode's first child stays in the tree
		// in its place.
		ce.enableLockNodeQueryPlanning(OLAPNodeTypeEnum.TNODE_REMOVE_NON_DETAIL_SETS);
        // Remove this tnode

		node.detachChildrenExceptFirst();
    	node.extract();
    }
    
    /**
     * Raises an internal error when the set has no CogMDXGroup, because the report set cannot be
     * evaluated without one.
     */
    private void flagTopLevelCogMDXGroupContextIndependent(IXQEQueryNode forReportSet) 
    {
        List<CogMDXGroup> cogMDXGroupNodes = getTopLevelCogMDXGroupFromEdge(forReportSet);
        
        if(cogMDXGroupNodes == null || cogMDXGroupNodes.isEmpty()) {
            forReportSet.throwInternalError("Can not find CogMDXGroup child.");
        }
        
        // for each top level cogmdxgroup child of the mdxedge,
        // flag the cogmdxgroup as context independent
        Iterator<CogMDXGroup> it = cogMDXGroupNodes.iterator();
        while (it.hasNext()) {
        	CogMDXGroup topLevelGroup = it.next();
	        topLevelGroup.flagContextIndependent();

	        // for any normal mdxmembers nodes that are projected by topLevelGroup,
	        // flag as context independent
	        IXQEQueryNode[] membersFunction = topLevelGroup.getDescendantsOfType(OLAPNodeTypeEnum.MDX_MEMBERS, true);
	        // Only members projected by the group are flagged; unprojected members keep their
	        // context.
	        for(int i=0; i<membersFunction.length; i++) {
	            if(topLevelGroup.isProjectedDescendant((MDXMembers)membersFunction[i])) {
	                ((MDXMembers)membersFunction[i]).flagContextIndependent();
	            }
	        }
        }
    }
    
    /**
     * Returns the top level CogMDXGroup nodes of the given edge set.
     */
    private List<CogMDXGroup> getTopLevelCogMDXGroupFromEdge(IXQEQueryNode forReportSet) 
    {
       List<CogMDXGroup> cogMDXGroupNodes= new ArrayList<CogMDXGroup>();
    	
        if( forReportSet.getChild(0).getType() == OLAPNodeTypeEnum.MDX_SET) { 
          IXQEQueryNode [] cogMDXGroups = forReportSet.getChild(0).getChildrenOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
	    	for(int i=0; i< cogMDXGroups.length; i++) {
	    		cogMDXGroupNodes.add((CogMDXGroup)cogMDXGroups[i]);
	        }   	
        }
    	if (cogMDXGroupNodes.isEmpty()) {
    		// if there are no top level cogmdxgroup, since this is an edge, ordered descendants should
            // give the first cogmdxgroup
    	    List<IXQEQueryNode> cogMDXGroups = forReportSet.getDescendantsOfTypeOrdered(OLAPNodeTypeEnum.COGMDX_GROUP, true);
    	    // Throws when the set holds no CogMDXGroup at all, so callers must pass a set that
    	    // contains one.
    	    cogMDXGroupNodes.add((CogMDXGroup)cogMDXGroups.get(0));
    	}
        
    	return cogMDXGroupNodes;
    }
 

   @Override
 	public boolean passesNodeCondition (IXQEQueryNode node, PlanningEnvironment ce)
   {
	   // Concerns:
	   // 1. does the summary filter scope isn't for report?
	   // 2. are the child nodes of the tnode invalid?
	   // 3. has this summary filter not yet been distributed to the mdxquery?

	   XQENodeFactory nf = ce.getNodeFactory();
	   XQETrace       tc = ce.getTrace();

       TNodeApplySummaryFilterToSet tNode = (TNodeApplySummaryFilterToSet) node;
       
        // get the summary filter node
        Integer summaryFilterId = tNode.getSummaryFilterId();
        CogMDXSummaryFilter cogMDXSummaryFilter = (CogMDXSummaryFilter)nf.getNodeIndex().getNodeByID(summaryFilterId);
        // Any scoped data item makes this a scoped filter handled by another transformation.
        if (!cogMDXSummaryFilter.getScopedDataItemNames().isEmpty()) {
        	traceNodeCondition (false, "The CogMDXSummaryFilter for the target TNodeApplySummaryFilterToSet does not have for report scope." , tc);
        	return false;
        }

       if(!node.validateChildCategories()) {
    	   traceNodeCondition (false, "The child nodes of the target TNodeApplySummaryFilterToSet node are invalid.", tc);
    	   return false;
       }

       // 3. has this summary filter not yet been distributed to the mdxquery?
       MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
       if(mdxQuery == null || !cogMDXSummaryFilter.isAncestor(mdxQuery)){
           cogMDXSummaryFilter.throwInternalError("The target CogMDXSummaryFilter node is not a descendant of an MDXQuery node.");
       }
       // Waits until every summary filter in the query is flagged as distributed, so all filters
       // see the same tree.
       IXQEQueryNode [] cogMDXSummaryFilterNodes = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_SUMMARYFILTER, false);
       for(int i=0; i<cogMDXSummaryFilterNodes.length; i++) {
           if(cogMDXSummaryFilterNodes[i].getPropertyValue("SummaryFilterDistributed") != Boolean.TRUE) {
        	   traceNodeCondition (false, "The MDXQuery still contains CogMDXSummaryFilter nodes that have not yet been distributed to the MDXQuery.", tc);
        	   return false;
           }
       }

       // 4. are there multiple edges that project non measure hierarchies and if the transformation has been applied.
       if(mdxQuery.getNumberOfEdges() > 1 && SFUtil.getNumEdgesThatProjectNonMeasureHierachies(mdxQuery) > 1) {
           if(!tNode.hasOppositeEdgeSets()) {
        	   traceNodeCondition (false, "The query contains multiple edges that project a non-Measure hierarchy and these opposite edge expressions have not get been copied to the target TNodeApplySummaryFilterToSet node.", tc);
        	   return false;
           }
           IXQEQueryNode [] tNodes =  mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.TNODE_APPLY_SUMMARY_FILTER_TO_SET, false);
           for(int i=0; i<tNodes.length; i++) {
               if(tNodes[i] == node) {
                   continue;
               }
               if(!((TNodeApplySummaryFilterToSet)tNodes[i]).hasOppositeEdgeSets()) {
	        	   traceNodeCondition (false, "The query contains multiple edges that project a non-Measure hierarchy and there are TNodeApplySummaryFilterToSet nodes in the query that do not yet have copies of these opposite edge expressions.", tc);
	            	return false;
               }
           }
       }
       CogMDXGroup parentCogMDXGroup = (CogMDXGroup) node.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
       if (parentCogMDXGroup == null)
    	   node.throwInternalError("");
       
       
       // Only a tnode under the outermost CogMDXGroup qualifies; nested groups are left for other
       // passes.
       if (parentCogMDXGroup.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP) != null)
       {
    	   traceNodeCondition (false, "The summary filter is not at the top CogMDXGroup on the edge.", tc);
    	   return false;
       }
       
	   // does the summary filter have for report scope?
       if (cogMDXSummaryFilter.getScopedDataItemNames().isEmpty() &&
    		   cogMDXSummaryFilter.getDefaultScopeName().compareTo("report") == 0 )
       {
    	   traceNodeCondition (true, "The CogMDXSummaryFilter for the target TNodeApplySummaryFilterToSet has for report scope.", tc);
           return true;
       }   
	    	traceNodeCondition (false, "The CogMDXSummaryFilter for the target TNodeApplySummaryFilterToSet doesn't have for report scope.", tc);
	    	return false;
   }

}
