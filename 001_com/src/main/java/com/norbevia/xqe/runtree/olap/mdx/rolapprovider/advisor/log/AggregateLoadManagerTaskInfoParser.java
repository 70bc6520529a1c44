package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.util.xml.stax.ChildElementIterator;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * AggregateLoadManagerTaskInfoParser is the class that can be used to parse the in-memory aggregate loading information from the log file.
 */
public class AggregateLoadManagerTaskInfoParser {
    
    /**
     * Filled with the cube name, then suffixed with " began.", " succeeded." or " failed." so all
     * three log lines share one text.
     */
    private static final String LOG_MSG_PARSING_LOADING_INFO = "Parsing the in-memory aggregate loading information from the log file for the cube %s";
    
    /**
     * Name of the cube.
     */
    private String cubeName;
    
    /**
     * File that the parser reads from.
     * @see #setLogFile(File)
     */
    private File logFile;
    
    /**
     * FileInputStream that the parser opens.
     * It is set in the 'openLog()' method and closed in the 'closeLog()' method.
     * @see #setLogFile(File)
     */
    private FileInputStream logFileInputStream;
    
    
    /**
     * Creates a new <code>AggregateLoadManagerTaskInfoParser</code> for the cube.
     * @param theCubeName
     *   The name of the cube.
     */
    public AggregateLoadManagerTaskInfoParser(final String theCubeName){

        // The cube name is used only in log and exception messages; the file location comes from
        // the next line.
        this.cubeName = theCubeName;

        // The default file path is derived from the cube name; setLogFile can replace it before
        // parsing.
        String logFileName = AggregateLoadInfoLogFileUtility.getLogFileName(theCubeName);
        setLogFile(new File(logFileName));
    }
    
    
    /**
     * The stream is opened fresh on every parse, so a new file set here takes effect on the next
     * parse call.
     */
    public void setLogFile(final File theLogFile){
        this.logFile = theLogFile;
    }
    
    
    /**
     * A missing file is not an error: the stream stays null, createLogReader returns null, and
     * parsing yields an empty list.
     */
    private void openLog() throws FileNotFoundException {
        if (this.logFile.exists()){
            this.logFileInputStream = new FileInputStream(this.logFile);
        }
    }
    
    
    /**
     * Clearing the field lets a second close, or a close after a failed open, do nothing.
     */
    private void closeLog() throws IOException {
        if (this.logFileInputStream != null){
            this.logFileInputStream.close();
            this.logFileInputStream = null;
        }
    }
    
    
    /**
     * Returns null when no file was opened or the document has no element. The root element is
     * accepted on its namespace alone; its local name is used only in the error message.
     */
    private XMLStreamReader createLogReader() throws XMLStreamException {
        XMLStreamReader reader = null;
        
        if (this.logFileInputStream != null){
            reader = StaxUtil.createXMLStreamReader(this.logFileInputStream);
            
            boolean valid = StaxUtil.moveToElement(reader);
            if (valid){
                String elementName = reader.getLocalName();
                
                // Verify if the root xml element is the expected element.               
                String namespaceURI = reader.getNamespaceURI();
                if (!LogConstants.NAMESPACE.equals(namespaceURI)){
                    this.throwXQERuntimeExceptionThatElementWasUnexpected(elementName);
                }
            }
            else {
                // An empty document is handled the same way as a missing file.
                reader = null;
            }
        }
        
        return reader;
    }
    
    
    /**
     * Returns null, not an exception, when the file is missing, empty or holds no
     * aggregateLoadManagerTaskInfo element.
     */
    public AggregateLoadManagerTaskInfo parseLastAggregateLoadManagerTaskInfo(){
        
        AggregateLoadManagerTaskInfo aggregateLoadManagerTaskInfo = null;
        
        // Passing false keeps only the latest entry while parsing, so the list holds at most one
        // element.
        List<AggregateLoadManagerTaskInfo> aggregateLoadManagerTaskInfos = this.parseAggregateLoadManagerTaskInfos(false);
        
        if (!aggregateLoadManagerTaskInfos.isEmpty()){
            int indexOfLastLoadManagerTaskInfo = aggregateLoadManagerTaskInfos.size() - 1;            
            aggregateLoadManagerTaskInfo = aggregateLoadManagerTaskInfos.get(indexOfLastLoadManagerTaskInfo);
        }
        
        return aggregateLoadManagerTaskInfo;
    }
    
    
    public List<AggregateLoadManagerTaskInfo> parseAggregateLoadManagerTaskInfos(){
        
        return this.parseAggregateLoadManagerTaskInfos(true);
    }
    
    
    /**
     * On success the result is never null. Any failure, including an unexpected root namespace, is
     * logged and rethrown as one XQERuntimeException carrying the file path and cube name.
     */
    private List<AggregateLoadManagerTaskInfo> parseAggregateLoadManagerTaskInfos(final boolean isAllTaskInfoRequired){
        
        List<AggregateLoadManagerTaskInfo> aggregateLoadManagerTaskInfos = null;
        
        try {
            ROLAPLog.log("ROLAPAggregateAdvisor", 
                         String.format(AggregateLoadManagerTaskInfoParser.LOG_MSG_PARSING_LOADING_INFO + " began.", 
                                       this.cubeName));
            
            // Must run before createLogReader, which reads the stream this call sets.
            this.openLog();
            XMLStreamReader reader = this.createLogReader();
            
            aggregateLoadManagerTaskInfos = this.parseAggregateLoadManagerTaskInfos(reader, isAllTaskInfoRequired);
            
            ROLAPLog.log("ROLAPAggregateAdvisor", 
                    String.format(AggregateLoadManagerTaskInfoParser.LOG_MSG_PARSING_LOADING_INFO + " succeeded.",
                                  this.cubeName));
        }
        catch (Exception ex) {
            
            ROLAPLog.logError("ROLAPAggregateAdvisor",
                              String.format(AggregateLoadManagerTaskInfoParser.LOG_MSG_PARSING_LOADING_INFO + " failed.",
                                            this.cubeName),
                              ex);    

            throw new XQERuntimeException(XQEMessageKeys.ROL_WorkloadLogFileCouldNotBeParsed, 
                                          ex, 
                                          this.logFile.getAbsolutePath(), 
                                          this.cubeName);    
        }
        finally {
            // Closing always runs. A failure here is only logged, so it never hides the parse
            // result or the original exception.
            try { this.closeLog(); } 
            catch (Exception ex) {
                ROLAPLog.logError("ROLAPAggregateAdvisor",
                                  String.format("The log file %s for the cube %s could not be closed.",
                                                this.logFile.getAbsolutePath(), 
                                                this.cubeName), 
                                  ex);    
            }
        }
        
        return aggregateLoadManagerTaskInfos;
    }
    
    
    /**
     * Parses the AggregateLoadManagerTaskInfos from the XML log using the reader.
     * @param reader
     *   The StAX reader used to parse the XML log.
     * @param isAllTaskInfoRequired
     *   Whether all task infos are kept or only the last one.
     * @return List&lt;AggregateLoadManagerTaskInfo&gt;
     *   The parsed AggregateLoadManagerTaskInfos.
     */
    private List<AggregateLoadManagerTaskInfo> parseAggregateLoadManagerTaskInfos(final XMLStreamReader reader,
                                                                                  final boolean isAllTaskInfoRequired){
        // Starts empty so callers get an empty list when the reader is null.
        List<AggregateLoadManagerTaskInfo> aggregateLoadManagerTaskInfos = new ArrayList<AggregateLoadManagerTaskInfo>();
        try {
            if (reader != null){
                
                ChildElementIterator rootChildElementIterator = new ChildElementIterator(reader);

                // iterate over each child element of the root element; other elements than aggregateLoadManagerTaskInfo are skipped
                while (rootChildElementIterator.next()){
                    
                    String elementName = reader.getLocalName();

                    if ("aggregateLoadManagerTaskInfo".equals(elementName)) {
                        AggregateLoadManagerTaskInfo aggregateLoadManagerTaskInfo = this.parseAggregateLoadManagerTaskInfo(reader);
                        
                        // When not keeping all entries, the first entry is added and each later
                        // one overwrites index 0. The list ends up holding only the last entry in
                        // document order.
                        if (isAllTaskInfoRequired || aggregateLoadManagerTaskInfos.isEmpty()){
                            aggregateLoadManagerTaskInfos.add(aggregateLoadManagerTaskInfo);                            
                        }
                        else {
                            aggregateLoadManagerTaskInfos.set(0, aggregateLoadManagerTaskInfo);
                        }
                    }
                    else {
                        // Unknown elements at this level are skipped together with their subtree,
                        // unlike deeper levels where they are rejected.
                        StaxUtil.moveToEndElement(reader, 0);
                    }
                }
            }
        }
        catch (XMLStreamException ex) {
            // A stream error here is logged and not rethrown, so the caller receives the entries
            // parsed before the error.
            ROLAPLog.log("ROLAPAggregateAdvisor",
                         String.format("Parsing the workload log file %s for the cube %s terminated with the exception: %s",
                                       this.logFile.getAbsolutePath(),
                                       this.cubeName,
                                       ex));
        }
        return aggregateLoadManagerTaskInfos;
    }

    
    
    
    /**
     * Parses the aggregateLoadManagerTaskInfo element and returns the corresponding AggregateLoadManagerTaskInfo object.
     * 
     * @param reader
     *            The XMLStreamReader used to parse the log. The reader's current position is at the expected element.
     * @return The parsed AggregateLoadManagerTaskInfo object.
     */
    private AggregateLoadManagerTaskInfo parseAggregateLoadManagerTaskInfo(final XMLStreamReader reader) {
        
        String elementName = reader.getLocalName();
        
        try {
            AggregateLoadManagerTaskInfo aggregateLoadManagerTaskInfo = new AggregateLoadManagerTaskInfo();

             // Each next() positions the reader on the following child start element of this
             // element.
             ChildElementIterator aggregateLoadManagerTaskInfoChildElementIterator = new ChildElementIterator(reader);

             // iterate over each child element of the aggregateLoadManagerTaskInfo element; ensure the child elements are expected elements
             while (aggregateLoadManagerTaskInfoChildElementIterator.next()) {
                 this.parseAggregateLoadManagerTaskInfoChild(reader, aggregateLoadManagerTaskInfo);
             }
             
             return aggregateLoadManagerTaskInfo;
        }
        catch (Exception ex) {
            // Rewraps the exception with this element's name unless it is already an
            // XQERuntimeException.
            throw this.createXQERuntimeExceptionThatExceptionWasUnexpected(elementName, ex);
        }
    }
    

    private void parseAggregateLoadManagerTaskInfoChild(final XMLStreamReader reader, 
                                                        final AggregateLoadManagerTaskInfo aggregateLoadManagerTaskInfo) {
        String elementName = reader.getLocalName();
        
        try {
            if ("loadStartTime".equals(elementName)){
                long loadStartTime = parseDateTime(reader);
                aggregateLoadManagerTaskInfo.setLoadStartTime(loadStartTime);
            }
            else if ("loadEndTime".equals(elementName)){
                long loadEndTime = parseDateTime(reader);
                aggregateLoadManagerTaskInfo.setLoadEndTime(loadEndTime);
            }
            else if ("aggregateXML".equals(elementName)){
                // getElementText fails when the element contains child elements, so aggregateXML
                // must hold text only.
                String escapedAggregateXML = reader.getElementText();
                // The reader resolves one level of entities. This call resolves a second level,
                // which undoes escaping that was applied twice. For example, "&amp;lt;" in the
                // file becomes "&lt;" from the reader and then "<".
                String aggregateXML = StringEscapeUtils.unescapeXml(escapedAggregateXML);
                aggregateLoadManagerTaskInfo.setAggregateXML(aggregateXML);
            }
            else if ("aggregateLoadTaskInfos".equals(elementName)){
                this.parseAggregateLoadTaskInfos(reader, aggregateLoadManagerTaskInfo);
            }
            else {
                // Inside a task info, any unknown child element fails the whole parse.
                throwXQERuntimeExceptionThatElementWasUnexpected(elementName);
            }
        }
        catch (Exception ex) {
            // Passes an existing XQERuntimeException through unchanged, so the innermost element
            // name is the one reported.
            throw this.createXQERuntimeExceptionThatExceptionWasUnexpected(elementName, ex);
        }
    }


    private void parseAggregateLoadTaskInfos(final XMLStreamReader reader, 
                                             final AggregateLoadManagerTaskInfo aggregateLoadManagerTaskInfo) {
        String elementName = reader.getLocalName();
        
        try {
            ChildElementIterator aggregateLoadTaskInfoElementIterator = new ChildElementIterator(reader);
            
            // iterate over each child element of the aggregateLoadTaskInfos element; ensure the child elements are aggregateLoadTaskInfo elements
            while (aggregateLoadTaskInfoElementIterator.next()) {
                String childElementName = reader.getLocalName();
                
                if ("aggregateLoadTaskInfo".equals(childElementName)) {
                    AggregateLoadTaskInfo aggregateLoadTaskInfo = this.parseAggregateLoadTaskInfo(reader);
                    aggregateLoadManagerTaskInfo.addAggregateLoadTaskInfo(aggregateLoadTaskInfo);
                }
                else {
                    throwXQERuntimeExceptionThatElementWasUnexpected(childElementName);

                }
            }
        }
        catch (Exception ex) {
            throw this.createXQERuntimeExceptionThatExceptionWasUnexpected(elementName, ex);
        }
    }


    /**
     * Parses the aggregateLoadTaskInfo element and returns the corresponding AggregateLoadTaskInfo object.
     * 
     * @param reader
     *            The XMLStreamReader used to parse the log. The reader's current position is at the expected element.
     * @return The parsed AggregateLoadTaskInfo object.
     */
    private AggregateLoadTaskInfo parseAggregateLoadTaskInfo(final XMLStreamReader reader) {
        
        String elementName = reader.getLocalName();
        
        try {
            AggregateLoadTaskInfo aggregateLoadTaskInfo = new AggregateLoadTaskInfo();

             ChildElementIterator aggregateLoadTaskInfoChildElementIterator = new ChildElementIterator(reader);

             // iterate over each child element of the aggregateLoadTaskInfo element; ensure the child elements are expected elements
             while (aggregateLoadTaskInfoChildElementIterator.next()) {
                 this.parseAggregateLoadTaskInfoChild(reader, aggregateLoadTaskInfo);
             }
             
             return aggregateLoadTaskInfo;
        }
        catch (Exception ex) {
            throw this.createXQERuntimeExceptionThatExceptionWasUnexpected(elementName, ex);
        }
    }
    

    private void parseAggregateLoadTaskInfoChild(final XMLStreamReader reader, 
                                                 final AggregateLoadTaskInfo aggregateLoadTaskInfo) {
        String elementName = reader.getLocalName();
        
        try {
            if ("aggregateName".equals(elementName)){
                String aggregateName = reader.getElementText();
                aggregateLoadTaskInfo.setAggregateName(aggregateName);
            }
            else if ("aggregateSizeInBytes".equals(elementName)){
                // Fields with no element keep their default of 0.
                long aggregateSizeInBytes = parseLong(reader);
                aggregateLoadTaskInfo.setAggregateSizeInBytes(aggregateSizeInBytes);
            }
            else if ("aggregateSizeInCells".equals(elementName)){
                long aggregateSizeInCells = parseLong(reader);
                aggregateLoadTaskInfo.setAggregateSizeInCells(aggregateSizeInCells);
            }
            else if ("aggregateLoadTime".equals(elementName)){
                long aggregateLoadTime = parseLong(reader);
                aggregateLoadTaskInfo.setAggregateLoadTime(aggregateLoadTime);
            }
            else if ("aggregateLoadExceptionInfo".equals(elementName)){
                AggregateLoadExceptionInfo aggregateLoadExceptionInfo = this.parseAggregateLoadExceptionInfo(reader);
                aggregateLoadTaskInfo.setAggregateLoadExceptionInfo(aggregateLoadExceptionInfo);
            }
            else {
                throwXQERuntimeExceptionThatElementWasUnexpected(elementName);
            }
        }
        catch (Exception ex) {
            throw this.createXQERuntimeExceptionThatExceptionWasUnexpected(elementName, ex);
        }
    }

    
    /**
     * Recurses through exceptionCauseInfo, so the nesting depth equals the depth of the logged
     * cause chain.
     */
    private AggregateLoadExceptionInfo parseAggregateLoadExceptionInfo(final XMLStreamReader reader) {

        String elementName = reader.getLocalName();
        
        try {
            AggregateLoadExceptionInfo aggregateLoadExceptionInfo = new AggregateLoadExceptionInfo();

             ChildElementIterator aggregateLoadExceptionInfoChildElementIterator = new ChildElementIterator(reader);

             // iterate over each child element of the aggregateLoadExceptionInfo element; ensure the child elements are expected elements
             while (aggregateLoadExceptionInfoChildElementIterator.next()) {
                 this.parseAggregateLoadExceptionInfoChild(reader, aggregateLoadExceptionInfo);
             }
             
             return aggregateLoadExceptionInfo;
        }
        catch (Exception ex) {
            throw this.createXQERuntimeExceptionThatExceptionWasUnexpected(elementName, ex);
        }
    }
    
    private void parseAggregateLoadExceptionInfoChild(final XMLStreamReader reader,
                                                      AggregateLoadExceptionInfo aggregateLoadExceptionInfo) {
        String elementName = reader.getLocalName();
        
        try {
            if ("exceptionClassName".equals(elementName)){
                String exceptionClassName = reader.getElementText();
                aggregateLoadExceptionInfo.setExceptionClassName(exceptionClassName);
            }
            else if ("exceptionMessage".equals(elementName)){
                String escapedExceptionMessage = reader.getElementText();
                // Unescaped a second time for the same reason as aggregateXML.
                String exceptionMessage = StringEscapeUtils.unescapeXml(escapedExceptionMessage);
                aggregateLoadExceptionInfo.setExceptionMessage(exceptionMessage);
            }
            else if ("exceptionCauseInfo".equals(elementName)){
                AggregateLoadExceptionInfo exceptionCauseInfo = this.parseAggregateLoadExceptionInfo(reader);
                aggregateLoadExceptionInfo.setExceptionCauseInfo(exceptionCauseInfo);
            }
            else {
                throwXQERuntimeExceptionThatElementWasUnexpected(elementName);
            }
        }
        catch (Exception ex) {
            throw this.createXQERuntimeExceptionThatExceptionWasUnexpected(elementName, ex);
        }
    }
    
    
    /**
     * This will parse a long from the content value of the open element.
     * 
     * @param reader
     *            The XMLStreamReader used to parse the log.
     * @return The parsed long.
     * @throws XMLStreamException
     *             If the element text cannot be read.
     */
    private long parseLong(final XMLStreamReader reader) throws XMLStreamException {
        String valueString = reader.getElementText();        
        // Blank text or a value outside the long range throws NumberFormatException. The caller
        // wraps it in an XQERuntimeException.
        long valueLong = Long.parseLong(valueString);
        return valueLong;
    }
    
    /**
     * Returns epoch milliseconds, read in the JVM default time zone because the pattern has no
     * zone field.
     */
    private long parseDateTime(final XMLStreamReader reader) throws XMLStreamException, ParseException {
        String valueString = reader.getElementText();
        
        // A new SimpleDateFormat is created on each call because instances are not safe for
        // concurrent use. The text must include milliseconds after the seconds, for example
        // "…12:30:45.123", or parsing throws ParseException.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        
        long valueLong = dateFormat.parse(valueString).getTime();
        
        return valueLong;
    }
    
    /**
     * Creates a XQERuntimeException that wraps the unexpected exceptions.
     * 
     * @param elementName
     *            The name of the element for which the exception occurred.
     * @param ex
     *            Unexpected Exception
     * @return the given exception if it is already a XQERuntimeException, otherwise a new XQERuntimeException wrapping it.
     */
    private XQERuntimeException createXQERuntimeExceptionThatExceptionWasUnexpected(final String elementName, final Exception ex) {
        // The pass-through stops each nested level from wrapping the same failure again.
        if (ex instanceof XQERuntimeException) {
            return (XQERuntimeException)ex;
        }
        else {
            return new XQERuntimeException(XQEMessageKeys.ROL_WorkloadLogParserEncounteredUnexpectedException, ex, elementName);
        }
    }
    
    
    /**
     * Throws a XQERuntimeException stating that the element was unexpected.
     * 
     * @param elementName
     *            Name of the unexpected element.
     * @throws XQERuntimeException
     *             always.
     */
    private void throwXQERuntimeExceptionThatElementWasUnexpected(final String elementName) throws XQERuntimeException {
        // Declared void but never returns normally, so callers need no code after the call.
        throw new XQERuntimeException(XQEMessageKeys.ROL_WorkloadLogParserFoundUnexpectedElement, elementName);
    }
}
