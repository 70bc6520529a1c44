package com.norbevia.xqe.runtree.olap.mdx.interpreter;

/**
 * Holds the subject of a search condition and a filter set.
 * The filter set is taken from the parent when none is set here.
 */
public class SearchConditionEvaluator
{
  /**
   * Kept but never read by this class.
   */
  private InterpreterContext interpreterContext;
  
  @Override
  public String toString()
  {
    return getClass().getName() + " " + subject;
  }
  
  /**
   * A reference to the immediate parent condition, if any
   */
  private SearchConditionEvaluator parent;
  
  /**
   * Subject of the visit, a object not in the meta-model. Could be null.
   */
  private Object subject;
  
  /**
   * A set used to filter the result set region - this is not used here, this merely get passed back
   * to the parent to be evaluated against tuples and return a retained / removed investigation
   */
  private Set filterSet;
  
  public SearchConditionEvaluator getParent()
  {
    return parent;
  }
  
  public void setFilterSet(Set filterSet)
  {
    this.filterSet = filterSet;
  }
  
  /**
   * Walks up the parent chain until a filter set is found; without one the result is null.
   */
  public Set getFilterSet()
  {
    if (filterSet == null && parent != null)
      return parent.getFilterSet();
    else
      return filterSet;
  }

  public Object getSubject()
  {
    return subject;
  }
  
  public void setParent(SearchConditionEvaluator parent) {
    this.parent = parent;
  }
  
  public SearchConditionEvaluator(Object subject, InterpreterContext interpreterContext)
  {
    this.subject = subject;
    this.interpreterContext = interpreterContext;
  }
}
