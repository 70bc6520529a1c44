/*
 * Streams the XML for Analysis discover response that describes the one data source this server
 * reports, wrapped in a SOAP envelope. writeResponseBody calls envelope start, the header with an
 * optional inline XSD schema, the optional row, the discover footer and envelope end in that
 * order, then flushes. The row's URL is built from the request's connection info and its
 * authentication mode from the security state. Every other value is constant text. The connection
 * is closed at the end unless keep-alive was requested.
 */
package com.ibm.cubeservices.mdx.xmla.request.discover;

import com.zalnenex.mdx.CubeException;
import com.ibm.cubeservices.mdx.servlets.XMLHttpResponse;
import com.ibm.cubeservices.mdx.xmla.XMLAResponseWriter;
import com.ibm.cubeservices.mdx.xmla.request.XMLARequestJetty;

import java.io.IOException;
import java.io.OutputStream;

public class DiscoverDatasourcesResponse extends XMLHttpResponse
{
  /**
   * Method writeResponseBody.
   * @param outStream
   * @throws IOException
   */
  public void writeResponseBody(OutputStream outStream) throws IOException
  {
    // All helpers share this UTF-8 writer, so each one must close exactly the elements it opened
    // before the next call runs.
    XMLAResponseWriter xmlws = new XMLAResponseWriter(outStream,"UTF-8");
    try
    {
      writeSOAPEnvelopeStart(xmlws, connInfo.shouldKeepAlive(), connection);
      writeDatasourcesHeader(xmlws, includeSchema);
      writeDatasourcesBody(xmlws, includeData);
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
      // Non-I/O failures, such as CubeException.XMLAException or runtime errors, are written into
      // the response as XML. IOException is rethrown to the caller.
      xmlws.writeException(e);
    }
    finally
    {
      // This runs whether writing succeeded or not. It closes only a non-null connection without
      // keep-alive, and it swallows close errors so they cannot mask the result above.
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
   * Method writeDatasourcesHeader.
   * @param cxt
   * @param includeSchema
   * @throws IOException
   * @throws XMLAException
   */
  protected void writeDatasourcesHeader(XMLAResponseWriter cxt,
    boolean includeSchema) throws IOException, CubeException.XMLAException
  {
    // The header is unconditional. The schema after it is written only when includeSchema is true.
    writeDiscoverHeader(cxt);
    if (includeSchema == false)
    {
      return;
    }

    // The schema declares a root with zero or more row elements, then a row type whose columns
    // appear as an unbounded choice, each tied to an sql:field of the same name.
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

        "<xsd:element name=\"DataSourceName\" type=\"xsd:string\" ",
        "sql:field=\"DataSourceName\"/>"));
    cxt.writeEmptyElement(

      concatenate(

        "<xsd:element name=\"DataSourceDescription\" type=\"xsd:string\" ",
        "sql:field=\"DataSourceDescription\"/>"));
    cxt
      .writeEmptyElement(concatenate(

        "<xsd:element name=\"URL\" type=\"xsd:string\" ", "sql:field=\"URL\"/>"));
    cxt.writeEmptyElement(

      concatenate(

        "<xsd:element name=\"DataSourceInfo\" type=\"xsd:string\" ",
        "sql:field=\"DataSourceInfo\"/>"));
    cxt.writeEmptyElement(

      concatenate(

        "<xsd:element name=\"ProviderName\" type=\"xsd:string\" ",
        "sql:field=\"ProviderName\"/>"));
    // ProviderType gets an open content model (a lax, unbounded xsd:any) so the row may carry
    // child elements, such as the empty MDP element written in the body, instead of plain text.
    cxt.writeStartElement(
      "xsd:element",
      "<xsd:element name=\"ProviderType\" sql:field=\"ProviderType\">");
    cxt.writeStartElement("xsd:complexType", "<xsd:complexType>");
    cxt.writeStartElement(
      "xsd:sequence",
      "<xsd:sequence maxOccurs=\"unbounded\" minOccurs=\"0\">");
    cxt.writeEmptyElement("<xsd:any processContents=\"lax\" maxOccurs=\"unbounded\"/>");
    cxt.writeEndElement("xsd:sequence", "</xsd:sequence>");
    cxt.writeEndElement("xsd:complexType", "</xsd:complexType>");

    cxt.writeEndElement("xsd:element", "</xsd:element>");
    cxt.writeEmptyElement(

      concatenate(

        "<xsd:element name=\"AuthenticationMode\" sql:type=\"xsd:string\" ",
        "sql:field=\"AuthenticationMode\"/>"));
    cxt.writeEndElement("xsd:choice", "</xsd:choice>");
    cxt.writeEndElement("xsd:complexType", "</xsd:complexType>");
    cxt.writeEndElement("xsd:schema", "</xsd:schema>");
  }

  /**
   * Method writeDatasourcesBody.
   * @param cxt
   * @param doTable
   * @throws IOException
   * @throws XMLAException
   */
  private void writeDatasourcesBody(XMLAResponseWriter cxt, boolean doTable)
    throws IOException,
    CubeException.XMLAException
  {
    // With includeData false no row is written, so the client receives only the header and
    // optional schema.
    if (doTable == false)
    {
      return;
    }

    cxt.writeStartElement("row", "<row>");
    cxt.writeStartElement("DataSourceName", "<DataSourceName>");
    // The name is the description text with "Local " in front, so the two values stay distinct.
    cxt.writeCharacters(

      concatenate("Local ", "IBM InfoSphere Warehouse Cubing Services Server"));
    cxt.writeEndElement("DataSourceName", "</DataSourceName>");
    cxt.writeStartElement("DataSourceDescription", "<DataSourceDescription>");
    cxt.writeCharacters("IBM InfoSphere Warehouse Cubing Services Server");
    cxt.writeEndElement("DataSourceDescription", "</DataSourceDescription>");
    cxt.writeStartElement("URL", "<URL>");
    cxt.writeCharacters(connInfo.getScheme());
    cxt.writeCharacters("://");
    cxt.writeCharacters(connInfo.getServerName());
    cxt.writeCharacters(":");
    cxt.writeCharacters(String.valueOf(connInfo.getServerPort()));
    cxt.writeCharacters(connInfo.getContextPath());
    cxt.writeEndElement("URL", "</URL>");
    cxt.writeStartElement("ProviderName", "<ProviderName>");
    cxt.writeCharacters("IBM InfoSphere Warehouse XML For Analysis Provider");
    cxt.writeEndElement("ProviderName", "</ProviderName>");
    cxt.writeStartElement("ProviderType", "<ProviderType>");
    // The provider type is signalled by an empty MDP child element, which is allowed by the open
    // content model declared in the schema.
    cxt.writeEmptyElement("<MDP/>");
    cxt.writeEndElement("ProviderType", "</ProviderType>");
    String authMode;
    // The mode follows the security component's active flag at the time of writing: active gives
    // Authenticated, and anything else gives Unauthenticated.
    if (common.getSec().isActive())
    {
      authMode = "Authenticated";
    }
    else
    {
      authMode = "Unauthenticated";
    }
    cxt.writeStartElement("AuthenticationMode", "<AuthenticationMode>");
    cxt.writeCharacters(authMode);
    cxt.writeEndElement("AuthenticationMode", "</AuthenticationMode>");
    cxt.writeEndElement("row", "</row>");
  }
}
