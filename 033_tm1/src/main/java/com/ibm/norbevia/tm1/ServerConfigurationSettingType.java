/*
 * Two kinds returned by ServerConfiguration.getSettingType; ordinals follow the declaration order.
 */
package com.ibm.norbevia.tm1;

public enum ServerConfigurationSettingType {
	String,
	Array
}
