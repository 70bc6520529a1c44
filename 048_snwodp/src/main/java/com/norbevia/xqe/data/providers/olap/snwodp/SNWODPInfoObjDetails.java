package com.norbevia.xqe.data.providers.olap.snwodp;

import java.util.Arrays;
import java.util.List;

/**
 * This is the holder class for the details of an info object: its name, dimension 
 * group and description, ABAP and OLAP types, date type flag, time dependent text 
 * flag and text table.  
 */
public class SNWODPInfoObjDetails
{
	private String name = "";
	private String dimGroup = "";
	/**
	 * Unlike the other strings this starts as null, so callers may get null before it is set.
	 */
	private String dimGroupDesc;
	private String abapType = "";
	private String olapType = "";
	private boolean isDateType = false;
	private boolean hasTimeDepText = false;
	private String textTable = "";
	
	/**
	 * Name list used by setIsDateType. Matching is exact and case sensitive.
	 */
	final static public List<String> DATE_DIMENSIONS = Arrays.asList("0DATE", "0CALDAY", "0DATEBIRTH", "0DATETO", "0DATEFROM", "0VALIDTO", "0VALIDFROM", "0LAST_DUNN");

	/**
	 * Gets the name of the info object
	 * @return The name as a String
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Sets the name of the info object
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Gets the dimension name for this info object
	 * @return The name of the dimension object
	 */
	public String getDimGroup() {
		return dimGroup;
	}
	
	/**
	 * Sets the dimension name for this info object
	 * @param dimGroup
	 */
	public void setDimGroup(String dimGroup) {
		this.dimGroup = dimGroup;
	}

	/**
	 * Gets the dimension description for this info object
	 * @return The description associated to this info object dimension
	 */
	public String getDimGroupDescription() {
		return dimGroupDesc;
	}

	/**
	 * Sets the dimension description for this info object
	 * @param dimGroupDesc
	 */
	public void setDimGroupDescription(String dimGroupDesc) {
		this.dimGroupDesc = dimGroupDesc;
	}

	/**
	 * Gets the abap type of the info object
	 * @return The ABAP Type as a String
	 */
	public String getAbapType() {
		return abapType;
	}
	
	/**
	 * Sets the abap type of the info object
	 * @param abapType
	 */
	public void setAbapType(String abapType) {
		this.abapType = abapType;
	}
	
	/**
	 * Gets the olap type of the info object
	 * @return The Olap Type as a String
	 */
	public String getOlapType() {
		return olapType;
	}
	
	/**
	 * Sets the olap type of the info object
	 * @param olapType
	 */
	public void setOlapType(String olapType) {
		this.olapType = olapType;		
	}
	
	/**
	 * Gets whether the info object is a date type
     * @return <b>isDateType</b> as boolean
	 */
    public boolean getIsDateType()
    {
        return isDateType;
    }
	
	/**
	 * Sets whether the info object is a date type, based on its name
	 */
	public void setIsDateType()
	{
		// Reads the current name, so it must be called after setName. Renaming later does not
		// update the flag.
		isDateType = DATE_DIMENSIONS.contains(name); 
	}
	
	/**
	 * Gets whether the info object is a date type either by bw type or name
	 * @return true if the object type is date
	 **/
	public boolean isDateType()
	{
        // An info object without a name is never treated as a date type
        if (name.equals(""))
        {
            return false;
        }
		if (isDateType || "DATS".equals(olapType) || "DATS".equals(abapType))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
    /**
     * Gets whether the info object has time dependent text
     * @return true if the text is time dependent
     */
    public boolean hasTimeDepText()
    {
        return hasTimeDepText;
    }
    
    /**
     * Sets whether the info object has time dependent text
     */
    public void setHasTimeDepText(boolean hasText)
    {
    	hasTimeDepText = hasText;   
    }

    /**
     * Gets the text table of the info object
     */
    public String getTextTable()
    {
        return textTable;
    }
    
    /**
     * Sets the text table of the info object
     */
    public void setTextTable(String txtTablNm)
    {
        textTable = txtTablNm;   
    }
}
