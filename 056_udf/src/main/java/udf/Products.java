package udf;

import com.norbevia.xqe.function.udf.sdk.Table;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The following class will implement a table function
 * 
 * Input: None
 * Return: Object
 */
public class Products {
	/**
	 * SerialVersionUID to ensure compatibility of loaded classes
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Initialized an object of arrays to hold rows and columns
	 * 
	 */
	private static Object[][] rows = {
			{ "Drinks", "Diary", "Milk", "Semi-Skimmed", Double.valueOf(12)},
			{ "Drinks", "Alc", "Wine", "Claret", Double.valueOf(14)},
			{ "Drinks", "Non-Alc", "Cola", "Diet Coke", Double.valueOf(6)},
			{ "Non-Con", "Periodicals", "Newspapers", "The Times", Double.valueOf(18)},
			{ "Non-Con", "Household", "Kitchen", "Scourers", Double.valueOf(1)},
			{ "Non-Con", "Periodicals", "Magazines", "The Economist", Double.valueOf(13)},
			{ "Food", "Frozen", "Frozen Fish", "Frozen Haddock", Double.valueOf(12)},
			{ "Food", "Snacks", "Crisps", "Salt and Vinegar Crisps", Double.valueOf(7)},
			{ "Food", "Cereals", "Cornflakes", "Healthy Cornflakes", Double.valueOf(9)},
			{ "Food", "Tinned", "Tinned Veg", "Tinned Peas", Double.valueOf(12)},
			};

	
	/**
	 * Enumerate the product rows
	 * @return A new result set for the product table 
	 */
	public static ResultSet enumerate() {
		// Each call gets its own cursor over the shared rows, so several enumerations do not
		// interfere.
		return new ProductsTable();
	}

	/**
	 * Products table will extend our table, will control the row count
	 * and appends the next row in the result as well
	 */
	private static class ProductsTable extends Table {

		/**
		 * Private indexing to keep track of current row
		 */
		private int index;

		/**
		 * The current row
		 */
		private Object[] row;

		/**
		 * Constructor for the Products table object
		 */
		public ProductsTable() {}

		/**
		 * Move the result set object to the next row
		 * 
		 * @return true if the result set is not over
		 */
		public boolean next() {
			// index runs from 0 to rows.length; reaching the end returns false and leaves row on
			// the last row.
			if (index == rows.length) return false;
			// The row array is shared, not copied, so a change through getObject would show in
			// later enumerations.
			row = rows[index++];
			return true;
		}

		/**
		 * Get the specified column as a String
		 * 
		 * @param column Column to return
		 * @return the column value
		 */
		public String getString(int column) {
			// Columns are 1-based; columns 1-4 hold Strings and column 5 holds a Double.
			return (String)row[column-1];
		}

		/**
		 * Get the specified column as a double
		 * 
		 * @param column Column to return
		 * @return the column value
		 */
		public double getDouble(int column) {
			// Only column 5 holds a Double; other columns throw ClassCastException.
			return ((Double)row[column-1]).doubleValue();
		}

		/**
		 * Get the specified column as a Object
		 * 
		 * @param column Column to return
		 * @return the column value
		 */
		public Object getObject(int column) {
			return row[column-1];
		}

		/**
		 * Test if the last value read was SQL NULL
		 * 
		 * @return - Always false
		 */
		@Override
		public boolean wasNull() throws SQLException {
			// No cell in rows is null, so no value is reported as SQL NULL.
			return false;
		}
	}
}
