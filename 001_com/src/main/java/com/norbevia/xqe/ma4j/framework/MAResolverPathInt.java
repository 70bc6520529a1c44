/*
 * Contract for resolving a string path ID against a parent node handle, with accessors for
 * resolver state.
 */
package com.norbevia.xqe.ma4j.framework;

import com.norbevia.mfw4j.framework.MFWNodeHandle;

/**
 * Interface for MAResolver 
 * 
 * 
 */
public interface MAResolverPathInt
{
	MFWNodeHandle resolvePath(String pathID, MFWNodeHandle parentObject);
	
	String getRefID();
	
	String getPathID();
	
	short getLastRefType();
	
	boolean getStartContainsShortcut();
}
