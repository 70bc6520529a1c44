/*
 * Runs MDX against an XML for Analysis endpoint by wrapping the query in a SOAP Execute envelope,
 * sending it through the owning XMLAConnection and turning the reply into an XMLAMDResultSet once
 * checkForFaults has returned. Each successful execute replaces the stored result set that
 * getResultSet hands back. A statement starting with "+cancel" becomes a SOAP Cancel envelope for
 * the request id that ends the text, and no result set is produced. close clears the connection,
 * port and result, and most other interface operations throw UnsupportedOperationException.
 */
package com.ibm.cubeservices.mdx.xmla.api;

import com.ibm.cubeservices.mdx.api.IResultSet;
import com.ibm.cubeservices.mdx.api.IStatement;
import com.ibm.cubeservices.mdx.api.ITuple;
import com.ibm.cubeservices.mdx.common.MDXException;

import java.io.InputStream;
import java.util.Locale;
import java.util.StringTokenizer;

import org.w3c.dom.Document;

public class XMLAStatement
  implements IStatement
{
  /**
   * Result of the most recent successful execute; null until one succeeds and reset to null by
   * close.
   */
  IResultSet xmlaResultSet;
  XMLAConnection con;
  /**
   * Port given at construction; close sets it to -1.
   */
  int xmlaPort;
  
  public XMLAStatement(XMLAConnection _con, int _xmlaPort)
  {
    this.xmlaResultSet = null;
    
    this.con = _con;
    this.xmlaPort = _xmlaPort;
  }
  
  /**
   * Cancelling is only reachable through a "+cancel" statement passed to execute; this interface
   * method always throws.
   */
  public void cancel()
    throws MDXException
  {
    throw new UnsupportedOperationException();
  }
  
  public void close()
    throws MDXException
  {
    // After close the connection reference is null, so a later execute fails with a
    // NullPointerException that execute wraps as MDXException.UnknownError.
    this.xmlaResultSet = null;
    
    this.xmlaPort = -1;
    
    this.con = null;
  }
  
  public IResultSet execute(InputStream mdx, String statementFormat)
    throws MDXException
  {
    return null;
  }
  
  public IResultSet execute(String mdx, String statementFormat)
    throws MDXException
  {
    // MDXException passes through unchanged; any other exception, including a NullPointerException
    // from a null mdx, is wrapped in MDXException.UnknownError.
    try
    {
      // "+cancel <requestId>" cancels a running request instead of executing MDX
      if (mdx.startsWith("+cancel"))
      {
        // The cancel path returns null and leaves the previously stored result set in place.
        cancel(mdx, 2);
        return null;
      }
      String xmlaString = mdxToSoapBody(mdx, "Cubing Services", 2);
      
      Document result = this.con.xmlaRequest(xmlaString, 2);
      XMLAConnection.checkForFaults(result);
      // Reached only after checkForFaults returns, so the stored result set is replaced only for a
      // reply that passed the check.
      this.xmlaResultSet = new XMLAMDResultSet(result, this.con);
      
      return this.xmlaResultSet;
    }
    catch (MDXException mdxE)
    {
      throw mdxE;
    }
    catch (Exception e)
    {
      throw new MDXException.UnknownError(e);
    }
  }
  
  /**
   * Returns the whole envelope as text: the connection's session element for sessionStatus, then
   * an Execute body holding the escaped statement and catalog, and a fixed property list asking
   * for multidimensional data with tuple-form axes.
   */
  private String mdxToSoapBody(String mdx, String cubeName, int sessionStatus)
  {
    String escapedMDX = XMLAConnection.escapeString(mdx);
    String escapedCatalogName = XMLAConnection.escapeString(cubeName);
    
    StringBuffer xmlaString = new StringBuffer();
    xmlaString.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n");
    
    xmlaString.append(this.con.getSessionElement(sessionStatus));
    xmlaString.append("\t<SOAP-ENV:Body>\n");
    xmlaString.append("\t\t<Execute xmlns=\"urn:schemas-microsoft-com:xml-analysis\">\n");
    xmlaString.append("\t\t\t<Command>\n");
    xmlaString.append("\t\t\t\t<Statement>").append(escapedMDX).append("</Statement>\n");
    xmlaString.append("\t\t\t</Command>\n");
    xmlaString.append("\t\t\t<Properties>\n");
    xmlaString.append("\t\t\t\t<PropertyList>\n");
    xmlaString.append("\t\t\t\t\t<DataSourceInfo>MDXTest Datasource</DataSourceInfo>\n");
    xmlaString.append("\t\t\t\t\t<Catalog>").append(escapedCatalogName).append("</Catalog>\n");
    xmlaString.append("\t\t\t\t\t<Format>Multidimensional</Format>\n");
    xmlaString.append("\t\t\t\t\t<AxisFormat>TupleFormat</AxisFormat>\n");
    xmlaString.append("\t\t\t\t\t<Content>Data</Content>\n");
    xmlaString.append("\t\t\t\t\t<ConciseXMLA>false</ConciseXMLA>\n");
    xmlaString.append("\t\t\t\t\t<StringDictionarySizeLimit>0</StringDictionarySizeLimit>\n");
    
    xmlaString.append("\t\t\t\t</PropertyList>\n");
    xmlaString.append("\t\t\t</Properties>\n");
    xmlaString.append("\t\t</Execute>\n");
    xmlaString.append("\t</SOAP-ENV:Body>\n");
    xmlaString.append("</SOAP-ENV:Envelope>");
    
    return xmlaString.toString();
  }
  
  /**
   * Reads the request id from the statement text, sends a Cancel envelope and only checks the
   * reply for faults; nothing is returned.
   */
  private void cancel(String mdx, int sessionStatus)
    throws Exception
  {
    String cancelToken = "+ \t\r\n\f";
    StringTokenizer tokenizer = new StringTokenizer(mdx);
    
    // the last token of the command is the request id
    String requestId = null;
    while (tokenizer.hasMoreTokens()) {
      // Passing plus and whitespace as delimiters switches them for the rest of the scan, and only
      // the last token is kept. Example: "+cancel 42" yields "cancel" and then "42", so requestId
      // is "42".
      requestId = tokenizer.nextToken(cancelToken);
    }
    if ((requestId == null) || (requestId.length() == 0)) {
      throw new Exception("Must specify a requestId for +cancel");
    }
    // The envelope is built with status 2 and sent with 3, whereas execute sends with 2.
    String xmlaString = cancelCommandToSoapBody(requestId, 2);
    Document result = this.con.xmlaRequest(xmlaString, 3);
    XMLAConnection.checkForFaults(result);
  }
  
  /**
   * Same header and session element as the Execute envelope, with a Cancel body carrying the
   * escaped request id.
   */
  private String cancelCommandToSoapBody(String requestId, int sessionStatus)
  {
    String escapedRequestId = XMLAConnection.escapeString(requestId);
    StringBuffer xmlaString = new StringBuffer();
    xmlaString.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n");
    
    xmlaString.append(this.con.getSessionElement(sessionStatus));
    xmlaString.append("\t<SOAP-ENV:Body>\n");
    xmlaString.append("\t\t<Cancel xmlns=\"urn:schemas-microsoft-com:xml-analysis\">\n");
    xmlaString.append("\t\t\t<RequestId>").append(escapedRequestId).append("</RequestId>\n");
    xmlaString.append("\t\t</Cancel>\n");
    xmlaString.append("\t</SOAP-ENV:Body>\n");
    xmlaString.append("</SOAP-ENV:Envelope>");
    return xmlaString.toString();
  }
  
  /**
   * Delegates with a null format, so the "+cancel" prefix is honoured here as well.
   */
  public IResultSet execute(String mdx)
    throws MDXException
  {
    return execute(mdx, null);
  }
  
  /**
   * Sends an Execute with an empty statement and session status 3; the reply is checked, wrapped
   * and stored the same way as in execute(String, String).
   */
  public IResultSet execute()
    throws MDXException
  {
    try
    {
      String xmlaString = mdxToSoapBody("", "Cubing Services", 3);
      
      Document result = this.con.xmlaRequest(xmlaString, 2);
      XMLAConnection.checkForFaults(result);
      this.xmlaResultSet = new XMLAMDResultSet(result, this.con);
      
      return this.xmlaResultSet;
    }
    catch (MDXException mdxE)
    {
      throw mdxE;
    }
    catch (Exception e)
    {
      throw new MDXException.UnknownError(e);
    }
  }
  
  /**
   * Null before any successful execute and after close; a "+cancel" call leaves the earlier result
   * in place.
   */
  public IResultSet getResultSet()
    throws MDXException
  {
    return this.xmlaResultSet;
  }
  
  /**
   * This and every remaining method below always throw UnsupportedOperationException.
   */
  public ITuple[] prepare(String mdx)
    throws MDXException
  {
    throw new UnsupportedOperationException();
  }
  
  public void setResultMaxLimit(int maxRow, int maxCol)
    throws MDXException
  {
    throw new UnsupportedOperationException();
  }
  
  public Locale[] getLocale()
  {
    throw new UnsupportedOperationException();
  }
  
  public String getOption(String key)
  {
    throw new UnsupportedOperationException();
  }
  
  public void setLocale(Locale[] locales)
  {
    throw new UnsupportedOperationException();
  }
  
  public void setOption(String key, String value)
  {
    throw new UnsupportedOperationException();
  }
}
