/*
 * A multidimensional query result holding axes of tuples, a slicer tuple and cells. Cells can be
 * reached by ordinal, by a location array of per-axis positions, or by row-major ordinal.
 */
package com.ibm.cubeservices.mdx.sapi;

import java.util.Map;

public interface IServerMDResultSet extends IServerResultSet {

	ICSCube getCSCube() throws Exception;
	IServerTuple[][] getCSAxes();
	IServerTuple getCSSlicer();
	IServerPropertyName[] getPropertyNames(int axis);

    int getMaxOrdinal();
    int getNumCells() throws Exception;
    
    Object getCellValue(final int ordinal) throws Exception;
    Object getCellValue(int[] location) throws Exception;
    int getOrdinal(int[] location) throws Exception;
    /**
     * Takes a long, while getOrdinal returns an int.
     */
    int[] getLocation(long ordinal) throws Exception;
    IServerCell getCSCell(final int ordinal) throws Exception;
    
    /**
     * A second addressing scheme: row-major ordinals convert to and from locations separately from
     * getOrdinal and getLocation.
     */
    IServerCell getCellByRowMajorOrdinal(final int ordinal) throws Exception;
    int getRowMajorOrdinal(int[] location) throws Exception;
    int[] getLocationFromRowMajorOrdinal(final int ordinal) throws Exception;
    
    Map getCSCalcMembers();

    
}
