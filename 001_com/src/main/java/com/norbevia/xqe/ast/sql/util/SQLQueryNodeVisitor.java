/*
 * Declares the contract for walking a SQL syntax tree: each SQL node class gets its own visit
 * overload, and each overload also takes an IDataSourceCapabilities value. The interface keeps no
 * state, so anything a walk builds up, such as query text, must live in the implementing class.
 * Java picks the overload at compile time from the static type of the node argument, not from the
 * runtime class of the object. Only the SQLArrayElement overload has a body. An implementer that
 * never overrides it gets a no-op for those nodes.
 */
package com.norbevia.xqe.ast.sql.util;

import com.norbevia.xqe.ast.sql.SQLAbstractFunction;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLArrayElement;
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
import com.norbevia.xqe.data.model.IDataSourceCapabilities;

/**
 * Every overload here except the SQLArrayElement one is abstract, so a concrete implementer must
 * define all of them. Adding another abstract overload forces a change in every implementing
 * class, while a default method, like the SQLArrayElement one, does not.
 */
public interface SQLQueryNodeVisitor
{
	/**
	 * The capabilities argument is handed to each call as is. When an implementer recurses into
	 * child nodes it must pass the value on itself, because nothing here stores it between calls.
	 */
	public void visit(SQLAbstractFunction node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLAggregate node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLAlias node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLElementRef node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLArrayValueConstructor node, IDataSourceCapabilities dataSourceCapabilities);

	/**
	 * An array element adds no text of its own (as in SQLQueryBuilder).
	 */
	public default void visit(SQLArrayElement node, IDataSourceCapabilities dataSourceCapabilities) {
	}

	/**
	 * Each overload names one concrete node class. A node reaches the matching method only if the
	 * caller's reference already has that type, or is cast to it.
	 */
	public void visit(SQLBetween node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLCall node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLCast node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLCoalesce node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLColumnStar node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLColumn node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLComparison node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLComputeBreak node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLCube node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLDataType node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLDelete node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLDistinct node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLExists node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLExtract node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLFieldRef node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLFid node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLFilter node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLForSystemTime node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLFunction node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLGroupBy node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLGroupByList node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLGroupingSets node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLHaving node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLIdentifier node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLIn node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLInsert node, IDataSourceCapabilities dataSourceCapabilities);

	/**
	 * SQLIsNull and SQLIsDistinctFrom are separate overloads, so an implementer can render the two
	 * predicates differently even though both compare a value against nullness.
	 */
	public void visit(SQLIsNull node, IDataSourceCapabilities dataSourceCapabilities);
	
	public void visit(SQLIsDistinctFrom node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLJoin node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLLike node, IDataSourceCapabilities dataSourceCapabilities);
	
	public void visit(SQLLateral node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLLiteral node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLLogical node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLMerge node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLMultisetValueConstructor node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLNativeSql node, IDataSourceCapabilities dataSourceCapabilities);
	
	public void visit(SQLNativeSQLValueExpression node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLNull node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLNullArgument node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLNullIf node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLOption node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLOrdinal node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLOverlaps node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLParameter node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLParameterMapper node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLPartition node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLPeriodPredicate node, IDataSourceCapabilities dataSourceCapabilities);
	/**
	 * This overload has the same shape as its neighbours. SQLPeriodPredicate and
	 * SQLPeriodValueConstructor each get their own method, so neither is handled through the
	 * other.
	 */
	public void visit(SQLPeriodValueConstructor node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLProduct node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLProject node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLQuantifier node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLQueryBlock node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLRangeVar node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLRelation node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLRowValueConstructor node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLRollup node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLSearchedCase node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLSelect node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLSetOperator node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLSimilar node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLSimpleCase node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLSet node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLSort node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLSortKeyList node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLSortKey node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLSparqlQuery node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLSubQuery node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLSummaryFilter node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLTableFunction node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLTableSample node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLTableValueConstructor node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLTrim node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLTop node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLUpdate node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLUser node, IDataSourceCapabilities dataSourceCapabilities);

	/**
	 * If other node classes here extend SQLValueExpression, a reference typed as
	 * SQLValueExpression selects this overload even when the object belongs to a more specific
	 * class. Callers wanting the specific overload must hold or cast to that type.
	 */
	public void visit(SQLValueExpression node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLValueList node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLXid node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLWhen node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLWindowList node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLWindow node, IDataSourceCapabilities dataSourceCapabilities);

	public void visit(SQLWith node, IDataSourceCapabilities dataSourceCapabilities);
	
	/**
	 * This is the last abstract overload and has no default body, so SQLFormat nodes need an
	 * explicit handler in every implementer.
	 */
	public void visit(SQLFormat node, IDataSourceCapabilities dataSourceCapabilities);
}
