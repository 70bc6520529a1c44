package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.metadata.xml;

/**
 * This class extends the {@link NamedElement} class, implements the
 * {@link LevelElement} interface, and represents information about a level reference.
 * 
 */
public class LevelRefElement extends NamedElement implements LevelElement
{
    // the hierarchy reference metadata
    private HierarchyRefElement hierarchyRefElement;
    
    /**
     * Returns the hierarchy reference metadata.
     * 
     * @return the hierarchy reference metadata
     */
    @Override
    public HierarchyRefElement getHierarchyRefElement ()
    {
        // Null until the parser attaches the level to its hierarchy.
        return hierarchyRefElement;
    }
    
    /**
     * Sets the hierarchy reference metadata.
     * 
     * @param theHierarchyRefElement the hierarchy reference metadata
     */
    @Override
    public void setHierarchyRefElement (HierarchyRefElement theHierarchyRefElement)
    {
        // The link is two-way; the hierarchy keeps this level in setLevelElement.
        hierarchyRefElement = theHierarchyRefElement;
    }

}
