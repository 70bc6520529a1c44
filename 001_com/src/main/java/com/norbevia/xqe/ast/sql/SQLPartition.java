package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;

/**
 * A SQLPartition is the node that represents an SQL Window Function 'partition by' clause. 
 * It is a SQLExpression.
 */
public class SQLPartition extends SQLExpression 
{
	public static Node jjtCreate(SQLParser p, int jjtID)
	{
		// Factory used by the parser; the type code matches getType.
		return create (p, jjtID, SQLNodeTypeEnum.SQLPARTITION);
	}

	@Override
	public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities capabilities)
	{
		visitor.visit(this, capabilities);
	}

	@Override
	public int getType() {
		return SQLNodeTypeEnum.SQLPARTITION;
	}
}
