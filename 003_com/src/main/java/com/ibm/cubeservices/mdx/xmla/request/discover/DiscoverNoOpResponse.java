package com.ibm.cubeservices.mdx.xmla.request.discover;

import com.ibm.cubeservices.mdx.servlets.XMLHttpResponse;
import com.ibm.cubeservices.mdx.xmla.XMLAResponseWriter;
import com.ibm.cubeservices.mdx.xmla.request.XMLARequestJetty;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Answers a Discover request with a valid SOAP envelope holding an empty rowset in the
 * xml-analysis:empty namespace.
 */
public class DiscoverNoOpResponse extends XMLHttpResponse {
	
	@Override
	public void writeResponseBody(OutputStream outStream) throws IOException {

		XMLAResponseWriter writer = new XMLAResponseWriter(outStream, "UTF-8");
	    try {	    	  
	       writeSOAPEnvelopeStart(writer, connInfo.shouldKeepAlive(), connection);
           writer.writeStartElement("m:DiscoverResponse", "<m:DiscoverResponse xmlns:m=\"urn:schemas-microsoft-com:xml-analysis\">");
           writer.writeStartElement("m:return","<m:return>");
		// Empty root for a dummy response
		
			writer.writeEmptyElement("<root xmlns=\"urn:schemas-microsoft-com:xml-analysis:empty\" />");
	
           writer.writeEndElement("m:return", "</m:return>");
           writer.writeEndElement("m:DiscoverResponse", "</m:DiscoverResponse>");
	       writeSOAPEnvelopeEnd(writer);
		   writer.flush();
      }catch(IOException io) {
            //I/O errors are passed on to the caller.
            throw io;
             
      }catch(Throwable th) {
            //Any other error is written to the response stream.
            writer.writeException(th);
             
      }finally {
    	  	// Close the connection unless it should be kept alive
			if (!connInfo.shouldKeepAlive() && connection != null) {
				// Close failures are ignored, as in the other Discover responses, so cleanup
				// cannot mask an earlier exception.
				try{ 
					XMLARequestJetty.closeConnection(connection);
				}catch(Exception e){
					//intentionally left blank
				}
			}
	  }
		
	}// end writeResponseBody()

}
