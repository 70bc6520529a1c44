/*
 * Provides the base for SQL-producing visitors: each `visit` method is meant to append text for
 * one node type to a single shared `StringBuilder`, and the caller reads the result afterwards.
 * The helper methods build the text, and `addSpace` collapses back-to-back single spaces so that
 * parentheses and keywords join cleanly. The layout hooks return their pattern unchanged or do
 * nothing, so output from this class alone has no line breaks or indentation. Every `visit` method
 * here throws `UnsupportedOperationException`, so a subclass must override each node type it can
 * meet. The expected order is visit nodes, read `bufferToString()`, then `clear()` before
 * formatting another query with the same instance.
 */
package com.norbevia.xqe.ast;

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
 * Superclass for query formatters, which various dialects of SQL
 * extend or implement.
 */
public abstract class QueryFormatter implements SQLQueryNodeVisitor
{
	// these strings can be used by subclasses
	public static final String SPACE = " ";
	/**
	 * These separators are plain constants; appending them through `addText` bypasses the
	 * trailing-space check in `addSpace`, so a caller appending `COMMA_AND_SPACE` and then calling
	 * `addSpace` gets one space, while calling `addSpaceAndText` afterwards gets two.
	 */
	public static final String COMMA = ",";
	public static final String COMMA_AND_SPACE = ", ";
	public static final String OPEN_PARENTHESIS = "(";
	public static final String CLOSE_PARENTHESIS = ")";
	/**
	 * Like the other constants, this is only text; whatever meaning it carries in the generated
	 * SQL comes from the subclass that appends it.
	 */
	public static final String QUESTION_MARK = "?";
	public static final String COLON = ":";
	public static final String ASTERISK = "*";
	public static final String LEFT_BRACE = "{";
	public static final String RIGHT_BRACE = "}";   
	public static final String AMPERSAND = "&";
	
	/**
	 * the string buffer into which the SQL is built by the parent
	 */
	protected StringBuilder buffer = new StringBuilder();

	/**
	 * Constructor is empty at present.
	 */
	public QueryFormatter ()
	{
	}

	/**
	 * Makes the contained StringBuilder available to the parent.
	 * @return the contained string builder.
	 */
	public StringBuilder getBuffer ()
	{
		// The live builder is returned, not a copy, so anything a caller appends, deletes or
		// truncates through it changes what later `visit` calls extend and what `bufferToString`
		// returns.
		return this.buffer;
	}

	/**
	 * Append the string representation of an object to the buffer.
	 * @param text the object whose string representation should be appended.
	 */
	public void addText (Object text)
	{
		// Overloads are picked by the argument's declared type, so a `String` goes to the `String`
		// overload; here `StringBuilder.append(Object)` uses `String.valueOf`, which writes the
		// four characters null for a null argument rather than throwing.
		this.buffer.append(text);
	}

	/**
	 * Appends some text to the buffer.
	 * @param text the text to append.
	 */
	public void addText (String text)
	{
		// A null `String` is also appended by `StringBuilder` as the text null, so callers that
		// may hold null must check before calling.
		this.buffer.append(text);
	}

	/**
	 * Append a string together with a preceding space.
	 * @param text the text to append.
	 */
	public void addSpaceAndText (String text)
	{
		// The space is added unconditionally, unlike `addSpace`; if the buffer already ends in a
		// space, the result has two, for example "WHERE " becomes "WHERE  x".
		this.buffer.append(" ");
		this.buffer.append(text);
	}

	/**
	 * Append one space, unless the buffer already ends with a space.
	 */
	public void addSpace ()
	{
		// The length test comes first so that `charAt(length - 1)` is never evaluated on an empty
		// buffer. Only a literal space counts, so a trailing tab or newline still gets a space
		// after it. An empty buffer does receive a space: "" becomes " ", "SELECT" becomes "SELECT
		// ", and "SELECT " stays unchanged.
		if (this.buffer.length() == 0 || this.buffer.charAt(buffer.length() - 1) != ' ')
			this.buffer.append(SPACE);
	}

	/**
	 * Append an open parenthesis surrounded by spaces.
	 */
	public void addOpenParenthesis ()
	{
		// The leading space is conditional, so "COUNT" becomes "COUNT ( " while "COUNT " becomes
		// "COUNT ( " too, with no doubled space.
		this.addSpace();
		this.buffer.append(OPEN_PARENTHESIS);
		// The trailing space leaves the buffer ending in a space, so a second call in a row gives
		// "COUNT ( ( " rather than "COUNT ( (  ".
		this.addSpace();
	}

	/**
	 * Append a close parenthesis surrounded by spaces.
	 */
	public void addCloseParenthesis ()
	{
		// Mirrors `addOpenParenthesis`: "x" becomes "x ) ", and a following `addCloseParenthesis`
		// adds only ") ", since the buffer already ends in a space.
		this.addSpace();
		this.buffer.append(CLOSE_PARENTHESIS);
		// Because of this trailing space, text appended directly with `addText` after a close
		// parenthesis, such as `COMMA`, ends up separated from it, for example "x ) ,".
		this.addSpace();
	}
	/**
	 * Return the buffer as a string
	 * @return the contents of the contained string buffer, or null if the
	 * buffer is empty.
	 */
	public String bufferToString ()
	{
		// Null, not the empty string, signals that nothing has been written, so callers must
		// null-check before using the result. Any content, even the single space `addSpace` writes
		// into an empty buffer, yields a non-null string.
		if (this.buffer.length() == 0)
			return null;
		else
			return this.buffer.toString();
	}

	/**
	 * Set the contained StringBuilder to the zero-length state.
	 */
	public void	clear ()
	{
		// `setLength(0)` empties the same builder object, so a reference taken earlier from
		// `getBuffer` stays valid and sees the cleared contents. Without this call, a reused
		// formatter would prefix the next query with the previous one.
		this.buffer.setLength(0);
	}

	// Formatting hooks; by default they leave the pattern unchanged or do nothing
	public String buildFormattedPatternForJoin (String pattern, String joinKeyword, int indentation)
	{
		// The default returns the pattern as given, so output from the base has no layout specific
		// to the join keyword or indentation depth; a subclass overrides this to reshape the
		// pattern.
		return pattern;
	}

	/**
	 * Same contract as the join hook: the returned string replaces the pattern, and returning the
	 * input keeps the base layout.
	 */
	public String buildFormattedPatternForSetOperator (String pattern, String setOperatorName, int indentation)
	{
		return pattern;
	}

	/**
	 * Takes no indentation argument, unlike the join and set-operator hooks; the default again
	 * returns the pattern untouched.
	 */
	public String buildFormattedPatternForLogicalOperator (String pattern, String logicalOperatorName)
	{
		return pattern;
	}

	/**
	 * Returns the pattern unchanged; anything specific to the percentile type name must come from
	 * an override.
	 */
	public String buildFormattedPatternPercentile (String pattern, String percentileTypeName)
	{
		return pattern;
	}

	/**
	 * Does nothing, so code that calls this between clauses still produces single-line SQL unless
	 * a subclass appends a line break and indentation.
	 */
	public void addNewLineAndIndentation ()
	{}

	/**
	 * This increase/decrease pair, and the node-level pair below, keep no counter in this class,
	 * so unbalanced calls have no effect here; a subclass that tracks levels relies on callers
	 * pairing them.
	 */
	public void increaseCurrentBlockIndentationLevel()
	{}

	public void decreaseCurrentBlockIndentationLevel()
	{}

	/**
	 * Node-level indentation is a separate pair from block-level indentation; the base ignores
	 * both.
	 */
	public void increaseCurrentNodeIndentationLevel()
	{}

	public void decreaseCurrentNodeIndentationLevel()
	{}

	/**
	 * An absolute setter, unlike the increase/decrease pairs; the base ignores the value, so
	 * negative or large numbers have no effect here.
	 */
	public void setCurrentNodeIndentationLevel(int indentationLevel)
	{
	}

	/**
	 * `UnsupportedOperationException` is unchecked, so a subclass that lacks an override for a
	 * node type aborts the whole format at that node. Text already appended stays in the buffer,
	 * because nothing here clears it.
	 */
	public void visit (SQLAbstractFunction node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Aggregates and plain functions have separate entry points, so overriding one of them does
	 * not cover the other.
	 */
	public void visit (SQLAggregate node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLAlias node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLElementRef node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLArrayValueConstructor node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLBetween node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLCall node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLCast node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLCoalesce node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLColumnStar node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Column references usually appear in almost every query, so a subclass without this override
	 * fails on nearly any select list.
	 */
	public void visit (SQLColumn node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLComparison node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLComputeBreak node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLCube node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLDataType node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLDelete node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLDistinct node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLExists node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLExtract node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLFieldRef node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLFid node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLFilter node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLForSystemTime node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Overload resolution uses the declared type at the call site, so a node passed through a
	 * variable of another declared type reaches that type's `visit`, not this one.
	 */
	public void visit (SQLFunction node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLGroupBy node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLGroupByList node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLGroupingSets node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLHaving node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLIdentifier node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLIn node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLInsert node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLIsNull node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLIsDistinctFrom node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * The join pattern hook above is not called by this default; overriding only the hook leaves
	 * joins unformattable, because this method still throws.
	 */
	public void visit (SQLJoin node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLLateral node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLLike node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLLiteral node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * The logical-operator hook is likewise only reached from a subclass override of this method.
	 */
	public void visit (SQLLogical node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLMerge node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLMultisetValueConstructor node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLNativeSql node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLNativeSQLValueExpression node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Null literals, null arguments and NULLIF each have their own default, and all of them throw
	 * until overridden.
	 */
	public void visit (SQLNull node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLNullArgument node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLNullIf node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLOption node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLOrdinal node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLOverlaps node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLParameter node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLParameterMapper node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLPartition node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLPeriodPredicate node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLPeriodValueConstructor node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}
	
	
	public void visit (SQLProduct node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLProject node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLQuantifier node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Overriding this without the visits for the nodes it contains still fails at the first child
	 * that reaches a throwing default.
	 */
	public void visit (SQLQueryBlock node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLRangeVar node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLRelation node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLRowValueConstructor node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLRollup node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLSearchedCase node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * A subclass override typically needs `clear()` beforehand if the instance was used before,
	 * since the buffer is shared across calls.
	 */
	public void visit (SQLSelect node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * As with joins, the set-operator pattern hook does nothing for output unless an override of
	 * this method uses it.
	 */
	public void visit (SQLSetOperator node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLSimilar node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLSimpleCase node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLSet node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLSort node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLSortKeyList node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLSparqlQuery node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLSortKey node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Nested queries append into the same buffer as the enclosing query, so text order in the
	 * buffer is the order in which the visits run.
	 */
	public void visit (SQLSubQuery node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLSummaryFilter node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLTableFunction node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLTableSample node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLTableValueConstructor node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLTrim node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLTop node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLUpdate node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLUser node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Called for arguments whose declared type is `SQLValueExpression`; more specific overloads
	 * above win only when the argument is declared with their type.
	 */
	public void visit (SQLValueExpression node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLValueList node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLXid node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	public void visit (SQLWhen node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * The window list and single-window visits are separate, so formatting a list does not imply
	 * support for its entries.
	 */
	public void visit (SQLWindowList node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}
	public void visit (SQLWindow node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}
	/**
	 * A WITH clause reaches this default only if no subclass overrides it; the exception carries
	 * no message identifying the node type.
	 */
	public void visit (SQLWith node, IDataSourceCapabilities dataSourceCapabilities)
	{
		throw new UnsupportedOperationException();
	}
	public void visit (SQLFormat node, IDataSourceCapabilities dataSourceCapabilities)
	{
		// The last default follows the same rule as the others: it throws until a dialect subclass
		// supplies formatting for this node type.
		throw new UnsupportedOperationException();
	}	
}
