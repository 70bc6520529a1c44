package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.metadata.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * This class extends the {@link NamedElement} class and
 * represents information about a dimension reference.
 * 
 */
public class DimensionRefElement extends NamedElement
{
    // the aggregate metadata
    private AggregateElement aggregateElement;
    
    // the category (public or private)
    private String category;
    
    // the list of hierarchy references
    private List <HierarchyRefElement> hierarchyRefElements = new ArrayList <HierarchyRefElement> ();
    
    /**
     * Returns the aggregate metadata.
     * 
     * @return aggregate metadata
     */
    public AggregateElement getAggregateElement ()
    {
        // Back-link to the owning aggregate; the parser uses it to name the aggregate in error
        // messages.
        return aggregateElement;
    }
    
    /**
     * Sets the aggregate metadata.
     * 
     * @param theAggregateElement aggregate metadata
     */
    public void setAggregateElement (AggregateElement theAggregateElement)
    {
        aggregateElement = theAggregateElement;
    }
    
    /**
     * Returns the category.
     * 
     * @return the category
     */
    public String getCategory ()
    {
        // Free text from the XML; it is not checked against public or private.
        return category;
    }
    
    /**
     * Sets the category.
     * 
     * @param theCategory the category
     */
    public void setCategory (String theCategory)
    {
        category = theCategory;
    }
    
    /**
     * Returns the hierarchy references.
     * 
     * @return the hierarchy references
     */
    public List <HierarchyRefElement> getHierarchyRefElements ()
    {
        // Live list; after parsing it holds at least one hierarchy, otherwise parsing throws.
        return hierarchyRefElements;
    }
    
    /**
     * Adds the hierarchy reference.
     * 
     * @param hierarchyRefElement the hierarchy reference
     */
    public void addHierarchyRefElement (HierarchyRefElement hierarchyRefElement)
    {
        // Keeps the order of the document and allows duplicates.
        hierarchyRefElements.add (hierarchyRefElement);
    }

}
