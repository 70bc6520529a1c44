/*
 * Immutable pair of a session id and a statement id for one query; cache keys and entries delegate
 * their id getters to it.
 */
package com.norbevia.cubics.providers.cubingservices.util;

public class QueryId {
	
	private long sessionId;
 		 
	private int statementId; 

	
	public QueryId(long sessId, int stmtId) {
		sessionId = sessId;
		statementId = stmtId;
	}
	
    public long getSessionId()
    {
    	return sessionId;
    }
    
    public int getStatementId()
    {
    	return statementId;
    }

}
