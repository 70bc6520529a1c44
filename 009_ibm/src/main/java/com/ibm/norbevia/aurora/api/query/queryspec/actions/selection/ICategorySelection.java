package com.ibm.norbevia.aurora.api.query.queryspec.actions.selection;

import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.ISelectionAction;

/**
 * 
 * This interface is depricated.
 * 
 * This interface represents a category in the query specification.
 */

@Deprecated
public interface ICategorySelection extends ISelectionAction{

	/**
	 * This method is depricated. Instead you
	 * may use the corresponding method on QuerySpecificationBuilder.
	 * 
	 * @return category of this selection
	 */
	public INode getCategory();
	
	/**
	 * This method is depricated. Instead you
	 * may use the corresponding method on QuerySpecificationBuilder.
	 * 
	 * @param category of this selection
	 */
	public void setCategory(INode category);
	
}
