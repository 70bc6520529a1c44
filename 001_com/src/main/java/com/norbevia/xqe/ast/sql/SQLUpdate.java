/*
 * Syntax tree node for an SQL UPDATE statement. It supplies only its node type and routes visitors
 * to the matching visit method, with no state or checks of its own.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;

public class SQLUpdate extends SQLQueryNode {

    public static Node jjtCreate(SQLParser p, int jjtid) {
        return create(p, jjtid, SQLNodeTypeEnum.SQLUPDATE);
    }

    public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities dsCaps) {
        visitor.visit(this, dsCaps);
    }

    public int getType() {
        return SQLNodeTypeEnum.SQLUPDATE;
    }
}
