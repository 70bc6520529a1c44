/*
 * Translates a drillup set function in a relational query into a join and filter. The category's
 * table is added to the select's cross product under a new range variable. Rows are then limited
 * to those where that table's column equals the function's literal and the parent level's column
 * matches between an existing table and the new one. The predicates are ANDed into the select's
 * SQLFILTER, which is created if missing, and the set function node is removed.
 * passesNodeCondition requires a DRILLUP function whose enclosing select has an SQLPRODUCT child.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.sql;

import com.ibm.cognos.aurora.api.model.IDataItem;
import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.ISelectionAction;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.INodesSelection;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.ESetFunction;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.core.model.DateHierarchyHelper;
import com.ibm.cognos.aurora.core.model.MetadataHelper;
import com.ibm.cognos.aurora.core.model.RelationalDataItems;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLColumn;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLComparison;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLLiteral;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLLogical;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLRangeVar;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLRelation;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLSelect;
import com.ibm.cognos.aurora.qls.query.planner.rules.sql.util.SQLUtil;
import com.ibm.cognos.aurora.qls.query.queryspec.SelectionActionCategory;
import com.ibm.cognos.aurora.qls.query.queryspec.SelectionSpecification;
import com.ibm.cognos.aurora.qls.query.queryspec.SetFunction;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class BuildSQLForDrillup extends SQLQueryRule {
	public BuildSQLForDrillup() {
		mName = "Construct SQL for drillup set function.";
		mPassNumbers = new int[] { 3 };
		mTypes = new int[] { QueryNodeTypeEnum.SET_FUNCTION };
	}
	public boolean passesNodeCondition(IXQEQueryNode node,PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		if (!hasRelationalDataSource(node)) {
			traceNodeCondition(false, "Node is not associated with a relational data source.", trace);
			return false;
		}
		ESetFunction type = ((SetFunction)node).getFunctionType();
		IXQEQueryNode selectNode = node.getAncestorOfType(QueryNodeTypeEnum.SQLSELECT);
		// The product child must exist, because apply appends the new range variable to it.
		boolean status = type == ESetFunction.DRILLUP && selectNode.getChildrenOfType(QueryNodeTypeEnum.SQLPRODUCT).length > 0;
		if (status) {
			traceNodeCondition(true, "SQL needs to be constructed for drillup set function.", trace);
		} else {
			traceNodeCondition(false, "SQL does not need to be constructed for drillup set function.", trace);
		}
		return status;
	}
	public void apply(IXQEQueryNode node,PlanningEnvironment environment) {
		XQENodeFactory nodeFactory = environment.getNodeFactory();

		SQLSelect selectNode = (SQLSelect)node.getAncestorOfType(QueryNodeTypeEnum.SQLSELECT);
		IXQEQueryNode productNode = selectNode.getChildrenOfType(QueryNodeTypeEnum.SQLPRODUCT)[0];
		IXQEQueryNode filterNode = null;
		IXQEQueryNode[] children = selectNode.getChildrenOfType(QueryNodeTypeEnum.SQLFILTER);
		if (children.length > 0) {
			filterNode = children[0];
		}

		SelectionSpecification selection = (SelectionSpecification)node.getAncestorOfType(QueryNodeTypeEnum.SELECTIONSPEC);
		children = selection.getChildren();
		int index = ArrayUtils.indexOf(children, node);
		// The column for the drilled category is the sibling just before the set function in its
		// selection specification.
		SQLColumn column = (SQLColumn)children[index - 1];
		INode category = column.getNode();
		List<INode> hierarchy = column.getHierarchy();
		// The parent level is the entry before the category in the column's hierarchy list; for
		// example, [Year, Quarter, Month] with Month gives Quarter.
		INode parent = hierarchy.get(hierarchy.indexOf(category) - 1);

		// Detaching the selection action makes the literal child 0 for the later detach.
		ISelectionAction aSelection = (ISelectionAction)node.getChild(0).detach();
		// A selected category replaces the column's category for the table and value lookups,
		// while parent still comes from the column's hierarchy.
		if ( aSelection instanceof SelectionActionCategory ) {
			category = ((SelectionActionCategory)aSelection).getCategory();
		} else if ( aSelection instanceof INodesSelection ) {
			INode[] selectedNodes = ((INodesSelection)aSelection).getNodes();
			category = selectedNodes[0];
		}

		List<IXQEQueryNode> predicates = new ArrayList<IXQEQueryNode>();

		IDataItem dataItem = MetadataHelper.getDefaultDataItem(category);
		String tableName;

		// Temporal categories use the calendar table named on their date category; others use the
		// table of their default data item.
		if (category.getConcept().isTemporal()) {
			DateHierarchyHelper dateHelper = DateHierarchyHelper.forTemporalCategory(category);
			tableName = (String)dateHelper.getDateCategory().getProperty("__calendarTable");
		} else {
			tableName = RelationalDataItems.getTableName(dataItem);
		}

		SQLRelation relation = (SQLRelation)nodeFactory.createNode(QueryNodeTypeEnum.SQLRELATION);
		relation.setTableName(tableName);

		// The alias follows the product's current child count, so with two relations already
		// present the new one is T2.
		String name = String.format("T%d", productNode.getNumberChildren());
		SQLRangeVar rangeVar = (SQLRangeVar)nodeFactory.createNode(QueryNodeTypeEnum.SQLRANGEVAR);
		rangeVar.setName(name);
		rangeVar.addChild(relation);
		productNode.addChild(rangeVar);

		SQLColumn lChild = SQLUtil.createSQLColumn(nodeFactory, name, RelationalDataItems.getColumnName(dataItem));
		SQLLiteral rChild = (SQLLiteral)node.getChild(0).detach();
		SQLComparison vExpr = (SQLComparison)nodeFactory.createNode(QueryNodeTypeEnum.SQLCOMPARISON);
		vExpr.setSubType(SQLComparison.SubType.EQUAL);
		vExpr.addChild(lChild);
		vExpr.addChild(rChild);
		predicates.add(vExpr);

		dataItem = MetadataHelper.getDefaultDataItem(parent);
		String colName = RelationalDataItems.getColumnName(dataItem);
		List<String> tables = selectNode.getTables();
		// The category's table is renamed to its position in the select's table list, so this
		// predicate joins that existing alias to the new one on the parent level's column name.
		tableName = String.format("T%d", tables.indexOf(tableName));

		vExpr = (SQLComparison)nodeFactory.createNode(QueryNodeTypeEnum.SQLCOMPARISON);
		vExpr.setSubType(SQLComparison.SubType.EQUAL);
		vExpr.addChild(SQLUtil.createSQLColumn(nodeFactory, tableName, colName));
		vExpr.addChild(SQLUtil.createSQLColumn(nodeFactory, name, colName));
		predicates.add(vExpr);

		// The two predicates fold into one AND node.
		IXQEQueryNode predicate = null;
		for (int i = 0; i < predicates.size(); i++) {
			if (null == predicate) {
				predicate = predicates.get(i);
			} else {
				SQLLogical logical = (SQLLogical)nodeFactory.createNode(QueryNodeTypeEnum.SQLLOGICAL);
				logical.setSubType(SQLLogical.SubType.AND);
				logical.addChild(predicate);
				logical.addChild(predicates.get(i));
				predicate = logical;
			}
		}

		if (filterNode == null) {
			filterNode = nodeFactory.createNode(QueryNodeTypeEnum.SQLFILTER);
			filterNode.addChild(predicate);
			selectNode.addChild(filterNode);
		} else {
			SQLLogical logical = (SQLLogical)nodeFactory.createNode(QueryNodeTypeEnum.SQLLOGICAL);
			logical.setSubType(SQLLogical.SubType.AND);
			filterNode.getChild(0).insertParent(logical);
			logical.addChild(predicate);
		}

		// Remaining children are extracted first, then the set function itself is removed from its
		// selection specification.
		if (node.getNumberChildren() > 0) {
			node.getChild(0).extract();
		}
		node.extract();
	}
}
