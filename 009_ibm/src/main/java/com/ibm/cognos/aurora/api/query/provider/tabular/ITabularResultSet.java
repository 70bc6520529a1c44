/*
 * Declares a row cursor: column count, labels and types, hasMore and nextRow yielding IValue
 * arrays, plus reset and close.
 */
package com.ibm.cognos.aurora.api.query.provider.tabular;

import com.ibm.cognos.aurora.api.model.datatype.IDataType;
import com.ibm.cognos.aurora.api.model.value.IValue;

public interface ITabularResultSet {
	int numColumns();

	String[] columnLabels();

	IDataType[] columnTypes();

	boolean hasMore();

	IValue[] nextRow();

	void reset();

	void close();
}
