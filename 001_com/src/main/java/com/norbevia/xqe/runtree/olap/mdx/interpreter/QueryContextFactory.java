package com.norbevia.xqe.runtree.olap.mdx.interpreter;

public abstract class QueryContextFactory {
	/**
	 * The provider's factory the static methods hand on to: the XQE one, which keeps the last
	 * context created on each thread (before the first newInstance, get returns null).
	 */
	private static final QueryContextFactory INSTANCE = new XQEQueryContextFactoryImpl();

	public static QueryContext newInstance() {
		return INSTANCE.newInstanceImpl();
	}
	
	public static QueryContext getThreadLocalQueryContext() {
		return INSTANCE.getThreadLocalQueryContextImpl();
	}

	protected abstract QueryContext newInstanceImpl();

	protected abstract QueryContext getThreadLocalQueryContextImpl();
}
