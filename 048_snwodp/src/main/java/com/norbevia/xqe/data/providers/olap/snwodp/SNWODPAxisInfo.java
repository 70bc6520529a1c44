package com.norbevia.xqe.data.providers.olap.snwodp;

import com.norbevia.xqe.conn.bapi.JBapiException;
import com.norbevia.xqe.conn.bapi.JBapiTable;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.provider.Dimension;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;

/**
 * Util class to set and retrieve useful axes information
 * 
 */
public final class SNWODPAxisInfo {

	private static final String STR_OF = " of ";
	/**
	 * Axis number that marks the slicer axis; see isSlicer.
	 */
	private static final int INT_SLICER_AXIS_NO = 255;

	private int mTotalAxes;
	private int mAxisNum;
	private int mAxisCoord;
	private int mDimensionNums;
	private IDimension[] mDimensions;

	/**
	 * 
	 * @param axisNum
	 *            axis number
	 * @param totalAxes
	 *            total number of axes
	 * @param axisCoord
	 *            axis coordination
	 * @param dimensionNums
	 *            number of dimensions
	 * @param dimensions
	 *            array of dimensions
	 */
	public SNWODPAxisInfo(int axisNum, int totalAxes, int axisCoord, int dimensionNums,
			IDimension[] dimensions) {
		mAxisNum = axisNum;
		mTotalAxes = totalAxes;
		mAxisCoord = axisCoord;
		mDimensionNums = dimensionNums;
		mDimensions = dimensions;

		if (SNWODPLog.isOn("DataQuery", LogLevel.TRACE)) {
			SNWODPLog.getLogger("DataQuery")
					.log(LogLevel.TRACE,
							"Constructing AxisInfo for axis " + mAxisNum + STR_OF + mTotalAxes);
		}
	}

	/**
	 * 
	 * @param sapData
	 *            SAP data to extract axes information
	 * @param resultSet
	 *            result set that is flagged when a slicer axis is found
	 * @return SNWODPAxisInfo
	 */
	public static SNWODPAxisInfo[] getAllAxes(SNWODPSAPData sapData, SNWODPResultSet resultSet) {
		if (SNWODPLog.isOn("DataQuery", LogLevel.TRACE)) {
			SNWODPLog.getLogger("DataQuery").log(LogLevel.TRACE, "AxisInfo.getAllAxes called");
		}
        // Table 0 is the axis table, one row per axis; table 1 is the dimension table read by
        // getDimensions.
        JBapiTable axisTable = sapData.getData(0);
		ArrayList<SNWODPAxisInfo> axes;
		try {
			if (SNWODPLog.isOn("DataQuery", LogLevel.INFO))
			{
				SNWODPLog.getLogger("DataQuery").log(LogLevel.INFO,
						axisTable.traceToString(SNWODPConfig.instance().getMaxTableDumpRows()));
				SNWODPLog.getLogger("DataQuery").log(LogLevel.INFO,
						sapData.getData(1).traceToString(SNWODPConfig.instance().getMaxTableDumpRows()));
			}

			int rowCount = axisTable.getNumRows();
			axes = new ArrayList<SNWODPAxisInfo>(rowCount);

			for (int i = 0; i < rowCount; i++) {
				axisTable.moveTo(i);

				// Axis table columns: 0 is the axis number, 1 the dimension count, 2 the axis
				// coordinate.
				int axisNum = axisTable.getFieldIntByIndex(0);

				int axisCoord = axisTable.getFieldIntByIndex(2);
				int dimensionNums = axisTable.getFieldIntByIndex(1);

                // The dimension table is scanned in full for each axis, so cost grows with axes
                // times dimension rows.
                IDimension[] dimensions = getDimensions(sapData, axisNum, dimensionNums);

				// Every axis records the total row count of the axis table, so the slicer row
				// counts toward the total.
				SNWODPAxisInfo axis = new SNWODPAxisInfo(
						axisNum, rowCount, axisCoord, dimensionNums, dimensions);

				axes.add(axis);
				if (axis.isSlicer()) {
					// Marks the result set as soon as any row has the slicer axis number; it is
					// never cleared here.
					resultSet.setHasSlicer();
				}
			}
		} catch (JBapiException e) {
			// SAP table access failures are wrapped so callers see a single exception type with a
			// message key.
			throw new SNWODPException(SNWODPMessageKeys.ERR_GET_ALL_AXES, e);
		}

		return axes.toArray(new SNWODPAxisInfo[0]);
	}

	/**
	 * 
	 * @param sapData
	 *            SAP data holding the dimension table
	 * @param axisNumber
	 *            the axis number
	 * @param numDims
	 *            number of dimensions
	 * @return array of IDimensions
	 */
	public static IDimension[] getDimensions(
			SNWODPSAPData sapData,
			int axisNumber,
			int numDims) {
        JBapiTable dimTable = sapData.getData(1);

		ArrayList<Dimension> dims;

		try {

            int rowCount = dimTable.getNumRows();
			// numDims only sizes the list; the result holds however many rows match the axis,
			// which may differ.
			dims = new ArrayList<Dimension>(numDims);
			for (int i = 0; i < rowCount; i++) {
                dimTable.moveTo(i);
				// Dimension table columns: 0 is the axis number, 1 the dimension name, 2 the
				// dimension key.
				int axisNum = dimTable.getFieldIntByIndex(0);
				if (axisNumber == axisNum) {
					String dimensionName = dimTable.getFieldByIndex(1);
					Dimension dim = new Dimension(dimensionName);

					// TODO this is wrong - we
					// should setup a separate
					// properties field in the xsd
					dim.setUniqueName(dimensionName);

					// The key is stored as a property so getDimension can look the dimension up by
					// it later.
					dim.setProperty("DIM_KEY", XQEIntegerPool.getInteger(dimTable.getFieldIntByIndex(2)));
					dims.add(dim);
				}

			}
		} catch (JBapiException e) {
			throw new SNWODPException(SNWODPMessageKeys.ERR_GET_AXIS_DIMS, e);
		}

		// Return the collection of dimensions on this axis
		return dims.toArray(new IDimension[0]);
	}

	/**
	 * Get a dimension from this axis info
	 * 
	 * @param dimKey
	 *            - the key of the dimension to be returned
	 * @return requested dimension or null if not found
	 */
	public IDimension getDimension(int dimKey) {
		// Linear search in axis order; the first dimension whose key matches is returned.
		IDimension dim = null;

		for (int i = 0; i < mDimensions.length; i++) {
			dim = mDimensions[i];
			// Assumes every dimension has an Integer DIM_KEY, as getDimensions sets; a dimension
			// without it throws a NullPointerException here.
			Integer dimensionKey = (Integer) dim.getProperty("DIM_KEY");
			if (dimensionKey.intValue() == dimKey) {
				if (SNWODPLog.isOn("DataQuery", LogLevel.TRACE)) {
					SNWODPLog.getLogger("DataQuery")
							.log(LogLevel.TRACE,
									"AxisInfo.getDimension: Dimension found for key: " + dimKey);
				}
				return dim;
			}
		}
		if (SNWODPLog.isOn("DataQuery", LogLevel.TRACE)) {
			SNWODPLog.getLogger("DataQuery").log(LogLevel.TRACE,
					"AxisInfo.getDimension: Dimension not found for key: " + dimKey);
		}
		return null;
	}

	public IDimension[] getDimensions() {
		// Returns the internal array, not a copy.
		return mDimensions;
	}

	/**
	 * 
	 * @return the number of dimensions
	 */
	public int getDimensionNum() {
		return mDimensionNums;
	}

	/**
	 * 
	 * @return <b>true</b> if this is the slicer
	 */
	public boolean isSlicer() {
		// Check whether this axis is the slicer
		// Assumes that if there is a slicer it will always have the axis
		// number
		// equal to 255.
		// This is a compromise - we can't just assume that if the axis number
		// is not 1 or 2 that it must be the slicer but we don't have any other
		// way
		// at the moment
		return mAxisNum == INT_SLICER_AXIS_NO;
	}

	/**
	 * 
	 * @return axis coordinate
	 */
	public int getAxisCoord() {
		return mAxisCoord;
	}

	/**
	 * @return the mAxisNum
	 */
	public int getAxisKey() {
		return mAxisNum;
	}

	/**
	 * @return the mTotalAxes
	 */
	public int getNumAxes() {
		return mTotalAxes;
	}

	/**
	 * Only writes a trace entry; it frees nothing.
	 */
	public void release() {
		if (SNWODPLog.isOn("DataQuery", LogLevel.TRACE)) {
			SNWODPLog.getLogger("DataQuery")
					.log(LogLevel.TRACE,
							"Releasing AxisInfo for axis " + mAxisNum + STR_OF + mTotalAxes);
		}
	}
}
