package com.norbevia.xqe.transformation.olap.normalization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXMembers;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;
import java.util.List;

/**
* Flag the context independent members set expressions. The transformation is
* necessary because the set is a special case in which a bag of hierarchies are
* known (the context) in the form of a bag of hierarchies and the generate
* expession, while the concept of context dependency only deals with one
* hierarchy at a time.
*/
public class FlagContextIndependentMembersExpressions extends Transformation {
  public static final String PROP_FLAG_CONTEXT_INDEPENDENT_MEMBERS_EXPRESSIONS_APPLIED = "FlagContextIndependentMembersExpressionsApplied";

  /**
  * Default Constructor.
  */
  public FlagContextIndependentMembersExpressions() {
    mName = "Flag context independent Members expressions.";
    mPassNumbers = new int[] { 5 };
    mTypes = 
      new int[] { OLAPNodeTypeEnum.MDX_GENERATE };
  }

  /** {@inheritDoc} **/
  public void apply(IXQEQueryNode target, PlanningEnvironment environment) {

    // passesNodeCondition guarantees exactly two children: the input set first, then the set
    // expression evaluated per tuple.
    IXQEQueryNode inputSet = target.getChild(0);
    IXQEQueryNode memberSet = target.getChild(1);

    // The hierarchies projected by the input set form the context that the member set may depend
    // on.
    MDXHierInfo hierInfo = ((AbstractMDXSet) inputSet).getHierarchyInfo();
    List<IHierarchy> projectedHierarchies = hierInfo.getProjectedHierarchies();

    for (Iterator<IHierarchy> itHierarchy = projectedHierarchies.iterator(); itHierarchy
      .hasNext();) {
      IHierarchy hierNode = itHierarchy.next();
      // Members expressions are flagged only for hierarchies the member set does not depend on.
      // FlagToShieldContextDependency does not shield a Members expression carrying this flag.
      if (! ((AbstractMDXNode) memberSet).isContextDependent(hierNode) ) {
        // Find all Members expressions that project hierNode 
        IXQEQueryNode[] lcMemberSets = memberSet.getDescendantsOfType(OLAPNodeTypeEnum.MDX_MEMBERS, true);
        for(int i = 0; i < lcMemberSets.length; i++) {
          MDXMembers aMemberSet = (MDXMembers)lcMemberSets[i];
          if(aMemberSet.getHierarchyInfo().projectsHierarchy(hierNode) ) {
            aMemberSet.flagContextIndependent();
          }
        }
      }
    }
    // Only the presence of this property is checked in passesNodeCondition, so each Generate node
    // is processed once.
    target.setPropertyValue(
      PROP_FLAG_CONTEXT_INDEPENDENT_MEMBERS_EXPRESSIONS_APPLIED, "");
  }

  /** {@inheritDoc} **/
  public boolean passesNodeCondition(IXQEQueryNode target,
    PlanningEnvironment environment) {

    XQETrace trace = environment.getTrace();
    if (target.getNumberChildren() != 2) {
      traceNodeCondition(false,
        "The Generate expression has invalid number of children.", trace);
      return false;
    }

    // check if this transform has already been applied to that node
    if (target.getPropertyValue(
      PROP_FLAG_CONTEXT_INDEPENDENT_MEMBERS_EXPRESSIONS_APPLIED) != null) {
      traceNodeCondition(false,
        "FlagContextIndependentMembersExpressions has been applied to this node.",
        trace);
      return false;
    }

    return true;
  }
}
