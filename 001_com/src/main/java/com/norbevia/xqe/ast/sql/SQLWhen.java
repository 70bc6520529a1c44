package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;

import java.util.List;

/**
 * Represents a WHEN term node in a CASE (or DECODE) expression.
 */
public class SQLWhen extends SQLExpression
{
    /**
     * Factory method called by the parser
     */
    public static Node jjtCreate(SQLParser p, int id)
    {
        return create(p, id, SQLNodeTypeEnum.SQLWHEN);
    }
    
    /**
     * @see 
     * com.norbevia.xqe.ast.sql.SQLExpression#accept(com.norbevia.xqe.ast.sql.util
     * .SQLQueryNodeVisitor, com.norbevia.xqe.data.model.IDataSourceCapabilities)
     */
    @Override
    public void accept(SQLQueryNodeVisitor visitor,
            IDataSourceCapabilities capabilities)
    {
        visitor.visit(this, capabilities);
    }
    
    /**
     * @see com.norbevia.xqe.ast.sql.SQLExpression#getType()
     */
    @Override
    public int getType()
    {
        return SQLNodeTypeEnum.SQLWHEN;
    }
    
    /**
     * Extends the parent's check: subqueries below this node are only
     * supported when the data source has the subqueriesInCase capability.
     */
    protected boolean isSupportedImpl(IDataSource dataSource, List<String> reasons)
    {        
        // If this node is not supported, we don't bother testing the contained
        // subqueries
        boolean result = super.isSupportedImpl(dataSource, reasons);
        if (result)
        {
            // Want to return false if there are subqueries in this subtree if
            // the subqueriesInCase
            // capability is not present.
            result = (getDescendantsOfType(SQLNodeTypeEnum.SQLSUBQUERY,
                    false).length == 0);
            result =
                    result
                            || dataSource.getCapabilities().getBooleanValue(
                                    "supports.subqueriesInCase");
        }
        return result;
    }

    /**
     * @return Whether the first child of this WHEN node is executable.
     * @param localProcessing true if the analysis is specific to local
     * processing
     * @see com.norbevia.xqe.ast.sql.SQLExpression#isExecutable(boolean localProcessing)
     */
    public boolean isExecutable(boolean localProcessing)
    {
        // Only the condition child (index 0) is checked, while nullability follows the result
        // child (index 1).
        return ((SQLExpression)getChild(0)).isExecutable(localProcessing);
    }
    
    /**
     * @return the nullability of this node 
     * @see 
     * com.norbevia.xqe.ast.sql.SQLQueryNode#isNullable()
     */
    public boolean isNullable()
    {
        return ((SQLQueryNode)getChild(1)).isNullable();
    }
}
