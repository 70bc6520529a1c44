/*
 * Builds SQL query-tree nodes through the given XQENodeFactory and casts each result to the
 * expected node class. Columns get their table and column names from a data item, from explicit
 * strings, or from another column. Aliases wrap a child node under a generated name.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.sql.util;

import com.ibm.cognos.aurora.api.model.IDataItem;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.model.RelationalDataItems;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLAlias;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLColumn;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

/**
 * SQLUtil - utility class containing static SQL utility methods
 * 
 */
public class SQLUtil {
	
	// node type 3004 creates a SQL column node, 3001 a SQL alias node
	public static SQLColumn createSQLColumn(XQENodeFactory nodeFactory, IDataItem dataItem) {
		// Table and column names are looked up from the data item through RelationalDataItems; the
		// cast fails if the factory returns something other than a SQLColumn for this type.
		SQLColumn column = (SQLColumn) nodeFactory.createNode(QueryNodeTypeEnum.SQLCOLUMN);
		column.setTableName(RelationalDataItems.getTableName(dataItem));
		column.setName(RelationalDataItems.getColumnName(dataItem));
		return column;
	}
	
	public static SQLColumn createSQLColumn(XQENodeFactory nodeFactory, String tableName, String columnName) {
		SQLColumn column = (SQLColumn) nodeFactory.createNode(QueryNodeTypeEnum.SQLCOLUMN);
		column.setTableName(tableName);
		column.setName(columnName);
		return column;
	}
	
	public static SQLAlias createAliasNode(XQENodeFactory nodeFactory, int index, IXQEQueryNode node){
		SQLAlias alias = (SQLAlias) nodeFactory.createNode(QueryNodeTypeEnum.SQLALIAS);
		// The name is C followed by the decimal index, so index 3 gives C3; nothing here keeps
		// names unique across calls.
		alias.setName(String.format("C%d", index));
		alias.addChild(node);
		return alias;
	}
	
	public static SQLColumn createSQLColumn(XQENodeFactory nodeFactory, SQLColumn existingColumn) {
		// Only the table and column names are copied into a new node, and the existing column
		// itself is not changed.
		SQLColumn column = (SQLColumn) nodeFactory.createNode(QueryNodeTypeEnum.SQLCOLUMN);
		column.setTableName(existingColumn.getTableName());
		column.setName(existingColumn.getName());
		return column;
	}

}
