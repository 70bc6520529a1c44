package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.IValueExpression;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;

import java.util.List;

/**
 * An array value constructor is an expression that starts with the keyword Array and has zero
 * or more elements which are value expressions separated by comma. Such an expression creates
 * an ARRAY whose element type is the type of the first element. If there are no children,
 * an array type with no element type and size 0 is returned.
 * 
 * 
 * @see DataTypeFactory
 */
public class SQLArrayValueConstructor extends SQLExpression {
    public static Node jjtCreate(SQLParser p, int id) {
        // 301078 must match getType().
        return create(p, id, SQLNodeTypeEnum.SQLARRAYVALUECONSTRUCTOR);
    }

    public SQLArrayValueConstructor() {
    }

    @Override
    public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities capabilities) {
        visitor.visit(this, capabilities);
    }

    @Override
    public int getType() {
        return SQLNodeTypeEnum.SQLARRAYVALUECONSTRUCTOR;
    }
    
    /** {@inheritDoc} */
    @Override
    public IDataType getDataType() {
        // An empty constructor gives an array with no element type and size 0.
        if(getNumberChildren() == 0) {
            return DataTypeFactory.getArrayType(null, 0);
        }
        // The element type comes from the first element only, and the size is the element count.
        return DataTypeFactory.getArrayType(((IValueExpression) getChild(0)).getDataType(),
                getNumberChildren());
    }

    @Override
    protected boolean isSupportedImpl(IDataSource dataSource, List<String> ul) {
        // The source must report the "constructors.array" capability before the general checks
        // run.
        if (dataSource.getCapabilities().getBooleanValue(getKey())) {
            return super.isSupportedImpl(dataSource, ul);    
        }
        addUnsupportedReason(ul,"Unsupported " + getKey(), this);
        return false;
    }

    @Override
    protected String getKey() {
        return "constructors.array";
    }
}
