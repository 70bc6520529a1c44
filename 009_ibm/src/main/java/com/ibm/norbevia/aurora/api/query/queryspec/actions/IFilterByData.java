package com.ibm.norbevia.aurora.api.query.queryspec.actions;

import com.ibm.cognos.aurora.api.model.ECountType;
import com.ibm.cognos.aurora.api.model.EDirectionType;
import com.ibm.cognos.aurora.api.model.ETiesType;

/**
 * Keeps the top or bottom members by the data of a measure (in a context): a count of members, or
 * a percent or sum of the total, with ties kept or not.
 */
public interface IFilterByData extends ISetAction, IAxisAction, IContext {

	public EDirectionType getDirection();

	public ECountType getCountType();

	/**
	 * A double because, depending on getCountType, it holds a percent or a sum of the total as
	 * well as a member count.
	 */
	public double getCount();

	public ETiesType getTiesType();
}
