package com.norbevia.xqe.runtree.olap.mdx.interpreter;

public final class QueryContextFactory {
	/**
	 * Each newInstance call replaces this thread's context; before the first call, get returns
	 * null.
	 */
	private static final ThreadLocal<QueryContext> STATIC_INFO_HOLDER = new ThreadLocal<QueryContext>();
	public static QueryContext newInstance() {
		QueryContext info = new XQEInfoData();
		STATIC_INFO_HOLDER.set(info);
		return info;
	}
	
	public static QueryContext getThreadLocalQueryContext() {
		return STATIC_INFO_HOLDER.get();
	}
}
