/*
 * Holds the parsed SQL query body of an aggregate function defined in SQL. The body comes from the
 * CREATE FUNCTION node and can be replaced through setSQLAst. initialize always throws, so this
 * object cannot start an aggregation itself, and isSQLFunction reports true.
 */
package com.norbevia.xqe.function.udf;

import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.ddl.SQLCreateFunction;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.runtree.XDataContext;

public class UDSQLAggregateFunction extends UDAggregateFunction implements IUDSQLFunction {
	static final long serialVersionUID = 539883639050706431L;
	private SQLQueryNode sqlAst;

	public UDSQLAggregateFunction(SQLCreateFunction ddlNode) {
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
	public ISetFunctionState initialize(XDataContext context, IParameterEvaluator pEvaluator, IDataType returnType) {
		// Always throws, whatever the context or return type.
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean isSQLFunction() {
		return true;
	}		
}
