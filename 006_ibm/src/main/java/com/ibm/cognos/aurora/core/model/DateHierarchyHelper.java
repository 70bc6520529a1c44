/*
 * Finds the year, quarter, month and day-of-month categories for a temporal node, plus their
 * identifier and caption children. The factories look for a flagged cDate root through
 * MetadataHelper.getDateHierarchyRoot. When one exists, all four levels are read as its direct
 * children; otherwise the year, quarter, month, day chain is followed down from the top of the
 * node's hierarchy. Levels are resolved once in the constructor, while identifiers and captions
 * are looked up on each call and are null when their level is null.
 */
package com.ibm.cognos.aurora.core.model;

import com.ibm.cognos.aurora.api.model.INode;

/**
 * A helper class to navigate the date hierarchy,
 * either the explicitly modeled or the generated calendar
 */
public class DateHierarchyHelper {
	/**
	 * This stays null unless a flagged cDate root was found.
	 */
	private final INode mDateCat;
	private INode mYearCat;
	private INode mQuarterCat;
	private INode mMonthCat;
	private INode mDayOfMonthCat;

	/**
	 * Rejects anything but a temporal category. It uses the generated layout when the node or one
	 * of its direct parents is a flagged cDate root, and the modeled chain otherwise.
	 */
	public static DateHierarchyHelper forTemporalCategory(INode node) {
		if (null == node) {
			throw new IllegalArgumentException("node was null");
		}
		if (!node.isCategory()) {
			throw new IllegalArgumentException("node was not a category");
		}
		if (!node.getConcept().isTemporal()) {
			throw new IllegalArgumentException("node was not temporal");
		}
		INode dateCat = MetadataHelper.getDateHierarchyRoot(node);
		if (null == dateCat) {
			return new DateHierarchyHelper(node, false);
		} else {
			return new DateHierarchyHelper(dateCat);
		}
	}
	
	/**
	 * Works like forTemporalCategory but checks only that the node is an attribute, not whether
	 * its concept is temporal.
	 */
	public static DateHierarchyHelper forTemporalAttribute(INode node) {
		if (null == node) {
			throw new IllegalArgumentException("node was null");
		}
		if (!node.isAttribute()) {
			throw new IllegalArgumentException("node was not an attribute");
		}
		INode dateCat = MetadataHelper.getDateHierarchyRoot(node);
		if (null == dateCat) {
			return new DateHierarchyHelper(node, false);
		} else {
			return new DateHierarchyHelper(dateCat);
		}
	}
	
	private DateHierarchyHelper(INode aNode, boolean generatedCalendar) {
		// Generated layout: every level is a direct child of the date category. The asserts run
		// only when assertions are enabled; otherwise a missing level stays null.
		if (generatedCalendar) {
			mDateCat = aNode;
			mYearCat = MetadataHelper.getRelatedNodeWithConcept(mDateCat, "cYear", false);
			assert null != mYearCat;
			mQuarterCat = MetadataHelper.getRelatedNodeWithConcept(mDateCat, "cQuarter", false);
			assert null != mQuarterCat;
			mMonthCat = MetadataHelper.getRelatedNodeWithConcept(mDateCat, "cMonth", false);
			assert null != mMonthCat;
			mDayOfMonthCat = MetadataHelper.getRelatedNodeWithConcept(mDateCat, "cDayOfMonth", false);
			assert null != mDayOfMonthCat;
		} else {
			mDateCat = null;
			// getHierarchyRoot follows the first incoming edge of each node upward and returns the
			// first node that has none.
			INode hierarchyRoot = MetadataHelper.getHierarchyRoot(aNode);
			mYearCat = MetadataHelper.getRelatedNodeWithConcept(hierarchyRoot, "cYear", false);
			// Each level is searched one step below the previous one. A missing level returns
			// early, leaving it and every deeper level null.
			if (mYearCat == null) return;
			mQuarterCat = MetadataHelper.getRelatedNodeWithConcept(mYearCat, "cYearQuarter", false);
			if (mQuarterCat == null) return;
			mMonthCat = MetadataHelper.getRelatedNodeWithConcept(mQuarterCat, "cYearMonth", false);
			if (mMonthCat == null) return;
			// The day level is looked up under concept "cDayOfMonth", and it is stored as the
			// day-of-month category.
			mDayOfMonthCat = MetadataHelper.getRelatedNodeWithConcept(mMonthCat, "cDayOfMonth", false);
		}
	}
	
	private DateHierarchyHelper(INode aDateCat) {
		this(aDateCat, true);
	}
	
	/**
	 * Returns the date category for a "cDate" hierarchy
	 */
	public INode getDateCategory() {
		return mDateCat;
	}

	/**
	 * Returns the identifier for the date category
	 * for a "cDate" hierarchy
	 */
	public INode getDateIdentifier() {
		// In the modeled layout mDateCat is null, and getRelatedNodeWithConcept returns null for a
		// null node, so this then returns null.
		return MetadataHelper.getRelatedNodeWithConcept(mDateCat, "cIdentifier", false);
	}
	
	public INode getYearCategory() {
		return mYearCat;
	}
	
	public INode getYearIdentifier() {
		return MetadataHelper.getRelatedNodeWithConcept(mYearCat, "cIdentifier", false);
	}
	
	public INode getMonthCategory() {
		return mMonthCat;
	}
	
	public INode getMonthIdentifier() {
		return MetadataHelper.getRelatedNodeWithConcept(mMonthCat, "cIdentifier", false);
	}
	
	public INode getMonthCaption() {
		return MetadataHelper.getRelatedNodeWithConcept(mMonthCat, "cCaption", false);
	}
	
	public INode getQuarterCategory() {
		return mQuarterCat;
	}
	
	public INode getQuarterIdentifier() {
		return MetadataHelper.getRelatedNodeWithConcept(mQuarterCat, "cIdentifier", false);
	}
	
	public INode getQuarterCaption() {
		return MetadataHelper.getRelatedNodeWithConcept(mQuarterCat, "cCaption", false);
	}
	
	public INode getDayOfMonthCategory() {
		return mDayOfMonthCat;
	}
	
	public INode getDayOfMonthIdentifier() {
		return MetadataHelper.getRelatedNodeWithConcept(mDayOfMonthCat, "cIdentifier", false);
	}
	
	public INode getDayOfMonthCaption() {
		return MetadataHelper.getRelatedNodeWithConcept(mDayOfMonthCat, "cCaption", false);
	}
}
