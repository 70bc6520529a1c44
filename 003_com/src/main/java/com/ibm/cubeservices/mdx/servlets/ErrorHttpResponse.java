package com.ibm.cubeservices.mdx.servlets;

import com.zalnenex.mdx.CubeException;
import com.ibm.cubeservices.mdx.logger.LogCommon;
import com.ibm.cubeservices.mdx.sapi.IServerConnection;
import com.ibm.cubeservices.mdx.xmla.ConnectionInfo;
import com.ibm.cubeservices.mdx.xmla.XMLAError;
import com.ibm.cubeservices.mdx.xmla.XMLAResponseWriter;
import com.ibm.cubeservices.mdx.xmla.request.XMLARequestJetty;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Response that reports a failure to the client as a SOAP fault with HTTP status 500.
 */
public class ErrorHttpResponse extends XMLHttpResponse {

	protected Throwable throwable;

	/**
	 * With the no-arg constructor the throwable stays null and is passed as null to XMLAError.
	 */
	public ErrorHttpResponse(Throwable newThrowable) {
		super();
		throwable = newThrowable;
	}

	public ErrorHttpResponse() {
		super();
	}

	public int getHttpStatusCode() {
		return 500;
	}

	/**
	 * Logs the error, writes the fault envelope, then closes the connection unless it is kept
	 * alive, and records the end time.
	 */
	public void writeResponseBody(OutputStream outStream) throws IOException {
		XMLAResponseWriter writer = new XMLAResponseWriter(outStream, "UTF-8"); //$NON-NLS-1$ 
		try {
			XMLAError xmlaError = new XMLAError(throwable);

			getLog();
			LogCommon.print(50020, xmlaError.getStackTrace());
			
			// Now write the fault message to the stream.
			writeFaultResponse(writer, 
								connInfo, 
								connection, 
								xmlaError.getErrorCode(),
								xmlaError.getDescription(),
								xmlaError.getSource(),
								xmlaError.getHelpFile());
		}
		catch (IOException ioException) {
			// An IOException means the stream itself failed, so writing an error to it again would
			// also fail.
			throw ioException;		// Something bad happened...no point in passing thru 
									// the error writer. Fail out.
		}
		catch (Throwable throwable) {
			// Any other failure while building the fault is written through the writer's own
			// exception path instead.
			writer.writeException(throwable);
		}
		finally {
			// connInfo is dereferenced before the null check, so connInfo must be set before this
			// method runs.
			if (!connInfo.shouldKeepAlive() && connection != null) { //close any connection if we're not going to keep connection alive
			    try {
			        // A failure while closing is ignored so it cannot hide the fault already
			        // written.
			        XMLARequestJetty.closeConnection(connection);
			    }
			    catch (Exception e) {
			        //nothing to do here
			    }
			}
			
			// infoData is optional; the end time is set only when it is present.
			if (infoData != null) {
				infoData.setEndTime(System.currentTimeMillis());
			}
			
		}
	}

	/**
	 * Writes a complete SOAP envelope holding one Fault, and flushes the writer.
	 */
	protected void writeFaultResponse(
		XMLAResponseWriter writer, 
		ConnectionInfo connInfo, 
		IServerConnection connection, 
		long errorCode, 
		String descrString, 
		String sourceString,
		String helpFileString) throws IOException, CubeException.XMLAException {

		writer.writeStartElement("SOAP-ENV:Envelope", concatenate( //$NON-NLS-1$
				"<SOAP-ENV:Envelope ", //$NON-NLS-1$
				"xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" ", //$NON-NLS-1$
				"SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"> ")); //$NON-NLS-1$

		// Only include the Header element if the client asked the connection to be kept alive
		if (connInfo.shouldKeepAlive() && connection != null) {
			// The Session header carries the session id so a kept-alive client can reuse its
			// session.
			writer.writeStartElement("SOAP-ENV:Header", "<SOAP-ENV:Header>"); //$NON-NLS-1$ //$NON-NLS-2$
			writer.writeEmptyElement(concatenate( //$NON-NLS-1$
			        "<Session xmlns=\"urn:schemas-microsoft-com:xml-analysis\" ", //$NON-NLS-1$
			        "SessionId=\"", connection.getSessionId(), "\"/>")); //$NON-NLS-1$ //$NON-NLS-2$ 
			writer.writeEndElement("SOAP-ENV:Header", "</SOAP-ENV:Header>"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		writer.writeStartElement("SOAP-ENV:Body", "<SOAP-ENV:Body>"); //$NON-NLS-1$ //$NON-NLS-2$
		writer.writeStartElement("SOAP-ENV:Fault", "<SOAP-ENV:Fault>"); //$NON-NLS-1$ //$NON-NLS-2$
		writer.writeStartElement("faultcode", "<faultcode>"); //$NON-NLS-1$ //$NON-NLS-2$
		// The fault code is the numeric error code prefixed with '#', e.g. 3238658121 becomes
		// "#3238658121".
		writer.writeCharacters(concatenate("#", //$NON-NLS-1$
				String.valueOf(errorCode))); 
		writer.writeEndElement("faultcode", "</faultcode>"); //$NON-NLS-1$ //$NON-NLS-2$
		writer.writeStartElement("faultstring", "<faultstring>"); //$NON-NLS-1$ //$NON-NLS-2$
		writer.writeCharacters(descrString);
		writer.writeEndElement("faultstring", "</faultstring>"); //$NON-NLS-1$ //$NON-NLS-2$
		writer.writeStartElement("faultactor", "<faultactor>"); //$NON-NLS-1$ //$NON-NLS-2$
		writer.writeCharacters("XML for Analysis Provider"); //$NON-NLS-1$
		writer.writeEndElement("faultactor", "</faultactor>"); //$NON-NLS-1$ //$NON-NLS-2$
		writer.writeStartElement("detail", "<detail>"); //$NON-NLS-1$ //$NON-NLS-2$
		// The values are joined into the attribute text as given, with no escaping here.
		writer.writeEmptyElement(concatenate("<Error ErrorCode=\"", String.valueOf(errorCode), //$NON-NLS-1$
			"\"  Description=\"", descrString, "\" Source=\"", sourceString, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"\"  HelpFile=\"", helpFileString, "\"/>")); //$NON-NLS-1$ //$NON-NLS-2$
		writer.writeEndElement("detail", "</detail>"); //$NON-NLS-1$ //$NON-NLS-2$
		writer.writeEndElement("SOAP-ENV:Fault", "</SOAP-ENV:Fault>"); //$NON-NLS-1$ //$NON-NLS-2$
		writer.writeEndElement("SOAP-ENV:Body", "</SOAP-ENV:Body>"); //$NON-NLS-1$ //$NON-NLS-2$
		writer.writeEndElement("SOAP-ENV:Envelope","</SOAP-ENV:Envelope>"); //$NON-NLS-1$ //$NON-NLS-2$
	 
		// Flush so the whole envelope reaches the stream before the finally block in the caller
		// closes the connection.
		writer.flush();
	}

}
