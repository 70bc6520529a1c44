package com.norbevia.cubics.providers.cubingservices;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.ibm.cubeservices.mdx.sapi.IServerCell;

/**
 * Adapts an interpreter cell to IServerCell. A null cell gives ordinal -1 and a null value and
 * string.
 */
public class CSCell implements IServerCell
{
	Cell imp;
	public CSCell(Cell implementation)
	{
		imp = implementation;
	}

	/**
	 * @return Ordinal of cell
	 */
	public long getOrdinal()
	{
		if (imp == null) {return -1;}
		return imp.getOrdinal();
	}

	/**
	 * @return raw value of cell.
	 */
	public Object getValue()
	{
		if (imp == null) {return imp;}
		IValue value = imp.getValue();
		return value;
	}

	/**
	 * @return formatted string of cell's value
	 */
	public String getStringValue()
	{
		if (imp == null) {return null;}
		return imp.getStringValue();
	}

}
