package com.ibm.norbevia.aurora.api.query.queryspec.actions;

import com.ibm.cognos.aurora.api.model.IMember;

/**
 * 
 * This interface represents the context and default measure of an action.
 * 
 */
public interface IContext {
	/**
	 * These names are plain string constants with no link to the accessors in this interface, so
	 * renaming a constant or changing its value does not rename getContext or the default measure
	 * accessors.
	 */
	public static final String CONTEXT = "context";
	public static final String DEFAULT_MEASURE="defaultMeasure";
	
	/**
	 * 
	 * Returns the default measure to be used for calculations in the set
	 * expression
	 */
	public String getDefaultMeasureUniqueName(); 
	
	/**
	 * 
	 * @param uniqueName
	 *            Set the default measure
	 */
	public void setDefaultMeasureUniqueName(String uniqueName);
	
	/**
	 * 
	 * @return the context.
	 */
	
	public IMember[] getContext();
	
	/**
	 * 
	 * @param member
	 *            the context to set.
	 */
	
	public void setContext(IMember[] member);

	

}
