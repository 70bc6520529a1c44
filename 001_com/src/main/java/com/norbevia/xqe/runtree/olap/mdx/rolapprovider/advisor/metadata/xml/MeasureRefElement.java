package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.metadata.xml;

/**
 * This class extends the {@link NamedElement} class and
 * represents information about a measure reference.
 * 
 */
public class MeasureRefElement extends NamedElement
{
    // the aggregate metadata
    private AggregateElement aggregateElement;
    
    /**
     * Returns the aggregate metadata.
     * 
     * @return aggregate metadata
     */
    public AggregateElement getAggregateElement ()
    {
        // Back-link to the owning aggregate, set at parse time.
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

}
