/*
 * Answers an XMLA discover request for cube dimensions by writing a SOAP response with one XML row
 * per dimension. writeResponseBody reads the restrictions from the request, gets a provider for
 * the catalog and asks it for matching dimensions. It then writes the envelope, the optional
 * rowset schema from writeDimensionsHeader, the rows from writeDimensions and the footer. Whether
 * the request succeeds or fails, the finally block resets the session's cube context, releases the
 * provider and closes the connection when keep-alive is off.
 */
package com.ibm.cubeservices.mdx.xmla.request.discover;

import com.zalnenex.mdx.CubeException;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.sapi.IServerDimension;
import com.ibm.cubeservices.mdx.servlets.ErrorHttpResponse;
import com.ibm.cubeservices.mdx.servlets.XMLHttpResponse;
import com.ibm.cubeservices.mdx.xmla.ProviderFacade;
import com.ibm.cubeservices.mdx.xmla.ProviderFacadeManager;
import com.ibm.cubeservices.mdx.xmla.XMLAResponseWriter;
import com.ibm.cubeservices.mdx.xmla.request.XMLARequestJetty;

import java.io.IOException;
import java.io.OutputStream;

/**
 * @see XMLHttpResponse
 */
public class DiscoverMDSchemaDimensionsResponse extends XMLHttpResponse
{
	/**
	 * Failures before any output are reported as a separate error response; failures after the
	 * header goes out are written into the XML stream itself.
	 */
	public void writeResponseBody(OutputStream outStream) throws IOException
	{
		// These are declared outside the try blocks so that the finally block can release the
		// provider, and so the rows can be written after the inner try ends.
		XMLAResponseWriter writer = new XMLAResponseWriter(outStream, "UTF-8");
		ProviderFacade provider = null;
		String [] restrictions = null;
		IServerDimension[] dims = null;

		try {
			try {
				// Get restriction values for output
				String [] restrictionNames = { "CATALOG_NAME", "SCHEMA_NAME", "CUBE_NAME", "DIMENSION_NAME", "DIMENSION_UNIQUE_NAME" };
				// The results come back in the same order as restrictionNames, so index 0 is the
				// catalog, 2 the cube, 3 the dimension name and 4 the unique name.
				restrictions = getRestrictionValues(requestDocument, restrictionNames);

				String catalog = restrictions[0];
				if (catalog != null) infoData.setCatalogName(catalog);
				String dimName = restrictions[3];
				if (dimName == null) dimName = "";
				String dimUniqueName = restrictions[4];
				if (dimUniqueName == null) dimUniqueName = "";
				
				provider = ProviderFacadeManager.instance().getProviderFacade(catalog);
				
				String cubeName = restrictions[2];
				if (cubeName == null)
				{
				    	cubeName = "";
				}
							
				// The unblocked time is stamped just before the provider lookup, so it covers the
				// dimension fetch.
				infoData.setUnblockedTime(System.currentTimeMillis());
				
				// Surrounding brackets are stripped from the dimension name, so "[Time]" becomes
				// "Time" before the lookup.
				if (dimName.startsWith("[") && dimName.endsWith("]")) dimName = dimName.substring(1, dimName.length()-1);
				// When includeData is false, the empty array still yields a header and footer, but
				// no rows.
				if (includeData){
				    dims = provider.getDimensions(cubeName, dimName, dimUniqueName, this.connection);
				}
				else {
				    dims = new IServerDimension[0];	
				}			
			} 
			catch (Throwable t) {
				// Write error 
				ErrorHttpResponse errorResponse = new ErrorHttpResponse(t);
				// Nothing has been written to outStream yet on this path, so the error response
				// can own the whole body; the return still runs the finally cleanup.
				errorResponse.setConnection(this.connection);
				errorResponse.setConnInfo(this.connInfo);
				errorResponse.writeResponseBody(outStream);
				return;
			}

			// Write header
			this.writeSOAPEnvelopeStart(writer, connInfo.shouldKeepAlive(), connection);
			// The header must follow the envelope start and come before any rows, because the
			// writer emits elements in call order.
			this.writeDimensionsHeader( writer, includeSchema);
			
			// Write body
			writeDimensions(writer, restrictions, dims);

			// Write footer
			this.writeDiscoverFooter(writer);
			this.writeSOAPEnvelopeEnd(writer);
			writer.flush();
		} catch (IOException ioe) {
			// Stream failures propagate to the caller, since writing an error to a broken stream
			// would also fail.
			throw ioe;		
		} catch (Throwable e) {
			// Other errors after the header has been written are serialized through the same
			// writer.
			writer.writeException(e);
		} finally{
		    // The cleanup runs on every exit path, including the error-response return.
		    Session sess = this.connection.getSession();
		    if (sess != null)
			sess.resetCubeContext();

		    if(provider != null)
			ProviderFacadeManager.instance().releaseProviderFacade(provider);
		    // Errors while closing are ignored, so they don't replace the response or an exception
		    // already in flight.
		    if (!connInfo.shouldKeepAlive() && this.connection != null){
			try
			    {
				XMLARequestJetty.closeConnection(this.connection);
			    }
			catch(Exception e)
			    {
				
			    }
		    }
		}
	}
	
	/**
	 * Emits one row element per dimension, in the provider's order; the cube name comes from each
	 * dimension's own cube, not from the restriction.
	 */
	protected void writeDimensions(XMLAResponseWriter writer, String [] restrictions, IServerDimension[] dims) throws Exception
	{
		for (int i = 0; i < dims.length; i++)
		{
			IServerDimension dim = dims[i];
			writer.writeStartElement("row", "<row>");

			// The catalog cell is omitted when the request gave no catalog restriction.
			String value = restrictions[0];
			if (value != null)
				outputXMLCell(writer, "CATALOG_NAME", value);


			value = dim.getCSCube().getName();
			outputXMLCell(writer, "CUBE_NAME", value);


			value = dim.getName();
			outputXMLCell(writer, "DIMENSION_NAME", value);


			value = dim.getUniqueName();
			outputXMLCell(writer, "DIMENSION_UNIQUE_NAME", value);

			// The caption reuses the plain dimension name, and it is reused again below as the
			// description.
			String caption = dim.getName();
			outputXMLCell(writer, "DIMENSION_CAPTION", caption);


			outputXMLCell(writer, "DIMENSION_ORDINAL", String.valueOf(dim.getCSOrdinal()));


			// Only cs types 1 and 2 pass through unchanged; any other value is reported as 3, so a
			// csType of 5 yields DIMENSION_TYPE 3.
			int csType = dim.getCSType();
			int dimType;
			if (csType == 1) dimType = 1;
			else if (csType == 2) dimType = 2;
			else dimType = 3; // Other, etc.
			outputXMLCell(writer, "DIMENSION_TYPE", Integer.valueOf(dimType).toString());


			// The cardinality is read as a long and written in decimal.
			value = Long.valueOf(dim.getCSCardinality()).toString();
			outputXMLCell(writer, "DIMENSION_CARDINALITY", value);


			// This needs a default hierarchy on every dimension, since its unique name is read
			// without a null check.
			value = dim.getDefaultCSHierarchy().getUniqueName();
			outputXMLCell(writer, "DEFAULT_HIERARCHY", value);

			// The description is skipped when the name is null or empty.
			value = caption;
			if (value != null && value.length() > 0)
				outputXMLCell(writer, "DESCRIPTION", value);

			// IS_VIRTUAL, IS_READWRITE, DIMENSION_UNIQUE_SETTINGS not supported
			outputXMLCell(writer, "IS_VIRTUAL", "false");
			outputXMLCell(writer, "IS_READWRITE", "false");
			outputXMLCell(writer, "DIMENSION_UNIQUE_SETTINGS", "0");

				// DIMENSION_MASTER_UNIQUE_NAME not supported

			value = "true";
			outputXMLCell(writer, "DIMENSION_IS_VISIBLE", value);

			writer.writeEndElement("row", "</row>");
			
			// Flushing after each row sends rows to the client as they are built, rather than
			// buffering the whole rowset.
			writer.flush();
		}
	}
	
	/**
	 * The discover header is always written; the inline XSD follows only when includeSchema is
	 * set.
	 */
	protected void writeDimensionsHeader(XMLAResponseWriter writer, boolean includeSchema) throws IOException, CubeException.XMLAException
	{
		// Write mdschema_dimensions specific XML schema rowset definition
		this.writeDiscoverHeader( writer );
		if (!includeSchema){
		    return ;
		}
		// Each writeStartElement is paired with a writeEndElement of the same tag, in reverse
		// order.
		writer.writeStartElement("xsd:schema",
			concatenate(
				"<xsd:schema xmlns=\"urn:schemas-microsoft-com:xml-analysis:rowset\" ",
				"targetNamespace=\"urn:schemas-microsoft-com:xml-analysis:rowset\" ",
				"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ",
				"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ",
				"xmlns:sql=\"urn:schemas-microsoft-com:xml-sql\" ",
				"elementFormDefault=\"qualified\">"));

		// The root element holds any number of row elements, including none.
		writer.writeStartElement("xsd:element",
			"<xsd:element name=\"root\">");
		writer.writeStartElement("xsd:complexType",
			"<xsd:complexType>");
		writer.writeStartElement("xsd:sequence",
			"<xsd:sequence minOccurs=\"0\" maxOccurs=\"unbounded\">");
		writer.writeEmptyElement(
			"<xsd:element name=\"row\" type=\"row\"/>");

		writer.writeEndElement("xsd:sequence", 
			"</xsd:sequence>");
		writer.writeEndElement("xsd:complexType", 
			"</xsd:complexType>");
		writer.writeEndElement("xsd:element", 
			"</xsd:element>");

		writer.writeStartElement("xsd:complexType",
			"<xsd:complexType name=\"row\">");
		// Because the row type is an unbounded choice with minOccurs 0, rows may omit columns such
		// as SCHEMA_NAME, DIMENSION_GUID and DIMENSION_MASTER_UNIQUE_NAME.
		writer.writeStartElement("xsd:choice",
			"<xsd:choice maxOccurs=\"unbounded\" minOccurs=\"0\">");


		writer.writeEmptyElement(concatenate(
			"<xsd:element name=\"CATALOG_NAME\" type=\"xsd:string\" ",
			"sql:field=\"CATALOG_NAME\"/>"));
		writer.writeEmptyElement(concatenate(
			"<xsd:element name=\"SCHEMA_NAME\" type=\"xsd:string\" ",
			"sql:field=\"SCHEMA_NAME\"/>"));
		writer.writeEmptyElement(concatenate(
			"<xsd:element name=\"CUBE_NAME\" type=\"xsd:string\" ",
			"sql:field=\"CUBE_NAME\"/>"));
		writer.writeEmptyElement(concatenate(
			"<xsd:element name=\"DIMENSION_NAME\" type=\"xsd:string\" ",
			"sql:field=\"DIMENSION_NAME\"/>"));
		writer.writeEmptyElement(concatenate(
			"<xsd:element name=\"DIMENSION_UNIQUE_NAME\" type=\"xsd:string\" ",
			"sql:field=\"DIMENSION_UNIQUE_NAME\"/>"));
		writer.writeEmptyElement(concatenate(
			"<xsd:element name=\"DIMENSION_GUID\" type=\"xsd:string\" ",
			"sql:field=\"DIMENSION_GUID\"/>"));
		writer.writeEmptyElement(concatenate(
			"<xsd:element name=\"DIMENSION_CAPTION\" type=\"xsd:string\" ",
			"sql:field=\"DIMENSION_CAPTION\"/>"));
		writer.writeEmptyElement(concatenate(
			"<xsd:element name=\"DIMENSION_ORDINAL\" type=\"xsd:unsignedInt\" ",
			"sql:field=\"DIMENSION_ORDINAL\"/>"));
		writer.writeEmptyElement(concatenate(
			"<xsd:element name=\"DIMENSION_TYPE\" type=\"xsd:short\" ",
			"sql:field=\"DIMENSION_TYPE\"/>"));
		writer.writeEmptyElement(concatenate(
			"<xsd:element name=\"DIMENSION_CARDINALITY\" type=\"xsd:unsignedInt\" ",
			"sql:field=\"DIMENSION_CARDINALITY\"/>"));
		writer.writeEmptyElement(concatenate(
			"<xsd:element name=\"DEFAULT_HIERARCHY\" type=\"xsd:string\" ",
			"sql:field=\"DEFAULT_HIERARCHY\"/>"));
		writer.writeEmptyElement(concatenate(
			"<xsd:element name=\"DESCRIPTION\" type=\"xsd:string\" ",
			"sql:field=\"DESCRIPTION\"/>"));
		writer.writeEmptyElement(concatenate(
			"<xsd:element name=\"IS_VIRTUAL\" type=\"xsd:boolean\" ",
			"sql:field=\"IS_VIRTUAL\"/>"));
		writer.writeEmptyElement(concatenate(
			"<xsd:element name=\"IS_READWRITE\" type=\"xsd:boolean\" ",
			"sql:field=\"IS_READWRITE\"/>"));
		writer.writeEmptyElement(concatenate(
			"<xsd:element name=\"DIMENSION_UNIQUE_SETTINGS\" type=\"xsd:int\" ",
			"sql:field=\"DIMENSION_UNIQUE_SETTINGS\"/>"));
		writer.writeEmptyElement(concatenate(
			"<xsd:element name=\"DIMENSION_MASTER_UNIQUE_NAME\" ",
			"type=\"xsd:string\" sql:field=\"DIMENSION_MASTER_UNIQUE_NAME\"/>"));
		writer.writeEmptyElement(concatenate(
			"<xsd:element name=\"DIMENSION_IS_VISIBLE\" ",
			"type=\"xsd:boolean\" sql:field=\"DIMENSION_IS_VISIBLE\"/>"));

		writer.writeEndElement("xsd:choice", 
			"</xsd:choice>");
		writer.writeEndElement("xsd:complexType", 
			"</xsd:complexType>");
		// Closing the schema ends the header; the caller then writes rows directly after it.
		writer.writeEndElement("xsd:schema", "</xsd:schema>");
	}
}
