package com.norbevia.xqe.data.providers.relational.erp;

import com.norbevia.xqe.ast.sql.SQLAbstractFunction;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLArrayValueConstructor;
import com.norbevia.xqe.ast.sql.SQLBetween;
import com.norbevia.xqe.ast.sql.SQLCall;
import com.norbevia.xqe.ast.sql.SQLCast;
import com.norbevia.xqe.ast.sql.SQLCoalesce;
import com.norbevia.xqe.ast.sql.SQLColumn;
import com.norbevia.xqe.ast.sql.SQLColumnStar;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLComputeBreak;
import com.norbevia.xqe.ast.sql.SQLCube;
import com.norbevia.xqe.ast.sql.SQLDataType;
import com.norbevia.xqe.ast.sql.SQLDelete;
import com.norbevia.xqe.ast.sql.SQLDistinct;
import com.norbevia.xqe.ast.sql.SQLElementRef;
import com.norbevia.xqe.ast.sql.SQLExists;
import com.norbevia.xqe.ast.sql.SQLExtract;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLFieldRef;
import com.norbevia.xqe.ast.sql.SQLFilter;
import com.norbevia.xqe.ast.sql.SQLForSystemTime;
import com.norbevia.xqe.ast.sql.SQLFormat;
import com.norbevia.xqe.ast.sql.SQLFunction;
import com.norbevia.xqe.ast.sql.SQLGroupBy;
import com.norbevia.xqe.ast.sql.SQLGroupByList;
import com.norbevia.xqe.ast.sql.SQLGroupingSets;
import com.norbevia.xqe.ast.sql.SQLHaving;
import com.norbevia.xqe.ast.sql.SQLIdentifier;
import com.norbevia.xqe.ast.sql.SQLIn;
import com.norbevia.xqe.ast.sql.SQLInsert;
import com.norbevia.xqe.ast.sql.SQLIsDistinctFrom;
import com.norbevia.xqe.ast.sql.SQLIsNull;
import com.norbevia.xqe.ast.sql.SQLJoin;
import com.norbevia.xqe.ast.sql.SQLLateral;
import com.norbevia.xqe.ast.sql.SQLLike;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLMerge;
import com.norbevia.xqe.ast.sql.SQLMultisetValueConstructor;
import com.norbevia.xqe.ast.sql.SQLNativeSQLValueExpression;
import com.norbevia.xqe.ast.sql.SQLNativeSql;
import com.norbevia.xqe.ast.sql.SQLNull;
import com.norbevia.xqe.ast.sql.SQLNullArgument;
import com.norbevia.xqe.ast.sql.SQLNullIf;
import com.norbevia.xqe.ast.sql.SQLOption;
import com.norbevia.xqe.ast.sql.SQLOrdinal;
import com.norbevia.xqe.ast.sql.SQLOverlaps;
import com.norbevia.xqe.ast.sql.SQLParameter;
import com.norbevia.xqe.ast.sql.SQLParameterMapper;
import com.norbevia.xqe.ast.sql.SQLPartition;
import com.norbevia.xqe.ast.sql.SQLPeriodPredicate;
import com.norbevia.xqe.ast.sql.SQLPeriodValueConstructor;
import com.norbevia.xqe.ast.sql.SQLProduct;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQuantifier;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.ast.sql.SQLRollup;
import com.norbevia.xqe.ast.sql.SQLRowValueConstructor;
import com.norbevia.xqe.ast.sql.SQLSearchedCase;
import com.norbevia.xqe.ast.sql.SQLSelect;
import com.norbevia.xqe.ast.sql.SQLSet;
import com.norbevia.xqe.ast.sql.SQLSetOperator;
import com.norbevia.xqe.ast.sql.SQLSimilar;
import com.norbevia.xqe.ast.sql.SQLSimpleCase;
import com.norbevia.xqe.ast.sql.SQLSort;
import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.ast.sql.SQLSortKeyList;
import com.norbevia.xqe.ast.sql.SQLSparqlQuery;
import com.norbevia.xqe.ast.sql.SQLSubQuery;
import com.norbevia.xqe.ast.sql.SQLSummaryFilter;
import com.norbevia.xqe.ast.sql.SQLTableFunction;
import com.norbevia.xqe.ast.sql.SQLTableSample;
import com.norbevia.xqe.ast.sql.SQLTableValueConstructor;
import com.norbevia.xqe.ast.sql.SQLTop;
import com.norbevia.xqe.ast.sql.SQLTrim;
import com.norbevia.xqe.ast.sql.SQLUpdate;
import com.norbevia.xqe.ast.sql.SQLUser;
import com.norbevia.xqe.ast.sql.SQLValueExpression;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.ast.sql.SQLWhen;
import com.norbevia.xqe.ast.sql.SQLWindow;
import com.norbevia.xqe.ast.sql.SQLWindowList;
import com.norbevia.xqe.ast.sql.SQLWith;
import com.norbevia.xqe.ast.sql.SQLXid;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;

/**
 * Walks a SQL query tree and feeds its parts to the IERPQueryParser: selected items, table,
 * DISTINCT, grouping, HAVING, sorting and where-clause predicates. Node types with empty bodies
 * are ignored, and their subtrees are not visited, so constructs of those types never reach the
 * parser.
 */
public class ERPQueryNodeVisitor implements SQLQueryNodeVisitor
{
	// IERPQueryParser instance
	private IERPQueryParser parserObj;
	
	public ERPQueryNodeVisitor(IERPQueryParser queryParser)
	{
		parserObj=queryParser;
	}
	
	// Visit a node of type SQLAbstractFunction
	public void visit(SQLAbstractFunction node, IDataSourceCapabilities capabilities)
	{
		// Function, aggregate, column and column-star nodes are all passed on as selectables;
		// their arguments are not walked.
		parserObj.setSelectables(node);
	}
	
	// Visit a node of type SQLAggregate
	public void visit(SQLAggregate node, IDataSourceCapabilities capabilities)
	{
		parserObj.setSelectables(node);
	}
	
	// Visit a node of type SQLAlias
	public void visit(SQLAlias node, IDataSourceCapabilities capabilities)
	{
		// An alias is unwrapped: only its first child is visited, and the alias name itself is not
		// passed to the parser.
		SQLQueryNode child = (SQLQueryNode) node.getChild(0);
		
		child.accept(this, capabilities);
	}

	// Visit a node of type SQLArrayValueConstructor
	public void visit(SQLArrayValueConstructor node, IDataSourceCapabilities capabilities)
	{
	}

	// Visit a node of type SQLBetween
	public void visit(SQLBetween node, IDataSourceCapabilities capabilities)
	{
		// Predicates (between, comparison, in, is-null, like, logical) go whole to the
		// where-clause handler, which decides how to read their operands.
		parserObj.getWhereClauseHandler().handle(node);
	}

	// Visit a node of type SQLCall
	public void visit(SQLCall node, IDataSourceCapabilities capabilities)
	{
	}

	// Visit a node of type SQLCast
	public void visit(SQLCast node, IDataSourceCapabilities capabilities)
	{
	}

	// Visit a node of type SQLCoalesce
	public void visit(SQLCoalesce node, IDataSourceCapabilities capabilities)
	{
	}	

	// Visit a node of type SQLColumnStar
	public void visit(SQLColumnStar node, IDataSourceCapabilities capabilities)
	{
		parserObj.setSelectables(node);
	}
	
	// Visit a node of type SQLColumn
	public void visit(SQLColumn node, IDataSourceCapabilities capabilities)
	{
		parserObj.setSelectables(node);
	}
	
	// Visit a node of type SQLComparison
	public void visit(SQLComparison node, IDataSourceCapabilities capabilities)
	{
		parserObj.getWhereClauseHandler().handle(node);
	}

	// Visit a node of type SQLComputeBreak
	public void visit(SQLComputeBreak node, IDataSourceCapabilities capabilities)
	{
	}

	// Visit a node of type SQLCube
	public void visit(SQLCube node, IDataSourceCapabilities capabilities)
	{
	}

	// Visit a node of type SQLDataType
	public void visit(SQLDataType node, IDataSourceCapabilities capabilities)
	{
	}

	// Visit a node of type SQLDistinct
	public void visit(SQLDistinct node, IDataSourceCapabilities capabilities)
	{
		// The node is passed as is; its children are not visited here.
		parserObj.setDistinct(node);
	}

	// Visit a node of type SQLExists
	public void visit(SQLExists node, IDataSourceCapabilities capabilities)
	{
	}

	// Visit a node of type SQLExtract
	public void visit(SQLExtract node, IDataSourceCapabilities capabilities)
	{
	}
	
	// Visit a node of type SQLFilter
	public void visit(SQLFilter node, IDataSourceCapabilities capabilities)
	{
		((SQLQueryNode) node.getChild(0)).accept(this, capabilities);
		((SQLQueryNode) node.getChild(1)).accept(this, capabilities);
	}

	// Visit a node of type SQLFunction
	public void visit(SQLFunction node, IDataSourceCapabilities capabilities)
	{
		parserObj.setSelectables(node);
	}

	// Visit a node of type SQLGroupBy
	public void visit(SQLGroupBy node, IDataSourceCapabilities capabilities)
	{
		// GROUP BY, its list and HAVING are recorded as nodes; the parser reads them later, the
		// visitor does not descend.
		parserObj.setGroupBy(node);
	}

	// Visit a node of type SQLGroupByList
	public void visit(SQLGroupByList node, IDataSourceCapabilities capabilities)
	{
		parserObj.setGroupByList(node);
	}

	// Visit a node of type SQLGroupingSets
	public void visit(SQLGroupingSets node, IDataSourceCapabilities capabilities)
	{
	}

	// Visit a node of type SQLHaving
	public void visit(SQLHaving node, IDataSourceCapabilities capabilities)
	{
		parserObj.setHavingNode(node);
	}
	
	//Visit a node of type SQLIdentifier
	public void visit(SQLIdentifier node, IDataSourceCapabilities capabilities)
	{
	}

	// Visit a node of type SQLIn
	public void visit(SQLIn node, IDataSourceCapabilities capabilities)
	{
		parserObj.getWhereClauseHandler().handle(node);
	}

	// Visit a node of type SQLIsNull
	public void visit(SQLIsNull node, IDataSourceCapabilities capabilities)
	{
		parserObj.getWhereClauseHandler().handle(node);
	}

	// Visit a node of type SQLIsDistinctFrom
	public void visit(SQLIsDistinctFrom node, IDataSourceCapabilities capabilities)
	{
	}

	// Visit a node of type SQLJoin
	public void visit(SQLJoin node, IDataSourceCapabilities capabilities)
	{
	}
	
	// Visit a node of type SQLLike
	public void visit(SQLLike node, IDataSourceCapabilities capabilities)
	{
		parserObj.getWhereClauseHandler().handle(node);
	}

	// Visit a node of type SQLLateral
	public void visit(SQLLateral node, IDataSourceCapabilities capabilities)
	{
	}
	
	// Visit a node of type SQLLiteral
	public void visit(SQLLiteral node, IDataSourceCapabilities capabilities)
	{
	}
	
	// Visit a node of type SQLLogical
	public void visit(SQLLogical node, IDataSourceCapabilities capabilities)
	{
		parserObj.getWhereClauseHandler().handle(node);
	}
	
	// Visit a node of type SQLNativeSql
	public void visit(SQLNativeSql node, IDataSourceCapabilities capabilities)
	{
	}

	// Visit a node of type SQLNativeSQLValueExpression
	public void visit(SQLNativeSQLValueExpression node, IDataSourceCapabilities capabilities)
	{
	}

	// Visit a node of type SQLNull
	public void visit(SQLNull node, IDataSourceCapabilities capabilities)
	{
	}

	// Visit a node of type SQLNullArgument
	public void visit(SQLNullArgument node, IDataSourceCapabilities capabilities)
	{
	}

	// Visit a node of type SQLNullIf
	public void visit(SQLNullIf node, IDataSourceCapabilities capabilities)
	{
	}

	// Visit a node of type SQLOption
	public void visit(SQLOption node, IDataSourceCapabilities capabilities)
	{
	}

	// Visit a node of type SQLOrdinal
	public void visit(SQLOrdinal node, IDataSourceCapabilities capabilities)
	{
	}

	// Visit a node of type SQLOverlaps
	public void visit(SQLOverlaps node, IDataSourceCapabilities capabilities)
	{
	}
	
	// Visit a node of type SQLParameter
	public void visit(SQLParameter node, IDataSourceCapabilities capabilities)
	{
	}
	
	// Visit a node of type SQLPartition
	public void visit(SQLPartition node, IDataSourceCapabilities capabilities)
	{
	}
	
	// Visit a node of type SQLPeriodPredicate
	public void visit(SQLPeriodPredicate node, IDataSourceCapabilities capabilities)
	{
	}	
	
	// Visit a node of type SQLPeriodValueConstructor
	public void visit(SQLPeriodValueConstructor node, IDataSourceCapabilities capabilities)
	{
	}	
	
	// Visit a node of type SQLProduct
	public void visit(SQLProduct node, IDataSourceCapabilities capabilities)
	{
	}
	
	// Visit a node of type SQLProject
	public void visit(SQLProject node, IDataSourceCapabilities capabilities)
	{
		// The returned string is discarded.
		node.dumpToString();

		((SQLQueryNode) node.getChild(1)).accept(this, capabilities);
		// Child 1 (the source) is visited before child 0 (the select list), so table name and
		// alias are already set when selectables arrive.
		SQLQueryNode child = (SQLQueryNode) node.getChild(0);

		child.accept(this, capabilities); // note that child may be SQLValueList, which is a container for one or more elements or a nested SQLSort/SQLRelation query block
		
		// Only a third child is visited here; a fourth or later child would be ignored.
		if (node.getNumberChildren()>2) // Third subnode means Sort subtree
			((SQLQueryNode) node.getChild(2)).accept(this, capabilities);
	}
	
	// Visit a node of type SQLQuantifier
	public void visit(SQLQuantifier node, IDataSourceCapabilities capabilities)
	{
	}
	
	// Visit a node of type SQLQueryBlock
	public void visit(SQLQueryBlock node, IDataSourceCapabilities capabilities)
	{
	}
	
	// Visit a node of type SQLRangeVar
	public void visit(SQLRangeVar node, IDataSourceCapabilities capabilities)
	{
		// The alias is stored before the relation is visited, so the parser has it when the table
		// name is set.
		String alias = node.getName();
		parserObj.setTableAlias(alias);
		
		// The cast assumes a range variable always wraps a plain relation; any other child throws
		// ClassCastException.
		SQLRelation relation = (SQLRelation)node.getChild(0);		
		relation.accept(this, capabilities);
	}
	
	// Visit a node of type SQLRelation
	public void visit(SQLRelation node, IDataSourceCapabilities capabilities)
	{
		String tableName = node.getName();
		// Catalog and schema come from node properties and may be null when the relation has none;
		// they are set before the name.
		String tableCatalog = (String) node.getPropertyValue("catalog");
		String tableSchema= (String) node.getPropertyValue("schema");
		
		parserObj.setTableCatalog(tableCatalog);
		parserObj.setTableSchema(tableSchema);
		parserObj.setTableName(tableName);
	}
	
	// Visit a node of type SQLRowValueConstructor
	public void visit(SQLRowValueConstructor node, IDataSourceCapabilities capabilities)
	{
	}
	
	// Visit a node of type SQLRollup
	public void visit(SQLRollup node, IDataSourceCapabilities capabilities)
	{
	}	
	
	// Visit a node of type SQLSearchedCase
	public void visit(SQLSearchedCase node, IDataSourceCapabilities capabilities)
	{
	}
	
	// Visit a node of type SQLSelect
	public void visit(SQLSelect node, IDataSourceCapabilities capabilities)
	{
	}	
	
	// Visit a node of type SQLSetOperator
	public void visit(SQLSetOperator node, IDataSourceCapabilities capabilities)
	{
	}	

	// Visit a node of type SQLSimilar
	public void visit(SQLSimilar node, IDataSourceCapabilities capabilities)
	{
	}
	
	// Visit a node of type SQLSimpleCase
	public void visit(SQLSimpleCase node, IDataSourceCapabilities capabilities)
	{
	}
	
	// Visit a node of type SQLSort
	public void visit(SQLSort node, IDataSourceCapabilities capabilities)
	{
		// Sort and sort-key-list nodes are stored whole; individual sort keys are not visited.
		parserObj.setSortNode(node);
	}	
	
	// Visit a node of type SQLSortKeyList
	public void visit(SQLSortKeyList node, IDataSourceCapabilities capabilities)
	{
		parserObj.setSortkeyList(node);
	}	
	
	// Visit a node of type SQLSortKey
	public void visit(SQLSortKey node, IDataSourceCapabilities capabilities)
	{
	}	

	// Visit a node of type SQLSubQuery
	public void visit(SQLSubQuery node, IDataSourceCapabilities capabilities)
	{
	}	

	// Visit a node of type SQLSummaryFilter
	public void visit(SQLSummaryFilter node, IDataSourceCapabilities capabilities)
	{
	}	

	// Visit a node of type SQLTableFunction
	public void visit(SQLTableFunction node, IDataSourceCapabilities capabilities)
	{
	}	

	// Visit a node of type SQLTableValueConstructor
	public void visit(SQLTableValueConstructor node, IDataSourceCapabilities capabilities)
	{
	}	

	// Visit a node of type SQLTrim
	public void visit(SQLTrim node, IDataSourceCapabilities capabilities)
	{
	}	

	// Visit a node of type SQLTop
	public void visit(SQLTop node, IDataSourceCapabilities capabilities)
	{
	}	
	
	// Visit a node of type SQLUser
	public void visit(SQLUser node, IDataSourceCapabilities capabilities)
	{
	}	
	
	// Visit a node of type SQLValueExpression
	public void visit(SQLValueExpression node, IDataSourceCapabilities capabilities)
	{
	}
	
	// Visit a node of type SQLValueList
	public void visit(SQLValueList node, IDataSourceCapabilities capabilities)
	{
		// The returned string is discarded.
		node.dumpToString();
		
		// Visits every element in order; an empty list reaches the parser with nothing.
		for (int count = 0; count < node.getNumberChildren(); count++)
			((SQLQueryNode) node.getChild(count)).accept(this, capabilities);
	}
	
	// Visit a node of type SQLWhen
	public void visit(SQLWhen node, IDataSourceCapabilities capabilities)
	{
	}
	
	// Visit a node of type SQLWindowList
	public void visit(SQLWindowList node, IDataSourceCapabilities capabilities)
	{
	}
	
	// Visit a node of type SQLWindow
	public void visit(SQLWindow node, IDataSourceCapabilities capabilities)
	{
	}	
	
	// Visit a node of type SQLWith
	public void visit(SQLWith node, IDataSourceCapabilities capabilities)
	{
	}	

	// Visit a node of type SQLFid
	public void visit(SQLFid node, IDataSourceCapabilities capabilities)
	{
	}
	
	// Visit a node of type SQLDelete
	public void visit(SQLDelete node, IDataSourceCapabilities capabilities)
	{
	}
	
	// Visit a node of type SQLInsert
	public void visit(SQLInsert node, IDataSourceCapabilities capabilities)
	{
	}
	
	// Visit a node of type SQLMerge
	public void visit(SQLMerge node, IDataSourceCapabilities capabilities)
	{
	}
	
	// Visit a node of type SQLUpdate
	public void visit(SQLUpdate node, IDataSourceCapabilities capabilities)
	{
	}
	
	// Visit a node of type SQLXid
	public void visit(SQLXid node, IDataSourceCapabilities capabilities)
	{
	}
	
	// Visit a node of type SQLMultisetValueConstructor
	public void visit(SQLMultisetValueConstructor node, IDataSourceCapabilities capabilities)
	{
	}
	
	// Visit a node of type SQLElementRef
	public void visit(SQLElementRef node, IDataSourceCapabilities capabilities)
	{
	}
	
	// Visit a node of type SQLFieldRef
	public void visit(SQLFieldRef node, IDataSourceCapabilities capabilities)
	{
	}

	// Visit a node of type SQLParameterMapper
	public void visit(SQLParameterMapper node, IDataSourceCapabilities capabilities)
	{
	}
	
	// Visit a node of type SQLSet
	public void visit(SQLSet node, IDataSourceCapabilities capabilities)
	{
	}
	
	// Visit a node of type SQLSparqlQuery
	public void visit(SQLSparqlQuery node, IDataSourceCapabilities capabilities)
	{
	}

	// Visit a node of type SQLTableSample
	public void visit(SQLTableSample node, IDataSourceCapabilities capabilities)
	{
	}	
	
	// Visit a node of type SQLForSystemTime
	public void visit(SQLForSystemTime node, IDataSourceCapabilities capabilities)
	{
	}
	
	// Visit a node of type SQLFormat
	public void visit(SQLFormat node, IDataSourceCapabilities capabilities)
	{
	}
}
