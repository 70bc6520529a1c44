/*
 * Wraps a native level handle under a RowsetInfo parent, and both accessors return constants
 * without querying native code.
 */
package com.norbevia.xqe.data.providers.qfwbridge;

import java.util.Locale;

public class LevelInfo extends QFWObject {

	LevelInfo(RowsetInfo myParent, long myHandle, Locale myErrorLocale) {

		super(myParent, QFWHandle.TYPE_NONE, myHandle, myErrorLocale);
	}

	public int getNumber() {
		return 0;
	}

	public String getLabel() {
		return null;
	}
}
