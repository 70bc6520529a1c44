/*
 * Replaces a node-selection action in a relational query with a single SQLColumn, during pass 1,
 * top-down. passesNodeCondition accepts the node when it has a relational data source and its
 * parent is not a DRILLUP set function. apply takes the one selected category or attribute and
 * resolves its data item. It then registers an AxisNodeMap for that node in the enclosing axis
 * specification and exchanges the action for a column that carries both the map and the selected
 * node.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.sql;

import com.ibm.cognos.aurora.api.model.IDataItem;
import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.INodesSelection;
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
import com.ibm.cognos.aurora.qls.query.queryspec.SetFunction;

/**
 * The relational planner requires that all category/metrics be replaced by SQL
 * columns.
 */
public class ConvertNodesToSQLColumn extends SQLQueryRule {
  /**
   * Constructor
   */
  public ConvertNodesToSQLColumn() {
    mName = "Convert a category or attribute to an SQLColumn node."; //$NON-NLS-1$
    mPassNumbers = new int[] { 1 };
    mTypes = new int[] { QueryNodeTypeEnum.SELECTION_ACTION_NODES };
    mMode = AbstractRule.Mode.TOP_DOWN;
  }

  /**
   * Uses the same test as the category rule: a relational source is required and a DRILLUP parent
   * is rejected, while other set functions and other parent types pass.
   */
  public boolean passesNodeCondition(IXQEQueryNode node,
      PlanningEnvironment environment) {
    XQETrace trace = environment.getTrace();

    if (!hasRelationalDataSource(node)) {
      traceNodeCondition(false,
          "Node is not associated with a relational data source.", trace); //$NON-NLS-1$
      return false;
    }

    IXQEQueryNode parent = node.getParent();

    // A selection under a DRILLUP set function (type 14) is not converted.
    boolean status = (parent.getType() != QueryNodeTypeEnum.SET_FUNCTION || ((SetFunction) parent)
        .getFunctionType() != ESetFunction.DRILLUP);

    if (status) {
      traceNodeCondition(true,
          "INodesSelection needs to be converted to an SQL column.", trace); //$NON-NLS-1$
    } else {
      traceNodeCondition(false,
          "INodesSelection does not need to be converted to an SQL column.", //$NON-NLS-1$
          trace);
    }

    return status;
  }

  /**
   * Assumes the node is an INodesSelection with an AXISSPEC ancestor, since the cast and the
   * ancestor lookup results are used directly.
   */
  public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
    // This rule creates SQL column node and replaces the original node (an
    // INodesSelection) with an SQLColumn node. It also stores the newly
    // created AxisNodeMap into the axis specification.

    XQENodeFactory nodeFactory = environment.getNodeFactory();
    INodesSelection action = (INodesSelection) node;

    INode[] metadataNodes = action.getNodes();
    // More than one selected node stops planning with an IllegalStateException; after this check,
    // only index 0 is read.
    if (metadataNodes.length > 1) {
      throw new IllegalStateException(
          "The relational planner and only handle one category/attribute per selection."); //$NON-NLS-1$
    }

    IDataItem dataItem;
    // A category is resolved through its default data item, while any other node supplies its own
    // data item. Example: selecting an attribute uses that attribute's data item for the table and
    // column names.
    if (metadataNodes[0].isCategory()) {
      dataItem = MetadataHelper.getDefaultDataItem(metadataNodes[0]);
    } else {
      dataItem = metadataNodes[0].getDataItem();
    }
    
    // The same map object goes into the axis specification's list and onto the column.
    AxisNodeMap map = new AxisNodeMap(metadataNodes[0]);

    // The ancestor is looked up from the original node before exchange replaces it.
    AxisSpecification axisSpec = (AxisSpecification) node.getAncestorOfType(QueryNodeTypeEnum.AXISSPEC);
    axisSpec.getNodeList().add(map);

    SQLColumn column = (SQLColumn) nodeFactory
        .createNode(QueryNodeTypeEnum.SQLCOLUMN);
    column.setTableName(RelationalDataItems.getTableName(dataItem));
    column.setName(RelationalDataItems.getColumnName(dataItem));
    column.setDataItem(dataItem);
    // Unlike the category rule, no hierarchy is set; the column gets only the map and the selected
    // node.
    column.setAxisNodeMap(map);
    column.setNode(metadataNodes[0]);

    // The action is swapped for the column only after the map has been registered and all column
    // fields are set.
    node.exchange(column, true);
  }
}
