package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.metadata.ILevel;

/**
 * This class is the base type for the Level node type in the AST
 * representation of the MDX query.
 * 
 */

public abstract class AbstractMDXLevel extends AbstractMDXNode {
  /**
   * 
   * @return The metadata entity that backs this node
   */
  public abstract ILevel getLevel();

  /**
   * Returns the node type constant for this node type
   * 
   * @return the level node type.
   */
  public int getType() {
    // Type code 1023 is also the category checked in isOfCategory.
    return OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL;
  }

  @Override
  public boolean isOfCategory(int category) {
    // Falls back to the supertype so a level is also an AbstractMDXNode category.
    if (category == OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL) {
      return true;
    }
    else {
      return super.isOfCategory(category);
    }
  }
}
