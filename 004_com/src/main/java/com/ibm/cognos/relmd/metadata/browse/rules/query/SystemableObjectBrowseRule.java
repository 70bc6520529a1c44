package com.ibm.cognos.relmd.metadata.browse.rules.query;

/**
 * Normally browse rules should recognize and
 * understand the difference between system objects
 * and user objects.  This interface should be
 * used to identify browse rules implementors
 * that use a system object filter.
 */
public interface SystemableObjectBrowseRule extends BrowseRule {

	/**
	 * The filter that keeps system objects out of this rule's user object query.
	 */
	SystemObjectFilter getSystemObjectFilter();
}
