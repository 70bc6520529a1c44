package com.norbevia.xqe.transformation.v5exptomdxexp;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * Collapses a V5EdgeGroup node with a single child, otherwise replaces it
 * with a new MDXSet node.
 */
public final class RemoveV5EdgeGroupNodes extends AbstractV5ToCogMDXTransformation
{
  // Assertion messages 
  private static final String THE_V5_EDGE_GROUP_S_EDGE_PATH_IS_NOT_READY = "The V5EdgeGroup's edge path is not ready."; //$NON-NLS-1$


  /**
   * <code>RemoveV5EdgeGroupNodes</code> Constructor
   */
  public RemoveV5EdgeGroupNodes ()
  {
    super();
    mName = "Remove V5EdgeGroup Nodes"; //$NON-NLS-1$
    mPassNumbers = new int[]{3};
    mTypes = new int[]{V5NodeTypeEnum.EDGEGROUP};
  }

    /**
     * Check for a V5EdgeGroup which contains a single child.  In that case
     * collapse the node.  Otherwise, replace the node with a new MDXSet node.
     * 
     * @param queryNode the query node to transform into its representation in the AST.
     * @param environment the current planning environment.
     */
    public void apply ( 
        final IXQEQueryNode queryNode,
        final PlanningEnvironment environment)
    {
        IXQENodeFactory fac = environment.getNodeFactory();
        // With exactly one child the group is extracted so that child takes its place; otherwise
        // the whole group is swapped for a new set node.
        if (queryNode.getNumberChildren() == 1)
        {
          queryNode.extract();
        }
        else
        {
          IXQEQueryNode mdxSet = 
            fac.createNode(OLAPNodeTypeEnum.MDX_SET);
          // The group node is exchanged out as a whole, with the final argument passed as true.
          queryNode.getParent().exchangeChildNode(queryNode, mdxSet, true);
        }
    }

    /**
     * Determine if a V5EdgeGroup node can be collapsed or have the union of
     * its children expressions performed.
     *
     * @param node the node about to be transformed into its representation in the MDX AST
     * @param environment the current planning environment
     * @return true if the V5EdgeGroup can be transformed.
     */
    public boolean passesNodeCondition (
        final IXQEQueryNode node, 
        final PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        
        // if there are any remaining descendants which aren't MDX then we can't collapse the node yet
        if (node.getDescendantsOfCategory(V5NodeTypeEnum.V5_ABSTRACT_NODE, false).size() > 0)
        {
            traceNodeCondition(false, "The V5EdgeGroup contains unresolved " + //$NON-NLS-1$
                                                            "descendant V5 nodes.", trace);
            return false;
        }
        
        // check if there is only one reference valueSet
        if ((node.getNumberChildren() == 1) && node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
        {
            traceNodeCondition(true, "The V5 EdgeGroup contains a single V5 ValueSet, i.e. we simply need to collapse the node.", trace); //$NON-NLS-1$
            return true;
        }

        // The union path requires more than one child and every child to be of category 1021; a
        // mix, or a lone child of another category, fails.
        IXQEQueryNode[] childSetExprs = node.getChildrenOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET);
        if ((node.getNumberChildren() > 1 &&
             node.getNumberChildren() == childSetExprs.length))
        {
          int mdxCalcMemberReferenceType = OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE;
          for (int iSet = 0; iSet < childSetExprs.length; iSet++)
          {
            IXQEQueryNode childSetExpr1 = childSetExprs[iSet];
            
            // Type 1080 children are skipped in both loops and never cast to AbstractMDXSet.
            if (childSetExpr1.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY) continue;
                        
            AbstractMDXSet abstractMDXSet1 = (AbstractMDXSet)childSetExpr1;
            // check whether a nested calculated member reference still needs normalization
            IXQEQueryNode[] nestedGroups1 = abstractMDXSet1.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_GROUP,true);
            CogMDXGroup cogMDXGroup1 = null;
            boolean calcMemberReferenceMayRequiereNormalization1 = false;
            // Stops at the first single-child group wrapping a one-child set around a calculated
            // member reference that lacks the normalization property; that flag then suppresses
            // the hierarchy mismatch error.
            for (IXQEQueryNode nestedGroup : nestedGroups1)
            {
                if (nestedGroup.getNumberChildren() == 1)
                {
                    cogMDXGroup1 = (CogMDXGroup) nestedGroup;
                    // Check if we have a proper cogMDXGroup structure. 
                    if (cogMDXGroup1 != null && 
                        cogMDXGroup1.getChild(0).getType() == OLAPNodeTypeEnum.MDX_SET && 
                        cogMDXGroup1.getChild(0).getNumberChildren() == 1 &&
                        cogMDXGroup1.getChild(0).getChild(0).getType() == mdxCalcMemberReferenceType)
                    {
                        MDXCalculatedMemberReference calcMemberReference1 =
                            (MDXCalculatedMemberReference)cogMDXGroup1.getChild(0).getChild(0);
                        calcMemberReferenceMayRequiereNormalization1 = 
                            (calcMemberReference1.getPropertyValue("NormalizedCalcGroupApplied") == null);
                        if (calcMemberReferenceMayRequiereNormalization1)
                            break;
                    }
                }
            }
            
            MDXHierInfo hierarchyInfo1 = null;
            try
            {
                // Any failure while computing hierarchy info means the path is not ready, so the
                // check answers false and waits rather than propagating.
                hierarchyInfo1 = abstractMDXSet1.getHierarchyInfo();
            }
            catch (Throwable ex)
            {
                traceNodeCondition(false, THE_V5_EDGE_GROUP_S_EDGE_PATH_IS_NOT_READY, 
                                                                                    trace);
                return false;

            }
        
            // Compares each pair once, i before j; a set with no later partner is only checked for
            // readiness of its own info.
            for (int jSet = iSet + 1; jSet < childSetExprs.length; jSet++)
            {
              IXQEQueryNode childSetExpr2 = childSetExprs[jSet];
              if (childSetExpr2.equals(childSetExpr1) ||
                  childSetExpr2.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY)
                continue;

              AbstractMDXSet abstractMDXSet2 = (AbstractMDXSet)childSetExpr2;
              // check whether a nested calculated member reference still needs normalization
              IXQEQueryNode[] nestedGroups2 = abstractMDXSet2.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_GROUP,true);
              CogMDXGroup cogMDXGroup2 = null;
              boolean calcMemberReferenceMayRequiereNormalization2 = false;
              for (IXQEQueryNode nestedGroup : nestedGroups2)
              {
                  if (nestedGroup.getNumberChildren() == 1)
                  {
                      cogMDXGroup2 = (CogMDXGroup) nestedGroup;
                      // Check if we have a proper cogMDXGroup structure. 
                      if (cogMDXGroup2 != null && 
                          cogMDXGroup2.getChild(0).getType() == OLAPNodeTypeEnum.MDX_SET && 
                          cogMDXGroup2.getChild(0).getNumberChildren() == 1 &&
                          cogMDXGroup2.getChild(0).getChild(0).getType() == mdxCalcMemberReferenceType)
                      {
                          MDXCalculatedMemberReference calcMemberReference2 =
                              (MDXCalculatedMemberReference)cogMDXGroup2.getChild(0).getChild(0);
                          calcMemberReferenceMayRequiereNormalization2 = 
                              (calcMemberReference2.getPropertyValue("NormalizedCalcGroupApplied") == null);
                          if (calcMemberReferenceMayRequiereNormalization2)
                              break;
                      }
                  }
              }
              
              MDXHierInfo hierarchyInfo2 = null;
              try
              {
                hierarchyInfo2 = abstractMDXSet2.getHierarchyInfo();
              }
              catch (Throwable ex)
              {
                traceNodeCondition(false, 
                                   THE_V5_EDGE_GROUP_S_EDGE_PATH_IS_NOT_READY, 
                                   trace);
                return false;
              }
              // only raise an error if we have arrived at a OK tree
              if (!hierarchyInfo1.compareProjectedHierarchies(hierarchyInfo2) && 
                  !calcMemberReferenceMayRequiereNormalization1 && 
                  !calcMemberReferenceMayRequiereNormalization2 &&
                  node.getParent() != null &&
                  node.getParent().getType() == V5NodeTypeEnum.VALUESET && 
                  node.getParent().getParent() != null &&
                  node.getParent().getParent().getType() == V5NodeTypeEnum.EDGEGROUP &&
                  hierarchyInfo1.getNumProjectedHierarchies() != hierarchyInfo2.getNumProjectedHierarchies()) 
              {
                // the sets project a different number of hierarchies; unless the extra
                // hierarchy is the property hierarchy, the nested hierarchies should
                // have been normalized
                V5EdgeGroup v5EdgeGroup = (V5EdgeGroup)node.getParent().getParent();
                IHierarchy extraHierarchy = null;
                // With equal counts this branch is never reached; the larger set's first projected
                // hierarchy is taken as the extra one.
                if (hierarchyInfo1.getNumProjectedHierarchies() > hierarchyInfo2.getNumProjectedHierarchies())
                {
                    // take the first hierarchy of the set projecting more hierarchies
                    extraHierarchy = hierarchyInfo1.getProjectedHierarchy(0);
                }
                else
                {
                    // take the first hierarchy of the set projecting more hierarchies
                    extraHierarchy = hierarchyInfo2.getProjectedHierarchy(0);
                }
                // A count difference is tolerated only when the extra hierarchy is the enclosing
                // edge group's property hierarchy.
                if (!v5EdgeGroup.getPropertyHierarchy().equals(extraHierarchy))
                {
                    // the extra hierarchy is not on the property hierarchy - incorrect tree
                    // we should have normalized these trees
                    node.throwInternalError("Nested hierarchies are not normalized.");
                }
              }
            }
          }
          traceNodeCondition(true, "Need to perform the union of the children expression.", trace ); //$NON-NLS-1$
          return true;
        }
        else
        {
          traceNodeCondition(false, "The V5 EdgeGroup is invalid...", trace); //$NON-NLS-1$
          return false;
        }
    }
}
