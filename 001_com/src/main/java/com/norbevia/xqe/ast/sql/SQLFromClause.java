/*
 * Defines the parse-tree node for a SQL FROM clause, which is built through a static factory and
 * reports SQLFROMCLAUSE as its type.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;

/**
 * A SQL FromClause node
 */
public class SQLFromClause extends SQLQueryNode
{

	public static final String SQLRANGEVAR_CACHE= "SQLRangeVarCache";

	/**
	 * Passes the parser and id to create with the same type constant that getType returns.
	 */
	public static Node jjtCreate(SQLParser p, int id)
	{
		return SQLFromClause.create(p, id, SQLNodeTypeEnum.SQLFROMCLAUSE);
	}

	@Override
	public int getType()
	{
		return SQLNodeTypeEnum.SQLFROMCLAUSE;
	}
}
