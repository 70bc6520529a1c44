/*
 * Represents a project in the model. It reports its type as PROJECT and lazily queries and caches
 * its name and ID.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.metadata.IProject;
import com.norbevia.xqe.metadata.MetadataType;

public class MFWProject extends MFWMetadata implements IProject {
	protected String name = null;
	private String id = null;
	static final long serialVersionUID = 7647274105530911872L;

	MFWProject(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle) {
		super(mfwConnection, mfwHandle);
	}

	@Override
	public MetadataType getObjectType() {
		return MetadataType.PROJECT;
	}

	@Override
	public String getName() {
		// If queryName returns null, the field stays null and the next call queries again.
		if (this.name == null) {
			this.name = queryName();
		}
		return name;
	}

	@Override
	public String getID() {
		// The ID is read once from the ID attribute and then reused.
		if (this.id == null) {
			this.id = queryValue(MFWModelRes.getInstance().RID_ID, new short[0]);
		}
		return this.id;
	}

}
