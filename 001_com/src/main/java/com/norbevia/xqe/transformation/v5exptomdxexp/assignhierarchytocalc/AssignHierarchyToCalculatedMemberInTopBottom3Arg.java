/*
 * Sets the measures hierarchy of the query's cube on a calculated member definition when its
 * reference sits directly in the tuple of a top/bottom function's third argument and its hierarchy
 * is still null or a shell. The planner runs it in pass 3 on calculated member references.
 * passesQueryCondition checks the position and the definition, passesNodeCondition checks that the
 * reference still projects a shell hierarchy, and apply writes the hierarchy. Each check traces
 * its reason.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.assignhierarchytocalc;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

public final class AssignHierarchyToCalculatedMemberInTopBottom3Arg extends Transformation
{
  public AssignHierarchyToCalculatedMemberInTopBottom3Arg()
  {
    this.mName = "Assign Measure Hierarchy To CalculatedMember When It Is The Second Child Of A Summary.";

    this.mPassNumbers = new int[] { 3 };

    this.mTypes = new int[] { OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE };
  }

  @Override
  public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
    // The hierarchy is written onto the definition, not the reference, and comes from the cube
    // referenced by the nearest MDX_QUERY ancestor.
    MDXCalculatedMemberDefinition mdxCalculatedMemberDefinition = ((MDXCalculatedMemberReference)node).getDefinition();

    MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

    ICube cube = mdxQuery.getReferencedCube();

    IHierarchy measureHierarchy = cube.getMeasuresHierarchy();
    mdxCalculatedMemberDefinition.setHierarchy(measureHierarchy);
  }

  @Override
  public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment)
  {
    XQETrace trace = environment.getTrace();

    MDXCalculatedMemberReference calcRef = (MDXCalculatedMemberReference)node;

    String reason = "The hierarchy of the MDXCalculatedMemberReference node has already been resolved.";

    // A null hierarchy counts as unresolved, like a shell one, so the checks go on.
    if ((calcRef.getHierarchy() != null) && (!calcRef.getHierarchy().isShell()))
    {
      traceQueryCondition(false, reason, trace);
      return false;
    }

    StringBuilder msgStr = new StringBuilder("");
    // Stops early while the definition fails validateCalcDefinition; the trace then reports that
    // the node is not a valid planned node yet.
    boolean status = AbstractAssignHierToCalcMemberInValueSet.validateCalcDefinition((MDXCalculatedMemberReference)node, environment);

    if (!status) {
      msgStr.append("The target node is not a valid planned node yet.");
      traceQueryCondition(false, msgStr.toString(), trace);
      return false;
    }

    status = true;

    String nodePrefix = " The node is";
    String thirdChildSuffix = " in the third child of a MDXTopBottomFunction node.";

    msgStr.append(nodePrefix);

    IXQEQueryNode topBottomFunction = node.getAncestorOfCategory(OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION);
    if (topBottomFunction == null)
    {
      traceQueryCondition(false, "Target node is not under a MDXTopBottomFunction node.", trace);
      return false;
    }

    // Index 2 is the third argument. It must be an MDX_VALUE whose first child is a tuple, and
    // that tuple must be the reference's direct parent.
    status = (topBottomFunction != null) && (topBottomFunction.getChild(2) != null) && (topBottomFunction.getChild(2).getType() == OLAPNodeTypeEnum.MDX_VALUE) && (topBottomFunction.getChild(2).getChild(0).isOfCategory(OLAPNodeTypeEnum.MDX_TUPLE));

    // The returned status also requires that the node is that child.
    status = (status) && (node.getParent() == topBottomFunction.getChild(2).getChild(0));
    if (status)
      msgStr.append(thirdChildSuffix);
    else {
      // On failure the trace text reads " The node is not in the third child of a
      // MDXTopBottomFunction node."
      msgStr.append(" ").append("not").append(thirdChildSuffix);
    }

    traceQueryCondition(status, msgStr.toString(), trace);
    return status;
  }

  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
    XQETrace trace = environment.getTrace();
    MDXCalculatedMemberReference calcMemberReference = (MDXCalculatedMemberReference)node;
    MDXHierInfo mdxHierInfo = calcMemberReference.getHierarchyInfo();
    // Passes only while the reference's own hierarchy info still projects a shell hierarchy; the
    // trace message states which case held.
    boolean status = mdxHierInfo.projectsShellHierarchy();
    String msgStr = "";
    if (status)
      msgStr = "The hierarchy of the calculated member has not been resolved yet.";
    else
      msgStr = "The hierarchy of the calculated member has already been resolved.";
    traceNodeCondition(status, msgStr, trace);
    return status;
  }
}
