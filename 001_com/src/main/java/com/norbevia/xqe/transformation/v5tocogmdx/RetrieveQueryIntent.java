/*
 * Copies the queryIntent hint from the V5 query that an MDX query refers to onto the MDX query.
 * Both methods resolve the same V5 query by looking up the MDX query's refQuery property in the
 * enclosing V5 query set. passesNodeCondition rejects a query whose intent is already set, whose
 * V5 query cannot be found or whose hint is absent, so apply reads the hint without null checks.
 */
package com.norbevia.xqe.transformation.v5tocogmdx;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

public final class RetrieveQueryIntent extends Transformation
{
  public RetrieveQueryIntent(){
    mName = "Propergate the V5 query intent to MDX Query, when specified.";
    mPassNumbers = new int[]{2};
    mTypes = new int[]{OLAPNodeTypeEnum.MDX_QUERY};
  }

  @Override
  public void apply(IXQEQueryNode node, PlanningEnvironment environment){
    String refQueryName = ((MDXQuery) node).getRefQueryProperty();
    V5QuerySet v5QuerySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
    V5Query v5Query = v5QuerySet.getV5Query(refQueryName);
    String queryIntent = (String)v5Query.getPropertyValue(V5Query.QueryHint.QUERY_INTENT.getPropertyName());
    ((MDXQuery)node).setQueryIntentProperty(queryIntent);
  }

  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment){
    XQETrace trace = environment.getTrace();
    // A non-null intent on the MDX query means apply has already run, which stops the rule from
    // firing twice.
    if (((MDXQuery)node).getQueryIntentProperty() != null) {
      traceQueryCondition(false, "The MDXQuery has already retrieved the query intent.", trace);
      return false;
    }
    String refQueryName = ((MDXQuery)node).getRefQueryProperty();
    V5QuerySet v5QuerySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
    V5Query v5Query = v5QuerySet.getV5Query(refQueryName);
    if (v5Query == null) {
      traceQueryCondition(false, "Can't find V5Query.", trace);
      return false;
    }

    // The same property name is read here and in apply, so both methods see the same hint value.
    String queryIntent = (String)v5Query.getPropertyValue(V5Query.QueryHint.QUERY_INTENT.getPropertyName());
    if (queryIntent == null) {
      traceQueryCondition(false, "The V5Query does not have a query intent specified.", trace);
      return false;
    }

    traceQueryCondition(true, "The V5Query has a query intent specified.", trace);
    return true;
  }

  /**
   * Records in the trace that this rule relates to the queryIntent schema element.
   */
  @Override
  public void dumpSpecificationReferences(XQETrace trace)
  {
    trace.beginElement("specification", -1);
    trace.attribute("type", "schema");
    trace.attribute("category", "element");
    trace.attribute("element", "queryIntent");
    trace.endElement();
  }


}
