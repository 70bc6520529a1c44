/*
 * Represents a HAVING clause in the parsed SQL tree: the parser builds it through jjtCreate,
 * visitors receive it through accept, and it renders its clause text followed by its single
 * predicate child on a new, more deeply indented line.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.QueryFormatter;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;

public class SQLHaving extends SQLDataFlowNode
{
	public SQLHaving()
	{
    // nothing to do
	}

	public static Node jjtCreate(SQLParser p, int jjtid)
	{
		return create(p, jjtid, SQLNodeTypeEnum.SQLHAVING);
	}

	public void accept(SQLQueryNodeVisitor visitor,
                     IDataSourceCapabilities capabilities)
	{
		visitor.visit(this, capabilities);
	}

	public int getType()
	{
		return SQLNodeTypeEnum.SQLHAVING;
	}

	public SQLQueryNode getPredicate()
	{
		// The predicate is child 0, cast to SQLQueryNode, so a HAVING node without a child fails
		// here.
		return (SQLQueryNode) this.getChild(0); // return the only child
	}

	@Override
	public void getNorbeviaSQL(IDataSourceCapabilities capabilities, QueryFormatter formatter)
	{
		formatter.addText(this.getPattern(capabilities));
		formatter.addSpace();
		formatter.increaseCurrentNodeIndentationLevel();
		formatter.addNewLineAndIndentation();
		this.getPredicate().accept(formatter, capabilities);
		// Restoring the indentation level after the predicate keeps whatever the formatter writes
		// next at this clause's level.
		formatter.decreaseCurrentNodeIndentationLevel();
	}

	protected String getKey()
	{
		return "clauses.Having";
	}
}
