package com.norbevia.xqe.metadata;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;

/**
 *
 * Interface representing a BW variable metadata object
 * 
 */
public interface IVariable extends IMetadata
{
    /**
     * Returns the dimension associated with this variable
     *
     * @return the dimension associated with this variable
     */
    public IDimension getDimension();

   /**
     * Returns the unique name of the dimension this variable is associated with
     *
     * @return the unique name of the dimension this variable is associated with 
     */    
    public String getDimensionUniqueName();

    /**
     * Returns the hierarchy associated with this variable
     *
     * @return the hierarchy associated with this variable or null if there is none
     */
    public IHierarchy getHierarchy();

    /**
     * Returns the unique name of the cube hierarchy this variable is associated with (or null if there is none)
     *
     * @return the unique name of the cube hierarchy this variable is associated with (or null if there is none)
     */    
    public String getHierarchyUniqueName();

    /**
     * Returns the type of the variable (text, currency or date)
     *
     * @return the type of the variable
     */
    public VariableTypeEnum getType();

    /**
     * Returns the data type of the variable
     *
     * @return the data type of the variable
     */
    public IDataType getDataType();

    /**
     * Returns the selection type of the variable
     *
     * @return the selection type of the variable
     */
    public VariableSelectionTypeEnum getSelectionType();

    /**
     * Returns the entry type of the variable
     *
     * @return the entry type of the variable
     */
    public VariableEntryTypeEnum getEntryType();

    /**
     * Returns the prompt type of the variable
     *
     * @return the prompt type of the variable
     */
    public VariablePromptTypeEnum getPromptType();

    /**
     * Returns the default low value of the variable
     *
     * @return the default low value of the variable
     */
    public IValue getDefaultLow();

    /**
     * Returns the default high value of the variable
     *
     * @return the default high value of the variable
     */
    public IValue getDefaultHigh();

    /**
     * Returns the low caption of the variable
     *
     * @return the low caption of the variable
     */
    public String getLowCaption();

    /**
     * Returns the high caption of the variable
     *
     * @return the high caption of the variable
     */
    public String getHighCaption();

    /**
     * Checks if the variable value is fixed (read only)
     *
     * @return true if the variable value is fixed
     */
    public boolean isFixedValue();

    /**
     * Checks if the variable prompt should display both key and caption values
     *
     * @return true if the prompt should display both key and caption values
     */
    public boolean showKeyAndCaption();

    /**
     * Checks if the variable is a key date variable
     *
     * @return true if the variable is a key date variable
     */
    public boolean isKeyDate();

    /**
     * Gets the disambiguated uniquename for the variable within the context of a query, this method will be used to generate
     * a reference to this variable in the query.  Note - the cubes argument is necessary for the 'relies on a
     * unique name not being used for any other object in the query' check
     *
     *@return disambiguated uniquename
     */
    public String getDisambiguatedUniqueName(ICube[] cubes, ICube cube);

    /**
     * Checks the variable uses a fully qualified unique name that won't have a disambiguated version defined
     * @return true if this variable uses a fully qualified unique name that won't need a disambiguated version defined
     */
    public boolean getFullyQualifiedVariableUniqueNameExists();
}
