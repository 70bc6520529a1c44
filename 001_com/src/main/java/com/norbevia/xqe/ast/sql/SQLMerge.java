package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;

/**
 * MERGE statement node.
 */
public class SQLMerge extends SQLQueryNode {

	/**
	 * Create a node using the JavaCC parser.
	 * This method is never used explicitly anywhere.
	 * It's used by a generated file by JavaCC. 
	 * It is listed here to remind developers to never remove the method from the
	 * AST nodes.
	 */
	public static Node jjtCreate(SQLParser p, int id) {
		return create(p, id, SQLNodeTypeEnum.SQLMERGE);
	}
	
	@Override
	public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities capabilities) {
		visitor.visit(this, capabilities);
	}
	
	@Override
	public int getType(){
		// The type returned here matches the id passed to create in jjtCreate.
		return SQLNodeTypeEnum.SQLMERGE;
	}
}
