/*
 * Thrown with ERROR_CODE_CM_OBJECT_NOT_FOUND and one message naming the content manager search
 * path that was not found.
 */
package com.norbevia.mfw4j.utilities;

public class MFWModelNotFoundException extends MFWException {

	
	private static final long serialVersionUID = -4331772580289210593L;

	
	public MFWModelNotFoundException(String searchPath) {
		super(ERROR_CODE_CM_OBJECT_NOT_FOUND);
		
		addMessage(new MFWMessage(com.norbevia.mfw4j.utilities.MFWMessage.MFW_BUNDLE_NAME, "MFW_UT_CM_OBJECT_NOT_FOUND", new String[] {searchPath}));
	}
}
