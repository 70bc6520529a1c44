/*
 * Holds the parsed SQL query body of a table function defined in SQL. The body comes from the
 * CREATE FUNCTION node and can be replaced through setSQLAst. execute always throws, so this
 * object never produces rows itself, and isSQLFunction reports true.
 */
package com.norbevia.xqe.function.udf;

import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.ddl.SQLCreateFunction;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.runtree.XDataContext;

public class UDSQLTableFunction extends UDTableFunction implements IUDSQLFunction {
	static final long serialVersionUID = 539883639050706431L;
	private SQLQueryNode sqlAst;

	public UDSQLTableFunction(SQLCreateFunction ddlNode) {
		super(ddlNode);
		sqlAst = ddlNode.getSQLAst();
	}
	
	@Override
	public void setSQLAst(SQLQueryNode ast) {
		sqlAst = ast;
	}
	
	@Override
	public SQLQueryNode getSQLAst() {
		return sqlAst;
	}

	@Override
	public boolean isSQLFunction() {
		return true;
	}			
	
	@Override
	public ITabularResultSet execute(XDataContext context, IParameterEvaluator pEvaluator, IRowsetInfo rowsetInfo) {
		// Always throws, whatever arguments are given.
		throw new UnsupportedOperationException();
	}
}
