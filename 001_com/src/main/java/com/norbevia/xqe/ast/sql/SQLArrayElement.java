package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.ArrayType;
import com.norbevia.xqe.data.types.IDataType;

/**
 *
 * An array element
 *  
 */
public class SQLArrayElement extends SQLQueryNode 
{
    /**
     * Constructor
     * 
     * @param p parser to find source of node
     * @param jjtid id to identify the node type in the parser
     * @return the SQLQueryNode that is created
     */
    public static Node jjtCreate(SQLParser p, int jjtid)
    {
        return SQLQueryNode.create(p, jjtid, SQLNodeTypeEnum.SQLELEMENTREF);
    }
    
    /**
     * Accept a visitor and call its visit method with the given capabilities
     * 
     * @param visitor node visitor
     * @param capabilities query subject capabilities
     */
    @Override
    public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities capabilities) 
    {
        visitor.visit(this, capabilities);
    }

    /**
     * Returns id that identifies the node type. 
     * 
     * @return node type
     * @see com.norbevia.xqe.ast.sql.parser.SQLParserTreeConstants
     */
    @Override
    public int getType()
    {
        return SQLNodeTypeEnum.SQLELEMENTREF;
    }
    
    /**
     * Data Type
     * @return data type
     */
    @Override
    public IDataType getDataType()
    {
        // Child 0 must be array-typed, or the cast throws ClassCastException. The element type is
        // that array's element type.
        ArrayType dType = (ArrayType)((SQLQueryNode)this.getChild(0)).getDataType();
        return dType.getElementType();
    }
}
