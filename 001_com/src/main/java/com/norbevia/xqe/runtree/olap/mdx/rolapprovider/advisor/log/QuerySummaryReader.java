package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.AdvisorUtils;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.Aggregate;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaLevel;
import com.norbevia.xqe.util.xml.stax.ChildElementIterator;
import com.norbevia.xqe.util.xml.stax.StaxUtil;
import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.SimpleDateFormat;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
  * Parse an XML document string to generate a query summary info log.
  *
  * Example:
  *
  * <querySummaryInfoLog
  *    weightedExecutionCountsUpdateDate="2014-01-19">
  *    <querySummaryInfo
  *       executionCount="129"
  *       weightedExecutionCount="32.551932529304546"
  *       executionTime="5160"
  *       lastUsed="2014-01-19 15:04:49.203">
  *       <levels>
  *          <level
  *             dimension="Branch Dim"
  *             hierarchy="Branch Hier"
  *             name="Level 1"/>
  *          ...
  *       </levels>
  *       <measures>
  *          <measure
  *             name="Revenue"
  *             hitCount="49"/>
  *          ...
  *       </measures>
  *    </querySummaryInfo>
  *    ...
  * </querySummaryInfoLog>
  */
public class QuerySummaryReader {

    /**
     * Reads the XML document.
     */
    private XMLStreamReader reader;

    /**
     * The metacube against which the levels and measures are resolved.
     */
    private ROLAPMetaCube metaCube = null;

    /**
     * Indicates whether all levels of the current querySummaryInfo element
     * could be resolved. This is set to true by parseQuerySummary and to
     * false by parseLevel.
     */
    private boolean levelsValid;

    /**
     * The date of the last update of all weighted execution counts, as read
     * from the root element.
     */
    private String weightedExecutionCountsUpdateDate;

    /**
     * The number of dateParseErrors encountered during a query summary load.
     */
    private int dateParseErrors = 0;

    /**
     * The date format used to parse date strings.
     */
    private DateFormat dateFormat = new SimpleDateFormat(
        "yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Generate a QuerySummaryInfoLog from an xml string.
     *
     * @param xml the xml of the root element
     * @param aMetaCube The metaCube in play
     * @returns A QuerySummaryInfoLog
     */
    public static QuerySummaryInfoLog generateQuerySummaryFromXML(String xml,
                                                                  ROLAPMetaCube aMetaCube) throws Exception {
        // The file name is not known here, so parse errors report "<no file>".
        XMLStreamReader reader = StaxUtil.createXMLStreamReader(xml);
        QuerySummaryReader querySummaryReader = new QuerySummaryReader(reader, aMetaCube);
        QuerySummaryInfoLog infoLog = querySummaryReader.parseQuerySummary();
        // Unparseable lastUsed values were stored as time 0. Those entries sort as the oldest and
        // are trimmed first.
        if (querySummaryReader.getDateParseErrors() > 0) {
            ROLAPLog.logWarn("ROLAPCubes.AutomaticAggregateOptimization",
                querySummaryReader.getDateParseErrors()
                + " date parse errors encountered when reading query summary info.  The earliest date will be used.");
        }
        return infoLog;
    }

    /**
     * Constructor that takes a reader and a metacube as input.
     *
     * @param aReader The input source
     * @param aMetaCube The metaCube in question
     */
    public QuerySummaryReader(XMLStreamReader aReader, ROLAPMetaCube aMetaCube)
    {
        this.reader = aReader;
        this.metaCube = aMetaCube;
    }

    /**
     * Parses the entire XML document into a query summary info log.
     * 
     * @throw XQERuntimeException if the document cannot be parsed or
     *        contains an unexpected element
     */
    public QuerySummaryInfoLog parseQuerySummary() {
        List<QuerySummaryInfo> querySummary = new ArrayList<QuerySummaryInfo>();

        try {
            // Put the reader on the first tag
            reader.next();

            // There should be one element
            parseQuerySummaryInfoLog();

            ChildElementIterator childElementIterator = new ChildElementIterator(
                reader);
            while(childElementIterator.next()) {
                String elementName = reader.getLocalName();
                if ("querySummaryInfo".equals(elementName)) {
                    // This must be reset before each element, because parseLevel only ever clears
                    // it.
                    levelsValid = true;
                    QuerySummaryInfo querySummaryInfo = parseQuerySummaryInfo();

                    // If levels or measures are not ok, don't include this
                    // querySummaryInfo
                    if (levelsValid && !querySummaryInfo.getMeasureNames().isEmpty())
                    {
                        querySummary.add(querySummaryInfo);
                    }
                }
                else {
                    throwXQERuntimeExceptionThatElementWasUnexpected(elementName);
                }
            }
        }
        catch (Exception ex) {
            // Every failure, including unexpected elements and bad numbers, is wrapped with the
            // cube name.
            throw new XQERuntimeException(XQEMessageKeys.ROL_WorkloadLogFileCouldNotBeParsed,
                ex, "<no file>", metaCube.getName());
        }

        QuerySummaryInfoLog querySummaryInfoLog = new QuerySummaryInfoLog(querySummary);
        querySummaryInfoLog.setWeightedExecutionCountsUpdateDate(weightedExecutionCountsUpdateDate);
        return querySummaryInfoLog;
    }

    /**
     * Reads the attributes of the root element.
     */
    private void parseQuerySummaryInfoLog() {
        // Unknown root attributes are ignored, unlike child elements, which cause an exception.
        for(int index = 0; index < reader.getAttributeCount(); index++) {
            String attributeName = reader.getAttributeLocalName(index);
            String attributeValue = reader.getAttributeValue(index);
            if ("weightedExecutionCountsUpdateDate".equals(attributeName)) {
                weightedExecutionCountsUpdateDate = attributeValue;
            }
            // Eat any other attribute
        }
    }

    /**
     * Parse in a querySummaryInfo element.
     *
     * @returns A QuerySummaryInfo parsed from the next element in the stream.
     */
    private QuerySummaryInfo parseQuerySummaryInfo() throws XMLStreamException {

        QuerySummaryInfo querySummaryInfo = null;
        int executionCount = 0;
        double weightedExecutionCount = 0.0;
        long executionTime = 0;
        long lastUsedTime = 0;

        // Missing attributes keep their zero defaults. A value that is not a number throws and
        // fails the whole document.
        for(int index = 0; index < reader.getAttributeCount(); index++) {
            String attributeName = reader.getAttributeLocalName(index);
            String attributeValue = reader.getAttributeValue(index);
            if ("executionCount".equals(attributeName)) {
                executionCount = Integer.valueOf(attributeValue);
            }
            else if ("weightedExecutionCount".equals(attributeName)) {
                weightedExecutionCount = Double.valueOf(attributeValue);
            }
            else if ("executionTime".equals(attributeName)) {
                executionTime = Long.valueOf(attributeValue);
            }
            else if ("lastUsed".equals(attributeName)) {
                lastUsedTime = parseLastUsedTime(attributeValue);
            }
            else {
                throwXQERuntimeExceptionThatElementWasUnexpected(attributeName);
            }
        }

        ChildElementIterator childElementIterator = new ChildElementIterator(reader);
        while(childElementIterator.next()) {
            String elementName = reader.getLocalName();
            if ("levels".equals(elementName)) {
                // Levels that cannot be resolved clear levelsValid
                List<String> levelNames = parseLevels();
                // This stays null if no levels element comes before measures, or if there is none
                // at all.
                querySummaryInfo = new QuerySummaryInfo(levelNames);
            }
            else if ("measures".equals(elementName)) {
                parseMeasures(querySummaryInfo);
            }
            else {
                throwXQERuntimeExceptionThatElementWasUnexpected(elementName);
            }
        }
        // If there was no levels element, querySummaryInfo is null here and the calls below fail.
        querySummaryInfo.setExecutionCount(executionCount);
        querySummaryInfo.setWeightedExecutionCount(weightedExecutionCount);
        // The time is added rather than set, which assumes a new QuerySummaryInfo starts at zero
        // execution time.
        querySummaryInfo.incrementExecutionTime(executionTime);
        querySummaryInfo.setLastUsedTime(lastUsedTime);

        return querySummaryInfo;
    }

    /**
     * Parse a last used time.
     *
     * @param attributeValue The date to be parsed.
     * @returns The time in milliseconds associated with the date, or 0 if it
     *          cannot be parsed.
     */  
    private long parseLastUsedTime(String attributeValue) {
        long time = 0;
        try {
            // The parse uses ICU's SimpleDateFormat with the pattern "yyyy-MM-dd HH:mm:ss.SSS",
            // matching the lastUsed format in the example.
            Date d = dateFormat.parse(attributeValue);
            time = d.getTime();
        }
        catch (ParseException e) {
            dateParseErrors++;
        }
        return time;
    }

    /**
     * Returns the number of dateParseErrors encountered during load of a
     * query summary log.
     *
     * @return The number of dateParseErrors.
     */
    private int getDateParseErrors() {
        return dateParseErrors;
    }

    /**
     * Parse the levels information.
     *
     * @returns A list of level names. Null is stored in a position where a
     *          level was not part of the original querySummaryInfo.
     */
    private List<String> parseLevels() throws XMLStreamException {

        Aggregate aggregate = new Aggregate(metaCube);

        ChildElementIterator childElementIterator = new ChildElementIterator(reader);
        while(childElementIterator.next()) {
            String elementName = reader.getLocalName();
            if ("level".equals(elementName)) {
                parseLevel(aggregate);
            }
            else {
                throwXQERuntimeExceptionThatElementWasUnexpected(elementName);
            }
        }

        List<String> levelNames = new ArrayList<String>();
        // The aggregate's level order is used here, not the order of the XML elements. The
        // resulting list is read back by index.
        for (ROLAPMetaLevel level : aggregate.getLevels()) {
            if (level != null)
                levelNames.add(level.getName());
            else
                levelNames.add(null);
        }
        return levelNames;
    }

    /**
     * Parse a single level element and add the level to an aggregate.
     *
     * @param aggregate The aggregate that represents this querySummaryInfo
     */
    private void parseLevel(Aggregate aggregate) throws XMLStreamException {

        String dimensionName = "";
        String hierarchyName = "";
        String levelName = "";

        for(int index = 0; index < reader.getAttributeCount(); index++) {
            String attributeName = reader.getAttributeLocalName(index);
            String attributeValue = reader.getAttributeValue(index);
            if ("dimension".equals(attributeName)) {
                dimensionName = attributeValue;
            }
            else if ("hierarchy".equals(attributeName)) {
                hierarchyName = attributeValue;
            }
            else if ("name".equals(attributeName)) {
                levelName = attributeValue;
            }
            else {
                throwXQERuntimeExceptionThatElementWasUnexpected(attributeName);
            }
        }

        try {
            // A level that the current metacube does not have throws. This marks the whole
            // querySummaryInfo as invalid but keeps the parse going.
            aggregate.setLevel(dimensionName, hierarchyName, levelName);
        }
        catch (Exception ex) {
            // The level could not be set on the aggregate
            levelsValid = false;
        }

        ChildElementIterator childElementIterator = new ChildElementIterator(reader);
        // The reader moves past the end of the level element, so the parent iterator continues at
        // the next sibling.
        childElementIterator.skipToEnd();
    }

    /**
     * Parse a measure information.
     *
     * @param querySummaryInfo The querySummaryInfo to add the measure to.
     */
    private void parseMeasures(QuerySummaryInfo querySummaryInfo)
        throws XMLStreamException
    {
        ChildElementIterator childElementIterator = new ChildElementIterator(reader);
        while(childElementIterator.next()) {
            String elementName = reader.getLocalName();
            if ("measure".equals(elementName)) {
                parseMeasure(querySummaryInfo);
            }
            else {
                throwXQERuntimeExceptionThatElementWasUnexpected(elementName);
            }
        }
    }

    /**
     * Parse a single measure element into the querySummaryInfo object.
     *
     * @param querySummaryInfo The querySummaryInfo to add the measure to.
     */
    private void parseMeasure(QuerySummaryInfo querySummaryInfo)
        throws XMLStreamException
    {

        String measureName = "";
        int hitCount = 0;

        for(int index = 0; index < reader.getAttributeCount(); index++) {
            String attributeName = reader.getAttributeLocalName(index);
            String attributeValue = reader.getAttributeValue(index);
            if ("name".equals(attributeName)) {
                measureName = attributeValue;
            }
            else if ("hitCount".equals(attributeName)) {
                hitCount = Integer.valueOf(attributeValue);
            }
            else {
                throwXQERuntimeExceptionThatElementWasUnexpected(attributeName);
            }
        }

        // Measures that are no longer in the cube are dropped silently. If every measure is
        // dropped, the entry is excluded.
        if (AdvisorUtils.getMetaMeasure(metaCube, measureName) != null) {
            // Only if legit measure, add the hit count
            querySummaryInfo.setMeasureHitCount(measureName, hitCount);
        }

        ChildElementIterator childElementIterator = new ChildElementIterator(reader);
        // The reader moves past the end of the measure element, so the parent iterator continues
        // at the next sibling.
        childElementIterator.skipToEnd();
    }

    private void throwXQERuntimeExceptionThatElementWasUnexpected(
        String elementName) throws XQERuntimeException
    {
        throw new XQERuntimeException(
            XQEMessageKeys.ROL_WorkloadLogParserFoundUnexpectedElement,
            elementName);
    }
}
