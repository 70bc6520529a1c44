package com.ibm.norbevia.xqe.resultsdk;

/**
 * Contains information about the data item, such as its type, name, and
 * property names. 
 */
public interface IDataItemInfo {
    
    /**
     * Returns a value indicating whether this item is a measure.  If so, 
     * the data item is one of the measure (facts) in the result set. 
     *
     * @return Boolean value indicating whether the item is a measure.  If 
     * true, the item is a measure.  If false, it is not a measure. 
     * The default value is false. 
     */
    public boolean isMeasure ();
    
    /**
     * Returns an array of the IPropertyInfo objects that contain all the 
     * possible IPropertyInfo objects for the current data item object. The 
     * IPropertyInfo objects contain the name of the current property for 
     * the item and the data type for the property. 
     * 
     * If the data item has no properties, the array is empty.
     *
     * @return The array of IPropertyInfo objects. 
     */
    public IPropertyInfo[] getPropertyInfo ();
    
    /**
     * Returns the IDataType object indicating the data type for the 
     * current data item.  This is synonymous to the IDataType object that 
     * describes this data item's "Value" property. 
     *
     * @return The IDataType object for the current data item. 
     */
    public IDataType getValueDataType ();
    
    /**
     * Gets the name of the data item. The name cannot be "null". 
     *
     * @return The name of the data item. The default value is unknown, so 
     * the default value for this property indicates an unknown data item 
     * name. 
     */
    public String getName ();
    
}
