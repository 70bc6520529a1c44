/*
 * Models a native SQL statement as a relation node in the SQL query tree, keeping its SQL text,
 * pass-through flag and described query items in the inherited property map under the string keys
 * declared below. The accessors are thin casting wrappers over getPropertyValue and
 * setPropertyValue. The pass-through flag decides both isSupportedImpl and isSameExpression.
 * hasWithClause runs a set of regular expressions over the stored text to find a WITH keyword that
 * sits outside quoted literals and outside "--" comments.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLNativeSql extends SQLRelation
{
    //The statement is pass through if PROP_BOOL_PASSTHROUGH is True;
    public static final String PROP_STRING_NATIVESQL = "nativesql";
    /**
     * Read back by isPassThrough, where a null value counts as false, so a node is pass-through
     * only after setIsPassThrough(true).
     */
    public static final String PROP_BOOL_PASSTHROUGH = "passthrough";

    // A JDBC raw statement/resultSet/connection if any (may not be present)
    public static final String PROP_JDBC_STATEMENT    = "statement";
    public static final String PROP_JDBC_RESULTSET    = "resultSet";
    public static final String PROP_POOLED_CONNECTION = "pooledConnection";

    // The described query items
    public static final String PROP_OBJECT_DESCRIBED_QUERYITEMS = "describedQueryItems";
    
    /** Creates a native SQL node. */
    public static Node jjtCreate(SQLParser p, int id) {
        // Parser hook that builds the node through the inherited create helper, tagged with
        // SQLNATIVESQL, which is the same id getType returns.
        return create(p, id, SQLNodeTypeEnum.SQLNATIVESQL);
    }
   
    @Override
    public void accept(SQLQueryNodeVisitor theVisitor, IDataSourceCapabilities theCapabilities) 
    {
      theVisitor.visit(this, theCapabilities);
    }
    
    @Override
    public int getType()
    {
        return SQLNodeTypeEnum.SQLNATIVESQL;
    }
    
    public String getSqlString()
    {
        return (String) getPropertyValue(PROP_STRING_NATIVESQL);
    }
    
    public void setSqlString(String theSqlString)
    {
        setPropertyValue(PROP_STRING_NATIVESQL, theSqlString);
    }

    public void setIsPassThrough(boolean isPassThrough)
    {
    	setPropertyValue(PROP_BOOL_PASSTHROUGH, isPassThrough);
    }
    
    public boolean isPassThrough()
    {
    	// A null value counts as false rather than causing an unboxing failure.
    	Boolean passThrough = (Boolean) getPropertyValue(PROP_BOOL_PASSTHROUGH);
    	return (passThrough != null && passThrough.booleanValue());
    }
    
    @Override
    protected boolean isSupportedImpl(IDataSource theDataSource, List<String> theUnsupportedFunctions)
    {
        // A pass-through statement is always reported unsupported and its reason is appended to
        // theUnsupportedFunctions; any other native statement returns true here with no further
        // checks.
        boolean isSupported = !isPassThrough();
        if(!isSupported)
        {
            addUnsupportedReason(theUnsupportedFunctions, "The specified native query is pass-through", this);
        }
    	return isSupported;
    }

	@Override
	public List<String> getColumnNames() 
	{
    	SQLQueryItemList qItems = getQueryItemList();
    	// Names come from getQueryItemList, one per item in list order, and the list is sized up
    	// front to the item count.
    	List<String> columnNames = new ArrayList<String>(qItems.size());
    	for(SQLQueryItem qItem : qItems)
    	{
    		columnNames.add(qItem.getName());
    	}
    	return columnNames;
	}
	
	/**
	 * Check that the passed node is a native SQL node with the same
	 * pass-through setting and the same SQL string.
	 * 
	 * @param node
	 * @return True if both nodes hold the same native SQL
	 */
	@Override
	public boolean isSameExpression(IXQEQueryNode node, boolean isCompareCalcDefiniton) 
	{
		if (this == node)
			return true;
		
		// Only a node of the same type reaches the cast, so any other type returns false instead
		// of failing. equals is called on this node's SQL string, so that string must be set.
		if (node.getType() == this.getType())
		{
		    SQLNativeSql nativeSql = (SQLNativeSql)node;
		    return (this.isPassThrough() == nativeSql.isPassThrough() && 
                   (this.getSqlString().equals(nativeSql.getSqlString())));
		}
	
		return false;
	}
	
    public void setDescQueryItemList(SQLQueryItemList queryItemList)
    {
        this.setPropertyValue(PROP_OBJECT_DESCRIBED_QUERYITEMS, queryItemList);
    }
   
    public SQLQueryItemList getDescQueryItemList()
    {
        return (SQLQueryItemList)getPropertyValue(PROP_OBJECT_DESCRIBED_QUERYITEMS);
    }
    
    public boolean hasWithClause()
    {
        return hasWithClauseInSQL(getSqlString());
    }

    /*
     * find the 'with' clause not in any literal or in the comments beyond the sql, case is ignored
     */
    public static boolean hasWithClauseInSQL(String sql)
    {
        boolean result = false;
        // Candidates are WITH as a whole word in any case. The single-quote pattern spans one
        // literal, including doubled '' escapes. The double-quote pattern runs from the first to
        // the last double quote on a line, because .* is greedy and does not cross line breaks.
        Pattern pattern = Pattern.compile("\\bwith\\b", Pattern.CASE_INSENSITIVE);
        Matcher withMatcher = pattern.matcher(sql);
        Matcher singleQuoteMatcher = Pattern.compile("'[^']*(''[^']*)*'").matcher(sql);
        Matcher doubleQuoteMatcher = Pattern.compile("\".*\"").matcher(sql);

        // This pattern matches from a -- to the last whole-word WITH on the same line. It and
        // commentMatcher keep their position between loop passes, and each find advances them to
        // their next match.
        Matcher withMatcherInComments = Pattern.compile("--.*\\bwith\\b", Pattern.CASE_INSENSITIVE).matcher(sql);
        Matcher commentMatcher = Pattern.compile("--").matcher(sql);
        int iWithStart = -1, iWithEnd = -1, iStartWithInComments = -1, iEndWithInComments = -1, iStartComments = -1, iEndComments = -1;
        // Stops at the first candidate that survives both checks. Example: in select 1 -- with,
        // the candidate at 12..16 lies inside the comment match 9..16, and the -- at 9..11 is in
        // no literal, so result turns false; with no further candidates the method returns false.
        while (!result && withMatcher.find())
        {
            result = true;// assume this is the valid 'with' located outside literal, double quote and comment(beyond sql)
            iWithStart = withMatcher.start();
            iWithEnd = withMatcher.end();
            if (withMatcherInComments.find())
            {
                iStartWithInComments = withMatcherInComments.start();
                iEndWithInComments = withMatcherInComments.end();
                if (iStartWithInComments < iWithStart && iWithEnd <= iEndWithInComments)
                {                    
                    commentMatcher.find();//-- is found
                    iStartComments = commentMatcher.start();
                    iEndComments = commentMatcher.end();
                    // The comment counts as real only when its -- is not inside a single-quoted
                    // literal and the comment span is not inside a double-quoted one.
                    if(!(isInLiteralRange(singleQuoteMatcher, iStartComments, iEndComments) || isInLiteralRange(doubleQuoteMatcher, iStartWithInComments, iEndWithInComments)))
                    {
                         //the 'with' is inside a real comment, not inside a literal
                         result = false;
                    }
                }
            }
            if(result)
            {
                // Example: in select 'with' from t the candidate at 8..12 lies inside the literal
                // at 7..13, so it is rejected. An input with no WITH at all, including an empty
                // string, returns false.
                if(isInLiteralRange(singleQuoteMatcher, iWithStart, iWithEnd) || isInLiteralRange(doubleQuoteMatcher, iWithStart, iWithEnd))
                {
                    result = false;
                }             
            }
        }
        return result;
    }

    private static boolean isInLiteralRange(Matcher matcher, int iStart, int iEnd)
    {
        // reset rewinds the shared matcher so each call scans the whole string. A range counts
        // only when strictly enclosed, with the match starting before iStart and ending after
        // iEnd.
        matcher.reset();
        while (matcher.find())
        {
            if (matcher.start() < iStart && matcher.end() > iEnd)
            {
                return true;
            }
        }
        return false;
    }
}
