package com.norbevia.xqe.transformation.v5tocogmdx;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Does the initial propagation of all ROLAP relative time calculations for the
 * MDXQuery: each relative time member of the referenced V5Query is copied into
 * a new relative time member node added to the MDXQuery.
 */
public class PropagateROLAPRelativeTimeMember extends Transformation
{

  // -------------------------------------
  // Public constructors
  // --------------------

  /**
   * Public constructor requires no arguments
   */
  public PropagateROLAPRelativeTimeMember()
  {
    mName = "Propagate all ROLAP Relative Time Calculations to MDXQuery.";
    mPassNumbers = new int[] { 2 };
    // Matches the MDXQuery node itself, so the copy happens once per query, not once per member.
    mTypes = new int[] { OLAPNodeTypeEnum.MDX_QUERY }; // MDXQuery
  }

  // -------------------------------------
  // Transformation Implementation
  // --------------------

  /**
   * @param node IXQEQueryNode The MDXQueryNode.
   * @param environment PlanningEnvironment.
   */
  @Override
  public void apply(IXQEQueryNode node, PlanningEnvironment environment)
  {
    String refQueryName = ((MDXQuery) node).getRefQueryProperty();
    V5QuerySet v5QuerySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
    // No null check here; passesNodeCondition only lets a query through when the referenced
    // V5Query exists.
    V5Query v5Query = v5QuerySet.getV5Query(refQueryName);
    IXQEQueryNode[] relativeTimeMemberList = v5Query.getChildrenOfType(V5NodeTypeEnum.ROLAP_RELATIVE_TIME_MEMBER);
    IXQENodeFactory factory = environment.getNodeFactory();
    for (IXQEQueryNode n : relativeTimeMemberList)
    {
      IXQEQueryNode relativeTimeMember = factory.createNode(OLAPNodeTypeEnum.COGMDX_ROLAP_RELATIVE_TIME_MEMBER);
      // Only the first child of each source member is deep-copied, so the MDXQuery gets its own
      // subtree and the V5Query keeps the original.
      relativeTimeMember.addChild(factory.deepCopyNode(n.getChild(0)));
      node.addChild(relativeTimeMember);
      // The property is set after the node is added to the MDXQuery; the value object is shared,
      // not copied.
      relativeTimeMember.setPropertyValue("externalMun", n.getPropertyValue("externalMun"));
    }

  }

  /**
   * @param node IXQEQueryNode The MDXQueryNode.
   * @param environment PlanningEnvironment.
   * @return boolean True if the referenced V5Query has relative time members
   *         that have not been propagated yet
   */
  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
  {
    XQETrace trace = environment.getTrace();

    /*
     * If the MDXQuery already has a relative time member node don't re-apply
     * this transformation at the Query level.
     */
    if (node.getFirstChildByType(OLAPNodeTypeEnum.COGMDX_ROLAP_RELATIVE_TIME_MEMBER) != null)
    {
      traceQueryCondition(false, "All nodes have already been propagated.", trace);
      return false;
    }

    // Get the V5Query
    String refQueryName = ((MDXQuery) node).getRefQueryProperty();
    V5QuerySet v5QuerySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
    V5Query v5Query = v5QuerySet.getV5Query(refQueryName);
    if (v5Query != null && v5Query.getFirstChildByType(V5NodeTypeEnum.ROLAP_RELATIVE_TIME_MEMBER) != null)
    {
      traceQueryCondition(true, "The V5Query has ROLAP relative time calculations specified.", trace);
      return true;
    }
    else
    {
      traceQueryCondition(false, "The V5Query does not have a ROLAP relative time calculation.", trace);
      return false;
    }
  }

}
