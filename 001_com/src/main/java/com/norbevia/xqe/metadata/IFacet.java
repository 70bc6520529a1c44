package com.norbevia.xqe.metadata;

/**
 * Model facet attached to a query item, pairing an enabled flag with sort items.
 */
public interface IFacet {

    /**
     * @return True if facet is enabled, False if facet is disabled
     */
    boolean isEnabled();

    /**
     * Gets the sort items with which this facet is associated.
     * 
     * @return sort items
     */
    ISortItem[] getSortItems();
    
    /** returns true if the facet was explicitly set by the modeler in the model
     *  or false if it was implicit (i.e. the default value) 
     */
    boolean isExplicitlySetByModeler();

}
