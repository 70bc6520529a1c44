/*
 * Declares a multi-axis query result: axis count, per-axis cardinality and iterators, cell lookup
 * by a long[] of keys, data-point iteration, and disposal.
 */
package com.ibm.cognos.aurora.api.query.data;

import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.query.IQueryContext;

public interface IResultset {
	public IAxis[] getAxes();

	public Iterable<IDataPoint> getDataPoints();

	public IQueryContext getQueryContext();

	public int getAxisCount();

	public long getAxisCardinality(int axisIndex);

	IAxisIterator getAxisIterator(int axisIndex);

	IValue getValue(long[] keys);

	public String dumpToString();

	public void dispose();

}
