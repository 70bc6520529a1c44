package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor;

import java.util.Random;

/**
 * Represents a set of coordinates in an N dimensional space. Each position has a
 * minimum, a maximum and a current value. The values can be set directly or stepped
 * through like an odometer with first, next and last, where the rightmost position
 * moves fastest.
 * 
 * Example:
 * 
 *   Combination c = new Combination();
 *   c.setNumPositions(2);
 *   c.setMaximum(0, 6);
 *   c.setMinimum(0, 5);
 *   c.setMaximum(1, 9);
 *   c.setMinimum(1, 7);
 * 
 *   for (c.first(); !c.isEof(); c.next()) { write out combination }
 */
public class Combination {
	// The number of positions in the set.
	private int numPositions = 0;
	// The minimum values for position, represented by the integer number array index.
	private int[] minimums = null;
	// The maximum values for position, represented by the integer number array position.
	private int[] maximums = null; 
	// The current values for position, represented by the integer number array position.
	private int[] values = null;
	// The end flag is set by first and next.
	private boolean eof = false;
	
	/**
	* Default constructor.
	*/   
	public Combination() {
	}
	
	/**
	 * Set the number of positions in the set and instantiate the data.
	 *  
	 * @param pNumPositions
	 *         This is the number of positions in the set this combination represents.
	 *    
	 * @exception IllegalArgumentException
	 *             Thrown when the number of positions is negative. 
	 */
	public void setNumPositions(int pNumPositions) {
		if (pNumPositions < 0) {
			throw new IllegalArgumentException("Number of positions is negative");
		}

		// Fields are reset before reallocation so that an earlier size never survives. The
		// negative case has already thrown, so the following test is always true.
		numPositions = 0;
		minimums = null;
		maximums = null;
		values = null;
		
		if (pNumPositions >= 0) {
			numPositions = pNumPositions;
			minimums = new int[pNumPositions];
			maximums = new int[pNumPositions];
			values = new int[pNumPositions];
		
			// Initialize all the data.
			for (int position=0; position < pNumPositions; position++ ) {
				minimums[position] = 0;
				maximums[position] = 0;
				values[position] = 0;
			}
		}
		
		// Resets the values to the minimums and sets eof, which is true when there are zero
		// positions.
		first();
	}
	
	/**
	 * Get the number of positions in the set.
	 * 
	 * @return
	 *        This is the number of positions in the set this combination represents.
	 *        A negative number is impossible.
	 */
	public int getNumPositions() {
		return numPositions;
	}
	
	/**
	 * Set the minimum for a position in the set, please remember the position is 0
	 * based so the highest number is truly the number of elements in the set less 1.
	 * 
	 * @param position
	 *        Is the position whose value is being set, can never be a larger
	 *        number than the number of positions.
	 * @param newMinimum
	 *        Is the minimum for the position being set, can be anything however 
	 *        if it is larger than the position's maximum then an exception is
	 *        thrown.   
	 *        
	 * @exception IllegalArgumentException
	 *             Thrown when the minimum is greater than the current maximum.
	 */
	public void setMinimum(int position, int newMinimum) {
		// Only the position's current maximum is checked. Because a new instance has all bounds at
		// 0, setMaximum must be called before a positive minimum is set, as in the class example.
		if ( newMinimum > maximums[position] ) {
			throw new IllegalArgumentException(newMinimum + " greater than maximum " + maximums[position]);
		} else {
			minimums[position] = newMinimum;
			// The value is pulled up so that it stays inside the range.
			if ( values[position] < newMinimum ) {
				values[position] = newMinimum;
			}
		}
	}
	
	/**
	 * Set the maximum for a position in the set, please remember the position is 0
	 * based so the highest number is truly the number of elements in the set less 1.
	 * 
	 * @param position
	 *        Is the position whose value is being set, can never be a larger
	 *        number than the number of positions.
	 * @param newMaximum
	 *        Is the maximum for the position being set, can be anything however 
	 *        if it is smaller than the position's minimum then an exception is
	 *        thrown.   
	 *        
	 * @exception IllegalArgumentException
	 *             Thrown when the maximum is less than the current minimum. 
	 */
	public void setMaximum(int position, int newMaximum) {
		if ( newMaximum < minimums[position] ) {
			throw new IllegalArgumentException(newMaximum + " less than minimum " + minimums[position]);
		} else {
			maximums[position] = newMaximum;
			if ( values[position] > newMaximum ) {
				values[position] = newMaximum;
			}
		}
	}
	
	/**
	 * Set the value for a position in the set, please remember the position is 0
	 * based so the highest number is truly the number of elements in the set less 1.
	 * 
	 * @param position
	 *        Is the position whose value is being set, can never be a larger
	 *        number than the number of positions.
	 * @param newValue
	 *        Is the value for the position being set, can be anything between the
	 *        minimum and the maximum inclusive otherwise the exception is thrown.   
	 *        
	 * @exception IllegalArgumentException
	 *             Thrown when the value is less than the current minimum or greater 
	 *             than the current maximum.
	 */
	public void setValue(int position, int newValue) {
		if ( newValue >= minimums[position] && newValue <= maximums[position] ) {
			values[position] = newValue;
		} else {
			String msg = String.format("Position %d specified as %d which isn't in the range %d to %d",
					position, newValue, minimums[position], maximums[position]);
			throw new IllegalArgumentException(msg);
		}
	}
	
	/**
	 * Set the values for all the positions in the set, please remember the position is 0
	 * based so the highest number is truly the number of elements in the set less 1 thus 
	 * this method is not for the first n positions, it is for all the positions. 
	 * 
	 * @param newValues
	 *        Is the string representation of the new values the positions should
	 *        change to, an example would be (0,2,4).   
	 *        
	 * @exception IllegalArgumentException
	 *             Thrown when one of the values is not a number and number between
	 *             the minimum and maximums or there are the wrong number of values.
	 */
	
	public void setValues(String newValues) {
		if (!newValues.startsWith("(") || !newValues.endsWith(")")) {
			throw new IllegalArgumentException("Format is (n,...,n)");
		}
		
		// For "(0,2,4)" this leaves "0,2,4". Integer.valueOf throws NumberFormatException on a
		// non-numeric part such as " 2" with a space.
		String excludeParenthesis = newValues.substring(1, newValues.length()-1);
		String[] numbers = excludeParenthesis.split(",");
		
		// split drops trailing empty strings, so "()" yields one empty element and fails this
		// check unless there is exactly one position, in which case the number parse then throws.
		if (numbers.length != numPositions) {
			String msg = 
				String.format("%s does not have %d numbers", newValues, numPositions);
			throw new IllegalArgumentException(msg);
		}
		
		for(int position=0; position < numPositions; position++) {
			// Values are written position by position, so a failure part way through leaves the
			// earlier positions already changed.
			int value = Integer.valueOf(numbers[position]);
			// The following method call will only succeed if the value passed in
			// is within the range for the position, in other words will throw an
			// exception if it is not.
			setValue(position, value);
		}
	}
	
	/**
	 * Get the minimum value for position in the set, please remember the position is 0
	 * based so the highest number is truly the number of elements in the set less 1.
	 * 
	 * @param position
	 *        Is the position whose value is being retrieved, can never be a larger
	 *        number than the number of positions.
	 *       
	 * @return
	 *        This is the minimum value of the position in the set. 
	 */
	public int getMinimum(int position) {
		return (minimums[position]);
	}

	/**
	 * Get the maximum value for a position in the set, please remember the position is 0
	 * based so the highest number is truly the number of elements in the set less 1.
	 * 
	 * @param position
	 *        Is the position whose value is being retrieved, can never be a larger
	 *        number than the number of positions.
	 *        
	 * @return
	 *        This is the maximum value of the position in the set. 
	 */
	public int getMaximum(int position) {
		return (maximums[position]);
	}
	
	/**
	 * Get the current value for position in the set, please remember the position 
	 * is 0 based so the highest number is truly the number of elements in the set 
	 * less 1.
	 * 
	 * @param position
	 *        Is the position whose current value is being retrieved, can 
	 *        never be a larger number than the number of positions.
	 *       
	 * @return
	 *        This is the current value of the position in the set. 
	 */
	public int getValue(int position) {
		return (values[position]);
	}
	
	/**
	 * Get the sum, over all positions, of the number of values each position can take.
	 * 
	 * @return
	 *        This is the number of total values. 
	 */ 
	public int getNumberOfValues() {
		// This is a sum, not a product. Ranges 5-6 and 7-9 give 2 + 3 = 5.
		int numberOfValuesForAllPositions = 0;
		for (int position=0; position< numPositions; position++) {
			numberOfValuesForAllPositions += getNumberOfValuesAtPosition(position);
		}
		return numberOfValuesForAllPositions;
	}
	
	private int getNumberOfValuesAtPosition(int position) {
		// Both ends are inclusive, so min 7 and max 9 give 3 values.
		return maximums[position] - minimums[position] + 1;
	}
	
	/**
	 * Get the number of turns the current values are away from the minimums, i.e. the sum over
	 * all positions of value minus minimum.
	 * 
	 * @return
	 *        This is the number of turns the value represents relative to the minimums. 
	 */ 
	public int getNumberOfTurns() {
		int numberOfTurns = 0;
		for (int position=0; position< numPositions; position++) {
			numberOfTurns += values[position] - minimums[position];
		}
		return numberOfTurns;
	}
	
	/**
	 * Get the maximum number of turns possible for the entire set which is the sum of the maximum 
	 * loop counts for all the positions.
	 * 
	 * @return
	 *        This is the number of total turns. 
	 */ 
	public int getMaxNumberOfTurns() {
		int numberOfTurns = 0;
		for (int position=0; position< numPositions; position++) {
			numberOfTurns += maximums[position] - minimums[position];
		}
		return numberOfTurns;
	}
	
	/**
	 * Get the number of possible combinations in the space, which is the product of the number
	 * of values at each position, or 0 when there are no positions. A double is used since the
	 * result can be too large for an int.
	 * 
	 * @return
	 *        This is the number of total combinations. 
	 */
	public double getNumberOfCombinations() {
		// With ranges 5-6 and 7-9 the result is 2 * 3 = 6 combinations.
		double numberOfCombinations = 1;
		
		// Zero positions returns 0 rather than the empty product 1.
		if (numPositions == 0) {
			return 0;
		}
		
		for (int position = 0; position < numPositions; position++) {
			numberOfCombinations = numberOfCombinations * getNumberOfValuesAtPosition(position);
		}
		return numberOfCombinations;
	}
	
	/**
	 * Get the number of combinations covered by the current values, i.e. the combinations lying
	 * between the minimums and the current values inclusive, or 0 when there are no positions.
	 * An example would be minimums of 0 and a current value of <2,1,2>, which covers 3*2*3 = 18
	 * combinations.
	 * 
	 * @return
	 *        This is the number of spaces covered by the current value against the minimums. 
	 */
	public double getNumberOfCombinationsCovered() {
		double numberOfCombinationsCovered = 1;
		
		if (numPositions == 0) {
			return 0;
		}
		
		for (int position = 0; position < numPositions; position++) {
			int numValuesCoveredAtPosition = values[position] - minimums[position] + 1;
			numberOfCombinationsCovered = numberOfCombinationsCovered * numValuesCoveredAtPosition;
		}
		return numberOfCombinationsCovered;
	}
	
	/**
	 * Determines if the combination passed in is equal to the current combination by checking all
	 * values, min and max are not compared.
	 * 
	 * @param otherCombination
	 *        Is the other combination whose values are being checked against the current one.
	 *       
	 * @return
	 *        Return true if the values of the combinations are the same and false otherwise.
	 */
	public boolean isEqual(Combination otherCombination) {
		if ( numPositions != otherCombination.getNumPositions() ) {
			return false;
		}
		for (int position = 0; position < numPositions; position++) {
			if (values[position] != otherCombination.getValue(position)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Determines if the combination passed is range wise equal to the current, that is 
	 * if the minimums and maximums are the same but the values are between them are 
	 * not counted.
	 * 
	 * @param otherCombination
	 *        Is the other combination whose minimums and maximums are being compared 
	 *        to the current combination.
	 *       
	 * @return
	 *        Return true if the minimums and maximums are the same and false otherwise.
	 */
	public boolean isRangeEqual(Combination otherCombination) {
		
		if ( numPositions != otherCombination.getNumPositions() ) {
			return false;
		}
		for ( int position = 0; position < numPositions; position++ ) {
			if ( minimums[position] != otherCombination.getMinimum(position) ||
					 maximums[position] != otherCombination.getMaximum(position) ) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Determines if the combination passed in is smaller or equal to the current combination.
	 * 
	 * @param otherCombination
	 *        Is the other combination whose values are being checked against the current one.
	 *       
	 * @return
	 *        Return true if the values of the other combination are smaller or equal and 
	 *        false otherwise.
	 */
	public boolean isCovered(Combination otherCombination) {
		if ( numPositions != otherCombination.getNumPositions() ) {
			return false;
		}
		for (int position = 0; position < numPositions; position++) {
			// This requires each of this combination's values to be at least the other's at every
			// position. Positions of different counts never cover each other.
			if (values[position] < otherCombination.getValue(position)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Determines if the values of the combination passed are within the region formed by
	 * the current combination's minimums and maximums.
	 * 
	 * @param otherCombination
	 *        Is the other combination whose values are being compared 
	 *        to the current combination's minimums and maximums.
	 *       
	 * @return
	 *        Return true if lie within and false otherwise.
	 */
	public boolean isSliceWithinRegion(Combination otherCombination) {
		if ( numPositions != otherCombination.getNumPositions() ) {
			return false;
		}
		for (int position = 0; position < numPositions; position++) {
			if (otherCombination.getValue(position) < minimums[position] ||
				  otherCombination.getValue(position) > maximums[position]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Determines if the combination passed is within the region formed by the current
	 * combination's minimums and maximums as well as being of the same dimensions.
	 * 
	 * @param otherCombination
	 *        Is the other combination whose minimums and maximums are being compared 
	 *        to the current combination.
	 *       
	 * @return
	 *        Return true if lie within and false otherwise.
	 */
	public boolean isRegionWithinRegion(Combination otherCombination) {
		if ( numPositions != otherCombination.getNumPositions() ) {
			return false;
		}
		for (int position = 0; position < numPositions; position++) {
			if (otherCombination.getMinimum(position) < minimums[position] ||
				  otherCombination.getMaximum(position) > maximums[position]) {
				return false;
			}
		}
		return true;	
		}

	/**
	 * Copy the number of positions, minimums, maximums and values of the passed in
	 * combination into the current one. Nothing happens if it is null.
	 *  
	 * @param otherCombination
	 *        Is the other combination being copied.
	 */
	public void copy(Combination otherCombination) {
		if (null != otherCombination ) {
			// setNumPositions reallocates the arrays and calls first() before the copy loop
			// overwrites every entry.
			setNumPositions(otherCombination.getNumPositions());
			for ( int position=0; position< numPositions; position++ ) {
				minimums[position] = otherCombination.getMinimum(position);
				maximums[position] = otherCombination.getMaximum(position);
				values[position] = otherCombination.getValue(position);
			}
		}
	}
	
	/**
	 * Set the current combination's values to those of the passed in combination. Each value
	 * must lie within the current combination's range.
	 * 
	 * @param otherCombination
	 *        Is the other combination whose values are being set to the current one.
	 */
	public void copyValues(Combination otherCombination) {
		for ( int position=0; position< numPositions; position++ ) {
			// setValue checks each value against this combination's own range and throws at the
			// first value out of range, leaving earlier positions already updated.
			setValue(position, otherCombination.getValue(position));
		}
	}
	
	/**
	 * Set each value of the current combination to the larger of its own value and the
	 * value of the passed in combination at the same position.
	 *  
	 * @param otherCombination
	 *        Is the other combination whose values are being checked against the current one.
	 */
	public void union(Combination otherCombination) {
		// Both combinations must have at least this one's number of positions; the result is not
		// checked against this combination's maximums.
		for ( int position=0; position< numPositions; position++ ) {
			values[position] = Math.max(values[position], otherCombination.getValue(position));
		}
	}
	
	/**
	 * Once this instance is properly instantiated set the value of each position to the minimum 
	 * value. This also sets the flag for end of set to false unless there are no positions.
	 * 
	 *
	 */
	public void first() {
		for ( int position=0; position< numPositions; position++ ) {
			values[position] = minimums[position];
		}
		if ( numPositions > 0 ) {    
			eof = false;
		} else {
			eof = true;
		}
	}
	
	/**
	 * Once this instance is properly instantiated set the value of each position to the maximum 
	 * value. It is not bad to call this when numPositions is zero.
	 */
	public void last() {

		for ( int position=0; position< numPositions; position++ ) {
			values[position] = maximums[position];
		}
	}
	
	/**
	 * Once this instance is properly instantiated set the value of each position to the next 
	 * unique value in the set of values, or set the end of set flag if the current values are
	 * already the last ones.
	 */
	public void next() {
		
		// Reaching the last combination is detected before any increment, so the final combination
		// is reported by one more next() call that sets eof and leaves the values unchanged.
		if ( isLast() ) {
			eof = true;
		} else {
			boolean continueUpdatingSequence = true;
			// Works like an odometer: the rightmost position carries first. With ranges 5-6 and
			// 7-9, (5,9) becomes (6,7).
			for (int position=numPositions-1; position >= 0 && continueUpdatingSequence; position--) {
				if ( values[position] < maximums[position] ) { 
					values[position]++;
					continueUpdatingSequence = false;
				} else {
					values[position] = minimums[position];
				}
			}
		}
	}

	/**
	 * Return the end of set flag. It is set by first when there are no positions and by next
	 * when it is called while the current values are already the last ones; the values are then
	 * left unchanged.
	 * 
	 * @return
	 *        This is the flag which indicates that next was called past the end of the set. 
	 */  
	public boolean isEof() {
		return eof;
	}
	
	/**
	 * Return true If the current values are the last possible values or true if there are no positions. 
	 * 
	 * @return
	 *        Return true If every current value has reached its maximum. 
	 */
	public boolean isLast() {
		boolean bFlag = true;
		// With zero positions the loop does not run and the method returns true.
		for (int position=0; position < numPositions; position++ ) {
			if ( values[position] < maximums[position] ) {
				bFlag = false;
			}
		}
		return bFlag;
	}

	/**
	 * Set the values of each position to a random value between the minimum and the maximum
	 * including the minimum and maximum.
	 * 
	 * @param aGenerator
	 *        This is an object used to generate a random number, if one isn't passed then one is created.
	 */
	public void random(Random aGenerator) {
		Random generator;
		if ( aGenerator != null ) {
			generator = aGenerator;
		} else {
			generator = new Random();
		}
		for ( int position=0; position < numPositions; position++ ) {
			int numbers = getNumberOfValuesAtPosition(position);
			// nextInt takes an exclusive bound, so with min 7 and max 9 the delta is 0 to 2.
			int uiDelta = generator.nextInt(numbers);
			values[position] = minimums[position] + uiDelta; 
		}
	}
	
	/**
	 * Reset the values to the minimums and then perform the given number of turns, each
	 * incrementing a randomly chosen position that hasn't reached its maximum yet.  
	 * 
	 * @param numOfTurns
	 *        This is the number of turns from the minimums to set the current value to.
	 * 
	 * @param aGenerator
	 *        This is an object used to generate a random number, if one isn't passed then one is created.
	 *        
	 *@exception IllegalArgumentException
	 *             Thrown when the value is too large, in other words it would set values beyond the 
	 *             maximum.
	 */
	public void random(int numOfTurns, Random aGenerator) {
		Random generator;
		if ( aGenerator != null ) {
			generator = aGenerator;
		} else {
			generator = new Random();
		}
		
		// The turns start from the minimums, so any values held before the call are discarded.
		first();
		
		for ( int turns=1; turns<=numOfTurns; turns++ ) {
			int numTurnable = 0;
			for ( int position=0; position < numPositions; position++ ) {
				if ( values[position] < maximums[position] ) {
					numTurnable++;
				}
			}
			// numTurnable becomes 0 once every position is at its maximum, and nextInt(0) then
			// throws IllegalArgumentException. This happens when numOfTurns is larger than
			// getMaxNumberOfTurns().
			int turnThis = generator.nextInt(numTurnable) + 1;
			int turnIndex = 0;
			for ( int position = 0; position < numPositions; position++ ) {
				if ( values[position] < maximums[position]) {
					turnIndex++;
					// turnThis is 1-based and counts only the positions that can still be
					// incremented, so the choice is uniform among those positions.
					if ( turnIndex == turnThis ) {
						values[position] = values[position] + 1;
						break;
					}
				} 
			}
		}
	}

	/**
	 * Return a string representation of the values of the set such as (0,2,4) the
	 * numbers represent the value for each position.
	 *        
	 */

	public String valueToString() {
		StringBuilder sb = new StringBuilder();
		sb.append('(');
		for (int position=0; position< numPositions; position++) {
			if (position > 0) {
				sb.append(',');
			}
			sb.append(values[position]);
		}
		sb.append(')');
		return sb.toString();
	}
	
	/**
	 * Return a string representation of the ranges of the set such as (0-8,2-8,4-8) the
	 * numbers represent the minimum and maximum for each position.
	 *        
	 */
	public String rangeToString() {   
		StringBuilder sb = new StringBuilder();
		sb.append('(');
		for (int position=0; position< numPositions; position++) {
			if (position > 0) {
				sb.append(',');
			}
			sb.append(minimums[position]);
			sb.append('-');
			sb.append(maximums[position]);
		}
		sb.append(')');
		return sb.toString();
	}
}
