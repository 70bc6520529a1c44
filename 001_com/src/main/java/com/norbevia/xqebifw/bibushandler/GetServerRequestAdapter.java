package com.norbevia.xqebifw.bibushandler;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.ResponseAdapter;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.zipi.ZipiBridge;
import com.norbevia.xqebifw.cubingservices.V5QueryHandler;

import java.io.IOException;
import java.io.SequenceInputStream;
import java.util.Collections;

import org.dom4j.Element;
import org.dom4j.dom.DOMDocumentFactory;

/**
 * Implementation of {@link RequestAdapter} for the service call:
 *   getServerInfo 
 *   
 * It returns the server URL that lets the client communicate directly with
 * the XQE service.
 */
public class GetServerRequestAdapter extends RequestAdapter
{
  /**
   * @see RequestAdapter#executeRequest(RequestEnvironment)
   */
  public ResponseAdapter executeRequest(RequestEnvironment reqEnv)
    throws XQEException, IOException
  {
    BIBusEnvelope replyEnvelope = new BIBusEnvelope();

    // Link the BIBusHeader into the Envelope.
    Element requestHeader = reqEnv.getRequestEnvelope().getBIBusHeader();
    // The request header is moved into the reply, not copied.
    replyEnvelope.setBIBusHeader((Element) requestHeader.detach());

    // Touch the configuration instance
    CCLConfigurationFactory.getInstance().toString();

    // The XQE-specific server URL takes precedence over the
    // "internalDispatcher" configuration
    String serverURL = V5QueryHandler.getServerURL();
    // The internalDispatcher configuration value is used only when no XQE-specific URL is set.
    if (serverURL == null)
    {
      try
      {
        serverURL =
          CCLConfigurationFactory.getInstance().getValue("internalDispatcher",
            false);
      }
      catch (CCLConfigurationException e)
      {
        // The checked configuration error is rethrown unchecked.
        throw new XQERuntimeException(e);
      }
      finally
      {
        // Runs whether or not the configuration lookup succeeds.
        ZipiBridge.setZipiContextAndObjPath(getOperationName());
      }
    }

    // Response element
    Element response =
      DOMDocumentFactory.getInstance().createElement("response");

    Element serverURLElement =
      DOMDocumentFactory.getInstance().createElement("serverURL");
    // serverURL may still be null if the configuration holds no value.
    serverURLElement.setText(serverURL);
    response.add(serverURLElement);

    replyEnvelope.getBody().add(response);

    return new SimpleResponseAdapter(replyEnvelope, Collections
        .<SequenceInputStream> emptyList());
  }

  /**
   * @see RequestAdapter#getOperationName()
   */
  public String getOperationName()
  {
    return "getServerInfo";
  }

  /**
   * @see RequestAdapter#requiresMultiRequestContext()
   */
  public boolean requiresMultiRequestContext()
  {
    // This request needs no multi-request context and no cancelable registration.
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
