/*
 * Holds the list of input column descriptions for a row function, returned by getColumns.
 */
package com.norbevia.xqe.function.sqlmr;

import com.norbevia.xqe.resultsets.tabular.ColumnInfo;

import java.util.List;

public class InputInfo {
    private List<ColumnInfo> columns;

    public List<ColumnInfo> getColumns() {
		return this.columns;
	}

	public int getColumnIndex(String name) {
        return -1;
    }

}
