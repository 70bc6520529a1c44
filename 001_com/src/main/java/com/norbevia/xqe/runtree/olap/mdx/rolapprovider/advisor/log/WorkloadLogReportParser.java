/*
 * Reads one report element of a workload log from a shared StAX reader and turns it into a report
 * trace record. A new record is created, and the text of each known child is stored on it.
 * Identifiers, package, server group, dispatcher, user and report name are stored as text,
 * dateTime is parsed with the log's date format, and executionTime is stored as a number. An
 * aggregateWorkload child is handed to a nested parser on the same reader. On the closing report
 * tag the record is passed to the workload parser and reading stops; unknown elements are skipped.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.WorkloadParser;
import com.norbevia.xqe.trace.XQELogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.xml.stream.XMLStreamException;

public class WorkloadLogReportParser extends WorkloadLogElementParser 
{
    //parsers
    private final SimpleDateFormat dateFormat = new SimpleDateFormat(LogConstants.REPORT_DATE_TIME_FORMAT_STRING);
    
    /**
     * Strings of the xml element names used by this parser.
     */
    private static final String REQUEST_ID_STRING = "requestID";
    
    private static final String SUB_REQUEST_ID_STRING = "subRequestID";
    
    private static final String PACKAGE_STRING = "package";
    
    private static final String SERVER_GROUP_STRING = "serverGroup";
    
    private static final String DISPATCHER_STRING = "dispatcher";
    
    private static final String USER_STRING = "user";
    
    private static final String REPORT_NAME_STRING = "reportName";
    
    private static final String DATE_TIME_STRING = "dateTime";
    
    private static final String AGGREGATE_WORKLOAD_STRING = "aggregateWorkload";

    /**
     * Static XQELogger used to report parsing problems
     */
    private static final XQELogger INFO_LOGGER = ROLAPLog.getLogger("ROLAPAggregateAdvisor");    

    /**
     * This runs from the base constructor, before instance fields such as dateFormat are assigned,
     * so it may use only static names.
     */
    @Override
    protected void initialize()
    {
    	registerType(PACKAGE_STRING, WorkloadLoggerTypes.ElementEnum.reportElementPackageName);
    	registerType(SERVER_GROUP_STRING, WorkloadLoggerTypes.ElementEnum.reportElementServerGroup);
    	registerType(DISPATCHER_STRING, WorkloadLoggerTypes.ElementEnum.reportElementDispatcher);
    	registerType(USER_STRING, WorkloadLoggerTypes.ElementEnum.reportElementUserName);
    	registerType(REPORT_NAME_STRING, WorkloadLoggerTypes.ElementEnum.reportElementReportName);
    	registerType(REQUEST_ID_STRING, WorkloadLoggerTypes.ElementEnum.reportElementRequestID);
    	registerType(SUB_REQUEST_ID_STRING, WorkloadLoggerTypes.ElementEnum.reportElementSubRequestID);
    	registerType(DATE_TIME_STRING, WorkloadLoggerTypes.ElementEnum.reportElementDateTime);
    	registerType("executionTime",WorkloadLoggerTypes.ElementEnum.reportElementReportExecutionTime);
    	registerType(AGGREGATE_WORKLOAD_STRING,WorkloadLoggerTypes.ElementEnum.reportElementAggregateWorkload);
    	registerType("report",WorkloadLoggerTypes.ElementEnum.reportElementReport);
   }

    @Override
    public boolean parse(WorkloadParser workloadParser, boolean start, WorkloadParser.ParseData parseData)
    {
    	// This local variable shadows the inherited field; it holds the nested aggregate parser's
    	// result, which is combined with this parser's own flag on return.
    	boolean moreDataAvailable = true;

    	if (start)
    	{
    		parseData.createNewReportTraceTraceData();
    		// Fields are set on this record as their elements are read, so child order inside the
    		// report does not matter.
    		WorkloadParser.WorkloadReportTraceData reportData = parseData.getReportWorkloadData();
    		String elementName = null;
			WorkloadLoggerTypes.ElementEnum type = WorkloadLoggerTypes.ElementEnum.unknownElement;

    		try
    		{
    			while (moreDataAvailable && this.locateNextStartOrEndElement()) 
    			{
    				elementName = getElementName();
    				type = getType(elementName);
                    
    				if(isStartElement())
    				{
    					switch(type)
    					{
    					case reportElementRequestID:
    						reportData.setRequestID(this.getElementValue());
    						break;

    					case reportElementSubRequestID:
    						reportData.setSubRequestID(this.getElementValue());
    						break;

    					case reportElementPackageName:
    						reportData.setPackageName(this.getElementValue());
    						break;

    					case reportElementServerGroup:
    						reportData.setServerGroup(this.getElementValue());
    						break;
                            
    					case reportElementDispatcher:
    						reportData.setDispatcher(this.getElementValue());
    						break;

    					case reportElementUserName:
    						reportData.setUserName(this.getElementValue());
    						break;

    					case reportElementReportName:
    						reportData.setReportName(this.getElementValue());
    						break;

    					case reportElementDateTime:
    						try
    						{
    							// The element text must match the log's date pattern from its
    							// start; otherwise a ParseException is thrown and wrapped together
    							// with the log path.
    							reportData.setDateTime(dateFormat.parse(this.getElementValue()));
    						}
    						catch(ParseException ex)
    						{
    							throw new XQERuntimeException(XQEMessageKeys.ROL_ErrorParsingDateInReportInWorkloadLogFile,ex,workloadParser.getWorkloadLogPath());
    						}
    						break;

    					case reportElementReportExecutionTime:
    						// Text that is not a decimal long makes the Long constructor throw
    						// NumberFormatException, which neither catch block here handles.
    						reportData.setReportExecutionTime(new Long(this.getElementValue()));
    						break;

    					case reportElementAggregateWorkload:
    						WorkloadLogAggregateWorkloadParser aggregateWorkloadParser = new WorkloadLogAggregateWorkloadParser();
    						aggregateWorkloadParser.setReader(mReader);
    						// The nested parser consumes the aggregate workload up to its closing
    						// tag, after which this loop carries on with the remaining report
    						// children.
    						moreDataAvailable = aggregateWorkloadParser.parse(workloadParser,start,parseData);
    						break;

    					default:
    						break;
    					}
    				}
    				else if(type == WorkloadLoggerTypes.ElementEnum.reportElementReport)
    				{
    					//need to add in the data into the collection of workload data
    					workloadParser.addWorkloadTraceData(parseData.getReportWorkloadData());
                                
    					//Done with this report, break out of this loop
    					break;
    				}
    			}
    		}
    		catch(XMLStreamException ex)
    		{
    			// Logs the file name, then raises an exception carrying the last element name,
    			// which is null if the first read failed.
    			INFO_LOGGER.log(String.format("WorkloadLogReportParser encountered invalid report element while parsing %s",workloadParser.getWorkloadLogFileNameForTrace()));
    			throw new XQERuntimeException(XQEMessageKeys.ROL_ErrorParsingWorkloadLogFile,ex,elementName,workloadParser.getWorkloadLogPath());
    		}
    	}

    	// If the document ends before the closing report tag, the loop exits without handing the
    	// record to the workload parser, and this returns false.
    	return (moreDataAvailable && isMoreDataAvailable());
    }
}
