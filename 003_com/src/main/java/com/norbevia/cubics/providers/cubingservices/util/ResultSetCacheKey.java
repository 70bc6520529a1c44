/*
 * Identifies a cached result by its security identifier and MDX query text, so any session issuing
 * the same query under the same identifier maps to the same cache slot. The QueryId and access
 * time are only returned by getters and take no part in equality or hashing.
 */
package com.norbevia.cubics.providers.cubingservices.util;

import java.util.Calendar;
import java.util.Date;

public class ResultSetCacheKey implements IResultSetCacheKey {
				
	private static final int MDX_QUERY_SEED = 23;
	private static final int SECURITY_IDENT_SEED = 17;
	
   	String securityIdentifier;
	String mdxQuery;
	Date accessTime;
	
	private QueryId queryId;	
	
	public ResultSetCacheKey(String sIdentifier, String query, QueryId qId ){
		securityIdentifier = sIdentifier;
		mdxQuery = query;
		// Captured once at construction; nothing here updates it later.
		accessTime = Calendar.getInstance().getTime();
		queryId = qId;
	}

	public Date getLastAccessTime() {
		return accessTime;
	}
	
	public long getSessionId()
	{
		return queryId.getSessionId();
	}
	
	public long getStatementId()
	{
		return queryId.getStatementId();
	}	

	/**
	 * Two nulls in the same field count as equal, while one null against a value does not; objects
	 * that are not ResultSetCacheKey never match.
	 */
	public boolean equals(Object that) {
		if (that == null) {
			return false;
		}
		if (that instanceof ResultSetCacheKey) {
			ResultSetCacheKey thatKey = (ResultSetCacheKey)that;
			if (this.securityIdentifier != null && thatKey.securityIdentifier != null) {
				if (this.mdxQuery != null && thatKey.mdxQuery != null) {
					return this.securityIdentifier.equals(thatKey.securityIdentifier) && this.mdxQuery.equals(thatKey.mdxQuery);
				}
				else if (this.mdxQuery == null && thatKey.mdxQuery == null) {
					return this.securityIdentifier.equals(thatKey.securityIdentifier);
				}
				else {
					return false;
				}
			}
			else if (this.securityIdentifier == null && thatKey.securityIdentifier == null) {
				if (this.mdxQuery != null && thatKey.mdxQuery != null) {
					return this.mdxQuery.equals(thatKey.mdxQuery);
				}
				else if (this.mdxQuery == null && thatKey.mdxQuery == null) {
					return true;
				}
				else {
					return false;
				}
			}
			else {
				return false;
			}
		}
		else {
			return false;							
		}
	}	

	/**
	 * Starts at 1 so a key with both fields null hashes to 1. An identifier hash of 2 and a query
	 * hash of 10 give 2*17 + 10*23 = 264, and a null identifier with query hash 10 gives 1 + 230 =
	 * 231. Overflow wraps silently.
	 */
	public int hashCode() {
		int code = 1;
		if (this.securityIdentifier != null) {
			code = this.securityIdentifier.hashCode() * SECURITY_IDENT_SEED;
		}
		if (this.mdxQuery != null) {
			code +=this.mdxQuery.hashCode()*MDX_QUERY_SEED;
		}
		return code;
	}

	
}
