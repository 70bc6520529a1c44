/*
 * Represents a flatten node that stores its query item list in the property map, reports no data
 * sources, gives a fixed cardinality and has no vectorized form.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SQLFlatten extends SQLQueryNode
{
  public static final String PROP_OBJECT_QUERYITEMS = "queryItems";

	public static Node jjtCreate(SQLParser p, int jjtid)
	{
		return create(p, jjtid, SQLNodeTypeEnum.SQLFLATTEN);
	}

	public int getType()
	{
		return SQLNodeTypeEnum.SQLFLATTEN;
	}

	public void setQueryItemList(SQLQueryItemList qItemList)
	{
		setPropertyValue(PROP_OBJECT_QUERYITEMS, qItemList);
	}

	public SQLQueryItemList getQueryItemList()
	{
		return (SQLQueryItemList)getPropertyValue(PROP_OBJECT_QUERYITEMS);
	}

	public void getDataSourceList(Collection<IDataSource> dataSourcesFromContext, ArrayList<IDataSource> outDataSources)
	{
		// Leaves outDataSources unchanged.
		return;
	}
	
	public double getCardinality()
	{
		// A fixed estimate of 1000 rows, independent of any input.
		return 1000;
	}
    
    public boolean isVectorizable(List<String> ul) {
        // Records the node type as the reason in every case and rejects vectorization.
        this.addUnsupportedReasonForVQE(ul, "Unsupported node: " + getNodeTypeName());
        return false;
    }
}
