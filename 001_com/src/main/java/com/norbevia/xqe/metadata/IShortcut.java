package com.norbevia.xqe.metadata;

/**
 * Interface representing a metadata object that points to another metadata object using a reference, but still retains
 * some characteristics of the object
 * 
 */

public interface IShortcut extends IMetadata {

	/**
	 * Returns the target metadata object. Will return null if the target cannot be resolved.
	 * 
	 * @return The target metadata object
	 */
	public IMetadata getTarget();

	/**
	 * Sets the target metadata object.
	 */
	public void setTarget(IMetadata target);

	/**
	 * Returns the unique name of the modal object that the target is being treated as. One of the following values:
	 * "filter" - the target is being treated as whatever object would result from adding a filter to itself.
	 * "filterDefinition"- the target is being treated as a filter. "querySubject" - the target is being treated as a
	 * query subject, unless filterDefinition is true in which case whatever object would result from adding a filter to
	 * that query subject. "dimension" - the target is being treated as a dimension.
	 * 
	 * @return unique name of the modal object.
	 */
	public String getTreatAs();

	/**
	 * Returns true if this shortcut is treated as alias.
	 * 
	 * @param checkIfDisablingCausesJoinIssues
	 *            if true, then we will check first if disabling shortcuts treate as alias causes ambiguous joins
	 * 
	 * @return true if this shortcut is treated as alias
	 * 
	 */
	public boolean isShorcutTreatedAsAlias(boolean checkIfDisablingCausesJoinIssues);

	/**
	 * Treats the metadata objects this shortcut references as a regular alias, and returns the target metadata object.
	 * Will return null if the target cannot be resolved.
	 * 
	 * @return The target metadata object that is treated as alias
	 */
	public IMetadata getTargetWithShortcut();

	/**
	 * Returns whether the shortcut should be used when calculating paths
	 * 
	 * @return true if the shortcut should be used when calculating paths, false otherwise
	 */
	public boolean getUseInJoinPath();

}
