package com.ibm.bi.qs.common.exceptions;

import com.norbevia.xqe.data.model.AmbiguousSignonException;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.ibm.bi.common.exceptions.cqe.catalogs.CQEError;

import java.util.Collections;

/**
 * This class is thrown when an ambiguous signon exception is caught while
 * attempting to open a signon to a data source connection.
 */
public class AmbiguousSignonExceptionQS extends DataSourceExceptionQS {

  /**
   * Serial version ID
   */
  private static final long serialVersionUID = 4271489139007555577L;
  
  /**
   * Transient, so it is not serialized; after deserialization it reads null.
   */
  private final transient IDataSourceConnection mTestConnection;
  
  /**
   * This constructor constructs an
   * {@link AmbiguousSignonExceptionQS AmbiguousSignonExceptionQS}
   * based on the
   * {@link com.norbevia.xqe.data.model.AmbiguousSignonException} which led
   * to this exception.
   * @param ambEx
   *          An {@link com.norbevia.xqe.data.model.AmbiguousSignonException}
   *          that led to this exception.
   */
  public AmbiguousSignonExceptionQS(final AmbiguousSignonException ambEx) {
    // The cause is unwrapped and the status is always 403, the same as for ambiguous connections.
    super(ambEx.getCause(), CQEError.DS_AmbiguousSignon, 403);
    mTestConnection = null;
    init(ambEx);
  }
  
  /**
   * This constructor constructs an
   * {@link AmbiguousSignonExceptionQS AmbiguousSignonExceptionQS}
   * based on the
   * {@link com.norbevia.xqe.data.model.AmbiguousSignonException} which led
   * to this exception.
   * @param ambEx
   *          An {@link com.norbevia.xqe.data.model.AmbiguousSignonException}
   *          that led to this exception.
   * @param testConnection
   *          The data source connection that is being tested.
   */	
  public AmbiguousSignonExceptionQS(final AmbiguousSignonException ambEx,
                                    final IDataSourceConnection testConnection) {
    super(ambEx.getCause(), CQEError.DS_AmbiguousSignon, 403);
    mTestConnection = testConnection;
    init(ambEx);
  }
  
  /**
   * Must run after mTestConnection is assigned, because it picks the connection from that field.
   */
  private void init(final AmbiguousSignonException ambEx) {
    final IDataSource dsSource = ambEx.getDataSource();
    IDataSourceConnection dsConnection = null;
    //If testConnection is not null we are in the testConnection path
    if(mTestConnection != null){
        // On the test-connection path the tested connection wins over the data source's own
        // connection.
        dsConnection = mTestConnection;
    }
    else if(dsSource != null) {
        dsConnection = dsSource.getDataSourceConnection();
    }
    
    // A missing data source or connection ends the constructor with a wrapped unexpected-exception
    // error, even when a test connection was supplied.
    if (null == dsSource || null == dsConnection) {
      final XQERuntimeException inner = new XQERuntimeException(
        XQEMessageKeys.GEN_UnexpectedException, ambEx);
      throw QueryServiceException.wrap(inner);
    }
    addParameter(DS_DATASOURCE_NAME, dsSource.getCMDataSourceName());
    addParameter(DS_DATASOURCE_CONNECTION_NAME, dsConnection.getName());
    
    // sort signons
    if (null != ambEx.getSignonNames()) {
      // Sorts the exception's own list in place, giving a stable alphabetical order.
      Collections.sort(ambEx.getSignonNames());
    }

    // Omitted entirely when the list is null or empty.
    addArrayParameter( DS_SIGNONS, ambEx.getSignonNames());

    
  }
}
