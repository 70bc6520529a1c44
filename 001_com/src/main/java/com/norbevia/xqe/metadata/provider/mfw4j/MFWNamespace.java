/*
 * Exposes a namespace model object as INamespace metadata, resolving its name and ID lazily
 * through inherited model queries and caching each once a non-null value is found.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.metadata.INamespace;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.util.UniqueNameGenerator;

public class MFWNamespace extends MFWAccessedViaShortcut implements INamespace {

	protected String name = null;
	private String id = null;
	static final long serialVersionUID = 7647274105530911872L;

	MFWNamespace(MFWMetadataConnection mfwConnection,
			MFWMultiRequestHandle[] mfwHandle) {
		super(mfwConnection, mfwHandle);
	}

	public MetadataType getObjectType() {
		return MetadataType.NAMESPACE;
	}

	public String toString() {
		return this.getName();
	}

	public String getUniqueName() {
		return null;
	}

	public String getName() {
		// a namespace reached via a shortcut takes the shortcut's name
		if (name == null) {
			if (this.getShortcut() != null) {
				name = this.getShortcut().getName();
			} else {
				name = queryName();
			}
		}
		return name;
	}

	public String getV5UniqueName() {
		return getID();
	}

	/**
	 * Builds the unique name from getName, so it follows the shortcut name when there is one.
	 */
	public String getV5UniqueNameInExpressionLocale() {
		return UniqueNameGenerator.createUniqueName(getName());
	}

	public String getID() {
		if (id == null) {
			id = queryValue(MFWModelRes.getInstance().RID_ID);
		}
		return id;
	}
}
