/*
 * Loads the bridge implementation class by name once, in the constructor, and creates a fresh
 * bridge from it on each newInstance call.
 */
package com.ibm.cognos.aurora.api.pmta_bridge;

public final class PMTABridgeFactory
{
	private static final String PMTA_BRIDGE_IMPL_CLASSNAME = "com.ibm.cognos.aurora.pmta_bridge.PMTABridge";

	private Class<? extends IPMTABridge> mBridgeKlass;

	public PMTABridgeFactory() throws PMTABridgeException
	{
		try {
			// A missing class surfaces here, at construction, wrapped in PMTABridgeException.
			mBridgeKlass = (Class<? extends IPMTABridge>) Class.forName(PMTA_BRIDGE_IMPL_CLASSNAME);
		} catch (ClassNotFoundException ex) {
			throw new PMTABridgeException(ex);
		}
	}

	public IPMTABridge newInstance() throws PMTABridgeException
	{
		try {
			// Uses the no-argument constructor, and wraps any reflective or constructor failure.
			return mBridgeKlass.newInstance();
		} catch (final Exception ex) {
			throw new PMTABridgeException(ex);
		}
	}
}
