package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

/**
 * May be used as an AST node, it uses one child to record a sort expression to operate during query translation.
 */

public final class TNodeSortItem extends TNodeAbstractMDXNode {
    /**
     * Property key for the sort order.
     */
    public static final String PROP_CUSTOM_SORT_ORDER = "sortOrder";
    
    /**
     * Property key for the sort priority.
     */
    public static final String PROP_CUSTOM_SORT_PRIORITY = "sortPriority";
    
    /**
     * The Ref-Data-Item for which the sort order is recorded.
     */
    public static final String PROP_CUSTOM_REFDATAITEM = "refDataItem";   
    
    /**
     * A metadata object associated with this TNodeSortItem, if any.
     */
    public static final String PROP_CUSTOM_METADATA = "metadata";
    
    /**
     * The String value of an ascending Sort Order.
     */
    public static final String ASC_SORT_ORDER = "ascending";
    
    /**
     * The String value of a descending Sort Order.
     */
    public static final String DESC_SORT_ORDER = "descending";
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int getType() {
        return OLAPNodeTypeEnum.TNODE_SORTITEM;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isOfCategory(final int category) {
        if (category == OLAPNodeTypeEnum.TNODE_SORTITEM) {
            return true;
        } else {
            return super.isOfCategory(category);
        }
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public int getMinimumNumberChildren() {
        // The single required child holds the sort expression.
        return 1;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public int[] getRequiredCategoriesForChildAtIndex(final int index) {
        // Only child 0 is constrained, to category 1001; any further children accept no listed
        // category.
        if (index == 0) {
            return new int[]{OLAPNodeTypeEnum.ABSTRACT_MDX_NODE};
        }
        
        return new int[0];
    }


    /**
     * Get the sort order of this TNodeSortItem.
     * 
     * @return the sort order, or null if none was set.
     */
    public String getSortOrder() {
        return (String) getPropertyValue(PROP_CUSTOM_SORT_ORDER);
    }
    
    /**
     * Set the sort order. Values other than ascending or descending are ignored.
     * 
     * @param order the new order, which may be asc/descending
     */
    public void setSortOrder(final String order) {
        // Only the exact lowercase strings "ascending" and "descending" are stored; anything else
        // leaves the previous order unchanged, and a null order throws.
        if (order.compareTo(DESC_SORT_ORDER) == 0 ||
            order.compareTo(ASC_SORT_ORDER)  == 0) {
            setPropertyValue(PROP_CUSTOM_SORT_ORDER, order);
        }
    }
    
    /**
     * Whether the sort order is Ascending.
     * 
     * @return true if ASCENDING, false if DESCENDING
     */
    public boolean isOrderAscending() {
        // Throws NullPointerException if no sort order was ever set, since getSortOrder then
        // returns null.
        return (this.getSortOrder().equals(ASC_SORT_ORDER));
    }
    
    /**
     * Set the sort priority.
     * 
     * @param priority the new priority for this sort.
     */
    public void setSortPriority(final int priority) {
        setPropertyValue(PROP_CUSTOM_SORT_PRIORITY, XQEIntegerPool.getInteger(priority));
    }
    
    /**
     * Return the sorts priority.
     * 
     * @return the priority
     */
    public int getSortPriority() {
        Integer priority = (Integer) getPropertyValue(PROP_CUSTOM_SORT_PRIORITY);
        // An unset priority reads as 0.
        if (null == priority) {
            return 0;
        }
        return priority.intValue();
    }
    
    /**
     * Return the Ref-Data-Item associate with this.
     * 
     * @return the ref-data-item
     */
    public String getRefDataItem() {
        // TNodeSort compares this value to pick the item it answers for; it may be null if never
        // set.
        return (String) getPropertyValue(PROP_CUSTOM_REFDATAITEM);
    }
    
    /**
     * Set the ref-data-item.
     * 
     * @param refDataItem the new ref-data-item.
     */
    public void setRefDataItem(final String refDataItem) {
        setPropertyValue(PROP_CUSTOM_REFDATAITEM, refDataItem);
    }
    
    /**
     * Returns the IMetadata object associated with the sort item, if any.
     * 
     * @return the associated IMetadata object
     */
    public IMetadata getMetadata() {
    	// Null when no metadata was attached.
    	return (IMetadata)getPropertyValue(PROP_CUSTOM_METADATA);
    }
    
    /**
     * Sets the associated IMetadata object.
     * 
     * @param metadata the IMetadata object to associate
     */
    public void setMetadata(final IMetadata metadata) {
    	setPropertyValue(PROP_CUSTOM_METADATA, metadata);
    }
}
