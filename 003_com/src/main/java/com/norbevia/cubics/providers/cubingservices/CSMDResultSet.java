package com.norbevia.cubics.providers.cubingservices;

import com.zalnenex.mdx.CubeException;
import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.DoubleValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.IntegerValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSet;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Property;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.sapi.ICSCube;
import com.ibm.cubeservices.mdx.sapi.IServerCell;
import com.ibm.cubeservices.mdx.sapi.IServerMDResultSet;
import com.ibm.cubeservices.mdx.sapi.IServerPropertyName;
import com.ibm.cubeservices.mdx.sapi.IServerTuple;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is used to return the results of an MDX statement. The object holds the
 * axes, slicers and calculated members. It also provides methods for retrieving cell
 * values based on a specified ordinal or location.
 */

public class CSMDResultSet
	extends ResultSet
	implements IServerMDResultSet
{

	public CSMDResultSet(ISet[] axes, ISet slicer) throws CubeException {
        super(axes, slicer);
    }

	private IServerTuple slicer = null;
	private static final Common common = Common.getInstance();
	private IServerTuple [] [] m_axes = null;
	private ICSCube cube = null;

	/**
	* Get the axes for a MDX result. This includes the tuples on the axes
	* and properties requested for axis members.
	*/
	public IServerTuple [] [] getCSAxes() {
		// Cache the axes tuple array.
		if ( m_axes == null ) {
			// Built once from the current axes and kept, so later calls return the same arrays.
			ISet[] axes = getAxes();
			// Lazy axes load.
			m_axes = new IServerTuple[axes.length][];
			for ( int i=0; i<axes.length; i++ ) {
				m_axes[i] = setToTupleArray(axes[i]);
			}
		}
		return m_axes;
	}

	private int convertColumnMajorOrdinalToRowMajorOrdinal(int columnOrdinal)
		throws CubeException
	{
		if ( Common.getCubics().traceEnabled() ) { Common.getLog().print(99003, "columnOrdinal: " + columnOrdinal); }

		int rowOrdinal;
		// Converts by way of a location. With axis lengths [2,3], ordinal 4 gives location [1,1]
		// and a row-major ordinal of 1*2+1 = 3.
		int location[] = getLocation(columnOrdinal);

		if ( Common.getCubics().traceEnabled() ) {
			String locationString = "location: [";

			for(int ix=0; ix < location.length; ix++)
			{
				if( ix != 0 ) locationString += ", ";
				locationString += location[ix];
			}
			locationString += "]";

			if ( Common.getCubics().traceEnabled() ) { Common.getLog().print(99003, locationString); }
		}
		rowOrdinal = getRowMajorOrdinal(location);

		if ( Common.getCubics().traceEnabled() ) { Common.getLog().print(99003, "rowOrdinal: " + rowOrdinal); }

		return rowOrdinal;
	}
	public IServerCell getCSCell(int ordinal) throws CubeException {
		// getCellAtOrdinal takes a row-major ordinal, as getCellByRowMajorOrdinal shows, while
		// ordinal here is column-major, as from getOrdinal.
		int rowOrdinal = convertColumnMajorOrdinalToRowMajorOrdinal(ordinal);
		return new CSCell(getCellAtOrdinal(rowOrdinal));
	}


	public Object getCellValue(int ordinal) throws CubeException {
		int rowOrdinal = convertColumnMajorOrdinalToRowMajorOrdinal(ordinal);

		Cell cell = getCellAtOrdinal(rowOrdinal);
		if (cell != null) {
			IValue value = cell.getValue();
			if (value instanceof DoubleValue) {
				// The formatted string is used when it parses as a double; otherwise the
				// unformatted value is returned.
				if (cell.getCellFormat() != null) {
					//Some cell formats like "Hex(1000)" would return a "1000" if we used getDouble
					try {
						return new Double(cell.getStringValue());
					} catch (NumberFormatException e) {
						return new Double(((DoubleValue) value).getDouble());
					}
				}
				else {
					return new Double(((DoubleValue) value).getDouble());
				}
			} else if (value instanceof BooleanValue) {
				return new Boolean(((BooleanValue) value).getBoolean());
			} else if (value instanceof IntegerValue) {
				return new Integer(((IntegerValue) value).getInteger());
			} else if (value instanceof StringValue) {
				return ((StringValue) value).getString();
			} else if ( value != null ) {
				// Other value types fall back to their string form; a null cell or a null value
				// gives null.
				return value.toString();
			}
		}
		return null;
	}

	public Object getCellValue(int[] location) throws CubeException {
		// getCellValue(int) expects a column major ordinal
		int columnOrdinal = getOrdinal(location);
		return getCellValue(columnOrdinal);
	}


	/**
	 * Gets the cube of this object
	 * @return ICSCube
	 */
	public ICSCube getCSCube() {
		return cube;
	}

	/**
	 * Sets the cube for this object
	 * @param cube the cube for this object
	 */
	public void setCSCube(ICSCube cube) {
		this.cube = cube;
	}


	/**
	 *  Getter for the collection of calc members in the passed MDX request
	 * @return collection of calc members from the client request
	 */
	public Map getCSCalcMembers() {
		return getCalcMembers();
	}


	public int getMaxOrdinal()
	{
		// Product of the axis sizes minus one; sizes 2 and 3 give 5. With no axes the result is 0,
		// and any empty axis makes it -1, so every ordinal is then rejected.
		int ord = 1;
		for(int ix=0; ix < getNumberOfAxes(); ix++)
		{
			ISet set = getAxis(ix);
			ord *= set.size();
		}
		return ord-1;
	}

	public int getNumCells() {
		return cellCount();
	}

	public int[] getLocation(long cellOrdinal) throws CubeException
	{
		if( (cellOrdinal < 0) || ( cellOrdinal > this.getMaxOrdinal()) )
			throw new CubeException.InvalidLocationOrOrdinal();

		int location[] = new int[this.getCSAxes().length];
		if (location.length > 0) {

			//we start at end and work our way to 0
			long spot = cellOrdinal;
			// This is the inverse of getColumnMajorOrdinal: the last axis varies fastest, and axis
			// 0 takes the remaining quotient. With lengths [2,3], ordinal 5 gives [1,2].
			for(int i=getCSAxes().length-1; i>0; i--)
			{
				if ( getCSAxes()[i].length > 0 ) {
					location[i] = (int) (spot % (getCSAxes()[i]).length);
					spot = spot/(getCSAxes()[i]).length;
				}
			}
			location[0] = (int)spot;
		}//end if numAxes > 0

		return location;
	}



	public int getOrdinal(int[] location) throws CubeException
	{
		return getColumnMajorOrdinal(location);
	}

	private int getColumnMajorOrdinal(int[] location) throws CubeException {
		//The following method computes the column major ordinal of a multi-dimensional
		//position. "column major" means the least significant dimension is the first in the array,
		//followed by the next dimension, etc. The last dimension is the most significant.
		//Ignoring overflowing integers, this is how we calculate.

		//index = 0;
		//foreach axis
		//{
		//	index = index * lengthOfTheAxis + currentPositionOnAxis
		//}

		//return index;
		if(location.length == 0)
			return 0;

		if( (location == null) || (this.getCSAxes().length != location.length) || (location[0] >= this.getCSAxes()[0].length) )
			throw new CubeException.InvalidLocationOrOrdinal();

		// Axis 0 is the most significant here: for three axes the result is (l0*n1 + l1)*n2 + l2.
		// With axis lengths [2,3], location [0,2] gives 2.
		int ordinal = location[0];

		for( int i = 1; i < location.length; i++ )
		{
			if( location[i] >= this.getCSAxes()[i].length)
			{
				throw new CubeException.InvalidLocationOrOrdinal();
			}
			else
			{
				ordinal = ordinal * ((this.getCSAxes()[i]).length) + location[i];
			}
		}

		return ordinal;
	}

	public int getRowMajorOrdinal(int[] location) throws CubeException {
		//The following method computes the row major ordinal of a multi-dimensional
		//position. "row major" means the least significant dimension is the last in the array,
		//followed by the next dimension, etc. The first dimension is the most significant.
		//This is the opposite of getOrdinal(int[] location).
		//Ignoring overflowing integers, this is how we calculate.

		if(location.length == 0)
			return 0;

		int length = location.length;

		if( (location == null) || (this.getCSAxes().length != location.length) || (location[length-1] >=  this.getCSAxes()[length-1].length))
			throw new CubeException.InvalidLocationOrOrdinal();

		// Axis 0 is the least significant here: for three axes the result is (l2*n1 + l1)*n0 + l0.
		// With axis lengths [2,3], location [0,2] gives 2*2+0 = 4.
		int ordinal = location[length-1];

		for( int i = length-2; i >= 0; i-- )
		{
			if( location[i] >= this.getCSAxes()[i].length )
			{
				throw new CubeException.InvalidLocationOrOrdinal();
			}
			else
			{
				ordinal = ordinal * (this.getCSAxes()[i].length) + location[i];
			}
		}

		return ordinal;
	}

	/**
	 * Get the properties associated with the members on the specified axis.
	 * @param axisId Axis to retrieve from.
	 * @return array of property names of the member properties on the specified axis, or null on error.
	 */
	public IServerPropertyName[] getPropertyNames(int axisId)
	{
		try
		{
		ArrayList properties = this.getPropertiesOnAxis(axisId, false);
		// An axis with no properties gives an empty array; any exception is printed, and null is
		// returned instead.
		if (properties == null) return new IServerPropertyName[0];

		int idx = 0;
		IServerPropertyName[] propNames = new IServerPropertyName[properties.size()];
		CSPropertyName prop = null;

		Iterator it = properties.iterator();
		Property property;
		while (it.hasNext())
		{
			prop = null;
			property = (Property)it.next();
			// Properties that are not already CSPropertyName are wrapped so every element is an
			// IServerPropertyName.
			if (property instanceof CSPropertyName)
				prop = (CSPropertyName)property;
			else
				prop = new CSPropertyName(property.getName(), property.getLevel(), property.getHierarchy(), property.getDimension(), property.isUserDefined());
			propNames[idx] = prop;
			idx++;
		}
		return propNames;
		}
		catch (Exception e)
		{
			System.err.println("E: " + e);
		}
		return null;
	}

	/**
	 * Get the slicer tuple
	 */
	public IServerTuple getCSSlicer()
	{
		if (this.slicer == null)
		{
			ISet set = getSlicer();
			// Only the first slicer tuple is used. A missing or empty slicer leaves the field
			// null, so it is looked up again on the next call.
			if (set != null && set.size() > 0)
			{
				slicer = new CSTuple(set.getTuple(0).getMembers(), true);
			}
		}
		return slicer;
	}

	/**
	 * Indicates if this result is a result of a MDX DDL statement.
	 * @return boolean indicating if this object is a DDL result. We always return the same - false.
	 */
	public boolean isDDLResult() {
		return false;
	}

	public boolean isMDResultSet()
	{
		return true;
	}

	public boolean isV5Result()
	{
		return false;
	}

	private IServerTuple[] setToTupleArray(ISet subject)
	{
		IServerTuple[] result = new IServerTuple[(int)subject.size()];
		for ( int i=0; i<result.length; i++)
		{
			// Axis tuples are built with false; the slicer tuple is built with true.
			result[i] = new CSTuple( subject.getTuple(i).getMembers(), false);
		}
		return result;
	}

	public IServerCell getCellByRowMajorOrdinal(int rowMajorOrdinal)
	{
		IServerCell retVal = null;
		retVal = new CSCell(getCellAtOrdinal(rowMajorOrdinal));

		return retVal;
	}


	public int[] getLocationFromRowMajorOrdinal(int rowMajorOrdinal) throws CubeException
	{
		if( (rowMajorOrdinal < 0) || ( rowMajorOrdinal > this.getMaxOrdinal()) )
			throw new CubeException.InvalidLocationOrOrdinal();

		int location[] = new int[this.getCSAxes().length];
		if (location.length > 0) {

			//this time we start at start and work our way to end
			for(int i=0; i< getCSAxes().length -1; i++)
			{
				if ( getCSAxes()[i].length > 0 ) {
					location[i] = rowMajorOrdinal % getCSAxes()[i].length ;
					rowMajorOrdinal = rowMajorOrdinal/ (getCSAxes()[i]).length;
				}
			}
			location[getCSAxes().length  -1] = rowMajorOrdinal;
		}//end if numAxes > 0

		return location;
	}
}
