/*
 * Cache key contract exposing the originating session and statement ids plus a last-access time.
 */
package com.norbevia.cubics.providers.cubingservices.util;

import java.util.Date;

public interface IResultSetCacheKey {
	public long getSessionId();
	public long getStatementId(); 
	public Date getLastAccessTime();
}
