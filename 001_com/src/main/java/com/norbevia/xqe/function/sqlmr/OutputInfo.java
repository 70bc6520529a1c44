/*
 * List of output column descriptions; the constructor copies the given list's entries into it.
 */
package com.norbevia.xqe.function.sqlmr;

import com.norbevia.xqe.resultsets.tabular.ColumnInfo;

import java.util.ArrayList;
import java.util.List;

public class OutputInfo extends ArrayList<ColumnInfo> {

	public OutputInfo(List<ColumnInfo> outputColumns) {
		this.addAll(outputColumns);
	}

}
