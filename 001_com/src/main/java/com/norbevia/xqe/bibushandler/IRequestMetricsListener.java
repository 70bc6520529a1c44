package com.norbevia.xqe.bibushandler;

/**
 * An object to be notified upon completion of a request and send the metrics results.
 */
public interface IRequestMetricsListener
{
  /**
   * Tells the client that the request has finished and is giving him the 
   * metrics for that request.
   * 
   * @param requestMetrics - the metrics for the completed request
   */
  public void requestFinished(RequestMetrics requestMetrics);
}
