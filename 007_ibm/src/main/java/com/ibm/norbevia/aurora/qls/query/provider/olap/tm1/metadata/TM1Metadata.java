/*
 * Base of the metadata tree: each node keeps a fixed parent link plus name and caption fields that
 * subclasses fill in. The caption defaults to the provider caption, and toString renders the
 * subclass's trace object.
 */
package com.ibm.norbevia.aurora.qls.query.provider.olap.tm1.metadata;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1MetadataType;

import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util.TraceObject;

public abstract class TM1Metadata {
	private final TM1Metadata mParent;

	protected String mName;

	protected String mProviderUniqueName;

	protected String mUniqueName;

	protected String mProviderCaption;

	protected String mCaption;

	protected TM1Metadata(TM1Metadata aParent) {
		mParent = aParent;
	}

	public abstract TM1MetadataType getType();

	public final TM1Metadata getParent() {
		return mParent;
	}

	public String getName() {
		return mName;
	}

	public final String getProviderUniqueName() {
		return mProviderUniqueName;
	}

	public abstract String getUniqueName();

	public String getProviderCaption() {
		return mProviderCaption;
	}

	public String getCaption() {
		return getProviderCaption();
	}

	public boolean isControlObject() {
		// Names beginning with "}" count as control objects; mName must be set first, since a null
		// name throws NullPointerException.
		return mName.startsWith("}");
	}

	public abstract TraceObject toTraceObject();

	public String toString() {
		return toTraceObject().render();
	}
}
