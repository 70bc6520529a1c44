/*
 * Represents a named field-reference node that keeps its data type in the node's property map and
 * matches another field reference by name and first child.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.IDataType;

public class SQLFieldRef extends SQLIdentifier
{
    public static final String PROP_OBJECT_DATATYPE = "dataType";
    
    public static Node jjtCreate( SQLParser p, int jjtid)
    {
        return SQLIdentifier.create(p, jjtid, SQLNodeTypeEnum.SQLFIELDREF);
    }   
    
    public void accept( SQLQueryNodeVisitor visitor, IDataSourceCapabilities capabilities)
    {
        visitor.visit( this, capabilities);
    }

    public int getType()
    {
        return SQLNodeTypeEnum.SQLFIELDREF;
    }
    
    public IDataType getDataType()
    {
        return (IDataType)getPropertyValue(PROP_OBJECT_DATATYPE);
    }

    public void setDataType(IDataType dataType)
    {
        setPropertyValue(PROP_OBJECT_DATATYPE, dataType);
    }
    
    public int isValidPlannedQuery()
    {
        // Returns -1 unconditionally, the same answer SQLFid gives.
        return -1;
    }
    
    /**
     * Compares two SQLFieldRef expressions using the field name.
     * The structure of the children expressions are compared as well.
     */
    public boolean isSameExpression( IXQEQueryNode node, boolean compareCalcDefiniton)
    {
        if( this == node ){
            return true;
        }
       
        if( !( node instanceof SQLFieldRef )){
            return false;
        }
        
        SQLFieldRef column = ( SQLFieldRef)node;
        
        // Names must be equal exactly, including case, since String.equals is used.
        if( !getName().equals( column.getName())){
            return false;
        }

        // Only child 0 is compared, so both nodes must have at least one child, and any further
        // children are ignored.
        return getChild( 0).isSameExpression( column.getChild( 0), compareCalcDefiniton);
    }
}
