/*
 * Represents one cube on a server: the Java side keeps only the owning Server and the name given
 * at construction, and every other method is a native call on the peer pointer passed to Peer. Its
 * methods read metadata and rules, list views, dimensions and drills, return structural rowsets,
 * run views into Cellset objects, write cells by coordinate, manage cell-security and pick-list
 * cubes, and trace feeders and calculations. Cellsets from executeView or getCell are read and
 * edited through Cellset, whose updates are written with flushUpdates.
 */
package com.ibm.norbevia.tm1;

import java.util.Date;
import java.util.EnumSet;

/** A cube is an information structure containing data categorized according
 *  to multiple dimensions.
 * 
 * This class represents a cube in a specific TM1 Server. It can retrieve
 * information about the cube, such as its dimensions and about the views
 * on the cube.
 * 
 * It is also responsible for the execution of views.
 * 
 * @see Server
 * @see View
 */
public class Cube extends Peer
{
	private Server m_Server;
	/**
	 * Package-private, so classes in this package can read it directly; getName returns this
	 * stored value without a native call, unlike getCaption.
	 */
	String m_strName;
	
	/**
	 * Protected, so only package classes and subclasses build cubes; the pointer goes to Peer and
	 * the name is kept for getName.
	 */
	protected Cube(long ptr, Server server, String strName)
	{
		super(ptr);
		m_Server = server;		
		m_strName = strName;
	}

	public Server getServer()
	{
		return m_Server;
	}
	
	public String getName()
	{
		return m_strName;
	}
	
	public native String getCaption() throws TM1Exception;
	public native RevisionStamp getRevision() throws TM1Exception;
	public native String getMeasuresDimension() throws TM1Exception;
	public native String getTimeDimension() throws TM1Exception;
	/**
	 * Cellset.getUndefVal describes this value as either a custom undefined value for the cube or
	 * the standard one.
	 */
	public native double getUndefVal() throws TM1Exception;
	public native Date getLastSchemaUpdate() throws TM1Exception;
	public native Date getLastDataUpdate() throws TM1Exception;
	public native boolean isWriteEnabled() throws TM1Exception;
	public native void saveChanges() throws TM1Exception;
	public native boolean isChangeLogEnabled() throws TM1Exception;
	public native void enableChangeLog(boolean bEnable) throws TM1Exception;
	public native String getRules() throws TM1Exception;
	public native void setRules(String strRules) throws TM1Exception;
	/**
	 * The four validateRules overloads check either the cube's current rules or a supplied rules
	 * string; those taking a CubeValidateRulesResult also pass an object to receive the error
	 * message and line number, which start as an empty message and line zero.
	 */
	public native boolean validateRules() throws TM1Exception;
	public native boolean validateRules(CubeValidateRulesResult result)
			throws TM1Exception;
	public native boolean validateRules(String rules) throws TM1Exception;
	public native boolean validateRules(String rules, CubeValidateRulesResult result)
			throws TM1Exception;
	public native View findView(String strViewName) throws TM1Exception;
	public native View [] listViews() throws TM1Exception;

	/**
	 * The listDimensions overloads combine an optional exclusive flag with an optional
	 * DimensionOrder.
	 */
	public native Dimension findDimension(String strDimName) throws TM1Exception;
	public native Dimension [] listDimensions() throws TM1Exception;
	public native Dimension [] listDimensions(DimensionOrder order) throws TM1Exception;
	public native Dimension [] listDimensions(boolean bExclusive) throws TM1Exception;
	public native Dimension [] listDimensions(boolean bExclusive, DimensionOrder order)
		throws TM1Exception;

	/**
	 * These return Rowset objects read with reset, getNext and the typed field getters; overloads
	 * with arrFields name the fields wanted, as Cellset.getAxisRowset does.
	 */
	public native Rowset getDimensionsRowset(String strFilter) throws TM1Exception;
	public native Rowset getDimensionsRowset(String strFilter, boolean bExclusive)
		throws TM1Exception;
	public native Rowset getDimensionsRowset(String strFilter, boolean bExclusive, DimensionOrder order)
		throws TM1Exception;
	public native Rowset getDimensionsRowset(String strFilter, boolean bExclusive, String [] arrFields)
		throws TM1Exception;
	public native Rowset getDimensionsRowset(String nFilter, boolean bExclusive, String [] arrFields, DimensionOrder order)
		throws TM1Exception;
	public native Rowset getHierarchiesRowset(String strName, String strFilter)
		throws TM1Exception;
	public native Rowset getHierarchiesRowset(String strName, String strFilter, String [] arrFields)
		throws TM1Exception;
	public native Rowset getLevelsRowset(String strName, String strHier, String strFilter)
		throws TM1Exception;
	public native Rowset getLevelsRowset(String strName, String strHier, String strFilter, String [] arrFields)
		throws TM1Exception;
	public native Rowset getSubsetsRowset(String strName, String strHier)
		throws TM1Exception;
	public native Rowset getSubsetsRowset(String strName, String strHier, String [] arrFields)
		throws TM1Exception;
	
	/**
	 * The five getMembersRowset overloads differ only in taking no tree operator, one TreeOperator
	 * or an EnumSet of them, with or without arrFields.
	 */
	public native Rowset getMembersRowset(String strName,
										  String strHier,
										  String strLevel,
										  String strFilter)
		throws TM1Exception;

	public native Rowset getMembersRowset(String strName,
			  String strHier,
			  String strLevel,
			  String strFilter,
			  TreeOperator nTreeOperator)
		throws TM1Exception;

	public native Rowset getMembersRowset(String strName,
			  String strHier,
			  String strLevel,
			  String strFilter,
			  EnumSet<TreeOperator> nTreeOperator)
		throws TM1Exception;

	public native Rowset getMembersRowset(String strName,
			  String strHier,
			  String strLevel,
			  String strFilter,
			  TreeOperator nTreeOperator, String [] arrFields)
		throws TM1Exception;

	public native Rowset getMembersRowset(String strName,
			  String strHier,
			  String strLevel,
			  String strFilter,
			  EnumSet<TreeOperator> nTreeOperator, String [] arrFields)
		throws TM1Exception;

	public native Rowset getAccessibleRootsRowset(String strName, String strSubset)
		throws TM1Exception;
	public native Rowset getAccessibleRootsRowset(String strName, String strSubset, String[] arrFields)
		throws TM1Exception;
	public native Rowset getViewsRowset(String strFilter) throws TM1Exception;
	public native Rowset getViewsRowset(String strFilter, String[] arrFields)
		throws TM1Exception;
	
	/**
	 * Returns a Cellset whose axes load on first use through Cellset.getAxes and whose cell edits
	 * stay pending until Cellset.flushUpdates.
	 */
	public native Cellset executeView(String strView) throws TM1Exception;
	
	/**
	 * Returns a Cellset for the cell named by the coordinate array, read with the same Cellset
	 * methods as a view result.
	 */
	public native Cellset getCell(String[] coordinates) throws TM1Exception;
	/**
	 * Addresses the cell by coordinate array, whereas Cellset.updateCell addresses it by cell
	 * ordinal within a cellset.
	 */
	public native void updateCell(String[] coordinates, double dVal) throws TM1Exception;
	public native void updateCell(String[] coordinates, String strVal) throws TM1Exception;

	/**
	 * These mirror Cellset.updateCells but start from coordinates; one form takes a
	 * two-dimensional values array with a dimension name.
	 */
	public native void updateCells(String[] coordinates, String strVal) throws TM1Exception;
	public native void updateCells(String[] coordinates, String[] data, String dimName) throws TM1Exception;
	public native void updateCells(String[] coordinates, String[][] values, String dimName) throws TM1Exception;
	public native void updateCells(String[] coordinates, String dimName, String[] elements, String cellValue) throws TM1Exception;
	
	public native View createView(String strViewName, Subset[] rows, Subset[] columns, Subset[] titles) throws TM1Exception;
	public native void deleteView(String strView) throws TM1Exception;
	
	public native String getAttributeStringValue(String attrName) throws TM1Exception;
	public native double getAttributeDoubleValue(String attrName) throws TM1Exception;
	public native void setAttributeValue(String attrName, String strVal) throws TM1Exception;
	public native void setAttributeValue(String attrName, double dVal) throws TM1Exception;
	/**
	 * Cell-security and pick-list cubes each have create, get and has methods; one
	 * createCellSecurityCube overload also takes a dynSubsets array.
	 */
	public native Cube createCellSecurityCube() throws TM1Exception;
	public native Cube createCellSecurityCube(String[] dynSubsets) throws TM1Exception;
	public native Cube getCellSecurityCube() throws TM1Exception;
	public native boolean hasCellSecurityCube() throws TM1Exception;
	public native Cube createPickListCube() throws TM1Exception;
	public native Cube getPickListCube() throws TM1Exception;
	public native boolean hasPickListCube() throws TM1Exception;
	/**
	 * These pick-list queries take element arrays, whereas the Cellset versions work on the
	 * current cell.
	 */
	public native String[] getPickListItems(String arrElements[]) throws TM1Exception;
	public native Rowset getPickListItemsRowset(String arrElementNames[]) throws TM1Exception;
	public native boolean hasPickList(String[] elements) throws TM1Exception;
	public native Drill[] listDrills(String[] arrCoord) throws TM1Exception;
	public native Drill findDrill(String arrCoord[], String strDrillName) throws TM1Exception;
	public native void copySlice(String[] arrSrcElems, String[] arrDestElems) throws TM1Exception;
	public native void addDimension(String strDimName, String strHier) throws TM1Exception;
	public native void deleteDimensions(String[] dimNames, String[] hierNames) throws TM1Exception;
	public native ObjectSecurityStatusType getSecurityStatus()  throws TM1Exception;
	public native void lock()  throws TM1Exception;
	public native void unlock() throws TM1Exception;
	public native void reserve() throws TM1Exception;
	public native void release()  throws TM1Exception;
	public native String getSecurityOwner()  throws TM1Exception;
	/**
	 * Both take the same new order array and return a double.
	 */
	public native double setDimensionsOrder(String[] newOrder) throws TM1Exception;
	public native double testDimensionsOrder(String[] newOrder) throws TM1Exception;
	/**
	 * Declares no TM1Exception, unlike every other native here and Dimension.getMemoryUsage, so
	 * callers need no checked handler.
	 */
	public native long getMemoryUsage();
	/**
	 * Both feeder methods take a coordinate array and return a FeederTrace; traceCalculation
	 * returns a CalculationTrace for one.
	 */
	public native FeederTrace traceFeeders(String arrCoord[]) throws TM1Exception;
	public native FeederTrace checkFeeders(String arrCoord[]) throws TM1Exception;
	
	public native CalculationTrace traceCalculation(String arrCoord[]) throws TM1Exception;
}
