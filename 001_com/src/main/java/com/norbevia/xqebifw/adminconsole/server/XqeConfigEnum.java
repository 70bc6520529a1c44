/*
 * Holds one enumeration choice read from the UI configuration, as a name, a display name and a
 * stored value, with no setters and a package-private constructor.
 */
package com.norbevia.xqebifw.adminconsole.server;

public class XqeConfigEnum {
	private String mValue = null;
	private String mDisplayName = null;
	private String mName = null;

	XqeConfigEnum(String name, String displayName, String value) {
		mName = name;
		mValue = value;
		mDisplayName = displayName;
	}
	public String getValue() {
		return mValue;
	}

	public String getDisplayName() {
		return mDisplayName;
	}
	public String getName() {
		return mName;
	}

	@Override
	public String toString() {
		return "[ value = " + mValue + " ,displayName = " + mDisplayName + "]";
	}

}
