package com.norbevia.xqe.transformation.v5tocogmdx.hierarchynormalization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MemberFunction;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This transformation runs at pass 7. It issues warning messages if an Edge Group references a
 * calculated member and its sibling Edge Groups reference members or calculations from a
 * different hierarchy.
 */
public class AddWarningForCalculatedMemberWithDiffHierarchySibling extends AbstractV5ToCogMDXTransformation
{
  // property used to prevent multiple application
  private static final String APPLIED = "warningForDiffHierSiblingApplied";

  /**
   * The condition check and apply walk the same siblings with the same skip rules, so a change to
   * one walk must be mirrored in the other.
   */
  public AddWarningForCalculatedMemberWithDiffHierarchySibling()
  {
    mName = "Add warning for calculated members with siblings from a different hierarchy.";
    mPassNumbers = new int[] { 7 };
    // V5EdgeGroup nodes
    mTypes = new int[] { V5NodeTypeEnum.EDGEGROUP };
  }

  /**
   * Walks though all sibling EdgeGroups from the same Edge as the input node,
   * collects the siblings from a different hierarchy and adds a warning message
   * to the response message folder.
   *
   * @param node the EdgeGroup currently being transformed
   * @param environment the planning environment
   */
  @Override
  public void apply(final IXQEQueryNode node, final PlanningEnvironment environment)
  {
    // ensure we don't fire again
    V5EdgeGroup v5EdgeGroup = (V5EdgeGroup)node;
    // Marking before any warning is built means a failure further down still leaves the node
    // marked, so it is never retried.
    node.setPropertyValue(APPLIED, true);

    // get associated hierarcy of the input node
    IHierarchy edgeGroupHierarchy = v5EdgeGroup.getEdgeGroupHierarchy();

    // find any problematic siblings in the EdgeGroup
    IXQEQueryNode[] edgeGroupSiblings = v5EdgeGroup.getParent()
                                                   .getChildrenOfType(V5NodeTypeEnum.EDGEGROUP);

    // Base siblings and their hierarchies are kept apart because the warning depends on how many
    // distinct other hierarchies the base siblings span, not on how many siblings there are.
    List<IXQEQueryNode> baseSiblings = new ArrayList<IXQEQueryNode>();
    Set<IHierarchy> siblingHierarchies = new HashSet<IHierarchy>();
    List<IXQEQueryNode> calcSiblings = new ArrayList<IXQEQueryNode>();
    for (IXQEQueryNode sibling : edgeGroupSiblings)
    {
      // don't look at current node
      if (sibling.equals(v5EdgeGroup))
      {
        continue;
      }
      // ignore shell hierarchies
      IHierarchy currSiblingHierarchy = ((V5EdgeGroup)sibling).getEdgeGroupHierarchy();
      // Siblings with no hierarchy or a shell hierarchy count as neither base nor calculated, so
      // they never appear in any warning.
      if (currSiblingHierarchy == null || currSiblingHierarchy.isShell())
      {
        continue;
      }

      if (isBaseMemberSet(sibling))
      {
        // ignore sibling if from the same hierarchy
        if (!edgeGroupHierarchy.equals(currSiblingHierarchy))
        {
          // if we have a base sibling from a different hierarchy
          siblingHierarchies.add(currSiblingHierarchy);
          baseSiblings.add(sibling);
        }
      }
      else if (isUserCalcMember(sibling))
      {
        // if the hierarchy of this calculation is different
        if (currSiblingHierarchy.equals(edgeGroupHierarchy))
        {
          continue;
        }
        // Calculated siblings from the same hierarchy are dropped, so the calc-only warning lists
        // just the calculations that differ.
        calcSiblings.add(sibling);
      }
    }

    // issue warnings
    if (baseSiblings.isEmpty())
    {
      //Case of calculations from different hierarchies.  MUST ISSUE WARNING
      for (IXQEQueryNode calc : calcSiblings)
      {
        //mark the calculated siblings so the warning is issued only once
        calc.setPropertyValue(APPLIED , true);
      }
      // The current node goes last in the context so the message lists every calculation involved,
      // itself included.
      calcSiblings.add(node);
      XQEMessage message = new XQEMessage(
          XQEMessageKeys.WRN_SameLevelNestingOfDifferentHierarchyCalculations,
          calcSiblings);
      environment.getResponseMessageFolder().appendPlanningResponseMessage(
          new ResponseMessage(
              1,
              ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
              message));
    }
    else if (siblingHierarchies.size() == 1)
    {
      //Case of calculation and members from one different hierarchy.  MUST ISSUE WARNING
      List<IXQEQueryNode> context = new ArrayList<IXQEQueryNode>();
      context.add(v5EdgeGroup);
      // Only the first base sibling is named because every base sibling shares the single
      // hierarchy in siblingHierarchies.
      context.add(baseSiblings.get(0));

      // Equals the one entry of siblingHierarchies, since only base siblings from other
      // hierarchies were added.
      IHierarchy baseHierarchy = ((V5EdgeGroup)baseSiblings.get(0)).getEdgeGroupHierarchy();
      XQEMessage message = new XQEMessage(
          XQEMessageKeys.WRN_SameLevelNestingOfCalculationAndDifferentHierarchyMembers,
          edgeGroupHierarchy.toString(),
          baseHierarchy.toString(),
          context);
      environment.getResponseMessageFolder().appendPlanningResponseMessage(
          new ResponseMessage(
              1,
              ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
              message));
    }
    else
    {
      //Case of calculation and members from many different hierarchies.  MUST ISSUE WARNING.
      List<IXQEQueryNode> context = new ArrayList<IXQEQueryNode>();
      context.add(v5EdgeGroup);
      // All base siblings are passed, so two siblings on hierarchy A and one on B give a context
      // of four nodes.
      context.addAll(baseSiblings);
      XQEMessage message = new XQEMessage(
          XQEMessageKeys.WRN_SameLevelNestingOfCalculationAndManyDiffHierarchyMembers,
          edgeGroupHierarchy.toString(),
          siblingHierarchies.toString(),
          context);
      environment.getResponseMessageFolder().appendPlanningResponseMessage(
          new ResponseMessage(
              1,
              ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
              message));
    }
  }

  /**
   * Checks the node conditions for this transform.
   * Conditions that must be met are:
   *  - Node not transformed with this transform already
   *  - Contains at least one sibling
   *  - Contains a calculated member
   *  - Has associated hierarchy
   *  - No base member sibling from the same hierarchy and no complex siblings
   *  - At least one sibling from a different hierarchy
   *
   * @param node The AST node to test.
   * @param environment Planning environment to trace messages to.
   *
   * @return true if all conditions are met, false otherwise.
   */
  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
  {
    XQETrace trace = environment.getTrace();
    V5EdgeGroup v5EdgeGroup = (V5EdgeGroup)node;

    // Don't apply more than once to the same node.
    if (node.getPropertyValue(APPLIED) != null)
    {
      traceNodeCondition(false, "The transformation has already been applied.", trace);
      return false;
    }

    // if a single EdgeGroup then don't do anything
    IXQEQueryNode[] edgeGroupSiblings = v5EdgeGroup.getParent()
                                                   .getChildrenOfType(V5NodeTypeEnum.EDGEGROUP);
    // Counts the node itself, so a length of 1 means it is the only EdgeGroup under its parent.
    if (edgeGroupSiblings.length < 2)
    {
      traceNodeCondition(false, "The EdgeGroup has no siblings." , trace);
      return false;
    }

    // make sure the EdgeGroup references a single user calculation
    boolean v5UserCalcMember = isUserCalcMember(v5EdgeGroup);
    if (!v5UserCalcMember)
    {
      traceNodeCondition(false,
                         "The EdgeGroup does not contain a single calculated member.",
                         trace);
      return false;
    }

    // ensure associated hierarchy found
    IHierarchy edgeGroupHierarchy = v5EdgeGroup.getEdgeGroupHierarchy();
    // The hierarchy must be non-null here because apply calls equals on it without checking.
    if (v5EdgeGroup.getEdgeGroupHierarchy() == null || edgeGroupHierarchy.isShell())
    {
      traceNodeCondition(false, "The EdgeGroup has no hierarchy." , trace);
      return false;
    }

    // find problematic siblings
    boolean hasBaseSiblingFromOtherHierarchy = false;
    boolean hasCalcSiblingFromOtherHierarchy = false;
    for (IXQEQueryNode sibling : edgeGroupSiblings)
    {
      // don't look at current node
      if (sibling.equals(v5EdgeGroup))
      {
        continue;
      }

      // ignore siblings without a hierarchy or with a shell hierarchy
      IHierarchy currSiblingHierarchy = ((V5EdgeGroup)sibling).getEdgeGroupHierarchy();
      if (currSiblingHierarchy == null || currSiblingHierarchy.isShell())
      {
        continue;
      }

      // check current sibling node
      if (isBaseMemberSet(sibling))
      {
        // if the hierarchy of this set is different
        if (edgeGroupHierarchy.equals(currSiblingHierarchy))
        {
          // One same-hierarchy base sibling vetoes the whole node, even when siblings from other
          // hierarchies also exist.
          traceNodeCondition(false, "The EdgeGroup has a sibling from the same hierarchy" , trace);
          return false;
        }
        hasBaseSiblingFromOtherHierarchy = true;
      }
      else if (isUserCalcMember(sibling))
      {
        // if the hierarchy of this calculation is different
        if (!currSiblingHierarchy.equals(edgeGroupHierarchy))
        {
          hasCalcSiblingFromOtherHierarchy = true;
        }
      }
      else
      {
        // Any sibling that is neither a pure member set nor a single user calculation stops the
        // warning entirely.
        traceNodeCondition(false, "The EdgeGroup has complex siblings.", trace);
        return false;
      }
    }

    // object graph verification passed. Now check whether all passed
    if (!hasBaseSiblingFromOtherHierarchy && !hasCalcSiblingFromOtherHierarchy)
    {
      traceNodeCondition(false, "The EdgeGroup has no siblings from a different hierarchy." , trace);
      return false;
    }

    traceNodeCondition(false, "The EdgeGroup has siblings from a different hierarchy." , trace);
    return true;
  }

  /**
   * Recursively walks the node hierarchy and determines if it wraps a single user
   * defined member function.
   *
   * @param node to search
   * @return true if the node resolves to a single user calculated member, false otherwise
   */
  private boolean isUserCalcMember(IXQEQueryNode node)
  {
    // edge group or value set wrapper
    if (node.getType() == V5NodeTypeEnum.EDGEGROUP
        || node.getType() == V5NodeTypeEnum.VALUESET)
    {
      // Only the first child is followed, so any further children of a wrapper are ignored.
      return isUserCalcMember(node.getChild(0));
    }
    else if (node.getType() == V5ExpNodeTypeEnum.V5_EXP_SET_FCN)
    {
      if (node.getNumberChildren() != 1)
      {
        return false; // complex datafolder
      }
      return isUserCalcMember(node.getChild(0));
    }
    else if (node.getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN)
    {
      V5MemberFunction member = (V5MemberFunction)node;

      if (member.isQueryCalculation() || member.isPlannerV5MemberFn())
      {
        return false; // not applicable to query calculations
      }

      // A member function whose first child is of type 201032 is not counted as a user
      // calculation.
      if (member.getChild(0).getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_SUMMARY_FCN)
      {
        return false;
      }
      return true;
    }
    // Any other node type, including a missing wrapper, is not treated as a user calculation.
    return false;
  }

  /**
   * Recursively walks the node hierarchy and determines if the content represents a pure member
   * selection
   *
   * @param node to search
   * @return true if no member function is found below the node, false otherwise
   */
  private boolean isBaseMemberSet(IXQEQueryNode node)
  {
    // skip wrapped nodes
    if (node.getType() == V5NodeTypeEnum.EDGEGROUP
        || node.getType() == V5NodeTypeEnum.VALUESET)
    {
      return isBaseMemberSet(node.getChild(0));
    }
    else if (node.getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN)
    {
      // One member function anywhere below makes the whole subtree non-base.
      return false; // member functions are not base members
    }

    // check children
    for (IXQEQueryNode child : node.getChildren())
    {
      if (!isBaseMemberSet(child))
      {
        return false; // complex datafolder
      }
    }

    // A leaf with no children, and any node type not listed above, counts as a base member.
    return true;
  }
}
