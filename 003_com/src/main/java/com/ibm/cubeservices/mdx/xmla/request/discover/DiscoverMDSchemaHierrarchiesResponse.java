/*
 * Answers an XMLA Discover request for hierarchy metadata. It reads restriction values from the
 * request, fetches the matching hierarchies through a provider facade, and streams a SOAP envelope
 * holding an optional XSD schema and one row per hierarchy. writeResponseBody drives the work: it
 * resolves the restrictions and loads the data first, then calls writeHierarchiesHeader,
 * writeHierarchies and the inherited footer and envelope writers in that order. It relies on state
 * held by the parent class, such as requestDocument, infoData, connection, connInfo, includeData
 * and includeSchema. On every exit the session's cube context is reset, an acquired provider is
 * released and a connection that is not kept alive is closed.
 */
package com.ibm.cubeservices.mdx.xmla.request.discover;

import com.zalnenex.mdx.CubeException;
import com.ibm.cubeservices.mdx.common.MDXException;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.sapi.IServerDimension;
import com.ibm.cubeservices.mdx.sapi.IServerHierarchy;
import com.ibm.cubeservices.mdx.sapi.IServerMember;
import com.ibm.cubeservices.mdx.servlets.ErrorHttpResponse;
import com.ibm.cubeservices.mdx.servlets.XMLHttpResponse;
import com.ibm.cubeservices.mdx.xmla.ProviderFacade;
import com.ibm.cubeservices.mdx.xmla.ProviderFacadeManager;
import com.ibm.cubeservices.mdx.xmla.XMLAResponseWriter;
import com.ibm.cubeservices.mdx.xmla.request.XMLARequestJetty;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Response for hierarchy discovery; the parent XMLHttpResponse supplies the request data, the
 * connection and the envelope, header and footer writers used here.
 */
public class DiscoverMDSchemaHierrarchiesResponse  extends XMLHttpResponse
{
  @Override
  public void writeResponseBody(OutputStream outStream) throws IOException
  {
    XMLAResponseWriter writer = new XMLAResponseWriter(outStream, "UTF-8");
    // Declared outside the inner try so the finally block can release it; null means no facade was
    // acquired and none must be released.
    ProviderFacade   provider     = null;
    String[] selectors = null;
    IServerHierarchy[]  hiers    = null;
    try
    {     
      try
      {        
        // The position of each name matters: selectors is read by index, with 0 as catalog, 2 as
        // cube, 3 as dimension unique name, 4 as hierarchy name and 5 as hierarchy unique name.
        String[] restrictions = { 
            "CATALOG_NAME", 
            "SCHEMA_NAME",
            "CUBE_NAME",
            "DIMENSION_UNIQUE_NAME",
            "HIERARCHY_NAME",
            "HIERARCHY_UNIQUE_NAME"
        };
        
        selectors = getRestrictionValues(requestDocument, restrictions);
        String providerName = selectors[0];

        // The catalog name is recorded only when the request supplied one, but providerName is
        // passed to getProviderFacade even when it is null.
        if (selectors[0] != null)
          infoData.setCatalogName(providerName);

        String dimensionName = selectors[3];
        // Missing restrictions are turned into empty strings, so getHierarchies never receives
        // null for the dimension, hierarchy or cube arguments.
        if (dimensionName == null)
          dimensionName = "";
        
        String hierarchyName = selectors[4];
        if (hierarchyName == null)
          hierarchyName = "";

        String hierarchyUniqueName = selectors[5];
        if (hierarchyUniqueName == null)
          hierarchyUniqueName = "";
        
        // A facade acquired here must be handed back through releaseProviderFacade, which the
        // finally block does.
        provider = ProviderFacadeManager.instance().getProviderFacade(providerName);
        
        String cube = selectors[2];
        if (cube == null)
          cube = "";
        
        infoData.setUnblockedTime(System.currentTimeMillis());
        
        // When data is not requested, an empty array still lets the header, schema and footer be
        // written, with zero rows; the provider has already been acquired at this point.
        if (includeData)
        {
        	hiers = provider.getHierarchies(cube, dimensionName,hierarchyName,hierarchyUniqueName,connection);
        }
        else
        {
          hiers = new IServerHierarchy[0];
        }
      }
      catch (MDXException.AuthenticationFailure ex)
      {
        // Rethrown so that authentication failures skip the ErrorHttpResponse path below and reach
        // the outer catch clauses instead.
        throw ex;
      }
      catch (Throwable e)
      {
        // Any other failure while reading restrictions or loading hierarchies is written as a
        // standalone error response, and the method returns before any envelope starts; the
        // finally block still runs.
        ErrorHttpResponse er = new ErrorHttpResponse(e);
        er.setConnection(connection);
        er.setConnInfo(connInfo);
        er.writeResponseBody(outStream);
        return;
      }
      // The keep-alive flag is passed so the envelope start matches whether the connection stays
      // open.
      writeSOAPEnvelopeStart(writer, connInfo.shouldKeepAlive(), connection);
      
      writeHierarchiesHeader(writer, includeSchema);
      
      writeHierarchies(writer, selectors,hiers); 
      
      writeDiscoverFooter(writer);
      writeSOAPEnvelopeEnd(writer);
      
      writer.flush();
    }
    catch (IOException e)
  	{
      // I/O failures go back to the caller unchanged instead of being written into the response
      // stream.
      throw e;
  	}
    catch (Throwable e)
    {
      // A failure here may come after part of the envelope was already written, so the exception
      // text follows whatever output precedes it.
      writer.writeException(e);
    }
    finally
    {
    	// Runs on every exit, including the early return after an error response and any rethrown
    	// exception.
    	Session sess = connection.getSession();
    	if (sess!=null)
    			sess.resetCubeContext();
    	
      if (provider != null)
        ProviderFacadeManager.instance().releaseProviderFacade(provider);
      // Errors while closing are ignored so that they cannot hide the outcome of the response
      // itself.
      if (connInfo.shouldKeepAlive() == false && connection != null) {
        try {
          XMLARequestJetty.closeConnection(connection);
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * Writes one row element per hierarchy, with cells in the same order as the schema declares
   * them; the catalog cell comes from the request's restriction, not from the hierarchy, and the
   * cube name comes from the dimension's cube.
   */
  protected void writeHierarchies(XMLAResponseWriter writer,String[] selectors, IServerHierarchy[] hiers) throws Exception
  {
    for (int i = 0; i < hiers.length; i++)
    {
    	IServerHierarchy hier = hiers[i];
    	IServerDimension dim = hier.getCSDimension();
     
      writer.writeStartElement("row", "<row>");

      String value = selectors[0];
      if (value != null) {
        outputXMLCell(writer, "CATALOG_NAME", value);
      }

      // Each hierarchy must have a dimension with a cube, because these calls dereference both
      // without a null check.
      value = dim.getCSCube().getName();
      outputXMLCell(writer, "CUBE_NAME", value);

      value = dim.getUniqueName();
      outputXMLCell(writer, "DIMENSION_UNIQUE_NAME", value);
      
      value = hier.getName();
      outputXMLCell(writer, "HIERARCHY_NAME", value);
      
      value = hier.getUniqueName();
      outputXMLCell(writer, "HIERARCHY_UNIQUE_NAME", value);
      
      // The hierarchy name also serves as the caption, and below it serves as the description too.
      String captionString = hier.getName();
      outputXMLCell(writer, "HIERARCHY_CAPTION", captionString);

      // Types 1 and 2 are kept as they are and every other value becomes 3; for example a
      // dimension type of 5 is reported as 3.
      int dimType = dim.getCSType(); 
      if (dimType==1)
    	  dimType = 1;
      else if (dimType==2)
    	  dimType = 2;
      else	  
    	  dimType = 3;
      outputXMLCell(writer, "DIMENSION_TYPE", String.valueOf(dimType));
      
      long cardinality = hier.getCSCardinality();
      outputXMLCell(writer, "HIERARCHY_CARDINALITY", String.valueOf(cardinality));
      
      // DEFAULT_MEMBER and ALL_MEMBER cells are left out entirely when the hierarchy has no such
      // member, rather than written empty.
      IServerMember defaultMember = hier.getDefaultCSMember();
      if (defaultMember!=null)
      {
          value = defaultMember.getUniqueName();
          outputXMLCell(writer, "DEFAULT_MEMBER", value);      
      }
      
      IServerMember allMember = hier.getCSAllMember();
      if (allMember!=null)
      {
          value = allMember.getUniqueName();
          outputXMLCell(writer, "ALL_MEMBER", value);
      }
      
      String desc = captionString;
      // The description is omitted when the name is null or empty.
      if ((desc != null) && (desc.length() > 0)) {
        outputXMLCell(writer, "DESCRIPTION", desc);
      }
      
      // Maps hierarchy types to structure codes: 1 becomes 0, 2 becomes 1, 4 becomes 2, and
      // anything else becomes 3, so a type of 3 or 8 both yield 3.
      int structure = hier.getCSHierarchyType();      
      if (structure==1)
    	  structure = 0;
      else if (structure==2)
    	  structure = 1;
      else if (structure==4)
    	  structure = 2;
      else
    	  structure = 3;
      
      outputXMLCell(writer, "STRUCTURE", Integer.valueOf(structure).toString());
      // These cells are constant for every row whatever the hierarchy holds.
      outputXMLCell(writer, "IS_VIRTUAL", "false");
      outputXMLCell(writer, "IS_READWRITE", "false");
      outputXMLCell(writer, "DIMENSION_UNIQUE_SETTINGS", "0");
      outputXMLCell(writer, "DIMENSION_IS_VISIBLE", "true");
      // The ordinal is taken from the hierarchy's dimension number.
      outputXMLCell(writer, "HIERARCHY_ORDINAL", Integer.valueOf(hier.getDimNumber()).toString());
      outputXMLCell(writer, "DIMENSION_IS_SHARED", "true");
      outputXMLCell(writer, "HIERARCHY_IS_VISIBLE", "true");
      
      writer.writeEndElement("row", "</row>");
      // Flushing after each row sends rows out as they are built instead of holding the whole
      // rowset.
      writer.flush();
    }
  }

  /**
   * The discover header is always written; the inline XSD follows only when the request asked for
   * the schema.
   */
  protected void writeHierarchiesHeader(XMLAResponseWriter writer, boolean includeSchema) throws IOException, CubeException.XMLAException
  {
    writeDiscoverHeader(writer);
    if (!includeSchema)
      return;
    writer.writeStartElement("xsd:schema", 
    	concatenate(
    			"<xsd:schema xmlns=\"urn:schemas-microsoft-com:xml-analysis:rowset\" ",
    	          "targetNamespace=\"urn:schemas-microsoft-com:xml-analysis:rowset\" ",
    	          "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ",
    	          "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ",
    	          "xmlns:sql=\"urn:schemas-microsoft-com:xml-sql\" ",
    	          "elementFormDefault=\"qualified\">"));
   
    // The root element allows zero or more row elements, which matches the empty array produced
    // when no data is requested.
    writer.writeStartElement("xsd:element", 
  	  "<xsd:element name=\"root\">");
    writer.writeStartElement("xsd:complexType",
  	  "<xsd:complexType>");
    writer.writeStartElement("xsd:sequence",
	  "<xsd:sequence minOccurs=\"0\" maxOccurs=\"unbounded\">");
    writer.writeEmptyElement(
  	  "<xsd:element name=\"row\" type=\"row\"/>");
    writer.writeEndElement("xsd:sequence","</xsd:sequence>");
    writer.writeEndElement("xsd:complexType","</xsd:complexType>");
    writer.writeEndElement("xsd:element","</xsd:element>");
    
    writer.writeStartElement("xsd:complexType",
	  "<xsd:complexType name=\"row\">");
    // The row type is an unbounded choice, so any subset of cells in any order is valid; this
    // matters because several cells are skipped for some hierarchies.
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
    		"<xsd:element name=\"DIMENSION_UNIQUE_NAME\" type=\"xsd:string\" ",
            "sql:field=\"DIMENSION_UNIQUE_NAME\"/>"));
    writer.writeEmptyElement(concatenate(
    		"<xsd:element name=\"HIERARCHY_NAME\" type=\"xsd:string\" ",
            "sql:field=\"HIERARCHY_NAME\"/>"));
    writer.writeEmptyElement(concatenate(
    		"<xsd:element name=\"HIERARCHY_UNIQUE_NAME\" type=\"xsd:string\" ",
            "sql:field=\"HIERARCHY_UNIQUE_NAME\"/>"));
    // HIERARCHY_GUID is declared here, as are SCHEMA_NAME and DIMENSION_MASTER_UNIQUE_NAME, but
    // writeHierarchies writes no cell for any of them.
    writer.writeEmptyElement(concatenate(
    		"<xsd:element name=\"HIERARCHY_GUID\" type=\"xsd:string\" ",
            "sql:field=\"HIERARCHY_GUID\"/>"));
    writer.writeEmptyElement(concatenate(
    		"<xsd:element name=\"HIERARCHY_CAPTION\" type=\"xsd:string\" ",
            "sql:field=\"HIERARCHY_CAPTION\"/>"));


    writer.writeEmptyElement(concatenate(
    		"<xsd:element name=\"DIMENSION_TYPE\" type=\"xsd:short\" ",
            "sql:field=\"DIMENSION_TYPE\"/>"));
    
    writer.writeEmptyElement(concatenate(
    		"<xsd:element name=\"HIERARCHY_CARDINALITY\" type=\"xsd:unsignedInt\" ",
            "sql:field=\"HIERARCHY_CARDINALITY\"/>"));
    
    writer.writeEmptyElement(concatenate(
    		"<xsd:element name=\"DEFAULT_MEMBER\" type=\"xsd:string\" ",
            "sql:field=\"DEFAULT_MEMBER\"/>"));
    writer.writeEmptyElement(concatenate(
    		"<xsd:element name=\"ALL_MEMBER\" type=\"xsd:string\" ",
            "sql:field=\"ALL_MEMBER\"/>"));
    
    writer.writeEmptyElement(concatenate(
    		"<xsd:element name=\"DESCRIPTION\" type=\"xsd:string\" ",
            "sql:field=\"DESCRIPTION\"/>"));
    
    writer.writeEmptyElement(concatenate(
    		"<xsd:element name=\"STRUCTURE\" type=\"xsd:short\" ",
            "sql:field=\"STRUCTURE\"/>"));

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
    		"<xsd:element name=\"DIMENSION_IS_VISIBLE\" type=\"xsd:boolean\" ",
            "sql:field=\"DIMENSION_IS_VISIBLE\"/>"));
    
    writer.writeEmptyElement(concatenate(
    		"<xsd:element name=\"HIERARCHY_ORDINAL\" type=\"xsd:unsignedInt\" ",
            "sql:field=\"HIERARCHY_ORDINAL\"/>"));
    
    writer.writeEmptyElement(concatenate(
    		"<xsd:element name=\"DIMENSION_IS_SHARED\" type=\"xsd:boolean\" ",
            "sql:field=\"DIMENSION_IS_SHARED\"/>"));
    writer.writeEmptyElement(concatenate(
    		"<xsd:element name=\"HIERARCHY_IS_VISIBLE\" type=\"xsd:boolean\" ",
            "sql:field=\"HIERARCHY_IS_VISIBLE\"/>"));
    
    // Elements close in the reverse order of their opening, so the choice, the row type and the
    // schema nest correctly.
    writer.writeEndElement("xsd:choice","</xsd:choice>");
    writer.writeEndElement("xsd:complexType","</xsd:complexType>");
    writer.writeEndElement("xsd:schema", "</xsd:schema>");
  }
}
