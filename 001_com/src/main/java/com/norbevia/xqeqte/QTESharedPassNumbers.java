package com.norbevia.xqeqte;

/**
 * Implementation for a collection of shared pass numbers. See
 * QTETransformationLibrary class for details on how this is used.
 *
 */
public class QTESharedPassNumbers 
{
	/**
	 * Creates an instance of QTESharedPassNumbers object with the specified list of pass numbers.
	 * @param passNumbers An array of integer pass numbers.
	 */
	public QTESharedPassNumbers(int[] passNumbers)
	{
		// The caller's array is stored, not copied, so aligning also changes the caller's copy.
		mPassNumbers = passNumbers;
		mPassNumbersAdjusted = false;
	}  // constructor
	
	 /**
	 * A utility function to retrieve the pass numbers stored in this container.
	 * @return An array containing integer pass numbers.
	 */
	int[] getPassNumbers()
	{
		return mPassNumbers;
	}  // getPassNumbers
	
	 /**
	 * The function alignPassNumbersWithLibraryBasePassNumber performs alignment of integer pass numbers
	 * against the base pass number of the transformation library. Internal flag prevents multiple updates
	 * to the internal passNumbers member.
	 * 
	 * @param startingPassNumber The base pass number of the transformation library.
	 */
	public void alignPassNumbersWithLibraryBasePassNumber(int startingPassNumber)
	{
		// The array is changed in place, so a second call would shift it again; this flag makes
		// later calls do nothing.
		if (mPassNumbersAdjusted)
			return;

		// Since we also have QTETransformationLibraryManager.ALL_PASSES defined as -1, if this value 
		// is also part of the pass number list, we don't align this one!
		for (int i=0; i < mPassNumbers.length; i++)
		{
			// ALL_PASSES keeps its value; with a base of 10, {0, 2, -1} becomes {10, 12, -1}.
			if (mPassNumbers[i] != QTETransformationLibraryManager.ALL_PASSES)
				mPassNumbers[i] += startingPassNumber;
		}
		
		mPassNumbersAdjusted = true;
	}  // alignPassNumbersWithLibraryBasePassNumber
	
	/**
	 * This member variable stores the pass numbers collection for this container.
	 */
	private int[] mPassNumbers;
	
	/**
	 * This internal flag determines if the pass numbers are adjusted already. This is more to prevent
	 * multiple attempts of doing so.
	 */
	private boolean mPassNumbersAdjusted;
}  // class QTESharedPassNumbers
