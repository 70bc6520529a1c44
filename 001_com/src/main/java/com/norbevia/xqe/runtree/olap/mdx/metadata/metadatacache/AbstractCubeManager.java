/*
 * Base for cube caches: subclasses implement getCube to return a Cube for a data source, execution
 * environment, cube and name, and release to drop their state. The shared cubeMap is an LRU map of
 * 100 entries whose values sit behind SoftReference, so a key can stay in the map after the
 * garbage collector has cleared its value.
 */
package com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache;

import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.olap.MDXQueryArguments;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.runtree.olap.XMdxLocal;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.eviction.ConcurrentSimpleDLinkLRUMap;

import java.lang.ref.SoftReference;

public abstract class AbstractCubeManager<K, V>
{
	private static final int CACHE_SIZE = 100;

	/**
	 * LRU cache of softly referenced values
	 */
	protected ConcurrentSimpleDLinkLRUMap<K, SoftReference<V>> cubeMap = 
		new ConcurrentSimpleDLinkLRUMap <K, SoftReference<V>>(CACHE_SIZE);
	protected final XQELogger errorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);
	protected AbstractCubeManager(){}

	abstract public Cube getCube(IDataSource dataSource, ExecutionEnvironment execEnvironment, ICube cube, String cubeName, XMdxLocal mdxLocal);
    
    /**
     * Builds MDXQueryArguments from the data source, the query and the request's run locale only
     * to read its key date; the fourth argument is passed as null.
     */
    protected String getKeyDate(IDataSource dataSource, MDXQuery mdxQuery, ExecutionEnvironment exeEnvironment) 
    {
    	MDXQueryArguments args = new MDXQueryArguments(
    			dataSource, mdxQuery, exeEnvironment.getRequestEnvironment().getRunLocale(), null );
    	return args.getKeyDate();
    }
    
    /**
     * release the cube manager
     */
	protected abstract void release();
}
