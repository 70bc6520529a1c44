/*
 * A user-defined function whose body is a SQL query tree that can be set and read.
 */
package com.norbevia.xqe.function.udf;

import com.norbevia.xqe.ast.sql.SQLQueryNode;

public interface IUDSQLFunction extends IUDFunction {

	public boolean isSQLFunction();
	public void setSQLAst(SQLQueryNode ast);
	public SQLQueryNode getSQLAst();

}
