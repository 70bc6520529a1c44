/*
 * Represents a parse-tree node of type SQLSET that the parser builds through its factory hook. It
 * reports its type id and sends visitors to their SQLSet overload, and all other behaviour comes
 * from SQLQueryNode.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;

public class SQLSet extends SQLQueryNode {
	
	public static Node jjtCreate(SQLParser p, int jjtid) {
		return create(p, jjtid, SQLNodeTypeEnum.SQLSET);
	}
	
	@Override
	public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities state) {
		visitor.visit(this, state);
	}

	@Override
	public int getType() {
		return SQLNodeTypeEnum.SQLSET;
	}
	
}
