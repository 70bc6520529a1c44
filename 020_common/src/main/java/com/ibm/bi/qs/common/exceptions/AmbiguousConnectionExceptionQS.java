package com.ibm.bi.qs.common.exceptions;

import com.norbevia.xqe.data.model.AmbiguousConnectionException;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.ibm.bi.common.exceptions.cqe.catalogs.CQEError;

import java.util.Collections;

/**
 * This class is thrown when an ambiguous connection exception is caught while
 * attempting to open a connection to a data source.
 */
public class AmbiguousConnectionExceptionQS extends DataSourceExceptionQS {

  /**
   * Serial Version ID
   */
  private static final long serialVersionUID = -2807255521974330053L;

  /**
   * This constructor constructs an
   * {@link AmbiguousConnectionExceptionQS AmbiguousConnectionExceptionQS}
   * based on the
   * {@link com.norbevia.xqe.data.model.AmbiguousConnectionException} which led
   * to this exception.
   * 
   * @param ambEx
   *          A {@link com.norbevia.xqe.data.model.AmbiguousConnectionException}
   *          that led to this exception.
   */
  public AmbiguousConnectionExceptionQS(final AmbiguousConnectionException ambEx) {
    // Only the cause of the XQE exception is kept, not the exception itself; every instance
    // reports status 403.
    super(ambEx.getCause(), CQEError.DS_AmbiguousConnection,
      403);

    // Without a data source no name can be reported, so the constructor throws a wrapped
    // unexpected-exception error instead of completing.
    final IDataSource dsSource = ambEx.getDataSource();
    if (null == dsSource) {
      final XQERuntimeException inner = new XQERuntimeException(
        XQEMessageKeys.GEN_UnexpectedException, ambEx);
      throw QueryServiceException.wrap(inner);
    }
    addParameter(DS_DATASOURCE_NAME, dsSource
      .getCMDataSourceName());

    // sort connections
    if (null != ambEx.getConnectionNames()) {
      // Sorts the caller's list in place, so the exception passed in also sees the new order; the
      // sort gives the reported connections a stable alphabetical order.
      Collections.sort(ambEx.getConnectionNames());
    }

    // A null or empty list adds nothing, so the "connections" key is left out rather than sent as
    // an empty array.
    addArrayParameter(DS_CONNECTIONS, ambEx
      .getConnectionNames());
  }
}
