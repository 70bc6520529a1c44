/*
 * A query node that takes the columns of its first child and appends one extra row-order column,
 * so both its column names and its column count are the child's plus one. The name list is built
 * on first request and then cached in the node's property map. The node reports itself unsupported
 * on every data source, and it separately records a list of removed column indexes for callers to
 * read back.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.ISQLQueryNode;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.data.model.IDataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordinal Decoration Node
 */
public class SQLOrdinalDecoration extends SQLQueryNode
{
    private static final String     PROP_COLUMN_NAMES            = "ColumnNames"; //$NON-NLS-1$
    List<Integer>    removeColomns = null;
    private String   mOrderColumnName = null;


    public int getType()
    {
        return SQLNodeTypeEnum.SQLORDINALDECORATION;
    }


    /**
     * Returns false for any data source, so this node is never reported as supported.
     */
    protected boolean isSupportedImpl(IDataSource dataSource, List<String> ul)
    {
        return false;
    }


    /**
     * Gets the column names
     *
     * @return The column names
     */
    public List<String> getColumnNames()
    {
        List<String> ret;

        ret = (List<String>) getPropertyValue(PROP_COLUMN_NAMES);

        // The first call builds the list from child 0's names with the order column name appended
        // and caches it; later calls return that cached list.
        if (ret == null)
        {
            ret = ((SQLQueryNode) getChild(0)).getColumnNames();
            ret.add(getOrderColumnName());
            setPropertyValue(PROP_COLUMN_NAMES, ret);
        }

        return ret;
    }



    /**
     * Returns the number of columns
     * 
     * @return int the number of columns
     */

    public int getNumberColumns()
    {
        IXQEQueryNode node = getChild(0);
        // A child with 3 columns gives 4 here, matching the one name appended in getColumnNames.
        return ((ISQLQueryNode)node).getNumberColumns()+1; 
    }


    public String getOrderColumnName()
    {
        // The field is private and assigned only here, so the order column name is always
        // "RowOrderColumn".
        if (mOrderColumnName == null)
            mOrderColumnName = "RowOrderColumn";
        return mOrderColumnName;
    }
    
    public void addRemovedColumn(int index)
    {
        // The list is created on the first add, so getRemovedColumns returns null until
        // addRemovedColumn has been called.
        if ( removeColomns == null ){
        	removeColomns = new ArrayList<Integer>();
        }
        removeColomns.add(new Integer(index));
    }
    
    public List<Integer> getRemovedColumns()
    {
        return removeColomns;
    }
}
