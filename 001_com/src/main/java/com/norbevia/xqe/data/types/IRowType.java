package com.norbevia.xqe.data.types;

/** This interface is used to define DataPlus methods needed for Row 
 *  manipulation that interacts with DataTypes having rows components.
 */
public interface IRowType
{
	/**
	 * @return name of the Row (based on index) 
	 * @param index
	 */
	public String getFieldName(int index);

	/**
	 * @return datatype of the field at the index
	 * @param index
	 */
	public IDataType getFieldDataType(int index);

	
	/**
	 * @return the length of the row.
	 */
	public int getLength();
	
	/**
	 *  get sql text for a row type
	 */
	public String getSQLText();
	
}
