/*
 * Simplifies GENERATE(first, DESCENDANTS(CURRENTMEMBER, ...)) when the first operand is MEMBERS
 * over a base level, or DESCENDANTS of the current member at a base level with the SELF flag.
 * passesNodeCondition confirms these shapes, a single projected level, one shared hierarchy and a
 * hierarchy that is neither ragged nor unbalanced. apply then picks the replacement by testing the
 * first operand's type again, so it depends on those checks having passed.
 */
package com.norbevia.xqe.transformation.olap.optimization.generate;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXDescendants;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.DescendantsRangeFlagEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqeqte.QTESharedPassNumbers;

public final class OptimizeGenerateDescendantsOfCurrentMember extends Transformation
{
  
  public OptimizeGenerateDescendantsOfCurrentMember(QTESharedPassNumbers sharedPassNumbers)
  {
    super(sharedPassNumbers);
    
    mName = "Optimize Generate Descendants Of CurrentMember.";
    
    int [] types = { OLAPNodeTypeEnum.MDX_GENERATE };
    mTypes = types;
  }

  @Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
  {
    IXQENodeFactory factory = environment.getNodeFactory();
    
    IXQEQueryNode newSet = null;
    
    // When the first operand is itself a DESCENDANTS of the current member, the second operand
    // alone is kept; otherwise the first operand is a MEMBERS expression, and the result is the
    // members of the one level the second operand projects.
    if (node.getChild(0).getType() == OLAPNodeTypeEnum.MDX_DESCENDANTS)
    {
      newSet = node.detachChild(1);
    }
    else
    {
      MDXDescendants descendants = (MDXDescendants)node.getChild(1);
      AbstractMDXMember member = (AbstractMDXMember)descendants.getChild(0);
  
      // Index 0 is valid because passesNodeCondition required exactly one projected level for the
      // member's hierarchy.
      ILevel level = descendants.getLevelInfo().getProjectedLevel(member.getHierarchy(), 0);
      
      newSet = MDXBuilder.buildMDXMembersExpr(factory, level);
    }
    
    node.getParent().exchangeChildNode(node, newSet);
  }

  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
  {
    XQETrace trace = environment.getTrace();

    if (!node.validateChildCategories())
    {
      traceNodeCondition(false, "The child nodes of the MDXGenerate node are invalid.", trace);
      return false;
    }
    
    // Only two shapes of first operand are accepted: MEMBERS over a base-level node, or
    // DESCENDANTS with the SELF range flag whose children are CURRENTMEMBER and a base-level node;
    // any other operand ends the check.
    boolean validFirstSet = false;

    if (node.getChild(0).getType() == OLAPNodeTypeEnum.MDX_MEMBERS && node.getChild(0).getChild(0).getType() == OLAPNodeTypeEnum.MDX_BASE_LEVEL)
    {
      validFirstSet = true;
    }
    else if (node.getChild(0).getType() == OLAPNodeTypeEnum.MDX_DESCENDANTS && ((MDXDescendants)node.getChild(0)).getRangeFlag() == DescendantsRangeFlagEnum.SELF && node.getChild(0).validateChildCategories() &&
             node.getChild(0).getChild(0).getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER && node.getChild(0).getChild(1).getType() == OLAPNodeTypeEnum.MDX_BASE_LEVEL)
    {
      validFirstSet = true;
    }
    
    if (!validFirstSet)
    {      
      traceNodeCondition(false,
          "The first operand of the target MDXGenerate node is not an MDXMembers expression on a base level, or is not an MDXDescendants expression on an MDXCurrentMember  expression and a base level.", trace);
      return false;
    }
    
    // The second operand's children are validated before getChild(0) is read, and the casts to
    // MDXDescendants and AbstractMDXMember that follow rely on this check.
    if (node.getChild(1).getType() != OLAPNodeTypeEnum.MDX_DESCENDANTS || !node.getChild(1).validateChildCategories() ||
        node.getChild(1).getChild(0).getType() != OLAPNodeTypeEnum.MDX_CURRENTMEMBER)
    {      
      traceNodeCondition(false, "The second operand of the target MDXGenerate node is not an MDXDescendants expression on an MDXCurrentMember expression.", trace);
      return false;
    }
    
    MDXDescendants descendants = (MDXDescendants)node.getChild(1);
    AbstractMDXMember member = (AbstractMDXMember)descendants.getChild(0);
    
    // apply builds MEMBERS of exactly one level, so a DESCENDANTS projecting several levels, or
    // none, can't be expressed by that replacement.
    if (descendants.getLevelInfo().getNumProjectedLevels(member.getHierarchy()) != 1)
    {
      traceNodeCondition(false, "The MDXDescendants expression does not project a single level of members.", trace);
      return false;
    }
    
    MDXHierInfo firstSetHierInfo = ((AbstractMDXSet)node.getChild(0)).getHierarchyInfo();
    MDXHierInfo secondSetHierInfo = ((AbstractMDXSet)node.getChild(1)).getHierarchyInfo();

    // getProjectedHierarchy(0) below needs at least one hierarchy, and requiring exactly one means
    // the ragged/unbalanced test covers every projected hierarchy.
    if (firstSetHierInfo.getNumProjectedHierarchies() != 1)
    {
      traceNodeCondition(false, "The first operand of the target MDXGenerate node does not project a single hierarchy.", trace);
      return false;
    }

    if (!firstSetHierInfo.compareProjectedHierarchies(secondSetHierInfo))
    {
      traceNodeCondition(false, "The first and second operands of the target MDXGenerate node do not project the same hierarchy.", trace);
      return false;
    }
    
    IHierarchy hierarchy = firstSetHierInfo.getProjectedHierarchy(0);
    
    // Ragged and unbalanced hierarchies are excluded outright; passing this last test is the only
    // path to true.
    if (hierarchy.isRagged() || hierarchy.isUnbalanced())
    {
      traceNodeCondition(false, "This transformation is not applicable to sets in ragged/unbalanced hierarchies.", trace);
      return false;
    }
    
    return true;
  }
}
