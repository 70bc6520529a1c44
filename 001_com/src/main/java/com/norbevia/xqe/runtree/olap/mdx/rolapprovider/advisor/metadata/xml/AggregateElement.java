package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.metadata.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * This class extends the {@link NamedElement} class and
 * represents information about an in-memory aggregate.
 * 
 */
public class AggregateElement extends NamedElement
{
    // the list of dimension references
    private List <DimensionRefElement> dimensionRefElements = new ArrayList <DimensionRefElement> ();
    
    // the list of measure references
    private List <MeasureRefElement> measureRefElements = new ArrayList <MeasureRefElement> ();
    
    /**
     * Returns the dimension references.
     * 
     * @return the dimension references
     */
    public List <DimensionRefElement> getDimensionRefElements ()
    {
        // Returns the live list, so changes made by the caller go straight into this aggregate.
        // The parser relies on this when it checks for at least one dimension.
        return dimensionRefElements;
    }
    
    /**
     * Adds the dimension reference.
     * 
     * @param dimensionRefElement the dimension reference
     */
    public void addDimensionRefElement (DimensionRefElement dimensionRefElement)
    {
        // Keeps the order of the document and does not reject duplicates; a null argument is
        // stored as it is.
        dimensionRefElements.add (dimensionRefElement);
    }
    
    /**
     * Returns the measure references.
     * 
     * @return the measure references
     */
    public List <MeasureRefElement> getMeasureRefElements ()
    {
        // Live list; the parser rejects an aggregate for which this list is empty after parsing.
        return measureRefElements;
    }
    
    /**
     * Adds the measure reference.
     * 
     * @param measureRefElement the measure reference
     */
    public void addMeasureRefElement (MeasureRefElement measureRefElement)
    {
        // Same order and duplicate behaviour as addDimensionRefElement.
        measureRefElements.add (measureRefElement);
    }

}
