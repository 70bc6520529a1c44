/*
 * Builds the XML for Analysis reply to an MDSCHEMA_PROPERTIES discover request and writes it to
 * the HTTP output stream. writeResponseBody reads the ten restriction values and turns them into
 * filter arguments. It then fetches matching properties from a provider facade chosen by catalog,
 * all before any envelope is written. After that it emits the SOAP envelope, the discover header
 * with an optional XSD schema, one row per property and the footer. The provider facade, the
 * session cube context and a non-keep-alive connection are released in the finally block on every
 * path, including the early error return.
 */
package com.ibm.cubeservices.mdx.xmla.request.discover;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.sql.ColumnInfo;
import com.ibm.cubeservices.mdx.common.MDXException;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.sapi.IServerPropertyName;
import com.ibm.cubeservices.mdx.servlets.ErrorHttpResponse;
import com.ibm.cubeservices.mdx.servlets.XMLHttpResponse;
import com.ibm.cubeservices.mdx.xmla.ProviderFacade;
import com.ibm.cubeservices.mdx.xmla.ProviderFacadeManager;
import com.ibm.cubeservices.mdx.xmla.XMLAResponseWriter;
import com.ibm.cubeservices.mdx.xmla.request.XMLARequestJetty;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Types;

public class DiscoverMDSchemaPropertiesResponse extends XMLHttpResponse {

	/**
	 * Property lookup and restriction parsing sit in an inner try, so their failures become a
	 * separate error response before any envelope bytes go out. Failures during writing fall to
	 * the outer handlers instead.
	 */
	@Override
	public void writeResponseBody(OutputStream outStream) throws IOException {
		// These are declared outside both try blocks so the rows step can read the restrictions
		// and the finally block can release the facade.
		IServerPropertyName[] csProperties = null;
		XMLAResponseWriter writer = new XMLAResponseWriter(outStream, "UTF-8");
		String[] restrictions = null;
		ProviderFacade pf = null;
		
		try {
			try {
				final String[] columnNames = new String[] { "CATALOG_NAME", "SCHEMA_NAME", "CUBE_NAME", 
						 "DIMENSION_UNIQUE_NAME","HIERARCHY_UNIQUE_NAME", "LEVEL_UNIQUE_NAME",
						 "MEMBER_UNIQUE_NAME", "PROPERTY_NAME", "PROPERTY_TYPE", "PROPERTY_CONTENT_TYPE" };

				// The code reads the result by position in columnNames: index 0 is the catalog, 2
				// to 7 are the name filters, and 8 and 9 are the numeric type filters.
				restrictions = getRestrictionValues(requestDocument, columnNames);
				// if a catalog was specified, add it to the infoData.
				if (restrictions[0] != null)                        
					infoData.setCatalogName(restrictions[0]);         
				
				// Absent string restrictions are passed to getProperties as empty strings rather
				// than null.
				String cubeName = restrictions[2] == null ? "" : restrictions[2];
				String dimensionUName = restrictions[3] == null ? "" : restrictions[3];
				String hierUName = restrictions[4] == null ? "" : restrictions[4];
				String levelUName = restrictions[5] == null ? "" : restrictions[5];
				String memberUName = restrictions[6] == null ? "" : restrictions[6];
				String propertyName = restrictions[7] == null ? "" : restrictions[7];
				// -1 is passed when no numeric restriction is given.
				int propertyType = -1;
				// A non-numeric value such as "abc" makes Integer.valueOf throw
				// NumberFormatException, which the Throwable handler below turns into an error
				// response.
				if ( restrictions[8]!=null ) 
					propertyType = Integer.valueOf(restrictions[8]);
				int propertyContentType = -1;
				if ( restrictions[9]!=null ) 
					propertyContentType = Integer.valueOf(restrictions[9]);
				// The facade is chosen by the catalog restriction, which may be null here, and
				// must be released in finally once obtained.
				pf = ProviderFacadeManager.instance().getProviderFacade( restrictions[0] );
				
				//request the data before sending back the HTTP headers
				infoData.setUnblockedTime(System.currentTimeMillis());
                // When data is not requested, an empty array still lets the header, optional
                // schema and footer be written, with zero rows.
                if ( includeData ){
					csProperties =  pf.getProperties( cubeName, dimensionUName, hierUName, levelUName, memberUName,
							propertyName, propertyType, propertyContentType, connection, true );
                }else{
					csProperties =  new IServerPropertyName[0];
				}
			}catch(MDXException.AuthenticationFailure af) {
				throw af;
			}catch(Throwable th) {
				ErrorHttpResponse er = new ErrorHttpResponse(th);
				er.setConnection(connection);
				er.setConnInfo(connInfo);
				er.writeResponseBody(outStream);
				return;
			}

			// if we got this far, processing is successful
			writeSOAPEnvelopeStart(writer, connInfo.shouldKeepAlive(), connection);
			//write Discover MDSchema Properties Header
			writePropertiesHeader(writer, includeSchema);
			//Write Discover MDSchema Properties Rows
			processMDSchemaPropertyRows( writer, csProperties, restrictions );
			//Write Discover Footer
			writeDiscoverFooter(writer);
            writeSOAPEnvelopeEnd(writer);
			// The flush follows the envelope end so the whole reply is pushed out, since rows were
			// also flushed one at a time.
			writer.flush();
        }catch(IOException io) {
          //I/O errors are passed on to the caller.
        	throw io;
        }catch(Throwable th) {
            //Any other error is written to the response stream.
            writer.writeException(th);
        }
        finally {
			// Resetting the cube context and releasing the facade run even after the early error
			// return, so one request's state does not carry into the next request on the same
			// session.
			Session sess = connection.getSession();
			if ( sess!= null )
				sess.resetCubeContext();
			if (pf != null)
				ProviderFacadeManager.instance().releaseProviderFacade(pf);
			// Close the connection unless it should be kept alive
			if (!connInfo.shouldKeepAlive() && connection != null) {
				// Failures while closing are swallowed so they do not replace the response already
				// written or an exception already propagating.
				try{ 
					XMLARequestJetty.closeConnection(connection);
				}catch(Exception e){
					//intentionally left blank
				}
			}
        }
        

	}
	
	/**
	 * Writes one row per property, with the catalog name taken from the restrictions
	 */
	private void processMDSchemaPropertyRows( XMLAResponseWriter writer, IServerPropertyName[] csProperties,
								   String[] restrictions )
	throws Exception {
		// A null array writes no rows, the same result as an empty one.
		if(csProperties == null)
			return;
		for (int i=0; i< csProperties.length; i++){
			IServerPropertyName csProp = csProperties[i];
			writer.writeStartElement( "row", "<row>" );
			
			String value;
			String csFieldName;
			
			csFieldName = "CATALOG_NAME";
			// The catalog comes from the request restriction, not from the property, and the cell
			// is left out entirely when no catalog was restricted.
			String catalogName = restrictions[0];
			if(catalogName != null)
				outputXMLCell( writer, csFieldName, catalogName );	
			
			csFieldName = "CUBE_NAME";
			// Cube and dimension are reached through the property's level, so a property must have
			// a level with a dimension and cube attached.
			String cubeName = csProp.getCSLevel().getCSDimension().getCSCube().getName();
			outputXMLCell( writer, csFieldName, cubeName );
			
			csFieldName = "DIMENSION_UNIQUE_NAME";
			String csDimUName = csProp.getCSLevel().getCSDimension().getUniqueName();
			outputXMLCell( writer, csFieldName, csDimUName );
			
			csFieldName = "HIERARCHY_UNIQUE_NAME";
			// The hierarchy is also taken from the level, not from the dimension.
			String csHierUName = csProp.getCSLevel().getCSHierarchy().getUniqueName();
			outputXMLCell( writer, csFieldName, csHierUName );
			
			csFieldName = "LEVEL_UNIQUE_NAME";
			String csLevelUName = csProp.getCSLevel().getUniqueName();
			outputXMLCell( writer, csFieldName, csLevelUName );
			
			csFieldName = "PROPERTY_TYPE";
			// PROPERTY_TYPE is written as "1" for every row, whatever propertyType restriction was
			// parsed earlier.
			String propertyTypeValue = "1";  
			writer.writeStartElement(csFieldName, "<"+csFieldName+">");
			writer.writeCharacters( propertyTypeValue );
			writer.writeEndElement(csFieldName, "</"+csFieldName+">");
			
			csFieldName = "PROPERTY_NAME";
			// The property name fills both PROPERTY_NAME and PROPERTY_CAPTION.
			String csPropUName = csProp.getName();
			
			outputXMLCell( writer, csFieldName, csPropUName );

			csFieldName = "PROPERTY_CAPTION";
			String csCap = csProp.getName();
			outputXMLCell( writer, csFieldName, csCap );
			//start OLEDB DATATYPE
			
   		    csFieldName = "DATA_TYPE";
   		    // The column info drives DATA_TYPE and, for numeric types, precision and scale.
   		    ColumnInfo ci = csProp.getCSColumnInfo();
   		    int csType = ci.getColumnType();
			// For example, a column of Types.VARCHAR (12) maps to 129, so the string branch below
			// also writes both length cells as "0".
			int colType_ = getDataTypeAsOleDBDataTypes(csType);
			writer.writeStartElement( csFieldName, "<"+csFieldName+">");
			writer.writeCharacters( String.valueOf(colType_) );
			writer.writeEndElement(csFieldName, "</"+csFieldName+">");
			
			if ( (colType_ == 128) || (colType_ == 129) ) { 
			/* ---For DBTYPE_BYTES and DBTYPE_STR the CHARACTER_MAXIMUM_LENGTH
			 *  and CHARACTER_OCTET_LENGTH columns are written as zero
			 *  (unrestricted).---
			 */
				csFieldName = "CHARACTER_MAXIMUM_LENGTH";
				writer.writeStartElement(csFieldName, "<"+csFieldName+">");
				writer.writeCharacters( "0" );
				writer.writeEndElement(csFieldName, "</"+csFieldName+">");
				csFieldName = "CHARACTER_OCTET_LENGTH";
				writer.writeStartElement(csFieldName, "<"+csFieldName+">");
				writer.writeCharacters( "0" );
				writer.writeEndElement(csFieldName, "</"+csFieldName+">");
			}
			
			// For example, Types.DECIMAL (3) maps to 14, so this row also carries the column's
			// precision and scale.
			if ( (colType_ == 131) || (colType_ == 14) ) {
			/* ---The NUMERIC_PRECISION column returns the
			 * precision of the property if DATA_TYPE contains either the
			 * DBTYPE_NUMERIC or DBTYPE_DECIMAL value.---
			 */
				csFieldName = "NUMERIC_PRECISION";
				writer.writeStartElement(csFieldName, "<"+csFieldName+">");
				writer.writeCharacters( String.valueOf(ci.getPrecision()) );
				writer.writeEndElement(csFieldName, "</"+csFieldName+">");
				/* ---The NUMERIC_SCALE column returns the scale of
				 * the property if the DATA_TYPE column contains either the
				 * DBTYPE_NUMERIC or DBTYPE_DECIMAL value.---
				 */
				csFieldName = "NUMERIC_SCALE";
				writer.writeStartElement(csFieldName, "<"+csFieldName+">");
				writer.writeCharacters( String.valueOf(ci.getScale()) );
				writer.writeEndElement(csFieldName, "</"+csFieldName+">");
			}
			//end OLEDB data_type
			
			csFieldName = "PROPERTY_CONTENT_TYPE";
			// PROPERTY_CONTENT_TYPE is written as "0" for every row.
			value = "0";

			writer.writeStartElement(csFieldName, "<"+csFieldName+">");
			writer.writeCharacters( value );
			writer.writeEndElement(csFieldName, "</"+csFieldName+">");

			writer.writeEndElement( "row", "</row>" );
			// Flushing after each row streams rows to the client as they are built, instead of
			// holding the whole rowset in the writer.
			writer.flush();
		}
	}
	
	/**
	 * Maps a java.sql.Types code to the OLE DB type number written in DATA_TYPE. Codes with no
	 * case, such as Types.BINARY (-2), fall to DBTYPE_BYTES (128), so those rows also get the
	 * zero-length character cells.
	 */
	private static int getDataTypeAsOleDBDataTypes (int csType) {
		final int DBTYPE_NULL = 1;
		final int DBTYPE_I2 = 2;
		final int DBTYPE_I4 = 3;
		final int DBTYPE_R4 = 4;
		final int DBTYPE_R8 = 5;
		final int DBTYPE_BOOL = 11;
		final int DBTYPE_I8= 20;
		final int DBTYPE_BYTES = 128;
		final int DBTYPE_STR = 129;
		final int DBTYPE_NUMERIC = 131;
		final int DBTYPE_DBDATE = 133;
		final int DBTYPE_DBTIME = 134;
		final int DBTYPE_DBTIMESTAMP = 135;
		final int DBTYPE_DECIMAL = 14;
		
		// TINYINT widens to DBTYPE_I2 and FLOAT shares DBTYPE_R8 with DOUBLE, so the distinction
		// between each of these pairs is lost in DATA_TYPE.
		switch(csType) {
		case Types.BIT:									//-7
			           return (DBTYPE_BOOL);                 
		case Types.TINYINT:    						    //-6
		case Types.SMALLINT:   					 		//5
			return(DBTYPE_I2);     
		case Types.BIGINT: 	   						    //-5
			          return (DBTYPE_I8);
		case Types.NUMERIC:    						    //2
				      return (DBTYPE_NUMERIC);
		case Types.DECIMAL:       						//3
				  return (DBTYPE_DECIMAL);
		case Types.INTEGER:    						    //4
			          return (DBTYPE_I4); 
		case Types.FLOAT:      						    //6
		case Types.DOUBLE:						        //8
			           return (DBTYPE_R8);       
		case Types.REAL:								//7
			          return (DBTYPE_R4);
		case Types.DATE:       				     		//91
			          return (DBTYPE_DBDATE);
		case Types.TIME:       						    //92
			          return (DBTYPE_DBTIME);        
		case Types.TIMESTAMP:  						    //93
			          return (DBTYPE_DBTIMESTAMP); 
		case Types.OTHER:      						    //1111
			          return (DBTYPE_NULL);  
		case Types.CLOB:       						    //2005
			          return (DBTYPE_STR);  
		case Types.BLOB:       							//2004
			          return (DBTYPE_BYTES); 
		case Types.CHAR:  					     		//1
		case Types.VARCHAR:  								//12
		case Types.LONGVARCHAR:								//-1
			          return (DBTYPE_STR); 
		default:
		      return (DBTYPE_BYTES);
		 }
		
	}
	
	/**
	 * The discover header is always written, and the inline XSD only when the request asked for a
	 * schema.
	 */
	private void writePropertiesHeader( XMLAResponseWriter writer, boolean includeSchema ) throws IOException, CubeException.XMLAException{
		//write schema here
		writeDiscoverHeader( writer );
		if( ! includeSchema ) return;
		writer.writeStartElement("xsd:schema", 
				concatenate("<xsd:schema xmlns=\"urn:schemas-microsoft-com:xml-analysis:rowset\" ", 
						"targetNamespace=\"urn:schemas-microsoft-com:xml-analysis:rowset\" ", 
						"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ", 
						"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ",
						"xmlns:sql=\"urn:schemas-microsoft-com:xml-sql\" ", 
						"elementFormDefault=\"qualified\">"));
			
		// Declares a root element that holds zero or more row elements.
		writer.writeStartElement("xsd:element", "<xsd:element name=\"root\">");
			writer.writeStartElement("xsd:complexType", "<xsd:complexType>");
				writer.writeStartElement("xsd:sequence","<xsd:sequence minOccurs=\"0\" maxOccurs=\"unbounded\">");
					writer.writeEmptyElement("<xsd:element name=\"row\" type=\"row\" /> ");
				writer.writeEndElement("xsd:sequence","</xsd:sequence>");
			writer.writeEndElement("xsd:complexType","</xsd:complexType>");
		writer.writeEndElement("xsd:element","</xsd:element>");
		
		// An unbounded xsd:choice lets row children appear in any order or not at all, so rows may
		// omit CATALOG_NAME, the length cells and the precision cells. Declared columns such as
		// SCHEMA_NAME and DESCRIPTION are never written by the row loop.
		writer.writeStartElement("xsd:complexType", "<xsd:complexType name=\"row\">");
		writer.writeStartElement("xsd:choice", "<xsd:choice maxOccurs=\"unbounded\" minOccurs=\"0\">");
		
				writer.writeEmptyElement(concatenate("<xsd:element name=\"CATALOG_NAME\" type=\"xsd:string\" ", 
						"sql:field=\"CATALOG_NAME\" /> "));
				writer.writeEmptyElement(concatenate("<xsd:element name=\"SCHEMA_NAME\" type=\"xsd:string\" ", 
						"sql:field=\"SCHEMA_NAME\" /> "));
				writer.writeEmptyElement(concatenate("<xsd:element name=\"CUBE_NAME\" type=\"xsd:string\" ", 
						"sql:field=\"CUBE_NAME\" /> "));
				writer.writeEmptyElement(concatenate("<xsd:element name=\"DIMENSION_UNIQUE_NAME\" type=\"xsd:string\" ", 
						"sql:field=\"DIMENSION_UNIQUE_NAME\" /> "));
				writer.writeEmptyElement(concatenate("<xsd:element name=\"HIERARCHY_UNIQUE_NAME\" type=\"xsd:string\" ", 
						"sql:field=\"HIERARCHY_UNIQUE_NAME\" /> "));
				writer.writeEmptyElement(concatenate("<xsd:element name=\"LEVEL_UNIQUE_NAME\" type=\"xsd:string\" ", 
						"sql:field=\"LEVEL_UNIQUE_NAME\" /> "));
				writer.writeEmptyElement(concatenate("<xsd:element name=\"MEMBER_UNIQUE_NAME\" type=\"xsd:string\" ", 
						"sql:field=\"MEMBER_UNIQUE_NAME\" />"));
				writer.writeEmptyElement(concatenate("<xsd:element name=\"PROPERTY_TYPE\" type=\"xsd:short\" ", 
						"sql:field=\"PROPERTY_TYPE\" /> "));
				writer.writeEmptyElement(concatenate("<xsd:element name=\"PROPERTY_NAME\" type=\"xsd:string\" ", 
						"sql:field=\"PROPERTY_NAME\" /> "));
				writer.writeEmptyElement(concatenate("<xsd:element name=\"PROPERTY_CAPTION\" type=\"xsd:string\" ", 
						"sql:field=\"PROPERTY_CAPTION\" /> "));
				writer.writeEmptyElement(concatenate("<xsd:element name=\"DATA_TYPE\" type=\"xsd:unsignedShort\" ", 
						"sql:field=\"DATA_TYPE\" /> "));
				writer.writeEmptyElement(concatenate("<xsd:element name=\"CHARACTER_MAXIMUM_LENGTH\" ", 
						"type=\"xsd:unsignedInt\" sql:field=\"CHARACTER_MAXIMUM_LENGTH\" /> "));
				writer.writeEmptyElement(concatenate("<xsd:element name=\"CHARACTER_OCTET_LENGTH\" type=\"xsd:unsignedInt\" ", 
						 "sql:field=\"CHARACTER_OCTET_LENGTH\" /> "));
				writer.writeEmptyElement(concatenate("<xsd:element name=\"NUMERIC_PRECISION\" type=\"xsd:unsignedShort\" ", 
						"sql:field=\"NUMERIC_PRECISION\" /> "));
				writer.writeEmptyElement(concatenate("<xsd:element name=\"NUMERIC_SCALE\" type=\"xsd:short\" ",
						"sql:field=\"NUMERIC_SCALE\" /> "));
				writer.writeEmptyElement(concatenate("<xsd:element name=\"DESCRIPTION\" type=\"xsd:string\" ",
						"sql:field=\"DESCRIPTION\" /> "));
				writer.writeEmptyElement(concatenate("<xsd:element name=\"PROPERTY_CONTENT_TYPE\" type=\"xsd:short\" ", 				    
						"sql:field=\"PROPERTY_CONTENT_TYPE\" /> "));
				writer.writeEmptyElement(concatenate("<xsd:element name=\"PROPERTY_NAME_SQL_COLUMN_NAME\" ", 
						"type=\"xsd:string\" sql:field=\"PROPERTY_NAME_SQL_COLUMN_NAME\" /> "));
				
		writer.writeEndElement("xsd:choice", "</xsd:choice>");
		writer.writeEndElement("xsd:complexType", "</xsd:complexType>");
		writer.writeEndElement("xsd:schema", "</xsd:schema>");
	}
}
