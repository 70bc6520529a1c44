package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IQueryItem;

/**
 * Base type for the property nodes of the MDX query.
 * 
 */

public abstract class AbstractMDXProperty extends AbstractMDXNode {
    /**
     * Method getPropertyMetadata. Returns the metadata entity representing this
     * property
     * 
     * @return IQueryItem Metadata entity
     */
    public abstract IQueryItem getPropertyMetadata();

    /**
     * Subclasses supply level information relative to the given context hierarchy.
     */
    @Override
    protected abstract MDXLevelInfo getLevelInfo(IHierarchy contextHier);

    /**
     * Method getNodeType. Return the node type for this node.
     * 
     * @return int
     */
    public int getType() {
        // Type code 1024 is also the category checked in isOfCategory.
        return OLAPNodeTypeEnum.UNUSED;
    }

    @Override
    public boolean isOfCategory(int category) {
        // Falls back to the supertype so a property is also an AbstractMDXNode category.
        if (category == OLAPNodeTypeEnum.UNUSED) {
            return true;
        }
        else {
            return super.isOfCategory(category);
        }
    }

}
