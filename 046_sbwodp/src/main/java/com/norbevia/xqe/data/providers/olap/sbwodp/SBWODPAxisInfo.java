package com.norbevia.xqe.data.providers.olap.sbwodp;

import com.norbevia.xqe.data.providers.olap.sbwodp.bapi.JBapiException;
import com.norbevia.xqe.data.providers.olap.sbwodp.bapi.JBapiTable;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.provider.Dimension;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;

/***
 * This class wraps the BAPI implementation of axis and dimension behavior.
 * 
 */
public final class SBWODPAxisInfo
{
	/**
	 * Axis number as reported by SAP; 255 marks the slicer axis.
	 */
	private int mAxisNum;
	/**
	 * Count of all rows in the axis table, slicer included, shared by every axis built in one
	 * call.
	 */
	private int mTotalAxes;
	private int mAxisCoord;
	private int mDimensionNums;
	private IDimension[] mDimensions;

	private static final String STR_OF = " of ";
	/***
	 * Reserved SAP integer number for BAPI slicer axis 
	 */
	private static final int INT_SLICER_AXIS_NO = 255;
	
	/**
	 * SBWODPAxisInfo Class constructor
	 * @param axisNum
	 * @param totalAxes
	 * @param axisCoord
	 * @param dimensionNums
	 * @param dimensions
	 */
	public SBWODPAxisInfo(final int axisNum, final int totalAxes,
						final int axisCoord, final int dimensionNums,
						final IDimension[] dimensions)
	{
		mAxisNum = axisNum;
		mTotalAxes = totalAxes;
		mAxisCoord = axisCoord;
		mDimensionNums = dimensionNums;
		mDimensions = dimensions;
		// Logging is checked first so the trace message is only built when tracing is on.
		if (SBWODPLog.isOn("DataQuery", LogLevel.TRACE))
		{
			SBWODPLog.getLogger("DataQuery").log(LogLevel.TRACE,
				"Constructing AxisInfo for axis " + mAxisNum + STR_OF + mTotalAxes);
		}
	}

	/**
	 * getAllAxes()
	 * 
	 * This method is used to get all the axes for the BAPI cube
	 * for the current selection
	 * 
	 * @param theSAPData
	 * @param theResultSet
	 * @return the axes described by the axis table
	 */
	public static SBWODPAxisInfo[] getAllAxes(final SBWODPSAPData theSAPData, final SBWODPResultSet theResultSet)
	{
		JBapiTable axisTable;
		ArrayList<SBWODPAxisInfo> axes;
		int numAxes;
		int axisNum;
		int axisCoord;
		int dimensionNums;
		IDimension[] dimensions;
		SBWODPAxisInfo axis;

		if (SBWODPLog.isOn("DataQuery", LogLevel.TRACE))
		{
			SBWODPLog.getLogger("DataQuery").log(LogLevel.TRACE,
				"AxisInfo.getAllAxes called"); 
		}

		// Table 0 holds one row per axis and table 1 holds the dimension rows; both tables are
		// read by column position.
		axisTable = theSAPData.getData(0);

		try
		{
			if (SBWODPLog.isOn("DataQuery", LogLevel.INFO))
			{
				// Dumps both tables at INFO, capped at the configured row limit, before any row is
				// read.
				SBWODPLog.getLogger("DataQuery").log(LogLevel.INFO,
					axisTable.traceToString(SBWODPConfig.instance().getMaxTableDumpRows()));
				SBWODPLog.getLogger("DataQuery").log(LogLevel.INFO,
					theSAPData.getData(1).traceToString(SBWODPConfig.instance().getMaxTableDumpRows()));
			}

			numAxes = axisTable.getNumRows();
			axes = new ArrayList<SBWODPAxisInfo>(numAxes);

			for (int ii = 0; ii < numAxes; ++ii)
			{
				axisTable.setRow(ii);
				// Column 0 is the axis number, column 1 the dimension count and column 2 the axis
				// coordinate, so the read order differs from the column order.
				axisNum = axisTable.getAsInt(0);
				axisCoord = axisTable.getAsInt(2);
				dimensionNums = axisTable.getAsInt(1);
				// Scans the whole dimension table once per axis, so the cost is the number of axes
				// times the number of dimension rows.
				dimensions = getDimensions(theSAPData, axisNum, dimensionNums);
				axis = new SBWODPAxisInfo(axisNum, numAxes, axisCoord, dimensionNums, dimensions);
				axes.add(axis);
				if (axis.isSlicer())
				{
					// The result set is marked as soon as any row carries the slicer number;
					// ordinary axes never clear that mark.
					theResultSet.setHasSlicer();
				}
			}
		}
		catch (JBapiException e)
		{
			// Any table access error is wrapped in a provider exception, so callers never receive
			// a partly built array.
			throw new SBWODPException(SBWODPMessageKeys.ERR_GET_ALL_AXES, e);
		}

		return axes.toArray(new SBWODPAxisInfo[0]);
	}

	/**
	 * getDimensions()
	 * 
	 * This method is used to get the dimensions for the selected axis
	 * from the dimension table.
	 * 
	 * @param theSAPData
	 * @param theAxis
	 * @param theDimSize
	 * @return the dimensions on the given axis
	 */
	public static IDimension[] getDimensions(final SBWODPSAPData theSAPData, final int theAxis, final int theDimSize)
	{
		Dimension dim;
		JBapiTable dimTable;
		ArrayList<Dimension> dims;
		int numDims;
		int axisNum;
		String dimensionName;

		dimTable = theSAPData.getData(1);

		try
		{
			numDims = dimTable.getNumRows();
			// The dimension count is used only as a starting capacity; the number returned comes
			// from the matching rows, so the two can differ.
			dims = new ArrayList<Dimension>(theDimSize);

			for (int ii = 0; ii < numDims; ++ii)
			{
				dimTable.setRow(ii);
				axisNum = dimTable.getAsInt(0);
				// A row belongs to this axis only when its column 0 matches the axis number; an
				// axis with no matching rows gets an empty array.
				if (theAxis == axisNum)
				{
					dimensionName = dimTable.getString(1, false);
					dim = new Dimension(dimensionName);
					// The unique name is set to the plain dimension name from column 1.
					dim.setUniqueName(dimensionName);
					// Column 2 is stored as the "DIM_KEY" property, which is the value
					// getDimension compares against.
					dim.setProperty("DIM_KEY", XQEIntegerPool.getInteger(dimTable.getAsInt(2)));
					dims.add(dim);
				}
			}
		}
		catch (JBapiException e)
		{
			throw new SBWODPException(SBWODPMessageKeys.ERR_GET_AXIS_DIMS, e);
		}

		return dims.toArray(new IDimension[0]);
	}

	/**
	 * getDimension()
	 * This method will get the dimension by the provided dimension key
	 * 
	 * @param theDimensionKey
	 * @return the dimension with the provided key, or null if none matches
	 */
	public IDimension getDimension(final int theDimensionKey)
	{
		IDimension dim;
		Integer dimensionKey;

		for (int ii = 0; ii < mDimensions.length; ++ii)
		{
			dim = mDimensions[ii];
			// Assumes every dimension carries an Integer "DIM_KEY", as getDimensions sets it; a
			// dimension without one would throw a NullPointerException here.
			dimensionKey = (Integer) dim.getProperty("DIM_KEY");
			// The first match wins, so duplicate keys on one axis resolve to the earliest row.
			if (dimensionKey.intValue() == theDimensionKey)
			{
				if (SBWODPLog.isOn("DataQuery", LogLevel.TRACE))
				{
					SBWODPLog.getLogger("DataQuery").log(LogLevel.TRACE,
						"AxisInfo.getDimension: Dimension found for key: " + theDimensionKey);
				}
				return dim;
			}
		}

		if (SBWODPLog.isOn("DataQuery", LogLevel.TRACE))
		{
			SBWODPLog.getLogger("DataQuery").log(LogLevel.TRACE,
				"AxisInfo.getDimension: Dimension not found for key: " + theDimensionKey);
		}
		return null;
	}
	
	/**
	 * getDimensions()
	 * 
	 * @return all dimensions of this axis
	 */
	public IDimension[] getDimensions() {
		// Returns the internal array itself, so changes made through it affect this axis.
		return mDimensions;
	}

	/**
	 * @return The number of dimensions on this axis.
	 */
	public int getDimensionNum()
	{
		// Returns the count reported in the axis table, which can differ from the length of
		// getDimensions().
		return mDimensionNums;
	}

	/**
	 * @return Does this axis represent a slicer?
	 */
	public boolean isSlicer()
	{
		return mAxisNum == INT_SLICER_AXIS_NO;
	}

	/**
	 * @return The axis coordinates from SAPBI.
	 */
	public int getAxisCoord()
	{
		return mAxisCoord;
	}

	/**
	 * @return The axis number as reported by SAPBI (255 for slicers).
	 */
	public int getAxisKey()
	{
		return mAxisNum;
	}

	/**
	 * @return The total number of axes, including a slicer axis if present.
	 */
	public int getNumAxes()
	{
		return mTotalAxes;
	}

	/**
	 * Release hook; only traces the release.
	 */
	public void release()
	{
		if (SBWODPLog.isOn("DataQuery", LogLevel.TRACE))
		{
			SBWODPLog.getLogger("DataQuery").log(LogLevel.TRACE,
				"Releasing AxisInfo for axis " + mAxisNum + STR_OF + mTotalAxes);
		}
	}
}
