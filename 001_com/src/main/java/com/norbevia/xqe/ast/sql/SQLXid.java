package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.INodeCondition;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;

import java.util.BitSet;
import java.util.List;

/*
 * SQLXid class: used to specify an external parameter. 
 */
public class SQLXid extends SQLFid
{
    @Override
    public void accept( SQLQueryNodeVisitor v, IDataSourceCapabilities datasourceSpecificCapabilities )
    {
        v.visit( this, datasourceSpecificCapabilities );
    }

    public int getType()
    {
        return SQLNodeTypeEnum.SQLXID;
    }

    /**
     * For a name "X" this gives "__P_X".
     */
    public String getParameterName()
    {
        return String.format( "__P_%s", getName() );
    }

    /**
     * An external parameter is never projectable.
     */
    public boolean isProjectable()
    {
        return false;
    }
    
    /**
     * An external parameter contributes no field identifiers.
     */
    protected void getFieldIdentifiers( List<SQLFid> fidList )
    {
    }

    /**
     * An external parameter contributes no field identifiers.
     */
    protected void getFieldIdentifiers( List<SQLFid> fidList, IXQEQueryNode anchorNode, BitSet mask )
    {
    }

    /**
     * An external parameter contributes no field identifiers.
     */
    protected void getFieldIdentifiers( List<SQLFid> fidList, int[] anchorTypes )
    {
    }

    /**
     * An external parameter contributes no field identifiers.
     */
    protected void getFieldIdentifiers( List<SQLFid> fidList, INodeCondition anchorCondition )
    {
    }

}
