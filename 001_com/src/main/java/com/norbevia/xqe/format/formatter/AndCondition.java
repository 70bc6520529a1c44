package com.norbevia.xqe.format.formatter;

import java.util.List;

/**
 * This class takes a list of conditions and is met if all the conditions are
 * met.
 * 
 */
public class AndCondition implements ILogicalCondition
{
  private List<ICondition> innerConditions;


  /**
   * @param conditionList
   */
  AndCondition(List<ICondition> conditionList)
  {
    this.innerConditions = conditionList;
  }


  /**
   * {@inheritDoc}
   */
  public boolean isMet()
  {
    // An empty list is always met; evaluation stops at the first unmet condition.
    for (ICondition c : this.innerConditions)
    {
      if (!c.isMet())
      {
        return false; // If one of the conditions is not met, then the
                      // condition is not met
      }
    }
    
    return true;
  }


  /**
   * Returns the list of inner conditions to be tested. This is a required
   * method for the ILogicalCondition interface.
   * 
   * @return the list of inner conditions to be tested
   */
  public List<ICondition> getInnerConditions()
  {
    return this.innerConditions;
  }
}
