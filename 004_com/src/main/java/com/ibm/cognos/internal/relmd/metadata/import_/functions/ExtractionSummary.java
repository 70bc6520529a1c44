/*
 * Times one import function and counts its rows, writing the results as attributes of an
 * importSummary XML element whose children are the summaries of nested functions. A live instance,
 * built from a function name, owns a stop watch: start and stop bracket the work,
 * incrementRowCount counts rows, and stop records the row total and elapsed time as attributes. An
 * instance built from parsed attributes has no stop watch, so it answers rowsProcessed from its
 * stored attribute and elapsedTime as zero. Object counts by kind and child schema summaries are
 * kept in fields and are not written by childElements.
 */
package com.ibm.cognos.internal.relmd.metadata.import_.functions;

import com.ibm.cognos.internal.relmd.vendor.access.resultset.StopWatch;
import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElement;
import com.ibm.cognos.internal.relmd.xmlapi.attributes.RelmdElement;
import com.ibm.norbevia.relmd.metadata.import_.functions.Event;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportSummary;
import com.ibm.norbevia.relmd.metadata.import_.functions.SchemaSummary;
import com.ibm.norbevia.relmd.metadata.import_.functions.SchemaSummaryElem;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessTimer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ExtractionSummary
        extends RelmdElement
        implements ImportSummary,
                   SchemaSummary,
                   VendorAccessTimer {

    public static final String ATTRIBUTE_ROWSPROCESSED = "rowsProcessed";
    public static final String ATTRIBUTE_ELAPSEDTIME = "elapsedTime";
    private static final String ATTRIBUTE_function = "function";
    public static final String ATTR_TABLES_COUNTS = "tablesCount";
    public static final String ATTR_VIEWS_COUNTS = "viewsCount";
    public static final String ATTR_SYNONYMS_COUNTS = "synonymsCount";
    public static final String ATTR_PROCEDURES_COUNTS = "proceduresCount";
    public static final String ATTR_FUNCTIONS_COUNTS = "functionsCount";

    /**
     * Holds the sum of the elapsed times of the children added through addChildImportSummary.
     */
    private float totalTime = 0F;
    /**
     * Holds this summary's own rows plus the rows of every child added, and becomes the
     * rowsProcessed attribute at stop.
     */
    private long totalRowsProcessed = 0L;
    private StopWatch stopWatch;
    public ArrayList<ImportSummary> m_childImportSummaries = new ArrayList<ImportSummary>();
    public ArrayList<SchemaSummary> m_childSchemaSummaries = new ArrayList<SchemaSummary>();
    private SchemaSummaryElem m_schemaSummaryElem = new SchemaSummaryElem("schemaSummary");
    public long m_tablesCount = 0L;
    public long m_viewsCount = 0L;
    public long m_synonymsCount = 0L;
    public long m_proceduresCount = 0L;
    public long m_functionsCount = 0L;

    
    public final static String TAGNAME = "importSummary";

    public ExtractionSummary(String functionName) {
        super(TAGNAME);
        // The function name is kept only as an attribute, which functionName reads back.
        addAttribute(ATTRIBUTE_function, functionName);
        stopWatch = new StopWatch();
    }

    /**
     * This constructor leaves the stop watch null, so start and stop would throw on such an
     * instance.
     */
    public ExtractionSummary(XmlAttributeGroup attributes) {
        super(TAGNAME, attributes);
    }
    
    @Override
    public void start() {
        stopWatch.start();
    }
    
    @Override
    public void stop() {
        // The attributes record the totals at this moment, so rows or children added later do not
        // reach them by themselves. Example: 3 rows counted plus a child reporting 10 gives
        // rowsProcessed 13.
        stopWatch.stop();
        addAttribute(ATTRIBUTE_ROWSPROCESSED, String.valueOf(totalRowsProcessed));
        addAttribute(ATTRIBUTE_ELAPSEDTIME, stopWatch.getDisplayElapsedTime());
    }
    
    @Override
    public void incrementRowCount() {
        totalRowsProcessed++;
    }
    
    @Override
    public void addChildImportSummary(ImportSummary importSummary) {
        // A null child is ignored. The child's rows and time are folded into this summary's totals
        // at the moment it is added, so any later growth of the child is not counted.
        if (null != importSummary) {
            m_childImportSummaries.add(importSummary);
            totalRowsProcessed += importSummary.rowsProcessed();
            totalTime += importSummary.elapsedTime();
        }
    }
    
    @Override
    public Collection<? extends XmlElement> childElements() {
        // Only child import summaries become child elements, in insertion order.
        ArrayList<XmlElement> childXmlElements = new ArrayList<XmlElement>();
        Iterator<ImportSummary> childSummaryIter = importSummaryCollection().iterator();
        while (childSummaryIter.hasNext()) {
            ImportSummary childImportSummary = childSummaryIter.next();
            childXmlElements.add(childImportSummary.asXml());
        }
        return childXmlElements;
    }
    
    @Override
    public float elapsedTime() {
        // Instances read from XML have no stop watch and report zero rather than their stored
        // elapsedTime attribute.
        if (stopWatch == null) {
            return 0F;
        }
        return stopWatch.getElapsedTime();
    }

    @Override
    public Collection<Event> eventCollection() {
        Collection<Event> c = null;
        return c;
    }

    @Override
    public String functionName() {
        String functionName = attributeValue(ATTRIBUTE_function);
        return functionName;
    }

    @Override
    public long rowsProcessed() {
        // A summary read from XML reports its stored count, which already holds its children's rows.
        String rows = (stopWatch == null) ? attributeValue(ATTRIBUTE_ROWSPROCESSED) : null;
        // A live summary ignores any attribute and returns its running counter.
        return (rows != null) ? Long.parseLong(rows) : totalRowsProcessed;
    }

    @Override
    public Collection<ImportSummary> importSummaryCollection() {
        return m_childImportSummaries;
    }

    @Override
    public SchemaSummaryElem schemaSummaryElem() {
        return m_schemaSummaryElem;
    }

    /**
     * The five object counts are plain setter and getter pairs; they change neither the XML
     * attributes nor the child totals.
     */
    @Override
    public void tablesCount(long tablesCount) {
        m_tablesCount = tablesCount;
    }

    @Override
    public void viewsCount(long viewsCount) {
        m_viewsCount = viewsCount;
    }

    @Override
    public void synonymsCount(long synonymsCount) {
        m_synonymsCount = synonymsCount;
    }

    @Override
    public void proceduresCount(long proceduresCount) {
        m_proceduresCount = proceduresCount;
    }

    @Override
    public void functionsCount(long functionsCount) {
        m_functionsCount = functionsCount;
    }
    
    public void addChildSchemaSummary(SchemaSummary schemaSummary) {
        m_childSchemaSummaries.add(schemaSummary);
    }

    @Override
    public Collection<SchemaSummary> schemaSummaryCollection() {
        return m_childSchemaSummaries;
    }

    @Override
    public long getFunctionsCount() {
        return m_functionsCount;
    }
    

    @Override
    public long getProceduresCount() {
        return m_proceduresCount ;
    }

    @Override
    public long getSynonymsCount() {
        return m_synonymsCount;
    }

    @Override
    public long getTablesCount() {
        return m_tablesCount;
    }
    @Override
    public long getViewsCount() {
        return m_viewsCount;
    }
     
}
