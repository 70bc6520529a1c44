/*
 * Rewrites a category selection action in a relational query into an SQLColumn node during
 * planning pass 1, visiting nodes top-down. passesNodeCondition allows the rewrite only when the
 * node has a relational data source and its parent is not a DRILLUP set function. apply then
 * resolves the category's default data item and registers a new AxisNodeMap on the enclosing axis
 * specification. It swaps the action for a column that holds that same map, so the axis
 * specification and the column share one map instance.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.sql;

import com.ibm.cognos.aurora.api.model.IDataItem;
import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.ESetFunction;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.cognos.aurora.core.expert.rules.AbstractRule;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.core.model.MetadataHelper;
import com.ibm.cognos.aurora.core.model.RelationalDataItems;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLColumn;
import com.ibm.cognos.aurora.qls.query.queryspec.AxisNodeMap;
import com.ibm.cognos.aurora.qls.query.queryspec.AxisSpecification;
import com.ibm.cognos.aurora.qls.query.queryspec.SelectionActionCategory;
import com.ibm.cognos.aurora.qls.query.queryspec.SetFunction;

/**
 * The relational planner requires that all category/metrics be replaced by SQL
 * columns.
 */
public class ConvertCategoryToSQLColumn extends SQLQueryRule {
  /**
   * Constructor
   */
  public ConvertCategoryToSQLColumn() {
    mName = "Convert a category to an SQLColumn node."; //$NON-NLS-1$
    mPassNumbers = new int[] { 1 };
    mTypes = new int[] { QueryNodeTypeEnum.SELECTION_ACTION_CATEGORY };
    mMode = AbstractRule.Mode.TOP_DOWN;
  }

  /**
   * Returns true only when the node has a relational data source and its parent is not a DRILLUP
   * set function; the trace records which case decided.
   */
  public boolean passesNodeCondition(IXQEQueryNode node,
      PlanningEnvironment environment) {
    XQETrace trace = environment.getTrace();

    // Only convert categories used by relational packages.
    if (!hasRelationalDataSource(node)) {
      traceNodeCondition(false,
          "Node is not associated with a relational data source.", trace); //$NON-NLS-1$
      return false;
    }

    IXQEQueryNode parent = node.getParent();

    // A category under a DRILLUP set function (type 14) is not converted.
    boolean status = (parent.getType() != QueryNodeTypeEnum.SET_FUNCTION || ((SetFunction) parent)
        .getFunctionType() != ESetFunction.DRILLUP);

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

  /**
   * Assumes the node is a SelectionActionCategory with an AXISSPEC ancestor, because both the cast
   * and the ancestor lookup use the result directly.
   */
  public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
    // This rule creates SQL column node and replaces the original node (class
    // SelectionActionCategory) with an SQLColumn node. It also stores the newly
    // created AxisNodeMap into the axis specification.

    XQENodeFactory nodeFactory = environment.getNodeFactory();
    SelectionActionCategory action = (SelectionActionCategory) node;

    INode category = action.getCategory();
    IDataItem dataItem = MetadataHelper.getDefaultDataItem(category);

    // One map instance is put both into the axis specification's node list and onto the column, so
    // both refer to the same object.
    AxisNodeMap map = new AxisNodeMap(category);

    // The ancestor is looked up from the original node, so this has to happen before exchange
    // replaces that node in the tree.
    AxisSpecification axisSpec = (AxisSpecification) node.getAncestorOfType(QueryNodeTypeEnum.AXISSPEC);
    axisSpec.getNodeList().add(map);
    
    SQLColumn column = (SQLColumn) nodeFactory
        .createNode(QueryNodeTypeEnum.SQLCOLUMN);
    // Table and column names come from the category's default data item, not from the category
    // node itself.
    column.setTableName(RelationalDataItems.getTableName(dataItem));
    column.setName(RelationalDataItems.getColumnName(dataItem));
    column.setDataItem(dataItem);
    column.setAxisNodeMap(map);
    // Copying the hierarchy and the category onto the column keeps the metadata that the replaced
    // action held.
    column.setHierarchy(action.getHierarchy());
    column.setNode(category);

    // exchange puts the finished column where the action was; every field is set before the swap.
    node.exchange(column, true);
  }
}
