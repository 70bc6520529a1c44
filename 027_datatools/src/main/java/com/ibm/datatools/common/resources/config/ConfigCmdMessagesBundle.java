package com.ibm.datatools.common.resources.config;

import java.util.ListResourceBundle;

/**
 * Message texts of the metadb configuration command (see {@link ConfigCmdMessages}).
 */
public class ConfigCmdMessagesBundle extends ListResourceBundle {

	/**
	 * Texts are MessageFormat patterns: {n} is the n-th parameter, and a literal single quote must
	 * be written twice.
	 */
	private static final Object[][] CONTENTS = {
		{"PASSED_ARGUMENTS", "Arguments passed:"}, //$NON-NLS-1$ //$NON-NLS-2$
		{"ERROR.EXCEPTION", "Error running {0}: {1}"}, //$NON-NLS-1$ //$NON-NLS-2$
		{"ERROR.EXCEPTION.METADB_PROPS", "Error reading {0}: {1}"}, //$NON-NLS-1$ //$NON-NLS-2$
		{"ERROR.EXCEPTION.METADB_PROPS_ZERO", "No properties found in {0}"}, //$NON-NLS-1$ //$NON-NLS-2$
		{"ERROR.INSUFFICIENT_ARGS", "Insufficient arguments: an option is missing its value"}, //$NON-NLS-1$ //$NON-NLS-2$
		{"ERROR.UNRESOLVED_ARGUMENT", "Unresolved argument: {0}"}, //$NON-NLS-1$ //$NON-NLS-2$
		{"ERROR.TEST_FAIL", "Connection test failed: {0}"}, //$NON-NLS-1$ //$NON-NLS-2$
		{"INFO.CONTENTS_HEADER", "Contents of {0}:"}, //$NON-NLS-1$ //$NON-NLS-2$
		{"INFO.STORED_SUCCESS_METADATA", "Metadata database properties stored successfully."}, //$NON-NLS-1$ //$NON-NLS-2$
		{"INFO.STORED_SUCCESS_METADATA_FOR_CUBING", "Metadata database properties stored in the Cubing Services configuration."}, //$NON-NLS-1$ //$NON-NLS-2$
		{"INFO.SUCCESS_MESSAGE", "Metadata database properties updated successfully."}, //$NON-NLS-1$ //$NON-NLS-2$
		{"INFO.TEST_SUCCESS", "Connection test succeeded."}, //$NON-NLS-1$ //$NON-NLS-2$
		{"WARN.USING_DECRYPT_PSWD", "Warning: using the password.decrypted property instead of the encrypted password."}, //$NON-NLS-1$ //$NON-NLS-2$
		{"WARN.VALUE_NULL", "Warning: no value set for {0}"}, //$NON-NLS-1$ //$NON-NLS-2$
		{"WARN.VALUE_OVERRIDE", "Warning: {0} given more than once, the last value is used"}, //$NON-NLS-1$ //$NON-NLS-2$
	};

	/**
	 * Returns the array itself, not a copy; ListResourceBundle reads it to build its lookup.
	 */
	protected Object[][] getContents() {
		return CONTENTS;
	}
}
