package com.ibm.cubeservices.advisor;

/**
 * specialized query class with size projection capability
 */
public class CubeQueryCandidate extends CubeQuery {

	/**
	 * the rows returned by this query in detail
	 */
	private double mRows = 0.0;

	/**
	 * the row length of this query
	 */
	private int mWidth = 0;

	/**
	 * Constructor with default query parameters
	 */
	public CubeQueryCandidate() {
		// set default values
		// no rows
		mRows = 0.0;
		// no width
		mWidth = 0;
	}

	/**
	 * set the query rows in detail
	 * 
	 * @param pRows
	 */
	public void setRows(double pRows) {
		mRows = pRows;
	}

	/**
	 * get the query rows in detail
	 * 
	 * @return query rows
	 */
	public double getRows() {
		return mRows;
	}

	/**
	 * set the row length
	 * 
	 * @param pWidth
	 */
	public void setWidth(int pWidth) {
		mWidth = pWidth;
	}

	/**
	 * get the row length
	 * 
	 * @return width
	 */
	public int getWidth() {
		return mWidth;
	}

	/**
	 * compute the query size as rows times row length
	 * 
	 * @return query size
	 */
	public double getSize() {
		// Rows times width; 1000 rows of width 40 give 40000. Either left at its default of 0
		// gives 0.
		double size = mRows * mWidth;
		return size;
	}
}
