package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.metadata.IHierarchy;

/**
 * A class that encapsulates set operators used in MDX.
 */
public abstract class AbstractMDXSetOperator extends AbstractMDXSet
{
  /**
   * @return                            The number type.
   */
  
  public int getType()
  {
    return OLAPNodeTypeEnum.ABSTRACT_MDX_SET_OPERATOR;
  }


  public boolean isOfCategory(int type)
  {
    if (type == OLAPNodeTypeEnum.ABSTRACT_MDX_SET_OPERATOR)
    {
      return true;
    }
    
    return super.isOfCategory(type);
  }
  
  
  

  /**  
   * Returns true if the child set project only explicit members. Some constructs like MemberFunctions will throw exceptions.
   * 
   * @param childID                   The ID of the child set.
   * @param hierarchy                 The filter to the method. 
   *                                  If specified, then only the explicit members on the specified hierarchy will be returned.
   * 
   * @return                          Returns true if child set project only explicit members.
   */

  protected boolean setChildProjectsOnlyExplicitMembers(int childID, IHierarchy hierarchy)
  {
    // Both helpers assume the child at childID is a set.
    throwOnInvalidChildCategories();
    
    return ((AbstractMDXSet)getChild(childID)).projectsOnlyExplicitMembers(hierarchy);
  }



  /**  
   * Returns true if the child set project only calculated members. Some constructs like MemberFunctions will throw exceptions.
   * 
   * @param childID                   The ID of the child set.
   * @param hierarchy                 The filter to the method. 
   *                                  If specified, then only the calculated members on the specified hierarchy will be returned.
   * 
   * @return                          Returns true if child set project only calculated members.
   */

  protected boolean setChildProjectsOnlyCalculatedMembers(int childID, IHierarchy hierarchy)
  {
    throwOnInvalidChildCategories();
    
    return ((AbstractMDXSet)getChild(childID)).projectsOnlyCalculatedMembers(hierarchy);
  }


}
