package com.ibm.norbevia.aurora.api.query.queryspec.expression;

import java.util.List;

/** 
 * This interface represents a list of values, used in disjoint sets filter
 * action.
 * 
 * Used to represent a value list expression, which is a list of values.
 * @see IQuerySpecAttributeValue
 * 
 */

public interface IValueListNode extends IExpression {

	/**
	 * @return List of attributeValues in this IAttributeValues node.
	 */
		public List<IQuerySpecAttributeValue> getValues();
		
		/**
		 * @param parameter value to be added.
		 */
		public void addValue(IQuerySpecAttributeValue parameter);
}
