package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;

/**
 * Boolean predicate node for the "Similar" function.
 */
public class SQLSimilar extends SQLAbstractBooleanFunction {
	private static final String FUNCTION_NAME = "Similar";

	public static Node jjtCreate(SQLParser p, int jjtid) {
		return create(p, jjtid, SQLNodeTypeEnum.SQLSIMILAR);
	}
	
	public SQLSimilar() {
		super();
		setFunctionName(FUNCTION_NAME);
	}
	
	/**
	 * Accept method as required by visitor pattern.
	 */
	@Override
	public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities capabilities) {
		visitor.visit(this, capabilities);
	}
	
	/**
	 * Return type of node as used by factory.
	 */
	@Override
	public int getType() {
		return SQLNodeTypeEnum.SQLSIMILAR;
	}
		
	/**
	 * @return the SQL syntax string for generating this expression.
	 */
	@Override
	protected String getKey() {
		// A third child is the escape character, which selects the ".escape" form of the pattern
		// key.
		String key = "predicates.Similar";
		if (getNumberChildren() > 2) { 
			key += ".escape"; 
		}
		return key;

	}		
}
