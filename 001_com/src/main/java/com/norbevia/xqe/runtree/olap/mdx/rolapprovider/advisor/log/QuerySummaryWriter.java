/*
 * Serializes a query summary log into an XML string for one meta-cube. The static generateXML
 * builds a writer bound to the cube and calls the private generateXML. That method writes the
 * header and a root element with its schema attributes, then one querySummaryInfo element per
 * summary entry. Each entry carries its counts, its execution time, a formatted last-used date,
 * the levels it used, and its measures with hit counts. Level names are matched to hierarchies by
 * position: the cube's dimensions and their hierarchies are walked in order, and each hierarchy
 * takes the next slot of the entry's level-name list.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log;

import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaHierarchy;
import com.norbevia.xqe.util.xml.XMLWriter;
import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.SimpleDateFormat;

import java.io.StringWriter;
import java.util.Date;
import java.util.List;

public class QuerySummaryWriter
{
	/**
	 * The meta-cube currently being queried.
	 */
	private ROLAPMetaCube metaCube = null;

	/**
	 * Reusable date format object for converting dates to string.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Write the XML of the query summary for the given meta-cube.
	 *
	 * @param querySummaryInfoLog
	 *            a query summary for the given meta-cube
	 * @param metaCube
	 *            the meta-cube currently being queried
	 */
	public static String generateXML(QuerySummaryInfoLog querySummaryInfoLog, ROLAPMetaCube metaCube)
	{
		QuerySummaryWriter querySummaryWriter = new QuerySummaryWriter(metaCube);
		return querySummaryWriter.generateXML(querySummaryInfoLog);
	}

	/**
	 * Constructor
	 * @param aMetaCube
	 *            the meta-cube currently being queried
	 */
	public QuerySummaryWriter(ROLAPMetaCube aMetaCube)
	{
		metaCube = aMetaCube;
	}

	/**
	 * Write the XML of this object.
	 *
	 * @param querySummaryInfoLog
	 *            a query summary for the given meta-cube
	 */
	private String generateXML(QuerySummaryInfoLog querySummaryInfoLog)
	{
	    // The XML is written to an in-memory buffer, and its text is returned once the root
	    // element is closed.
	    StringWriter stringWriter = new StringWriter();
		XMLWriter xmlWriter = new XMLWriter();
		xmlWriter.addStream(stringWriter);
		xmlWriter.setIndentString(QuerySummaryXMLConstants.INDENT_STRING);
		xmlWriter.writeHeader(QuerySummaryXMLConstants.VERSION_VALUE,
							  QuerySummaryXMLConstants.ENCODING_UTF8);

		// The xsi namespace declaration and schema location are written as attributes of the root,
		// followed by the update date passed through from the log as it is.
		xmlWriter.beginElement(QuerySummaryXMLConstants.ELEMENT_QUERY_SUMMARY_INFO_LOG, -1);
		xmlWriter.attribute(
			QuerySummaryXMLConstants.NAMESPACE_PREFIX_XSI,
			QuerySummaryXMLConstants.NAMESPACE_URI_XSI);
		xmlWriter.attribute(
			QuerySummaryXMLConstants.XSI_ATTRIBUTE_NO_NAMESPACE_SCHEMA_LOCATION_NAME,
			QuerySummaryXMLConstants.XSI_ATTRIBUTE_NO_NAMESPACE_SCHEMA_LOCATION_VALUE);
		xmlWriter.attribute(QuerySummaryXMLConstants.ATTRIBUTE_WEIGHTED_EXECUTION_COUNTS_UPDATE_DATE,
			querySummaryInfoLog.getWeightedExecutionCountsUpdateDate());

		writeQuerySummaryInfoLogElement(xmlWriter, querySummaryInfoLog.getQuerySummaryInfos());

		xmlWriter.endElement();
		// The text is read only after endElement, so the closing root tag is part of the result.
		return stringWriter.toString();
	}

	private void writeQuerySummaryInfoLogElement(
		XMLWriter xmlWriter,
		List<QuerySummaryInfo> querySummaryInfos)
	{
		// An empty list yields a root element with no querySummaryInfo children.
		for (QuerySummaryInfo querySummaryInfo : querySummaryInfos)
		{
			writeQuerySummaryInfoElement(xmlWriter, querySummaryInfo);
		}
	}

	private void writeQuerySummaryInfoElement(
		XMLWriter xmlWriter,
		QuerySummaryInfo querySummaryInfo)
	{
		// Every beginElement in this method is paired with an endElement; the last endElement at
		// the bottom closes this querySummaryInfo element.
		xmlWriter.beginElement(QuerySummaryXMLConstants.ELEMENT_QUERY_SUMMARY_INFO, -1);

		long executionCount = querySummaryInfo.getExecutionCount();
		xmlWriter.attribute(
			QuerySummaryXMLConstants.ATTRIBUTE_EXECUTION_COUNT,
			executionCount);

		double weightedExecutionCount = querySummaryInfo.getWeightedExecutionCount();
		xmlWriter.attribute(
			QuerySummaryXMLConstants.ATTRIBUTE_WEIGHTED_EXECUTION_COUNT,
			weightedExecutionCount);

		long executionTime = querySummaryInfo.getExecutionTime();
		xmlWriter.attribute(
			QuerySummaryXMLConstants.ATTRIBUTE_EXECUTION_TIME,
			executionTime);

		long lastUsedTime = querySummaryInfo.getLastUsedTime();
		// lastUsedTime is taken as milliseconds since the epoch, which is what the Date
		// constructor expects, and is then formatted with the writer's pattern.
		Date lastUsedDate = new Date(lastUsedTime);
		xmlWriter.attribute(
			QuerySummaryXMLConstants.ATTRIBUTE_LAST_USED_TIME,
			dateFormat.format(lastUsedDate));

		xmlWriter.beginElement(QuerySummaryXMLConstants.ELEMENT_LEVELS, -1);
		// The index starts at -1 and is incremented before each use, so the first hierarchy reads
		// slot 0. With dimension A holding h1 and h2, and dimension B holding h3, the hierarchies
		// h1, h2 and h3 read slots 0, 1 and 2. The list must hold at least one entry per cube
		// hierarchy, in this order, or List.get throws IndexOutOfBoundsException.
		int hierarchyIndex = -1;
		List<String> levelNames = querySummaryInfo.getLevelNames();
		for (ROLAPMetaDimension dimension : metaCube.getDimensions())
		{
			for (ROLAPMetaHierarchy hierarchy : metaCube.getHierarchies(dimension))
			{
				hierarchyIndex ++;
				String levelName = levelNames.get(hierarchyIndex);
				// Level names are null for unused hierarchies
				if (levelName != null)
				{
					// Each used hierarchy gets a level element naming the level, its hierarchy and
					// its dimension; an entry that uses no hierarchy still gets an empty levels
					// element.
					xmlWriter.beginElement(QuerySummaryXMLConstants.ELEMENT_LEVEL, -1);
					xmlWriter.attribute(
						QuerySummaryXMLConstants.ATTRIBUTE_NAME,
						levelName);
					xmlWriter.attribute(
						QuerySummaryXMLConstants.ATTRIBUTE_HIERARCHY_NAME,
						hierarchy.getName());
					xmlWriter.attribute(
						QuerySummaryXMLConstants.ATTRIBUTE_DIMENSION_NAME,
						dimension.getName());
					xmlWriter.endElement();
				}
			}
		}
		xmlWriter.endElement();

		// Measures are written in the order getMeasureNames returns them, each with the hit count
		// looked up by its name.
		xmlWriter.beginElement(QuerySummaryXMLConstants.ELEMENT_MEASURES, -1);
		for (String measureName : querySummaryInfo.getMeasureNames())
		{
			xmlWriter.beginElement(QuerySummaryXMLConstants.ELEMENT_MEASURE, -1);
			xmlWriter.attribute(QuerySummaryXMLConstants.ATTRIBUTE_NAME,
								measureName);
			long measureHitCount = querySummaryInfo.getMeasureHitCount(measureName);
			xmlWriter.attribute(QuerySummaryXMLConstants.ATTRIBUTE_HIT_COUNT,
				                measureHitCount);
			xmlWriter.endElement();
		}
		xmlWriter.endElement();

		xmlWriter.endElement();
	}
}
