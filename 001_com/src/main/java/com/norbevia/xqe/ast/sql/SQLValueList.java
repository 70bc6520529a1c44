package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.IValueExpression;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.IDataType;

import java.util.List;

/**
 * AST node for a list of value expressions (column fids, literal expressions or
 * aggregate functions). The names properly associated with an element of the
 * list do not appear as children of this node.
 */
public class SQLValueList extends SQLExpression
{
    //**  Constants *//

    /**
     * Indicates that this value list contains at least one sort column.
     */
    public static final String PROP_BOOL_HASSORTEDCOLUMN = "hasSortedColumn";

    /** Ordered List&lt;SQLAlias&gt; of the alias nodes for the sub queries.
     *  There's one entry in the List for each child subquery in sequence.
     *  Not all entries are necessarily non-null.
     */
    public static final String PROP_ALIAS_LIST = "aliases";

    //**  Factory methods *//

    /**
     * Factory method called by the parser
     */
    public static Node jjtCreate(SQLParser p, int id)
    {
        return create(p, id, SQLNodeTypeEnum.SQLVALUELIST);
    }
    
    /* ** SQLQueryNode interface implementation *** */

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
        return SQLNodeTypeEnum.SQLVALUELIST;
    }

    /**
     * Sets the list of aliases for the sub queries.
     * 
     * @param nameList a list of alias nodes for corresponding child subqueries
     */
    public void setAliasList( List<SQLAlias> nameList )
    {
        setPropertyValue( PROP_ALIAS_LIST, nameList );
    }

    
    public List<SQLAlias> getAliasList()
    {
        return (List<SQLAlias>)getPropertyValue( PROP_ALIAS_LIST );
    }

    /**
     * Returns the alias for the sub query at column ordinal position "columnNo"
     * or null if no such alias exists.
     * 
     * @param columnNo column number for which the alias is desired
     * @return the alias for the subquery that corresponds to this column
     */
    public String getAlias(int columnNo)
    {
        List<SQLAlias> aliasList = getAliasList();

        // Negative column numbers are not guarded and would make List.get throw. A short or absent
        // alias list yields null.
        if ( aliasList != null  && columnNo < aliasList.size() )
        {
            SQLAlias alias = aliasList.get( columnNo );

            if ( alias != null )
            {
                return alias.getName();
            }
            else
            {
                return null;
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns the name for the sub query at column ordinal position "columnNo"
     * or null if no such name exists.  This name is either the alias or,
     * for SQLAlias and SQLFid child nodes, their name property.
     * 
     * @param columnNo column number for which the name is desired
     * @return the name for the subquery that corresponds to this column
     */
    public String getName(int columnNo)
    {
        String alias = getAlias( columnNo );

        if (alias != null)
        {
            return alias;
        }
        else
        {
            // The child is fetched only when there is no alias. Children other than SQLAlias
            // (301028) and SQLFid (301032) have no name and give null.
            IXQEQueryNode eNode = getChild(columnNo);

            if ( eNode.getType() == SQLNodeTypeEnum.SQLALIAS )
            {
                return ((SQLAlias)eNode).getName();
            }
            else if( eNode.getType() == SQLNodeTypeEnum.SQLFID )
            {
                return ((SQLFid)eNode).getName();
            }
        }
        return null;
    }

    /**
     * Returns the index of the first child that is the same expression as
     * the given object, or -1 if there is none.
     */
    public int indexOf(Object o)
    {
        // List elements could be of several types (see grammar)
        if (!(o instanceof IXQEQueryNode))
            return -1;
        
        IXQEQueryNode node = (IXQEQueryNode)o;
        
        // search for first isSameExpression
        int i;
        for (i=0; i<getNumberChildren(); ++i) 
        {
            // Matching uses isSameExpression with false, not equals, and stops at the first match.
            if (node.isSameExpression(getChild(i), false))
            {
                return i;
            }
        }
        
        return -1;
    }

    /**
     * Returns an array consisting of the data types of the columns in the
     * list.
     *
     */
    public IDataType[] getParameterTypes()
    {
        int nParameters = getNumberChildren();
        IDataType pTypes[] = new IDataType[nParameters];
        
        for (int i = 0; i < nParameters; i++)
        {
            // Every child must be an IValueExpression, or the cast throws ClassCastException.
            pTypes[i] = ((IValueExpression)this.getChild(i)).getDataType();
        }
        return pTypes;
    }
    
    /**
     * Returns the table name for the fid at column ordinal position "columnNo"
     * or null if no such table name exists.
     * 
     * @param columnNo column number for which the table name is desired
     * @return the table name for the subquery that corresponds to this column
     */
    public String getQualifier(int columnNo)
    {
        String alias = getAlias( columnNo );

        // An aliased column has no table qualifier. Only a SQLFid child without an alias reports
        // its table name.
        if (alias != null)
        {
            return null;
        }
        else
        {
            IXQEQueryNode eNode = getChild(columnNo);

            if ( eNode.getType() == SQLNodeTypeEnum.SQLALIAS )
            {
                return null;
            }
            else if( eNode.getType() == SQLNodeTypeEnum.SQLFID )
            {
                return ((SQLFid)eNode).getTableName();
            }
        }
        return null;
    }

    /**
     * @return Whether there are any aggregate descendants
     * @see com.norbevia.xqe.ast.IXQEQueryNode#hasAggregates()
     */
    public boolean hasAggregates()
    {
        // Skip any nested sublinks during search
        IXQEQueryNode[] nodes =
                getDescendantsOfType(SQLNodeTypeEnum.SQLAGGREGATE, false,
                    SQLNodeTypeEnum.SQLSUBQUERY);
        return (nodes.length > 0);
    }
    
    @Override
    protected void getProjectableExpressionsExcludingAnchorList(
            IDataSource dataSource,
            List<IXQEQueryNode> exprNodeList,
            List<IXQEQueryNode> anchorList)
    {
        for (int i=0; i<getNumberChildren(); ++i)
        {
            SQLQueryNode child = (SQLQueryNode)getChild(i);
            // Children of type 301004 are skipped entirely, and their projectable expressions are
            // not collected.
            if (child.getType() != SQLNodeTypeEnum.SQLQUERYBLOCK)
            {
                child.getProjectableExpressionsExcludingAnchorList(
                    dataSource, exprNodeList, anchorList);
            }
        }
    }
}
