/*
 * Reshapes an SQL select node on a relational source from flat children into a nested query. The
 * group-by node, holding the value list, becomes the first child, any filter goes under it, and
 * the cross product or its lone child goes under that. When grouping added extra nodes or a
 * selection specification carries a set function, the query is wrapped as range variable D1 inside
 * a projection of the non-extra columns. A lastperiods function becomes a DENSE_RANK column plus a
 * rank filter. Column table names then become positional aliases, and the INITIAL_SQL_BUILT marker
 * stops passesNodeCondition from selecting the node again.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.sql;

import com.ibm.cognos.aurora.api.model.IDataItem;
import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.ISelectionAction;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.ICategoryMetricNode;
import com.ibm.cognos.aurora.api.smd.kb.IConcept;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.core.model.DateHierarchyHelper;
import com.ibm.cognos.aurora.core.model.MetadataHelper;
import com.ibm.cognos.aurora.core.model.NavigationHelper;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.ISQLQueryNode;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLAggregate;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLColumn;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLComparison;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLLiteral;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLRangeVar;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLSelect;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLSortKey;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLWindow;
import com.ibm.cognos.aurora.qls.query.planner.rules.sql.util.SQLUtil;
import com.ibm.cognos.aurora.qls.query.queryspec.SelectionSpecification;
import com.ibm.cognos.aurora.qls.query.queryspec.SetFunction;

import java.util.ArrayList;
import java.util.List;

public class BuildInitialSQLQuery extends SQLQueryRule {
	/**
	 * Key of the marker property; passesNodeCondition checks only whether it is present.
	 */
	private static final String INITIAL_SQL_BUILT = "initialSQLBuilt";
	public BuildInitialSQLQuery() {
		mName = "Build initial SQL Query.";
		mPassNumbers = new int[] { 4 };
		mTypes = new int[] { QueryNodeTypeEnum.SQLSELECT };
	}

	public boolean passesNodeCondition(IXQEQueryNode node,PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		if (!hasRelationalDataSource(node)) {
			traceNodeCondition(false, "Node is not associated with a relational data source.", trace);
			return false;
		}

		boolean status = false;
		if (node.getPropertyValue(INITIAL_SQL_BUILT) == null) { status = true; }
		if (status) {
			traceNodeCondition(true, "Initial SQL query needs to be constructed.", trace);
		} else {
			traceNodeCondition(false, "Initial SQL query has already been constructed.", trace);
		}
		return status;
	}

	public void apply(IXQEQueryNode node,PlanningEnvironment environment) {
		XQENodeFactory nodeFactory = environment.getNodeFactory();

		SQLSelect selectNode = (SQLSelect)node;

		// Assemble the initial query: the query group (holding the value list) goes first under the
		// select, the filter (if any) is placed under the query group and the cross product (or its
		// only child) is placed under the filter or the query group.

		IXQEQueryNode sqlGroup = node.getChildrenOfType(QueryNodeTypeEnum.SQLGROUPBY)[0];
		// Captured before any moves, because the value list is needed later to count columns and
		// to receive the rank column.
		IXQEQueryNode valueList = sqlGroup.getChild(0);
		// Index 0 makes the group the select's first child, and the wrapping and
		// processSetFunctions both hang off this first position.
		sqlGroup.move(selectNode, 0);

		IXQEQueryNode baseNode = sqlGroup;
		IXQEQueryNode[] filterNodes = node.getChildrenOfType(QueryNodeTypeEnum.SQLFILTER);
		if (filterNodes.length > 0) {
			// Only the first SQLFILTER child is used; it goes under the group so grouping reads
			// filtered rows.
			baseNode = filterNodes[0];
			baseNode.move(sqlGroup, 0);
		}

		IXQEQueryNode prodNode = node.getChildrenOfType(QueryNodeTypeEnum.SQLPRODUCT)[0];
		// A product with one relation needs no join, so the relation is moved in directly and the
		// emptied product node removed.
		if (prodNode.getNumberChildren() == 1) {
			// if there is only one child of the cross product node, we subsume the child in the from clause
			prodNode.getChild(0).move(baseNode, 0);
			prodNode.extract();
		} else {
			prodNode.move(baseNode, 0);
		}

		SQLRangeVar rangeVar = null;
		ISQLQueryNode outerVList = null;

		List<INode> extraNodes = selectNode.getExtraNodes();

		List<SetFunction> setFunctions = getSetFunctions(node);

		// An outer "from" wrapper is needed when there is a set function or when
		// grouping introduced extra nodes.
		if ( extraNodes.size() > 0 || setFunctions.size() > 0 ) {
			// Nest the whole query inside an outer query and a wrapping
			// produce clause excluding the extra nodes.
			rangeVar = (SQLRangeVar)nodeFactory.createNode(QueryNodeTypeEnum.SQLRANGEVAR);
			// The inner query is always aliased D1; only one wrapper level is built.
			rangeVar.setName("D1");
			sqlGroup.insertParent(rangeVar);

			outerVList = (ISQLQueryNode)nodeFactory.createNode(QueryNodeTypeEnum.SQLVALUELIST);
			// Extra nodes are taken to sit at the end of the value list, so the outer list names
			// only the leading columns; for example, five values with one extra node give outer
			// columns C0 to C3.
			for (int i = 0; i < valueList.getNumberChildren() - extraNodes.size(); i++ ) {
				outerVList.addChild(SQLUtil.createSQLColumn(nodeFactory, null, String.format("C%d", i)));
			}
			ISQLQueryNode project = (ISQLQueryNode)nodeFactory.createNode(QueryNodeTypeEnum.SQLPROJECT);
			rangeVar.insertParent(project);
			project.addChild(outerVList);
		}

		// Runs after the wrapper, so the rank column added to the inner value list is not among
		// the outer columns, which were counted before it was added.
		if (setFunctions.size() > 0) {
			processSetFunctions(node, setFunctions, nodeFactory, valueList);
		}

		// renumber SQLTable reference to FROM table list
		List<String> tables = selectNode.getTables();
		List<IXQEQueryNode> columns = node.getDescendantsOfTypeOrdered(QueryNodeTypeEnum.SQLCOLUMN, false);
		for (IXQEQueryNode column : columns) {
			String tableName = ((SQLColumn)column).getTableName();
			// A column whose table is in the select's table list is renamed by position; for
			// example, tables [ORDERS, ITEMS] turn an ITEMS column into T1. Columns whose table is
			// not listed keep their name.
			int index = tables.indexOf(tableName);
			if (index >= 0) {
				((SQLColumn)column).setTableName(String.format("T%d", index));
			}
		}

		// Set last, so passesNodeCondition rejects the node from now on.
		selectNode.setPropertyValue(INITIAL_SQL_BUILT, Boolean.TRUE);
	}

	/**
	 * Collects the SetFunction actions of every selection specification under the node, in
	 * document order; an empty result means set functions need no wrapper.
	 */
	private List<SetFunction> getSetFunctions(IXQEQueryNode node) {
		List<SetFunction> setFunctions = new ArrayList<SetFunction>();

		List<IXQEQueryNode> selectionSpecs = node.getDescendantsOfTypeOrdered(QueryNodeTypeEnum.SELECTIONSPEC, false);
		for (IXQEQueryNode selectionSpec : selectionSpecs) {
			for (ISelectionAction child : ((SelectionSpecification)selectionSpec).getSelectionActions()) {
				if ( child instanceof SetFunction ) {
					setFunctions.add((SetFunction)child);
				}
			}
		}

		return setFunctions;
	}

	private void processSetFunctions(IXQEQueryNode node, List<SetFunction> setFunctions, XQENodeFactory nodeFactory, IXQEQueryNode valueList) {
		// only the first set function is handled, and only if it is lastperiods
		SetFunction function = setFunctions.get(0);
		// After apply's wrapping this is the outer projection; the row limit is inserted above its
		// first child.
		IXQEQueryNode root = node.getChild(0);

		switch ( function.getFunctionType() ) {
		case LASTPERIODS: {
			// create SQL aggregate node with sub-type DENSE_RANK
	    	SQLAggregate aggr = (SQLAggregate)nodeFactory.createNode(QueryNodeTypeEnum.SQLAGGREGATE);
			aggr.setSubType(SQLAggregate.SubType.DENSE_RANK);

			SQLWindow window = (SQLWindow)nodeFactory.createNode(QueryNodeTypeEnum.SQLWINDOW);
			aggr.addChild(window);

			ISQLQueryNode sortKeyList = (ISQLQueryNode)nodeFactory.createNode(QueryNodeTypeEnum.SQLSORTKEYLIST);
			// Children are read in order: extracting the literal (the period count) moves the
			// category node to index 0 for the next extract.
			SQLLiteral literal = (SQLLiteral)function.getChild(0).extract();
			ICategoryMetricNode category = (ICategoryMetricNode)function.getChild(0).extract();
			INode cNode = category.getNode();
			IConcept concept = cNode.getConcept();
			String conceptName = concept.getName();
			// Only year, quarter and month concepts get sort keys; for any other concept the
			// window keeps an empty sort key list.
			if (conceptName.equals("cQuarter") || conceptName.equals("cMonth") || conceptName.equals("cYear")) {
				// try to create sort for Quarter and Month, if either doesn't exist then just ignore
				List<INode> attributeList = NavigationHelper.getAttributeNodes(cNode);
				DateHierarchyHelper dateHelper = DateHierarchyHelper.forTemporalCategory(cNode);
				INode yearAttr = dateHelper.getYearIdentifier();
				// Falls back to the category itself when the date helper finds no year identifier.
				if (yearAttr == null) {
					yearAttr = cNode;
				}
				INode quarterAttr = null;
				INode monthAttr = null;
				// assume we can always generate sort for the year
				if (conceptName.equals("cMonth")) {
					quarterAttr = dateHelper.getQuarterIdentifier();
					// The month key uses the first attribute node of the category.
					monthAttr = attributeList.get(0);
				} else if (conceptName.equals("cQuarter")) {
					quarterAttr = attributeList.get(0);
				}

				IDataItem dataItem = MetadataHelper.getDefaultDataItem(yearAttr);
				SQLColumn column = SQLUtil.createSQLColumn(nodeFactory, dataItem);
				SQLSortKey sortKey = (SQLSortKey)nodeFactory.createNode(QueryNodeTypeEnum.SQLSORTKEY);
				sortKey.addChild(column);
				// Descending keys give the latest period dense rank 1, so ranks 1 to N are the N
				// latest periods; with year, quarter and month keys, months inside one year and
				// quarter are ordered by month.
				sortKey.setAscending(false);
				sortKeyList.addChild(sortKey);

				if (quarterAttr != null) {
					dataItem = MetadataHelper.getDefaultDataItem(quarterAttr);
					column = SQLUtil.createSQLColumn(nodeFactory, dataItem);
					sortKey = (SQLSortKey)nodeFactory.createNode(QueryNodeTypeEnum.SQLSORTKEY);
					sortKey.addChild(column);
					sortKey.setAscending(false);
					sortKeyList.addChild(sortKey);
				}
				if (monthAttr != null) {
					dataItem = MetadataHelper.getDefaultDataItem(monthAttr);
					column = SQLUtil.createSQLColumn(nodeFactory, dataItem);
					sortKey = (SQLSortKey)nodeFactory.createNode(QueryNodeTypeEnum.SQLSORTKEY);
					sortKey.addChild(column);
					sortKey.setAscending(false);
					sortKeyList.addChild(sortKey);
				}
			}
			window.addChild(sortKeyList);

			// The alias index is the list size before the add, so with four existing values the
			// rank becomes column C4, which the comparison below names as size minus one.
			valueList.addChild(SQLUtil.createAliasNode(nodeFactory, valueList.getNumberChildren(), aggr));	// add extra node to select

			// add predicate to the filter to limit rows
			SQLColumn lChild = SQLUtil.createSQLColumn(nodeFactory, null, String.format("C%d", valueList.getNumberChildren()-1));
			SQLLiteral rChild = (SQLLiteral)nodeFactory.createNode(QueryNodeTypeEnum.SQLLITERAL);
			// The bound is copied from the extracted literal; for example, 3 keeps rows ranked 1
			// to 3, the latest three periods.
			rChild.setValue(literal.getValue());
			SQLComparison vExpr = (SQLComparison)nodeFactory.createNode(QueryNodeTypeEnum.SQLCOMPARISON);
			vExpr.setSubType(SQLComparison.SubType.LESSEQUAL);
			vExpr.addChild(lChild);
			vExpr.addChild(rChild);

			ISQLQueryNode filter = (ISQLQueryNode)nodeFactory.createNode(QueryNodeTypeEnum.SQLFILTER);
			// The filter sits between the outer projection and its first child, so the limit
			// applies to rows of the inner query D1, where the rank column is visible.
			root.getChild(0).insertParent(filter);
			filter.addChild(vExpr);
			// The translated function is removed; other function types fall to the default branch
			// and stay in place.
			function.extract();
			break;
		}

		default:
			break;
		}
	}

}
