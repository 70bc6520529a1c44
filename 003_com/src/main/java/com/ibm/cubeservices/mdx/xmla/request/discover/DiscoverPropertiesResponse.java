/*
 * Writes the XMLA Discover reply that lists provider properties: the SOAP envelope start, a
 * discover header with an optional inline XSD schema, one row per selected property, then the
 * footer and envelope end, and finally a flush. The PropertyName restriction values in the request
 * decide which of the two fixed rows appear. The request document, connection info, connection and
 * schema flag are inherited fields; XMLADiscoverRequest sets them before this body is written. On
 * exit, a connection that is not kept alive is closed.
 */
package com.ibm.cubeservices.mdx.xmla.request.discover;

import com.zalnenex.mdx.CubeException;
import com.ibm.cubeservices.mdx.servlets.XMLHttpResponse;
import com.ibm.cubeservices.mdx.xmla.XMLAResponseWriter;
import com.ibm.cubeservices.mdx.xmla.request.XMLARequestJetty;

import java.io.IOException;
import java.io.OutputStream;

public class DiscoverPropertiesResponse extends XMLHttpResponse {

	@Override
	public void writeResponseBody(OutputStream outStream) throws IOException {
		String[] restrictions;
		boolean writeProviderName = false, writeProviderVersion = false;
		XMLAResponseWriter writer = new XMLAResponseWriter(outStream, "UTF-8");
		try {
			// Null or empty when the request sets no PropertyName restriction; that case emits
			// both rows below.
			restrictions = getPropertyRestrictionArrayValues(requestDocument,
					"PropertyName");

			writeSOAPEnvelopeStart(writer, connInfo.shouldKeepAlive(),
					connection);
			
			writePropertiesHeader(writer, includeSchema);

			// Only names that match exactly are used, and any others are ignored. For example,
			// {"ProviderVersion","Foo"} writes just the version row, while {"Foo"} is non-empty
			// but matches nothing, so it writes no rows at all.
			if (restrictions != null && restrictions.length != 0) {
				// go through the restrictions
				for (int i = 0; i < restrictions.length; i++) {
					if ("ProviderName".equals(restrictions[i])) {
						writeProviderName = true;
					} else if ("ProviderVersion".equals(restrictions[i])) {
						writeProviderVersion = true;
					}
				}
			} else {
				writeProviderName = true;
				writeProviderVersion = true;
			}

			if (writeProviderName) {
				// Each row carries the six columns that the schema in writePropertiesHeader
				// declares, in the same order.
				writer.writeStartElement("row", "<row>");
					writer.writeStartElement("PropertyName","<PropertyName>");
					writer.writeCharacters("ProviderName");
					writer.writeEndElement("PropertyName","</PropertyName>");
					
					// There is no description text, so the element is written as nil instead of
					// being left out.
					writer.writeEmptyElement("<PropertyDescription xsi:nil=\"true\"/>");
					
					writer.writeStartElement("PropertyType","<PropertyType>");
					writer.writeCharacters("xsd:string");
					writer.writeEndElement("PropertyType","</PropertyType>");
					
					writer.writeStartElement("PropertyAccessType","<PropertyAccessType>");
					writer.writeCharacters("Read");
					writer.writeEndElement("PropertyAccessType","</PropertyAccessType>");
					
					writer.writeStartElement("IsRequired","<IsRequired>");
					writer.writeCharacters("true");
					writer.writeEndElement("IsRequired","</IsRequired>");
					
					writer.writeStartElement("Value","<Value>");
					writer.writeCharacters("IBM Cubing Services");
					writer.writeEndElement("Value","</Value>");
					
				writer.writeEndElement("row", "</row>");
			}
			
			if (writeProviderVersion) {
				writer.writeStartElement("row", "<row>");
					writer.writeStartElement("PropertyName","<PropertyName>");
					writer.writeCharacters("ProviderVersion");
					writer.writeEndElement("PropertyName","</PropertyName>");
					
					writer.writeEmptyElement("<PropertyDescription xsi:nil=\"true\"/>");
					
					writer.writeStartElement("PropertyType","<PropertyType>");
					writer.writeCharacters("xsd:string");
					writer.writeEndElement("PropertyType","</PropertyType>");
					
					writer.writeStartElement("PropertyAccessType","<PropertyAccessType>");
					writer.writeCharacters("Read");
					writer.writeEndElement("PropertyAccessType","</PropertyAccessType>");
					
					writer.writeStartElement("IsRequired","<IsRequired>");
					writer.writeCharacters("true");
					writer.writeEndElement("IsRequired","</IsRequired>");
					
					writer.writeStartElement("Value","<Value>");
					// A fixed literal; nothing is read from the running server.
					writer.writeCharacters("9.7.2.0");
					writer.writeEndElement("Value","</Value>");
					
				writer.writeEndElement("row", "</row>");
			}
			
			writeDiscoverFooter(writer);
			
			writeSOAPEnvelopeEnd(writer);
			
			writer.flush();
			
		} catch (IOException ioe) {
			// Stream failures are rethrown so the caller sees them. Any other failure is written
			// into the same output through writeException, which may follow markup that was
			// already written.
			throw ioe;
		} catch (Throwable t) {
			writer.writeException(t);
		}finally {
			// Close the connection if it isn't keep alive
			if (!connInfo.shouldKeepAlive() && connection != null) {
				try {
					XMLARequestJetty.closeConnection(connection);
				} catch (Exception e) {
				}
			}
			
		}
	}
	
	/**
	 * Always writes the discover header, then returns early when the Content property of the
	 * request excluded the schema. Otherwise it writes an XSD in which root holds any number of
	 * row elements, each row being the six property columns.
	 */
	private void writePropertiesHeader(XMLAResponseWriter writer, boolean includeSchema) throws IOException, CubeException.XMLAException {
		writeDiscoverHeader(writer);
		if (!includeSchema) {
			return;
		}
		// schema declaration
		writer.writeStartElement("xsd:schema",
				concatenate("<xsd:schema xmlns=\"urn:schemas-microsoft-com:xml-analysis:rowset\" ", 
			    "targetNamespace=\"urn:schemas-microsoft-com:xml-analysis:rowset\" ",
			    "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ",
			    "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ",
			    "xmlns:sql=\"urn:schemas-microsoft-com:xml-sql\" ",
			    "elementFormDefault=\"qualified\">"));
		
			// Top level element declaration
			writer.writeStartElement("xsd:element", "<xsd:element name=\"root\">");
			
				writer.writeStartElement("xsd:complexType", "<xsd:complexType>");
					writer.writeStartElement("xsd:sequence","<xsd:sequence minOccurs=\"0\" maxOccurs=\"unbounded\">");
					
						writer.writeEmptyElement("<xsd:element name=\"row\" type=\"row\"/>");
						
					writer.writeEndElement("xsd:sequence","</xsd:sequence>");
				writer.writeEndElement("xsd:complexType","</xsd:complexType>");
	
			writer.writeEndElement("xsd:element","</xsd:element>");
			
	
			// Data set complex type
			writer.writeStartElement("xsd:complexType", "<xsd:complexType name=\"row\">");
				// A choice with unbounded occurrence lets each column appear in any order and any
				// number of times inside a row.
				writer.writeStartElement("xsd:choice","<xsd:choice maxOccurs=\"unbounded\" minOccurs=\"0\">");
					writer.writeEmptyElement("<xsd:element name=\"PropertyName\" type=\"xsd:string\"/>");
					
					writer.writeEmptyElement("<xsd:element name=\"PropertyDescription\" type=\"xsd:string\"/>");
					
					writer.writeEmptyElement("<xsd:element name=\"PropertyType\" type=\"xsd:string\"/>");
					
					writer.writeEmptyElement("<xsd:element name=\"PropertyAccessType\" type=\"xsd:string\"/>");
					
					writer.writeEmptyElement("<xsd:element name=\"IsRequired\" type=\"xsd:boolean\"/>");
					
					writer.writeEmptyElement("<xsd:element name=\"Value\" type=\"xsd:string\"/>");
	
				writer.writeEndElement("xsd:choice","</xsd:choice>");
			writer.writeEndElement("xsd:complexType","</xsd:complexType>");
			
			writer.writeEndElement("xsd:schema","</xsd:schema>");
		
	}
	
}
