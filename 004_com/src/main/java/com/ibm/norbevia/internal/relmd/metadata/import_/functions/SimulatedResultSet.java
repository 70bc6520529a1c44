package com.ibm.norbevia.internal.relmd.metadata.import_.functions;

import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSet;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetIterator;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetValues;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * <p>This class emulates a database result set but without the connection to the
 * database.</p> 
 *
 */
public class SimulatedResultSet implements VendorAccessResultSet, VendorAccessResultSetIterator, VendorAccessResultSetValues
{
	/**
	 * <p>A result row is simply a list of the values in the columns of the row.</p>
	 *
	 */
	private class Row extends ArrayList<String>
	{	
		protected Row(String [] data) 
		{
			for (String datum : data) {
				add(datum);
			}
		}
		protected Row() {
		}
	}
	
	private ArrayList<Row> rows = new ArrayList<Row>();
	int currentRow = -1;
	
	/**
	 * <p>Add a row to the set.</p>
	 * 
	 * @param data column values for the row.
	 */
	public void addRow(String... data)
	{
		rows.add(new Row(data));
	}
	
	/**
	 * <p>Copy the current row from a conventional result set and append to our
	 * simulated result set.</p>
	 * 
	 * @param rs	conventional result set.
	 * @param columns	indices of columns to be included in the row.
	 * @throws SQLException
	 */
	public void addRow(ResultSet rs, int... columns) throws SQLException
	{
		Row row = new Row();
		try {
			for (int col : columns) {
				String s = rs.getString(col);
				// Maps an SQL NULL to a Java null so the copied row keeps nulls as they were.
				if (rs.wasNull())
					s = null;
				row.add(s);
			}
		} catch (SQLException e) {
			// On failure the source result set is closed before the exception is rethrown, so the
			// caller must not use it afterwards.
			rs.close();
			throw e;
		}
		rows.add(row);
	}
	
	/**
	 * <p>Copy all rows from a conventional result set.  The supplied result set is
	 * closed upon retrieving them.</p>
	 * 
	 * @param rs
	 * @param columns
	 * @throws SQLException
	 */
	public void addAll(ResultSet rs, int... columns) throws SQLException
	{
		while (rs.next()) {
			addRow(rs, columns);
		}
		rs.close();
	}
	
	/**
	 * @return number of rows in the set
	 */
	public int size()
	{
		return rows.size();
	}
	
	/**
	 * Delete the current row.
	 * 
	 * note: next() must have been called.
	 */
	public void deleteCurrentRow()
	{
		if (this.currentRow >= 0) {
			rows.remove(currentRow);
			// Steps back one position so the next call to next() lands on the row that moved into
			// the deleted slot. For example, deleting row 2 leaves currentRow at 1, and next()
			// then reads the former row 3.
			currentRow--;
		}
	}

	/**
	 * <p>reset the result set to the point before the first row.
	 */
	public void reset()
	{
		currentRow = -1;
	}
	
	public VendorAccessResultSetIterator iterator() {
		return this;
	}
	
	public VendorAccessResultSetValues values() {
		return this;
	}
	
	public void close()
	{
		for (Row row : rows)
		{
			row.clear();
		}
		rows.clear();
		// Clearing all rows also moves the cursor back to before the first row, so a later next()
		// returns false.
		reset();
	}
	
	public boolean next() {
		// The position keeps growing on each call past the end. It only returns to -1 through
		// reset() or close().
		currentRow++;
		return (currentRow < rows.size());
	}	
	
	public String stringValue(int index) {
		// Column indices are 1-based as in JDBC, so index 1 reads the first value. Calling this
		// before next() or after next() returns false throws because the row index is out of
		// range.
		return rows.get(currentRow).get(index-1);
	}

	public Integer intValue(int signatureIndex) {
		// Throws NumberFormatException for a non-numeric value and for a null value.
		return Integer.valueOf(stringValue(signatureIndex));
	}

	
	public String toString()
	{
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < rows.size(); i++)
		{
			b.append(i);
			b.append(" : ");
			b.append(rows.get(i).toString());
			b.append("\n");
		}
		return b.toString();
	}
}
