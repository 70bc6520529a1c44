package com.ibm.norbevia.xqe.resultsdk;

/**
 * A row represents each row on the edge of a result set (row, column, 
 * page, slicer, etc.). The values or cells that contain data are 
 * identified by the row.
 */
public interface IRow {
        
    /**
     * Returns the row ordinal value. This value uniquely identifies this 
     * IRow object. 
     *
     * @return The long value representing the row ordinal. 
     */
    public long getOrdinal ();
    
    /**
     * Returns the position of the row object on the edge of the page. This 
     * value is for the specified ordinal value for the row. If the ordinal 
     * value is -1, the row is not contained in an edge. 
     *
     * @return The integer representing the position of the row object on 
     * the edge. 
     */
    public int getEdgeOrdinal ();
    
    /**
     * Returns the IRowsetInfo object for the current row.  The IRow 
     * describes the rowset information (e.g the number of values that 
     * will be returned by this row's object properties, the data item 
     * information and IsMeaure (fact) values, etc.).
     *
     * @return The IRowsetInfo object for this row. 
     */
    public IRowsetInfo getRowsetInfo ();
    
    /**
     * Returns a IRowIterator that provides access to any child rows that 
     * might have come from a "unit of grouping" (crosstab row with member 
     * values, etc). Any rows that were grouped exist a child row of this 
     * row.  Anything with a value indicating "zero" (0) size in a related 
     * edge will point to a NULL object here so that the sub-total 
     * (aggregate) information can be obtained from the Value associated 
     * to the parent.
     *
     * @see IRowIterator
     *
     * @return The IRowIterator containing the IRow objects. 
     */
    public IRowIterator getChildRowIterator ();
    
    /**
     * Returns the IValue object from the row associated with the 
     * specified name value.  
     * 
     * "Value" with a capital "V" provides a way to directly access the 
     * data item's value in a OLAP cube or CIS report that has set the 
     * item with an Aggregate value on the data item object. 
     *
     * @param name The string indicating the column name or ItemInfo Name 
     * for the data item value search. 
     * 
     * @return The IValue object associated with the value. 
     */
    public IValue getValue (String name);
    
    /**
     * Sets the value on the row with the specified value and naming 
     * parameters.  
     * 
     * If the value is not found on the row, the value is ignored,
     * or an exception is raised. 
     *
     * @param name The string indicating the column name or ItemInfo Name 
     * for the data item members or values. 
     * 
     * @param value The new value associated with the row. 
     */
    public void setValue (String name, Object value);
    
    /**
     * Sets the state of the value indicated by the name parameter. 
     *
     * @see ValueStateEnum
     *
     * @param name The string indicating the column name or ItemInfo Name. 
     * @param newValueState The new state of the value for this data item. 
     */
    public void setValueState (String name, ValueStateEnum newValueState);
    
    /**
     * Returns the IValue object from the row associated with the 
     * specified name and property values.  Must be a valid unique 
     * property name. 
     * 
     * An exception will occur if the value cannot be found on the row. 
     * 
     * If the propertyName parameter is NULL or empty, no value is returned. 
     *
     * @param name The string indicating the column name or ItemInfo Name 
     * for the data item value search. 
     * 
     * @param propertyName The string indicating the name of the property 
     * for the data item value search. 
     * 
     * @return The IValue object associated with the property. 
     */
    public IValue getPropertyValue (String name, String propertyName);
    
    /**
     * Sets the property value on the row at the specified value and 
     * naming parameters.  
     * 
     * If the value is not found on the row, the value 
     * is ignored, or an exception is raised. 
     *
     * @param name The string indicating the column name or ItemInfo Name 
     * for the data item members or values.  If either the "name" or 
     * "propertyName" parameters are NULL or empty, nothing happens, or an 
     * exception is raised. 
     * 
     * @param propertyName The string indicating the name of the property 
     * to find on the row. This should match a valid unique property name. 
     * 
     * @param propertyValue The new value associated with the property. 
     */
    public void setPropertyValue (String name, String propertyName, Object propertyValue);
    
    /**
     * Sets the property value state on the value at the specified value and 
     * naming parameters. 
     * 
     * An exception will occur if the value cannot be found on the row. 
     *
     * @param name The string indicating the column name or ItemInfo Name 
     * for the data item members or values. 
     * 
     * @param propertyName The string indicating the name of the property 
     * to find on the row. This name should match a valid unique property 
     * name. 
     * 
     * @param newState The new state for the property on the row. 
     */
    public void setPropertyValueState (String name, String propertyName, ValueStateEnum newState);
    
    /**
     * Suppresses the row from being returned by the result set. This task 
     * can be accomplished without breaking the connection or thread on the 
     * remote server. This also enables filtering on-demand based on parent 
     * property values or children values to occur without consulting the 
     * remote sources again.  
     * 
     * This method will not remove the row from the row set entirely. Use 
     * simple LINQ IEnumerable extensions like "where" to remove rows from 
     * the row iterator. 
     */
    public void suppress ();
    
    /**
     * Outputs tracing statements to the message log about the row 
     * currently identified by the row object. 
     */
    public void trace ();

    
}
