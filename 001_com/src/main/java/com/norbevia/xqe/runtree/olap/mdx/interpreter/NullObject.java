/*
 * Supplies a stateless marker object that callers get from instance(), which hands it out through
 * a SingletonHelper.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.util.SingletonHelper;

/**
 * Object to represent null within IExtendedObject implementations
 */
public final class NullObject {
	private static SingletonHelper<NullObject> singletonHelper =
		new SingletonHelper<NullObject>() {
			// The marker has no fields, so the setup and release hooks have nothing to do.
			@Override
			protected void initializeImpl(NullObject theInstance) {}
			@Override
			protected NullObject newInstance() {
				return new NullObject();
			}
			@Override
			protected void releaseImpl(NullObject theInstance) {}
	};

	/**
	 * Private, so only the helper's newInstance creates instances.
	 */
	private NullObject() {
	}
	
	public static NullObject instance() {
		return singletonHelper.getInstance();
	}
}
