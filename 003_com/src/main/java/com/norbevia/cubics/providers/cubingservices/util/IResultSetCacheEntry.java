/*
 * Contract for one cached query result: it stores and reloads an IStatementResult for a cube,
 * reports the session and statement ids that produced it, and exposes its backing file.
 */
package com.norbevia.cubics.providers.cubingservices.util;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.IStatementResult;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;

import java.io.File;

public interface IResultSetCacheEntry {
	public void writeResultSetToCache(Cube cube, IStatementResult result);
	public IStatementResult getResultSet(Cube cube);
	public long getSessionId();
	public long getStatementId();
	public File getCacheFile();
}
