/*
 * Answers an XMLA Cancel request by stopping whichever server sessions are running the request id
 * named in the SOAP body. handleRequestImpl only resolves the session connection and returns a
 * response object; the lookup and the cancel itself run later, when that response writes its body.
 * The current thread's session is tried first, and if its request id differs, every known session
 * is searched. Failures before the envelope starts are written as an error response, and the
 * connection is closed afterwards unless the connection info asks for keep-alive.
 */
package com.ibm.cubeservices.mdx.xmla.request;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext;
import com.norbevia.xqe.runtree.olap.mdx.platform.xml.Document;
import com.norbevia.xqe.runtree.olap.mdx.platform.xml.Node;
import com.norbevia.xqe.runtree.olap.mdx.platform.xml.NodeList;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.comms.ComCommon;
import com.ibm.cubeservices.mdx.logger.LogCommon;
import com.ibm.cubeservices.mdx.sapi.IServerConnection;
import com.ibm.cubeservices.mdx.servlets.ErrorHttpResponse;
import com.ibm.cubeservices.mdx.servlets.IHttpResponse;
import com.ibm.cubeservices.mdx.servlets.XMLHttpResponse;
import com.ibm.cubeservices.mdx.xmla.ConnectionInfo;
import com.ibm.cubeservices.mdx.xmla.XMLAResponseWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

public class XMLACancelRequest extends XMLARequest
{
  public XMLACancelRequest() {}
  
  public XMLACancelRequest(boolean usingJetty)
  {
    this.usingJetty = usingJetty;
  }
  
  /**
   * If processSessionInformation fails, the CancelResponse is replaced by an ErrorHttpResponse;
   * either way the connection (null on failure), connection info, timing data and request document
   * are attached before returning.
   */
  protected IHttpResponse handleRequestImpl(Document requestDocument, QueryContext info, ConnectionInfo connInfo)
  {
    XMLHttpResponse response = new CancelResponse();
    IServerConnection connection = null;
    try
    {
      connection = processSessionInformation(requestDocument, connInfo, null);
    }
    catch (Exception e)
    {
      response = new ErrorHttpResponse(e);
    }
    response.setConnection(connection);
    response.setConnInfo(connInfo);
    response.setInfoData(info);
    response.setRequestDocument(requestDocument);
    return response;
  }
  
  private class CancelResponse
    extends XMLHttpResponse
  {
    private CancelResponse() {}
    
    /**
     * Finds the request id, cancels the matching sessions, then writes an empty CancelResponse
     * envelope and flushes it.
     */
    public void writeResponseBody(OutputStream outStream)
      throws IOException
    {
      XMLAResponseWriter writer = new XMLAResponseWriter(outStream, "UTF-8");
      try
      {
        try
        {
          // The "*" namespace matches a RequestId element in any namespace; only the first match
          // is used.
          NodeList list = this.requestDocument.getElementsByTagNameNS("*", "RequestId");
          if ((list == null) || (list.getLength() <= 0)) {
            throw new Exception("No RequestId element in the cancel request");
          }
          getLog();
          LogCommon.print(50009, "RequestId");
          Node item = list.item(0);
          item = item.getFirstChild();
          if (item == null) {
            throw new Exception("RequestId not specified in the cancel request.");
          }
          String requestId = item.getNodeValue();
          getLog();
          // 50035 and 50009 are message numbers passed to LogCommon.print.
          LogCommon.print(50035, requestId);
          if (requestId == null) {
            throw new Exception("RequestId not specified in the cancel request.");
          }
          Common common = CancelResponse.common;Session session = Common.getLocal();
          boolean found = false;
          boolean success = true;
          // try the current session first, otherwise search all sessions
          if ((session.getRequestId() != null) && (session.getRequestId().equals(requestId)))
          {
            found = true;
            common = CancelResponse.common;
            if (Common.getCom().cancel(session, false)) {
              success = true;
            } else {
              success = false;
            }
          }
          else
          {
            common = CancelResponse.common;
            // Each session with a matching request id is cancelled, and success reflects only the
            // last match, so an earlier failure is hidden by a later success.
            Common.getCom();Enumeration<Session> allSess = ComCommon.getAllSessions();
            while (allSess.hasMoreElements())
            {
              Session s = allSess.nextElement();
              if ((s.getRequestId() != null) && (s.getRequestId().equals(requestId)))
              {
                found = true;
                common = CancelResponse.common;
                if (Common.getCom().cancel(s, false)) {
                  success = true;
                } else {
                  success = false;
                }
              }
            }
          }
          // Not found takes precedence over a failed cancel when choosing the error.
          if (!found) {
            throw new Exception("No session matches the RequestId");
          }
          if (!success) {
            throw new Exception("Cancel request failed");
          }
        }
        catch (Throwable e)
        {
          // Any failure in the lookup or cancel is written as an error body in place of the
          // envelope; the return still runs the finally block below.
          ErrorHttpResponse er = new ErrorHttpResponse(e);
          er.setConnection(this.connection);
          er.setConnInfo(this.connInfo);
          er.writeResponseBody(outStream);
          return;
        }
        writeSOAPEnvelopeStart(writer, this.connInfo.shouldKeepAlive(), this.connection);
        writer.writeStartElement("m:CancelResponse", concatenate(new String[] { "<m:CancelResponse ", "xmlns:m=\"urn:schemas-microsoft-com:xml-analysis\">" }));
        
        writer.writeStartElement("m:return", concatenate(new String[] { "<m:return ", "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ", "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" }));
        
        // The return element holds only an empty root element, as the cancel produces no data.
        writer.writeEmptyElement("<root xmlns=\"urn:schemas-microsoft-com:xml-analysis:empty\" />");
        writer.writeEndElement("m:return", "</m:return>");
        writer.writeEndElement("m:CancelResponse", "</m:CancelResponse>");
        writeSOAPEnvelopeEnd(writer);
        
        writer.flush();
      }
      catch (IOException e)
      {
        // Stream errors propagate to the caller; any other failure while writing the envelope is
        // written into the response by the writer.
        throw e;
      }
      catch (Throwable e)
      {
        writer.writeException(e);
      }
      finally
      {
        // Errors while closing are swallowed so they cannot mask the response already written.
        if ((!this.connInfo.shouldKeepAlive()) && (this.connection != null)) {
          try
          {
            XMLACancelRequest.closeConnection(this.connection);
          }
          catch (Exception e) {}
        }
        if (this.infoData != null) {
          // The end time is recorded whether the cancel succeeded, failed or threw.
          this.infoData.setEndTime(System.currentTimeMillis());
        }
      }
    }
  }
}
