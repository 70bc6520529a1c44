package com.ibm.cubeservices.advisor;

import java.util.Random;

/**
 * Odometer-style enumerator over positions, each ranging from its own minimum to maximum; the last
 * position changes fastest. Arrays are only allocated by setNumPositions, so every per-position
 * method throws NullPointerException until it has been called.
 */
public class Combination {
	  private int mNumPositions = 0;
	  private int[] mMinimum = null;
	  private int[] mMaximum = null;
	  private int[] mValue = null;
	  /**
	   * True when iteration has run past the last combination, and also right after first() when
	   * there are zero positions.
	   */
	  private boolean m_bEof = false; // end-of-file
	  /**
	  * Combination class constructor: 
	  * uniquely numbered members ranged minimum-maximum,
	  * from last member changing first
	  */
	  public Combination() {
	  }
	  /**
	  * set the number of positions and reinitialize.
	  * @param pNumPositions (IN) number of positions
	  */
	  public void setNumPositions(int pNumPositions) {
	    if (pNumPositions < 0)
	      throw new IllegalArgumentException("Number of positions is negative");
	    // The reset here is overwritten below since negative counts already threw; zero positions
	    // gives empty arrays, not null.
	    mNumPositions = 0;
	    mMinimum = null;
	    mMaximum = null;
	    mValue = null;
	    if (pNumPositions >= 0) {
	      mNumPositions = pNumPositions;
	      mMinimum = new int[pNumPositions];
	      mMaximum = new int[pNumPositions];
	      mValue = new int[pNumPositions];
	      for (int position=0; position < pNumPositions; position++) {
	        mMinimum[position] = 0;
	        mMaximum[position] = 0;
	        mValue[position] = 0;
	      }
	    }

	    // set up for next combination
	    first();
	  }
	  /**
	  * get the number of positions.
	  * @return the number of positions
	  */
	  public int getNumPositions() {
	    return mNumPositions;
	  }
	  /**
	  * enter the minimum for a combination entry.
	  * @param pPosition (IN) position in combination
	  * @param pMinimum (IN) for that position
	  */
	  public void setMinimum(int pPosition, int pMinimum) {
	    // A new minimum is checked against the current maximum, so when widening a range upward
	    // set the maximum first; both start at 0, so setMinimum(p, 1) before setMaximum throws.
	    if (pMinimum > mMaximum[pPosition]) {
	      String msg = pMinimum + " greater than maximum " + mMaximum[pPosition];
	      throw new IllegalArgumentException(msg);
	    }
	    mMinimum[pPosition] = pMinimum;

	    // make sure the current value is not less than minimum
	    if (mValue[pPosition] < pMinimum)
	      mValue[pPosition] = pMinimum;
	  }
	  /**
	  * enter the maximum for a combination entry.
	  * @param pPosition (IN) position in combination
	  * @param pMaximum (IN) for that position
	  */
	  public void setMaximum(int pPosition, int pMaximum) {
	    // Lowering a maximum below the current minimum throws; when moving a range down, set the
	    // minimum first.
	    if (pMaximum < mMinimum[pPosition]) {
	      String msg = pMaximum + " less than minimum " + mMinimum[pPosition];
	      throw new IllegalArgumentException(msg);
	    }
	    mMaximum[pPosition] = pMaximum;

	    // make sure the current value is not greater than maximum
	    if (mValue[pPosition] > pMaximum)
	      mValue[pPosition] = pMaximum;
	  }
	  /**
	  * set the value for a combination entry.
	  * @param pPosition (IN) position in combination
	  * @param pValue (IN) for that position
	  */
	  public void setValue(int pPosition, int pValue) {
	    if ((pValue < mMinimum[pPosition]) || (pValue > mMaximum[pPosition])) {
	      String msg = "Value " + pValue + " not in range " + 
	        mMinimum[pPosition] + "-" + mMaximum[pPosition];
	      throw new IllegalArgumentException(msg);
	    }
	    mValue[pPosition] = pValue;
	  }
	  /** 
	  * get the minimum for a combination entry.
	  * @param pPosition (IN) position in combination
	  * @return the minimum value
	  */
	  public int getMinimum(int pPosition) {
	    return mMinimum[pPosition];
	  }
	  /**
	  * get the maximum for a combination entry.
	  * @param pPosition (IN) position in combination
	  * @return the maximum value
	  */
	  public int getMaximum(int pPosition) {
	    return mMaximum[pPosition];
	  }
	  /**
	  * get the value for a combination entry.
	  * @param pPosition (IN) position in combination
	  * @return the value
	  */
	  public int getValue(int pPosition) {
	    return mValue[pPosition];
	  }
	  /**
	  * determine the number of values this combination can be.
	  * @return the number of values
	  */
	  public int getNumberOfValues() {
	    int numberOfValues;
	    numberOfValues = 0;
	    for (int position=0; position<mNumPositions; position++)
	      numberOfValues = numberOfValues + 
	        (mMaximum[position] - mMinimum[position] + 1);
	    return numberOfValues;
	  }
	  /**
	  * determine the number of values turned on in this combination.
	  * @return the number of values turned on
	  */
	  public int getNumberOfTurns() {
	    int numberOfTurns;
	    numberOfTurns = 0;
	    for (int position=0; position<mNumPositions; position++)
	      numberOfTurns = numberOfTurns + (mValue[position] - mMinimum[position]);
	    return numberOfTurns;
	  }
	  /**
	  * determine the maximum number of turns possible in this combination.
	  * @return the maximum number of turns
	  */
	  public int getMaxNumberOfTurns() {
	    int numberOfTurns;
	    numberOfTurns = 0;
	    for (int position=0; position<mNumPositions; position++)
	      numberOfTurns = numberOfTurns + (mMaximum[position] - mMinimum[position]);
	    return numberOfTurns;
	  }
	  /**
	  * determine the number of combinations possible.
	  * @return the number of combinations
	  */
	  public double getNumberOfCombinations() {
	    double numberOfCombinations;
	    numberOfCombinations = 1;
	    if (mNumPositions == 0)
	      return 0;
	    for (int position=0; position<mNumPositions; position++)
	      numberOfCombinations = numberOfCombinations * 
	        (mMaximum[position] - mMinimum[position] + 1);
	    return numberOfCombinations;
	  }
	  /**
	  * determine the number of combinations covered (plus equal).
	  * @return the number of combinations covered
	  */
	  public double getNumberOfCombinationsCovered() {
	    double dNumberOfCombinationsCovered;
	    dNumberOfCombinationsCovered = 1;
	    if (mNumPositions == 0)
	      return 0;
	    for (int position=0; position<mNumPositions; position++)
	      dNumberOfCombinationsCovered = dNumberOfCombinationsCovered * 
	        (mValue[position] - mMinimum[position] + 1);
	    return dNumberOfCombinationsCovered;
	  }
	  /**
	  * determine if specified combination is equal to current combination.
	  * @param pCombination (IN) the combination to match
	  * @return true if combinations are equal
	  */
	  boolean isEqual(Combination pCombination) {
	    boolean bEqual = true;
	    if (mNumPositions != pCombination.getNumPositions())
	      return false;
	    for (int position=0; position<mNumPositions; position++) 
	      if (mValue[position] != pCombination.getValue(position))
	        return false;
	    return bEqual;
	  }
	  /**
	  * determine if specified combination has same range as current combination.
	  * @param pCombination (IN) the combination to match
	  * @return true if combinations ranges equal
	  */
	  boolean isRangeEqual(Combination pCombination) {
	    if (mNumPositions != pCombination.getNumPositions())
	      return false;
	    for (int position=0; position<mNumPositions; position++) 
	      if ((mMinimum[position] != pCombination.getMinimum(position)) ||
	          (mMaximum[position] != pCombination.getMaximum(position)))
	        return false;
	    return true;
	  }
	  /**
	  * determine if specified combination is covered by current combination.
	  * @param pCombination (IN) the combination to match
	  * @return true if combination is covered
	  */
	  boolean isCovered(Combination pCombination) {
	    if (mNumPositions != pCombination.getNumPositions())
	      return false;
	    for (int position=0; position<mNumPositions; position++) 
	      if (mValue[position] < pCombination.getValue(position))
	        return false;
	    return true;
	  }
	  /**
	  * copy another combination.
	  * @param pCombination (IN) the combination to copy
	  */
	  public void copy(Combination pCombination) {
	    // Reallocates arrays first, so values are written straight to the fields, bypassing the
	    // range checks in the setters.
	    setNumPositions(pCombination.getNumPositions());
	    for (int position=0; position<mNumPositions; position++) {
	      mMinimum[position] = pCombination.getMinimum(position);
	      mMaximum[position] = pCombination.getMaximum(position);
	      mValue[position] = pCombination.getValue(position);
	    }
	  }
	  /**
	  * first combination.
	  */
	  public void first() {
	    for (int position=0; position<mNumPositions; position++) 
	      mValue[position] = mMinimum[position];
	    // With zero positions there is nothing to enumerate, so iteration is finished immediately.
	    if (mNumPositions > 0)
	      m_bEof = false;
	    else
	      m_bEof = true;
	  }
	  /**
	  * last combination.
	  */
	  public void last() {
	    for (int position=0; position<mNumPositions; position++) 
	      mValue[position] = mMaximum[position];
	  }
	  /**
	  * next combination.
	  */
	  public void next() {
	    boolean bContinue;
	    // Calling next on the last combination only sets eof and leaves the values unchanged, so
	    // the caller sees the last combination once before isEof becomes true.
	    if (isLast()) {
	      m_bEof = true;
	      return;
	    };
	    bContinue = true;
	    // Carry: a position at its maximum wraps to its minimum and the next position to the left
	    // is advanced; ranges 0-1 step (0,1) to (1,0).
	    for (int position=mNumPositions-1; position >=0 && bContinue; position--) {
	      if (mValue[position] < mMaximum[position]) {
	        mValue[position]++;
	        bContinue = false;
	      } else
	        mValue[position] = mMinimum[position];
	    }
	  }
	  /**
	  * check for end of file.
	  * @return true if end of file
	  */
	  public boolean isEof() {
	    return m_bEof;
	  }
	  /**
	  * check for last combination.
	  * @return true if this is the last combination
	  */
	  public boolean isLast() {
	    // True when every position sits at its maximum; with zero positions this is always true.
	    boolean bFlag = true;
	    for (int position=0; position<mNumPositions; position++) {
	      if (mValue[position] < mMaximum[position])
	        bFlag = false;
	      }
	    return bFlag;
	  }
	  /**
	  * random combination.
	  */
	  public void random() {
	    // A new unseeded generator per call; values are uniform within each range, inclusive of
	    // both ends.
	    Random generator = new Random();
	    for (int position=0; position<mNumPositions; position++) {
	      int numbers = mMaximum[position] - mMinimum[position] + 1;
	      int uiDelta = generator.nextInt(numbers);
	      mValue[position] = mMinimum[position] + uiDelta;
	    }
	  }
	  /**
	  * random combination with a given number of turns.
	  * @param pTurns (IN) number of turns
	  */
	  public void random(int pTurns) {
	    first();
	    Random generator = new Random();
	    for (int turns=1; turns<=pTurns; turns++) {
	      int numTurnable = 0;
	      for (int position=0; position < mNumPositions; position++) 
	        if (mValue[position] < mMaximum[position])
	          numTurnable++;
	      // Picks a 1-based rank among turnable positions; the loop below walks to that rank.
	      int turnThis = generator.nextInt(numTurnable) + 1;
	      int turnIndex = 0;
	      for (int position=0; position < mNumPositions; position++) 
	        if (mValue[position] < mMaximum[position]) {
	          turnIndex++;
	          if (turnIndex == turnThis) {
	            mValue[position]++;
	            break;
	          }
	        }
	    }
	  }
	  /**
	  * convert the combination value to a string.
	  * @return a string representing the combination value
	  */
	  public String valueToString() {
	    String str = "";
	    str = str + "(";
	    for (int position=0; position<mNumPositions; position++) {
	      if (position > 0)
	        str = str + ",";
	      str = str + mValue[position];
	    }
	    str = str + ")";
	    return str;
	    }
	  /**
	  * convert the combination minimum/maximum to a string.
	  * @return a string representing the combination range
	  */
	  public String rangeToString() {
	    String str = "";
	    str = str + "(";
	    for (int position=0; position<mNumPositions; position++) {
	      if (position > 0)
	        str = str + ",";
	      str = str + mMinimum[position];
	      str = str + "-";
	      str = str + mMaximum[position];
	    }
	    str = str + ")";
	    return str;
	  }
	}
