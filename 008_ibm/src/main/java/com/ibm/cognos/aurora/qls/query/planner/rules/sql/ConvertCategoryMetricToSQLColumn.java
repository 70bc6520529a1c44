package com.ibm.cognos.aurora.qls.query.planner.rules.sql;

import com.ibm.cognos.aurora.api.model.IDataItem;
import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.ESetFunction;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.ICategoryMetricNode;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.cognos.aurora.core.expert.rules.AbstractRule;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.core.model.MetadataHelper;
import com.ibm.cognos.aurora.core.model.RelationalDataItems;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLColumn;
import com.ibm.cognos.aurora.qls.query.queryspec.SetFunction;

/**
 * The relational planner requires that all category/metrics be replaced by SQL
 * columns.
 */
public class ConvertCategoryMetricToSQLColumn extends SQLQueryRule {
  /**
   * Constructor
   */
  public ConvertCategoryMetricToSQLColumn() {
    // Initializes the rule name, the pass number condition and the type.
    mName = "Convert a category/metric node to an SQLColumn node."; //$NON-NLS-1$
    // Runs only in planning pass 1, on nodes of type 8, visited top-down so a parent is examined
    // before its children.
    mPassNumbers = new int[] { 1 };
    mTypes = new int[] { QueryNodeTypeEnum.CATEGORY_METRIC };
    mMode = AbstractRule.Mode.TOP_DOWN;
  }

  public boolean passesNodeCondition(IXQEQueryNode node,
      PlanningEnvironment environment) {
    XQETrace trace = environment.getTrace();

    if (!hasRelationalDataSource(node)) {
      traceNodeCondition(false,
          "Node is not associated with a relational data source.", trace); //$NON-NLS-1$
      return false;
    }

    // The rule assumes a category/metric node always has a parent; a root node would fail here.
    IXQEQueryNode parent = node.getParent();

    // An ICategoryMetricNode under a group node (type 16) or under a
    // LASTPERIODS set function (type 14) is not converted.

    boolean status = (parent.getType() != QueryNodeTypeEnum.SORTKEY && (parent.getType() != QueryNodeTypeEnum.SET_FUNCTION || ((SetFunction) parent)
        .getFunctionType() != ESetFunction.LASTPERIODS));

    // The cast to SetFunction is reached only when the parent type is 14, so other parents never
    // take it.
    if (status) {
      traceNodeCondition(true,
          "ICategoryMetricNode needs to be converted to an SQL column.", trace); //$NON-NLS-1$
    } else {
      traceNodeCondition(false,
          "ICategoryMetricNode does not need to be converted to an SQL column.", //$NON-NLS-1$
          trace);
    }

    return status;
  }

  public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
    // This rule creates SQL column node and replaces the original node (class
    // ICategoryMetricNode) with it.

    XQENodeFactory nodeFactory = environment.getNodeFactory();
    // The rule only fires on type 8 nodes, which this cast takes to be ICategoryMetricNode.
    ICategoryMetricNode cmNode = (ICategoryMetricNode) node;
    INode iNode = cmNode.getNode();

    // Table and column names both come from the default data item of the wrapped metadata node.
    IDataItem dataItem = MetadataHelper.getDefaultDataItem(iNode);

    SQLColumn column = (SQLColumn) nodeFactory
        .createNode(QueryNodeTypeEnum.SQLCOLUMN);
    column.setTableName(RelationalDataItems.getTableName(dataItem));
    column.setName(RelationalDataItems.getColumnName(dataItem));
    column.setDataItem(dataItem);
    // The new column takes the original node's place in the tree; no AxisNodeMap is registered
    // here, unlike the category rule.
    node.exchange(column, true);
  }
}
