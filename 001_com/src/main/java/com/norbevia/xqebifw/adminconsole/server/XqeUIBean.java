/*
 * Common read access to a named UI node, with its label, description and value and with children
 * looked up by name.
 */
package com.norbevia.xqebifw.adminconsole.server;

public interface XqeUIBean   {

	
	public abstract String getName();
	
	public abstract String getLabel();
	
	public abstract String getDescription();

	public abstract Object getValue();
	
	public abstract XqeUIBean getChild(String name);	
	
	public abstract void addChild(XqeUIBean child);
}
