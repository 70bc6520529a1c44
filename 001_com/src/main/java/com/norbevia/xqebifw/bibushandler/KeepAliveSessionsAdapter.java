/*
 * Handles a keepAliveSessions request. It collects the id attribute of every
 * queryServiceSessionContext child, passes the list to the query engine in one keepAliveSessions
 * call, and returns the shared empty response. The overrides below opt this request out of
 * sequencing within the session, out of the multi-request context and out of cancelable
 * registration.
 */
package com.norbevia.xqebifw.bibushandler;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.ResponseAdapter;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.util.xml.XMLUtils;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * Implementation of {@link RequestAdapter} for the keepAliveSessions request.
 * It keeps the listed query service session contexts alive.
 */
public class KeepAliveSessionsAdapter extends RequestAdapter
{
  private static final String KEEP_ALIVE_SESSIONS_ELEMENT_NAME =
    "keepAliveSessions";

  /**
   * @see RequestAdapter#executeRequest(RequestEnvironment)
   */
  public ResponseAdapter executeRequest(RequestEnvironment reqEnv)
  {
    MetricsService.collectMetricInfo(reqEnv, "requestType",
        "keepAliveSessions");

    BIBusEnvelope requestEnvelope = reqEnv.getRequestEnvelope();
    Element keepAliveSessionsElement =
      requestEnvelope.getBody().element(KEEP_ALIVE_SESSIONS_ELEMENT_NAME);

    List<Element> sessionContextElements =
      keepAliveSessionsElement
        .elements("queryServiceSessionContext");
    // Sized to the number of elements; when there are no children an empty list is still passed to
    // the engine.
    List<String> sessionContextIDs =
        new ArrayList<String>(sessionContextElements.size());
    for (Element sessionContext : sessionContextElements)
    {
      sessionContextIDs.add(XMLUtils.extractIDAttribute(sessionContext));
    }

    QueryEngine qe = QueryEngine.getInstance();
    qe.keepAliveSessions(sessionContextIDs);

    // No reply body or attachments are produced; the only effect is the keep-alive call above.
    return NULL_RESPONSE_ADAPTER;
  }

  /**
   * @see RequestAdapter#getOperationName()
   */
  public String getOperationName()
  {
    return KEEP_ALIVE_SESSIONS_ELEMENT_NAME;
  }

  /**
   * @see RequestAdapter#sequentializeRequestsInSession()
   */
  public boolean sequentializeRequestsInSession()
  {
    // Returning false means this request is not sequenced with the session's other requests.
    return false;
  }

  /**
   * @see RequestAdapter#requiresMultiRequestContext()
   */
  public boolean requiresMultiRequestContext()
  {
    return false;
  }

  /**
   * @see RequestAdapter#requiresCancelableRegistration()
   */
  protected boolean requiresCancelableRegistration()
  {
    return false;
  }
}
