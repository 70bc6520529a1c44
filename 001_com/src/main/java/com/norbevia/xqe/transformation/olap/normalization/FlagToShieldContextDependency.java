/*
 * Wraps context dependent sets found under a detail filter, summary filter or slicer in a shield
 * node during pass 5. A set qualifies when it is context dependent relative to the filter or
 * slicer, or when it is a Members set that has not been flagged context independent.
 * passesNodeCondition applies the same test and passes on the first qualifying set that is not yet
 * shielded. apply then shields every such set, which makes the condition false on the next visit,
 * so both methods must keep the same test in step.
 */
package com.norbevia.xqe.transformation.olap.normalization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

/**
* Turn context dependent sets expressions into context independent sets by
* indicating that the set should not have den handled as context dependent.
*/
public final class FlagToShieldContextDependency extends Transformation {

  /**
  * Default Constructor.
  */
  public FlagToShieldContextDependency() {
    mName = "Flag context dependent sets as condext independent.";
    mPassNumbers = new int[] { 5 };
    mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_DETAILFILTER,
      OLAPNodeTypeEnum.COGMDX_SUMMARYFILTER, OLAPNodeTypeEnum.COGMDX_SLICER };
  }

  /** {@inheritDoc} **/
  public void apply(IXQEQueryNode target, PlanningEnvironment environment) {
    IXQENodeFactory factory = environment.getNodeFactory();

    // The list is collected before any shield is inserted, so the new shield nodes are not
    // themselves visited by this loop.
    List<IXQEQueryNode> childSets = target.getDescendantsOfCategory(
      OLAPNodeTypeEnum.ABSTRACT_MDX_SET, false);
    for (int i = 0; i < childSets.size(); i++) {
      AbstractMDXSet childSet = (AbstractMDXSet) childSets.get(i);
      if ( childSet.isContextDependent((AbstractMDXNode) target, true)
        || (childSet.getType() == OLAPNodeTypeEnum.MDX_MEMBERS
          && (!childSet.isFlaggedContextIndependent())) ) {
        // Skipping sets whose parent is already a shield keeps the wrapping single: running apply
        // again adds no nested shields.
        if (childSet.getParent().getType() != OLAPNodeTypeEnum.TNODE_SHIELD_CONTEXT_DEPENDENT_SET) {
          IXQEQueryNode shield = factory
            .createNode(OLAPNodeTypeEnum.TNODE_SHIELD_CONTEXT_DEPENDENT_SET);
          childSet.insertParent(shield);
        }
      }
    }
  }

  /** {@inheritDoc} **/
  public boolean passesNodeCondition(IXQEQueryNode target,
    PlanningEnvironment environment) {

    XQETrace trace = environment.getTrace();

    MDXQuery query = (MDXQuery) target
      .getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
    // With no enclosing MDXQuery there are no query capabilities to consult, so the node is
    // rejected.
    if (query == null) {
      traceNodeCondition(false,
        "The target node is not a descendant of an MDXQuery node.", trace);
      return false;
    }
    
    // When the query supports dynamic named sets, a first child carrying that same property marks
    // a dynamic named set, whose context dependency is left as it is.
    if(query.getCapabilities().isSupported("mdx.support.namedSetDynamic")) {
      if(target.getChild(0).getPropertyValue("mdx.support.namedSetDynamic") != null) {
        traceNodeCondition(false,
          "This is a dynamic named set expression, do not change context dependency.", trace);
        return false;
      }
    }

    boolean status = false;
    List<IXQEQueryNode> childSets = target.getDescendantsOfCategory(
      OLAPNodeTypeEnum.ABSTRACT_MDX_SET, false);
    // The loop ends as soon as status turns true, so the method only checks whether at least one
    // unshielded qualifying set exists.
    for (int i = 0; i < childSets.size() && !status; i++) {
      AbstractMDXSet childSet = (AbstractMDXSet) childSets.get(i);
      if ( childSet.isContextDependent((AbstractMDXNode) target, true)
        || (childSet.getType() == OLAPNodeTypeEnum.MDX_MEMBERS
          && (!childSet.isFlaggedContextIndependent())) ) {
        if (childSet.getParent().getType() != OLAPNodeTypeEnum.TNODE_SHIELD_CONTEXT_DEPENDENT_SET) {
          status = true;
        }
      }
    }

    if (status) {
      traceNodeCondition(status,
        "A set expression is context dependent and should be context independent.",
        trace);
    } else {
      traceNodeCondition(status,
        "No set expressions are context dependent but should be context independent.",
        trace);
    }
    return status;
  }
}
