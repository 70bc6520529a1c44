package com.norbevia.xqe.ast.sql.util;

import java.util.Properties;

/**
 * The query builder used when the SQL text is generated for a data source: SQLQueryBuilder checks
 * for this kind to wrap native SQL in braces (unless the data source turns UseNativeSQLSyntax
 * off), to keep the XML function syntax and to drop each node's cached pattern once it has been
 * written. Nested parts are written with copies carrying the same properties.
 */
public class SQLQueryFormatter extends SQLQueryBuilder
{
	public SQLQueryFormatter(Properties builderProps)
	{
		super(builderProps);
	}

	/**
	 * A formatter for a nested part of the query, with the same properties as the given one.
	 */
	public SQLQueryFormatter(SQLQueryFormatter formatter)
	{
		// Only the other formatter's properties carry over; no other state of the given formatter
		// is taken.
		super(formatter.getProps());
	}
}
