package udf;

import com.norbevia.xqe.function.udf.sdk.Table;

import java.sql.ResultSet;

/**
 * This class implements a table function to view student performance
 * 
 * Input: None
 * Return: A table of object with student information
 * 
 */
public class Students {
	/**
	 * SerialVersionUID to ensure compatibility of loaded classes
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Object array to store the results
	 */
	private static Object[][] rows = {
			{ 1, "Smith", new Integer[] { 78, 84, 91 } },
			{ 2, "Taylor", new Integer[] { 65, 78, 72 } },
			{ 3, "Casey", new Integer[] { 54, 88, 98 } }
			};

	/**
	 * Not meant to be instantiated
	 */
	private Students() {}

	/**
	 * The student method will enumerate and return a students table class
	 * @return A table of students
	 */
	public static ResultSet students() {
		// Each call gets its own cursor over the shared rows.
		return new StudentsTable();
	}

	/**
	 * Table class for holding a students result set
	 */
	private static class StudentsTable extends Table {
		/**
		 * Index for the current row in the result set
		 */
		private int index;
		
		/**
		 * Row object to hold the array data from the rows object
		 */
		private Object[] row;

		/**
		 * StudentsTable constructor to implement the methods
		 */
		public StudentsTable() {}

		/**
		 * Get next row from the result set and return a boolean
		 * @return If the result set is not over or returns true
		 */
		public boolean next() {
			// index goes from 0 to rows.length; after the last row every call returns false.
			if (index == rows.length) return false;
			row = rows[index++];
			return true;
		}

		/**
		 * Get a value from the object of objects
		 * @param column - Column to return
		 * @return the column value
		 */
		public Object getObject(int column) {
			// Columns are 1-based: 1 is the Integer id, 2 the name, and 3 the shared Integer[] of
			// three marks.
			return row[column-1];
		}
	}
}
