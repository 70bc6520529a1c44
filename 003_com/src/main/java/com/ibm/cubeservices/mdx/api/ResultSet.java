/*
 * Wraps the parts of a query result decoded from the server and answers cell requests by
 * translating between locations, ordinals and row-major ordinals, using axis lengths computed once
 * in the constructor. The constructor also gives every Member on the axes and slicer one shared
 * ScopedMetadata built from the query's calculated members. drillThrough turns a cell's
 * coordinates back into a DRILLTHROUGH statement and runs it through the cube's connection. After
 * close, most accessors throw ClosedResultSet; getCube, getStatementId and getCalcMembers keep
 * working.
 */
package com.ibm.cubeservices.mdx.api;

import com.ibm.cubeservices.mdx.common.CellData;
import com.ibm.cubeservices.mdx.common.MDXException;

/**
 * A multidimensional result as the server sent it: the axes' tuples, the slicer, the property
 * names per axis and the cell values.
 * <p>
 * A cell ordinal has axis 0 as its outermost index, as the server sends the cells and the cell
 * data keeps them (see CellData.add); in a row-major ordinal axis 0 varies fastest, as in XMLA.
 */
public class ResultSet implements IMDResultSet {
	private String stmtId;
	private ICube cube;
	private Tuple[][] axes;
	private CellData cellData;
	private Tuple slicer;
	private PropertyNameClient[][] propNames;
	private ICalcMember[] calcMembers;
	/**
	 * Number of tuples on each axis, indexed by axis id; empty when there are no axes, which makes
	 * the only valid location the empty array and its ordinal 0.
	 */
	private int[] axisLengths;
	private boolean closed = false;

	public ResultSet(String stmtId, ICube cube, Tuple[][] axes, CellData cellData, Tuple slicer,
			PropertyNameClient[][] propNames, ICalcMember[] calcMembers) throws MDXException {
		this.stmtId = stmtId;
		this.cube = cube;
		this.axes = axes;
		this.cellData = cellData;
		this.slicer = slicer;
		this.propNames = propNames;
		this.calcMembers = calcMembers;
		// A null axes array yields zero axis lengths rather than a null field, so the ordinal
		// loops run zero times instead of failing.
		if (axes == null) {
			axisLengths = new int[0];
		} else {
			axisLengths = new int[axes.length];
			for (int i = 0; i < axes.length; i++)
				axisLengths[i] = axes[i].length;
		}
		// The members of this result look up query-scope calculated members here
		ScopedMetadata sm = new ScopedMetadata(calcMembers);
		// Every tuple on every axis, and the slicer below, gets the shared metadata before the
		// result is handed out, so its members can find query-scope calculated children.
		if (axes != null) {
			for (int i = 0; i < axes.length; i++)
				for (int j = 0; j < axes[i].length; j++)
					setScopedMetadata(axes[i][j], sm);
		}
		if (slicer != null)
			setScopedMetadata(slicer, sm);
	}

	private static void setScopedMetadata(Tuple t, ScopedMetadata sm) throws MDXException {
		IMember[] members = t.getMembers();
		for (int k = 0; k < members.length; k++) {
			// Only Member instances accept scoped metadata; other IMember implementations are left
			// as they are.
			if (members[k] instanceof Member)
				((Member) members[k]).setScopedMetadata(sm);
		}
	}

	/**
	 * Property names that came with only a level name (the cube had no metadata yet) are tied to
	 * their level now that the cube has it.
	 */
	public void resolvePropertyNames() throws MDXException {
		if (propNames == null)
			return;
		for (int i = 0; i < propNames.length; i++) {
			for (int j = 0; j < propNames[i].length; j++) {
				PropertyNameClient p = propNames[i][j];
				// Only entries with a level name but no level are replaced; a new
				// PropertyNameClient is built because its fields are final, with the level found
				// by cube.lookupLevel from the unique name.
				if (p != null && p.getLevel() == null && p.getLevelName() != null)
					propNames[i][j] = new PropertyNameClient(p.getName(), cube.lookupLevel(p.getLevelName()));
			}
		}
	}

	public String getStatementId() {
		return stmtId;
	}

	public ICalcMember[] getCalcMembers() {
		return calcMembers;
	}

	private void checkOpen() throws MDXException {
		if (closed)
			throw new MDXException.ClosedResultSet();
	}

	public ICube getCube() throws MDXException {
		return cube;
	}

	public ITuple[][] getAxes() throws MDXException {
		checkOpen();
		return axes;
	}

	public ITuple getSlicer() throws MDXException {
		checkOpen();
		return slicer;
	}

	public IPropertyName[] getPropertyNames(int axisId) throws MDXException {
		checkOpen();
		// No property names at all, or an axis id outside their rows, is reported as an invalid
		// location.
		if (propNames == null || axisId < 0 || axisId >= propNames.length)
			throw new MDXException.InvalidLocationOrOrdinal();
		return propNames[axisId];
	}

	public int getNumCells() throws MDXException {
		checkOpen();
		return cellData.getNumCells();
	}

	/**
	 * The highest cell ordinal, one less than the number of cells.
	 */
	public int getMaxOrdinal() throws MDXException {
		// With no cells this is -1, so checkOrdinal rejects every ordinal.
		return getNumCells() - 1;
	}

	public int getOrdinal(int[] location) throws MDXException {
		checkLocation(location);
		int ordinal = 0;
		// Axis 0 is the outermost index: with axis lengths {3, 4}, location {2, 1} gives
		// (0*3+2)*4+1 = 9.
		for (int i = 0; i < axisLengths.length; i++)
			ordinal = ordinal * axisLengths[i] + location[i];
		return ordinal;
	}

	public int getRowMajorOrdinal(int[] location) throws MDXException {
		checkLocation(location);
		int ordinal = 0;
		// Walks the axes from last to first so axis 0 varies fastest: lengths {3, 4} and location
		// {2, 1} give (0*4+1)*3+2 = 5.
		for (int i = axisLengths.length - 1; i >= 0; i--)
			ordinal = ordinal * axisLengths[i] + location[i];
		return ordinal;
	}

	public int[] getLocation(long cellOrdinal) throws MDXException {
		checkOrdinal(cellOrdinal);
		int[] location = new int[axisLengths.length];
		// Inverse of getOrdinal, taking the last axis first: ordinal 9 with lengths {3, 4} gives
		// location[1] = 9%4 = 1, then 9/4 = 2 and location[0] = 2%3 = 2.
		for (int i = axisLengths.length - 1; i >= 0; i--) {
			location[i] = (int) (cellOrdinal % axisLengths[i]);
			cellOrdinal /= axisLengths[i];
		}
		return location;
	}

	public int[] getLocationFromRowMajorOrdinal(int rowMajorOrdinal) throws MDXException {
		checkOrdinal(rowMajorOrdinal);
		int[] location = new int[axisLengths.length];
		// Inverse of getRowMajorOrdinal, taking axis 0 first: 5 with lengths {3, 4} gives
		// location[0] = 5%3 = 2, then 5/3 = 1 and location[1] = 1%4 = 1.
		for (int i = 0; i < axisLengths.length; i++) {
			location[i] = rowMajorOrdinal % axisLengths[i];
			rowMajorOrdinal /= axisLengths[i];
		}
		return location;
	}

	private void checkLocation(int[] location) throws MDXException {
		checkOpen();
		// A location needs exactly one in-range position per axis; a null, short or long array is
		// rejected before any position is read.
		if (location == null || location.length != axisLengths.length)
			throw new MDXException.InvalidLocationOrOrdinal();
		for (int i = 0; i < location.length; i++) {
			if (location[i] < 0 || location[i] >= axisLengths[i])
				throw new MDXException.InvalidLocationOrOrdinal();
		}
	}

	private void checkOrdinal(long ordinal) throws MDXException {
		// Ordinals must lie in 0..getMaxOrdinal; this also reaches checkOpen through getNumCells.
		if (ordinal < 0 || ordinal > getMaxOrdinal())
			throw new MDXException.InvalidLocationOrOrdinal();
	}

	public Object getCellValueByRowMajorOrdinal(int rowMajorOrdinal) throws MDXException {
		return getCellValue(getLocationFromRowMajorOrdinal(rowMajorOrdinal));
	}

	public Object getCellValue(int[] location) throws MDXException {
		return cellData.getCellValue(getOrdinal(location));
	}

	public Object getCellValue(int ordinal) throws MDXException {
		checkOrdinal(ordinal);
		return cellData.getCellValue(ordinal);
	}

	public ICell getCell(int ordinal) throws MDXException {
		return new Cell(ordinal, getCellValue(ordinal));
	}

	public ICell getCell(int[] location) throws MDXException {
		return getCell(getOrdinal(location));
	}

	public ICell getCellByRowMajorOrdinal(int rowMajorOrdinal) throws MDXException {
		// The row-major ordinal goes to a location and then to the plain ordinal, so the Cell
		// carries the plain ordinal, not the one passed in.
		return getCell(getOrdinal(getLocationFromRowMajorOrdinal(rowMajorOrdinal)));
	}

	public ICell[] getCellSet(int startOrdinal, int endOrdinal) throws MDXException {
		checkOrdinal(startOrdinal);
		checkOrdinal(endOrdinal);
		// Both ends are checked first; when the end is below the start the array is empty instead
		// of negative-sized.
		ICell[] cells = new ICell[Math.max(0, endOrdinal - startOrdinal + 1)];
		for (int i = 0; i < cells.length; i++)
			cells[i] = getCell(startOrdinal + i);
		return cells;
	}

	public IDrillThroughResultSet drillThrough(long cellOrdinal) throws MDXException {
		return drillThrough(cellOrdinal, -1, null);
	}

	public IDrillThroughResultSet drillThrough(long cellOrdinal, long maxRows) throws MDXException {
		return drillThrough(cellOrdinal, maxRows, null);
	}

	/**
	 * Sends a DRILLTHROUGH statement for the cell's coordinates: the members of the cell's tuple on
	 * each axis and of the slicer.
	 */
	public IDrillThroughResultSet drillThrough(long cellOrdinal, long maxRows, String returnClause)
			throws MDXException {
		// getLocation validates the ordinal; each axis's tuple at the cell's position adds its
		// members in axis order, and the slicer's members follow.
		int[] location = getLocation(cellOrdinal);
		StringBuffer tuple = new StringBuffer();
		for (int i = 0; i < location.length; i++)
			appendMembers(tuple, axes[i][location[i]]);
		if (slicer != null)
			appendMembers(tuple, slicer);
		StringBuffer mdx = new StringBuffer("DRILLTHROUGH ");
		if (maxRows > 0)
			mdx.append("MAXROWS ").append(maxRows).append(' ');
		// With members [A] and [B] and maxRows 10 the text is DRILLTHROUGH MAXROWS 10 SELECT
		// {([A], [B])} ON 0 FROM followed by the cube's unique name; MAXROWS is left out for
		// maxRows of 0 or less, which covers the -1 of the shorter overloads.
		mdx.append("SELECT {(").append(tuple).append(")} ON 0 FROM ").append(cube.getUniqueName());
		if (returnClause != null && returnClause.length() > 0)
			mdx.append(" RETURN ").append(returnClause);
		// The cube must be a Cube so its connection can run the text, and the result is cast to a
		// drill-through set, so any other kind of result raises ClassCastException.
		IResultSet rs = ((Cube) cube).getConnection().execute(mdx.toString());
		return (IDrillThroughResultSet) rs;
	}

	private static void appendMembers(StringBuffer sb, ITuple t) throws MDXException {
		IMember[] members = t.getMembers();
		for (int k = 0; k < members.length; k++) {
			// A separator goes before every member except the first in the whole buffer, so
			// members from different tuples join into one comma-separated list.
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(members[k].getUniqueName());
		}
	}

	public void close() throws MDXException {
		// Only marks the result closed; the axes and cell data stay referenced.
		closed = true;
	}

	public boolean isMDResultSet() {
		return true;
	}

	public boolean isDDLResult() {
		return false;
	}

	public boolean isDrillThroughResultSet() {
		return false;
	}

	public boolean isV5Result() {
		return false;
	}

	/**
	 * Pairs an ordinal with the value read at creation; nothing changes either afterwards.
	 */
	private static class Cell implements ICell {
		private int ordinal;
		private Object value;

		Cell(int ordinal, Object value) {
			this.ordinal = ordinal;
			this.value = value;
		}

		public int getOrdinal() throws MDXException {
			return ordinal;
		}

		public Object getValue() throws MDXException {
			return value;
		}
	}
}
