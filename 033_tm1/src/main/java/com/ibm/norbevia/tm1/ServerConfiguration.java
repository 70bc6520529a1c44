/*
 * Reads server settings through a native handle; getSettingType tells String from Array, matching
 * getSetting's single String and getSettingArray's String array.
 */
package com.ibm.norbevia.tm1;

public class ServerConfiguration extends Peer {
	protected ServerConfiguration(long handle){
		super(handle);
	}

	public native String[] listSettings() throws TM1Exception;
	public native String getSetting(String name);
	public native String[] getSettingArray(String name) throws TM1Exception;
	public native ServerConfigurationSettingType getSettingType(String name) throws TM1Exception;
}
