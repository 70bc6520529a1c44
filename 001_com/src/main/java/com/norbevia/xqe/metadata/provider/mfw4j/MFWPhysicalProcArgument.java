/*
 * Physical column type for subroutine arguments, selected by class in MFWPhysicalSubroutine.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

public class MFWPhysicalProcArgument extends MFWPhysicalColumn {
	public MFWPhysicalProcArgument(MFWMetadataConnection mfwConnection,
			MFWMultiRequestHandle[] mfwHandles) {
		super(mfwConnection, mfwHandles);
	}
}
