package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;

/**
 * SQLInsert AST node
 */
public class SQLInsert extends SQLQueryNode {

   /**
    * jjtCreate
    *
    * @param p the SQLParser to use
    * @param id the id number
    * @return A new SQLInsert node
    */
    static public Node jjtCreate(SQLParser p, int id) {
        // The type code must match the value returned by getType.
        return create(p, id, SQLNodeTypeEnum.SQLINSERT);
    }

    @Override
    public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities capabilities) {
        visitor.visit(this, capabilities);
    }

    @Override
    public int getType() {
        // Matches the code passed to create in jjtCreate.
        return SQLNodeTypeEnum.SQLINSERT;
    }
}
