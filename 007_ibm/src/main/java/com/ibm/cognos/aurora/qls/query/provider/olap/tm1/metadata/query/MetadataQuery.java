package com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.query;

import com.ibm.cognos.aurora.core.util.LocaleUtil;
import com.ibm.cognos.aurora.qls.query.provider.FieldIndex;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.TM1Connection;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1MetadataLoader;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1MetadataSession;
import com.ibm.norbevia.tm1.Server;
import com.ibm.norbevia.tm1.TM1Exception;

import java.util.List;
import java.util.Locale;

/**
 * Base class for all metadata queries. Adds the abilities to:
 * <ul>
 * <li>Use a local FieldIndex to pass key string data back to callers</li>
 * <li>Specify range restrictions for the results</li>
 * <li>Maintain the session state and access to useful session/connection information such as the
 * metadata loader.</li>
 * </ul>
 */
public abstract class MetadataQuery<RESULT_TYPE> {

  // TODO Can we simply use Locale.UK instead? Is there some other internal only Locale
  // that we should be using?
  protected final static Locale DEFAULT_LOCALE = LocaleUtil.localeFromString("en-us"); //$NON-NLS-1$

  /**
   * Shared by every record one query builds, so the string data in the records is kept in one
   * index.
   */
  protected final FieldIndex mSharedFieldIndex = new FieldIndex();
  protected int mRangeFrom = 0;
  /**
   * The default window starts at zero with no size limit, so every record is returned unless a
   * caller narrows it.
   */
  protected int mRangeSize = Integer.MAX_VALUE;

  private final TM1MetadataSession mSession;

  /**
   * @param session
   *          queries have access to the metadata session that was used to create them.
   */
  protected MetadataQuery(TM1MetadataSession session) {
    mSession = session;
  }

  public final void setRangeFrom(int from) {
    mRangeFrom = from;
  }

  public final void setRangeSize(int size) {
    mRangeSize = size;
  }

  /**
   * The sum can overflow when the size is left at its maximum and the start is above zero, which
   * makes the test false.
   */
  protected final boolean isInRange(int index) {
    return ((index >= mRangeFrom) && (index < mRangeFrom + mRangeSize));
  }

  protected final TM1MetadataSession getSession() {
    return mSession;
  }

  protected final TM1Connection getConnection() {
    return mSession.getConnection();
  }

  protected final Server getServer() {
    return mSession.getServer();
  }

  protected final TM1MetadataLoader getLoader() {
    return mSession.getLoader();
  }

  /**
   * Verify that the range restrictions are set properly.
   */
  protected void checkRangeRestrictions() {
    if ((mRangeFrom < 0) || (mRangeSize < 0))
      throw new IllegalArgumentException("Illegal from/size restriction range."); //$NON-NLS-1$
  }

  /**
   * Execute the query
   *
   * @return List of typed results restricted to the desired range of records
   * @throws TM1Exception
   */
  public abstract List<RESULT_TYPE> execute() throws TM1Exception;

  /**
   * Release any query resources that require manual cleanup. Must be called in a finally block to
   * ensure proper resource management. Default implementation is to no-op.
   */
  public void release() {
    // no-op for now
  }
}
