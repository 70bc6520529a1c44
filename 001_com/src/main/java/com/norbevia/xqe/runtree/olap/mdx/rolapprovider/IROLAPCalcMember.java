package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.util.ILocalizedString;

/**
 * This is a interface for ROLAPCalculatedMember object. 
 *
 */
public interface IROLAPCalcMember
{
    /**
     * Returns the calcMember's ROLAP expression
     * 
     * @return the calcMember's ROLAP expression 
     */
    String getROLAPExpression();

    /**
     * Get the aggregation type (if any) that this calculated member performs.
     */
    int getROLAPAggrType();

    /**
     * @return the collection of captions of all locales.
     */
    ILocalizedString getLocalizedCaption();

    /**
     * @return the collection of names of all locales.
     */
    ILocalizedString getLocalizedName();

    /**
     * @return the collection of descriptions of all locales.
     */
    ILocalizedString getLocalizedDescription();
    
    /**
     * Returns the calcMember's solve order.
     *
     * @return solve order. 
     */
    int getSolveOrder();
    
}
