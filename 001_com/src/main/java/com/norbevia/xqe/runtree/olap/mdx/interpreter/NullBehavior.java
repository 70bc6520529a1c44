/*
 * Names the ways null values can be treated, each constant paired with a keyword string, and maps
 * those keywords back to constants. Two resolvers read provider capability settings: one looks up
 * a named setting for the current data source and falls back to a given default, the other
 * combines a null-handling setting with a position setting into an ordering behaviour.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.bibushandler.datasource.ProviderCapabilites;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;

public enum NullBehavior
{
    /**
     * Null values are treated as zero.
     */
    ZERO ("zero"), //$NON-NLS-1$
    /**
     * The position-bearing zero variants are only produced by getDataSourceNullOrderBehavior, when
     * nulls are not kept and a position setting is present.
     */
    ZERO_FIRST("zero_first"),  //$NON-NLS-1$
    ZERO_LAST("zero_last"),    //$NON-NLS-1$
    ZERO_STABLE_ELSE_FIRST("zero_stable_else_first"), //$NON-NLS-1$
    ZERO_STABLE_ELSE_LAST("zero_stable_else_last"),  //$NON-NLS-1$

    /**
     * Null values are kept, as in SQL.
     */
    NULL_FIRST("null_first"),   //$NON-NLS-1$
    NULL_LAST("null_last"),     //$NON-NLS-1$
    SQL ("null"), //$NON-NLS-1$ 
    FALSE ("false") //$NON-NLS-1$

    ;
   
    
    private String keywordValue;
    
    NullBehavior(String value)
    {
        this.keywordValue = value;
    }
    
    public String getKeywordValue()
    {
        return this.keywordValue;
    }
    
    /**
     * Matching is exact and case-sensitive; a null or unknown keyword returns null, so callers
     * must supply their own fallback.
     */
    public static NullBehavior convertStringToNullBehavior(String keyword)
    {
        for(NullBehavior nb : NullBehavior.values())
        {
            if(nb.getKeywordValue().equals(keyword))
                return nb;
        }
        return null;
    }
    
    
    public static NullBehavior getDataSourceNullBehavior(InterpreterContext interpreterContext, String keyword, NullBehavior defaultBehavior)
    {
        IDataSource dataSource = interpreterContext.getXDataContext().getEnvironment().getDataSource();
        // If the context has no data source, strNullHandling stays null, the lookup below returns
        // null and defaultBehavior is returned.
        String key = null;
        String strNullHandling = null;
        if(dataSource != null)
        {
            // ROLAP is tested first, so a source that is both ROLAP and relational uses the shared
            // "RO" capabilities; any other source uses its own.
            if(dataSource.isROLAP())
            {
                key = "RO"; //$NON-NLS-1$
            }
            else if(dataSource.isRelational())
            {
                key = "DMR"; //$NON-NLS-1$
            }
            IDataSourceCapabilities providerCapabilities = null;
            if (key != null)
            {
                providerCapabilities = ProviderCapabilites.
                    getInstance().getOrAddProviderCapabilities(key);
            }
            else
            {
                providerCapabilities = dataSource.getCapabilities() ;
            }
            // A missing setting yields the default's keyword; a value that matches no keyword also
            // ends in defaultBehavior.
            strNullHandling = providerCapabilities.getStringValue(keyword
                  , defaultBehavior.getKeywordValue());
        }

        NullBehavior behavior = convertStringToNullBehavior(strNullHandling);

        if( behavior != null)
        {
            return behavior;
        }
        else
            return defaultBehavior;
    }
    
    public static NullBehavior getDataSourceNullOrderBehavior(IDataSourceCapabilities capabilities, NullBehavior defaultBehavior)
    {
        String strNullHandling = Boolean.FALSE.toString();
        String strNullPosition = "FIRST";

        // The fallback here is the constant name "ZERO", not its keyword "zero", but the
        // case-insensitive comparisons below still treat it as zero handling.
        strNullHandling = capabilities.getStringValue("null.order.function", ZERO.toString());
        strNullPosition = capabilities.getStringValue("null.position.order.function", "FIRST");

        // With handling "null" in any case, both stable and plain positions collapse to NULL_FIRST
        // or NULL_LAST. Otherwise, STABLE_ELSE positions give the zero stable variants only for
        // zero handling, while FIRST or LAST give ZERO_FIRST or ZERO_LAST for any handling value;
        // for example "false" with "last" returns ZERO_LAST.
        if(strNullHandling.equalsIgnoreCase(NullBehavior.SQL.getKeywordValue()))
        {
            if(strNullPosition.equalsIgnoreCase("STABLE_ELSE_FIRST")) //$NON-NLS-1$
                return NULL_FIRST;
            else if(strNullPosition.equalsIgnoreCase("STABLE_ELSE_LAST")) //$NON-NLS-1$
                return NULL_LAST;
            else if(strNullPosition.equalsIgnoreCase("FIRST")) //$NON-NLS-1$
                return NULL_FIRST;
            else if(strNullPosition.equalsIgnoreCase("LAST")) //$NON-NLS-1$
                return NULL_LAST;
            else 
                return defaultBehavior;
        }
        else if(strNullHandling.equalsIgnoreCase(NullBehavior.ZERO.getKeywordValue()) && strNullPosition.equalsIgnoreCase("STABLE_ELSE_FIRST")) //$NON-NLS-1$ //$NON-NLS-2$
            return ZERO_STABLE_ELSE_FIRST;
        else if(strNullHandling.equalsIgnoreCase(NullBehavior.ZERO.getKeywordValue()) && strNullPosition.equalsIgnoreCase("STABLE_ELSE_LAST")) //$NON-NLS-1$ //$NON-NLS-2$
            return ZERO_STABLE_ELSE_LAST;
        else if(strNullPosition.equalsIgnoreCase("LAST")) //$NON-NLS-1$
            return ZERO_LAST;
        else if(strNullPosition.equalsIgnoreCase("FIRST")) //$NON-NLS-1$
            return ZERO_FIRST;
        else
            return defaultBehavior;
        
    }
}
