/*
 * Result set for a validate request that carries no data. It records its creation time plus the
 * requested offset and size, and read passes a result set to ValidateResultSetReader to build the
 * page.
 */
package com.ibm.bi.qs.xqe.results;

import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.ibm.bi.qs.service.IQSResultSet;
import com.ibm.bi.qs.service.IResultPage;

import java.util.Date;

/**
 * Result of a validate operation; reading it yields a page marking the query as valid.
 */
public class ValidateResultSet implements IQSResultSet {
  private final Date lastModified;

  private final int offset;
  private final int size;
  
  public ValidateResultSet(int offset, int size) {
    this.lastModified = new Date(System.currentTimeMillis());
    this.offset = offset;
    this.size = size;
  }
   
  @Override
  public Date getLastModified() { 
    return lastModified;
  }
 
  @Override
  public void dispose() {}

  /**
   * A validation has no planning environment, so callers always get null.
   */
  public IPlanningEnvironment getPlanningEnvironment() { return null; }

  @Override
  public IResultPage read(IQSResultSet resultSet) {
    IResultPage page = ValidateResultSetReader.read(resultSet, offset, size);
    return page;
  }

}
