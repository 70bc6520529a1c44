package com.ibm.cubeservices.mdx.xmla.request.discover;

import com.zalnenex.mdx.CubeException;
import com.ibm.cubeservices.mdx.common.CubeServerConstants;
import com.ibm.cubeservices.mdx.common.MDXException;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.sapi.IServerLevel;
import com.ibm.cubeservices.mdx.servlets.ErrorHttpResponse;
import com.ibm.cubeservices.mdx.servlets.XMLHttpResponse;
import com.ibm.cubeservices.mdx.xmla.ProviderFacade;
import com.ibm.cubeservices.mdx.xmla.ProviderFacadeManager;
import com.ibm.cubeservices.mdx.xmla.XMLAResponseWriter;
import com.ibm.cubeservices.mdx.xmla.request.XMLARequestJetty;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Write a response body for a MDSCHEMA_LEVELS Discover XMLA call.
 */
public class DiscoverMDSchemaLevelsResponse extends XMLHttpResponse {

	/**
	 * Writes the response for the MDSCHEMA_LEVELS rowset.
	 * <ul>
	 * <li>Creates an <code>XMLAResponseWriter</code> on the response
	 * stream using the UTF-8 encoding.</li>
	 * <li>Retrieves the MDSCHEMA_LEVELS restrictions from the discover
	 * request.</li>
	 * <li>Records the catalog name, if given, in the request info data.</li>
	 * <li>Gets a provider facade for the catalog and asks it for the levels
	 * matching the restrictions (only if data is to be included).</li>
	 * <li>If an exception occurs, an <code>ErrorHttpResponse</code> writes the
	 * error response instead; authentication failures are re-thrown.</li>
	 * <li>Otherwise writes out the SOAP envelope with the schema information
	 * for the rowset (if requested) and each of the level rows.</li>
	 * <li>Finally resets the cube context of the connection's session, returns
	 * the provider facade to the ProviderFacadeManager and closes the
	 * connection if it is not to be kept alive.</li>
	 * </ul>
	 * 
	 * @param outStream
	 *            The stream for which the response body is being written.
	 * 
	 * @exception IOException
	 *                Problem writing response
	 */
	@Override
	public void writeResponseBody(OutputStream outStream) throws IOException {
		XMLAResponseWriter writer = new XMLAResponseWriter(outStream, "UTF-8");

		Session sess = null;
		ProviderFacade pf = null;
		String[] restrictions = null;
		IServerLevel[] levels = null;

		try {
			try {
				try {
					// MDSCHEMA_LEVELS restriction columns.
					String[] columnNames = {
							"CATALOG_NAME",
							"SCHEMA_NAME",
							"CUBE_NAME",
							"DIMENSION_UNIQUE_NAME",
							"HIERARCHY_UNIQUE_NAME",
							"LEVEL_NAME",
							"LEVEL_UNIQUE_NAME",
							"LEVEL_CAPTION",
							"LEVEL_NUMBER",
							"LEVEL_CARDINALITY",
							"LEVEL_TYPE" };

					// Collect the restrictions.
					restrictions = getRestrictionValues(requestDocument,
							columnNames);

					// Restriction values are indexed by their position in columnNames, so that
					// array's order must not change; index 1 (SCHEMA_NAME) is collected but never
					// used.
					String catalogName = restrictions[0];
					if (catalogName != null)
						infoData.setCatalogName(catalogName);

					String cDimUniqueName = restrictions[3];
					if (cDimUniqueName == null)
						cDimUniqueName = "";
					String cHierarchyUniqueName = restrictions[4];
					if (cHierarchyUniqueName == null)
						cHierarchyUniqueName = "";
					String cLevelName = restrictions[5];
					if (cLevelName == null)
						cLevelName = "";
					String cLevelUniqueName = restrictions[6];
					if (cLevelUniqueName == null)
						cLevelUniqueName = "";
					String cLevelCaption = restrictions[7];
					if (cLevelCaption == null)
						cLevelCaption = "";
					// A restriction that is absent becomes -1 for the numeric columns and "" for
					// the string columns, which getLevels receives as "no restriction". A numeric
					// restriction that is not a valid integer throws NumberFormatException, which
					// produces an error response.
					Integer cLevelNumber = new Integer(-1);
					if (restrictions[8] != null)
						cLevelNumber = Integer.valueOf(restrictions[8]);
					Integer cLevelCardinality = new Integer(-1);
					if (restrictions[9] != null)
						cLevelCardinality = Integer.valueOf(restrictions[9]);
					Integer cLevelType = new Integer(-1);
					if (restrictions[10] != null)
						cLevelType = Integer.valueOf(restrictions[10]);

					pf = ProviderFacadeManager.instance().getProviderFacade(
							catalogName);

					String cubeName = restrictions[2];
					if (cubeName == null)
						cubeName = "";

					// The unblocked time is recorded before the level lookup starts, so the time
					// spent in getLevels comes after it.
					infoData.setUnblockedTime(System.currentTimeMillis());
					if (includeData) {
						levels = pf.getLevels(cubeName, cDimUniqueName,
								cHierarchyUniqueName, cLevelName,
								cLevelUniqueName, cLevelCaption, cLevelNumber,
								cLevelCardinality, cLevelType, connection);
					} else {
						// When data is excluded an empty array is used, so the header and footer
						// are still written with no rows.
						levels = new IServerLevel[0];
					}
				} catch (MDXException.AuthenticationFailure e) {
					// Authentication failures must reach the caller rather than being turned into
					// an error body, so they bypass the generic Throwable handler below.
					throw e; // re-throw authentication failures
				} catch (Throwable e) {
					// Any other failure while collecting restrictions or levels replaces the whole
					// response with an error body; returning here still runs the outer finally, so
					// the session and facade are released.
					ErrorHttpResponse er = new ErrorHttpResponse(e);
					er.setConnection(this.connection);
					er.setConnInfo(this.connInfo);
					er.writeResponseBody(outStream);
					return;
				}

				// The envelope, header, rows, footer and envelope end must be written in this
				// order to produce well-formed XML.
				writeSOAPEnvelopeStart(writer, connInfo.shouldKeepAlive(),
						connection);
				writeLevelsHeader(writer, includeSchema);
				writeLevels(writer, restrictions, levels);
				writeDiscoverFooter(writer);
				writeSOAPEnvelopeEnd(writer);
				writer.flush();
			} catch (IOException e) {
				// IOExceptions are passed on unchanged so the caller sees a broken stream;
				// anything else that fails after the envelope has started is written into the
				// response by the writer instead.
				throw e;

			} catch (Throwable e) {
				writer.writeException(e);
			}
		} finally {
			// This cleanup runs on every path, including the early return after an error response,
			// so the session's cube context is reset and the provider facade is always handed
			// back.
			sess = this.connection.getSession();
			if (sess != null)
				sess.resetCubeContext();
			// The facade is null when the failure happened before or inside getProviderFacade, and
			// only a facade that was obtained is released.
			if (pf != null)
				ProviderFacadeManager.instance().releaseProviderFacade(pf);
			// The connection is closed only when keep-alive was not requested; a failure while
			// closing is ignored so it cannot hide the outcome of the response.
			if (!connInfo.shouldKeepAlive() && this.connection != null) {
				try {
					XMLARequestJetty.closeConnection(this.connection);
				} catch (Exception e) {}
			}
		}
	}

	/**
	 * Writes the contents of the rowset for a level.<br/>
	 * For each level in the array:
	 * <ul>
	 * <li>Starts a row element and writes information about the level,
	 * collected from the IServerLevel passed in.</li>
	 * <li>Finishes the row element.</li>
	 * </ul>
	 * 
	 * @param writer
	 *            The writer to use for response output.
	 * @param restrictions
	 *            The list of restriction values that limit the level request.
	 * @param levels
	 *            The array of levels that match the restrictions specified in
	 *            the request.
	 * @throws Exception
	 *             If a problem occurs while writing the level rowset.
	 */
	protected void writeLevels(XMLAResponseWriter writer, String[] restrictions,
			IServerLevel[] levels) throws Exception {
		for (int i = 0; i < levels.length; i++) {
			IServerLevel level = levels[i];

			writer.writeStartElement("row", "<row>");
			// CATALOG_NAME is echoed from the request restriction and is omitted when the request
			// gave none; it is not read from the level.
			String value = restrictions[0];
			if (value != null)
				outputXMLCell(writer, "CATALOG_NAME", value);
			value = level.getCSDimension().getCSCube().getName();
			outputXMLCell(writer, "CUBE_NAME", value);
			value = level.getCSDimension().getUniqueName();
			outputXMLCell(writer, "DIMENSION_UNIQUE_NAME", value);
			value = level.getCSHierarchy().getUniqueName();
			outputXMLCell(writer, "HIERARCHY_UNIQUE_NAME", value);
			value = level.getName();
			outputXMLCell(writer, "LEVEL_NAME", value);
			value = level.getUniqueName();
			outputXMLCell(writer, "LEVEL_UNIQUE_NAME", value);
			// LEVEL_CAPTION repeats the level name, so a caption restriction and the caption
			// column both refer to that name.
			value = level.getName();
			outputXMLCell(writer, "LEVEL_CAPTION", value);
			value = String.valueOf(level.getCSLevelNumber());
			outputXMLCell(writer, "LEVEL_NUMBER", value);
			outputXMLCell(writer, "LEVEL_CARDINALITY",
					String.valueOf(level.getCSCardinality()));
			boolean isAllLevel = level.isAllLevel();
			int type = convertLevelType(level.getType(), isAllLevel);
			outputXMLCell(writer, "LEVEL_TYPE", String.valueOf(type));
			// LEVEL_UNIQUE_SETTINGS is 3 for the "ALL" level and 1 for every other level.
			String uniqueSettings = "1";
			if (isAllLevel)
				uniqueSettings = "3";

			// The SQL column names are built from the dimension name and level name joined by ":",
			// each followed by a suffix. For example, dimension "Time" and level "Year" give
			// "Time:Year!NAME", "Time:Year!KEY" and "Time:Year!UNIQUE_NAME".
			String sqlName = concatenate(level.getCSDimension().getName(), ":",
					level.getName());
			writer.writeStartElement("CUSTOM_ROLLUP_SETTINGS",
					" <CUSTOM_ROLLUP_SETTINGS>");
			writer.writeCharacters("0");
			writer.writeEndElement("CUSTOM_ROLLUP_SETTINGS",
					"</CUSTOM_ROLLUP_SETTINGS>\n");
			writer.writeStartElement("LEVEL_UNIQUE_SETTINGS",
					"      <LEVEL_UNIQUE_SETTINGS>");
			writer.writeCharacters(uniqueSettings);
			writer.writeEndElement("LEVEL_UNIQUE_SETTINGS",
					"</LEVEL_UNIQUE_SETTINGS>\n");
			writer.writeStartElement("LEVEL_IS_VISIBLE",
					"      <LEVEL_IS_VISIBLE>");
			writer.writeCharacters("true");
			writer.writeEndElement("LEVEL_IS_VISIBLE",
					"</LEVEL_IS_VISIBLE>\n");
			writer.writeStartElement("LEVEL_ORDERING_PROPERTY",
					"      <LEVEL_ORDERING_PROPERTY>");
			writer.writeCharacters("Name");
			writer.writeEndElement("LEVEL_ORDERING_PROPERTY",
					"</LEVEL_ORDERING_PROPERTY>\n");
			writer.writeStartElement("LEVEL_DBTYPE", "      <LEVEL_DBTYPE>");
			writer.writeCharacters("1");
			writer.writeEndElement("LEVEL_DBTYPE", "</LEVEL_DBTYPE>\n");
			outputXMLCell(writer, "LEVEL_NAME_SQL_COLUMN_NAME",
					concatenate(sqlName, "!NAME"));
			outputXMLCell(writer, "LEVEL_KEY_SQL_COLUMN_NAME",
					concatenate(sqlName, "!KEY"));
			outputXMLCell(writer, "LEVEL_UNIQUE_NAME_SQL_COLUMN_NAME",
					concatenate(sqlName, "!UNIQUE_NAME"));

			writer.writeEndElement("row", "</row>");
			// Each row is flushed as soon as it is complete, so a failure on a later level still
			// leaves the earlier rows in the output.
			writer.flush();
		}
	}

	/**
	 * Converts the provider level type integer to the XMLA equivalent level
	 * type.
	 * <ul>
	 * <li>First it maps the Provider level type integer into the equivalent
	 * XMLA level type integer; unknown types map to 0.</li>
	 * <li>Then if the level is an "ALL" level, sets the "ALL" level bit
	 * (value 1) on in the XMLA level type integer value.</li>
	 * </ul>
	 * 
	 * @param providerLevelType
	 *            The Provider level type integer to be converted.
	 * @param isAllLevel
	 *            This is true if the level is an "ALL" level.
	 * @return The converted level type integer.
	 */
	protected static int convertLevelType(int providerLevelType,
			boolean isAllLevel) {
		// Unknown provider types, and provider type 1, give 0. Every other mapped value includes
		// bit 4 plus one higher flag; for example provider type 5 gives 4 | 32 = 36.
		int xmlaLevelType = 0;
		if (providerLevelType == CubeServerConstants.LEVEL_REGULAR)
			xmlaLevelType = 0;
		else if (providerLevelType == CubeServerConstants.LEVEL_TIME)
			xmlaLevelType = 4;
		else if (providerLevelType == CubeServerConstants.LEVEL_TIME_YEARS)
			xmlaLevelType = 20; // 4 | 16
		else if (providerLevelType == CubeServerConstants.LEVEL_TIME_HALF_YEARS)
			xmlaLevelType = 36; // 4 | 32
		else if (providerLevelType == CubeServerConstants.LEVEL_TIME_QUARTERS)
			xmlaLevelType = 68; // 4 | 64
		else if (providerLevelType == CubeServerConstants.LEVEL_TIME_MONTHS)
			xmlaLevelType = 132; // 4 | 128
		else if (providerLevelType == CubeServerConstants.LEVEL_TIME_WEEKS)
			xmlaLevelType = 260; // 4 | 256
		else if (providerLevelType == CubeServerConstants.LEVEL_TIME_DAYS)
			xmlaLevelType = 516; // 4 | 512
		else if (providerLevelType == CubeServerConstants.LEVEL_TIME_HOURS)
			xmlaLevelType = 772; // 4 | 768
		else if (providerLevelType == CubeServerConstants.LEVEL_TIME_MINUTES)
			xmlaLevelType = 1028; // 4 | 1024
		else if (providerLevelType == CubeServerConstants.LEVEL_TIME_SECONDS)
			xmlaLevelType = 2052; // 4 | 2048
		else if (providerLevelType == CubeServerConstants.LEVEL_TIME_UNDEFINED)
			xmlaLevelType = 4100; // 4 | 4096
		// The "ALL" flag is ORed onto whatever the mapping produced. For example, an "ALL" level
		// of provider type 2 returns 4 | 1 = 5, and an "ALL" level of an unknown type returns 1.
		if (isAllLevel)
			xmlaLevelType |= 1;
		return xmlaLevelType;
	}

	/**
	 * Writes out the XMLA Discover spec Levels rowset start element.<br/>
	 * After the discover header, the method also writes the XSD schema
	 * description for the rowset if the request called for it.
	 * 
	 * @param writer
	 *            The writer to use for response output.
	 * @param includeSchema
	 *            This is true if the rowset schema information should be
	 *            included in the write output.
	 * @throws IOException
	 *             Problem writing response
	 * @throws CubeException.XMLAException
	 *             Problem writing response
	 */
	protected void writeLevelsHeader(XMLAResponseWriter writer,
			boolean includeSchema) throws IOException,
			CubeException.XMLAException {
		writeDiscoverHeader(writer);

		// Without a schema request only the discover header is written, and the rows follow
		// directly.
		if (!includeSchema)
			return;

		// write schema header
		writer.writeStartElement("xsd:schema", concatenate(
				"<xsd:schema xmlns=\"urn:schemas-microsoft-com:xml-analysis:rowset\" ",
				"targetNamespace=\"urn:schemas-microsoft-com:xml-analysis:rowset\" ",
				"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ",
				"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ",
				"xmlns:sql=\"urn:schemas-microsoft-com:xml-sql\" ",
				"elementFormDefault=\"qualified\">"));
		writer.writeStartElement("xsd:element", "<xsd:element name=\"root\">");
		writer.writeStartElement("xsd:complexType", "<xsd:complexType>");
		writer.writeStartElement("xsd:sequence",
				"<xsd:sequence minOccurs=\"0\" maxOccurs=\"unbounded\">");
		writer.writeEmptyElement("<xsd:element name=\"row\" type=\"row\"/>");
		writer.writeEndElement("xsd:sequence", "</xsd:sequence>");
		writer.writeEndElement("xsd:complexType", "</xsd:complexType>");
		writer.writeEndElement("xsd:element", "</xsd:element>");

		// write for levels
		writer.writeStartElement("xsd:complexType",
				"<xsd:complexType name=\"row\">");
		writer.writeStartElement("xsd:choice",
				"<xsd:choice maxOccurs=\"unbounded\" minOccurs=\"0\">");
		// The schema lists columns such as LEVEL_GUID, DESCRIPTION and LEVEL_MASTER_UNIQUE_NAME
		// that writeLevels never emits. This is allowed because the choice element permits any
		// subset of the columns in any order.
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
				"<xsd:element name=\"HIERARCHY_UNIQUE_NAME\" type=\"xsd:string\" ",
				"sql:field=\"HIERARCHY_UNIQUE_NAME\"/>"));
		writer.writeEmptyElement(concatenate(
				"<xsd:element name=\"LEVEL_NAME\" type=\"xsd:string\" ",
				"sql:field=\"LEVEL_NAME\"/>"));
		writer.writeEmptyElement(concatenate(
				"<xsd:element name=\"LEVEL_UNIQUE_NAME\" type=\"xsd:string\" ",
				"sql:field=\"LEVEL_UNIQUE_NAME\"/>"));
		writer.writeEmptyElement(concatenate(
				"<xsd:element name=\"LEVEL_GUID\" type=\"xsd:string\" ",
				"sql:field=\"LEVEL_GUID\"/>"));
		writer.writeEmptyElement(concatenate(
				"<xsd:element name=\"LEVEL_CAPTION\" type=\"xsd:string\" ",
				"sql:field=\"LEVEL_CAPTION\"/>"));
		writer.writeEmptyElement(concatenate(
				"<xsd:element name=\"LEVEL_NUMBER\" type=\"xsd:unsignedInt\" ",
				"sql:field=\"LEVEL_NUMBER\"/>"));
		writer.writeEmptyElement(concatenate(
				"<xsd:element name=\"LEVEL_CARDINALITY\" type=\"xsd:unsignedInt\" ",
				"sql:field=\"LEVEL_CARDINALITY\"/>"));
		writer.writeEmptyElement(concatenate(
				"<xsd:element name=\"LEVEL_TYPE\" type=\"xsd:int\" ",
				"sql:field=\"LEVEL_TYPE\"/>"));
		writer.writeEmptyElement(concatenate(
				"<xsd:element name=\"DESCRIPTION\" type=\"xsd:string\" ",
				"sql:field=\"DESCRIPTION\"/>"));
		writer.writeEmptyElement(concatenate(
				"<xsd:element name=\"CUSTOM_ROLLUP_SETTINGS\" type=\"xsd:int\" ",
				"sql:field=\"CUSTOM_ROLLUP_SETTINGS\"/>"));
		writer.writeEmptyElement(concatenate(
				"<xsd:element name=\"LEVEL_UNIQUE_SETTINGS\" type=\"xsd:int\" ",
				"sql:field=\"LEVEL_UNIQUE_SETTINGS\"/>"));
		writer.writeEmptyElement(concatenate(
				"<xsd:element name=\"LEVEL_IS_VISIBLE\" type=\"xsd:boolean\" ",
				"sql:field=\"LEVEL_IS_VISIBLE\"/>"));
		writer.writeEmptyElement(concatenate(
				"<xsd:element name=\"LEVEL_ORDERING_PROPERTY\" type=\"xsd:string\" ",
				"sql:field=\"LEVEL_ORDERING_PROPERTY\"/>"));
		writer.writeEmptyElement(concatenate(
				"<xsd:element name=\"LEVEL_DBTYPE\" type=\"xsd:int\" ",
				"sql:field=\"LEVEL_DBTYPE\"/>"));
		writer.writeEmptyElement(concatenate(
				"<xsd:element name=\"LEVEL_MASTER_UNIQUE_NAME\" type=\"xsd:string\" ",
				"sql:field=\"LEVEL_MASTER_UNIQUE_NAME\"/>"));
		writer.writeEmptyElement(concatenate(
				"<xsd:element name=\"LEVEL_NAME_SQL_COLUMN_NAME\" type=\"xsd:string\" ",
				"sql:field=\"LEVEL_NAME_SQL_COLUMN_NAME\"/>"));
		writer.writeEmptyElement(concatenate(
				"<xsd:element name=\"LEVEL_KEY_SQL_COLUMN_NAME\" type=\"xsd:string\" ",
				"sql:field=\"LEVEL_KEY_SQL_COLUMN_NAME\"/>"));
		writer.writeEmptyElement(concatenate(
				"<xsd:element name=\"LEVEL_UNIQUE_NAME_SQL_COLUMN_NAME\" ",
				"type=\"xsd:string\" sql:field=\"LEVEL_UNIQUE_NAME_SQL_COLUMN_NAME\"/>"));
		writer.writeEndElement("xsd:choice", "</xsd:choice>");
		writer.writeEndElement("xsd:complexType", "</xsd:complexType>");
		writer.writeEndElement("xsd:schema", "</xsd:schema>");
	}
}
