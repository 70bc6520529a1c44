/*
 * Builds the XMLA Discover reply for the MDSCHEMA_CUBES rowset. writeResponseBody reads the
 * CATALOG_NAME, SCHEMA_NAME and CUBE_NAME restrictions from the request and gets a provider facade
 * for the catalog. When data is included, it asks that facade for the matching cubes. It then
 * writes, in this order, the SOAP envelope start, the discover header with an optional rowset
 * schema (writeCubesHeader), one row per cube (writeCubes), the footer and the envelope end.
 * Failures before any output go out as a separate error response, and the finally block resets the
 * session's cube context, releases the facade and closes connections that are not kept alive.
 */
package com.ibm.cubeservices.mdx.xmla.request.discover;

import com.zalnenex.mdx.CubeException;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.sapi.ICSCube;
import com.ibm.cubeservices.mdx.servlets.ErrorHttpResponse;
import com.ibm.cubeservices.mdx.servlets.XMLHttpResponse;
import com.ibm.cubeservices.mdx.xmla.ProviderFacade;
import com.ibm.cubeservices.mdx.xmla.ProviderFacadeManager;
import com.ibm.cubeservices.mdx.xmla.XMLAResponseWriter;
import com.ibm.cubeservices.mdx.xmla.request.XMLARequestJetty;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <code>DiscoverMDSchemaCubesResponse</code> is a helper class assistting the XMLA servlet
 * when responding to an Discover MD Schema Cubes SOAP request.
 */
public class DiscoverMDSchemaCubesResponse extends XMLHttpResponse
{
    /**
     * Output the discover header and, if requested, the rowset schema
     * to the XMLResponseWriter.
     *
     * @param xmlda The XMLAResponseWriter object used to send the response
     * @param includeSchema Whether the rowset schema is written
     * @throws IOException thrown on I/O error
     */
    protected void writeCubesHeader( XMLAResponseWriter xmlda, boolean includeSchema )
        throws IOException, CubeException.XMLAException
	{
		// The discover header is written before the early return, so it is present whether or not
		// the schema is requested.
		writeDiscoverHeader( xmlda );

        // Without a schema request, only the header is written and rows follow without an inline
        // XSD.
        if( includeSchema == false )
            return;
		
		// Each element opened from here on is closed by a matching writeEndElement with the same
		// name, in reverse order of opening.
		xmlda.writeStartElement( "xsd:schema", concatenate(
			"<xsd:schema xmlns=\"urn:schemas-microsoft-com:xml-analysis:rowset\" ",
			"targetNamespace=\"urn:schemas-microsoft-com:xml-analysis:rowset\" ",
			"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ",
			"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ",
			"xmlns:sql=\"urn:schemas-microsoft-com:xml-sql\" ",
			"elementFormDefault=\"qualified\">" ) );
		
		// Declares root as an optional, unbounded sequence of row elements, so a response with
		// zero rows still matches the schema.
		xmlda.writeStartElement( "xsd:element", "<xsd:element name=\"root\">" );
		xmlda.writeStartElement( "xsd:complexType", "<xsd:complexType>" );
		xmlda.writeStartElement( "xsd:sequence", "<xsd:sequence minOccurs=\"0\" maxOccurs=\"unbounded\">" );
		xmlda.writeEmptyElement( "<xsd:element name=\"row\" type=\"row\"/>" );
		xmlda.writeEndElement( "xsd:sequence", "</xsd:sequence>" );
		xmlda.writeEndElement( "xsd:complexType", "</xsd:complexType>" );
		xmlda.writeEndElement( "xsd:element", "</xsd:element>" );
		
		// The row type lists every column as a choice with minOccurs 0, so columns that writeCubes
		// omits still validate: SCHEMA_NAME, CUBE_GUID and the UPDATED_BY fields always, and
		// CATALOG_NAME or DESCRIPTION when absent.
		xmlda.writeStartElement( "xsd:complexType", "<xsd:complexType name=\"row\">" );
		xmlda.writeStartElement( "xsd:choice", "<xsd:choice maxOccurs=\"unbounded\" minOccurs=\"0\">" );
		xmlda.writeEmptyElement( concatenate(
			"<xsd:element name=\"CATALOG_NAME\" type=\"xsd:string\" ",
			"sql:field=\"CATALOG_NAME\"/>" ) );
		xmlda.writeEmptyElement( concatenate(
			"<xsd:element name=\"SCHEMA_NAME\" type=\"xsd:string\" ",
			"sql:field=\"SCHEMA_NAME\"/>" ) );
		xmlda.writeEmptyElement( concatenate(
			"<xsd:element name=\"CUBE_NAME\" type=\"xsd:string\" ",
			"sql:field=\"CUBE_NAME\"/>" ) );
		xmlda.writeEmptyElement( concatenate(
			"<xsd:element name=\"CUBE_TYPE\" type=\"xsd:string\" ",
			"sql:field=\"CUBE_TYPE\"/>" ) );
		xmlda.writeEmptyElement( concatenate(
			"<xsd:element name=\"CUBE_GUID\" type=\"xsd:string\" ",
			"sql:field=\"CUBE_GUID\"/>" ) );
		// The dateTime columns match the strings that writeCubes produces through
		// xmlDateTimeFormat.
		xmlda.writeEmptyElement( concatenate(
            "<xsd:element name=\"CREATED_ON\" type=\"xsd:dateTime\" ",
			"sql:field=\"CREATED_ON\"/>" ) );
		xmlda.writeEmptyElement( concatenate(
            "<xsd:element name=\"LAST_SCHEMA_UPDATE\" type=\"xsd:dateTime\" ",
			"sql:field=\"LAST_SCHEMA_UPDATE\"/>" ) );
		xmlda.writeEmptyElement( concatenate(
			"<xsd:element name=\"SCHEMA_UPDATED_BY\" type=\"xsd:string\" ",
			"sql:field=\"SCHEMA_UPDATED_BY\"/>" ) );
		xmlda.writeEmptyElement( concatenate(
            "<xsd:element name=\"LAST_DATA_UPDATE\" type=\"xsd:dateTime\" ",
			"sql:field=\"LAST_DATA_UPDATE\"/>" ) );
		xmlda.writeEmptyElement( concatenate(
			"<xsd:element name=\"DATA_UPDATED_BY\" type=\"xsd:string\" ",
			"sql:field=\"DATA_UPDATED_BY\"/>" ) );
		xmlda.writeEmptyElement( concatenate(
			"<xsd:element name=\"DESCRIPTION\" type=\"xsd:string\" ",
			"sql:field=\"DESCRIPTION\"/>" ) );
		xmlda.writeEmptyElement( concatenate(
			"<xsd:element name=\"IS_DRILLTHROUGH_ENABLED\" type=\"xsd:boolean\" ",
			"sql:field=\"IS_DRILLTHROUGH_ENABLED\"/>" ) );
		xmlda.writeEmptyElement( concatenate(
			"<xsd:element name=\"IS_LINKABLE\" type=\"xsd:boolean\" ",
			"sql:field=\"IS_LINKABLE\"/>" ) );
		xmlda.writeEmptyElement( concatenate(
			"<xsd:element name=\"IS_WRITE_ENABLED\" type=\"xsd:boolean\" ",
			"sql:field=\"IS_WRITE_ENABLED\"/>" ) );
		xmlda.writeEmptyElement( concatenate(
			"<xsd:element name=\"IS_SQL_ENABLED\" type=\"xsd:boolean\" ",
			"sql:field=\"IS_SQL_ENABLED\"/>" ) );
		xmlda.writeEmptyElement( concatenate(
			"<xsd:element name=\"CUBE_CAPTION\" type=\"xsd:string\" ",
			"sql:field=\"CUBE_CAPTION\"/>" ) );
        // Closes choice, complexType and schema in the reverse of the order they were opened.
        xmlda.writeEndElement( "xsd:choice", "</xsd:choice>" );
        xmlda.writeEndElement( "xsd:complexType", "</xsd:complexType>" );
        xmlda.writeEndElement( "xsd:schema", "</xsd:schema>" );
	}
	
    /**
     * One shared zero-length array used when no data is requested, so writeCubes loops zero times
     * without a null check.
     */
    protected static final ICSCube[] EMPTY_CUBE_ARRAY = new ICSCube[0];

	/**
	 * Handles Discover for MDSCHEMA_CUBES.
	 */
	@Override
	public void writeResponseBody(OutputStream outStream)
        throws IOException
	{
        // Only the normal path writes through this writer; the error path writes straight to
        // outStream.
        XMLAResponseWriter xmlda = new XMLAResponseWriter(outStream, "UTF-8");
        ProviderFacadeManager providerManager = ProviderFacadeManager.instance();
        // Starts as null so the finally block can tell whether a facade was obtained and must be
        // released.
        ProviderFacade providerFacade = null;
        ICSCube[] cubeArray = null;
        String[] restrictionValues = null;

		try
		{
			try
			{
                // The array positions fix the indexes used below: 0 is the catalog and 2 is the
                // cube name.
                String[] restrictions = { "CATALOG_NAME", "SCHEMA_NAME", "CUBE_NAME" };
				restrictionValues = getRestrictionValues(requestDocument, restrictions);

				// The catalog is recorded on infoData only when the request restricts it.
				if( restrictionValues[0] != null )
                    infoData.setCatalogName( restrictionValues[0] );

                // A missing cube-name restriction is passed to getCubes as an empty string rather
                // than null.
                String cubeName = ( restrictionValues[2] != null )
                    ? restrictionValues[2]
                    : "";
                // The timestamp is set before and after acquiring the facade, bracketing that
                // call.
                infoData.setUnblockedTime( System.currentTimeMillis() );
                // The lookup uses the catalog restriction, which may be null when none was sent.
                providerFacade = providerManager.getProviderFacade( restrictionValues[0] );
                infoData.setUnblockedTime( System.currentTimeMillis() );

                // When includeData is false, the response carries only the header and optional
                // schema, with no rows.
                if( this.includeData == true )
                {
                    cubeArray = providerFacade.getCubes( cubeName, this.connection );
                }
                else
                {
                    cubeArray = EMPTY_CUBE_ARRAY;
                }
            }
            catch( Throwable er )
            {
                // send error response
				ErrorHttpResponse err = new ErrorHttpResponse( er );
				// The error response reuses this connection and its connection info so it is sent
				// on the same channel.
				err.setConnection( this.connection );
				err.setConnInfo( this.connInfo );
				err.writeResponseBody( outStream );
                // Returning skips the envelope entirely; the finally block still runs and releases
                // the facade if one was obtained.
                return;
            }

            // The order is required to produce well-formed output: envelope start, header, rows,
            // footer, envelope end.
            writeSOAPEnvelopeStart( xmlda, connInfo.shouldKeepAlive(), connection );
            writeCubesHeader( xmlda, includeSchema );
			writeCubes( xmlda, restrictionValues, cubeArray );
			writeDiscoverFooter( xmlda );
            writeSOAPEnvelopeEnd( xmlda );

            // Pushes out any output still buffered after the envelope end.
            xmlda.flush();
		}
		catch( IOException ioe )
		{
			// I/O failures are rethrown to the caller, while other failures are written into the
			// response by the next catch.
			throw ioe;
		}
		catch( Throwable t )
		{
			// Failures here can occur after rows have already been flushed, so the exception is
			// written after partial output.
			xmlda.writeException( t );
		}
		finally
		{
            // Clears the session's cube context at the end of every response, whether it succeeded
            // or failed.
            Session sess = this.connection.getSession();

            if( sess != null )
                sess.resetCubeContext();

            // release provider
            if( providerFacade != null )
                providerManager.releaseProviderFacade( providerFacade );

            // Closes the connection when keep-alive was not requested, and any exception from
            // closing is ignored so it cannot replace the outcome.
            if( !connInfo.shouldKeepAlive()
                && connection != null )
            {
                try
                {
                    XMLARequestJetty.closeConnection( connection );
                }
                catch( Exception e )
                {
                }
            }
		}
	}

	/**
	 * Output a row for each cube to the XMLResponseWriter.
	 *
	 * @param xmlda The XMLAResponseWriter object used to send the response
	 * @param restrictions The restriction values; the first one is the catalog name
	 * @param cubes The cubes to output
	 * @throws IOException thrown on I/O error
     */
    protected void writeCubes( XMLAResponseWriter xmlda, String[] restrictions, ICSCube[] cubes )
        throws IOException, CubeException.XMLAException
    {
        // cubes must not be null; an empty array produces no rows.
        final int length = cubes.length;

        for( int cubeIdx = 0; cubeIdx < length; ++cubeIdx )
        {
            ICSCube cube = cubes[ cubeIdx ];
            // The cube name fills both CUBE_NAME and CUBE_CAPTION.
            String cubeNameOutput = cube.getName();

			xmlda.writeStartElement( "row", "<row>" );
			
			// The catalog comes from restriction index 0 and is the same for every row; the cell
			// is omitted when no catalog was given.
			String catalogNameOutput = restrictions[0];
			if( catalogNameOutput != null )
                outputXMLCell( xmlda, "CATALOG_NAME", catalogNameOutput );

			outputXMLCell( xmlda, "CUBE_NAME", cubeNameOutput );
			
			// CUBE_TYPE is always the literal CUBE.
			xmlda.writeStartElement( "CUBE_TYPE", "<CUBE_TYPE>" );
			xmlda.writeCharacters( "CUBE" );
			xmlda.writeEndElement( "CUBE_TYPE", "</CUBE_TYPE>" );

			String createdOn, lastSchemaUpdate, lastDataUpdate;
			// The shared formatter is locked so concurrent responses do not use it at the same
			// time; all three dates are formatted under one lock.
			synchronized( xmlDateTimeFormat )
			{
				createdOn = xmlDateTimeFormat.format( cube.getCreateDate() );
				lastSchemaUpdate = xmlDateTimeFormat.format( cube.getLastSchemaUpdate() );
				lastDataUpdate = xmlDateTimeFormat.format( cube.getLastDataUpdate() );
			}

			xmlda.writeStartElement( "CREATED_ON", "<CREATED_ON>" );
			xmlda.writeCharacters( createdOn );
			xmlda.writeEndElement( "CREATED_ON", "</CREATED_ON>" );

			xmlda.writeStartElement( "LAST_SCHEMA_UPDATE", "<LAST_SCHEMA_UPDATE>" );
			xmlda.writeCharacters( lastSchemaUpdate );
			xmlda.writeEndElement( "LAST_SCHEMA_UPDATE", "</LAST_SCHEMA_UPDATE>" );

			xmlda.writeStartElement( "LAST_DATA_UPDATE", "<LAST_DATA_UPDATE>" );
			xmlda.writeCharacters( lastDataUpdate );
			xmlda.writeEndElement( "LAST_DATA_UPDATE", "</LAST_DATA_UPDATE>" );

			String desc = cube.getDescription();

			// DESCRIPTION is written only when it is neither null nor empty.
			if( desc != null && desc.length() > 0 )
                outputXMLCell( xmlda, "DESCRIPTION", desc );

			// These four flags are constants for every cube: drillthrough false, linkable true,
			// write false, SQL true.
			xmlda.writeStartElement( "IS_DRILLTHROUGH_ENABLED", "<IS_DRILLTHROUGH_ENABLED>" );
			xmlda.writeCharacters( "false" );
			xmlda.writeEndElement( "IS_DRILLTHROUGH_ENABLED", "</IS_DRILLTHROUGH_ENABLED>" );

			xmlda.writeStartElement( "IS_LINKABLE", "<IS_LINKABLE>" );
			xmlda.writeCharacters( "true" );
			xmlda.writeEndElement( "IS_LINKABLE", "</IS_LINKABLE>" );

			xmlda.writeStartElement( "IS_WRITE_ENABLED", "<IS_WRITE_ENABLED>" );
			xmlda.writeCharacters( "false" );
			xmlda.writeEndElement( "IS_WRITE_ENABLED", "</IS_WRITE_ENABLED>" );

			xmlda.writeStartElement( "IS_SQL_ENABLED", "<IS_SQL_ENABLED>" );
			xmlda.writeCharacters( "true" );
			xmlda.writeEndElement( "IS_SQL_ENABLED", "</IS_SQL_ENABLED>" );

			outputXMLCell( xmlda, "CUBE_CAPTION", cubeNameOutput );
			
			xmlda.writeEndElement( "row", "</row>" );
			// Flushing after each row streams the rows out one at a time instead of buffering the
			// whole rowset.
			xmlda.flush();
		}
	}

}
