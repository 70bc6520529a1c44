/*
 * Writes the workload of each query on one ROLAP cube as XML records appended to that cube's log
 * file, for the aggregate advisor. startLogging reads the dispatcher path and server group from
 * the content manager into fields, opens the cube's log file in append mode and writes the root
 * header only when the file is new or empty. Each logWorkloadInfo call then appends one report
 * element through that same stream, with those two fields in it. stopLogging and clearLogs close
 * the stream, and clearLogs also deletes the file and may reopen it. The public operations are
 * synchronized, because the stream and the initialized flag are shared between calls.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log;

import com.norbevia.pogo.contentmanager.CMClass;
import com.norbevia.xqe.bibushandler.content.ContentManager;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.WorkloadInfo;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.WorkloadLogger;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.Element;

/**
 * This class is responsible for creating query run logs for specific log/history
 * to make it usable for the aggregate advisor.
 */
public class QueryDetailedInfoLogger extends WorkloadLogger {
    /**
     * These names are both requested as properties from the content manager and looked up as child
     * elements of each returned item; VALUE_STRING names the child element that holds the text.
     */
    private static final String CM_PROPERTY_DISPATCHER_PATH = "dispatcherPath";
    private static final String CM_PROPERTY_DISPATCHER_ID = "dispatcherID";
    private static final String CM_PROPERTY_SERVERGROUP = "serverGroup";
    private static final String VALUE_STRING = "value";

    /**
     * Null until startLogging succeeds and again after closeOutputStream; logWorkloadInfo writes
     * nothing while it is null.
     */
    private FileOutputStream mOutputStream;
    /**
     * Stays null if no dispatcher item had a server group value, and is then written as an empty
     * serverGroup element.
     */
    private String mServerGroup;
    private String mDispatcher;

    public QueryDetailedInfoLogger(ROLAPCube cube) {
        super(cube);
    }

    /**
     * @see WorkloadLogger#isLoggingEnabledForCube()
     */
    @Override
    public boolean isLoggingEnabledForCube() {
        // startLogging checks this flag and returns without opening the file when it is false.
        return mCube.getConfigIsAggregateLoggingEnabled();
    }

    private String getServerGroup() {
        return mServerGroup;
    }

    private String getDispatcher() {
        return mDispatcher;
    }

    /**
     * @return OutputStream for cube
     */
    public FileOutputStream getOutputStream(){
        return mOutputStream;
    }

    /**
     * Starts logging for the given props cube.
     * To prevent events getting lost the logging must have been started first,
     * cf. {@link #logWorkloadInfo(WorkloadInfo) logWorkloadInfo}.
     */
    @Override
    public synchronized void startLogging() {
        // Once initialized, a repeated call does nothing, so the file is not reopened and the
        // header is not written a second time.
        if (isLoggingInitialized()) {
            return;
        }

        if (!isLoggingEnabledForCube()) {
            return;
        }

        //read the dispatcher and server group
        try {
            // The loop overwrites both fields for every cm:dispatcher item, so with several
            // dispatchers the last item's values win. The server group is read only when its value
            // child exists, while the dispatcher path is read without that check.
            List<CMClass> cmQueryResult = ContentManager.getProperties("/configuration/descendant::dispatcher", CM_PROPERTY_DISPATCHER_PATH, CM_PROPERTY_DISPATCHER_ID, CM_PROPERTY_SERVERGROUP);
            for(CMClass cmClass : cmQueryResult){
                if(cmClass.getCMClassName().equals("cm:dispatcher")){
                    Element itemElement = cmClass.getItemElement();
                    Element dispatcherPath  = itemElement.element(CM_PROPERTY_DISPATCHER_PATH);
                    Element dispatcherPathValue = dispatcherPath.element(VALUE_STRING);
                    mDispatcher = dispatcherPathValue.getText();

                    Element serverGroup = itemElement.element(CM_PROPERTY_SERVERGROUP);
                    Element serverGroupValue = serverGroup.element(VALUE_STRING);
                    if( serverGroupValue != null ){
                        mServerGroup = serverGroupValue.getText();
                    }
                }

            }

            File file = new File(LogUtility.getWorkloadLogFileName(getCubeName(), true));
            // Existence is checked before the stream is opened, because opening it creates the
            // file. The flag selects append mode for an existing file and, together with the
            // length, decides whether the header is written.
            boolean fileExisted = file.exists();
            FileOutputStream fileOutputStream = new FileOutputStream(file, fileExisted);

            // A new or zero-length file, for example one just deleted by clearLogs and recreated,
            // gets the header. The writer is flushed but its root element is left open, so report
            // elements appended later follow the opening tag.
            if (!fileExisted || file.length() == 0) {
            	//The file is new or empty, write the header
                XMLStreamWriter writer = StaxUtil.createXMLStreamWriter(fileOutputStream);
                writer.setPrefix("olap", "http://www.vendor.example/olap/rolap/advisor");
                writer.writeStartDocument();
                writer.writeStartElement("http://www.vendor.example/olap/rolap/advisor", "aggregateWorkloads");
                writer.writeAttribute("cube", getCubeName());
                writer.writeNamespace("olap", "http://www.vendor.example/olap/rolap/advisor");
                writer.writeAttribute("version", "1.0");
                writer.flush();
            }

            // The stream is stored only after the header step succeeds; any failure is wrapped in
            // XQERuntimeException before initialized is set.
            mOutputStream = fileOutputStream;
        } catch (Exception e) {
            //this needs to be handled better
            throw new XQERuntimeException(e);
        }

        // This is reached only on success, so after a failure a later call starts over.
        initialized = true;
    }

    /**
     * Stops logging for the given props cube.
     * <p>
     * The workload log file is closed.
     */
    @Override
    public synchronized void stopLogging() {
        initialized = false;
        try{
            // A failure on close is only logged, so stopping never throws and the flag is already
            // false.
            closeOutputStream();
        } catch(IOException ioe){
            logger.log("Error closing the workload log file: ", ioe);
        }
    }

    /**
     * Clears the workload log file for the cube.
     *
     * If the file is opened, it is closed, deleted, and re-created.
     * If the file is not opened, it is deleted.
     */
    @Override
    public synchronized void clearLogs() {
        try {
            // Whether a stream was open is recorded before closeOutputStream sets it to null,
            // because that decides at the end whether logging restarts.
            boolean outputStreamExists = (mOutputStream != null);
            closeOutputStream();
            String logFilePath = LogUtility.getWorkloadLogFileName(getCubeName(), true);
            File file = new File(logFilePath);
            // If the file is missing, the method returns here and does not restart logging, even
            // when a stream had been open.
            if (!file.exists()) {
                logger.log("Workload log file does not exist: " + logFilePath);
                return;
            }

            // A failed delete is only logged. Execution continues, so a restart then appends to
            // the surviving non-empty file without writing a new header.
            boolean bDeleted = file.delete();
            if (!bDeleted) {
                logger.log("Could not delete workload log file: " + logFilePath);
            }
            else {
                logger.log("Deleted workload log file: " + logFilePath);
            }

            if (outputStreamExists) {
                logger.log("Recreating workload log file: " + logFilePath);
                // The flag is reset because startLogging returns at once while it is still set;
                // the restart then reopens the file and writes the header.
                initialized = false;
                startLogging();
            }
        } catch (Exception e) {
            logger.log("Error clearing workload log for cube: " + getCubeName());
            throw new XQERuntimeException(e);
        }
    }

    /**
     * Closes the output stream.
     * @throws IOException if closure fails
     */
    private synchronized void closeOutputStream() throws IOException {
        // Setting the field to null after closing makes a second close a no-op and makes
        // logWorkloadInfo skip writing.
        if (mOutputStream != null) {
            mOutputStream.close();
            mOutputStream = null;
        }
    }

    /**
     * Logs the workload summary info.
     * @param workloadInfo The workload info summary object
     */
    @Override
    public synchronized void logWorkloadInfo(WorkloadInfo workloadInfo) {
        try {
            // Info that the superclass check marks as coming from an aggregate load is not logged.
            if (isWorkloadInfoFromAggregateLoad(workloadInfo)) return;

            FileOutputStream fos = getOutputStream();
            // Calls made before startLogging or after stop or clear are dropped silently.
            if(fos == null) return;

            // A fresh writer is created on the shared stream for each call. It writes one complete
            // report element and flushes it, with no document start, so the file holds the header
            // followed by a series of report elements.
            XMLStreamWriter writer = StaxUtil.createXMLStreamWriter(fos);
            writer.setPrefix("olap", "http://www.vendor.example/olap/rolap/advisor");
            writer.writeStartElement("http://www.vendor.example/olap/rolap/advisor", "report");
            //TODO: when does this get refreshed?  i.e. norbevia restarts etc.
            writer.writeStartElement("http://www.vendor.example/olap/rolap/advisor", "requestID");
            writer.writeCharacters(workloadInfo.getRequestID());
            writer.writeEndElement();
            writer.writeStartElement("http://www.vendor.example/olap/rolap/advisor", "subRequestID");
            writer.writeCharacters(workloadInfo.getSubRequestID());
            writer.writeEndElement();
            writer.writeStartElement("http://www.vendor.example/olap/rolap/advisor", "package");
            writer.writeCharacters(workloadInfo.getPackageName());
            writer.writeEndElement();
            writer.writeStartElement("http://www.vendor.example/olap/rolap/advisor", "serverGroup");
            // A null server group gives an empty element; the dispatcher value has no such check.
            if (getServerGroup() != null) {
                writer.writeCharacters(getServerGroup());
            }
            writer.writeEndElement();
            writer.writeStartElement("http://www.vendor.example/olap/rolap/advisor", "dispatcher");
            writer.writeCharacters(getDispatcher());
            writer.writeEndElement();
            writer.writeStartElement("http://www.vendor.example/olap/rolap/advisor", "user");
            writer.writeCharacters(workloadInfo.getUser());
            writer.writeEndElement();
            writer.writeStartElement("http://www.vendor.example/olap/rolap/advisor", "reportName");
            writer.writeCharacters(workloadInfo.getReportName());
            writer.writeEndElement();
            writer.writeStartElement("http://www.vendor.example/olap/rolap/advisor", "dateTime");
            // The date is formatted with the format from LogUtility, so it matches whatever else
            // reads that format.
            writer.writeCharacters(LogUtility.generateReportDateTimeFormat().format(workloadInfo.getDateTime()));
            writer.writeEndElement();
            //WorkloadEntries
            Collection<WorkloadInfo.WorkloadEntry> workloadEntries = workloadInfo.getWorkloadEntries();
            // Entries are written in the collection's iteration order, each as an
            // aggregateWorkload element inside the report and before the report's executionTime.
            for(WorkloadInfo.WorkloadEntry workloadEntry : workloadEntries){
                logWorkloadEntry(workloadEntry, writer);
            }
            //Execution Time
            writer.writeStartElement("http://www.vendor.example/olap/rolap/advisor", "executionTime");
            // This is the total time for the report, separate from the executionTime each entry
            // writes inside its statistics.
            writer.writeCharacters(Long.toString(workloadInfo.getExecutionTime()));
            writer.writeEndElement();
            // Closes the report element.
            writer.writeEndElement();
            writer.flush();
        } catch (XMLStreamException e) {
            throw new XQERuntimeException(e);
        }

    }

    /**
     * Writes one aggregateWorkload element holding the entry's measures, its hierarchies grouped
     * by dimension, and its statistics.
     */
    private void logWorkloadEntry(WorkloadInfo.WorkloadEntry workloadEntry, XMLStreamWriter writer) throws XMLStreamException {
        //Start of aggregateWorkload element writing
        writer.writeStartElement("http://www.vendor.example/olap/rolap/advisor", "aggregateWorkload");
        //Measures
        writer.writeStartElement("http://www.vendor.example/olap/rolap/advisor", "measures");
        // TODO missing package name
        for(String name : workloadEntry.getMeasures()){
            writer.writeStartElement("http://www.vendor.example/olap/rolap/advisor", "measure");
            writer.writeCharacters(name);
            writer.writeEndElement();
        }
        writer.writeEndElement();

        //hierarchies
        writer.writeStartElement("http://www.vendor.example/olap/rolap/advisor", "hierarchies");
        // The outer key is the dimension name and the inner key the hierarchy name. For example
        // {Geography: {Region: rec}} becomes hierarchy name="Region" dimension="Geography"
        // memberCount=rec's count. Output follows the maps' key iteration order.
        Map<String, Map<String, WorkloadInfo.HierarchyRecord>> metadataMap = workloadEntry.getMetadataMap();
        for(String dimensionName : metadataMap.keySet()){
            Map<String, WorkloadInfo.HierarchyRecord> dimension = metadataMap.get(dimensionName);      // <Region, hierrecord>
            for(String hierName : dimension.keySet()){
                writer.writeStartElement("http://www.vendor.example/olap/rolap/advisor", "hierarchy");
                writer.writeAttribute("name", hierName);
                writer.writeAttribute("dimension", dimensionName);
                WorkloadInfo.HierarchyRecord hierRecord = dimension.get(hierName);
                writer.writeAttribute("memberCount", Integer.toString(hierRecord.getMemberCount()));
                // Each hierarchy holds exactly one level element, named from the record, and that
                // level contains all of the record's members.
                writer.writeStartElement("http://www.vendor.example/olap/rolap/advisor", "level");
                writer.writeAttribute("name", hierRecord.getLevelName());

                List<WorkloadInfo.MemberRecord> members = hierRecord.getMembers();
                // Each member is written as a member element wrapping a single mun element with
                // the member's text.
                for(WorkloadInfo.MemberRecord member: members){
                    writer.writeStartElement("http://www.vendor.example/olap/rolap/advisor", "member");
                    writer.writeStartElement("http://www.vendor.example/olap/rolap/advisor", "mun");
                    writer.writeCharacters(member.getMun());
                    writer.writeEndElement();
                    writer.writeEndElement();
                }
                //End level
                writer.writeEndElement();
                //End hierarchy
                writer.writeEndElement();
            }
        }

        // Closes the hierarchies element opened before the dimension loop.
        writer.writeEndElement(); //End hierarchies

        //Statistics
        writer.writeStartElement("http://www.vendor.example/olap/rolap/advisor", "statistics");
        writer.writeStartElement("http://www.vendor.example/olap/rolap/advisor", "numberOfRows");
        writer.writeCharacters(Long.toString(workloadEntry.getNumberOfRows()));
        writer.writeEndElement();
        //cache hit
        writer.writeStartElement("http://www.vendor.example/olap/rolap/advisor", "cacheHit");
        // The boolean is written as true or false, and the access type below as its decimal
        // integer text.
        writer.writeCharacters(Boolean.toString(workloadEntry.isCacheHit()));
        writer.writeEndElement();
        //access type
        writer.writeStartElement("http://www.vendor.example/olap/rolap/advisor", "accessType");
        //What additional data is required for access type
        writer.writeCharacters(Integer.toString(workloadEntry.getAccessType()));
        writer.writeEndElement();
        writer.writeStartElement("http://www.vendor.example/olap/rolap/advisor", "aggregateName");
        writer.writeCharacters(workloadEntry.getAggregateName());
        writer.writeEndElement();
        writer.writeStartElement("http://www.vendor.example/olap/rolap/advisor", "executionTime");
        writer.writeCharacters(Long.toString(workloadEntry.getExecutionTime()));
        writer.writeEndElement();
        //End statistics
        writer.writeEndElement();
        //End start Aggregate workload
        writer.writeEndElement();
    }



}
