package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.metadata.xml;

/**
 * This class implements the {@link LevelElement} interface and
 * represents an all level.
 * 
 */
public class AllLevelElement implements LevelElement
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
        // Back-link set by the parser; it is null until setHierarchyRefElement is called.
        return hierarchyRefElement;
    }

    /* (non-Javadoc)
     * 
     * @see com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.metadata.xml.LevelElement#setHierarchyRefElement(com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.metadata.xml.HierarchyRefElement)
     */
    @Override
    public void setHierarchyRefElement (HierarchyRefElement theHierarchyRefElement)
    {
        // The parser sets this before attaching the level to the hierarchy, so the link goes both
        // ways.
        hierarchyRefElement = theHierarchyRefElement;
    }

}
