/*
 * Holds the per-session query context for MDX queries on the cube server: identity read through
 * the bound session and the shared Common, timing and byte counters, cache statistics, a cancel
 * flag and some query parameters. One prototype from Common is cloned by produceInfoData for each
 * new session and attached to it. getInfoData returns the context of the session bound to the
 * current thread, or a fresh clone of the prototype when the thread has none. setCubeName checks
 * that the cube exists and is readable before locking it.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.zalnenex.mdx.CubeException;
import com.norbevia.cubics.providers.cubingservices.CSProvider;
import com.norbevia.xqe.cache.CacheMetricsTracker;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.logger.LogCommon;
import com.ibm.cubeservices.mdx.security.SecInfo;

import java.util.Locale;

public class CSInfoData extends XQEInfoData
      implements Cloneable, QueryContext
{
	    
    /**
     * Static, and replaced by every call of the public constructor, so all instances share
     * whichever Common was passed last.
     */
    private static Common common;

    private String         requestType;
    private long           queryNumber;

	private String         keyDate;
	private String         sapVariables;
    
    protected static Common getCommon() {
        return common;
    }

    /**
     * The session this context belongs to. It is null after the public constructor and set by
     * produceInfoData on the clone it attaches to a session.
     */
    private com.ibm.cubeservices.mdx.common.Session csSession;

    public com.ibm.cubeservices.mdx.common.Session getCSSession () {
        return csSession;
    }
    
    private void setCSSession(com.ibm.cubeservices.mdx.common.Session sess) {
        csSession = sess;
    }
    
    /**
     * Stores gc in the field shared by the whole class, not just this instance, and leaves the
     * session unbound.
     */
    public CSInfoData(Common gc) {
        common = gc;
        csSession = null;
    }
    
    private CSInfoData() {
        super();
    }
    
    /**
     * Clone is used to create a new InfoData object for each Session.
     */
    public Object clone() {
        QueryContext newInfoData = null;
        try {
            newInfoData = (QueryContext)super.clone();
        } catch (CloneNotSupportedException e) {
            // This should never happen because we are cloneable
            throw new InternalError(e.toString());
        }
        return newInfoData;
    }
    
    
    public static void produceInfoData(com.ibm.cubeservices.mdx.common.Session sess) {
        // Each session starts from a clone of the prototype. The clone is bound to sess before
        // being stored on it, which keeps the assertion in getInfoData true.
        CSInfoData newInfoData = (CSInfoData)common.getInfoDataPrototype().clone();
        newInfoData.setCSSession(sess);
        sess.setInfoData(newInfoData);
    }
    
    /**
     * getInfoData returns the infoData set on the current thread's session,
     * or a private copy of the InfoData prototype if the current thread does
     * not have a session set.
     */
    public static QueryContext getInfoData() 
    {
        com.ibm.cubeservices.mdx.common.Session sess = common.getLocal();
        QueryContext result = null;
        if (sess == null) {
            // The current thread does not have a session defined; copy the prototype.
            try {
                // A thread without a session gets a new clone on every call, so values set on one
                // returned context are not seen by the next call.
                result = (CSInfoData)common.getInfoDataPrototype().clone();
            } catch (Exception e) {
                throw new InternalError(e.toString());
            }
        }
        else 
        {
            QueryContext thatMustBeMe = sess.getInfoData();
            // Checked only when assertions are enabled; it holds for contexts attached by
            // produceInfoData.
            assert(sess == thatMustBeMe.getCSSession());
            result = thatMustBeMe;
        }
        return result; 
    }
    
    public Locale getLocale() {
        // Locale, user name and cube name are all read through the bound session, so these getters
        // dereference null when no session is bound.
        return getCSSession().getClientLocale();
    }

    public void setLocale(Locale theLocale) {
        // does nothing
    }
    
    public String getProviderName(){
        // Provider and catalog names come from the shared Common, not the session, so every
        // context reports the same values.
        return common.getCubics().getName();
    }
    
    public void setProviderName(String aProviderName) {
        // does nothing
    }
    
    public String getCatalogName() {
        return common.getCubics().getCatalogName();
    } 
    
    public void setCatalogName(String aCatalogName) {
        // does nothing
    }
    
    public String getUserName() {
        return getCSSession().getUserName();
    }
    
    public void setUserName(String auserName) {
        // does nothing
    }
    
    public String getCubeName() {
        return getCSSession().getCubeName();
    }
    
    /**
     * Order matters: a missing cube fails first, then the read-access check runs, and only then is
     * the cube locked. A caller without access therefore never locks it.
     */
    public void setCubeName(String aCubeName) throws MetadataException {
        CSProvider provider = common.getCubics();
        Cube cube = provider.getCubeByName(aCubeName);
        CubeException ce = null;

        if (cube == null) {
            // The error is logged with its stack trace before being wrapped, so it is recorded
            // even if the caller handles the MetadataException.
            ce = (CubeException)new CubeException.NoCubeInCatalog(aCubeName, provider.getCatalogName());
            common.getLog().logStackTrace(ce, "99008");
        	throw new MetadataException(ce);
        }

        // Enforce access control for cube.  If the user does not have
        // cube access, the cubeAccess method will throw an exception.
        try {
            common.getSec().cubeAccess(SecInfo.CUBE_ACCESS_READ, aCubeName);
        }
        catch(CubeException e) {
            common.getLog().logStackTrace(e, "cube_access");
            throw new MetadataException(e);
        }
   
        com.ibm.cubeservices.mdx.common.Session sess = getCSSession();
        
        if (sess == null) {
            // no session: return without locking the cube
            return;
        }

        // Reached only with a session bound and the access check passed; a sessionless context
        // validates the cube but does not lock it.
        provider.lockCube(cube);
    }

    
	public String getRequestType() {
		return requestType;
	}

	public void setRequestType(String arequestType) {
		requestType = arequestType;
	}

	public long getQueryNumber() {
		return queryNumber;
	}

	public void setQueryNumber(long aqueryNumber) {
		queryNumber = aqueryNumber;
        // Clears the cached id so the next getQueryId rebuilds it with the new number.
        queryId = null;
	}
	
	/**
	 * Package-private cache for getQueryId; null means the id has not been built yet.
	 */
	String queryId = null;
	public String getQueryId() {
		// Built lazily and cached: cube "Sales" with query number 42 gives "Sales_MDXQuery_42".
		// Only setQueryNumber clears the cache, so a later change of cube name is not reflected
		// until the number is set again.
		if (queryId == null) {
			queryId = getCubeName() + "_MDXQuery_" + getQueryNumber();
		}
		return queryId;
	}
	
	/**
	 * The timing, duration and byte counters are stored exactly as callers pass them; this class
	 * applies no unit or conversion.
	 */
	private long startTime;
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext#getStartTime()
	 */
	public long getStartTime() {
		return startTime;
	}
	
	public void setStartTime(long astartTime) {
		startTime = astartTime;
	}
	
	private long unblockedTime;

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext#getUnblockedTime()
	 */
	public long getUnblockedTime() {
		return unblockedTime;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext#setUnblockedTime(long)
	 */
	public void setUnblockedTime(long aunblockedTime) {
		unblockedTime = aunblockedTime;
	}
	
	private long endTime;

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext#getEndTime()
	 */
	public long getEndTime() {
		return endTime;
	}
	
	public void setEndTime(long aendTime) {
		endTime = aendTime;
	}
	
	private long parseDuration;

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext#getParseDuration()
	 */
	public long getParseDuration() {
		return parseDuration;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext#setParseDuration(long)
	 */
	public void setParseDuration(long aparseDuration) {
		parseDuration = aparseDuration;
	}
	
	private long sqlDuration;

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext#getSqlDuration()
	 */
	public long getSqlDuration() {
		return sqlDuration;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext#setSqlDuration(long)
	 */
	public void setSqlDuration(long asqlDuration) {
		sqlDuration = asqlDuration;
	}
	
	private long cacheCheckDuration;
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext#getCacheCheckDuration()
	 */
	public long getCacheCheckDuration() {
		return cacheCheckDuration;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext#setCacheCheckDuration(long)
	 */
	public void setCacheCheckDuration(long acacheCheckDuration) {
		cacheCheckDuration = acacheCheckDuration;
	}
	
	private long outByteCount;

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext#getOutByteCount()
	 */
	public long getOutByteCount() {
		return outByteCount;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext#setOutByteCount(long)
	 */
	public void setOutByteCount(long aoutByteCount) {
		outByteCount = aoutByteCount;
	}
	
	private CacheMetricsTracker memberCacheStats;

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext#getMemberCacheStats()
	 */
	public CacheMetricsTracker getMemberCacheStats() {
		return memberCacheStats;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext#setMemberCacheStats(com.norbevia.xqe.cache.CacheMetricsTracker)
	 */
	public void setMemberCacheStats(CacheMetricsTracker stats) {
		memberCacheStats = stats;
	}
	
	private CacheMetricsTracker dataCacheStats;

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext#getDataCacheStats()
	 */
	public CacheMetricsTracker getDataCacheStats() {
		return dataCacheStats;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext#setDataCacheStats(com.norbevia.xqe.cache.CacheMetricsTracker)
	 */
	public void setDataCacheStats(CacheMetricsTracker stats) {
		dataCacheStats = stats;
	}

	// Cancel status may be set asynchronously.
    private volatile boolean canceled = false;

	public boolean isCanceled() {
    	// Reading the volatile flag once keeps the returned value and the reset decision
    	// consistent, even if another thread changes the flag in between.
    	boolean previous = canceled;
    	if (previous) {
            com.ibm.cubeservices.mdx.common.Session s = getCSSession();
            if (s != null) {
                // The flag is not cleared here, so every check made while canceled resets the
                // session's cube context again.
                s.resetCubeContext();
            }
        }
		return previous;
	}
	
	public boolean setCanceled(boolean trueOrFalse) {
        // Returns the old value so a caller can tell whether it changed the state;
        // setCanceled(true) returning false means this call made the cancellation.
        boolean previously = canceled;
		canceled = trueOrFalse;
		return previously;
	}

	public String[] getCancelMsgParms() {
		
		// Three slots, holding session id, statement id and user name in that order. With no bound
		// session all three stay empty strings; session 7, statement 3 and user "u" give {"7",
		// "3", "u"}.
		String[] msgParms = { "", "", ""};
		
		com.ibm.cubeservices.mdx.common.Session s = getCSSession();
		if (s != null) {
			long sId = s.getId();
			msgParms[0] = new Long(sId).toString();
			
			int stId = s.getStatmentId();
			msgParms[1] = new Integer(stId).toString();
  
			String usr = s.getUserName();
			msgParms[2] = usr;
		}
		
		return msgParms;
	}

	/**
	 * Key date and SAP variables are stored as given; this class does not interpret them.
	 */
	public String getKeyDate() {
		return keyDate;
	}

	public String getSAPVariables() {
		return sapVariables;
	}
	
	public void setKeyDate(String aKeyDate) {
		keyDate = aKeyDate;
	}
	
	public void setSAPVariables(String aSAPVariables) {
		sapVariables = aSAPVariables;
	}

}
