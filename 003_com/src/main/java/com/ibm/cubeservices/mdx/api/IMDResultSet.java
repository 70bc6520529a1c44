/*
 * Declares the multidimensional result of a query: the tuples on each axis, the slicer, per-axis
 * property names and the cells. A cell is reached by ordinal, by a location with one position per
 * axis, or by a row-major ordinal, and methods convert between the three; drillThrough asks the
 * server for the rows behind one cell.
 */
package com.ibm.cubeservices.mdx.api;

import com.ibm.cubeservices.mdx.common.MDXException;

/**
 * The result of an MDX query: its axes, slicer and cells.
 */
public interface IMDResultSet extends IResultSet {

	public IDrillThroughResultSet drillThrough(long cellOrdinal) throws MDXException;
	public IDrillThroughResultSet drillThrough(long cellOrdinal, long maxRows) throws MDXException;
	public IDrillThroughResultSet drillThrough(long cellOrdinal, long maxRows, String returnClause) throws MDXException;
	public ITuple[][] getAxes() throws MDXException;
	public ICell getCell(int ordinal) throws MDXException;
	public ICell getCell(int[] location) throws MDXException;
	/**
	 * In a row-major ordinal axis 0 varies fastest, the opposite nesting to the plain ordinal.
	 */
	public ICell getCellByRowMajorOrdinal(int rowMajorOrdinal) throws MDXException;
	public ICell[] getCellSet(int startOrdinal, int endOrdinal) throws MDXException;
	public Object getCellValue(int ordinal) throws MDXException;
	public Object getCellValue(int[] location) throws MDXException;
	public Object getCellValueByRowMajorOrdinal(int rowMajorOrdinal) throws MDXException;
	public ICube getCube() throws MDXException;
	public int[] getLocation(long cellOrdinal) throws MDXException;
	public int[] getLocationFromRowMajorOrdinal(int rowMajorOrdinal) throws MDXException;
	public int getMaxOrdinal() throws MDXException;
	public int getNumCells() throws MDXException;
	public int getOrdinal(int[] location) throws MDXException;
	public IPropertyName[] getPropertyNames(int axisId) throws MDXException;
	public int getRowMajorOrdinal(int[] location) throws MDXException;
	public ITuple getSlicer() throws MDXException;
}
