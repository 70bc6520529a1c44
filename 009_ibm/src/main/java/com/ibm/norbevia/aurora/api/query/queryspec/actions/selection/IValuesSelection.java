package com.ibm.norbevia.aurora.api.query.queryspec.actions.selection;

import com.ibm.norbevia.aurora.api.query.queryspec.actions.ISelectionAction;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.IQuerySpecAttributeValue;

 /**
  * This interface is depricated.
  * 
  * This interface represents an attribute values in a values selection.
  */

@Deprecated
public interface IValuesSelection extends ISelectionAction{

	/**
	 * This method is depricated. Instead you
	 * may use the corresponding method on QuerySpecificationBuilder.
	 * 
	 * @return the attributevalues of this selection
	 */
	public IQuerySpecAttributeValue[] getAttributeValues();
	
	/**
	 * This method is depricated. Instead you
	 * may use the corresponding method on QuerySpecificationBuilder.
	 * 
	 * @param attributeValues - new attributevalues for this selection
	 */
	public void setAttributeValues(IQuerySpecAttributeValue[] attributeValues);
	
}
