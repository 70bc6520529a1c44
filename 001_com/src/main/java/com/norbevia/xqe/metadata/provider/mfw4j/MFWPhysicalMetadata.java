/*
 * Base for physical model objects such as sources, columns and subroutines. It supplies a cached
 * name that also serves as the unique name, and a walk up the model handle tree to find the
 * enclosing physical source.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IPhysicalMetadata;
import com.norbevia.xqe.metadata.IPhysicalSource;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

public abstract class MFWPhysicalMetadata extends MFWMetadata implements
		IPhysicalMetadata {
	/**
	 * Format strings for String.format; for a value abc they give "[abc]" and "[name='abc']".
	 */
	public final static String PHYSICAL_METADATA_ID_FORMAT = "[%1$s]";
	public final static String PHYSICAL_METADATA_XPATH_NAME_FORMAT = "[name='%1$s']";
	public final static String PHYSICAL_METADATA_DOT = ".";
	public final static String PHYSICAL_METADATA_XPATH_PREAMBLE = "/project/physicalSource";

	private String name;

	public MFWPhysicalMetadata(MFWMetadataConnection mfwConnection,
			MFWMultiRequestHandle[] mfwHandles) {
		super(mfwConnection, mfwHandles);
	}

	public String getName() {
		if (name == null) {
			// Queried once; a null result is queried again on the next call.
			name = queryValue(MFWModelRes.getInstance().RID_name);
		}

		return name;
	}

	public BeanPropertySupport getBeanPropertySupport() {
		throw new XQERuntimeException(
				XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
				"not implemented");
	}

	public String getID() {
		throw new XQERuntimeException(
				XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
				"not implemented");
	}

	public String getUniqueID() {
		throw new XQERuntimeException(
				XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
				"not implemented");
	}

	public String getUniqueName() {
		return getName();
	}

	public String getV5UniqueName() {
		throw new XQERuntimeException(
				XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
				"not implemented");
	}

	public IPhysicalSource getPhysicalSource() {
		// Starts at this object's own handle, so calling it on a physical source returns that
		// source itself.
		MFWMultiRequestHandle curHandle = getHandle();

		while (curHandle != null) {
			if (curHandle.getName().equals("physicalSource"))
				return (IPhysicalSource) getConnection()
						.mfwObjectToMetadataObject(curHandle);

			curHandle = curHandle.getParent();
		}

		// Reached when no handle up the parent chain is named physicalSource.
		throw new XQERuntimeException();
	}
}
