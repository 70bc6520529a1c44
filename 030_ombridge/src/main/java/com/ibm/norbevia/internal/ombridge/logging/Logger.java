/*
 * Holds the process-wide bridge logger, created once when this class loads.
 */
package com.ibm.norbevia.internal.ombridge.logging;

public class Logger
{
	public static BridgeLogger BRIDGE = BridgeLogger.getInstance("OMBRIDGE");
}
