/*
 * Declares a data point that pairs an IValue with a long ordinal.
 */
package com.ibm.cognos.aurora.api.query.data;

import com.ibm.cognos.aurora.api.model.value.IValue;

public interface IDataPoint {
	public IValue getValue();

	public long getOrdinal();
}
