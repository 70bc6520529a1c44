/*
 * Turns a metric selection action in a relational query into one SQL output node per selected
 * node, during pass 1, top-down. apply first adds an AxisNodeMap around this rule's single
 * placeholder metric node to the enclosing axis specification. Then, for each selected node, it
 * records the node in the query specification's metric list, wrapping non-metrics in a
 * CountMetric. It also builds an SQLColumn from the node's default data item and, unless the
 * rollup is None, wraps that column in an SQLAggregate. Each result is added to the action's
 * parent, and the action is then detached.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.sql;

import com.ibm.cognos.aurora.api.model.ENodeType;
import com.ibm.cognos.aurora.api.model.IAssociativeModel;
import com.ibm.cognos.aurora.api.model.IDataItem;
import com.ibm.cognos.aurora.api.model.IEdge;
import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.api.query.queryspec.IAggregationSpecification;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.EAggregationFunction;
import com.ibm.cognos.aurora.api.smd.kb.IConcept;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.cognos.aurora.core.expert.rules.AbstractRule;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.core.model.MetadataHelper;
import com.ibm.cognos.aurora.core.model.NavigationHelper;
import com.ibm.cognos.aurora.core.model.RelationalDataItems;
import com.ibm.norbevia.aurora.qls.query.data.model.CountMetric;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLAggregate;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLColumn;
import com.ibm.cognos.aurora.qls.query.queryspec.AxisNodeMap;
import com.ibm.cognos.aurora.qls.query.queryspec.AxisSpecification;
import com.ibm.cognos.aurora.qls.query.queryspec.QuerySpecification;
import com.ibm.cognos.aurora.qls.query.queryspec.SelectionActionMetrics;
import com.ibm.cognos.aurora.qls.query.queryspec.SelectionSpecification;

import java.util.List;

/**
 * Converts metric selections into SQLAggregate nodes, or into plain SQLColumn
 * nodes when no aggregation is requested.
 */
public class ConvertMetricToSQLAggregate extends SQLQueryRule {
  /**
   * place holder node used for the metrics' AxisNodeMap
   */
  private final MetricPlaceHolder metricNode = new MetricPlaceHolder();
  
  /**
   * Constructor
   */
  public ConvertMetricToSQLAggregate() {
    mName = "Convert metric nodes to SQLAggregate or SQLColumn nodes."; //$NON-NLS-1$
    mPassNumbers = new int[] { 1 };
    mTypes = new int[] { QueryNodeTypeEnum.SELECTION_ACTION_METRIC };
    mMode = AbstractRule.Mode.TOP_DOWN;
  }

  /**
   * Any metric selection under a relational data source is converted; unlike the category and node
   * rules, the parent type is not checked.
   */
  public boolean passesNodeCondition(IXQEQueryNode node,
      PlanningEnvironment environment) {
    XQETrace trace = environment.getTrace();

    if (!hasRelationalDataSource(node)) {
      traceNodeCondition(false,
          "Node is not associated with a relational data source.", trace); //$NON-NLS-1$
      return false;
    }

    traceNodeCondition(true,
        "SelectionActionMetric needs to be converted to SQLAggregate.", trace); //$NON-NLS-1$
    return true;
  }

  /**
   * Assumes AXISSPEC and SELECTIONSPEC ancestors and a QuerySpecification ancestor exist, since
   * each lookup result is cast and used directly.
   */
  public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
    // Register the metric placeholder in the axis specification.
    XQENodeFactory nodeFactory = environment.getNodeFactory();
    // Each call adds a new map, yet every map wraps the same placeholder instance held by this
    // rule, not the individual metrics being selected.
    AxisSpecification axisSpec = (AxisSpecification) node.getAncestorOfType(QueryNodeTypeEnum.AXISSPEC);
    axisSpec.getNodeList().add(new AxisNodeMap(metricNode));

    SelectionActionMetrics selectMetric = (SelectionActionMetrics) node;
    INode[] metrics = selectMetric.getMetrics();
    // The ancestor returned by getAncestorOfType(0) is cast to QuerySpecification; its metric list
    // is then extended in place by the loop below.
    QuerySpecification querySpec = (QuerySpecification) node.getAncestorOfType(0);
    List<INode> metricNodes = querySpec.getMetrics();
    SelectionSpecification selection = (SelectionSpecification)node.getAncestorOfType(QueryNodeTypeEnum.SELECTIONSPEC);
    // aggSpec may be null; the loop then falls back to the default rollup for every node.
    IAggregationSpecification aggSpec = selection.getAggregationSpecification();

    // The converted nodes are added to the parent of the selection node, which
    // is detached afterwards.
    IXQEQueryNode parent = node.getParent();

    // Output nodes are added to the parent in the order of the metrics array, one per selected
    // node.
    for (INode metric : metrics) {
      
      IDataItem dataItem = MetadataHelper.getDefaultDataItem(metric);
      
      // Each metric is added to the metric list of the query specification;
      // nodes that are not metrics are wrapped in a CountMetric.
      boolean isMetric = isMetric(metric);
      // isMetric drives two choices: what goes into the metric list here, and which default rollup
      // is used below.
      if (isMetric) {
        metricNodes.add(metric);
      } else {
        // Wrapping the non-metric node together with its data item still gives the metric list one
        // entry per selected node.
        INode countMetric = new CountMetric(metric, dataItem);
        metricNodes.add(countMetric);
      }

      SQLColumn column = (SQLColumn) nodeFactory
        .createNode(QueryNodeTypeEnum.SQLCOLUMN);
      column.setTableName(RelationalDataItems.getTableName(dataItem));
      column.setName(RelationalDataItems.getColumnName(dataItem));
      column.setDataItem(dataItem);
    
      // An explicit rollup from the aggregation specification wins; otherwise metrics default to
      // Total and other nodes to Count. Example: a metric with no aggregation spec yields
      // SUM(column), and a category yields COUNT(column).
      EAggregationFunction rollup = null;
      if (aggSpec != null) {
        rollup = aggSpec.getRollupFunction(metric);
      }
      if (rollup == null) {
        if (isMetric) {
          rollup = EAggregationFunction.Total;
        } else {
          rollup = EAggregationFunction.Count;    // count is the default aggregate for non-metric nodes
        }
      }
       
      // None is the only rollup that leaves the column unwrapped.
      if (rollup != EAggregationFunction.None) { 
        // Wrap the column in an aggregate matching the rollup function.
        SQLAggregate aggrNode = (SQLAggregate) nodeFactory.createNode(QueryNodeTypeEnum.SQLAGGREGATE);
        // The column becomes the aggregate's child, so the parent receives the aggregate and not
        // the column.
        aggrNode.addChild(column);
        switch(rollup) {
        case Average:
          aggrNode.setSubType(SQLAggregate.SubType.AVG);
          break;
        // Count is emitted as a plain COUNT, so duplicate values are each counted, unlike
        // CountDistinct.
        case Count:
          aggrNode.setSubType(SQLAggregate.SubType.COUNT);
          aggrNode.setDistinct(false);
          break;
        // CountDistinct sets both the COUNT_DISTINCT subtype and the distinct flag, while Count
        // clears the flag.
        case CountDistinct:
          aggrNode.setSubType(SQLAggregate.SubType.COUNT_DISTINCT);
          aggrNode.setDistinct(true);
          break;
        case Min:
          aggrNode.setSubType(SQLAggregate.SubType.MIN);
          break;
        case Max:
          aggrNode.setSubType(SQLAggregate.SubType.MAX);
          break;
        // Total maps to SUM.
        case Total:
          aggrNode.setSubType(SQLAggregate.SubType.SUM);
          break;
        }
        parent.addChild(aggrNode);
      } else {
        // no aggregation requested: add the plain column
        parent.addChild(column);
      }
    }

    // This runs last, after every converted node has already been added to the parent, so the
    // action's output survives its removal.
    node.detach();        // no longer needed
  }

  /**
   * Tells whether the node, or the default attribute of a category, is a
   * metric or has a metric concept.
   */
  protected boolean isMetric(INode node) {
    // A null node is never treated as a metric.
    if (node != null) {
      // categories are checked through their default attribute
      if (node.isCategory()) {
        // For a category, the check moves to its default attribute node. The metric flag is tested
        // first, so the concept is consulted only when that flag is false.
        node = NavigationHelper.getDefaultAttributeNode(node);
      }
      return node.isMetric() || node.getConcept().supportsClassification(IConcept.EConceptClass.metric);
    }
    return false;
  }
  
  /**
   * node placeholder for AxisNodeMap
   */
  class MetricPlaceHolder implements INode {

    /**
     * The placeholder reports itself as a METRIC node and isMetric returns true. Its lookup
     * methods return null, false or -1, and its setters ignore their arguments.
     */
    public String getLabel() {
      return null;
    }

    public Object getProperty(String name) {
      return null;
    }

    public void setProperty(String name, Object value) {
    }

    public IAssociativeModel getModel() {
      return null;
    }

    public boolean connectsWith(INode node) {
      return false;
    }

    public IConcept getConcept() {
      return null;
    }

    public void setConfidenceLevel(float confidenceLevel) {
    }

    public float getConfidenceLevel() {
      return -1;
    }

    public IDataItem getDataItem() {
      return null;
    }

    public void setDataItem(IDataItem di) {
    }
    
    public Iterable<IEdge> getEdges(String... labels) {
      return null;
    }

    public String getId() {
      return null;
    }

    public Iterable<IEdge> getInEdges(String... labels) {
      return null;
    }

    public Iterable<IEdge> getOutEdges(String... labels) {
      return null;
    }

    public ENodeType getType() {
      return ENodeType.METRIC;
    }

    public boolean isCategory() {
      return false;
    }

    public boolean isMetric() {
      return true;
    }

    public boolean isAttribute() {
      return false;
    }

    public boolean isValue() {
      return false;
    }

    public Iterable<INode> getMetricNodesInScope() {
      return null;
    }

    public boolean isInScopeWith(INode node) {
      return false;
    }

    public void setConcept(IConcept concept) {
    }
    
    /**
     * The fixed name is the only readable identity the placeholder has, since getId and getLabel
     * return null.
     */
    @Override
    public String toString() {
      return "MetricPlaceHolder";
    }
  }
  
}
