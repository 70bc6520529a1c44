package com.ibm.cubeservices.mdx.servlets;

import com.zalnenex.mdx.CubeException;
import com.norbevia.xqe.data.types.BooleanType;
import com.norbevia.xqe.data.types.DoubleType;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.DoubleValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext;
import com.norbevia.xqe.runtree.olap.mdx.platform.xml.Document;
import com.norbevia.xqe.runtree.olap.mdx.platform.xml.Node;
import com.norbevia.xqe.runtree.olap.mdx.platform.xml.NodeList;
import com.norbevia.xqe.runtree.olap.mdx.util.StringSubstitutionEngine;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.logger.LogCommon;
import com.ibm.cubeservices.mdx.sapi.IServerConnection;
import com.ibm.cubeservices.mdx.xmla.ConnectionInfo;
import com.ibm.cubeservices.mdx.xmla.ConnectionInfoJetty;
import com.ibm.cubeservices.mdx.xmla.XMLAResponseWriter;
import com.ibm.cubeservices.mdx.xmla.XMLAUtility;
import com.ibm.cubeservices.mdx.xmla.request.XMLARequest;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public abstract class XMLHttpResponse implements IHttpResponse {

	public static final Common common = Common.getInstance();
	
	public static final Common getCommon() {
		return common;
	}
	
	public static LogCommon getLog(){
		return common.getLog();
	}
	
	protected static SimpleDateFormat xmlDateTimeFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.S'Z'" );
	protected static SimpleDateFormat xmlDateFormat = new SimpleDateFormat( "yyyy-MM-dd'Z'" );
	protected static SimpleDateFormat xmlTimeFormat = new SimpleDateFormat( "HH:mm:ss'Z'" );
	
	protected Document requestDocument;
	protected boolean includeData;
	protected boolean includeSchema;
	protected QueryContext infoData;
	protected IServerConnection connection;
	protected ConnectionInfo connInfo;
	protected StringBuilder stringBuilder = new StringBuilder( 512 );
	
	//******************************************************************
	// Setter methods making implementation easier to manage
	//******************************************************************
	
	public void setConnInfo(ConnectionInfo connInfo) {
		this.connInfo = connInfo;
	}
	
	public void setConnInfo(ConnectionInfoJetty connInfoJetty) {
		this.connInfo = connInfoJetty;
	}
	
	public void setInfoData(QueryContext infoData) {
		this.infoData = infoData;		
	}

	public void setIncludeData(boolean includeData) {
		this.includeData = includeData;		
	}
	
	public void setIncludeSchema(boolean includeSchema) {
		this.includeSchema = includeSchema;
	}
	
	public void setConnection(IServerConnection connection) {
		this.connection = connection;
	}
	
	public void setRequestDocument(Document document) {
		this.requestDocument = document;
	}
	
	/**
	 * XMLA responses are always UTF-8 XML with status 200. Faults are carried inside the SOAP
	 * body.
	 */
	public String getContentType() {
		return "text/xml; charset=utf-8";
	}

	public int getHttpStatusCode() {
		return 200;
	}
	
	//***************************************************************
	//Methods used by multiple extended classes
	//***************************************************************
	
	protected static String[] getRestrictionValues(Document doc, String[] restrictionNames) {
		
		//This is a complex method because most data value can be specified differently for an
		//XMLA request, but should ultimately restult in the same XML request document
		
		String[] result = null;

		// Use the Restriction List to create an array of String results
		NodeList list = doc.getElementsByTagNameNS("*", "RestrictionList");
		if (list != null) {
			if(list.getLength() > 0){
				Node node = list.item(0);
				result = new String[restrictionNames.length];
				for(int i=0;i<restrictionNames.length;i++) {
					result[i] = XMLARequest.getChildValueByName(node,restrictionNames[i]);
				}
			}
		}
		
		
		// Confirm that the Restriction information was included in the request
		if(result == null || result.length==0) throw new IllegalArgumentException();
		
		
		// The Catalog may be specified via a Property value rather than via a
		// Restriction. In that case the property value fills in the missing
		// first result before returning it
		if(restrictionNames[0].equals("CATALOG_NAME")){
			if(result[0] == null){
				String[] propertyNames = {"Catalog"};
				String[] propResult = XMLARequest.getPropertyValues(doc, propertyNames);
				if(propResult[0] != null){
					result[0] = propResult[0];
				}
			}
		}
		
		// Every name is logged, with a missing value logged as an empty string.
		for(int i=0;i<result.length;i++){
			
			if (result[i] != null) {
				getLog().print(50018, restrictionNames[i], result[i]);		
			} else {
				getLog().print(50018, restrictionNames[i], "");
			}
		}
		
		
		return result;
	}

	/**
	 * Returns all values for one restriction from the first RestrictionList. Unlike
	 * getRestrictionValues, it returns null instead of throwing when the list is absent.
	 */
	protected static String[] getPropertyRestrictionArrayValues(Document doc, String restrictionName) {

		// The item that this Method relates to can be specified as either a 
		// Property or a Restriction; only the Restriction list is read here
		
		String[] result = null;

		NodeList list = doc.getElementsByTagNameNS("*", "RestrictionList");
		if (list != null) {
			if(list.getLength() > 0){
				Node node = list.item(0);
				result = XMLARequest.getPropertyValues(node,restrictionName);
			}
		}
		
		
		// Confirm that the Restriction information was included in the request
		if(result == null) return null;
		
		for(int i=0;i<result.length;i++){
			
			if (result[i] != null) {
				getLog().print(50018, restrictionName, result[i]);		
			} else {
				getLog().print(50018, restrictionName, "");
			}
		}
		
		return result;
	}
	
	// The following methods are intended to be usable by all XMLA response methods
	
	/**
	 * Outputs the SOAP envelope opening tags, with an optional session header.
	 * 
	 * @param writer The XMLAResponseWriter to write to.
	 * @throws IOException
	 * @throws CubeException.XMLAException
	 */
	protected void writeSOAPEnvelopeStart(XMLAResponseWriter writer, boolean includeSessionHeader, IServerConnection conn) throws IOException, CubeException.XMLAException {
		writer.writeStartDocument("<?xml version=\"1.0\"?>");
		writer.writeStartElement("SOAP-ENV:Envelope", 
				concatenate("<SOAP-ENV:Envelope xmlns:", 
						"SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" ", 
						"SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">") );

		if (includeSessionHeader && conn!=null) {
			writer.writeStartElement("SOAP-ENV:Header",
					"<SOAP-ENV:Header>");
			writer.writeEmptyElement( concatenate( "<Session xmlns=\"urn:schemas-microsoft-com:xml-analysis\" ",
						"SessionId=\"", conn.getSessionId(), "\"/>") );
			writer.writeEndElement( "SOAP-ENV:Header",
					"</SOAP-ENV:Header>");
		}

		writer.writeStartElement("SOAP-ENV:Body", 
				"<SOAP-ENV:Body>");

	}

	/**
	 * Used to write the closing tags for Http responses.
	 * @throws IOException 
	 * @throws CubeException.XMLAException 
	 */
	protected static void writeSOAPEnvelopeEnd(XMLAResponseWriter writer) throws IOException, CubeException.XMLAException {            
		writer.writeEndElement( "SOAP-ENV:Body", 
				"</SOAP-ENV:Body>");
		writer.writeEndElement("SOAP-ENV:Envelope", 
				"</SOAP-ENV:Envelope>");	        
	}
	
	/**
	 * Used to write the opening tags for Discover.
	 * @param writer 
	 * @throws IOException 
	 * @throws CubeException.XMLAException 
	 */
	protected void writeDiscoverHeader(XMLAResponseWriter writer) throws IOException, CubeException.XMLAException {
		writer.writeStartElement("m:DiscoverResponse", 
				"<m:DiscoverResponse xmlns:m=\"urn:schemas-microsoft-com:xml-analysis\">");     
		writer.writeStartElement("m:return", 
				concatenate("<m:return xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ", 
						"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" >") );        	
		writer.writeStartElement("root", 
				concatenate("<root xmlns=\"urn:schemas-microsoft-com:xml-analysis:rowset\" ", 
						"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ", 
						"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">") );    
	}  

	/**
	 * Used to write the closing tags for Discover.
	 * @param writer 
	 * @throws IOException 
	 * @throws CubeException.XMLAException 
	 */
	protected static void writeDiscoverFooter(XMLAResponseWriter writer) throws IOException, CubeException.XMLAException {
		writer.writeEndElement( "root", 
				"</root>");
		writer.writeEndElement( "m:return", 
				"</m:return>");
		writer.writeEndElement( "m:DiscoverResponse", 
				"</m:DiscoverResponse>");
	}  
	
	/**
	 * This routine helps with writing an XML cell.
	 * @param writer
	 * @param fieldName
	 * @param value
	 * @throws IOException 
	 * @throws CubeException.XMLAException 
	 */
	protected void outputXMLCell(XMLAResponseWriter writer, String fieldName, String value) throws IOException, CubeException.XMLAException{
		writer.writeStartElement( fieldName, concatenate( "<", fieldName, ">") );
		writer.writeCharacters( StringSubstitutionEngine.escapeString(value) );
		
		//check if xsi:nil would be necessary here
		
		writer.writeEndElement( fieldName, concatenate( "</", fieldName, ">") );
	}

	/**
	 * This routine helps with writing an XML cell.
	 * @param writer
	 * @param fieldName
	 * @param value
	 * @param attribs
	 * @throws IOException 
	 * @throws CubeException.XMLAException 
	 */
	protected void outputXMLCell(XMLAResponseWriter writer, String fieldName, String value, String attribs) throws IOException, CubeException.XMLAException{
		writer.writeStartElement( fieldName, concatenate( "<", fieldName, " ", attribs, ">") );
		writer.writeCharacters( StringSubstitutionEngine.escapeString(value) );
		
		//check if xsi:nil would be necessary here
		
		writer.writeEndElement( fieldName, concatenate(	"</", fieldName, ">") );
	}
	
	/**
	 * Converts a cell value to its XML text form. Infinities become "INF" and "-INF" and NaN
	 * becomes "NaN", the XML Schema spellings, in place of Java's "Infinity". For example, 1.0/0
	 * gives "INF".
	 */
	protected String getValueAsString( Object value ) {
		String stringValue = null;
		if ( value instanceof String ) {
			stringValue = (String)value;
		}
		else if ( value instanceof Number ) {
			double d = ((Number)value).doubleValue();
			if ( Double.isInfinite( d ) ) {
				if ( d > 0 ) stringValue = "INF";
				else stringValue = "-INF";
			}
			else if ( Double.isNaN( d ) ) {
				stringValue = "NaN";
			}
			else {
				stringValue = String.valueOf( value );
			}
		}
		else if ( value instanceof Boolean ) {
			stringValue = String.valueOf( value );
		}
		else if ( value instanceof Date ) {
			synchronized ( xmlDateFormat ) {
				stringValue = xmlDateFormat.format( value );
			}
		}
		else if ( value instanceof Time ) {
			synchronized ( xmlTimeFormat ) {
				stringValue = xmlTimeFormat.format( value );
			}
		}
		else if ( value instanceof Timestamp ) {
			synchronized ( xmlDateTimeFormat ) {
				stringValue = xmlDateTimeFormat.format( value );
			}
		}
		else {
			stringValue = String.valueOf( value );
		}
		return stringValue;
	}
	
	/**
	 * A double is tested for infinity before getString, so infinities come out as "INF" and
	 * "-INF". Other doubles use the value's own string form.
	 */
	protected String getValueAsString( IValue value ) {
		String stringValue = null;
		if ( value.getDataType() == DoubleType.DOUBLETYPE) {
			double d = ((DoubleValue)value).getDouble();
			if ( Double.isInfinite( d ) ) {
				if ( d > 0 ) stringValue = "INF";
				else stringValue = "-INF";
			}
			else {
				stringValue = ((NumericValue)value).getString();			
			}
		}
		else if ( value.getDataType() == IntegerType.INTEGERTYPE ) {
			stringValue = value.toString();
		}
		else if ( value.getDataType() == BooleanType.BOOLEANTYPE ) {
				stringValue = String.valueOf( ((BooleanValue)value).getBoolean() );
		}

		else if ( value instanceof StringValue ) {
			stringValue = value.toString();
		}
		else {
			stringValue = String.valueOf( value );
		}
		return stringValue;
	}
	
	/**
	 * Maps a value to the type attribute for its XML cell: the short "t" form when conciseXMLA is
	 * set, otherwise an xsi:type. A null result means no type attribute is written. Branch order
	 * matters: Integer must come before Number, and java.sql Date and Time before java.util.Date,
	 * because each later type is a supertype of the earlier one and would catch it first.
	 */
	protected String getValueAsXmlDataType( boolean conciseXMLA, boolean explicitStringTypes, Object propertyValue ) {
		String attribs = null;
		
		if (propertyValue instanceof String) {
			// Strings are left untyped unless the caller asks for explicit string types.
			if (!explicitStringTypes) return null;
			if ( conciseXMLA ) attribs = "t=\"s\"";                             // string
			else attribs = "xsi:type=\"xsd:string\"";                   // string
		} 
		else if (propertyValue instanceof Integer) {
			if ( conciseXMLA ) attribs = "t=\"i\"";                             // int
			else attribs = "xsi:type=\"xsd:int\"";                      // int
		}
		else if (propertyValue instanceof Number) {
			if ( conciseXMLA ) attribs = "t=\"d\"";                             // double
			else attribs = "xsi:type=\"xsd:double\""; // double
		}
		else if (propertyValue instanceof Date) {
			if ( conciseXMLA ) attribs = "t=\"y\"";                             // ISO8601 date/time
			else attribs = "xsi:type=\"xsd:date\"";                       // ISO8601 date/time
		}
		else if (propertyValue instanceof Time) {
			if ( conciseXMLA ) attribs = "t=\"t\"";                             // ISO8601 date/time
			else attribs = "xsi:type=\"xsd:time\"";     // ISO8601 date/time
		}
		else if (propertyValue instanceof java.util.Date) {
			if ( conciseXMLA ) attribs = "t=\"u\"";                             // ISO8601 date/time
			else attribs = "xsi:type=\"xsd:dateTime\"";                // ISO8601 date/time
		} 				
		else if (propertyValue instanceof Boolean) {
			if ( conciseXMLA ) attribs = "t=\"b\"";                             // boolean
			else attribs = "xsi:type=\"xsd:boolean\"";                  // boolean
		}
		else if (propertyValue instanceof byte[]) {
			if ( conciseXMLA ) attribs = "t=\"h\"";                             // hexBinary
			else attribs = "xsi:type=\"xsd:hexBinary\"";                // hexBinary
		}
		else if (propertyValue instanceof IValue ) {
			// Values from the query engine are typed by their data type rather than their Java
			// class.
			attribs = getValueAsXmlDataType( conciseXMLA, explicitStringTypes, (IValue)propertyValue );
		}
		else {
			assert( false );
			attribs = null;
		}
		return attribs;
	}
	
	/**
	 * Same attribute rules as the Object overload, chosen by data type. Double, integer and
	 * boolean are tested before StringValue, so a value is never typed as a string when its data
	 * type is one of those.
	 */
	protected String getValueAsXmlDataType( boolean conciseXMLA, boolean explicitStringTypes, IValue propertyValue ) {
		String attribs = null;

		if ( propertyValue.getDataType() == DoubleType.DOUBLETYPE ) {
			if ( conciseXMLA ) attribs = "t=\"d\"";                             // double
			else attribs = "xsi:type=\"xsd:double\""; // double
		}
		else if ( propertyValue.getDataType() == IntegerType.INTEGERTYPE ) {
			if ( conciseXMLA ) attribs = "t=\"i\"";                             // int
			else attribs = "xsi:type=\"xsd:int\"";                      // int
		}
		else if ( propertyValue.getDataType() == BooleanType.BOOLEANTYPE ) {
			if ( conciseXMLA ) attribs = "t=\"b\"";                             // boolean
			else attribs = "xsi:type=\"xsd:boolean\"";                  // boolean
		}
		else if ( propertyValue instanceof StringValue ) {
			if (!explicitStringTypes) return null;
			if ( conciseXMLA ) attribs = "t=\"s\"";                             // string
			else attribs = "xsi:type=\"xsd:string\"";                   // string
		}
		else {
			assert( false );
			attribs = null;
		}
		return attribs;
	}
	
	public abstract void writeResponseBody( OutputStream os ) throws IOException;

	/**
	 * All calls share this instance's single builder, so each result must be used before the next
	 * call on the same response object.
	 */
	protected String concatenate( String ... strings ) {
		return XMLAUtility.concatenate( stringBuilder, strings );
	}
	
}
