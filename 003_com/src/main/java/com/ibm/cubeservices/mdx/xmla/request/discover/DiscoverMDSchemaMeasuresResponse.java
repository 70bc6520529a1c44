/*
 * Builds the XMLA Discover reply for the measures rowset. It reads up to five restriction values
 * from the request document, gets a provider facade for the requested catalog, and fetches the
 * matching measures. It then writes the SOAP envelope, the Discover header with an optional XSD
 * row schema, and one row per measure. Failures while gathering data are sent as an error response
 * body instead, while failures during writing go into the stream through the writer. On every path
 * the session's cube context is reset, any acquired provider is released, and the connection is
 * closed unless keep-alive applies.
 */
package com.ibm.cubeservices.mdx.xmla.request.discover;

import com.zalnenex.mdx.CubeException;
import com.ibm.cubeservices.mdx.common.CubeServerConstants;
import com.ibm.cubeservices.mdx.common.MDXException;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.sapi.IServerCalcMember;
import com.ibm.cubeservices.mdx.sapi.IServerMeasure;
import com.ibm.cubeservices.mdx.servlets.ErrorHttpResponse;
import com.ibm.cubeservices.mdx.servlets.XMLHttpResponse;
import com.ibm.cubeservices.mdx.xmla.ProviderFacade;
import com.ibm.cubeservices.mdx.xmla.ProviderFacadeManager;
import com.ibm.cubeservices.mdx.xmla.XMLAResponseWriter;
import com.ibm.cubeservices.mdx.xmla.request.XMLARequestJetty;

import java.io.IOException;
import java.io.OutputStream;

/**
 * HttpResponse that implements an XMLA response of type MDSCHEMA_MEASURES.
 */
public class DiscoverMDSchemaMeasuresResponse extends XMLHttpResponse {

	@Override
	public void writeResponseBody(OutputStream outStream) throws IOException {

		// Every part of the reply, except the error path below, goes through this UTF-8 writer on
		// the same output stream.
		XMLAResponseWriter writer = new XMLAResponseWriter(outStream, "UTF-8");
		// These are declared outside the inner try so the writing steps and the finally block can
		// use them; provider stays null until acquired, so only an acquired facade is released.
		ProviderFacade provider = null;
		String[] restrictions = null;
		IServerMeasure[] mems = null;

		try {
			try {
				// The order of these names fixes the indexes read below: 0 is catalog, 2 is cube,
				// 3 is measure name and 4 is unique name.
				String[] restrictionNames = { "CATALOG_NAME", "SCHEMA_NAME", "CUBE_NAME", "MEASURE_NAME", "MEASURE_UNIQUE_NAME" };
				restrictions = getRestrictionValues(requestDocument, restrictionNames);
				String catalogName = restrictions[0];
				// The catalog is recorded in infoData only when the request supplies one.
				if (catalogName != null) infoData.setCatalogName(catalogName);
				String measureName = restrictions[3];
				// A missing measure-name restriction is passed to getMeasures as an empty string
				// rather than null; the unique name and cube name are treated the same way.
				if (measureName == null)
					measureName = "";
				String measureUniqueName = restrictions[4];
				if (measureUniqueName == null)
					measureUniqueName = "";

				// The facade is looked up by catalog name, which may still be null at this point.
				provider = ProviderFacadeManager.instance().getProviderFacade(catalogName);

				String cubeName = restrictions[2];
				if (cubeName == null)
					cubeName = "";

				// The timestamp is taken just before the measure lookup starts.
				infoData.setUnblockedTime(System.currentTimeMillis());
				// When includeData is false, an empty array still yields a full envelope with
				// header and footer but no rows.
				if (includeData)
					mems = provider.getMeasures(cubeName, measureName, measureUniqueName, connection);
				else
					mems = new IServerMeasure[0];

			} catch (MDXException.AuthenticationFailure e) {
				throw e; // Authentication failures are not reported through ErrorHttpResponse.
			} catch (Throwable t) {
				// We've failed, write out the error in the body and return
				ErrorHttpResponse er = new ErrorHttpResponse(t);
				er.setConnection(connection);
				er.setConnInfo(connInfo);
				er.writeResponseBody(outStream);
				return;
			}

			// These calls must run in this order so the envelope, Discover header, rows and footer
			// nest correctly.
			writeSOAPEnvelopeStart(writer, connInfo.shouldKeepAlive(), connection);
			writeMeasuresHeader(writer, includeSchema);
			writeMeasures(writer, restrictions, mems);
			writeDiscoverFooter(writer);
			writeSOAPEnvelopeEnd(writer);
			writer.flush();
		} catch (IOException e) {
			// Stream failures are rethrown to the caller instead of being written into the body.
			throw e;
		} catch (Throwable t) {
			// Any other failure here is written into the body by the writer, possibly after rows
			// have already been sent.
			writer.writeException(t);
		} finally {
			// This block runs on every exit, including the early return after an error reply.
			Session sess = connection.getSession();
			if (sess != null) sess.resetCubeContext();
			if (provider != null) ProviderFacadeManager.instance().releaseProviderFacade(provider);
			// The connection is closed only when keep-alive is off, and any exception from closing
			// is ignored.
			if (!connInfo.shouldKeepAlive() && connection != null) {
				try {
					XMLARequestJetty.closeConnection(connection);
				} catch (Exception ex) {
				}
			}
		}

	}

	
	/**
	 * Always writes the Discover header, and adds the inline XSD that describes each row's columns
	 * only when includeSchema is true.
	 */
	protected void writeMeasuresHeader(XMLAResponseWriter writer, boolean includeSchema) throws IOException, CubeException.XMLAException {

		writeDiscoverHeader(writer);

		if (! includeSchema) return;

		writer.writeStartElement("xsd:schema", concatenate("<xsd:schema xmlns=\"urn:schemas-microsoft-com:xml-analysis:rowset\" ",
									     "targetNamespace=\"urn:schemas-microsoft-com:xml-analysis:rowset\" ",
									     "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ",
									     "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ",
									     "xmlns:sql=\"urn:schemas-microsoft-com:xml-sql\" ",
									     "elementFormDefault=\"qualified\">"));
		writer.writeStartElement("xsd:element", "<xsd:element name=\"root\">");
		writer.writeStartElement("xsd:complexType", "<xsd:complexType>");
		writer.writeStartElement("xsd:sequence", "<xsd:sequence minOccurs=\"0\" maxOccurs=\"unbounded\">");
		// The root element may hold zero or more row elements.
		writer.writeEmptyElement("<xsd:element name=\"row\" type=\"row\" />");
		writer.writeEndElement("xsd:sequence", "</xsd:sequence>");
		writer.writeEndElement("xsd:complexType", "</xsd:complexType>");
		writer.writeEndElement("xsd:element", "</xsd:element>");
		writer.writeStartElement("xsd:complexType", "<xsd:complexType name=\"row\">");
		// An unbounded choice lets each column appear in any order or be left out, which matches
		// rows that skip CATALOG_NAME or EXPRESSION.
		writer.writeStartElement("xsd:choice", "<xsd:choice maxOccurs=\"unbounded\" minOccurs=\"0\">");
		writer.writeEmptyElement(concatenate("<xsd:element name=\"CATALOG_NAME\" type=\"xsd:string\" ", "sql:field=\"CATALOG_NAME\" />"));
		writer.writeEmptyElement(concatenate("<xsd:element name=\"SCHEMA_NAME\" type=\"xsd:string\" ", "sql:field=\"SCHEMA_NAME\" /> "));
		writer.writeEmptyElement(concatenate("<xsd:element name=\"CUBE_NAME\" type=\"xsd:string\" ", "sql:field=\"CUBE_NAME\" />"));
		writer.writeEmptyElement(concatenate("<xsd:element name=\"MEASURE_NAME\" type=\"xsd:string\" ", "sql:field=\"MEASURE_NAME\" />"));
		writer.writeEmptyElement(concatenate("<xsd:element name=\"MEASURE_UNIQUE_NAME\" type=\"xsd:string\" ", "sql:field=\"MEASURE_UNIQUE_NAME\" />"));
		writer.writeEmptyElement(concatenate("<xsd:element name=\"MEASURE_CAPTION\" type=\"xsd:string\" ", "sql:field=\"MEASURE_CAPTION\" />"));
		writer.writeEmptyElement(concatenate("<xsd:element name=\"MEASURE_GUID\" type=\"xsd:string\" ", "sql:field=\"MEASURE_GUID\" />"));
		writer.writeEmptyElement(concatenate("<xsd:element name=\"MEASURE_AGGREGATOR\" type=\"xsd:int\" ", "sql:field=\"MEASURE_AGGREGATOR\" />"));
		writer.writeEmptyElement(concatenate("<xsd:element name=\"DATA_TYPE\" type=\"xsd:unsignedShort\" ", "sql:field=\"DATA_TYPE\" />"));
		writer.writeEmptyElement(concatenate("<xsd:element name=\"NUMERIC_PRECISION\" type=\"xsd:unsignedShort\" ", "sql:field=\"NUMERIC_PRECISION\" />"));
		writer.writeEmptyElement(concatenate("<xsd:element name=\"NUMERIC_SCALE\" type=\"xsd:short\" ", "sql:field=\"NUMERIC_SCALE\" />"));
		writer.writeEmptyElement(concatenate("<xsd:element name=\"MEASURE_UNITS\" type=\"xsd:string\" ", "sql:field=\"MEASURE_UNITS\" />"));
		writer.writeEmptyElement(concatenate("<xsd:element name=\"DESCRIPTION\" type=\"xsd:string\" ", "sql:field=\"DESCRIPTION\" />"));
		writer.writeEmptyElement(concatenate("<xsd:element name=\"EXPRESSION\" type=\"xsd:string\" ", "sql:field=\"EXPRESSION\" />"));
		writer.writeEmptyElement(concatenate("<xsd:element name=\"MEASURE_IS_VISIBLE\" type=\"xsd:boolean\" ", "sql:field=\"MEASURE_IS_VISIBLE\" />"));
		writer.writeEmptyElement(concatenate("<xsd:element name=\"LEVELS_LIST\" type=\"xsd:string\" ", "sql:field=\"LEVELS_LIST\" />"));
		writer.writeEmptyElement(concatenate("<xsd:element name=\"MEASURE_NAME_SQL_COLUMN_NAME\" type=\"xsd:string\"", " sql:field=\"MEASURE_NAME_SQL_COLUMN_NAME\" />"));
		writer.writeEndElement("xsd:choice", "</xsd:choice>");
		writer.writeEndElement("xsd:complexType", "</xsd:complexType>");
		writer.writeEndElement("xsd:schema", "</xsd:schema>");

	}

	/**
	 * Writes one row element per measure, so an empty array writes nothing; restrictions[0] is
	 * echoed as the catalog name in every row.
	 */
	protected void writeMeasures(XMLAResponseWriter writer, String[] restrictions, IServerMeasure[] mems) throws Exception {
		for (int i = 0; i < mems.length; i++) {
			IServerMeasure mem = mems[i];
			writer.writeStartElement("row", "<row>");

			String value = restrictions[0];
			if (value != null) outputXMLCell(writer, "CATALOG_NAME", value);
			// The cube name comes from the measure's dimension's cube, not from the CUBE_NAME
			// restriction.
			value = mem.getCSDimension().getCSCube().getName();
			outputXMLCell(writer, "CUBE_NAME", value);

			value = mem.getName();
			outputXMLCell(writer, "MEASURE_NAME", value);

			value = mem.getUniqueName();
			outputXMLCell(writer, "MEASURE_UNIQUE_NAME", value);

			// The caption is the measure's name, and the same value is reused below as
			// DESCRIPTION.
			String memberCaption = mem.getName();
			outputXMLCell(writer, "MEASURE_CAPTION", memberCaption);

			// Calculated members always get the calculated aggregator code, and their cube server
			// aggregation type is not checked.
			if (mem.isCalculatedMember()) {
				writer.writeStartElement("MEASURE_AGGREGATOR", "<MEASURE_AGGREGATOR>");
				writer.writeCharacters(String.valueOf(CubeServerConstants.MDMEASURE_AGGR_CALCULATED)); // calculated
				writer.writeEndElement("MEASURE_AGGREGATOR", "</MEASURE_AGGREGATOR>\n");
			} else {
			int aggrType = -1;
			// Map the cube server aggregation type to the XMLA aggregator code
			switch (mem.getCSAggrType()) {
				case CubeServerConstants.AGGR_UNKNOWN:
					aggrType = CubeServerConstants.MDMEASURE_AGGR_UNKNOWN;
					break;

				case CubeServerConstants.AGGR_SUM:
					aggrType = CubeServerConstants.MDMEASURE_AGGR_SUM;
					break;

				case CubeServerConstants.AGGR_MIN:
					aggrType = CubeServerConstants.MDMEASURE_AGGR_MIN;
					break;

				case CubeServerConstants.AGGR_MAX:
					aggrType = CubeServerConstants.MDMEASURE_AGGR_MAX;
					break;

				case CubeServerConstants.AGGR_COUNT:
					aggrType = CubeServerConstants.MDMEASURE_AGGR_COUNT;
					break;

				case CubeServerConstants.AGGR_AVG:
					aggrType = CubeServerConstants.MDMEASURE_AGGR_AVG;
					break;

				case CubeServerConstants.AGGR_VAR:
					aggrType = CubeServerConstants.MDMEASURE_AGGR_VAR;
					break;

				case CubeServerConstants.AGGR_STD:
					aggrType = CubeServerConstants.MDMEASURE_AGGR_STD;
					break;

				default:
					aggrType = CubeServerConstants.MDMEASURE_AGGR_UNKNOWN;
					break;
			}

			if (aggrType != -1) {
				writer.writeStartElement("MEASURE_AGGREGATOR", "<MEASURE_AGGREGATOR>");
				writer.writeCharacters(String.valueOf(aggrType));
				writer.writeEndElement("MEASURE_AGGREGATOR", "</MEASURE_AGGREGATOR>\n");
			}
			} // if (mem.isCalculatedMember())
			
			// DATA_TYPE, NUMERIC_PRECISION and NUMERIC_SCALE are fixed literals written the same
			// way for every measure.
			writer.writeStartElement("DATA_TYPE", "<DATA_TYPE>");
			writer.writeCharacters("12");
			writer.writeEndElement("DATA_TYPE", "</DATA_TYPE>\n");

			writer.writeStartElement("NUMERIC_PRECISION", "<NUMERIC_PRECISION>");
			writer.writeCharacters("16");
			writer.writeEndElement("NUMERIC_PRECISION", "</NUMERIC_PRECISION>\n");

			writer.writeStartElement("NUMERIC_SCALE", "<NUMERIC_SCALE>");
			writer.writeCharacters("255");
			writer.writeEndElement("NUMERIC_SCALE", "</NUMERIC_SCALE>\n");

			String desc = memberCaption;
			if (desc != null) outputXMLCell(writer, "DESCRIPTION", desc);

			// The cast relies on isCalculatedMember() being true only for IServerCalcMember
			// instances; a failed cast would reach the caller's catch and be written by the
			// writer.
			if (mem.isCalculatedMember()) outputXMLCell(writer, "EXPRESSION", ((IServerCalcMember) mem).getCSExpression());

			// ---------------------------- measure_is_visible -----------------------
			writer.writeStartElement("MEASURE_IS_VISIBLE", "<MEASURE_IS_VISIBLE>");
			// Every measure is reported as visible.
			writer.writeCharacters("true");
			writer.writeEndElement("MEASURE_IS_VISIBLE", "</MEASURE_IS_VISIBLE>");
			writer.writeEndElement("row", "</row>");

			// Flushing after each row sends rows out as they are produced rather than only at the
			// end.
			writer.flush();
		} // for

	}


}
