/*
 * A SQLExpression node whose only behaviour is reporting type SQLLATERAL, being created by the
 * parser under that type, and sending visitors to their overload for this class.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;

public class SQLLateral extends SQLExpression
{
    public static Node jjtCreate(SQLParser p, int jjtid)
    {
        return create(p, jjtid, SQLNodeTypeEnum.SQLLATERAL);
    }

    @Override
    public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities capabilities)
    {
        visitor.visit(this, capabilities);
    }

    @Override
    public int getType()
    {
        return SQLNodeTypeEnum.SQLLATERAL;
    }
}
