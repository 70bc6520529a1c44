package com.ibm.bi.qs.common.exceptions;

import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.ibm.bi.common.exceptions.cqe.catalogs.CQEError;

/**
 * This class represents a failure in QS attempting to logon to a data source.
 */
public class LogonFailureExceptionQS
  extends DataSourceExceptionQS
{

  /**
   * Serial Version ID
   */
  private static final long serialVersionUID = -930932761001170545L;
  
  /**
   * Transient, so it is not serialized and reads null after deserialization.
   */
  private final transient IDataSourceConnection mTestConnection;
  
  /**
   * Creates a new LogonFailureExceptionQS.
   * @param logonFailureEx The XQE exception that captured the logon failure
   *
   */
  public LogonFailureExceptionQS(final LogonFailureException logonFailureEx) {
    // Logon failures keep only the XQE cause and always report 403.
    super(logonFailureEx.getCause(),CQEError.DS_DataSourceLogonFailure, 403);
    mTestConnection = null;
    init(logonFailureEx);
  }

  /**
   * Creates a new LogonFailureExceptionQS.
   * @param logonFailureEx The XQE exception that captured the logon failure
   * @param testConnection The data source connection that is being tested
   */	  
  public LogonFailureExceptionQS(final LogonFailureException logonFailureEx,
                                 final IDataSourceConnection testConnection) {
    super(logonFailureEx.getCause(),CQEError.DS_DataSourceLogonFailure, 403);
    mTestConnection = testConnection;
    init(logonFailureEx);
  }

  /**
   * Called after mTestConnection is set, which decides the connection reported.
   */
  private void init(final LogonFailureException logonFailureEx) {
    final IDataSource dsSource = logonFailureEx.getDataSource();
    IDataSourceConnection dsConnection = null;
    //If testConnection is not null we are in the testConnection path
    if(mTestConnection != null){
        // The connection being tested takes priority over the data source's own connection.
        dsConnection = mTestConnection;
    }
    else if(dsSource != null) {
        dsConnection = dsSource.getDataSourceConnection();
    }
    
    // Without both a data source and a connection, a wrapped unexpected-exception error is thrown
    // from the constructor.
    if (null == dsSource || null == dsConnection) {
      final XQERuntimeException inner = new XQERuntimeException(
        XQEMessageKeys.GEN_UnexpectedException, logonFailureEx);
      throw QueryServiceException.wrap(inner);
    }

    // The subcode sits at the error level, beside "code", instead of under "parameters".
    addErrorParameter(SUBCODE, logonFailureEx.getSubCode().getFaultSubCode());
    addParameter(DS_DATASOURCE_NAME, dsSource.getCMDataSourceName());
    addParameter(DS_DATASOURCE_CONNECTION_NAME, dsConnection.getName());
  }
}
