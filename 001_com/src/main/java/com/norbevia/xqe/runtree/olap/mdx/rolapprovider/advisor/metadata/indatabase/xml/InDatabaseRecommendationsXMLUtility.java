/*
 * Turns one advisor result for a cube into an XML document string. The document holds the request
 * options, the workload filters that were applied, each newly recommended in-database aggregate,
 * and the aggregates that already exist in the database. generateXML creates one XMLWriter over a
 * StringWriter and passes it down through a tree of private write methods. Each of these opens an
 * element, writes its attributes, calls the writers for its children and closes the element, so
 * the call order fixes element order and nesting. Two parallel sets of overloads build the
 * aggregateCube subtree: one walks the base cube metadata of a new Aggregate, the other walks the
 * stored reference arrays of an ExistingInDatabaseAggregate.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.metadata.indatabase.xml;

import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.AdvisorRecommendations;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.AdvisorRequestParameters;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.AdvisorUtils;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.Aggregate;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.AggregateSQLInfo;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.metadata.ExistingInDatabaseAggregate;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAggregateCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAggregateDimensionRef;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAggregateHierarchyRef;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAggregateLevelKeyRef;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAggregateLevelRef;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAggregateMeasureRef;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAttribute;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaMeasure;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaQueryItem;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Functionality for producing an XML version of the in-database recommendations.
 */
public class InDatabaseRecommendationsXMLUtility {

    /**
     * Generates an XML version of the in-database recommendations.
     * 
     * @param cubeName cube name
     * @param startTime start time
     * @param recommendations in-database recommendations
     * @return XML version of the in-database recommendations
     */
    public static String generateXML(String cubeName, Date startTime, AdvisorRecommendations recommendations) {
        // All output collects here, and its text is read only after the root element has been
        // closed below.
        StringWriter stringWriter = new StringWriter();

        XMLWriter xmlWriter = new XMLWriter();
        xmlWriter.addStream(stringWriter);
        // Nested elements are indented by two spaces per level.
        xmlWriter.setIndentString("  ");

        // The declaration names UTF-8 even though the result is returned as a Java String, so
        // whoever stores the text must encode it to match.
        xmlWriter.writeHeader("1.0", "UTF-8");

        xmlWriter.beginElement("inDatabaseRecommendations", -1);

        // Attributes here are written right after beginElement and before any child begins, the
        // same pattern every writer below follows: attributes come first, then children.
        xmlWriter.attribute("cube", cubeName);

        // The pattern gives year-month-day, 24-hour time with milliseconds and the short zone
        // name, using the JVM default time zone and locale. SimpleDateFormat is not thread-safe,
        // so this local instance must not become a shared static field without synchronization.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");
        xmlWriter.attribute("startTime", dateFormat.format(startTime));
        
        // These two attributes point schema validators at RolapAdvisorDatabaseRecommendations.xsd
        // with no target namespace, so the element names and order written below are what a
        // validator checks.
        xmlWriter.attribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        xmlWriter.attribute("xsi:noNamespaceSchemaLocation", "RolapAdvisorDatabaseRecommendations.xsd");
        
        // recommendations must be non-null; its request parameters feed both options sections.
        AdvisorRequestParameters requestParameters = recommendations.getRequestParameters();

        // The root's children come in this fixed order: generalOptions (always), workloadOptions,
        // newDatabaseRecommendations and existingAggregateCubes (each of the last three may be
        // absent).
        writeGeneralOptionsElement(xmlWriter, requestParameters);
        writeWorkloadOptionsElement(xmlWriter, requestParameters);
        writeNewDatabaseRecommendationsElement(xmlWriter, cubeName, recommendations.getInDatabaseAggregates());
        writeExistingAggregateCubesElement(xmlWriter, recommendations.getExistingInDatabaseAggregates());

        xmlWriter.endElement();

        return stringWriter.toString();
    }

    /**
     * Writes the general options element.
     * 
     * @param xmlWriter XML writer
     * @param requestParameters request parameters
     */
    private static void writeGeneralOptionsElement(XMLWriter xmlWriter, AdvisorRequestParameters requestParameters) {
        // Each option becomes a child element whose text is String.valueOf of its getter, so the
        // boolean flags read true or false.
        xmlWriter.beginElement("generalOptions", -1);

        writeElement(xmlWriter, "includeWorkloadInfo", String.valueOf(requestParameters.getIncludeWorkloadInfo()));
        writeElement(xmlWriter, "useWorkloadOnly", String.valueOf(requestParameters.getUseWorkloadOnly()));
        writeElement(xmlWriter, "userDefinedAggregatesOnly", String.valueOf(requestParameters.getUserDefinedAggregatesOnly()));
        writeElement(xmlWriter, "inMemoryAggregatesLimit", String.valueOf(requestParameters.getInMemoryAggregatesLimit()));
        writeElement(xmlWriter, "inDatabaseAggregatesLimit", String.valueOf(requestParameters.getInDatabaseAggregatesLimit()));
        writeElement(xmlWriter, "runTimeLimit", String.valueOf(requestParameters.getRunTimeLimit()));
        
        xmlWriter.endElement();
    }

    /**
     * Writes the workload options element.
     * 
     * @param xmlWriter XML writer
     * @param requestParameters request parameters
     */
    private static void writeWorkloadOptionsElement(XMLWriter xmlWriter, AdvisorRequestParameters requestParameters) {
        // The same flag is also reported in generalOptions, so a consumer that sees
        // includeWorkloadInfo false finds no workloadOptions element at all.
        if (!requestParameters.getIncludeWorkloadInfo()) {
            // No workload options.
            return;
        }

        // reportUsage, reportNames, packageNames and userNames may each be absent; dateTimePeriod
        // is always written inside this section.
        xmlWriter.beginElement("workloadOptions", -1);

        writeReportUsageElement(xmlWriter, requestParameters);
        writeReportNamesElement(xmlWriter, requestParameters);
        writePackageNamesElement(xmlWriter, requestParameters);
        writeUserNamesElement(xmlWriter, requestParameters);
        writeDateTimePeriodElement(xmlWriter, requestParameters);
        
        xmlWriter.endElement();
    }

    /**
     * Writes the report usage element.
     * 
     * @param xmlWriter XML writer
     * @param requestParameters request parameters
     */
    private static void writeReportUsageElement(XMLWriter xmlWriter, AdvisorRequestParameters requestParameters) {
        // reportUsage appears only when report-usage filtering is on; otherwise the value is not
        // written at all.
        if (!requestParameters.isFilterOnReportUsage()) {
            // No report usage element.
            return;
        }

        writeElement(xmlWriter, "reportUsage", String.valueOf(requestParameters.getReportUsage()));
    }

    /**
     * Writes the report names element.
     * 
     * @param xmlWriter XML writer
     * @param requestParameters request parameters
     */
    private static void writeReportNamesElement(XMLWriter xmlWriter, AdvisorRequestParameters requestParameters) {
        // The list must be non-null because isEmpty is called without a null check. An empty list
        // omits the wrapper entirely rather than writing an empty reportNames element.
        List<String> reportNames = requestParameters.getReportNames();

        if (reportNames.isEmpty()) {
            // No report names element.
            return;
        }

        xmlWriter.beginElement("reportNames", -1);

        // One reportName child per entry, in list order; duplicates are written again.
        for (String reportName : reportNames) {
            writeElement(xmlWriter, "reportName", reportName);
        }

        xmlWriter.endElement();
    }

    /**
     * Writes the package names element.
     * 
     * @param xmlWriter XML writer
     * @param requestParameters request parameters
     */
    private static void writePackageNamesElement(XMLWriter xmlWriter, AdvisorRequestParameters requestParameters) {
        List<String> packageNames = requestParameters.getPackageNames();
        
        // As with report names, a non-null list is required and an empty one omits the element.
        if (packageNames.isEmpty()) {
            // No package names element.
            return;
        }

        xmlWriter.beginElement("packageNames", -1);

        // One packageName child per entry, in list order.
        for (String packageName : packageNames) {
            writeElement(xmlWriter, "packageName", packageName);
        }

        xmlWriter.endElement();
    }

    /**
     * Writes the user names element.
     * 
     * @param xmlWriter XML writer
     * @param requestParameters request parameters
     */
    private static void writeUserNamesElement(XMLWriter xmlWriter, AdvisorRequestParameters requestParameters) {
        List<String> userNames = requestParameters.getUserNames();
        
        // A non-null list is required; an empty one omits the userNames element.
        if (userNames.isEmpty()) {
            // No user names element.
            return;
        }

        xmlWriter.beginElement("userNames", -1);

        // One userName child per entry, in list order.
        for (String userName : userNames) {
            writeElement(xmlWriter, "userName", userName);
        }

        xmlWriter.endElement();
    }

    /**
     * Writes the date time period element.
     * 
     * @param xmlWriter XML writer
     * @param requestParameters request parameters
     */
    private static void writeDateTimePeriodElement(XMLWriter xmlWriter, AdvisorRequestParameters requestParameters) {
        // The guards in the three writers below make exactly one child appear. Time filter off
        // gives allPeriods, and the day-of-week flag is then ignored. Time filter on with the
        // day-of-week filter on gives daysOfWeekAndTime. Time filter on with the day-of-week
        // filter off gives startAndEndTime. Changing one guard without the others yields zero or
        // two period elements.
        xmlWriter.beginElement("dateTimePeriod", -1);

        writeAllPeriodsElement(xmlWriter, requestParameters);
        writeDaysOfWeekAndTimeElement(xmlWriter, requestParameters);
        writeStartAndEndTimeElement(xmlWriter, requestParameters);

        xmlWriter.endElement();
    }

    /**
     * Writes the all periods element.
     * 
     * @param xmlWriter XML writer
     * @param requestParameters request parameters
     */
    private static void writeAllPeriodsElement(XMLWriter xmlWriter, AdvisorRequestParameters requestParameters) {
        // Written only when there is no time-period filter, as an empty element that marks "no
        // restriction".
        if (requestParameters.isFilterOnTimePeriod()) {
            // No all periods element.
            return;
        }

        // The element carries no attributes or text; its presence alone is the information.
        xmlWriter.beginElement("allPeriods", -1);
        xmlWriter.endElement();
    }

    /**
     * Writes the days of week and time element.
     * 
     * @param xmlWriter XML writer
     * @param requestParameters request parameters
     */
    private static void writeDaysOfWeekAndTimeElement(XMLWriter xmlWriter, AdvisorRequestParameters requestParameters) {
        // Both flags must be on; if either is off this element is skipped.
        if (!requestParameters.isFilterOnDaysOfTheWeek() || !requestParameters.isFilterOnTimePeriod()) {
            // No days of week and time element.
            return;
        }

        xmlWriter.beginElement("daysOfWeekAndTime", -1);

        // String.valueOf writes the days-of-week value in whatever text form its type gives.
        writeElement(xmlWriter, "daysOfWeek", String.valueOf(requestParameters.getDaysOfTheWeek()));
        
        // Only the time of day and zone of the start and end times are written here.
        // startAndEndTime, by contrast, keeps the full date with the root's pattern.
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss z");
        writeElement(xmlWriter, "fromTime", timeFormat.format(requestParameters.getStartTime()));
        writeElement(xmlWriter, "toTime", timeFormat.format(requestParameters.getEndTime()));
        
        xmlWriter.endElement();
    }

    /**
     * Writes the start and end time element.
     * 
     * @param xmlWriter XML writer
     * @param requestParameters request parameters
     */
    private static void writeStartAndEndTimeElement(XMLWriter xmlWriter, AdvisorRequestParameters requestParameters) {
        // Runs only when the time filter is on and the day-of-week filter is off.
        if (requestParameters.isFilterOnDaysOfTheWeek() || !requestParameters.isFilterOnTimePeriod()) {
            // No start and end time element.
            return;
        }

        xmlWriter.beginElement("startAndEndTime", -1);

        // Same full date-time pattern as the root's startTime attribute, again a local instance
        // because SimpleDateFormat is not thread-safe.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");
        writeElement(xmlWriter, "startTime", dateFormat.format(requestParameters.getStartTime()));
        writeElement(xmlWriter, "endTime", dateFormat.format(requestParameters.getEndTime()));
        
        xmlWriter.endElement();
    }

    /**
     * Writes the new database recommendations element.
     * 
     * @param xmlWriter XML writer
     * @param cubeName cube name
     * @param aggregates new aggregates (in-database)
     */
    private static void writeNewDatabaseRecommendationsElement(XMLWriter xmlWriter, String cubeName, List<Aggregate> aggregates) {
        // The list must be non-null. A size is never negative, so this test matches only an empty
        // list, and then the whole section is left out.
        int aggregateCount = aggregates.size();
        if (aggregateCount <= 0) {
            // No new database recommendations element.
            return;
        }

        xmlWriter.beginElement("newDatabaseRecommendations", -1);
        // count equals the number of aggregateCube children written below.
        xmlWriter.attribute("count", aggregateCount);

        for (Aggregate aggregate : aggregates) {
            // cubeName is passed down only to derive each aggregate's recommended table name.
            writeAggregateCubeElement(xmlWriter, cubeName, aggregate);
        }

        xmlWriter.endElement();
    }

    /**
     * Writes the aggregate cube element.
     * 
     * @param xmlWriter XML writer
     * @param cubeName cube name
     * @param aggregate aggregate
     */
    private static void writeAggregateCubeElement(XMLWriter xmlWriter, String cubeName, Aggregate aggregate) {
        // The children come in this order: dimension refs, measure refs, derivation list,
        // in-memory coverage count, estimated row count and SQL.
        String aggregateName = aggregate.getName();

        xmlWriter.beginElement("aggregateCube", -1);

        xmlWriter.attribute("name", aggregateName);
        
        // The name is derived from the cube and aggregate names by hashing; see
        // getRecommendedTableName.
        xmlWriter.attribute("recommendedTableName", getRecommendedTableName(cubeName, aggregateName));

        writeAggregateDimensionRefElements(xmlWriter, aggregate);
        writeAggregateMeasureRefElements(xmlWriter, aggregate);
        writeCanBeDerivedFromAnyOtherNewRecommendationElement(xmlWriter, aggregate);
        writeNumRecommendedInMemoryAggregatesCanCoverElement(xmlWriter, aggregate);
        writeEstimatedRowCountElement(xmlWriter, aggregate);
        writeSQLElement(xmlWriter, aggregate);
        
        xmlWriter.endElement();
    }

    private static void writeAggregateDimensionRefElements(XMLWriter xmlWriter, Aggregate aggregate) {
        // Every dimension of the aggregate's base cube is visited in the cube's order; dimensions
        // without a regular level are dropped inside the element writer.
        ROLAPMetaCube metaCube = aggregate.getMetaCube();
        ROLAPMetaDimension[] dimensions = metaCube.getDimensions();
        
        for (ROLAPMetaDimension dimension : dimensions) {
            writeAggregateDimensionRefElement(xmlWriter, aggregate, dimension);
        }
    }

    private static void writeAggregateDimensionRefElement(XMLWriter xmlWriter, Aggregate aggregate, ROLAPMetaDimension dimension) {
        // A dimension is skipped when none of its hierarchies has a regular level, so no empty
        // aggregateDimensionRef is ever written for a new aggregate.
        if (!hasRegularLevel(aggregate, dimension)) {
            return;
        }

        xmlWriter.beginElement("aggregateDimensionRef", -1);
        
        xmlWriter.attribute("name", dimension.getName());
        String dimensionCategory = null;
        // Any category other than exactly "public", including null or "Public", is written as
        // "private"; the constant-first equals keeps a null category from throwing.
        if ("public".equals(dimension.getCategory())) {
            dimensionCategory = "public";
        } else {
            dimensionCategory = "private";
        }
        xmlWriter.attribute("category", dimensionCategory);
        
        writeAggregateHierarchyRefElements(xmlWriter, aggregate, dimension);
        
        xmlWriter.endElement();
    }

    private static void writeAggregateHierarchyRefElements(XMLWriter xmlWriter, Aggregate aggregate, ROLAPMetaDimension dimension) {
        ROLAPMetaCube metaCube = aggregate.getMetaCube();
        // The hierarchies come from the cube for this dimension, and each one is checked again on
        // its own below.
        ROLAPMetaHierarchy[] hierarchies = metaCube.getHierarchies(dimension);
        
        for (ROLAPMetaHierarchy hierarchy : hierarchies) {
            writeAggregateHierarchyRefElement(xmlWriter, aggregate, dimension, hierarchy);
        }
    }

    private static void writeAggregateHierarchyRefElement(XMLWriter xmlWriter, Aggregate aggregate, ROLAPMetaDimension dimension, ROLAPMetaHierarchy hierarchy) {
        // Passing the dimension-level check only means some hierarchy qualifies, so individual
        // hierarchies of that dimension can still be skipped here.
        if (!hasRegularLevel(aggregate, dimension, hierarchy)) {
            return;
        }

        xmlWriter.beginElement("aggregateHierarchyRef", -1);

        xmlWriter.attribute("name", hierarchy.getName());

        writeAggregateLevelRefElements(xmlWriter, aggregate, dimension, hierarchy);

        xmlWriter.endElement();
    }

    private static void writeAggregateLevelRefElements(XMLWriter xmlWriter, Aggregate aggregate, ROLAPMetaDimension dimension, ROLAPMetaHierarchy hierarchy) {
        // Levels are written in array order up to and including the aggregate's own level for this
        // hierarchy. For example, with levels [A, B, C] and aggregate level B, A and B are written
        // and C is not.
        ROLAPMetaLevel[] levels = hierarchy.getLevels();
        ROLAPMetaLevel lastLevel = aggregate.getLevel(dimension.getName(), hierarchy.getName());
        
        for (ROLAPMetaLevel level : levels) {
            writeAggregateLevelRefElement(xmlWriter, aggregate, dimension, hierarchy, level);
            // The comparison is by reference, so lastLevel must be the same object held in the
            // levels array; if it never matches, every level is written.
            if (level == lastLevel) {
                // This aggregate does not have any children levels.
                break;
            }
        }
    }

    private static void writeAggregateLevelRefElement(XMLWriter xmlWriter, Aggregate aggregate, ROLAPMetaDimension dimension, ROLAPMetaHierarchy hierarchy, ROLAPMetaLevel level) {
        xmlWriter.beginElement("aggregateLevelRef", -1);
        
        xmlWriter.attribute("name", level.getName());
        
        List<ROLAPMetaAttribute> levelKeys = level.getLevelKeys();
        // Each key of the level gets its own aggregateLevelKeyRef, in the order getLevelKeys
        // returns them.
        for (ROLAPMetaAttribute levelKey : levelKeys) {
            writeAggregateLevelKeyRefElement(xmlWriter, aggregate, dimension, hierarchy, levelKey);
        }
        
        xmlWriter.endElement();
    }

    private static void writeAggregateLevelKeyRefElement(XMLWriter xmlWriter, Aggregate aggregate, ROLAPMetaDimension dimension, ROLAPMetaHierarchy hierarchy, ROLAPMetaAttribute levelKey) {
        String dimensionName = dimension.getName();
        String hierarchyName = hierarchy.getName();
        String levelKeyName = levelKey.getName();

        xmlWriter.beginElement("aggregateLevelKeyRef", -1);
        
        xmlWriter.attribute("name", levelKeyName);
        
        AggregateSQLInfo sqlInfo = aggregate.getSQLInfo();
        // The column is looked up by the triple of dimension, hierarchy and level key name. Its
        // data type is then looked up by column name, so keys mapped to the same column share one
        // type.
        String columnName = sqlInfo.getColumnName(dimensionName, hierarchyName, levelKeyName);
        String columnDataType = sqlInfo.getColumnDataType(columnName);
        
        writeRecommendedColumnElement(xmlWriter, columnName, columnDataType);
        
        // The match is exact and case-sensitive. Only for a column whose type string is UNKNOWN is
        // the level key's base cube query item added, so that column can be traced to its source
        // item.
        if ("UNKNOWN".equals(columnDataType)) {
            writeBaseCubeQueryItemElement(xmlWriter, levelKey.getQueryItem());
        }
        
        xmlWriter.endElement();
    }

    /**
     * Shared by the level key refs and measure refs of new aggregates; existing aggregates write
     * queryItem elements instead.
     */
    private static void writeRecommendedColumnElement(XMLWriter xmlWriter, String columnName, String columnDataType) {
        xmlWriter.beginElement("recommendedColumn", -1);
        
        xmlWriter.attribute("name", columnName);
        xmlWriter.attribute("dataType", columnDataType);
        
        xmlWriter.endElement();
    }

    /**
     * Used only for level keys of new aggregates whose column type is UNKNOWN; refObject holds the
     * key's query item string.
     */
    private static void writeBaseCubeQueryItemElement(XMLWriter xmlWriter, String queryItem) {
        xmlWriter.beginElement("baseCubeQueryItem", -1);
        
        xmlWriter.attribute("refObject", queryItem);
        
        xmlWriter.endElement();
    }

    private static void writeAggregateMeasureRefElements(XMLWriter xmlWriter, Aggregate aggregate) {
        // Measures come from the aggregate's own list, not from the cube, so only the measures the
        // aggregate holds are written.
        List<ROLAPMetaMeasure> measures = aggregate.getMeasures();
        
        for (ROLAPMetaMeasure measure : measures) {
            writeAggregateMeasureRefElement(xmlWriter, aggregate, measure);
        }
    }

    private static void writeAggregateMeasureRefElement(XMLWriter xmlWriter, Aggregate aggregate, ROLAPMetaMeasure measure) {
        // For measures, the SQL info is keyed with the measure dimension name used as both
        // dimension and hierarchy. A measure S in measure dimension D is therefore looked up as
        // (D, D, S).
        String dimensionName = aggregate.getMetaCube().getMetaCubeModel().getMeasureDimensionName();
        String hierarchyName = dimensionName;
        String measureName = measure.getName();
        
        xmlWriter.beginElement("aggregateMeasureRef", -1);
        
        xmlWriter.attribute("name", measureName);

        AggregateSQLInfo sqlInfo = aggregate.getSQLInfo();
        String columnName = sqlInfo.getColumnName(dimensionName, hierarchyName, measureName);
        String columnDataType = sqlInfo.getColumnDataType(columnName);

        // Unlike level keys, no baseCubeQueryItem is added here, even when the type is UNKNOWN.
        writeRecommendedColumnElement(xmlWriter, columnName, columnDataType);
        
        xmlWriter.endElement();
    }

    private static void writeCanBeDerivedFromAnyOtherNewRecommendationElement(XMLWriter xmlWriter, Aggregate aggregate) {
        // This element is always written, even when the list is empty, unlike the optional list
        // sections of the workload options.
        xmlWriter.beginElement("canBeDerivedFromAnyOtherNewRecommendation", -1);
        
        List<String> aggregateCubeNames = aggregate.getCoveredByAggregates();
        // One aggregateCubeRef per name returned by getCoveredByAggregates, in list order.
        for (String aggregateCubeName : aggregateCubeNames) {
            writeAggregateCubeRefElement(xmlWriter, aggregateCubeName);
        }
        
        xmlWriter.endElement();
    }

    private static void writeAggregateCubeRefElement(XMLWriter xmlWriter, String aggregateCubeName) {
        xmlWriter.beginElement("aggregateCubeRef", -1);
        
        xmlWriter.attribute("name", aggregateCubeName);
        
        xmlWriter.endElement();
    }

    private static void writeNumRecommendedInMemoryAggregatesCanCoverElement(XMLWriter xmlWriter, Aggregate aggregate) {
        xmlWriter.beginElement("numRecommendedInMemoryAggregatesCanCover", -1);
        
        // The count is written as element text, converted with String.valueOf.
        xmlWriter.data(String.valueOf(aggregate.getNumberOfInMemoryAggregatesCovered()));
        
        xmlWriter.endElement();
    }

    private static void writeEstimatedRowCountElement(XMLWriter xmlWriter, Aggregate aggregate) {
        xmlWriter.beginElement("estimatedRowCount", -1);
        
        // The estimated row count is the aggregate's cardinality, written as decimal text.
        xmlWriter.data(String.valueOf(aggregate.getCardinality()));
        
        xmlWriter.endElement();
    }

    private static void writeSQLElement(XMLWriter xmlWriter, Aggregate aggregate) {
        xmlWriter.beginElement("SQL", -1);
        
        // The SQL goes into a CDATA section, so characters such as < and & in it stay as literal
        // text instead of being escaped.
        xmlWriter.cdata(aggregate.getSQLInfo().getSQL());
        
        xmlWriter.endElement();
    }

    /**
     * Writes the existing aggregate cubes element.
     * 
     * @param xmlWriter XML writer
     * @param existingInDatabaseAggregates existing in-database aggregates
     */
    private static void writeExistingAggregateCubesElement(XMLWriter xmlWriter, List<ExistingInDatabaseAggregate> existingInDatabaseAggregates) {
        // Same rule as for new recommendations: a non-null list is required, and an empty one
        // leaves the section out.
        int existingInDatabaseAggregateCount = existingInDatabaseAggregates.size();
        if (existingInDatabaseAggregateCount <= 0) {
            // No existing aggregate cubes element.
            return;
        }

        xmlWriter.beginElement("existingAggregateCubes", -1);
        xmlWriter.attribute("count", existingInDatabaseAggregateCount);

        for (ExistingInDatabaseAggregate existingInDatabaseAggregate : existingInDatabaseAggregates) {
            // Overload resolution on the static type ExistingInDatabaseAggregate picks the
            // existing-aggregate writer, not the one for new Aggregate objects.
            writeAggregateCubeElement(xmlWriter, existingInDatabaseAggregate);
        }

        xmlWriter.endElement();
    }

    /**
     * Writes the aggregate cube element.
     * 
     * @param xmlWriter XML writer
     * @param aggregate aggregate
     */
    private static void writeAggregateCubeElement(XMLWriter xmlWriter, ExistingInDatabaseAggregate aggregate) {
        // Existing cubes carry an ordinal from their stored metadata. They have no
        // recommendedTableName, derivation list, counts or SQL.
        ROLAPMetaAggregateCube metaAggregateCube = aggregate.getMetaAggregateCube();

        xmlWriter.beginElement("aggregateCube", -1);

        xmlWriter.attribute("name", aggregate.getName());
        xmlWriter.attribute("ordinal", metaAggregateCube.getOrdinal());

        writeAggregateDimensionRefElements(xmlWriter, aggregate);
        writeAggregateMeasureRefElements(xmlWriter, aggregate);
        
        xmlWriter.endElement();
    }

    private static void writeAggregateDimensionRefElements(XMLWriter xmlWriter, ExistingInDatabaseAggregate aggregate) {
        // Unlike the new-aggregate path, the stored reference arrays are written as they are, with
        // no regular-level filtering and no category attribute.
        ROLAPMetaAggregateCube metaAggregateCube = aggregate.getMetaAggregateCube();
        ROLAPMetaAggregateDimensionRef[] dimensionRefs = metaAggregateCube.getAggregateDimensionRefs();
        
        for (ROLAPMetaAggregateDimensionRef dimensionRef : dimensionRefs) {
            writeAggregateDimensionRefElement(xmlWriter, dimensionRef);
        }
    }

    private static void writeAggregateDimensionRefElement(XMLWriter xmlWriter, ROLAPMetaAggregateDimensionRef dimension) {
        xmlWriter.beginElement("aggregateDimensionRef", -1);
        
        xmlWriter.attribute("name", dimension.getName());
        
        // Hierarchies come from the dimension reference itself, in stored order.
        ROLAPMetaAggregateHierarchyRef[] hierarchyRefs = dimension.getAggregateHierarchyRefs();
        for (ROLAPMetaAggregateHierarchyRef hierarchyRef : hierarchyRefs) {
            writeAggregateHierarchyRefElement(xmlWriter, hierarchyRef);
        }
        
        xmlWriter.endElement();
    }

    private static void writeAggregateHierarchyRefElement(XMLWriter xmlWriter, ROLAPMetaAggregateHierarchyRef hierarchy) {
        xmlWriter.beginElement("aggregateHierarchyRef", -1);

        xmlWriter.attribute("name", hierarchy.getName());
        
        // Levels are written exactly as stored, with no cut-off at an aggregate level as in the
        // new-aggregate path.
        ROLAPMetaAggregateLevelRef[] levelRefs = hierarchy.getAggregateLevelRefs();
        for (ROLAPMetaAggregateLevelRef levelRef : levelRefs) {
            writeAggregateLevelRefElement(xmlWriter, levelRef);
        }
        
        xmlWriter.endElement();
    }

    private static void writeAggregateLevelRefElement(XMLWriter xmlWriter, ROLAPMetaAggregateLevelRef level) {
        xmlWriter.beginElement("aggregateLevelRef", -1);

        xmlWriter.attribute("name", level.getName());

        ROLAPMetaAggregateLevelKeyRef[] levelKeyRefs = level.getAggregateLevelKeyRefs();
        for (ROLAPMetaAggregateLevelKeyRef levelKeyRef : levelKeyRefs) {
            writeAggregateLevelKeyRefElement(xmlWriter, levelKeyRef);
        }
        
        xmlWriter.endElement();
    }

    private static void writeAggregateLevelKeyRefElement(XMLWriter xmlWriter, ROLAPMetaAggregateLevelKeyRef levelKey) {
        xmlWriter.beginElement("aggregateLevelKeyRef", -1);
        
        xmlWriter.attribute("name", levelKey.getName());
        
        // Each query item becomes a queryItem element holding its refObject, so a key with several
        // query items gets several children.
        ROLAPMetaQueryItem[] queryItems = levelKey.getQueryItems();
        for (ROLAPMetaQueryItem queryItem : queryItems) {
            writeQueryItemElement(xmlWriter, queryItem.getRefObject());
        }
        
        xmlWriter.endElement();
    }

    /**
     * Shared by the level key refs and measure refs of existing aggregates.
     */
    private static void writeQueryItemElement(XMLWriter xmlWriter, String refObject) {
        xmlWriter.beginElement("queryItem", -1);
        
        xmlWriter.attribute("refObject", refObject);
        
        xmlWriter.endElement();
    }

    private static void writeAggregateMeasureRefElements(XMLWriter xmlWriter, ExistingInDatabaseAggregate aggregate) {
        ROLAPMetaAggregateCube metaAggregateCube = aggregate.getMetaAggregateCube();
        ROLAPMetaAggregateMeasureRef[] measureRefs = metaAggregateCube.getAggregateMeasureRefs();
        
        for (ROLAPMetaAggregateMeasureRef measureRef : measureRefs) {
            writeAggregateMeasureRefElement(xmlWriter, measureRef);
        }
    }

    private static void writeAggregateMeasureRefElement(XMLWriter xmlWriter, ROLAPMetaAggregateMeasureRef measure) {
        xmlWriter.beginElement("aggregateMeasureRef", -1);
        
        xmlWriter.attribute("name", measure.getName());

        // Each stored measure reference gets exactly one queryItem child, taken from getQueryItem.
        writeQueryItemElement(xmlWriter, measure.getQueryItem());
        
        xmlWriter.endElement();
    }

    /**
     * Helper for leaf elements whose only content is text; the value is handed to data unchanged.
     */
    private static void writeElement(XMLWriter xmlWriter, String elementName, String elementValue) {
        xmlWriter.beginElement(elementName, -1);
        xmlWriter.data(elementValue);
        xmlWriter.endElement();
    }

    /**
     * Returns true if the aggregate has a regular level for the specified dimension.  Returns false otherwise.
     * 
     * @param aggregate aggregate
     * @param dimension dimension
     * @return true if the aggregate has a regular level for the specified dimension
     */
    private static boolean hasRegularLevel(Aggregate aggregate, ROLAPMetaDimension dimension) {
        // Returns true as soon as any hierarchy of the dimension passes the hierarchy-level check.
        // A dimension with no hierarchies yields false.
        ROLAPMetaCube metaCube = aggregate.getMetaCube();
        ROLAPMetaHierarchy[] hierarchies = metaCube.getHierarchies(dimension);
        
        for (ROLAPMetaHierarchy hierarchy : hierarchies) {
            if (hasRegularLevel(aggregate, dimension, hierarchy)) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Returns true if the aggregate has a regular level for the specified dimension and hierarchy.  Returns false otherwise.
     * 
     * @param aggregate aggregate
     * @param dimension dimension
     * @param hierarchy hierarchy
     * @return true if the aggregate has a regular level for the specified dimension and hierarchy
     */
    private static boolean hasRegularLevel(Aggregate aggregate, ROLAPMetaDimension dimension, ROLAPMetaHierarchy hierarchy) {
        String dimensionName = dimension.getName();
        String hierarchyName = hierarchy.getName();
        // The level name is looked up by dimension and hierarchy name, and
        // AdvisorUtils.isRegularLevel decides whether it counts as regular.
        String levelName = aggregate.getLevelName(dimensionName, hierarchyName);

        return AdvisorUtils.isRegularLevel(levelName);
    }

    /**
     * Returns the recommended table name for the given aggregate.
     * 
     * @param cubeName cube name
     * @param aggregateName aggregate name
     * @return the recommended table name for the given aggregate
     */
    private static String getRecommendedTableName(String cubeName, String aggregateName) {
        // The name is "AGG_" followed by String.hashCode of the unique name built from the cube
        // and aggregate names. That hash is defined by the Java platform, so the same inputs give
        // the same name on every run. It is an int that can be negative: a hash of 98765 gives
        // AGG_98765, and a hash of -42 gives AGG_-42.
        String recommendedTableNameSuffix = UniqueNameGenerator.createUniqueName(cubeName, aggregateName);
        int recommendedTableNameSuffixHashCode = recommendedTableNameSuffix.hashCode();
        
        String recommendedTableName = "AGG_" + recommendedTableNameSuffixHashCode;
        
        return recommendedTableName;
    }

}
