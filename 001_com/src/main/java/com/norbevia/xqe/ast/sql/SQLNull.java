/*
 * Parse-tree node for the SQL NULL literal. It reports the null data type, is always nullable,
 * counts as executable whatever the flag, and evaluates to a shared NullValue constant.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.NullValue;
import com.norbevia.xqe.runtree.XDataContext;

public class SQLNull extends SQLExpression {

    /**
     * The parser calls this to build the node, tagging it with the SQLNULL code that getType also
     * returns.
     */
    public static Node jjtCreate(SQLParser p, int i) {
        return create(p, i, SQLNodeTypeEnum.SQLNULL);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
    public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities capabilities) {
        visitor.visit(this, capabilities);
    }

    @Override
    public int getType() {
        return SQLNodeTypeEnum.SQLNULL;
    }

    @Override
    public IDataType getDataType() {
        return DataTypeFactory.getNullType();
    }

    @Override
    public boolean isNullable() {
        return true;
    }

    @Override
    public boolean isExecutable(boolean isXExpression) {
        return true;
    }

    @Override
    public IValue execute(XDataContext context) {
        // Ignores the context and returns one shared instance rather than a new value per call.
        return NullValue.NULLVALUE;
    }

}
