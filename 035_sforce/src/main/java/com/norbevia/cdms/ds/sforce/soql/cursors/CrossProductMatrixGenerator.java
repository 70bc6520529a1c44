package com.norbevia.cdms.ds.sforce.soql.cursors;

/**
 * This is generator used to generate the cross product matrix.
 *This supports scenarios when there are records from the different levels of the table.
 */
public class CrossProductMatrixGenerator {

	
	/**
	 * Puts a new leading index column of range 0..i-1 in front of every existing row. Rows are
	 * grouped by the new index: e.g. i=2 on [[0],[1]] gives [[0,0],[0,1],[1,0],[1,1]]. A size of
	 * zero or less returns the matrix unchanged, so that level adds no column.
	 */
	private static int[][] getCrossProduct(int i, int[][] matrix) {
		if( i <= 0) return matrix;

		int rows =-1;
		int cols =-1;
		if(matrix.length != 0){
			rows = matrix.length * i;
			cols = matrix[0].length+1;
		}else{
			rows = i;
			cols =1;
		}
		int[][] newMatrix = new int[rows][cols];
		int rownum = 0;
		for (int index = 0; index < i; index++) {
			int rowCount = matrix.length;

			if (rowCount == 0) {
				newMatrix[rownum][0] = index;
				rownum++;
			} else {
				for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
					newMatrix[rownum][0] = index;
					System.arraycopy(matrix[rowIndex], 0, newMatrix[rownum],1,
							matrix[rowIndex].length);
					rownum++;
				}
			}
		}
		return newMatrix;
	}

	public static int[][] getMatrix(int[] sizes)
	{
		// Builds from the last size backwards so the first size varies slowest. For sizes {2,3}
		// this gives 6 rows, from [0,0] through [1,2].
		int[][] temp = new int[0][0];
		for(int i = sizes.length-1; i >=0; i--){
			temp= getCrossProduct(sizes[i],temp);
		}
		return temp;
	}

}
