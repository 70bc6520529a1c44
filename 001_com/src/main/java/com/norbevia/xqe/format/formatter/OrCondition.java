/*
 * Holds a list of conditions and is met when at least one of them is met, checking them in list
 * order.
 */
package com.norbevia.xqe.format.formatter;

import java.util.List;

public class OrCondition implements ILogicalCondition
{

    private List<ICondition> innerConditions;
    
    /* package */ OrCondition(List<ICondition> conditionList)
    {
    	innerConditions = conditionList;
    }
    
    /* (non-Javadoc)
     * @see com.norbevia.xqe.format.formatter.ICondition#isMet()
     */
    @Override
    public boolean isMet()
    {
		// Stops at the first condition that is met, so later ones are not evaluated; an empty list
		// yields false.
		for (ICondition c : innerConditions)
		{
			if (c.isMet())
			{
				return true;
			}
		}
		
		return false; 
	}

    /**
     * 
     * @return list of ICondition instances this instance evaluates
     */
    public List<ICondition> getInnerConditions()
    {
    	return innerConditions;
    }
    
}
