package com.norbevia.xqe.transformation.olap.optimization.summary;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transformation is responsible for when we see a
 * base member which is part of the time dimension (period).
 * We want to replace it with the relative time calculation that
 * has been folded in to the calcmember list.
 * 
 */
public class ReplaceROLAPRelativeTimeMember extends Transformation
{
  /** Public constructor */
  public ReplaceROLAPRelativeTimeMember ()
  {
    mPassNumbers = new int[] { 41 };
    mName       = "Replace base members with the relative time calculation.";
    // base member nodes
    mTypes      = new int[] { OLAPNodeTypeEnum.MDX_BASE_MEMBER };     
  }

  /**
   * Our apply method replaces the base member with a copy of the
   * relative time calculation reference.
   * 
   * @param targetNode we can assume our target is a valid base member with an external name.
   * @param env the planning environment.
   */
  public void apply (IXQEQueryNode targetNode, PlanningEnvironment env)
  {
    // First we fetch to query.
    MDXQuery query = (MDXQuery)targetNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
 
    BaseMember member = (BaseMember)targetNode;

    // Find the calculated member reference matching the base member
    MDXCalculatedMemberReference calcRef = searchCalculatedDefaultMemberRef(query, member);

    // The original reference is told not to copy its definition before the copy is made, so the
    // copy carries the same setting.
    calcRef.setCopyDefinition(false);
        
    // Now we have our calcuation, let's make another copy
    // of our calcuated default member.
    IXQENodeFactory fact = env.getNodeFactory();
    MDXCalculatedMemberReference calcRefCopy = (MDXCalculatedMemberReference)fact.copyNode(calcRef);
    // The copy is marked as a default member; the original reference stays where it is in the
    // query.
    calcRefCopy.setPropertyValue("isDefaultMember", Boolean.TRUE);
    
    member.exchange(calcRefCopy);

    // Now add the calcdef to the end of the calcmember list
    MDXCalculatedMemberDefinition calcDef = calcRef.getDefinition();
    // The definition is attached to the query only when it has no parent, so a definition already
    // in the tree is not added twice.
    if(calcDef.getParent() == null) { 
      
      query.addChild(calcDef);
    }
 
  }
  
  /**
   * Checks that the targetNode is a base member with an external name
   * which is part of the time dimension, and that a relative time
   * reference to this member exists.
   * If we don't find it we don't apply the transformation.
   * 
   * @param targetNode the base member
   * @param env the planning environment
   * @return true if the member can be replaced by a calculated member reference.
   */
  public boolean passesNodeCondition (IXQEQueryNode targetNode, PlanningEnvironment env)
  {
    XQETrace trace = env.getTrace();
   
 
    // First we fetch to query.
    MDXQuery query = (MDXQuery)targetNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
    
    BaseMember member = (BaseMember)targetNode;
    // Members without an external name cannot be matched in searchCalculatedDefaultMemberRef,
    // which calls equals on that name.
    if (member.getExternalName() == null) {
      traceNodeCondition(false, "The member does not belong to the Time hierarchy with an external name.", trace);
      return false;
    }
    
    
    // And the dimension must be a time dimension
    AbstractMDXMember mem = (AbstractMDXMember)member;
    if (!mem.getHierarchy().getDimension().isTimeDimension()) {
      traceNodeCondition(false, "The member does not belong to the Time hierarchy with an external name.", trace);
      return false;
    }
    
    // Find the calculated reference
    MDXCalculatedMemberReference calcRef = searchCalculatedDefaultMemberRef(query, member);
    
    // If calcRef is not null, the calculation can be resolved.
    if (calcRef != null) {
      // Found the calculated reference
      traceNodeCondition(true, "Able to replace the member with a resolved calculated member reference.", trace);
      return true;
    } else {
      // Couldn't find the calculated reference 
      traceNodeCondition(false, "No calculation exists to replace the member.", trace);
      return false;
    }
  }

/**
 * <p>
 * This is a helper method for finding the calculation in the mdx query,
 * based on the base member information.
 * </p>
 * @param query the mdx query to search
 * @param member the base member whose external name is matched
 * @return the calculated member reference found inside the mdx query, or null.
 */
private MDXCalculatedMemberReference searchCalculatedDefaultMemberRef(
    MDXQuery query, BaseMember member) 
{
  // The search scans every descendant of type 1187 and matches on its externalMun property against
  // the member's external name.
  IXQEQueryNode[] objectList = query.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_ROLAP_RELATIVE_TIME_MEMBER, false);
  MDXCalculatedMemberReference calcRef = null;
  for (IXQEQueryNode n: objectList)
  {
    // We find the calculation that matches 
    String calcName = member.getExternalName();
    Object exMun = n.getPropertyValue("externalMun");
    if (calcName.equals(exMun))
    {
      // make sure this is a simple calculation
      MDXCalculatedMemberDefinition calcMemberDef = 
        ((MDXCalculatedMemberReference)n.getChild(0)).getDefinition();
      // A definition containing a node of type 1013 is skipped, and the search continues to later
      // candidates. The first match without one wins.
      if (!calcMemberDef.hasDescendantOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, false))
      {
        // The reference is expected to be child 0 of the matched node.
        calcRef = (MDXCalculatedMemberReference)n.getChild(0);
        break;
      }
    }
  }
  return calcRef;
}

}
