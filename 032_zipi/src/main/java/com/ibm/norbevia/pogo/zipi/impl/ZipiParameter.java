/*
 * Base for zipi settings: each is a "DISP." prefixed parameter with a default, read under the name
 * "zipi".
 */
package com.ibm.norbevia.pogo.zipi.impl;

import com.norbevia.pogo.util.ConfigurationParameter;

public class ZipiParameter extends ConfigurationParameter {

	private static final String PARAMETER_NAME = "zipi";

	public ZipiParameter(String suffix, String defaultValue) {
		super("DISP.", suffix);
		setDefaultValue(defaultValue);
		disableDefaultParameter();
	}

	public String getValue() {
		return getValue(PARAMETER_NAME);
	}

	public int getIntValue() {
		// The double is cast, so a configured 2.9 becomes 2.
		return (int) getValueAsDouble(PARAMETER_NAME);
	}

}
