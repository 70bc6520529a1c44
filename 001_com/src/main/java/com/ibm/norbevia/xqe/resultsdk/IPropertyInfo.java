package com.ibm.norbevia.xqe.resultsdk;

/**
 * Contains information about the property, such as the type and  
 * name of the property.
 */
public interface IPropertyInfo {
    
    /**
     * Returns the value indicating if the property is an intrinsic 
     * property. If true is returned, this is an intrinsic property.  Some 
     * possible values are: Alias/Caption Properties 
     * 
     * The Level of the Hierarchy 
     * 
     * The Number of Children 
     * 
     * The Connection String if the MDDS is a cube 
     * 
     * The OLAP Type (Cube/TM1/SAP) 
     * 
     * Other, similar, non-data, values
     *
     * @return The Boolean value indicating whether this property is 
     * intrinsic. 
     */
    public boolean isIntrinsic ();
    
    /**
     * Returns the name of the property. Properties for a data item might 
     * include information like the CIS security path to the values or 
     * other cubes that are used to introduce security to the data. 
     * 
     * Other properties for a data value might also include the ordinal 
     * position, the actual unique name (reference path), the WHOLE 
     * description of the item, the type of data item object, etc.  These 
     * properties can be contained in both managed and unmanaged 
     * environments as they assist the developer in gaining context and 
     * other data information about the data item.   
     *
     * @return The string representing the property name. 
     */
    public String getName ();
    
    /**
     * Returns the IDataType object for the current property. 
     *
     * @return The IDataType object that contains the data type of the 
     * current property.  
     */
    public IDataType getDataType ();
    
}
