/*
 * Gives a procedure result's data type, derived from the model on every call with no caching.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.xqe.data.types.IDataType;

public class MFWProcResult extends MFWMetadata {

	public MFWProcResult(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandles) {
		super(mfwConnection, mfwHandles);
	}

	@Override
	public IDataType getDataType() {
		return getDataTypeFromModel();
	}

}
