package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

/**
 * Meta data object that represents a Custom Rolling Total Relative Time member.
 *
 */
public class ROLAPMetaCustomRollingTotalRelativeTimeMember extends
		ROLAPMetaCustomBaseRelativeTimeMember {

	// The number of periods that make up this member.
	private int numberOfPeriods;
	private boolean capturedNumberOfPeriods = false;

	/**
	 * The number of periods to roll up.
	 * 
	 * @return The number of periods.
	 */
	public int getNumberOfPeriods() {

		if (!capturedNumberOfPeriods) {
			// A missing attribute leaves numberOfPeriods at 0; a non-numeric value throws
			// NumberFormatException from parseInt.
			String attributeValue = captureAttribute("numberOfPeriods");

			if (attributeValue != null) {
				numberOfPeriods = Integer.parseInt(attributeValue);
			}
			capturedNumberOfPeriods = true;
		}

		return numberOfPeriods;
	}
	
	/**
	 * The capture contents method is called immediately after the object is created.
	 * This makes sure we always have a reference to the correctly typed member when
	 * it's initially created.
	 */
	@Override
	public void captureContents() {
		super.captureContents();

		// Called here so the period count is read during capture, while the node is still
		// available.
		getNumberOfPeriods();
	}
}
