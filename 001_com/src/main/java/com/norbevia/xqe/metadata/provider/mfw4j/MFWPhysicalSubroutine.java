/*
 * Represents a physical subroutine and splits its child metadata objects into argument and result
 * lists by their runtime class.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IPhysicalMetadata;

import java.util.ArrayList;
import java.util.List;

public class MFWPhysicalSubroutine extends MFWPhysicalMetadata implements
		IPhysicalMetadata {
	public MFWPhysicalSubroutine(MFWMetadataConnection mfwConnection,
			MFWMultiRequestHandle[] mfwHandles) {
		super(mfwConnection, mfwHandles);
	}

	/**
	 * Fetches the children again on each call and returns a new list in child order, which is
	 * empty when no child is an argument.
	 */
	public List<MFWPhysicalProcArgument> getProcArguments() {
		List<MFWPhysicalProcArgument> procArgs = new ArrayList<MFWPhysicalProcArgument>();

		List<IMetadata> tempList = getChildMetadataObjects();

		for (IMetadata metadata : tempList) {
			if (metadata instanceof MFWPhysicalProcArgument) {
				procArgs.add((MFWPhysicalProcArgument) metadata);
			}
		}

		return procArgs;
	}

	/**
	 * Applies the same filter for results; a child cannot appear in both lists because the two
	 * classes are siblings.
	 */
	public List<MFWPhysicalProcResult> getProcResults() {
		List<MFWPhysicalProcResult> procResults = new ArrayList<MFWPhysicalProcResult>();

		List<IMetadata> tempList = getChildMetadataObjects();

		for (IMetadata metadata : tempList) {
			if (metadata instanceof MFWPhysicalProcResult) {
				procResults.add((MFWPhysicalProcResult) metadata);
			}
		}

		return procResults;
	}
}
