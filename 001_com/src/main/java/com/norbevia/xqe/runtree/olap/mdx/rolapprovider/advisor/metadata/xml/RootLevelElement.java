package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.metadata.xml;

/**
 * This class implements the {@link LevelElement} interface and
 * represents a root level.
 * 
 */
public class RootLevelElement implements LevelElement
{
    // the hierarchy reference metadata
    private HierarchyRefElement hierarchyRefElement;
    
    /* (non-Javadoc)
     * 
     * @see com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.metadata.xml.LevelElement#getHierarchyRefElement()
     */
    @Override
    public HierarchyRefElement getHierarchyRefElement ()
    {
        // Null until the parser attaches the level to its hierarchy.
        return hierarchyRefElement;
    }

    /* (non-Javadoc)
     * 
     * @see com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.metadata.xml.LevelElement#setHierarchyRefElement(com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.metadata.xml.HierarchyRefElement)
     */
    @Override
    public void setHierarchyRefElement (HierarchyRefElement theHierarchyRefElement)
    {
        // The link is two-way; the hierarchy keeps this level through setLevelElement.
        hierarchyRefElement = theHierarchyRefElement;
    }

}
