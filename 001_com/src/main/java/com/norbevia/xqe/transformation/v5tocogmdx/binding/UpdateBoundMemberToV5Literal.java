/*
 * Replaces a bound member unique name inside an MDX detail filter with its business key value when
 * the member is the operand of an IN or comparison expression. passesNodeCondition needs a detail
 * filter ancestor that is either pushed to the relational provider or carries a dmrSlicer
 * property, and then defers to checkNodeCondition. apply records the hierarchy of the member's
 * level on filters that are not model filters and flags them usingDimensionalObjs. It hands the
 * actual replacement to
 * ReplaceDMRMemberWithRelationalLiteral.replaceMemberWithItsBusinessKeyValue.
 */
package com.norbevia.xqe.transformation.v5tocogmdx.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.dmr.ReplaceDMRMemberWithRelationalLiteral;

import java.util.Set;

/**
* Transformation: Update bound member unique name with literal value.
* Type: V5BoundMemberUniqueName -> expression tree or literal
* Pass: 2
* Class: UpdateBoundMemberToV5Literal
* Target node: bound member unique name node
*/
public final class UpdateBoundMemberToV5Literal extends Transformation
{
  /**
   * Constructor
   */
  public UpdateBoundMemberToV5Literal()
  {
    mName = "Update bound member unique name with literal value.";
    mPassNumbers = new int[]{2};
    mTypes = new int[]{V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME};
  }
  
  /**
   * This transformation replaces bound member unique name with an expression tree
   * representation of corresponding literal value.
   */
  @Override
  public void apply(IXQEQueryNode node, PlanningEnvironment environment)
  {
    V5BoundMemberUniqueName v5BoundId = (V5BoundMemberUniqueName)node;

    // Not null here because passesNodeCondition returns false when no detail filter ancestor
    // exists.
    CogMDXDetailFilter mdxDetailFilter = (CogMDXDetailFilter) node.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_DETAILFILTER);
    if (!mdxDetailFilter.isModelFilter())
    {
      // Requires the member to have a level; its hierarchy is added to the filter's set and
      // written back.
      IHierarchy hierarchy = v5BoundId.getLevel().getHierarchy();
      Set<IHierarchy> hierarchies = mdxDetailFilter.getReferencedDMRHierarchies();
      hierarchies.add(hierarchy);
      mdxDetailFilter.setReferencedDMRHierarchies(hierarchies);
      mdxDetailFilter.setPropertyValue("usingDimensionalObjs", "true");
    }
    
    ReplaceDMRMemberWithRelationalLiteral.replaceMemberWithItsBusinessKeyValue(v5BoundId, environment);
  }
  
  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
  {
    XQETrace trace = environment.getTrace();
    CogMDXDetailFilter mdxDetailFilter = (CogMDXDetailFilter) node.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_DETAILFILTER);
    if (mdxDetailFilter == null)
    {
      traceNodeCondition(false, "The bound identifier is not within a detail filter.", trace);
      return false;
    }
    
    // Unlike the level and measure transformations, a filter with a dmrSlicer property also
    // qualifies even when it is not pushed to the relational provider.
    if (mdxDetailFilter.pushDetailFilterToRelationalProvider() || (mdxDetailFilter.getPropertyValue("dmrSlicer") != null))
    {
      // The one-element array is an out parameter; every return path of checkNodeCondition fills
      // it, so the trace always gets a reason.
      String[] reason = new String[]{""};
      boolean needsConversion = checkNodeCondition(node, reason);
      traceNodeCondition(needsConversion, reason[0], trace);
      return needsConversion;
    }
    
    traceNodeCondition(false, "The bound identifier do not need any conversion.", trace);
    return false;
  }
  
  /**
   * Checks whether the bound member can be converted simply to a literal value.
   * @param node the bound member unique name
   * @param reason receives the reason in its first element
   * @return true if the member can be converted
   */
  public static boolean checkNodeCondition(IXQEQueryNode node, String[] reason)
  {
    
    V5BoundMemberUniqueName v5BoundId = (V5BoundMemberUniqueName)node;
    ILevel level = v5BoundId.getLevel();
    
    // For levels whose members require MUN normalization, the member is rejected until it carries
    // the updatedInDMRMemberFilter property, so conversion waits for that flag.
    if (ExpandDMRMemberFilterExpression.membersRequireMunNormalization(level)
        && (node.getBooleanPropertyValue("updatedInDMRMemberFilter") == null))
    {
      reason[0] = "This MUN has to be updated first.";
      return false;
    }
    
    // Climbs at most one DATAITEM, then one set function, then one role-value function, in that
    // order, to reach the operator. For example, in [Level] IN set(MUN1, MUN2) each MUN's parent
    // is the set function and its parent is the IN expression, so it passes.
    IXQEQueryNode parentNode = node.getParent();
    if(parentNode.getType() == V5NodeTypeEnum.DATAITEM)
    {
      parentNode = parentNode.getParent();
    }
    
    if(parentNode.getType() == V5ExpNodeTypeEnum.V5_EXP_SET_FCN)
    {
      parentNode = parentNode.getParent();
    }
    
    if (parentNode.getType() == V5ExpNodeTypeEnum.V5_EXP_ROLEVALUE_FCN)
    {
      parentNode = parentNode.getParent();
    }
    
    // Any comparison subtype is accepted here, not only EQ; any other context, such as a plain
    // function argument, is rejected.
    if ((parentNode.getType() != V5ExpNodeTypeEnum.V5_EXP_IN_EXP) &&
        (parentNode.getType() != V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP))
    {
      reason[0] = "The bound identifier is not a member to be converted simply to literal value";
      return false;
    }
    
    reason[0] = "The bound identifier is for a member to be converted simply to literal value.";
    return true;
  }
}
