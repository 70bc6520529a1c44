package com.norbevia.xqe.ast.rqp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.util.SQLCursorCollectionFormatter;
import com.norbevia.xqe.trace.XQETrace;

import java.util.HashSet;
import java.util.Set;

public class RQPSql extends RQPNode
{
	
    // ----------------------------------------------------------------------
    // ------------- RQPSql data fields/properties -------------------------
   
   
	public final static String PROP_BOOLEAN_DUMPED		       	= "dumped";
	/**
	 * Property keys shared by callers that set and read this node's state.
	 */
	public final static String PROP_BOOLEAN_HARVESTED			= "harvested";
	
	public final static String PROP_BOOLEAN_IS_QUERY_REUSABLE = "isQueryReusable";
	
	/**
	 * RQPText and associated attribute names for use
	 * in text strings output by dump
	 */
	private static final String ELEMENT_SQLTEXT				    = "RQPSqlText";
	

	/*
	 * The maximum table name length set in this node.
	 */
	private static final String PROP_INT_MAX_TABLE_NAME_LENGTH  = "maxTableNameLength";
	
	
	private String sqlText;

	/**
	 * Reasons are kept as a set, so adding the same reason twice records it once.
	 */
	private Set<String> queryReuseOFFReasons = new HashSet<String>();
	private SQLCursorCollectionFormatter plannedSQLCursors;

	RQPSql() 
	{
		plannedSQLCursors = new SQLCursorCollectionFormatter();
	}

	@Override
	public int getType()
	{
		return RQPNodeTypeEnum.RQPSQL;
	}
	
	public String getSqlText()
	{
		return sqlText;
	}
	
	public void setSqlText(String theSqlText)
	{
		this.sqlText = theSqlText;
	}
	
	/**
	 * Get the maximum table name length property from our node.
	 * 
	 * @return maxTableNameLength
	 */
	public int getMaxTableNameLength()
	{
	    // Throws if the length was never set, because the unboxed property is null.
	    return ((Integer)getPropertyValue(PROP_INT_MAX_TABLE_NAME_LENGTH)).intValue();
	}
	

     /**
     * Set the maximum characters this database supports for a table name. 
     */
    public void setMaxTableNameLength(int maxTableNameLength)
    {
        setPropertyValue(PROP_INT_MAX_TABLE_NAME_LENGTH, Integer.valueOf(maxTableNameLength));
    }
	

	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
	{
		// Null or empty SQL text writes no element to the trace.
		if ((sqlText == null) || sqlText.equals(""))
			return;
		trace.beginElement(ELEMENT_SQLTEXT, -1);
			 trace.data(this.sqlText);
		trace.endElement(); //RQPSqlText
	}
	
	/**
	 * Set whether the query is reusable
	 * 
	 * @param isReusable
	 */
	public void setQueryReusable(Boolean isReusable){
		// A nullable Boolean; the getter returns it as a plain Object, so callers must cast it.
		setPropertyValue(PROP_BOOLEAN_IS_QUERY_REUSABLE, isReusable);
	}
	
	/**
	 * Returns whether the query is reusable or not
	 * 
	 * @return Object
	 */	
	
	public Object isQueryReusable()
	{
		return getPropertyValue(PROP_BOOLEAN_IS_QUERY_REUSABLE);
	}
	
	public SQLCursorCollectionFormatter getPlannedSQLCursors()
	{
		return plannedSQLCursors;
	}
	
	/*
	 * This function returns a reference to the corresponding RQPQuery node,
	 * i.e. the tree which was responsible to generate the SQL.
	 * The tree is traversed downwards past wrapping nodes until the RQPQuery is reached.
	 */
	public IXQEQueryNode getMainRQPQuery()
	{
		// Expects at least one child. One wrapping level may be skipped before looking for the
		// query; any other shape returns null.
		IXQEQueryNode queryChild = getChild(0);
		if(queryChild.getType() == SQLNodeTypeEnum.SQLSORT)
		{
			queryChild = queryChild.getChild(0);
		}
		if(queryChild.getType() == SQLNodeTypeEnum.SQLWITH)
		{
			return queryChild.getFirstChildByType(RQPNodeTypeEnum.RQPQUERY);
		}
		else if(queryChild.getType() == RQPNodeTypeEnum.RQPQUERY)
		{
			return queryChild;
		}
		return null;
	}
	
	public void addQueryReuseOFFReason(String reason)
	{
		queryReuseOFFReasons.add(reason);
	}
	
	public Set<String> getQueryReuseOFFReason()
	{
		// Returns the live set, so changes made by callers show up in this node.
		return queryReuseOFFReasons;
	}

}
