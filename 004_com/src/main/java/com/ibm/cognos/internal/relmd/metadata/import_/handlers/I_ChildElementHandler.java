package com.ibm.cognos.internal.relmd.metadata.import_.handlers;

public interface I_ChildElementHandler 
{
	/**
	 * notification when a parent object acces which belongs to this Iterator is done.
	 */
	public void handleParentObjectChanged();
	/**
	 * Called once when processing is finished, after any parent-changed notifications.
	 */
	public void done();
}
