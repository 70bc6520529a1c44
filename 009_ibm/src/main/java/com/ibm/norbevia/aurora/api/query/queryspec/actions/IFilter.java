package com.ibm.norbevia.aurora.api.query.queryspec.actions;

import com.ibm.cognos.aurora.api.query.queryspec.IQueryNode;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.IExpression;

/**
 * This interface is depricated. 
 * 
 * This interface represents a filter, consisting of a predicate expression
 * that defines which values are either kept or discarded. For example, "keep
 * all values greater than 100" would filter all values that have a value less
 * than or equal to 100.
 * 
 * The filter then only applies to the selection or set action that it is
 * the parent of. Filters on group by action are evaluated prior to the group
 * by itself. Filters on group by child selections are evaluated after the
 * group has been calculated. Filters under attribute selections are evaluated
 * after the attributes have been calculated. Key ideas to keep in mind are
 * that "Filters are direction agnostic" and "Filters are
 * location sensitive".
 * 
 * Filters are of following forms:
 * 
 * Logical Expressions let us evaluate boolean expressions
 * ie: greater than, less than, equals, in, like, between, starts, ends with
 * NOT(expr), for inverting literal expressions
 * Conjuction "FILTER([4]>1 AND [3]>7)"
 * Disjunction "FILTER([4]>1 OR [3]>7)"
 * Negation "FILTER([4]>1 AND [3]>7)"
 * 
 * Scalar Expressions let us evaluate scalar expressions
 * +, -, * "123 + 456"
 * Floor, Round, Ceiling "ROUND(XYZ, 123 - ABC)"
 * Substring, Trim, Edit, Concat "SUBSTRING('ABC', 1, 2)"
 * Current Date "CURRENT_DATE" the current date
 * Now "NOW" the current date/time 
 * DATE_DIFFERENCE 
 * DATE_TO_STRING
 * DATE_FORMAT "DATE_FORMAT(CURRENT_DATE, 'ddddmmm')" 
 * 
 * @ibm-no-implement
 * 
 * @see IFilterByData
 */
@Deprecated
public interface IFilter extends IQueryNode, IAxisAction, ISetAction{

	/**
	 * The predicate decides which values are kept; any IExpression type is accepted here, so
	 * nothing in this signature restricts it to a boolean expression.
	 */
	public void setPredicate(IExpression predicate);

	/**
	 * Returns whatever setPredicate last stored; this interface gives no default for a filter
	 * whose predicate was never set.
	 */
	public IExpression getPredicate();
	
	
}
