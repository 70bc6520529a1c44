/*
 * Base for hierarchy nodes that report their own type and category and are bound to a metadata
 * hierarchy by subclasses.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.metadata.IHierarchy;

public abstract class AbstractMDXHierarchy extends AbstractMDXNode {

  @Override
  public int getType() {
    return OLAPNodeTypeEnum.ABSTRACT_MDX_HIERARCHY;
  }

  @Override
  public boolean isOfCategory(int category) {
    // An exact match answers at once; any other category falls through to the parent's checks.
    if (category == OLAPNodeTypeEnum.ABSTRACT_MDX_HIERARCHY) {
      return true;
    }
    else {
      return super.isOfCategory(category);
    }
  }

  public abstract IHierarchy getHierarchy();

  /**
   * Bind this node to the given hierarchy.
   */

  public abstract void bind(IHierarchy metadataHierarchy);
}
