/*
 * Streams the XML for Analysis discover response that lists catalogs, wrapped in a SOAP envelope.
 * writeResponseBody runs the steps in a fixed order: envelope start, discover header with an
 * optional inline XSD rowset schema, an optional single data row, discover footer, envelope end,
 * then flush. The includeSchema and includeData flags decide which optional parts appear. The
 * connection is closed afterwards unless keep-alive was requested.
 */
package com.ibm.cubeservices.mdx.xmla.request.discover;

import com.zalnenex.mdx.CubeException;
import com.ibm.cubeservices.mdx.servlets.XMLHttpResponse;
import com.ibm.cubeservices.mdx.xmla.XMLAResponseWriter;
import com.ibm.cubeservices.mdx.xmla.request.XMLARequestJetty;

import java.io.IOException;
import java.io.OutputStream;

public class DiscoverDBSchemaCatalogsResponse extends XMLHttpResponse
{
  /**
   * Method writeResponseBody.
   * @param outStream
   * @throws IOException
   */
  public void writeResponseBody(OutputStream outStream) throws IOException
  {
    // Every helper writes through this one UTF-8 writer, so elements must be opened and closed in
    // strict nesting order across the calls below.
    XMLAResponseWriter xmlws = new XMLAResponseWriter(outStream,"UTF-8");
    try
    {
      writeSOAPEnvelopeStart(xmlws, connInfo.shouldKeepAlive(), connection);
      writeCatalogsHeader(xmlws, includeSchema);
      writeCatalogsBody(xmlws, includeData);
      writeDiscoverFooter(xmlws);
      writeSOAPEnvelopeEnd(xmlws);
      xmlws.flush();
    }
    catch (IOException e)
    {
      throw e;
    }
    catch (Throwable e)
    {
      // Any failure other than IOException, such as CubeException.XMLAException, is written into
      // the response as XML instead of being thrown, while I/O failures propagate unchanged.
      xmlws.writeException(e);
    }
    finally
    {
      // This runs on success and on failure. It closes only when keep-alive is off and a
      // connection exists, and an error from closing is dropped so it cannot replace the outcome
      // above.
      if (!connInfo.shouldKeepAlive() && connection != null)
      {
        try
        {
          XMLARequestJetty.closeConnection(connection);
        }
        catch (Exception ex) {}
      }
    }
  }

  /**
   * Method writeCatalogsHeader.
   * @param cxt
   * @param includeSchema
   * @throws IOException
   * @throws XMLAException
   */
  protected void writeCatalogsHeader(XMLAResponseWriter cxt,
    boolean includeSchema) throws IOException,
    CubeException.XMLAException
  {
    // The discover header is always written. The schema follows only when includeSchema is true.
    writeDiscoverHeader(cxt);

    if (includeSchema == false)
    {
      return;
    }

    // The schema declares a root holding zero or more row elements, then a row type that is an
    // unbounded choice of the four catalog columns, each mapped to an sql:field of the same name.
    cxt.writeStartElement(
      "xsd:schema",
      concatenate(
        "<xsd:schema xmlns=\"urn:schemas-microsoft-com:xml-analysis:rowset\" ",
        "targetNamespace=\"urn:schemas-microsoft-com:xml-analysis:rowset\" ",
        "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ",
        "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ",
        "xmlns:sql=\"urn:schemas-microsoft-com:xml-sql\" ",
        "elementFormDefault=\"qualified\">"));
    cxt.writeStartElement("xsd:element", "<xsd:element name=\"root\">");
    cxt.writeStartElement("xsd:complexType", "<xsd:complexType>");
    cxt.writeStartElement(
      "xsd:sequence",
      "<xsd:sequence minOccurs=\"0\" maxOccurs=\"unbounded\">");
    cxt.writeEmptyElement("<xsd:element name=\"row\" type=\"row\"/>");
    cxt.writeEndElement("xsd:sequence", "</xsd:sequence>");
    cxt.writeEndElement("xsd:complexType", "</xsd:complexType>");
    cxt.writeEndElement("xsd:element", "</xsd:element>");
    cxt.writeStartElement("xsd:complexType", "<xsd:complexType name=\"row\">");
    cxt.writeStartElement(
      "xsd:choice",
      "<xsd:choice maxOccurs=\"unbounded\" minOccurs=\"0\">");
    cxt.writeEmptyElement(

      concatenate(
        "<xsd:element name=\"CATALOG_NAME\" type=\"xsd:string\" ",
        "sql:field=\"CATALOG_NAME\"/>"));
    cxt.writeEmptyElement(

      concatenate(
        "<xsd:element name=\"DESCRIPTION\" type=\"xsd:string\" ",
        "sql:field=\"DESCRIPTION\"/>"));
    cxt.writeEmptyElement(
      "<xsd:element name=\"ROLES\" type=\"xsd:string\" sql:field=\"ROLES\"/>");
    cxt.writeEmptyElement(

      concatenate(
        "<xsd:element name=\"DATE_MODIFIED\" type=\"xsd:dateTime\" ",
        "sql:field=\"DATE_MODIFIED\"/>"));

    cxt.writeEndElement("xsd:choice", "</xsd:choice>");
    cxt.writeEndElement("xsd:complexType", "</xsd:complexType>");
    cxt.writeEndElement("xsd:schema", "</xsd:schema>");
  }

  /**
   * Method writeCatalogsBody.
   * @param cxt
   * @param doTable
   * @throws IOException
   * @throws XMLAException
   */
  private void writeCatalogsBody(XMLAResponseWriter cxt, boolean doTable)
    throws IOException,
    CubeException.XMLAException
  {
    // When includeData is false the rowset stays empty after the header.
    if (doTable == false)
    {
      return;
    }

    // Exactly one constant row is written. DESCRIPTION is left empty, and ROLES and DATE_MODIFIED
    // are fixed text.
    cxt.writeStartElement("row", "<row>");
    cxt.writeStartElement("CATALOG_NAME", "<CATALOG_NAME>");
    cxt.writeCharacters("Cubing Services");
    cxt.writeEndElement("CATALOG_NAME", "</CATALOG_NAME>");
    cxt.writeStartElement("DESCRIPTION", "<DESCRIPTION>");
    cxt.writeEndElement("DESCRIPTION", "</DESCRIPTION>");
    cxt.writeStartElement("ROLES", "<ROLES>");
    cxt.writeCharacters("All Users");
    cxt.writeEndElement("ROLES", "</ROLES>");
    cxt.writeStartElement("DATE_MODIFIED", "<DATE_MODIFIED>");
    cxt.writeCharacters("2004-08-05T10:15:55");
    cxt.writeEndElement("DATE_MODIFIED", "</DATE_MODIFIED>");
    cxt.writeEndElement("row", "</row>");
  }

}
