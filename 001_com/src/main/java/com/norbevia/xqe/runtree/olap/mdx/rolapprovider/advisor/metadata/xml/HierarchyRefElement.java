package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.metadata.xml;

/**
 * This class extends the {@link NamedElement} class and
 * represents information about a hierarchy reference.
 * 
 */
public class HierarchyRefElement extends NamedElement
{
    // the dimension reference metadata
    private DimensionRefElement dimensionRefElement;
    
    // the level metadata
    private LevelElement levelElement;
    
    /**
     * Returns the dimension reference metadata.
     * 
     * @return dimension reference metadata
     */
    public DimensionRefElement getDimensionRefElement ()
    {
        // Back-link to the dimension; error reporting walks from hierarchy to dimension to
        // aggregate.
        return dimensionRefElement;
    }
    
    /**
     * Sets the dimension reference metadata.
     * 
     * @param theDimensionRefElement dimension reference metadata
     */
    public void setDimensionRefElement (DimensionRefElement theDimensionRefElement)
    {
        dimensionRefElement = theDimensionRefElement;
    }
    
    /**
     * Returns the level metadata.
     * 
     * @return level metadata
     */
    public LevelElement getLevelElement ()
    {
        // Null until it is set; a parsed hierarchy always has a level, otherwise parsing throws.
        return levelElement;
    }
    
    /**
     * Sets the level metadata.
     * 
     * @param theLevelElement level metadata
     */
    public void setLevelElement (LevelElement theLevelElement)
    {
        levelElement = theLevelElement;
    }

}
