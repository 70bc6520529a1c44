package com.ibm.norbevia.aurora.api.query.queryspec.actions.set;

import com.ibm.norbevia.aurora.api.query.queryspec.actions.IContext;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.ISetAction;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.IQuerySpecAttributeValue;

/**
 * This interface represents a Filter on range action. 
 */
public interface IFilterOnRange extends ISetAction, IContext{
	/**
	 * Returns lower limit of the filter. Value can be null.
	 * 
	 * @return the from
	 */
	public Double getFrom();
	

	/**
	 * Returns upper limit of the filter. Value can be null.
	 * 
	 * @return the to
	 */
	public Double getTo();

	/**
	 * This method is depricated. Instead you
	 * may use the corresponding method on QuerySpecificationBuilder.
	 * 
	 * @param context the context to set
	 */
	@Deprecated
	public void setContext(IQuerySpecAttributeValue[] context);

	/**
	 * @param from the from to set
	 */
	public void setFrom(double from);


	/**
	 * @param to the to to set
	 */
	public void setTo(double to);
}
