/*
 * Applies a summary filter that has a single scope to the set under a
 * TNODE_APPLY_SUMMARY_FILTER_TO_SET node during pass 17. passesNodeCondition lets the rewrite run
 * only when the filter has one scope, all summary filters in the query have been distributed, and,
 * if several edges project non-measure hierarchies, every such tnode already holds its opposite
 * edge sets. apply wraps the tnode's first child in an MDXFilter carrying a copy of the filter
 * condition. It then builds an aggregation set from the nested and opposite edge sets and hands it
 * to SFUtil with that same condition, optionally flags projected measures for detail scope, and
 * finally removes the tnode.
 */
package com.norbevia.xqe.transformation.olap.summaryfilter;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.olap.AbstractMDXBooleanExpression;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.CogMDXSummaryFilter;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXFilter;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeApplySummaryFilterToSet;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

final public class ApplySummaryFilterSingleScopeToSet extends Transformation 
{
    public ApplySummaryFilterSingleScopeToSet(){
    	mName = "Apply Summary Filter To Detail Set.";
    	mPassNumbers = new int[]{17};
        mTypes = new int[]{OLAPNodeTypeEnum.TNODE_APPLY_SUMMARY_FILTER_TO_SET};
    }
    
    @Override
    public void apply (IXQEQueryNode node, PlanningEnvironment ce)
    {
    	XQENodeFactory nf = ce.getNodeFactory();
        
        TNodeApplySummaryFilterToSet tNode = (TNodeApplySummaryFilterToSet) node;
        // Read before applyFilterTransformation runs, because after that call the tnode's first
        // child is the new MDXFilter rather than the compensation node.
        boolean isUnbalanced = (tNode.getChild(0).getType() == OLAPNodeTypeEnum.TNODE_UNB_COMPENSATION)? true : false;

        Integer summaryFilterId = tNode.getSummaryFilterId();
        CogMDXSummaryFilter cogMDXSummaryFilter = (CogMDXSummaryFilter)nf.getNodeIndex().getNodeByID(summaryFilterId);
        // A deep copy is used so the CogMDXSummaryFilter keeps its own condition; this copy is the
        // instance placed under the new MDXFilter.
        AbstractMDXBooleanExpression condition = (AbstractMDXBooleanExpression)nf.deepCopyNode(cogMDXSummaryFilter.getChild(0));
        applyFilterTransformation(ce, tNode, condition);
        
        AbstractMDXSet aggrSet = null;
        // aggrSet stays null when there is neither a nested set nor opposite edge sets, and then
        // the SFUtil call on the condition is skipped.
        if(tNode.hasNestedSet()) {
        	aggrSet = (AbstractMDXSet) nf.deepCopyNode(tNode.getNestedSet());

            // remove any set that matches the unfiltered nested set
            // which is any expression
            aggrSet = SFUtil.removeSetFromAncestorLevels(aggrSet, tNode);
        }
        
        // aggrSet may still be null here when the tnode has opposite edge sets but no nested set.
        if(tNode.hasOppositeEdgeSets()) {
            aggrSet = SFUtil.applyOppositeEdgeTransformation(ce, tNode, aggrSet);
        }
        // The condition passed below is the one already under the MDXFilter, so whatever SFUtil
        // leaves in it is what the filter holds.
        if(aggrSet != null) {
            SFUtil.setProjectDetailsOnlyOnCogMDXGroups(aggrSet);
            
            AbstractMDXSet unbalancedSet = null;
            if(isUnbalanced) {
            	// For an unbalanced child, builds a one-tuple set holding the current member of
            	// aggrSet's first projected hierarchy and passes it to SFUtil.
            	unbalancedSet = (AbstractMDXSet)nf.createNode(OLAPNodeTypeEnum.MDX_SET);
            	MDXTuple mdxTuple = (MDXTuple)nf.createNode(OLAPNodeTypeEnum.MDX_TUPLE);
            	IHierarchy hierarchy = aggrSet.getHierarchyInfo().getProjectedHierarchy(0);
            	mdxTuple.addChild(MDXBuilder.buildMDXCurrentMemberExpr(nf, hierarchy));            	
            	unbalancedSet.addChild(mdxTuple);    	
            }
            SFUtil.aggrCtxtDepValExprCondOperands(ce, aggrSet,condition, true, unbalancedSet, tNode);
        }        
        //only add filters to the defining measure for detail scope
        MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // Only a detail-scope filter on a query with more than one edge goes on to flag projected
        // measures.
        if (cogMDXSummaryFilter.getDefaultScopeName().equals("detail")
            && mdxQuery.getNumberOfEdges() > 1) {
        	
        	// Get the parent MDXEdge
        	MDXEdge edge = (MDXEdge)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);        
        	// Flags measures when the tnode has no enclosing edge or its edge contains calculated
        	// member references.
        	if (edge == null || edge.getDescendantsOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, false).length > 0)
            {      
	        	// Child 0 is now the MDXFilter from applyFilterTransformation, so this is the
	        	// filtered set's level info, and only its first projected hierarchy is used.
	        	MDXLevelInfo level = ((AbstractMDXSet)tNode.getChild(0)).getLevelInfo();
		    	IHierarchy hier = level.getHierarchyInfo().getProjectedHierarchy(0);
		    	MDXLevelInfo scopedLevel = null;
		 
		    	// only apply summary filters to nested expressions in the dimension
		        // that is associated to the tnode
		    	
		    	if(tNode.hasNestedSet() && tNode.getNestedSet().getHierarchyInfoForProjectedSets().projectsHierarchy(hier)) {
		    		// scopedLevel stays null unless the nested set projects the same hierarchy;
		    		// otherwise it holds just that hierarchy's projected levels.
		    		scopedLevel = new MDXLevelInfo();
		    		scopedLevel.addProjectedLevels(level.getProjectedLevels(hier));
		    	}
	            SFUtil.flagApplySummaryFilterToProjectedMeasures(nf, mdxQuery, summaryFilterId, scopedLevel, condition);   
        	}
        }
       	// Detaches all but the first child, which is the MDXFilter, before extracting the tnode.
       	node.detachChildrenExceptFirst();
    	node.extract();
    }
    
    private void applyFilterTransformation(PlanningEnvironment ce, TNodeApplySummaryFilterToSet tNode, AbstractMDXBooleanExpression condition)
    {
        XQENodeFactory nf = ce.getNodeFactory();
        // The filter is created with no source node, and insertParent places it between the tnode
        // and its first child; the condition is then added after that child.
        MDXFilter mdxFilter = (MDXFilter)nf.createNode(OLAPNodeTypeEnum.MDX_FILTER);
        tNode.getChild(0).insertParent(mdxFilter);
        mdxFilter.addChild(condition);
    }
    
   @Override
 	public boolean passesNodeCondition (IXQEQueryNode node, PlanningEnvironment ce)
   {
	   // Concerns:
	   // 1. does the summary filter scope isn't for one for edge?
	   // 2. are the child nodes of the tnode invalid?
	   // 3. has this summary filter not yet been distributed to the mdxquery?

	   XQENodeFactory nf = ce.getNodeFactory();
	   XQETrace       tc = ce.getTrace();

       TNodeApplySummaryFilterToSet tNode = (TNodeApplySummaryFilterToSet) node;
       
        // get the summary filter node
        Integer summaryFilterId = tNode.getSummaryFilterId();
        CogMDXSummaryFilter cogMDXSummaryFilter = (CogMDXSummaryFilter)nf.getNodeIndex().getNodeByID(summaryFilterId);
        // Accepts exactly one scoped data item, or several when they all lie on a single edge;
        // zero scoped items is rejected.
        if (cogMDXSummaryFilter.getScopedDataItemNames().size() != 1) {
        	// several scoped data items still count as a single scope when they are all on one edge
        	if (cogMDXSummaryFilter.getScopedDataItemNames().size() == 0 || cogMDXSummaryFilter.getNumberOfScopedEdges() != 1) {
        		traceNodeCondition (false, "The CogMDXSummaryFilter for the target TNodeApplySummaryFilterToSet doesn't have only one scope." , tc);
        		return false;
        	}
        }
    	   

       if(!node.validateChildCategories()) {
    	   traceNodeCondition (false, "The child nodes of the target TNodeApplySummaryFilterToSet node are invalid.", tc);
    	   return false;
       }

       // 3. has this summary filter not yet been distributed to the mdxquery?
       MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
       // A summary filter outside this query is treated as an internal error, not as a failed
       // condition.
       if( ! cogMDXSummaryFilter.isAncestor(mdxQuery)){
           node.throwInternalError("Internal Error.");
       }

       CogMDXGroup parentCogMDXGroup = (CogMDXGroup) node.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
       // Throws when there is no enclosing CogMDXGroup or when the tnode is not projected by that
       // group.
       if (parentCogMDXGroup == null || parentCogMDXGroup.isDescendantOfNodeInSubtree(parentCogMDXGroup, 0) || !parentCogMDXGroup.isProjectedDescendant((AbstractMDXNode)node) )
    	   node.throwInternalError("");

       // check that all summary filters have been distributed to the query
       IXQEQueryNode [] cogMDXSummaryFilterNodes = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_SUMMARYFILTER, false);
       for(int i=0; i<cogMDXSummaryFilterNodes.length; i++) {
           // Compares by reference with Boolean.TRUE, so a missing property counts as not yet
           // distributed.
           if(cogMDXSummaryFilterNodes[i].getPropertyValue("SummaryFilterDistributed") != Boolean.TRUE) {
        	   traceNodeCondition (false, "The MDXQuery still contains CogMDXSummaryFilter nodes that have not yet been distributed to the MDXQuery.", tc);
        	   return false;
           }
       }

    // 4. are there multiple edges that project non measure hierarchies and if the transformation has been applied.
       if(mdxQuery.getNumberOfEdges() > 1 && SFUtil.getNumEdgesThatProjectNonMeasureHierachies(mdxQuery) > 1) {
           // With several edges projecting non-measure hierarchies, this tnode and every other one
           // in the query must already hold opposite edge sets; otherwise the rewrite waits.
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
       
       
      traceNodeCondition (true, "The transformation can be applied to the target node.", tc);
       return true;
   }
   
}
