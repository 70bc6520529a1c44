/*
 * Creates connections for the dimensional metadata service: createReuseInfo bundles the source
 * configuration, request context, metadata source and link parent, and connect turns that reuse
 * info into a new MFWDimConnection bound to this adaptor.
 */
package com.norbevia.mfwa4j.adaptorDimMDDS;

import com.norbevia.mfw4j.framework.MFWAdaptor;
import com.norbevia.mfw4j.framework.MFWConnection;
import com.norbevia.mfw4j.framework.MFWConnectionReuseInfo;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;
import com.norbevia.mfw4j.framework.log.MFWLogDimAdaptorTraceEvent;

/**
 *
 * Metadata Service MFWDim Adaptor
 *
 */
public final class MFWDimAdaptor extends MFWAdaptor {

	/**
	 * Logs the message with the object's hash code as an identifier, or an empty string when the
	 * object is null.
	 */
	static void debugTrace(String msg, Object dimObj) {
		MFWLogDimAdaptorTraceEvent logEvent = new MFWLogDimAdaptorTraceEvent();
		logEvent.log(new String[] { msg, (dimObj != null) ? Integer.toString(dimObj.hashCode()) : "" });
	}


	/**
	 * The cast throws ClassCastException unless the reuse info is an MFWDimConnectionReuseInfo,
	 * such as one built by createReuseInfo.
	 */
	public MFWConnection connect(MFWConnectionReuseInfo aReuseInfo, MFWRequestContextUser aContext) {
		return new MFWDimConnection((MFWDimConnectionReuseInfo) aReuseInfo, this);
	}

	@Override
	protected void destroy() {
	}

	protected MFWConnectionReuseInfo createReuseInfo(MFWRequestContextUser aContext, MFWMetadataSource aMetadataSrc, MFWNodeObject aLinkParent) {
		return new MFWDimConnectionReuseInfo(getSourceConfig(), aContext, aMetadataSrc, aLinkParent);
	}
}
