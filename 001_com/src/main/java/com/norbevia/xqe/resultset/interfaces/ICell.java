package com.norbevia.xqe.resultset.interfaces;

import com.norbevia.xqe.data.values.IValue;

import java.util.HashMap;

/**
 * Represents a single cell or value from a cursor
 */
public interface ICell extends IValue
{
    /**
     * @return the ordinal for this cell
     */
	public long getOrdinal();

	/**
	 * Sets the ordinal for this cell
	 * 
	 * @param ordinal
	 */
	public void setOrdinal(long ordinal);

	/**
	 * @return the IValue for this cell
	 */
	public IValue getValue();

	/**
	 * Sets the value for this cell
	 * 
	 * @param value the IValue to set
	 */
	public void setValue(IValue value);
	
	/**
	 * Returns the property stored under name for this cell, separate from the cell's IValue.
	 */
	public Object getCellProperty(String name);
	
	public HashMap<String, Object> getCellProperties();
	
	public void setCellProperty(String name, Object value);
}
