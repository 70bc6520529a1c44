/*
 * Talks XMLA over HTTP to the server named by the data source. Discover requests are built as SOAP
 * envelope strings, posted by xmlaRequest, decompressed if the reply is gzip or deflate, parsed
 * into a DOM Document and then checked for SOAP faults. The constructor reads XMLA_HTTP_PORT and
 * sends a first DISCOVER_DATASOURCES request with a BeginSession header. processSessionHeader
 * stores the SessionId each reply carries in mSessionId, which later requests echo in a Session
 * header. close executes a statement, then disconnects and clears the session, port and data
 * source.
 */
package com.ibm.cubeservices.mdx.xmla.api;

import com.ibm.cubeservices.mdx.api.ICalcMember;
import com.ibm.cubeservices.mdx.api.ICatalog;
import com.ibm.cubeservices.mdx.api.IConnection;
import com.ibm.cubeservices.mdx.api.ICube;
import com.ibm.cubeservices.mdx.api.INamedSet;
import com.ibm.cubeservices.mdx.api.IStatement;
import com.ibm.cubeservices.mdx.common.DataSource;
import com.ibm.cubeservices.mdx.common.FunctionInfo;
import com.ibm.cubeservices.mdx.common.IDataSource;
import com.ibm.cubeservices.mdx.common.MDXException;
import com.ibm.cubeservices.mdx.protocol.EncodeBase64;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLAConnection implements IConnection {
	
	/**
	 * How to handle sessions.
	 */
	public static final int SESSION_BEGIN = 1;
	/**
	 * SESSION_CONT adds a Session header only once mSessionId is known, and SESSION_END sends
	 * EndSession with that id; getSessionElement adds no header for any value outside 1 to 3.
	 */
	public static final int SESSION_CONT = 2;
	public static final int SESSION_END = 3;
	
	/** How to handle discover vs execute */
	public static final int ACTION_DISCOVER = 1;
	/**
	 * These select the SOAPAction header in xmlaRequest, and any other value makes xmlaRequest
	 * throw.
	 */
	public static final int ACTION_EXECUTE = 2;
	public static final int ACTION_CANCEL = 3;

	/**
	 * If system property 'useConnection4RequestId' set, set Connection header.
	 */
	public static final String cancelHdrName = "Connection";
	/**
	 * Only the presence of this system property is checked, not its value.
	 */
	public static final String testCancelProp = "useConnection4RequestId";
	
	/**
	 * Returns the JVM name for use as a unique value.
	 */
	public static final String getUniqueId() {
		// The same value is returned on every call within one JVM, so all requests from it carry
		// the same id.
		String uniqueId = ManagementFactory.getRuntimeMXBean().getName();
		return uniqueId;
	}
	
	/** The datasource for this connection */
	IDataSource dsn = null;
	
	/** The port for XMLA */
	int xmlaPort = -1;
	
	/** The catalog for the server */
	ICatalog catalog = null;
	
	/** xmla session id . */
	String mSessionId = null;
	
	/**
	 * Allocate the connection to an XMLA server
	 * @param dsn
	 * @throws Exception if the XMLA port is missing or invalid, or no datasources are found
	 */
	public XMLAConnection(IDataSource dsn) throws Exception {
		// The catalog only keeps this reference; it sends nothing until its methods are called
		// after construction.
		catalog = new XMLACatalog(this);		
		
		this.dsn = dsn;

		// set xmlaPort, from options.

		// Get port from DataSource; fail if not specified or
		// value is not a number.
		String xmlaPortProperty = dsn.getProperty("XMLA_HTTP_PORT");
		// A missing port fails here, before any network traffic.
		if (xmlaPortProperty == null){			
			throw new Exception("xmla_http_port is not set for DataSouce "+dsn.getName()+" in the csdatasources.xml file. "+
		"Please add this attribute to the DataSource element");
		}
		try{			
			// "8080" parses to 8080, while "abc" or " 8080" with a space throws
			// NumberFormatException, reported below with the bad value.
			xmlaPort = (new Integer (xmlaPortProperty)).intValue();
		} catch(NumberFormatException nfe) {
			throw new Exception("xmla_http_port "+xmlaPortProperty+" is not set correctly for DataSouce "+dsn.getName()+" in the csdatasources.xml file. "+
			"Please correct this attribute in the DataSource element");		
		}

		// validate XMLA_HTTP_PORT by issuing DISCOVER_DATASOURCES

		Document document = discover("DISCOVER_DATASOURCES", "<ProviderType>MDP</ProviderType>", 1);
	    NodeList names = document.getElementsByTagName("DataSourceName");
	    if(names==null){	    	
	    	throw new Exception("No datasources found.");	    	
	    }
	}
	
	/**
	 * BeginSession carries no SessionId because the server assigns one in its reply.
	 */
	private String getSessionBegin() {
		String sessionString = 	
			"\t<SOAP-ENV:Header>" +
			"\t\t<XA:BeginSession xmlns:XA=\"urn:schemas-microsoft-com:xml-analysis\" xsi:type=\"xsd:int\" mustUnderstand=\"1\"/>" + 
			"\t</SOAP-ENV:Header>";
		return sessionString;
	}
	
	private String getSessionCont() {
		// Before the first reply has set an id, requests go out without a session header.
		if (mSessionId == null) {
			// no session
			return "";
		}

		String sessionString =
			"\t<SOAP-ENV:Header>" +
			"\t\t<XA:Session xmlns:XA=\"urn:schemas-microsoft-com:xml-analysis\" mustUnderstand=\"1\" SessionId=\""+mSessionId+"\"/>" +
			"\t</SOAP-ENV:Header>";
		return sessionString;
	}
	
	private String getSessionEnd() {
		// With no session there is nothing to end, so no header is sent.
		if (mSessionId == null) {
			// no session
			return "";
		}

		String sessionString =
			"\t<SOAP-ENV:Header>" +
			"\t\t<XA:EndSession xmlns:XA=\"urn:schemas-microsoft-com:xml-analysis\" xsi:type=\"xsd:int\" mustUnderstand=\"1\" SessionId=\"" + mSessionId + "\"/>" +	
			"\t</SOAP-ENV:Header>";
		return sessionString;
	}
	
	
	/**
	 * Holds the connection of the most recent request; each xmlaRequest replaces it and close
	 * disconnects it.
	 */
	HttpURLConnection httpConn = null;
	
	/**
	 * Per-request streams: writer is closed once the body is sent, and reader is closed after
	 * parsing.
	 */
	BufferedWriter writer = null;
	
	BufferedReader reader = null;
	
	public void close() throws MDXException {
			// Runs before the fields are reset, because getStatement passes xmlaPort, which
			// becomes -1 in the finally block.
			getStatement().execute();
		 
		
		// close, disconnect all.
		try {
			// Disconnect errors are ignored, and the finally block resets dsn, xmlaPort and
			// mSessionId whether or not disconnect throws.
			if (httpConn != null)
			{
				httpConn.disconnect();
			}
		} 
	    catch(Exception e) {} 
	    finally {
	    	httpConn = null;
	    	dsn = null;
	    	xmlaPort = -1;
	    	mSessionId = null;
		}
	}

	/**
	 * The same catalog instance serves the connection for its whole lifetime.
	 */
	public ICatalog getCatalog() throws MDXException {
		return catalog;
	}

	public IStatement getStatement() throws MDXException {
		// Each call builds a new statement on this connection with the current port.
		return new XMLAStatement(this,xmlaPort);
	}

	public IDataSource getDataSource() throws MDXException {
		return dsn;
	}

	public Locale getClientLocale() throws MDXException {
		throw new UnsupportedOperationException();
	}

	public String getDataSourceProductIdentifier() throws MDXException {
		throw new UnsupportedOperationException();
	}

	public String getServerConfig(String oName) throws MDXException {
		throw new UnsupportedOperationException();
	}

	public FunctionInfo[] getServerFunctions() throws MDXException {
		throw new UnsupportedOperationException();
	}

	public Locale getServerLocale() throws MDXException {
		throw new UnsupportedOperationException();
	}

	public String getServerVersion() throws MDXException {
		throw new UnsupportedOperationException();
	}

	public String getSessionId() {
		throw new UnsupportedOperationException();
	}

	public ICalcMember[] getSessionScopedCalcMembers(ICube cube) throws MDXException {
		throw new UnsupportedOperationException();
	}

	public INamedSet[] getSessionScopedNamedSets(ICube cube) throws MDXException {
		throw new UnsupportedOperationException();
	}

	public String getUserName() throws MDXException {
		throw new UnsupportedOperationException();
	}

	public void setServerConfig(String oName, String oVal) throws MDXException {
		throw new UnsupportedOperationException();
	}

	public void unsetServerConfig(String oName) throws MDXException {
		throw new UnsupportedOperationException();
	}

	public Locale[] getLocale() {
		throw new UnsupportedOperationException();
	}

	public String getOption(String oName) {
		throw new UnsupportedOperationException();
	}

	public void setLocale(Locale[] locales) {
		throw new UnsupportedOperationException();
	}

	public void setOption(String oName, String oValue) {
		throw new UnsupportedOperationException();
	}

	protected Document discover(String requestType, String restrictionList) throws MDXException {
		// Defaults to SESSION_CONT, so catalog queries reuse the session opened by the
		// constructor.
		return discover(requestType, restrictionList, 2);
	}
	
	protected Document discover(String requestType, String restrictionList, int sessionFlag) throws MDXException {
		try {
			String xmlaString = discoverToSoapBody(requestType, "Cubing Services", restrictionList, sessionFlag);
			Document result = xmlaRequest(xmlaString, ACTION_DISCOVER);
			checkForFaults(result);
			return result;
		}
		catch (Exception e) {
			// Every failure is wrapped here, including the ServerError that checkForFaults throws,
			// so callers see server faults as UnknownError.
			throw new MDXException.UnknownError(e);
		}
	}

	/**
	 * Test aid reached only when the testGZIP property is set: it writes the still-compressed
	 * response, read as characters, to a local file and then ends the JVM.
	 */
	private void useGZIPrequestFile(InputStream is) {
		// dump response to a file when testing on win platform.
		File output = new File("c:\\dumpGZIPout.txt");
		FileOutputStream outStream = null;	
		try {
			output.delete();
		} catch(Exception e) {
		}
		try {
			BufferedReader rd = new BufferedReader(
					new InputStreamReader(is));
			outStream = new FileOutputStream(output);
			BufferedWriter wr = new BufferedWriter(
					new OutputStreamWriter(outStream));
			int c;
			while ((c = rd.read()) != -1) {
				wr.write(c);
			}
			wr.flush();
			wr.close();
		} catch (Exception e) {
			System.out.println(e.toString());
		}
		System.exit(0);
	}
	
	/**
	 * Test aid reached only when the testHTTP property is set: it sends a local file's contents
	 * over a raw socket to the server port, writes the reply to another file and then ends the
	 * JVM.
	 */
	private void useHTTPrequestFile() {
		// read XMLA request from a file and send it to the server; dump response to a file when testing on win platform.
		File input = new File("C:\\dumpXMLA.txt");
		FileInputStream inStream = null;
		Socket soc = null;
		String server = null;
		BufferedWriter wr = null;
		
	    try {			
			inStream = new FileInputStream(input);
			server = dsn.getServer();

			soc = new Socket(server, xmlaPort);
			wr = new BufferedWriter(
			        new OutputStreamWriter(soc.getOutputStream()));			
			int c;
			while((c = inStream.read()) != -1) {
				wr.write(c);
			}			
			wr.write("\r\n");
			wr.flush();			
		} catch(Exception e) {}
		
		File output = new File("c:\\dumpXMLAout.txt");
		FileOutputStream outStream = null;	
		try {
			output.delete();
		} catch(Exception e) {
		}
		try {
			BufferedReader rd = new BufferedReader(
					new InputStreamReader(soc.getInputStream()));
			outStream = new FileOutputStream(output);
			BufferedWriter wr1 = new BufferedWriter(
					new OutputStreamWriter(outStream, "UTF-8"));
			int c;
			while ((c = rd.read()) != -1) {
				wr1.write(c);
			}
			wr1.flush();
			wr1.close();
			wr.close();
			rd.close();
			
			} catch (Exception e) {
			System.out.println(e.toString());
		}
		
		System.exit(0);
	}
	
	protected Document xmlaRequest(String xmlaString, int action) throws Exception {		
		// This check comes before any HTTP setup, so in that mode no HTTP connection is opened.
		if (System.getProperty("testHTTP") != null) {				
			useHTTPrequestFile();
			return null;
		}
		
		///// 1. Prepare the request
		String soapAction = null;
		// SOAP 1.1 requires the SOAPAction header value to be a quoted string, hence the embedded
		// quotes.
		switch (action)
		{
		case ACTION_DISCOVER:
			soapAction = "\"urn:schemas-microsoft-com:xml-analysis:Discover\"";
			break;
		case ACTION_EXECUTE:
			soapAction = "\"urn:schemas-microsoft-com:xml-analysis:Execute\"";
			break;
		case ACTION_CANCEL:
			soapAction = "\"urn:schemas-microsoft-com:xml-analysis:Cancel\"";
			break;
		default:
			throw new Exception("invalid soap action: "+ action);
		}
				
		URL url = new URL("http://"+dsn.getServer()+":"+xmlaPort+"/IBMXmlAnalysis");
		// A new connection is opened for every request.
		httpConn = (HttpURLConnection)url.openConnection();
		httpConn.setRequestMethod("POST");
	    httpConn.setRequestProperty("Content-Length", String.valueOf(xmlaString.length()));
	    httpConn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
	    httpConn.setRequestProperty("SOAPAction", soapAction);
	    httpConn.setRequestProperty("Accept-Encoding", "gzip, deflate");
	    
	    // Encode the SetRequestPropperty("Authorization", user_name:password)
	    // This should be './clientUserName and ./clientPwd
	    // It is set at com.ibm.cubeservices.mdx.common.DataSource
	    String userNameAndPassword = ((DataSource)dsn).getClientUserName() + ":";
	    // Basic authentication joins user and password with a colon and Base64-encodes the result,
	    // so user "u" with password "p" gives "u:p" and then "dTpw". The cast requires dsn to be a
	    // DataSource; anything else raises ClassCastException, which discover wraps.
	    userNameAndPassword += ((DataSource)dsn).getClientPwd();
	    String enc = EncodeBase64.encode(userNameAndPassword);
	    httpConn.setRequestProperty("Authorization", "BASIC " + enc);
	    
	    if (System.getProperty(testCancelProp) != null) {
	    	// Set the request header for cancel support.
	    	String reqIdKey = cancelHdrName;
	    	// Every request from this JVM gets the same header value.
	    	String reqIdValue = getUniqueId();
	    	httpConn.setRequestProperty(reqIdKey, reqIdValue);
	    }
	    
	    httpConn.setDoInput(true);
	    httpConn.setDoOutput(true);
	    // The writer must be closed before getResponseCode, which completes the request and reads
	    // the status.
	    writer = new BufferedWriter(new OutputStreamWriter(httpConn.getOutputStream(), "UTF-8"));
	    writer.write(xmlaString);
	    writer.close();
	    
		///// 2. Read the response (SOAP faults arrive with status 500)
	    int responseCode = httpConn.getResponseCode();

		InputStream is = null;
		// A status of 500 is read through getErrorStream so the SOAP fault body can still be
		// parsed and found by checkForFaults; any other non-200 status throws with the HTTP reason
		// text.
		if(responseCode == HttpURLConnection.HTTP_OK)
		{
			is = httpConn.getInputStream();
		}
		else if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR)
		{
			is = httpConn.getErrorStream();
		}
	    else
	    {
	    	throw new Exception(httpConn.getResponseMessage());
	    }

		///// 3. Check if ContentEncoding is GZIP or deflate
	    
	    String encoding = httpConn.getContentEncoding();
	    // The Content-Encoding check ignores case, and an absent header is treated as an
	    // uncompressed body.
	    if (encoding != null && encoding.equalsIgnoreCase("gzip")) {	
	    	if (System.getProperty("testGZIP") != null){
				useGZIPrequestFile(is);			
				return null;		
			}
	    	GZIPInputStream gzipInputStream = new GZIPInputStream(is);
	    	reader = new BufferedReader(new InputStreamReader(gzipInputStream, "UTF-8"));
	    }
	    else if (encoding != null && encoding.equalsIgnoreCase("deflate")) {
	    	// Inflater(true) is nowrap mode, which reads raw deflate data without a zlib header.
	    	InflaterInputStream inflaterStream = new InflaterInputStream(is, new Inflater(true));
	    	reader = new BufferedReader(new InputStreamReader(inflaterStream, "UTF-8"));
	    }
	    else {
	    	reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
	    }
		
	    ///// 4. Parse the response
		Document doc = null;
		try { 
			
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed because processSessionHeader matches children by
            // getLocalName, which is null for nodes from a parser that is not namespace aware.
            dbf.setNamespaceAware(true);
            // With external general and parameter entities off, entities declared in the reply are
            // not loaded from outside sources.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            
            DocumentBuilder parser = null;
            parser = dbf.newDocumentBuilder();
		
            doc = parser.parse(new InputSource( reader ));
            
			// Runs on every reply, including fault replies, and before discover checks for faults.
			processSessionHeader(doc);				 
		} finally {
        	// Closed even when parsing throws.
        	reader.close();
        }
		
		return doc;		
	}
	
	/**
	 * Matches the header by its prefixed name, so a reply using a prefix other than SOAP-ENV is
	 * ignored. Only the first Header is read, and any child with local name Session sets
	 * mSessionId. The assert only runs when the JVM is started with assertions enabled.
	 */
	private void processSessionHeader(Document doc) {
        NodeList soapHeaders = doc.getElementsByTagName("SOAP-ENV:Header");
        if (soapHeaders.getLength() > 0) {
        	NodeList soapHeaderChildren = soapHeaders.item(0).getChildNodes();
          	for (int i = 0; i < soapHeaderChildren.getLength(); i++) {
          		Node soapHeaderChild = soapHeaderChildren.item(i);
          		if ("Session".equals(soapHeaderChild.getLocalName())) {
	          		NamedNodeMap attrs = soapHeaderChild.getAttributes();
	          		Node sessionId = attrs.getNamedItem("SessionId");
	          		String newSessionId = sessionId.getTextContent();
	          		// should equals
	          		assert(mSessionId == null || mSessionId.equals(newSessionId));
	          		mSessionId = newSessionId;
          		}
          	}
        }
	}
	
	/**
	 * Reads only the first prefixed Fault element, matches its detail child ignoring case, and
	 * throws ServerError code 4 with the Source attribute of the first Error child found. A fault
	 * that has no detail or no Error child returns normally.
	 */
	protected static void checkForFaults(Document doc) throws MDXException {
        NodeList faultNodes = doc.getElementsByTagName("SOAP-ENV:Fault");
		if (faultNodes != null && faultNodes.getLength() > 0) {
			Node faultNode = faultNodes.item(0);          			
			NodeList faultNodeChildren = faultNode.getChildNodes();
			for (int i = 0; i < faultNodeChildren.getLength(); i++) {
			    if ("detail".equalsIgnoreCase(faultNodeChildren.item(i).getNodeName())) {
			    	Node detail = faultNodeChildren.item(i);
			    	NodeList detailChildren = detail.getChildNodes();
			    	for (int j = 0; j < detailChildren.getLength(); j++) {
			    		if ("Error".equals(detailChildren.item(j).getNodeName())) {		    			
			    			Node error = detailChildren.item(j);
			    			NamedNodeMap attrs = error.getAttributes();
			    			Node source = attrs.getNamedItem("Source");
			    			String sourceStr = source.getTextContent();
			    			throw new MDXException.ServerError(4, sourceStr);
						}		  
					}
			    }
			}		
		}
	}
	
	/**
	 * requestType and restrictionList are inserted as raw markup, so callers must escape any
	 * values inside them, as getCube does with escapeString.
	 */
	private String discoverToSoapBody(String requestType, String catalogName, String restrictionList, int sessionStatus) {
		String xmlaString =  "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
			"<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n";
		
		// The session header, if any, sits between the Envelope start tag and the Body.
		xmlaString += getSessionElement(sessionStatus);
		
		xmlaString +=
			"\t<SOAP-ENV:Body>\n" +
			"\t\t<Discover xmlns=\"urn:schemas-microsoft-com:xml-analysis\">\n" +
			"\t\t\t<RequestType>"+requestType+"</RequestType>\n" +
			"\t\t\t<Restrictions>\n" +
			"\t\t\t\t<RestrictionList>"+restrictionList+"</RestrictionList>\n" +
			"\t\t\t</Restrictions>\n" +
			"\t\t\t<Properties>\n" +
			"\t\t\t\t<PropertyList />\n" +
			"\t\t\t</Properties>\n" +
			"\t\t</Discover>\n" +
			"\t</SOAP-ENV:Body>\n" +
			"</SOAP-ENV:Envelope>";
		
		return xmlaString;
		
	}

	
	/**
	 * Maps 1, 2 and 3 to begin, continue and end headers; for example, the constructor's flag 1
	 * yields BeginSession.
	 */
	public String getSessionElement(int sessionStatus){
		
		if (sessionStatus == SESSION_BEGIN) {
			return getSessionBegin();
		}
		else if (sessionStatus == SESSION_CONT) {
			return getSessionCont();
		}
		else if (sessionStatus == SESSION_END) {
			return getSessionEnd();
		}
		
		return "";
	}
	
	/**
	 * Bounds of the range that is copied as-is; both checks use strict comparisons, so 127 passes
	 * through while tab (9) and newline (10) are escaped.
	 */
	private static final int NUMBER_127 = 127;
	private static final int NUMBER_32 = 32;
	private static final String AMPERSAND_POUND = "&#";
	private static final String SEMI_COLON = ";";
	
	/**
	 * Check for xml escape chars.
	 * <p>
	 * A character needs escaping if it is one of the XML markup characters
	 * (&lt; &gt; &amp; &quot; &apos;) or if its value lies outside the range
	 * 0x20 to 0x7F.
	 * 
	 * @param s string to check for a character to escape.
	 * @return index of character to escape, else -1 if no character needs
	 *         to be escaped.
	 */
	private static int needsEscaping(String s) {
	    // A null input reports nothing to escape, and escapeString then turns it into "".
	    if (s == null) {
	    	// s is null.
	    	return -1;
	    }
	    int len = s.length();
	    for (int i = 0; i < len; i++) {
		    char ch = s.charAt(i);
		    switch (ch) {
		    	case '<': return i;
		    	case '>': return i;
		        case '&': return i;
		        case '"': return i;
		        case '\'': return i;
		        default:
		        	{
		        		int ival = ch;
		        		if (ival < NUMBER_32 || ival > NUMBER_127) {
		        			return i;
		        		}
		        	}
		    }
	    }
	    // no character needs to be escaped.	    
	    return -1;	    
	}
	
	/**
	 * escape string with to have xml value.
	 * @param s string to check for character escape.
	 * @return a string with xml escapes as needed. An empty string if null.
	 */
	public static String escapeString(String s) {
		// A single scan finds the first character to escape; if there is none, the input is
		// returned as-is without building a copy.
		int escNdx = needsEscaping(s);
		if (escNdx != -1) {
			// escape needed.
			StringBuffer str = new StringBuffer();
			// For "Sales<2>" the first escape is at index 5, so "Sales" is copied and the loop
			// emits "&lt;2&gt;".
			if (escNdx > 0) {
			    // copy up to first escape char.	
			    str.append(s.substring(0, escNdx));		
			}
	    	int len = s.length();
	    	for (int i = escNdx; i < len; i++) {
	    		char ch = s.charAt(i);
	    		switch (ch) {
	    			case '<':
	    				str.append("&lt;"); 
	    				break;
	    			case '>':
	    				str.append("&gt;"); 
	    				break;
	    			case '&':
	    				str.append("&amp;"); 
	    				break;
	    			case '"':
	    				str.append("&quot;"); 
	    				break;
	    			case '\'':
	    				str.append("&apos;");
	    				break;
	    			default:
	    				{
	    					int ival = ch;
				    		if (ival < NUMBER_32 || ival > NUMBER_127) {
				    		    // try and handle high surrogate characters.
				    		    if (Character.isHighSurrogate(ch) && ((i+1) < s.length())) {
				    		    	// treat low surrogate as a single character.
				    		    	char ch2 = s.charAt(i+1);
				    		    	if (Character.isLowSurrogate(ch2)) {
						    		    str.append(AMPERSAND_POUND);
						    		    str.append(String.valueOf(Character.toCodePoint(ch, ch2)));
						    		    str.append(SEMI_COLON);
							    		++i;
							    		break;
				    		    	}
				    		    }
								// A lone surrogate, a control character or any other non-ASCII
								// char is written as its char value, so 'é' becomes "&#233;".
								str.append(AMPERSAND_POUND);
								str.append(String.valueOf(ival));
								str.append(SEMI_COLON);
								break;
				    		}
				    		// Printable ASCII characters are copied unchanged.
				    		str.append(ch);
				    		break;
	    				}
	    		}
	    	}		    	    		    	
			return str.toString();
		}
		// no escape needed.
		if (s == null) {
			// return empty elem.
			return "";
		}

		// This line is reached only when nothing needed escaping.
		return s;
	}		
}
