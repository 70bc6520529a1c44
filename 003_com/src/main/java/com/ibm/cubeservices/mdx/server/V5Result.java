/*
 * Wraps a ResponseAdapter as a server result set that reports itself only as a V5 result and holds
 * nothing to release.
 */
package com.ibm.cubeservices.mdx.server;

import com.norbevia.xqe.bibushandler.ResponseAdapter;
import com.ibm.cubeservices.mdx.common.MDXException;
import com.ibm.cubeservices.mdx.sapi.IServerResultSet;

public class V5Result implements IServerResultSet {

  private ResponseAdapter response;
  
  public ResponseAdapter getResponse() {
    return response;
  }

  public V5Result(ResponseAdapter aResponse) {
    response = aResponse;
  }
  
  public boolean isDrillThroughResultSet() {
    return false;
  }

  public boolean isMDResultSet() {
    return false;
  }

  public boolean isDDLResult() {
    return false;
  }

  /**
   * The only type check here that returns true.
   */
  public boolean isV5Result() {
    return true;
  }

  public void close() throws MDXException {

  }

  /**
   * Returns true even before close is called, since close does nothing.
   */
  public boolean isClosed() throws MDXException {
    return true;
  }

}
