/*
 * Rewrites GENERATE({m1, m2, ...}, INTERSECT({CURRENTMEMBER(h)}, S)) into INTERSECT({m1, m2, ...},
 * S) when the explicit list holds non-duplicated base members and projects only hierarchy h.
 * passesNodeCondition checks the list, the intersect shape and the hierarchy match. apply then
 * moves the list into the intersect and lets the intersect replace the GENERATE node.
 */
package com.norbevia.xqe.transformation.olap.optimization.generate;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXHierarchy;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTESharedPassNumbers;

//  GENERATE( { mbrs }, INTERSECT  ( CURRENTMEMBER_OF_HIERARCHY, ... ) ) 
// This transformation replace GENERATE function by INTERSECT.

public final class OptimizeGenerateOnListOfMembersWithIntersect extends Transformation
{
  
  public OptimizeGenerateOnListOfMembersWithIntersect(QTESharedPassNumbers sharedPassNumbers)
  {
    super(sharedPassNumbers);
    mName = "Replace GENERATE( { members }, INTERSECT ( CURRENTMEMBER, ... ) ) by INTERSECT( { members } , ... ).";
    
    int [] types = { OLAPNodeTypeEnum.MDX_GENERATE };
    mTypes = types;
  }

  @Override
  public void apply(IXQEQueryNode targetNode, PlanningEnvironment env)
  {
    // first child contains the mbrs
    IXQEQueryNode setOfBaseMembers = targetNode.getChild(0);
    // get the intersect
    IXQEQueryNode intersect = targetNode.getChild(1);
    // replace the current member set by the list of members
    intersect.exchangeChildNode(intersect.getChild(0), setOfBaseMembers, false);
    // replace the generate function by the intersect 
    targetNode.getParent().exchangeChildNode(targetNode, intersect, false);
  }

  @Override
  public boolean passesNodeCondition(IXQEQueryNode targetNode, PlanningEnvironment env)
  {
    XQETrace trace = env.getTrace();
    boolean status = false; 
    if ( targetNode.getNumberChildren() == 2)
    {
      IXQEQueryNode firstChild = targetNode.getChild(0);
      IXQEQueryNode secondChild = targetNode.getChild(1);
      
      if (firstChild.getType() == OLAPNodeTypeEnum.MDX_SET)
      {
        MDXHierInfo mdxSetHierInfo = ((MDXSet) firstChild).getHierarchyInfo();
        // The list must hold base members with no duplicates and project exactly one hierarchy,
        // the one fetched at index 0 and compared below.
        if (((MDXSet) firstChild).isListOfNonDuplicatedBaseMembers() && mdxSetHierInfo.getNumProjectedHierarchies() == 1)
        {
          // the second child must be an intersect whose first operand is the current member set
          if (secondChild.getType() == OLAPNodeTypeEnum.MDX_INTERSECT && secondChild.getNumberChildren() == 2)
          {
            
            IXQEQueryNode currentMemberSet = secondChild.getChild(0);
            if (currentMemberSet.getType() == OLAPNodeTypeEnum.MDX_SET)
            {
              IXQEQueryNode currentMember = currentMemberSet.getChild(0);
              // Requiring one child on CURRENTMEMBER ensures that getChild(0) below is the
              // hierarchy operand.
              if (currentMember.getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER && currentMember.getNumberChildren() == 1)
              {
                IXQEQueryNode currentMemberHierarchy = currentMember.getChild(0);
                
                if (currentMemberHierarchy.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_HIERARCHY))
                {
                  IHierarchy memberHierarchy = mdxSetHierInfo.getProjectedHierarchy(0);
                  
                  IHierarchy hierarchy = ((AbstractMDXHierarchy)currentMemberHierarchy).getHierarchy();
                  // Matching hierarchies make the current member the iterated list member, so the
                  // whole list can stand in place of the {CURRENTMEMBER} set.
                  if (memberHierarchy.equals(hierarchy))
                  {
                    status = true;
                    traceNodeCondition(status, "Generate the Intersect of the current member for a list non-duplicated members." , trace);
                  }
                }
              }
            }
          }
        }
      }
    }
    // Every failed branch falls through to this single trace, so the trace doesn't say which check
    // failed.
    if (!status)
      traceNodeCondition(status, "The expression is not a valid one to optimize.", trace);
 
    return status;
  }

}
