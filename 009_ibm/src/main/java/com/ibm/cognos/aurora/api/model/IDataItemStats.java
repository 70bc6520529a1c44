/*
 * Read-only statistics for one data item: counts, density, minimum and maximum values, and
 * nullability.
 */
package com.ibm.cognos.aurora.api.model;

import com.ibm.cognos.aurora.api.model.value.IValue;

public interface IDataItemStats {
	
	long count();
	
	long distinctCount();
	
	long nullCount();
	
	long totalCount();

	float density();
	
	IValue minValue();
	
	IValue maxValue();
	
	boolean isNullable();
}
