/*
 * Models a projection (SELECT list) node whose child 0 is the input it reads from and whose child
 * 1 is the value list of output columns. Column names, column count and SQL formatting all come
 * from that child 1 list, while the filter comes from child 0. Two boolean flags, collapsible
 * (default true) and member ordered (default false), live in the node's property map. When a data
 * source reports it cannot take duplicate columns, the support check rejects the node if it finds
 * a duplicate: alias names are compared first, and if they clash, the referenced source columns
 * decide.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.ISQLQueryNode;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.QueryFormatter;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.transformation.relational.binding.SQLBinderUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The select statement
 * 
 */
public class SQLProject  extends SQLQueryNode 
{
	/**
	 * The constructor called by the jjtree generated code.
	 */
	public static Node jjtCreate(SQLParser p, int jjtid )
	{
		// Factory called by the parser; it delegates to the shared creator with this node's type
		// code.
		return SQLQueryNode.create(p, jjtid, SQLNodeTypeEnum.SQLPROJECT);
	}
	
	// Top-level accept method.
	@Override
	public void accept (SQLQueryNodeVisitor v, IDataSourceCapabilities dsc)
	{ 
		v.visit(this, dsc);
	}
	@Override
	public int getType()
	{
		return SQLNodeTypeEnum.SQLPROJECT;
	}
	
	public SQLValueList getOutputList()
	{
		// Child 1 is taken to be the output value list; the cast fails if another node type sits
		// there.
		return (SQLValueList)getChild(1);
	}

	public IXQEQueryNode getFilterNode()
	{
		// The filter is read from the input child, not from the projection itself.
		return ((SQLQueryNode) getChild(0)).getFilterNode();
	}
	
	/**
	 * Returns the column names from the outputList node
	 * 
	 */
	public List<String> getColumnNames()
	{
	   SQLValueList vList = getOutputList();
	   int nColumns = vList.getNumberChildren();
	   List<String> columnNames = new ArrayList<String>(nColumns);
	   
	   // Names are taken in child order, so index i of the result matches output column i.
	   for(int i = 0; i< nColumns; i++)
	   {
		   columnNames.add(vList.getName(i));
	   }
	   return columnNames;
	}
	
	public SQLWindowList getWindowList()
	{
		// Found by node type rather than by a fixed child index.
		return  (SQLWindowList)this.getFirstChildByType(SQLNodeTypeEnum.SQLWINDOWLIST);
	}
	
	@Override
	public void getNorbeviaSQL(IDataSourceCapabilities caps, QueryFormatter qf)
	{ 
		// Only the output list is formatted here; child 0 is not visited.
		SQLQueryNode vl = 	(SQLQueryNode)getChild(1);
			vl.accept(qf, caps);
	}
	
	/**
	 * Returns the precise column/projection count
	 */
	public int getNumberColumns()
	{
		return getOutputList().getNumberChildren();
	}
	
	/**
	 * Capability key read in isSupportedImpl; when it is false, duplicate output columns are
	 * rejected.
	 */
	public static final String SUPPORTS_DUPLICATECOLUMNS_IN_SELECT = "supports.duplicateColumnsInSelectList";
	
	/**
	 * collapsible defaults to true
	 */
	public static final String PROP_BOOLEAN_COLLAPSIBLE = "collapsible";
	
	public boolean isCollapsible()
	{
		// An absent property means it was never set, so the flag defaults to true.
		Boolean property =(Boolean) getPropertyValue(PROP_BOOLEAN_COLLAPSIBLE);
		return property == null ? true : property.booleanValue();
	}
	   
    public void setCollapsible(boolean collapsible)
	{
		setPropertyValue(PROP_BOOLEAN_COLLAPSIBLE, Boolean.valueOf(collapsible));
	}
	
	/**
	 * Property used to indicate if the input to the project node
	 * is ordered.
	 */
	public static final String PROP_BOOLEAN_MEMBERORDER ="memberOrder";
	
	public void setMemberOrdered(boolean bValue)
	{
		setPropertyValue(PROP_BOOLEAN_MEMBERORDER, Boolean.valueOf(bValue));
	}
	
	public boolean getMemberOrdered()
	{
		Boolean property =(Boolean) getPropertyValue(PROP_BOOLEAN_MEMBERORDER);
		// Unlike collapsible, an unset member-order flag defaults to false.
		return property == null ? false : property.booleanValue();
	}
	
	// make sure column names are unique
	@Override
	protected boolean isSupportedImpl(IDataSource ds, List<String> ul)
	{
	    // The base checks run first, and the duplicate check runs only if they pass.
	    boolean result = super.isSupportedImpl(ds, ul);
	    if ( result ) 
	    {
	        if ( ds.getCapabilities().getBooleanValue(SUPPORTS_DUPLICATECOLUMNS_IN_SELECT) == false )
	        {
	            SQLValueList vList = (SQLValueList) this.getChild(1);
	            
	            List<SQLAlias> aliasList = vList.getAliasList();
                // With aliases, a name clash is not final: SELECT a AS x, b AS x clashes on x, but
                // a and b are different columns, so checkUniqueProjection returns true and the
                // node stays supported.
                if ( aliasList != null )
                {
                    boolean isCaseSensitive = SQLBinderUtil.determineCaseSensitivity(ds.getCapabilities());
                    result = checkUniqueAlias(aliasList, isCaseSensitive);
                    if ( result == false )
                    {
                        // check if the duplicate is really a duplicate
                        result = checkUniqueProjection(vList);
                    }
                }
                else
                {
                    result = checkUniqueProjection(vList);
                }
                
                if ( result == false )
                {
                    // The same reason is recorded whichever path found the duplicate.
                    addUnsupportedReason(ul, "Duplicate columns in SELECT statement are not supported.", this );
                }
	        }
	    }
	
	    return result;
	}
	
	private boolean checkUniqueProjection( SQLValueList vList )
    {
        // Only field-reference children are compared pairwise; other expressions in the list are
        // never treated as duplicates.
        IXQEQueryNode[] children = vList.getChildrenOfType(SQLNodeTypeEnum.SQLFID);
        for ( int i = 0; i < children.length; i++)
	    {
	        SQLFid fid1 = (SQLFid)children[i];
	        // check column number
	        for ( int j = i +1; j < children.length; j ++)
	        {
	            SQLFid fid2 = (SQLFid)children[j];
	            // duplicate column.
	            if ( (fid1.getSourceNo() == fid2.getSourceNo())
	                && (fid1.getVirtualColumnNo() == fid2.getVirtualColumnNo()) )
	            {
	                return false;
	                
	            }
	        }
	    }
	
	    return true;
    }

    private boolean checkUniqueAlias( List<SQLAlias> aliasList, boolean isCaseSensitive )
    {
    
        Set<String> aliasNames = new HashSet<String>();
	    for ( SQLAlias alias : aliasList )
	    {
	        // A null alias counts as a clash, so the caller falls back to the column comparison.
	        if ( alias == null )
	        {
	            return false;
	        }
	        
	        String aliasName = alias.getName();
	        if ( isCaseSensitive == false )
	        {
	            // Names are folded to upper case when matching ignores case, so Sales and SALES
	            // collide.
	            aliasName = aliasName.toUpperCase();
	        }
	        if ( aliasNames.contains(aliasName) )
	        {
	            return false;
	        }
	        aliasNames.add(aliasName);
	    }
	    return true;
    }


	@Override
	public boolean isOfCategory(int category)
	{
		// A projection also answers true for the data-flow category.
		if ( category ==  SQLNodeTypeEnum.SQLPROJECT
		     || category == SQLNodeTypeEnum.SQLDATAFLOW
	    	)
		{
			return true;
		}
		
		return super.isOfCategory(category);
	}

	@Override
	public boolean isVectorizable(List<String> ul)
	{
		boolean vectorizable = true;
		int index = 0;
		// The loop stops at the first child that cannot be vectorized; each child's own check may
		// add reasons to ul.
		while (index < getNumberChildren() && vectorizable)
		{
			vectorizable = ((ISQLQueryNode)getChild(index)).isVectorizable(ul);
			index++;
		}
		
		return vectorizable;
	}
}
