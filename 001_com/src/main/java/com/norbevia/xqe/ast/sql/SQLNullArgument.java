/*
 * Parse-tree node for a null argument. The parser creates it with the SQLNULLARGUMENT code, and
 * its data type comes from DataTypeFactory.getNullArgType rather than the getNullType that SQLNull
 * uses.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;

public class SQLNullArgument extends SQLExpression {

      public static Node jjtCreate(SQLParser p, int i) {
        return create(p, i, SQLNodeTypeEnum.SQLNULLARGUMENT);
    }

    public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities capabilities) {
        visitor.visit(this,capabilities);
    }
    
    @Override
    public int getType() {
        return SQLNodeTypeEnum.SQLNULLARGUMENT;
    }

    @Override
    public IDataType getDataType() {
        return DataTypeFactory.getNullArgType();
    }
}
