/*
 * Models the GROUPING SETS part of a group-by, supported only when the data source's capabilities
 * hold a non-empty string for its key. Unsupported sources get a reason naming that key. The node
 * reports no data type and cannot be projected.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.IDataType;

import java.util.List;

/**
 * SQLGroupingSets is used by the {@code GROUPING SETS (columns)} part of 
 * SQL group by queries.
 */
public class SQLGroupingSets extends SQLExpression
{
    private static final String CAPABILITY_KEY = "operators.groupBy.GroupingSets";

    public static Node jjtCreate(final SQLParser p, final int jjtid)
    {
        return create(p, jjtid, SQLNodeTypeEnum.SQLGROUPINGSETS);
    }

    @Override
    public void accept(final SQLQueryNodeVisitor visitor, final IDataSourceCapabilities capabilities)
    {
        visitor.visit(this, capabilities);
    }

    @Override
    public int getType()
    {
        return SQLNodeTypeEnum.SQLGROUPINGSETS;
    }

    @Override
    public IDataType getDataType()
    {
        // Reports no data type, so callers reading it get null.
        return null;
    }

    @Override
    public boolean isProjectable()
    {
        return false;
    }

    @Override
    protected boolean isSupportedImpl(final IDataSource dataSource, final List<String> ul)
    {
        final String pattern = dataSource.getCapabilities().getStringValue(getKey(), null);
        // A missing or empty capability string both count as unsupported.
        boolean result = (pattern != null) && (pattern.length() > 0);
        if (!result) {
            // The reason names the capability key that was checked, e.g. "Unsupported
            // operators.groupBy.GroupingSets".
            addUnsupportedReason(ul, "Unsupported " + getKey(), this);
        }
        return result;
    }

    @Override
    protected String getKey()
    {
        return CAPABILITY_KEY;
    }

}
