/*
 * Wraps one condition and reports the opposite of its isMet result.
 */
package com.norbevia.xqe.format.formatter;

public class NotCondition implements ILogicalCondition
{

    private ICondition innerCondition;
    
    /* package */ NotCondition(
    	ICondition condition)
    {
    	innerCondition = condition;
    }
    
    /* (non-Javadoc)
     * @see com.norbevia.xqe.format.formatter.ICondition#isMet()
     */
    @Override
    public boolean isMet()
    {
        // Nothing is cached, so the inner condition is evaluated again on every call.
        return !innerCondition.isMet();
    }

    
}
