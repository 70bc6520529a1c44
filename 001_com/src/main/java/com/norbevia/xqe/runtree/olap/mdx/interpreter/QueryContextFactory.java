package com.norbevia.xqe.runtree.olap.mdx.interpreter;

public abstract class QueryContextFactory {
	/**
	 * The provider's factory the static methods hand on to: by default the XQE one, which keeps
	 * the last context created on each thread (before the first newInstance, get returns null);
	 * the cube server installs its own at start.
	 */
	private static volatile QueryContextFactory INSTANCE = new XQEQueryContextFactoryImpl();

	public static void setInstance(QueryContextFactory factory) {
		INSTANCE = factory;
	}

	public static QueryContext newInstance() {
		return INSTANCE.newInstanceImpl();
	}
	
	public static QueryContext getThreadLocalQueryContext() {
		return INSTANCE.getThreadLocalQueryContextImpl();
	}

	protected abstract QueryContext newInstanceImpl();

	protected abstract QueryContext getThreadLocalQueryContextImpl();
}
