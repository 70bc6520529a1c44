package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.metadata.xml;

/**
 * This interface represents information about a level.
 * 
 */
public interface LevelElement
{
    
    /**
     * Returns the hierarchy reference metadata.
     * 
     * @return the hierarchy reference metadata
     */
    public HierarchyRefElement getHierarchyRefElement ();
    
    /**
     * Sets the hierarchy reference metadata.
     * 
     * @param theHierarchyRefElement the hierarchy reference metadata
     */
    public void setHierarchyRefElement (HierarchyRefElement theHierarchyRefElement);

}
