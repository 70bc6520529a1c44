package com.ibm.norbevia.aurora.qls.query;

import com.ibm.cognos.aurora.api.query.ICancelManager;
import com.ibm.cognos.aurora.api.query.IQueryContext;
import com.ibm.cognos.aurora.api.query.ISession;
import com.ibm.icu.util.TimeZone;

import java.util.Locale;

/**
 * QueryContext
 */
public class QueryContext extends CancelManager implements IQueryContext
{
  private final ISession    mSession;
  /**
   * Each override below is null until set; null means fall back to the session's value.
   */
  private Locale            mContentLocale = null;
  private Locale            mProductLocale = null;
  private TimeZone          mTimeZone = null;
  /**
   * Stored and returned as the same array reference; no copy is made.
   */
  private int[]             axisLimits = null;
  
  /**
   * Constructor
   * @param session
   */
  public QueryContext(ISession session) {
    mSession = session;
  }

  /**
   * Constructor
   * @param session
   * @param parentCancelManager
   */
  public QueryContext(
      ISession session,
      ICancelManager parentCancelManager) 
  {
    // Registers this context with the parent, so canceling the parent cancels this context.
    super(parentCancelManager);
    mSession = session;
  }
  
  /* (non-Javadoc)
   * @see com.ibm.norbevia.aurora.api.query.IQueryContext#getSession()
   */
  public ISession getSession() {
    return mSession;
  }

  public Locale getContentLocale() {
    if (null != mContentLocale) {
      return mContentLocale;
    }
    if (null != mSession) {
      return mSession.getContentLocale();
    }
    // With no override and no session, the locale is null; unlike the time zone, there is no
    // default.
    return null;
  }

  public Locale getProductLocale() {
    if (null != mProductLocale) {
      return mProductLocale;
    }
    if (null != mSession) {
      return mSession.getProductLocale();
    }
    return null;
  }

  public TimeZone getTimeZone() {
    if (null != mTimeZone) {
      return mTimeZone;
    }
    if (null != mSession) {
      return mSession.getTimeZone();
    }
    // With no override and no session, the ICU default time zone is used, so this never returns
    // null for that reason.
    return TimeZone.getDefault();
  }

  /**
   * Set the query's content locale. Overrides session's content locale if not 'null'.
   */
  public void setContentLocale(Locale contentLocale) {
    mContentLocale = contentLocale;
  }
  
  /**
   * Set the query's product locale. Overrides session's product locale if not 'null'.
   */
  public void setProductLocale(Locale productLocale) {
    mProductLocale = productLocale;
  }
  
  /**
   * Set the query's time zone. Overrides session's time zone if not 'null'.
   */
  public void setTimeZone(TimeZone timeZone) {
    mTimeZone = timeZone;
  }
  
  /* (non-Javadoc)
   * @see com.ibm.norbevia.aurora.api.query.IQueryContext#terminate()
   */
  public void terminate() {
    // Clears only this context's own handlers. It does not remove this context from its parent's
    // handler list or change its canceled state.
    clearCancelHandlers();
  }

@Override
public int[] getAxisTupleLimits() {
	return this.axisLimits;
}

@Override
public void setAxisTupleLimits(int[] tupleLimits) {
	this.axisLimits = tupleLimits;
	
}
}
