package com.norbevia.xqe.runtree.olap.mdx.interpreter;

/**
 *
 * Creates query contexts and keeps the last created one per thread.
 */
public class XQEQueryContextFactoryImpl extends QueryContextFactory {

	/**
	 * Each thread sees only the context last created on that thread; it is replaced by the next
	 * newInstanceImpl call and never cleared here.
	 */
	private static final ThreadLocal<QueryContext> STATIC_INFO_HOLDER = new ThreadLocal<>();

    /**
     * Get the thread-local query context for this provider.
     *
     * @return QueryContext or null if not set.
     */
    @Override
	public QueryContext getThreadLocalQueryContextImpl()
    {

        // Returns null on a thread where newInstanceImpl has not run yet.
        return STATIC_INFO_HOLDER.get();
    }

    /**
     * Construct a new query context instance and store it as the
     * query context of the current thread.
     *
     * @return instance of implemented Query Context
     * 
     */
    @Override
	protected QueryContext newInstanceImpl()
    {
        final QueryContext info = new XQEInfoData();
        // Registering the new context before returning makes it the current thread's context right
        // away, replacing any earlier one.
        STATIC_INFO_HOLDER.set(info);
        return info;
    }
  
}
