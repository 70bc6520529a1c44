package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log.WorkloadLogReportParser;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log.WorkloadLogStatisticsElementData;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * WorkloadParser represents the parser for the reports tracing
 * Work load log file.
 */
public class WorkloadParser {

    private static final  String LOG_MSG_WORKLOAD_PARSING_INFO = 
        "Parsing the workload log file %s";
    
    private static final String LOG_MSG_WORKLOAD_LOG_FILE_MISSING = 
        "Could not find the workload log file %s";
    
    // Standard string for parse data that is empty or null.
    private static final String NULL_STRING = "null";
    private static final int MINUTES_AND_SECONDS = 60;

    private File workloadLogfile = null;
    private XMLStreamReader reader = null;
    private FileInputStream fileInputStream = null;
    private List<WorkloadReportTraceData> reportWorkloadCollection
    = new ArrayList<WorkloadReportTraceData>();
    private boolean testingMode = false;
    private static final XQELogger INFO_LOGGER = ROLAPLog
    .getLogger("ROLAPAggregateAdvisor");
    private static String testLogFolderName;
    
    
    
    /**
     * The nested classes are not static, so their instances are created through a WorkloadParser
     * instance.
     */
    public class HierarchyTraceData {
        private String dimensionName = null;
        private String hierarchyName = null;
        private String levelName = null;
        public void setDimensionName(String dimensionNameIn) {
            dimensionName = dimensionNameIn;
        }
        public String getDimensionName() {
            return dimensionName;
        }
        public void setHierarchyName(String hierarchyNameIn) {
            hierarchyName = hierarchyNameIn;
        }
        public String getHierarchyName() {
            return hierarchyName;
        }
        public void setLevelName(String levelNameIn) {
            levelName = levelNameIn;
        }
        public String getLevelName() {
            return levelName;
        }
    }
    
    /**
     * One aggregate workload read from the log, with its hierarchy levels, measures and
     * statistics. The lists are returned live, not copied.
     */
    public class WorkloadAggregateTraceData {
        private List<HierarchyTraceData> hierarchyCollection = 
            new ArrayList<HierarchyTraceData>();
        
        // Measures recorded in the workload log for this aggregate workload.
        private List<String> measuresCollection = new ArrayList<String>();
        
        private WorkloadLogStatisticsElementData statisticsData = 
            new WorkloadLogStatisticsElementData();
        
        
        public void addHierarchy(HierarchyTraceData hierarchyData) {
            hierarchyCollection.add(hierarchyData);
        }
        
        public List<HierarchyTraceData> getHierarchies() {
            return hierarchyCollection;
        }
        
        public boolean hasHierarchies() {
            return (!hierarchyCollection.isEmpty());
        }
        
        public WorkloadLogStatisticsElementData getStatisticsData() {
            return statisticsData;
        }
        
        public void addMeasure(String measure) {
            measuresCollection.add(measure);
        }
        
        public List<String> getMeasures() {
            return measuresCollection;
        }
        
        /**
         * Clears both lists in place, so anyone holding the lists from getHierarchies or
         * getMeasures sees them emptied.
         */
        public void tearDown() {
            if (null != hierarchyCollection 
                    && (!hierarchyCollection.isEmpty())) {
                hierarchyCollection.clear();
            }
            
            if (null != measuresCollection 
                    && (!measuresCollection.isEmpty())) {
                measuresCollection.clear();
            }
        }
    }
    
    
    
    
    /**
     * One report record from the log together with the aggregate workloads it contains.
     */
    public class WorkloadReportTraceData {
        private List<WorkloadAggregateTraceData> workloadAggregateTraces
            = new ArrayList<WorkloadAggregateTraceData>();
        
        private String requestID;
        private String subRequestID;
        private String packageName;
        private String serverGroupName;
        private String dispatcherName;
        private String userName;
        private String reportName;
        private Date dateTime;
        private long reportExecutionTime;
        
        
        public void setRequestID(String requestIDIn) {
            requestID = requestIDIn;
        }
        
        public String getRequestID() {
            return requestID;
        }
        
        public void setSubRequestID(String subRequestIDIn) {
            subRequestID = subRequestIDIn;
        }
        
        public String getSubRequestID() {
            return subRequestID;
        }
        
        public void setPackageName(String packageNameIn) {
            packageName = packageNameIn;
        }
        
        public String getPackageName() {
            return packageName;
        }
        
        public void setServerGroup(String serverGroupNameIn) {
            serverGroupName = serverGroupNameIn;
        }
        
        public String getServerGroup() {
            return serverGroupName;
        }
        
        public void setDispatcher(String dispatcherNameIn) {
            dispatcherName = dispatcherNameIn;
        }
        
        public String getDispatcher() {
            return dispatcherName;
        }
        
        public void setUserName(String userNameIn) {
            userName = userNameIn;
        }
        
        public String getUserName() {
            return userName;
        }
        
        public void setReportName(String reportNameIn) {
            reportName = reportNameIn;
        }
        
        public String getReportName() {
            return reportName;
        }
        
        public void setDateTime(Date dateTimeIn) {
            dateTime = dateTimeIn;
        }
        
        public Date getDateTime() {
            return dateTime;
        }
        
        public void setReportExecutionTime (long reportExecutionTimeIn) {
            reportExecutionTime = reportExecutionTimeIn;
        }
        
        public long getReportExecutionTime() {
            return reportExecutionTime;
        }
        
        /**
         * Appended in the order finished, with no check for null or duplicates.
         */
        private void finishAggregateWorkload( 
                WorkloadAggregateTraceData aggregateWorkloadTraceData) {
            workloadAggregateTraces.add(aggregateWorkloadTraceData);
        }
        
        /**
         * Get the list of aggregate workloads
         * contained in the report.
         * 
         * @return List of aggregate workloads.
         */
        private List<WorkloadAggregateTraceData> getAggregateWorkloadTraces() {
            return workloadAggregateTraces;
        }
        
        /**
         * Tears down each aggregate before clearing, so aggregates already handed out by
         * getWorkloads are emptied too.
         */
        public void tearDown() {
            if (null != workloadAggregateTraces 
                    && (!workloadAggregateTraces.isEmpty())) {
                Iterator<WorkloadAggregateTraceData> itr = 
                    workloadAggregateTraces.iterator();
                WorkloadAggregateTraceData data = null;
                while (itr.hasNext()) {
                    data = itr.next();
                    data.tearDown();
                }
                workloadAggregateTraces.clear();
            }
        }
    }
    
    /**
     * Holds the report, aggregate and hierarchy currently being built while the report parser
     * walks the events. Each create call replaces the current object without saving the previous
     * one. That object reaches its parent only through finishAggregateWorkload or addHierarchy.
     */
    public class ParseData {
        private WorkloadReportTraceData workloadReportTraceData = null;
        private WorkloadAggregateTraceData aggregateWorkloadData = null;
        private HierarchyTraceData hierarchyData = null;
        
        public WorkloadReportTraceData getReportWorkloadData() {
            return workloadReportTraceData;
        }
        
        public void createNewReportTraceTraceData() {
            workloadReportTraceData = new WorkloadReportTraceData();
        }
        
        public void createNewAggregateWorkloadTraceData() {
            aggregateWorkloadData = new WorkloadAggregateTraceData();
        }
        
        public void finishAggregateWorkload() {
            // Ignored when no report has been started, so an aggregate outside a report is
            // dropped.
            if (null != workloadReportTraceData) {
                workloadReportTraceData.
                    finishAggregateWorkload(aggregateWorkloadData);
            }
        }
        
        public HierarchyTraceData createNewHierarchyTraceData() {
            hierarchyData = new HierarchyTraceData();
            return hierarchyData;
        }
        
        public HierarchyTraceData getHierarchyTraceData() {
            return hierarchyData;
        }
        
        public void addHierarchy() {
            // Hierarchies and measures arriving outside an aggregate are likewise dropped without
            // error.
            if (null != aggregateWorkloadData) {
                aggregateWorkloadData.addHierarchy(hierarchyData);
            }
        }
        
        /**
         * Returns the statistics data retrieved from the log.
         * In case we are not parsing an aggregate workload, or an existing 
         * aggregate workload context hasn't been created, this method returns null.
         */
        public WorkloadLogStatisticsElementData getStatisticsTraceData() {
            if (aggregateWorkloadData == null) {
                return null;
            } 
            return aggregateWorkloadData.getStatisticsData();
        }
        
        public void addMeasure(String measure) {
            if (null != aggregateWorkloadData) {
                aggregateWorkloadData.addMeasure(measure);
            }
        }
    }
    
    /**
     * Adds workload trace data to the report workload collection.
     * 
     * @param workloadReportTraceData holds the workload data to add
     */
    public void addWorkloadTraceData(WorkloadReportTraceData workloadReportTraceData){
        reportWorkloadCollection.add(workloadReportTraceData);
    }
        
    /**
     * 
     * @param logFolderName Folder containing the log.  Normally this would be the folder
     * containing workload_log.xml, but it can be another name.
     */
    public void setTestMode(String logFolderName) {
        // The folder is kept in a static field shared by every WorkloadParser, while the testing
        // flag applies only to this instance. Call this before initializeParsing.
        testingMode = true;
        testLogFolderName = logFolderName;
    }
    
    
    /**
     * Returns false, with a log entry, when the cube's workload folder or the workload_log.xml
     * inside it is missing. Only a failure of an existence check itself throws.
     */
    public boolean initializeParsing(String cubeName) {
        INFO_LOGGER.log("WorkloadParser Initialize parsing for cube " + 
                cubeName);
        StringBuilder workloadLogPathname = new StringBuilder();
        // JUnit tests do not start up the config file, which is why we have a
        // 'testing mode'.  In non-test mode, load the actual configuration 
        // and read the XQE logs directory from it.
        
        if (testingMode) {
            // No separator is added after the test folder, so the test folder name has to end with
            // one for the cube's relative folder to land inside it.
            workloadLogPathname.append(testLogFolderName);
        } else {
            final XQEConfiguration configuration = XQEConfigurationManager
            .getInstance().getConfiguration(ServiceEnumeration.XQE);
            workloadLogPathname.append(configuration.getXqeLogsDirectory());
            workloadLogPathname.append(File.separatorChar);
        }
        
        // Get the aggregate advisor folder for the cube
        workloadLogPathname.append(ROLAPCube.getRelativeWorkloadLogFolder(cubeName));
        
        // Check if folder exists.  If folder does not exist, bail out.
        File folderExistanceCheck = new File(workloadLogPathname.toString());
        // File.exists can throw SecurityException. Any exception here is rethrown as
        // XQERuntimeException rather than treated as a missing folder.
        try {
            if (!folderExistanceCheck.exists()) {
                INFO_LOGGER.log(String.format("WorkloadParser Initialize "
                        + "parsing failed because the workload log folder %s does not exist.",
                        workloadLogPathname));
                return false;
            }  
        } catch (Exception e) {
            throw new XQERuntimeException(e);
        }
   
        // Form the full pathname to the Workload tracing trace-log file.
        // workload_log.xml is the input to the advisor, so it is what we read from.
        String workloadTraceLogFileName = workloadLogPathname.append(File.separatorChar).
        append("workload_log.xml").toString();
        // Set before the existence check, so after a failed initialisation getWorkloadLogPath
        // still returns the path that was tried.
        workloadLogfile = new File(workloadTraceLogFileName);
        
        // If the file doesn't exist, stop trying.
        try {
        
            if (!workloadLogfile.exists()) {
                INFO_LOGGER.log(String.format("WorkloadParser Initialize "
                        + "parsing failed because the workload log file %s does not exist.",
                        workloadLogPathname));
                return false;
            }
        } catch (Exception e) {
            throw new XQERuntimeException(e);
        }
        
        INFO_LOGGER.log("WorkloadParser Initialize parsing succeeded.  Full log file name is " + 
                workloadLogPathname);
        
        return true;
    }
    

    /**
     * Parses the workload log file into the report workload collection,
     * replacing its previous contents.
     */
    private void parseWorkloadData() {
        
        // Each call re-reads the whole file and replaces the collection in place, so a list
        // returned earlier by getReportTraces changes too. initializeParsing must have returned
        // true first; otherwise workloadLogfile is null and no stream is opened.
        reportWorkloadCollection.clear();

        try {
            if (null != workloadLogfile) {
                fileInputStream = new FileInputStream(workloadLogfile);
            }

            if (null != fileInputStream) {
                reader = StaxUtil.createXMLStreamReader(fileInputStream);
            }

            if ((null != reader) && (StaxUtil.moveToElement(reader))) {
                INFO_LOGGER.log(
                        "WorkloadParser Parsing workload log, performing initial validation check on file " 
                        + workloadLogfile.getPath());
                
                // Throws XMLStreamException unless the current event is the aggregateWorkloads
                // start element in that namespace. A file with any other root is therefore
                // reported as a stream error by the outer catch.
                reader.require(XMLStreamConstants.START_ELEMENT, "http://www.ibm.com/olap/rolap/advisor", "aggregateWorkloads");
                String element = null;
                
                ParseData parseData = new ParseData();
                WorkloadLogReportParser reportParser = new WorkloadLogReportParser();
                reportParser.setReader(reader);
                try {
                    INFO_LOGGER.log(
                            "WorkloadParser About to parse workload log file " 
                            + workloadLogfile.getPath());
                    // Only start and end element events are looked at. Text, comments and other
                    // events are skipped, and elements other than report are seen here only by
                    // name and ignored.
                    for (int event = reader.next(); event != XMLStreamConstants.END_DOCUMENT; event = reader.next()) {
                        if (event == XMLStreamConstants.START_ELEMENT || event == XMLStreamConstants.END_ELEMENT) {
                            element = reader.getLocalName();
                            // Trace data is being parsed as we go along.  This
                            // parser is simple enough that we don't need to create
                            // separate XqeElement classes while parsing, and then
                            // transform that into the data we want to store.
                            // We can simply directly create
                            // the data items as we parse rather than creating
                            // parent classes and then transforming them later.
                            
                            // Top level element is the report, and reportParser.parse()
                            // does most of the job of parsing data from the log.
                                
                            if ( "report".equals(element)){
                                // Both the start and the end event of each report element are
                                // handed over, with the flag telling which one it is, and the same
                                // ParseData is reused for every report. A false return stops
                                // reading the rest of the file and keeps what was gathered so far.
                                if (!reportParser.parse(this, event==XMLStreamConstants.START_ELEMENT, parseData)) {
                                    // This is an abrupt exit on a problem condition.
                                    break;
                                }
                            }
                        }
                    }
                } catch (XMLStreamException ex){
                    // An XMLStreamException thrown while walking the events ends the loop without
                    // failing the call. The reports collected before it stay in the collection and
                    // are returned. Only errors before this inner try, such as opening the reader
                    // or the root-element check, become an XQERuntimeException.
                    INFO_LOGGER.log("WorkloadParser Parsing ended normally in WorkloadParser " 
                            + workloadLogfile.getPath());
                }
            } 
        } catch (FileNotFoundException ex){
            // Reached when the file can no longer be opened after initializeParsing found it.
            ROLAPLog.logError("ROLAPAggregateAdvisor", 
                    String.format(LOG_MSG_WORKLOAD_LOG_FILE_MISSING, workloadLogfile.getPath()), ex);
            throw new XQERuntimeException(XQEMessageKeys.ROL_MissingWorkloadLogFile, 
                    ex,
                    workloadLogfile.getPath());
        } catch (XMLStreamException ex){
            ROLAPLog.logError("ROLAPAggregateAdvisor", 
                    String.format("Parsing the workload log file %s failed.", workloadLogfile.getPath()), ex);
            throw new XQERuntimeException(XQEMessageKeys.ROL_StreamErrorInitializingWorkloadLogParsing, 
                    ex,
                    workloadLogfile.getPath());
        } finally {
            // The stream is closed and the field reset after every parse, whether it succeeded or
            // failed, so the next call opens a fresh stream. Close errors are ignored.
            if ( null != fileInputStream ){
                try {
                    fileInputStream.close();
                    fileInputStream = null;
                } catch (Exception ex) {
                    // Should never have a problem closing the file, 
                    // but just in case.
                }
            }
        }
    }
    
    
    /**
     * Counts how often a report name appears. The count starts at 1 because an entry is only
     * created on first sight of the name.
     */
    private class CountedReport implements Comparable<CountedReport> {
        
        private String reportName = new String();
        private int reportCount = 0;
        
        CountedReport(String reportNameIn) {
            reportName = reportNameIn;
            reportCount = 1;
        }
        
        /**
         * Required by the Comparable interface
         * <p>Sorts CountedReport objects by the number of
         * occurrences, in decreasing order.</p> 
         *  
         *  @return -1 if this object has more occurrences than the incoming one
         */
        public int compareTo(CountedReport incomingCountedReport) {
            // Only counts take part, not names, so two different reports with equal counts compare
            // as 0.
            int returnValue = 0;
            
            int incomingCount = incomingCountedReport.reportCount;
            
            if (this.reportCount > incomingCount) {
                returnValue = -1;
            } else if (this.reportCount < incomingCount) {
                returnValue = 1;
            }
            
            return returnValue;
        }
    }

    
    
    /**
     * Temporary class used by getWorkloads to hold the
     * data from the advisor request parameters that is being
     * used to filter by time.
     * 
     * The time filtering needs to filter on time, without a date.
     */
    private class RequestParameterTimes {

        /**
         * Both bounds are worked out once per getWorkloads call, and only when day-of-week and
         * time-period filtering are both on.
         */
        private int startSecondFromMidnight = 0;
        private int endSecondsFromMidnight = 0;
        private Calendar calendar = Calendar.getInstance();
        
        /**
         * Simple constructor that fills in the members used by the
         * getWorkloads time filtering logic.
         * 
         * @param requestParameters
         */
        RequestParameterTimes(AdvisorRequestParameters requestParameters) {            
            startSecondFromMidnight = 
                convertToSecondsFromMidnight(requestParameters.getStartTime());
            
            endSecondsFromMidnight = 
                convertToSecondsFromMidnight(requestParameters.getEndTime());
        }
        
        /**
         * Hours, minutes and seconds are taken in the default time zone, so the result is 0 to
         * 86399 and milliseconds are dropped. Example: 02:05:07 gives 2*3600 + 5*60 + 7 = 7507.
         */
        int convertToSecondsFromMidnight(Date timeToConvert) {
            calendar.setTime(timeToConvert);
            return ((calendar.get(Calendar.HOUR_OF_DAY) * MINUTES_AND_SECONDS * MINUTES_AND_SECONDS) + 
                    (calendar.get(Calendar.MINUTE) * MINUTES_AND_SECONDS) +
                    (calendar.get(Calendar.SECOND)));
        }
    }
    
    /**
     * Re-parses the workload log and returns the aggregate workloads
     * of the reports that match the request parameters.
     * 
     * Note that while records are filtered, individual workloads contained
     * within a report are not individually filtered, we use the workloads
     * that are contained within a report record that matches the filtering
     * criteria.
     * 
     * Reports are filtered by the request parameters package, report and user
     * names, the "top usage" report filter, the days of the week and the
     * time period.
     */
    public List<WorkloadAggregateTraceData> getWorkloads(AdvisorRequestParameters requestParameters) {
        parseWorkloadData();
        INFO_LOGGER.log(String.format(
                "Retrieving workloads.  There are %d reports extracted from log file %s." +
                "  Each report can contain multiple workloads",
                reportWorkloadCollection.size(), getWorkloadLogFileNameForTrace()));
        HashMap<String, CountedReport> reportCounts = new HashMap<String, CountedReport>();
        
        // Isolate the "is filtered on names" code block and get
        // the names fixed up at the
        // same time.  Use the filteringUsingNames boolean to 
        // indicate that the filters need to be applied.
        boolean filteringUsingNames = false; 
        
        HashSet<String> packageNamesFilter = new HashSet<String>();
        HashSet<String> reportNamesFilter = new HashSet<String>();
        HashSet<String> userNamesFilter = new HashSet<String>();
        
        // The null fix-up works on these copies, leaving the request's own lists untouched.
        if (isFilteredOnNames(requestParameters)){
            filteringUsingNames = true;
            packageNamesFilter = new HashSet<String>();
            reportNamesFilter = new HashSet<String>();
            userNamesFilter = new HashSet<String>();
            
            packageNamesFilter.addAll(requestParameters.getPackageNames());
            fixNullsInNamesFilter(packageNamesFilter);
            
            reportNamesFilter.addAll(requestParameters.getReportNames());
            fixNullsInNamesFilter(reportNamesFilter);
            
            userNamesFilter.addAll(requestParameters.getUserNames());
            fixNullsInNamesFilter(userNamesFilter);
        }
        
        
        if (requestParameters.isFilterOnReportUsage()) {
            // Fill the report names filter with the reports
            // that were most used.
            
            // Iterate over the reports in the report workload collection
            // and count how many times each report appears
            for (WorkloadReportTraceData reportData : reportWorkloadCollection) {
                // HashMap accepts a null key, so reports with no name are counted together under
                // it.
                if (reportCounts.containsKey(reportData.reportName)) {
                    reportCounts.get
                            (reportData.reportName).reportCount++;
                } else {
                    CountedReport countedReport = 
                        new CountedReport(reportData.reportName);
                    reportCounts.put(reportData.reportName, countedReport);
                }
            }
            
            // Create a list and sort it by the number of times a report is
            // used
            List<CountedReport> sortedReports = new ArrayList<CountedReport>();
            sortedReports.addAll(reportCounts.values());
            // compareTo orders by decreasing count, and ties compare as equal. Among reports with
            // the same count, the ones kept at the cut-off follow HashMap iteration order.
            // Example: counts A=5, B=3, C=3, D=1 with a report usage of 2 keep A and either B or
            // C.
            Collections.sort(sortedReports);
            
            // Add the most used reports to the filtering report names set
            int sizeOfSortedReports = sortedReports.size();
            // At most getReportUsage() names are added. Fewer are added when the log has fewer
            // distinct reports, and none when the value is zero or negative. These names join any
            // report names given explicitly.
            for (int ii =0; ii < requestParameters.getReportUsage()
                    && ii < sizeOfSortedReports; ++ii) {
                if (!reportNamesFilter.contains(sortedReports.get(ii).reportName)) {
                    reportNamesFilter.add(sortedReports.get(ii).reportName);
                }
            }
        }
        
        // Sized for one workload per report as a starting capacity; it grows when reports hold
        // more.
        List<WorkloadAggregateTraceData> workloadAggregates 
            = new ArrayList<WorkloadAggregateTraceData>(reportWorkloadCollection.size());
        
        // Pull the report execution time start and end from the
        // requestParameters
        // Filter off any requests that fall outside the time window
        Date requestParametersStartDate = requestParameters.getStartTime();
        Date requestParametersEndDate = requestParameters.getEndTime();
        
        boolean filteringOnTimePeriod = requestParameters.isFilterOnTimePeriod();
        boolean filteringOnDayOfWeek = requestParameters.isFilterOnDaysOfTheWeek();
        
        RequestParameterTimes requestParameterTimes = null;
        // Times of day are only needed when both filters are on. With only the time period on,
        // full dates are compared further down instead, and this stays null.
        if (filteringOnTimePeriod && filteringOnDayOfWeek) {            
            requestParameterTimes = 
                new RequestParameterTimes(requestParameters);
        }
        
        Date reportDataDate = null;
        boolean rejectedByFiltering = false;
        // Filters the incoming report data based on the 
        // filtering data present in the request parameters.
        // If a filter field is empty, it's not applied.
        // Otherwise, the filtered field must match something in the
        // parameters filter.
        // Note that since multiple filters are in play if needed
        // (the special case being the "top usage" filter that adds to
        // the regular report names filter), we want "and" semantics applied
        // here, so we set rejectedByFiltering to true each time we find that
        // a filter isn't met.
        for (WorkloadReportTraceData reportData : reportWorkloadCollection) {
            rejectedByFiltering = false;
            // The date is read only when a time-based filter will use it. Otherwise it keeps its
            // previous value and is not looked at.
            if (filteringOnDayOfWeek || filteringOnTimePeriod ) {
                reportDataDate = reportData.getDateTime();
            }
            
            // When filtering on the day of the week, the time period
            // is checked as a time of day within the allowed days.
            if (filteringOnDayOfWeek) {
                if (!isAllowedDayOfWeek(requestParameters, reportDataDate)) {
                    rejectedByFiltering = true;
                } else if (filteringOnTimePeriod) {
                    if (!isAllowedTimeOfDay(requestParameterTimes, reportDataDate)) {
                        rejectedByFiltering = true;
                    }
                }
            } else {
            
                if (filteringOnTimePeriod) {
                    // Without the day-of-week filter the window is a date-and-time range,
                    // inclusive at both ends. A report stamped exactly at the start or end time is
                    // kept.
                    if (requestParametersStartDate.after(reportDataDate) ||
                            requestParametersEndDate.before(reportDataDate)) {
                        rejectedByFiltering = true;
                    }
                }
            }

            if (!rejectedByFiltering) {
                // With only the top-usage filter on, the package and user sets are empty, so only
                // the most used reports pass.
                if (filteringUsingNames) {
                    // We need to find a name match in at least one of
                    // report, or user, or package.
                    if (!reportNamesFilter.contains(reportData.reportName) &&
                            !userNamesFilter.contains(reportData.userName) &&
                            !packageNamesFilter.contains(reportData.packageName)) {
                        rejectedByFiltering = true;
                    }
                }
            }
            
            if (rejectedByFiltering) {
                continue;
            }
            
            // The aggregate objects are shared with the parsed reports, not copied. A later
            // tearDown of this parser empties their hierarchy and measure lists.
            workloadAggregates.addAll(reportData.getAggregateWorkloadTraces());
        }
        INFO_LOGGER.log(String.format(
                "WorkloadParser.getWorkloads %d workloads match filtering criteria.  " +
                "Note that each report can contain multiple workloads.",
                workloadAggregates.size()));
        return workloadAggregates;
    }
    
        
    /**
     * 
     * @param namesFilter set of names used for filtering
     */
    private void fixNullsInNamesFilter(HashSet<String> namesFilter) {
        // Null names are passed as the string literal "null".
        // So replace them with the empty string.
        // If there's a legitimate use of the string "null" as a 
        // name as well, that one case can't be handled.
        if (namesFilter.contains(NULL_STRING)) {
            // Only the exact string "null" is swapped. The empty string then matches report fields
            // holding an empty name.
            namesFilter.remove(NULL_STRING);
            namesFilter.add("");
        } 
    }
    
    /**
     * @return true if the request parameters has any filtering information
     * set that is used to filter report names.
     */
    private boolean isFilteredOnNames(AdvisorRequestParameters requestParameters) {
        // True when any of the three name lists is non-empty or the top-usage filter is on. A
        // request with all lists empty and usage filtering off skips name filtering entirely.
        return (!(requestParameters.getPackageNames().isEmpty() &&
                requestParameters.getUserNames().isEmpty() && 
                requestParameters.getReportNames().isEmpty()) ||
                requestParameters.isFilterOnReportUsage());
    }
    
    private boolean isAllowedDayOfWeek(AdvisorRequestParameters requestParameters,
            Date reportDataDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(reportDataDate);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int dayOfWeekBitFlag = 0; 
        // Each day maps to its own bit, Monday 1 up to Sunday 64, so flags for several days never
        // overlap. Wednesday gives 4, and Monday to Friday together give 31. The default branch
        // leaves 0 and is not reached, since DAY_OF_WEEK is always one of the seven days.
        switch (dayOfWeek) {
        case Calendar.SUNDAY: // Sunday
            dayOfWeekBitFlag = 64;
            break;
        case Calendar.MONDAY:  // Monday...
            dayOfWeekBitFlag = 1;
            break;
        case Calendar.TUESDAY: 
            dayOfWeekBitFlag = 2;
            break;
        case Calendar.WEDNESDAY: 
            dayOfWeekBitFlag = 4;
            break;
        case Calendar.THURSDAY:
            dayOfWeekBitFlag = 8;
            break;
        case Calendar.FRIDAY: 
            dayOfWeekBitFlag = 16;
            break;
        case Calendar.SATURDAY:  // Saturday
            dayOfWeekBitFlag = 32;
            break;
        default:
            break;
        }
        return requestParameters.isFilterOnDay(dayOfWeekBitFlag);
    }
    
    /**
     * Checks whether the time of day of the request date lies within
     * the start and end times of the request parameters.
     */
    private boolean isAllowedTimeOfDay(RequestParameterTimes requestParameterTimes, Date requestDate) {
        boolean isAllowed = false;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(requestDate);
        int secondsFromMidnight = 
            (calendar.get(Calendar.HOUR_OF_DAY) * MINUTES_AND_SECONDS * MINUTES_AND_SECONDS) + 
            (calendar.get(Calendar.MINUTE) * MINUTES_AND_SECONDS) +
            (calendar.get(Calendar.SECOND));
        // Inclusive at both ends and comparing times of day only, so the date parts of the request
        // start and end play no part. Example: a report at 14:30:15 gives 52215 seconds and passes
        // a 09:00:00 to 17:00:00 window (32400 to 61200).
        if (requestParameterTimes.startSecondFromMidnight <= secondsFromMidnight &&
                secondsFromMidnight <= requestParameterTimes.endSecondsFromMidnight) {
            isAllowed = true;
        }
        return isAllowed;
    }
    
    
    /**
     * Returns the Collection of WorkloadReportTraceData 
     * obtained from the tracing log
     * @return List of WorkloadReportTraceData
     */
    public List<WorkloadReportTraceData> getReportTraces(){
        // Returns the live collection, not a copy. The next parse or tearDown empties it in place.
        parseWorkloadData();
        return reportWorkloadCollection;
    }
    
    /**
     * Return the full pathname of the workload log file currently
     * being used for parsing. Null if the file has not been initialized.
     */
    public String getWorkloadLogPath() {
        String fileName = null;
        if (null != workloadLogfile) {
            fileName = workloadLogfile.getPath();
        }
        return fileName;
    }
    
    
    /**
     * Return the full pathname of the workload log file currently
     * being used for parsing or "unknown" if it hasn't been initialized.
     * The "unknown" is provided for messages that include the log
     * file name.
     */
    public String getWorkloadLogFileNameForTrace() {
        String fileName = null;
        if (null != workloadLogfile) {
            fileName = workloadLogfile.getPath();
        } else {
            fileName = "unknown";
        }
        return fileName;
    }
    

    
    /**
     * Used to clean up the WorkloadParser object
     * Makes all report traces eligible for removal
     * Tells each of the reports to make their aggregate
     * advices eligible for removal.
     */
    public void tearDown(){
        // Each report tears down its aggregates before the list is cleared, so data from earlier
        // getWorkloads or getReportTraces calls is emptied as well.
        if (null != reportWorkloadCollection 
                && (!reportWorkloadCollection.isEmpty())) {
            Iterator<WorkloadReportTraceData> itr = 
                reportWorkloadCollection.iterator();
            WorkloadReportTraceData data = null;
            while (itr.hasNext()) {
                data = itr.next();
                data.tearDown();
            }
            reportWorkloadCollection.clear();
        }
    }
    
    
    
    
}
