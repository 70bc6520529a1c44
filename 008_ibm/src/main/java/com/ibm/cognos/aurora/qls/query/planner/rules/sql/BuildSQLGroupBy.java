package com.ibm.cognos.aurora.qls.query.planner.rules.sql;

import com.ibm.cognos.aurora.api.model.IDataItem;
import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.core.model.MetadataHelper;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLAlias;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLColumn;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLSelect;
import com.ibm.cognos.aurora.qls.query.planner.rules.sql.util.SQLUtil;
import com.ibm.cognos.aurora.qls.query.queryspec.AxisNodeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/* Create the group by for the sql select.
 * Assemble the value list for the sql select, combining classifications and Values.
 * Set the column mapping in the sql select.
 */
public class BuildSQLGroupBy extends SQLQueryRule {
	public BuildSQLGroupBy() {
		mName = "Build a SQLGroupBy node.";
		mPassNumbers = new int[] { 3 };
		mTypes = new int[] { QueryNodeTypeEnum.SQLSELECT };
	}

	public boolean passesNodeCondition(IXQEQueryNode node,
			PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		if (!hasRelationalDataSource(node)) {
			traceNodeCondition(false,
					"Node is not associated with a relational data source.", trace);
			return false;
		}
		// The value list and group node are created only together by apply, so finding either
		// means this select was already processed and the rule is not applied twice.
		boolean status = node.getChildrenOfType(QueryNodeTypeEnum.SQLVALUELIST).length == 0 
				&& node.getChildrenOfType(QueryNodeTypeEnum.SQLGROUPBY).length == 0 ;
		if (status) {
			traceNodeCondition(true,
					"SQLGroupBy node needs to be constructed.", trace);
		} else {
			traceNodeCondition(false,
					"SQLGroupBy node does not need to constructed.", trace);
		}
		return status;
	}

	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		XQENodeFactory nodeFactory = environment.getNodeFactory();
		SQLSelect selectNode = (SQLSelect) node;

		IXQEQueryNode valueList = nodeFactory.createNode(QueryNodeTypeEnum.SQLVALUELIST) ;
		IXQEQueryNode groupByList = nodeFactory.createNode(QueryNodeTypeEnum.SQLGROUPBYLIST) ;

		Map<IDataItem, Integer> mapping = new HashMap<IDataItem, Integer>() ;
		// initialize the column mapping
		selectNode.setColumnMapping(mapping) ;

		/*
		 * Combine the classification columns and values in a list.
		 * Columns keep their original order; subqueries go after all columns.
		 */
		List<IXQEQueryNode> projectables = new ArrayList<IXQEQueryNode>() ;
		// Columns are inserted at columnNo while subqueries are appended, keeping all columns
		// ahead of all subqueries in their found order.
		int columnNo = 0 ;

		/*
		 * Move the report columns first.
		 * These are the SQLColumn nodes found directly under node.
		 */
		IXQEQueryNode[] sqlColumns = node.getChildrenOfType(QueryNodeTypeEnum.SQLCOLUMN) ;
		for(IXQEQueryNode column : sqlColumns) {
			IXQEQueryNode expr = column.detach() ;
			projectables.add(columnNo++, expr) ;
		}

		/* 
		 * Move the columns and subqueries found directly under the
		 * selection specifications.
		 */
		List<IXQEQueryNode> allNodes = node.getDescendantsOfTypeOrdered(QueryNodeTypeEnum.SELECTIONSPEC, false) ;
		for(IXQEQueryNode refOper : allNodes) {
			for(IXQEQueryNode child : refOper.getChildren()) {
				if(child.getType() == QueryNodeTypeEnum.SQLCOLUMN || child.getType() == QueryNodeTypeEnum.SQLAGGREGATE) {
					IXQEQueryNode expr = child.detach() ;
					if(expr.getType() == QueryNodeTypeEnum.SQLCOLUMN) {
						projectables.add(columnNo++, expr) ;
					} else if(expr.getType() == QueryNodeTypeEnum.SQLAGGREGATE) {
						projectables.add(expr) ;
					}
				}
			}
		}

		// Restarts numbering so alias numbers match list positions, counting from 0.
		columnNo = 0 ;
		for(IXQEQueryNode expr : projectables) {
			// assemble the select List; give the columns their column numbers
			SQLAlias aliasNode = SQLUtil.createAliasNode(nodeFactory, columnNo, expr) ;
			valueList.addChild(aliasNode) ;

			/* 
			 * This is either an SQLColumn (because the detached child was a column)
			 * or a subquery whose first child is an SQLColumn.
			 */
			SQLColumn column ;
			// Only plain columns are grouped on; subquery values are projected but not grouped.
			if(expr.getType() == QueryNodeTypeEnum.SQLCOLUMN) {
				column = (SQLColumn)expr ;
				groupByList.addChild(SQLUtil.createSQLColumn(nodeFactory, column)) ;
				AxisNodeMap map = column.getAxisNodeMap() ;
				if(null != map) {
					column.getAxisNodeMap().setColumnNo(columnNo);
				}
			} else {
				column = (SQLColumn)expr.getChild(0) ;
			}
			// set the value in the mapping
			mapping.put(column.getDataItem(), Integer.valueOf(columnNo++)) ;
		}
		// Set again after filling; this is the same map object registered earlier.
		selectNode.setColumnMapping(mapping) ;

		/*
		 * Build the group by list;
		 * Add columns from extra nodes.
		 */
		List<INode> extraNodes = selectNode.getExtraNodes() ;
		for(INode eNode : extraNodes) {
			IDataItem dataItem = MetadataHelper.getDefaultDataItem(eNode) ;
			// add the column to the valueList
			SQLColumn columnNode = SQLUtil.createSQLColumn(nodeFactory, dataItem) ;
			// Each extra node always gets an alias at the current number, and the number always
			// advances, so a duplicate item keeps the mapping of its first projected column.
			SQLAlias aliasNode = SQLUtil.createAliasNode(nodeFactory, columnNo, columnNode) ;
			valueList.addChild(aliasNode) ;
			if(!mapping.containsKey(dataItem)) {
				mapping.put(dataItem, Integer.valueOf(columnNo)) ;
			}
			columnNo++ ;
			// add it to the groupby list
			groupByList.addChild(SQLUtil.createSQLColumn(nodeFactory, dataItem)) ;
		}
		IXQEQueryNode sqlGroup = nodeFactory.createNode(QueryNodeTypeEnum.SQLGROUPBY) ;
		sqlGroup.addChild(valueList) ;
		// An empty group-by list is left out so a select with nothing to group emits no GROUP BY.
		if(groupByList.getNumberChildren() > 0)
			sqlGroup.addChild(groupByList) ;
		node.addChild(sqlGroup) ;
	}
}
