/*
 * Exposes a physical table's columns by filtering its child metadata objects down to column
 * instances, computing the list once and reusing it afterwards.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IPhysicalTable;

import java.util.ArrayList;
import java.util.List;

public class MFWPhysicalTable extends MFWPhysicalMetadata implements IPhysicalTable {
	/**
	 * Null until getColumns first runs; after that it holds the cached column list.
	 */
	List<MFWPhysicalColumn> columns = null;

	public MFWPhysicalTable(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandles) {
		super(mfwConnection, mfwHandles);
	}

	/**
	 * Children that are not MFWPhysicalColumn are skipped. Every later call returns the same list
	 * instance, so all callers share it.
	 */
	public List<MFWPhysicalColumn> getColumns() {
		if (columns == null) {
			List<MFWPhysicalColumn> tempColumns = new ArrayList<MFWPhysicalColumn>();
			List<IMetadata> tempList = getChildMetadataObjects();
			for (IMetadata metadata : tempList) {
				if (metadata instanceof MFWPhysicalColumn) {
					tempColumns.add((MFWPhysicalColumn) metadata);
				}
			}
			columns = tempColumns;
		}
		return columns;
	}

}
