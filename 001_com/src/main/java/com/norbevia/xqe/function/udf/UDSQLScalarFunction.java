/*
 * Holds the parsed SQL query body of a scalar function defined in SQL. The body is taken from the
 * CREATE FUNCTION node and can be replaced through setSQLAst. execute always throws, so this
 * object cannot compute a value itself.
 */
package com.norbevia.xqe.function.udf;

import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.ddl.SQLCreateFunction;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;

public class UDSQLScalarFunction extends UDScalarFunction implements IUDSQLFunction {
	static final long serialVersionUID = 539883639050706431L;
	private SQLQueryNode sqlAst;

	public UDSQLScalarFunction(SQLCreateFunction ddlNode) {
		super(ddlNode);
		sqlAst = ddlNode.getSQLAst();
	}

	@Override
	public void execute(XDataContext context,
			IParameterEvaluator argumentsEvaluator, IValue returnValue) {
		// Always throws; no return value is set.
		throw new UnsupportedOperationException();		
	}

	@Override
	public boolean isSQLFunction() {
		return true;
	}			
	
	@Override
	public void setSQLAst(SQLQueryNode ast) {
		sqlAst = ast;
	}
	
	@Override
	public SQLQueryNode getSQLAst() {
		return sqlAst;
	}	
}
