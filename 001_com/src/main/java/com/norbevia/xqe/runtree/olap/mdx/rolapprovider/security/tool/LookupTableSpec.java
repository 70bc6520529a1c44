package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.tool;

/**
 * Holds the projected query items and the filter expression of a lookup-table security rule.
 */
public class LookupTableSpec {
    /**
     * Default constructor.
     * 
     * @param queryItemList Array of query item objects.
     * 
     * @param filterExpression The expression used as the condition of the action filter.  It should be written such that each lookup table record evaluates to true (i.e. provides access) or false (no access) for each user object being defined in the Norbevia namespace (grant/deny).
     */
    public LookupTableSpec(LookupTableQueryItem [] queryItemList, String filterExpression) {
        // The array reference is kept and returned as is, not copied. Changes made by the caller
        // after construction are visible through getQueryItems.
        queryItems = queryItemList;
        filter = filterExpression;
    }

    /**
       Get the array of query items for the lookup table.
       @return the array of query items for the lookup table.
    */
    public LookupTableQueryItem [] getQueryItems() {
        return queryItems;
    }
    
    /**
       Get the filter expression.
       @return the filter expression.
    */
    public String getFilterExpression() {
        return filter;
    }   

    private final LookupTableQueryItem [] queryItems;
    private final String filter;
}
