/*
 * Adds a report measure node under an MDX query, built from the data item that the referenced V5
 * query names in its reportMeasure hint. The V5 query is found through the MDX query's refQuery
 * property in the enclosing query set, and the hint's value is looked up as a data item reference
 * name in that query's selection. The rule is listed for passes 2 and 8. passesNodeCondition
 * rejects a query that already has a report measure or default-measure child, or whose V5 query or
 * hint is missing.
 */
package com.norbevia.xqe.transformation.v5tocogmdx;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.result.V5ReportMeasure;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

public final class RetrieveReportMeasure extends Transformation
{
  public RetrieveReportMeasure(){
    mName = "Copy the V5 report measure query hint expression to the MDX Query, when specified.";
    mPassNumbers = new int[]{2, 8};
    mTypes = new int[]{OLAPNodeTypeEnum.MDX_QUERY};
  }

  @Override
  public void apply(IXQEQueryNode node, PlanningEnvironment environment){
    IXQENodeFactory nodeFactory = environment.getNodeFactory();
    V5ReportMeasure v5DefaultMeasure = (V5ReportMeasure) nodeFactory.createNode(V5NodeTypeEnum.REPORT_MEASURE);
    String refQueryName = ((MDXQuery) node).getRefQueryProperty();
    V5QuerySet v5QuerySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
    V5Query v5Query = v5QuerySet.getV5Query(refQueryName);
    String reportMeasure = (String)v5Query.getPropertyValue(V5Query.QueryHint.REPORT_MEASURE.getPropertyName());
    V5Selection v5Selection = v5Query.getV5Selection();
    // The named data item must exist and have at least one child, since its first child is taken
    // as the measure expression.
    V5DataItem v5DataItem = v5Selection.getDataItemByRefName(reportMeasure);
    IXQEQueryNode reportMeasureNode = v5DataItem.getChild(0);
    // A member function that wraps a current-measure function is unwrapped, so the copy holds the
    // current-measure call itself rather than the member call around it.
    if (reportMeasureNode.getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN && reportMeasureNode.getChild(0).getType() == V5ExpNodeTypeEnum.V5_EXP_CURRENTMEASURE_FCN)
    {
      reportMeasureNode = reportMeasureNode.getChild(0);
    }
    // Deep-copying leaves the data item in the selection unchanged; the hint's name is also stored
    // on the new node after it is attached.
    v5DefaultMeasure.addChild(nodeFactory.deepCopyNode(reportMeasureNode));
    node.addChild(v5DefaultMeasure);
    v5DefaultMeasure.setReportMeasureNameProperty(reportMeasure);
  }

  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment){
    XQETrace trace = environment.getTrace();
    // An existing COGMDX default measure child also counts as done, so no report measure is added
    // once that node exists.
    if (node.getFirstChildByType(V5NodeTypeEnum.REPORT_MEASURE) != null || node.getFirstChildByType(OLAPNodeTypeEnum.COGMDX_DEFAULT_MEASURE) != null) {
      traceQueryCondition(false, "The MDXQuery has already retrieved the reportMeasure query hint.", trace);
      return false;
    }
    String refQueryName = ((MDXQuery) node).getRefQueryProperty();
    V5QuerySet v5QuerySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
    V5Query v5Query = v5QuerySet.getV5Query(refQueryName);
    if (v5Query == null || v5Query.getPropertyValue(V5Query.QueryHint.REPORT_MEASURE.getPropertyName())
       == null) {
      traceQueryCondition(false, "The V5Query does not have a reportMeasure query hint specified.", trace);
      return false;
    }

    traceQueryCondition(true, "The V5Query has a reportMeasure query hint specified.", trace);
    return true;
  }

  @Override
  public void dumpSpecificationReferences(XQETrace trace)
  {
    trace.beginElement("specification", -1);
    trace.attribute("type", "schema");
    trace.attribute("category", "element");
    trace.attribute("element", "reportMeasure");
    trace.endElement();
  }
}
