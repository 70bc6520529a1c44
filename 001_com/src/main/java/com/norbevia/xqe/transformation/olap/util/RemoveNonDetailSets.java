/*
 * Rewrites the subtree under a TNODE_REMOVE_NON_DETAIL_SETS marker node in place, then extracts
 * the marker itself. apply runs its passes in a fixed order: detach report summary nodes, replace
 * sort nodes with their source, drop group/nest nodes whose first operand projects measures, drop
 * group/nest nodes that MiscellaneousUtilities.hasDetailSet reports as having no detail part (or
 * swap their first operand for a default member set), and finally strip measure operands from
 * CrossJoins flagged as set alias definitions. Both nest passes share cleanupParentNode, which
 * prunes the empty sets and single-operand CrossJoins that a removal leaves behind.
 * passesNodeCondition gates apply on a single AbstractMDXSet child.
 */
package com.norbevia.xqe.transformation.olap.util;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.BaseHierarchy;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXDefaultMember;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeApplySummaryFilterToSet;
import com.norbevia.xqe.ast.olap.TNodeSort;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.edgemapping.BuildXOLAPEdgeMappingUtilities;
import com.norbevia.xqeqte.QTESharedPassNumbers;

/**
 * Transformation that removes non-detail sets.
 * <p>
 * It can be applied only if there is only one target (AbstractMDXSet) child and if it does not project a dummy
 * hierarchy. This transformation removes report summary nodes and sort nodes, removes nests that project measures,
 * removes nests that do not define a detail part, and removes measures from set alias definitions within the target
 * AbstractMDXSet node.
 * </p>
 */
public final class RemoveNonDetailSets extends Transformation
{
    
    /**
     *  Intermediate IR attribute for a nested MDX Set in the subquery
     */
    public static final String STRING_NESTED_SET = "nestedSet";

    /**
     * Constructor.
     * @param sharedPassNumbers QTE Shared pass numbers.
     */
    public RemoveNonDetailSets(QTESharedPassNumbers sharedPassNumbers)
    {
        super(sharedPassNumbers);

        mName = "Remove Non Detail Sets";
        // Binds this transformation to the TNODE_REMOVE_NON_DETAIL_SETS marker node. Its pass
        // numbers come from the shared QTE pass numbers passed to the constructor.
        mTypes = new int[]{OLAPNodeTypeEnum.TNODE_REMOVE_NON_DETAIL_SETS};
    }

    /**
     * Executes the transformation.
     * @param node The target node.
     * @param environment The current planning environment
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // The factory builds the default member sets and the empty set that some passes put in
        // place of removed nodes.
        XQENodeFactory factory = environment.getNodeFactory();

        // The matching nodes are collected into an array before the loop, so detaching them while
        // the loop runs does not disturb the iteration.
        IXQEQueryNode[] cogMDXReportSummaryNodes = node.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY,
                                                                             true);
        IXQEQueryNode targetSet = node.getChild(0);
        // Taken before any removal, because the target set may be gone by the end; the empty-set
        // fallback near the end of apply needs this hierarchy.
        IHierarchy firstHier = ((AbstractMDXSet)targetSet).getHierarchyInfo().getProjectedHierarchy(0);

        // For each report summary node.
        for (int i = 0; i < cogMDXReportSummaryNodes.length; i++)
        {
            IXQEQueryNode descendantNode = cogMDXReportSummaryNodes[i];
            // Depending on its context, each summary is detached, replaced by a default member
            // set, or removed together with its enclosing normalization group.
            detachReportSummaryNode(descendantNode, targetSet, factory);
        }

        // For each TNodeSort node, replace the TNodeSort node with its source (first child).
        IXQEQueryNode[] tNodeSortNodes = node.getDescendantsOfType(OLAPNodeTypeEnum.TNODE_SORT, true);
        for (int i = 0; i < tNodeSortNodes.length; i++)
        {
            TNodeSort tNodeSortNode = (TNodeSort)tNodeSortNodes[i];
            // Validates the sort node's children before its first child is taken as the source.
            tNodeSortNode.throwOnInvalidChildCategories();
            IXQEQueryNode set = tNodeSortNode.detachChild(0);
            // The detached source is swapped into the sort node's position in the parent, so the
            // order of the parent's operands is kept.
            tNodeSortNode.getParent().exchangeChildNode(tNodeSortNode, set);
        }

        // The same node types are matched by both nest passes below.
        int[] cogMDXGroupNestNodeType = 
        {OLAPNodeTypeEnum.COGMDX_NEST, OLAPNodeTypeEnum.COGMDX_GROUP};

        // Removes any non-dimension nests.
        IXQEQueryNode[] cogMDXGroupNestNodes = node.getDescendantsOfTypes(cogMDXGroupNestNodeType, true);

        for (int i = 0; i < cogMDXGroupNestNodes.length; i++)
        {
            AbstractMDXNode cogMDXGroupNest = (AbstractMDXNode)cogMDXGroupNestNodes[i];
            // node.getChild(0) is read afresh on each iteration rather than cached, so the check
            // sees the tree as earlier iterations left it. Nests that are not projected
            // descendants are left untouched.
            if (((AbstractMDXSet)node.getChild(0)).isProjectedDescendant(cogMDXGroupNest))
            {

                // Only the first operand's hierarchy info decides whether the nest is a measures
                // nest.
                MDXHierInfo hierInfo = ((AbstractMDXSet)cogMDXGroupNest.getChild(0)).getHierarchyInfo();
                if (hierInfo.projectsMeasures())
                {

                    // Removes all non-dimension nest destinations.
                    cogMDXGroupNest.throwOnInvalidChildCategories();

                    // The parent is captured before extract, because the nest is no longer in the
                    // tree afterwards and cleanup starts from this parent.
                    IXQEQueryNode parentNode = cogMDXGroupNest.getParent();
                    // The first operand is detached before extract, so only the nest's remaining
                    // children take its place in the tree.
                    cogMDXGroupNest.detachChild(cogMDXGroupNest.getChild(0));
                    cogMDXGroupNest.extract();

                    // A removal can leave an empty set or a CrossJoin with a single operand, and
                    // cleanupParentNode collapses these.
                    cleanupParentNode(parentNode, node);
                }
            }
        }
        
        
        // Removes any dimension nest that doesn't have a 'detail' part
        
        cogMDXGroupNestNodes = node.getDescendantsOfTypes(cogMDXGroupNestNodeType, true);

        // The nodes are collected again after the measures pass, because that pass has already
        // detached some nests. Measures nests are skipped here.
        for (int i = 0; i < cogMDXGroupNestNodes.length; i++)
        {
            AbstractMDXSet cogMDXGroupNest = (AbstractMDXSet)cogMDXGroupNestNodes[i];
            if (((AbstractMDXSet)node.getChild(0)).isProjectedDescendant(cogMDXGroupNest))
            {

                MDXHierInfo hierInfo = ((AbstractMDXSet)cogMDXGroupNest.getChild(0)).getHierarchyInfo();
                if (!hierInfo.projectsMeasures())
                {                     
                    // hasDetailSet honours an explicit "false" or "true" detail property on a
                    // group. Otherwise it looks for projected non-calculated levels on this nest,
                    // and then on the sibling groups inside an enclosing MDX_SET.
                    boolean detail = MiscellaneousUtilities.hasDetailSet(cogMDXGroupNest);
                                        
                    cogMDXGroupNest.throwOnInvalidChildCategories();                   
                    
                    if (!detail)
                    {
                         IXQEQueryNode parentNode = cogMDXGroupNest.getParent();  
                         if (parentNode ==  node && parentNode.getNumberChildren() == 0)
                         {
                             node.throwInternalError("No details found");
                             return;
                         }
                         
                         // This hierarchy is used both to build the replacement default member and
                         // to test whether the second operand projects the same hierarchy.
                         IHierarchy hierarchy = ((AbstractMDXNode)cogMDXGroupNest.getChild(0)).
                         getHierarchyInfo().getProjectedHierarchy(0);
                         // isAncestor(node) keeps the walk below the marker node, so it visits
                         // only the MDX_SET ancestors inside this subquery, from nearest to
                         // outermost.
                         IXQEQueryNode mdxSet = cogMDXGroupNest.getAncestorOfType(OLAPNodeTypeEnum.MDX_SET);                    
                                                 
                         boolean maintainHierInfo = false;
                         while (mdxSet != null && mdxSet.isAncestor(node))
                         {  
                             // Example: an enclosing MDX_SET with two operands that projects two
                             // hierarchies sets the flag; one that projects a single hierarchy
                             // clears it. A set with one operand keeps the flag's previous value.
                             if (mdxSet.getNumberChildren() > 1)
                             {
                             	//if the set projects only one hierarchy then the hierarchy 
                             	// info can be safely discarded since it will be requested again. 
                             	//However, if it projects multiple hierarchies, then we have to maintain 
                             	// the necessary hierarchy info.
                             	maintainHierInfo = 
                             	 (((AbstractMDXSet)mdxSet).getHierarchyInfo().getNumProjectedHierarchies() > 1);
                             }
                             // If the nest's second operand projects the same hierarchy, that
                             // operand already supplies the projection, so the flag is cleared and
                             // the walk moves on to the next MDX_SET up.
                             if (maintainHierInfo
                             	 && cogMDXGroupNest.getNumberChildren() > 1)
                             {
                             	//See if this summarize set has destinations from its parent. 
                             	MDXHierInfo secondChildHierInfo 
                             	       = ((AbstractMDXNode)cogMDXGroupNest.getChild(1)).getHierarchyInfo();
                             	if (secondChildHierInfo.projectsHierarchy(hierarchy))
                             	{
                             	    //Source set is determining the projection of this set	
                             		maintainHierInfo = false;
                             	}
                             }
                             // The first enclosing set that must keep the hierarchy ends the walk
                             // with the flag still true.
                             if (maintainHierInfo)
                             {
                            	 break;
                             }
                             mdxSet = mdxSet.getAncestorOfType(OLAPNodeTypeEnum.MDX_SET);                                                  
                         }     
                         
                         if (maintainHierInfo)
                         {
                             // The nest stays in place, and its first operand becomes a set
                             // holding the hierarchy's default member. This keeps the hierarchy
                             // projected inside a multi-hierarchy set.
                             MDXDefaultMember defaultMember 
                                    = MDXBuilder.buildMDXDefaultMemberExpr(factory, hierarchy);
                             IXQEQueryNode defaultMemberSet = MDXBuilder.buildMDXSetExpr(factory, defaultMember);
                             cogMDXGroupNest.getChild(0).exchange(defaultMemberSet);                                                      
                             
                         }
                         else
                         {
                             // Otherwise the nest is removed the same way as in the measures pass.
                             cogMDXGroupNest.detachChild(cogMDXGroupNest.getChild(0));
                             cogMDXGroupNest.extract();                             
                         }
                         
                         
                         // Runs after either branch, but only a removal can leave an empty parent
                         // to prune.
                         cleanupParentNode(parentNode, node);
                    }        
                }
            }
        }
        
        // Remove measures from MDXSetAliases.
        IXQEQueryNode[] setAliasNodes = node.getDescendantsOfType(OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION, false);
        for (int i = 0; i < setAliasNodes.length; i++)
        {
            // Starts at the nearest CrossJoin above the alias definition and climbs to the first
            // one that carries the isSetAliasDefinition property.
            IXQEQueryNode crossJoinNode = setAliasNodes[i].getAncestorOfType(OLAPNodeTypeEnum.MDX_CROSSJOIN);
            while (crossJoinNode != null)
            {
                if (crossJoinNode.getPropertyValue("isSetAliasDefinition") == null)
                {
                    crossJoinNode = crossJoinNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_CROSSJOIN);
                    continue;
                } 
                // j advances only when a child is kept, because detaching moves later children
                // down by one. Example: operands [A, M, B] with M a measure: A is kept and j
                // becomes 1; M is detached, giving [A, B] with j still 1; B is kept; the loop ends
                // at j = 2.
                for (int j = 0; j < crossJoinNode.getNumberChildren(); )
                {                                
                    MDXHierInfo hierInfo = ((AbstractMDXSet)crossJoinNode.getChild(j)).getHierarchyInfo();
                    if (hierInfo.projectsMeasures())
                    {                         
                        crossJoinNode.detachChild(crossJoinNode.getChild(j));
                        //don't increment j since detach already rearranges children
                    }
                    else
                    {
                       j++;
                    }
                }
                // A CrossJoin left with a single operand is replaced by that operand.
                if (crossJoinNode.getNumberChildren() == 1)
                {      
                    crossJoinNode.extract();
                }
                
                // Only the nearest flagged CrossJoin is stripped for each alias definition; outer
                // ones are not examined.
                break;
            }
        }

        // update the parent node property if this subquery is a nested set
        if (node.getNumberChildren() > 0 && node.getPropertyValue(STRING_NESTED_SET) != null)
        {
        	// The nested-set flag is passed to the parent summary filter only when this marker has
        	// content left and carries the nestedSet attribute.
        	if (node.getParent() != null && node.getParent().getType() == OLAPNodeTypeEnum.TNODE_APPLY_SUMMARY_FILTER_TO_SET)
        	{
        		((TNodeApplySummaryFilterToSet)node.getParent()).setNestedSet(true);
        	}
        }

        // for empty subqueries
        if (node.getNumberChildren() == 0 && node.getParent().isOfCategory(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION))
        {
      		// When every child has been removed under a summary function, an empty set on the
      		// first hierarchy recorded at the start is added, so the function still has an
      		// operand.
      		IXQEQueryNode emptySet = factory.createNode(OLAPNodeTypeEnum.COGMDX_EMPTYSET);
        	BaseHierarchy hier = MDXBuilder.buildMDXBaseHierarchyExpr(factory, firstHier);
   		    emptySet.addChild(hier);
   		    node.addChild(emptySet);
        }
        
        // Removes the marker node itself and leaves whatever remains of its subtree in its place.
        node.extract();
    }
    
    /**
     * Prunes the chain of sets emptied by a removal. A single-operand CrossJoin parent is
     * collapsed at once. Otherwise, starting at parentNode and climbing, each empty AbstractMDXSet
     * is detached from its own parent. The climb stops at the marker node, at a non-empty set, at
     * a non-set node, or when a detach leaves a CrossJoin with one operand, which is then
     * extracted.
     */
    void cleanupParentNode(IXQEQueryNode parentNode, IXQEQueryNode node)
    {
        if (parentNode.getType() == 
            OLAPNodeTypeEnum.MDX_CROSSJOIN && parentNode.getNumberChildren() == 1)
        {
            parentNode.extract();
        }
        else
        {
              while (true)
              {                        
                  if (parentNode != node
                   && parentNode.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)
                   && ((AbstractMDXSet)parentNode).isEmpty())
                  {
                      IXQEQueryNode emptySet = parentNode;
                      // parentNode moves up before the detach, so the next iteration examines the
                      // node that just lost a child.
                      parentNode = parentNode.getParent();               
                      parentNode.detachChild(emptySet);
                                     
                      if (parentNode.getType() == 
                          OLAPNodeTypeEnum.MDX_CROSSJOIN && parentNode.getNumberChildren() == 1)
                      {
                          parentNode.extract();
                          break;
                      }
                  }
                  else
                  {
                      break;
                  }
           }
        }
    }

    /**
     * Detaches a report summary node.
     * @param node Node to detach.
     * @param targetSet The set node corresponding to the target node.
     * @param factory The current node factory.
     */
    public static void detachReportSummaryNode(IXQEQueryNode node,
                                               IXQEQueryNode targetSet,
                                               IXQENodeFactory factory)
    {
        // Cleanup normalization groups
        CogMDXGroup topNormalizationGroup = null;
        // Covers a summary that is a direct child of a target set that is a default-member or
        // current-member hierarchy normalization group.
        if (node.getParent() == targetSet 
            && targetSet.getType() == OLAPNodeTypeEnum.COGMDX_GROUP
            && (BuildXOLAPEdgeMappingUtilities.isDefaultMemberHierNormalizationGroup(
                                                                        (CogMDXGroup)targetSet)
                || BuildXOLAPEdgeMappingUtilities.isCurrentMemberHierNormalizationGroup(
                                                                   (CogMDXGroup)targetSet)))
        {
            topNormalizationGroup = (CogMDXGroup)targetSet;
        }
        if (topNormalizationGroup != null)
        {      
            while (node.getParent() != null 
                && node.getParent() != targetSet 
                && node.getParent().getType() != OLAPNodeTypeEnum.MDX_SET)
            {                
                node = node.getParent();
                if (node.getType() != OLAPNodeTypeEnum.COGMDX_GROUP)
                {
                    node.throwInternalError("childNode.getType() != OLAPNodeTypeEnum.COGMDX_GROUP");
                }                
                if (!BuildXOLAPEdgeMappingUtilities.isDefaultMemberHierNormalizationGroup(topNormalizationGroup)                    
                     && !BuildXOLAPEdgeMappingUtilities.isCurrentMemberHierNormalizationGroup(topNormalizationGroup))
                {                    
                    node.throwInternalError("Is not a hier normalization group.");
                }
                topNormalizationGroup = (CogMDXGroup)node;
            }
            if (topNormalizationGroup != null)
            {
                // The whole normalization group is detached, summary included, and the method
                // returns without the default member handling below.
                topNormalizationGroup.detach();
                return;
            }
        }
        
        // Determine if a hierarchy must be maintained.
        IXQEQueryNode mdxSet = node.getAncestorOfType(OLAPNodeTypeEnum.MDX_SET);                    
        // The summary's first projected hierarchy decides whether the summary is removed outright
        // or replaced by a default member set.
        IHierarchy hierarchy = ((AbstractMDXNode)node).getHierarchyInfo().getProjectedHierarchy(0);
        boolean maintainHierInfo = false;
        
		    // Measures summaries are never replaced. A replacement needs an enclosing MDX_SET with
		    // more than one operand.
		    if (!hierarchy.getDimension().isMeasuresDimension() &&
    				   mdxSet != null && 
    				   mdxSet.getNumberChildren() > 1)
	  {
    		    // Example: a summary nested in a group that is one of two operands of an MDX_SET
    		    // is replaced. A summary that is itself a direct operand of that set is only
    		    // detached.
    		    if(!mdxSet.equals(node.getParent()) || 
    		       mdxSet.getNumberChildren() <= 1)
    		    {
    		      maintainHierInfo = true;  
    		    }      
        }
        if (maintainHierInfo)
        {
              MDXDefaultMember defaultMember = MDXBuilder.buildMDXDefaultMemberExpr(factory, hierarchy);
              IXQEQueryNode defaultMemberSet = MDXBuilder.buildMDXSetExpr(factory, defaultMember);
              // exchange keeps the new default member set in the summary's position.
              node.exchange(defaultMemberSet);
        } 
        else
        {
            node.detach();
        }
    }
    

    /**
     * Tests transformation node conditions.
     * @param node The target node.
     * @param environment The current planning environment
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        
        // The apply method relies on this check, since it casts child 0 to AbstractMDXSet without
        // testing it.
        if (node.getNumberChildren() == 1 && node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
        {
            MDXHierInfo hierInfo = ((AbstractMDXSet)node.getChild(0)).getHierarchyInfo();
            
            // See if it might be a subcube, projecting the shell hierarchy, skip it.
            if (hierInfo.projectsShellHierarchy())
            {
                traceNodeCondition(false, 
                                   "The tranformation cannot be applied because "
                                   + "the AbstractMDXSet operand projects a dummy hierarchy.", trace);                
                return false;
            }
            else
            {
                traceNodeCondition(true, 
                                   "The tranformation can be applied to the "
                                   + "target TNodeRemoveNonDetailSets node.", trace);                
                return true;
            }
            
        }
        else
        {
            traceNodeCondition(false, 
                               "The target TNodeRemoveNonDetailSets node does not have a single AbstractMDXSet child.",
                               trace);
            return false;
        }
    }

}
