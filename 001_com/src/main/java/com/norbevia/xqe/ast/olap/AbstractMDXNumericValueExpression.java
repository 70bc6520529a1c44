package com.norbevia.xqe.ast.olap;

/**
 * Abstract class for all MDX numeric value expressions.
 */
public abstract class AbstractMDXNumericValueExpression extends AbstractMDXValueExpression
{

  /**
   * @return                            Returns the number type
   */  
  public int getType()
  {
    return OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION;
  }
  
  
  public boolean isOfCategory(int type)
  {
    if (type == OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION)
    {
      return true;
    }
    
    return super.isOfCategory(type);
  }


  /**
   * Indicates whether or not the value expression could resolve to zero.
   * 
   * @return                            True by default. False if the value expression can never resolve to zero.
   *                                    For example: SummaryFunction(sum and total may resolve to zero).
   */
  public boolean couldResolveToZero()
  {
    // Defaults to true so callers assume zero is possible unless a subclass proves otherwise.
    return true;
  }
  
  
  /**
   * Return true if this query node is numeric.
   *
   * @return                 True if this query node is numeric.
   */

  public boolean isNumeric()
  {
    return true;
  }
  
}
