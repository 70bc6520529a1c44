/*
 * Holds a list of window definitions. After the base checks pass, the list is supported only if
 * the data source capabilities give a pattern for the "clauses.Window" key; otherwise a reason
 * naming that key is recorded.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;

import java.util.List;

public class SQLWindowList extends SQLQueryNode
{
    public static Node jjtCreate( SQLParser p, int id )
    {
        return create( p, id, SQLNodeTypeEnum.SQLWINDOWLIST );
    }

    @Override
    public void accept( SQLQueryNodeVisitor v, IDataSourceCapabilities datasourceSpecificCapabilities )
    {
        v.visit( this, datasourceSpecificCapabilities );
    }

    @Override
    public int getType()
    {
        return SQLNodeTypeEnum.SQLWINDOWLIST;
    }

    @Override
    protected boolean isSupportedImpl( IDataSource dataSource, List<String> unsupportedReasons )
    {
        boolean result = super.isSupportedImpl( dataSource, unsupportedReasons );

        if( result )
        {
            // A null pattern for the key from getKey means the clause cannot be rendered for this
            // source.
            result = getPattern( dataSource.getCapabilities() ) != null;
            if( !result )
            {
                addUnsupportedReason( unsupportedReasons, "Unsupported " + getKey(), this );
            }
        }

        return result;

    }

    @Override
    protected String getKey()
    {
        return "clauses.Window";
    }

}
