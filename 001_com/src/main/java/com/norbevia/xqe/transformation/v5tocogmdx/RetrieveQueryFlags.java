/*
 * Sets the MDX query's include-calculated-members flag when the enclosing V5 query set carries an
 * includeCalculatedMembers property other than "false". passesNodeCondition checks, in order, that
 * the flag is not yet set, that a query set ancestor exists and that the property is present;
 * apply then only sets the flag.
 */
package com.norbevia.xqe.transformation.v5tocogmdx;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

public final class RetrieveQueryFlags extends Transformation {

  public RetrieveQueryFlags(){
    mName = "Retrieve query property flags from the V5QuerySet.";
    mPassNumbers = new int[]{2};
    mTypes = new int[]{OLAPNodeTypeEnum.MDX_QUERY};
  }

  @Override
  public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
    ((MDXQuery)node).setIncludeCalculatedMembers();
  }

  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
    XQETrace trace = environment.getTrace();

    // Checking the flag first keeps the rule from firing again once it has been applied.
    if (((MDXQuery)node).getIncludeCalculatedMembers()) {
      traceQueryCondition(false, "The 'includeCalculatedMembers' flag is already set on the MDXQuery node.", trace);
      return false;
    }

    IXQEQueryNode querySet = node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
    if (querySet == null) {
      traceQueryCondition(false, "There is no ancestor V5QuerySet node.", trace);
      return false;
    }

    String includeCalcMembers = (String) querySet.getPropertyValue("includeCalculatedMembers");
    // Only null and the exact string "false" reject; any other value, such as "FALSE" or "yes",
    // counts as true.
    if (includeCalcMembers == null || includeCalcMembers.equals("false")) {
      traceQueryCondition(false, "The 'includeCalculatedMembers' flag is not set on the ancestor V5QuerySet node.", trace);
      return false;
    }

    traceQueryCondition(true, "The ancestor V5QuerySet node has the 'includeCalculatedMembers' flag set to true.", trace);

    return true;
  }
}
