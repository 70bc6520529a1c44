package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;

/**
 * superclass for slicer TNodes.
 * A slicer has at least one child; its first child must be a set or a tuple.
 */
public class TNodeAbstractSlicer extends TNodeAbstractMDXNode {
  @Override
  public int getType() { return OLAPNodeTypeEnum.TNODE_ABSTRACT_SLICER; }

  @Override
  public boolean isOfCategory(int category) {
    if (category == OLAPNodeTypeEnum.TNODE_ABSTRACT_SLICER) { return true; }
    return super.isOfCategory(category);
  }

  @Override
  public int getMinimumNumberChildren() { return 1; }

  /**
   * Only the first child is constrained; the two categories stand for set and tuple, and later
   * children accept any category via an empty list.
   */
  @Override
  public int[] getRequiredCategoriesForChildAtIndex(int index) {
    final int[] categories;
    if (index == 0) {
      categories = new int[]{OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER,
                             OLAPNodeTypeEnum.ABSTRACT_MDX_SET};
    } else {
      categories = new int[0];
    }
    return categories;
  }

  /**
   * set the string associated with a slicer
   * as OriginalExpression; a null expression removes it.
   * @param expression, string
   */
  public void setOriginalExpression(String expression) {
    if (expression != null) {
      setPropertyValue("originalExpression", expression);
    } else {
      removeProperty("originalExpression");
    }
  }
  
  /**
   * get the string associated with a slicer.
   * @return String, if property was not found, returns null. 
   */
  public String getOriginalExpression() {
    return (String) getPropertyValue("originalExpression");
  }

  /**
   * Call Hierarchy inforamtion on this slicer. If the slicer does not 
   * project a single Hierarchy, throw an internal error. 
   * @return IHierarchy
   */
  public IHierarchy getHierarchy() {
    // The slicer must project exactly one hierarchy; zero or several raise an internal error
    // before index 0 is read.
    MDXHierInfo hierInfo = getHierarchyInfo();
    if (hierInfo.getNumProjectedHierarchies() != 1) {
      throwInternalError("Slicer does not project a single hierarchy.");
    }
    return hierInfo.getProjectedHierarchy(0);
  }
}
