package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

/**
 * Meta data object that represents a Custom PTD Relative Time member.
 * 
 */
public class ROLAPMetaCustomPTDRelativeTimeMember extends
		ROLAPMetaCustomBaseRelativeTimeMember {

	// The level that represents the todatePeriod.
	private ROLAPMetaLevel todatePeriod;
	private boolean capturedTodatePeriod = false;

	// Indicates if this member represents life to date
	private boolean isLifeToDate;
	private boolean capturedIsLifeToDate = false;

	/**
	 * Gets the todate period for the member.
	 * 
	 * This is not cached as we want to capture the reference the first time 
	 * it is needed.
	 * 
	 * @return The todate period.
	 */
	public ROLAPMetaLevel getTodatePeriod() {

		// capturedTodatePeriod is never set to true, so the child lookup repeats on every call and
		// a later non-null result replaces the stored level.
		if (!capturedTodatePeriod) {
			ROLAPMetaTodatePeriod todatePeriodChild =
				(ROLAPMetaTodatePeriod) getFirstChildByType(ROLAPMetaTodatePeriod.class);

			if (todatePeriodChild != null) {
				// The level is resolved against the grandparent object; a missing
				// ROLAPMetaTodatePeriod child leaves the level null.
				todatePeriod = todatePeriodChild.getLevel(getParent().getParent());
			}
		}

		return todatePeriod;
	}

	/**
	 * Determines if this member has life to date set on it.
	 * 
	 * @return Whether or not life to date is set.
	 */
	public boolean getIsLifeToDate() {
		if (!capturedIsLifeToDate) {
			// Any value other than a case-insensitive "True", or no attribute at all, leaves
			// isLifeToDate false.
			String attributeValue = captureAttribute("isLifeTodate");

			if (attributeValue != null) {
				// true will not be localized.
				if (attributeValue.equalsIgnoreCase("True")) {
					isLifeToDate = true;
				}
			}

			// The flag is set even when the attribute is absent, so the attribute is read at most
			// once.
			capturedIsLifeToDate = true;
		}

		return isLifeToDate;
	}

	/**
	 * The capture contents method is called immediately after the object is created.
	 * This makes sure we always have a reference to the correctly typed member when
	 * it's initially created.
	 */
	@Override
	public void captureContents() {
		super.captureContents();

		// Called here so the attribute is read during capture, while the node is still available.
		getIsLifeToDate();
	}
}
