package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;

/**
 * The SQLParameterMapper class represents an SQL 'ParameterMapper' node..
 */
public class SQLParameterMapper extends SQLQueryNode
{
    public final static String PROP_OBJECT_QUERYITEMS = "queryItems";
    
    /**
     * Factory method.
     *
     * @param p     The parser
     * @param jjtid The node id
     *
     * @return      The node
     */
	public static Node jjtCreate(SQLParser p, int jjtid)
	{
		return create(p, jjtid, SQLNodeTypeEnum.SQLPARAMETERMAPPER);
	}

	public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities targetCapabilities)
	{
		visitor.visit(this, targetCapabilities);
	}

	public int getType()
	{
		return SQLNodeTypeEnum.SQLPARAMETERMAPPER;
	}

    
    /**
     * Sets the list of query items for this node
     * 
     * @param queryItems
     */
    public void setQueryItemList(SQLQueryItemList queryItems)
    {
        // The list is stored as given, so later changes by the caller show through this node.
        setPropertyValue(PROP_OBJECT_QUERYITEMS, queryItems);
    }
    
    /**
     * Returns the list of query items for this node
     *
     * @return The list of query items.
     */
    public SQLQueryItemList getQueryItemList()
    {
        // Returns null if no list was set.
        return (SQLQueryItemList) getPropertyValue(PROP_OBJECT_QUERYITEMS); 
    }
    
}
