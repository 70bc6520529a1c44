package com.ibm.norbevia.aurora.api.query.queryspec.actions.selection;

import com.ibm.cognos.aurora.api.model.IAttribute;
import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.ISelectionAction;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.ISortKey;

/**
 * This interface is depricated.
 * 
 * This interface represents an attribute sort in the query specification.
 *
 * This takes place of PreSort and PostSort.  " Presort"  is implied when you specify 
 * an IAttribute. An Attribute that is not selected on the axis, and therefore not represented in 
 * the result but used as sort key is therefore "presort".
 * 
 * "PostSort" is implied when you specify an IMetric (calculation or measure).  
 */

@Deprecated
public interface ISortByAttribute extends ISelectionAction {

    /**
	 * This method is depricated. Instead you
	 * may use the corresponding method on QuerySpecificationBuilder.
	 * 
     * @return the IAttribute for this action
     */
    @Deprecated
    public INode getAttribute();

    /**
     * This method is depricated. Instead you
	 * may use the corresponding method on QuerySpecificationBuilder.
	 * 
     * @param attribute to set for this action
     */
    @Deprecated
    public void setAttribute(INode attribute);
    
    /**
     * This method is depricated. Instead you
	 * may use the corresponding getIAttribute() on QuerySpecParser.
	 * 
     * @return the IAttribute for this action
     */
    public IAttribute getIAttribute();

    /**
     * This method is depricated. Instead you
	 * may use the corresponding method on QuerySpecificationBuilder.
	 * 
     * @param attribute to set for this action
     */
    public void setAttribute(IAttribute attribute);

	/**
	 * This method is depricated. Instead you
	 * may use the corresponding method on QuerySpecificationBuilder.
	 * 
	 * @return the sortkey
	 */
	public ISortKey getSortKey();

	/**
	 * This method is depricated. Instead you
	 * may use the corresponding method on QuerySpecificationBuilder.
	 * 
	 * @param sortby sortkey to set
	 * 
	 */
	public void setSortKey(ISortKey sortby);
	
}
