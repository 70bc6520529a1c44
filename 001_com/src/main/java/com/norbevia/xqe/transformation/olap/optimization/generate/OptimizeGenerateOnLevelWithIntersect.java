/*
 * Rewrites GENERATE(level.MEMBERS, INTERSECT({CURRENTMEMBER(h)}, S)) into INTERSECT(level.MEMBERS,
 * S) when the level belongs to hierarchy h, keeping any ORDER wrappers around the MEMBERS.
 * passesNodeCondition walks the whole pattern and traces one failure message for any mismatch.
 * apply then moves the first operand into the intersect and puts the intersect where the GENERATE
 * stood.
 */
package com.norbevia.xqe.transformation.olap.optimization.generate;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXHierarchy;
import com.norbevia.xqe.ast.olap.AbstractMDXLevel;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTESharedPassNumbers;

//  GENERATE( Level1.MEMBERS, INTERSECT  ( CURRENTMEMBER_OF_HIERARCHY, ... ) ) 
// This transformation replace GENERATE function by INTERSECT.

public final class OptimizeGenerateOnLevelWithIntersect extends Transformation
{
  
  public OptimizeGenerateOnLevelWithIntersect(QTESharedPassNumbers sharedPassNumbers)
  {
    super(sharedPassNumbers);
    mName = "Replace GENERATE( Level1.MEMBERS, INTERSECT ( CURRENTMEMBER, ... ) ) by INTERSECT( Level1.MEMBBERS , ... ).";
    
    int [] types = { OLAPNodeTypeEnum.MDX_GENERATE };
    mTypes = types;
  }

  @Override
  public void apply(IXQEQueryNode targetNode, PlanningEnvironment env)
  {
    // remove first child which is member expression
    IXQEQueryNode allMembersOfALevel = targetNode.detachChild(0);
    // remove the intersect  ( CURRENTMEMBER, ... )
    IXQEQueryNode intersect = targetNode.detachChild(0);
    // replace the current member ( projecting the level member) by the  MBR list.
    intersect.exchangeChildNode(intersect.getChild(0), allMembersOfALevel, false);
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
      
      // walk down nested set functions to the members expression
      boolean isValidSetFunction = true;
      // The loop steps down through ORDER nodes only; any other type stops it, leaving firstChild
      // at that node so the MEMBERS test below fails. For ORDER(ORDER(L.MEMBERS, ...), ...) it
      // takes two steps and reaches MEMBERS.
      while ( firstChild.getType() != OLAPNodeTypeEnum.MDX_MEMBERS && isValidSetFunction)
      {
        if ( firstChild.getType() != OLAPNodeTypeEnum.MDX_ORDER )
        {
          isValidSetFunction = false;
          continue;
        }
        firstChild = firstChild.getChild(0);
      }
      
      if ( firstChild.getType() == OLAPNodeTypeEnum.MDX_MEMBERS )
      {
        // the second child must be an intersect whose first operand is the current member set
        IXQEQueryNode membersLevel = firstChild.getChild(0);
        // The second operand must be an INTERSECT of exactly two operands, because apply replaces
        // only its first one and keeps the other.
        if (  membersLevel.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL) && secondChild.getType() == OLAPNodeTypeEnum.MDX_INTERSECT && secondChild.getNumberChildren() == 2)
        {
          
          IXQEQueryNode currentMemberSet = secondChild.getChild(0);
          if (currentMemberSet.getType() == OLAPNodeTypeEnum.MDX_SET)
          {
            IXQEQueryNode currentMember = currentMemberSet.getChild(0);
            // CURRENTMEMBER must carry exactly one child, the hierarchy node read below.
            if (currentMember.getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER && currentMember.getNumberChildren() == 1)
            {
              IXQEQueryNode currentMemberHierarchy = currentMember.getChild(0);
              
              if (currentMemberHierarchy.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_HIERARCHY))
              {
                IHierarchy memberHierarchy = ((AbstractMDXLevel)membersLevel).getLevel().getHierarchy();
                IHierarchy hierarchy = ((AbstractMDXHierarchy)currentMemberHierarchy).getHierarchy();
                
                // Only when the level's hierarchy equals the current member's hierarchy is the
                // current member the iterated level member, which is the case the rewrite assumes.
                if (memberHierarchy.equals(hierarchy))
                {
                  status = true;
                  traceNodeCondition(status, "Generate the Intersect of the current member for all members of a level." , trace);
                }
              }
            }
          }
        }
      }
    }
    if (!status)
      traceNodeCondition(status, "The expression is not a valid one to optimize.", trace);
 
    return status;
  }

}
