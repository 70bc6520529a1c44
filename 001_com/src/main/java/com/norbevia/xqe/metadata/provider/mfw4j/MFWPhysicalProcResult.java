/*
 * Physical column type for subroutine results, selected by class in
 * MFWPhysicalSubroutine.getProcResults.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

public class MFWPhysicalProcResult extends MFWPhysicalColumn {
	public MFWPhysicalProcResult(MFWMetadataConnection mfwConnection,
			MFWMultiRequestHandle[] mfwHandles) {
		super(mfwConnection, mfwHandles);
	}
}
