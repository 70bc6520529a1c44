/*
 * Writes the XMLA answer for an Execute request with no statement: a SOAP envelope wrapping an
 * ExecuteResponse whose return holds a single empty root element. The envelope helpers and the
 * connection state come from XMLHttpResponse, and the connection is closed afterwards unless
 * keep-alive is set.
 */
package com.ibm.cubeservices.mdx.xmla.request.execute;

import com.ibm.cubeservices.mdx.servlets.XMLHttpResponse;
import com.ibm.cubeservices.mdx.xmla.XMLAResponseWriter;
import com.ibm.cubeservices.mdx.xmla.request.XMLARequestJetty;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class generates XMLA response if a query should be empty.
 */
public class EmptyExecuteResponse extends XMLHttpResponse
{
    
    /**
	 * Response body for empty Execute()
	 * @param stream Output stream
	 * @throws IOException
	 */
	@Override
	public void writeResponseBody(OutputStream stream) throws IOException
	{
		XMLAResponseWriter xmlr = new XMLAResponseWriter(stream, "UTF-8");
		try {
	        // The keep-alive flag is passed into the envelope header so that it matches whether
	        // the finally block closes the connection.
	        writeSOAPEnvelopeStart(xmlr, connInfo.shouldKeepAlive(), connection);
			xmlr.writeStartElement("m:ExecuteResponse", "<m:ExecuteResponse xmlns:m=\"urn:schemas-microsoft-com:xml-analysis\">");
			xmlr.writeStartElement("m:return", concatenate("<m:return xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ",
			"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"));
	        xmlr.writeEmptyElement("<root xmlns=\"urn:schemas-microsoft-com:xml-analysis:empty\" />");

	        xmlr.writeEndElement("m:return", "</m:return>");
	        xmlr.writeEndElement("m:ExecuteResponse", "</m:ExecuteResponse>");
			writeSOAPEnvelopeEnd(xmlr);
			xmlr.flush();
		} catch (IOException e) {
			// Stream failures are rethrown to the caller, while any other error is written into
			// the response body through writeException.
			throw e;
		} catch (Throwable e) {
			xmlr.writeException(e);
		}
        finally
        {
            // This runs after success or failure, and errors from closing the connection are
            // ignored.
            if (!connInfo.shouldKeepAlive() && connection != null)
            {
                try
                {
                    XMLARequestJetty.closeConnection(connection);
                }
                catch (Exception e){}
            }
        }
	}
}
