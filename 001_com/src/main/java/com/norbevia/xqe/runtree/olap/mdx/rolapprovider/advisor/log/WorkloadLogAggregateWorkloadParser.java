/*
 * Reads one aggregateWorkload element of a workload log through a shared StAX reader and records
 * its content in the parse data. It starts a new aggregate workload record and adds the text of
 * each measure child. Hierarchy and statistics children are handed to fresh parsers that read from
 * the same reader. The closing aggregateWorkload tag finishes the record and ends the loop.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.WorkloadParser;

import javax.xml.stream.XMLStreamException;

public class WorkloadLogAggregateWorkloadParser extends WorkloadLogElementParser 
{
    @Override
    protected void initialize()
    {
        registerType("measure", WorkloadLoggerTypes.ElementEnum.aggregateWorkloadElementMeasure);
        registerType("hierarchy", WorkloadLoggerTypes.ElementEnum.aggregateWorkloadElementHierarchy);
        registerType("statistics", WorkloadLoggerTypes.ElementEnum.statisticsElement);
        // Registering the aggregateWorkload name lets the loop recognize the closing tag that ends
        // it.
        registerType("aggregateWorkload",WorkloadLoggerTypes.ElementEnum.reportElementAggregateWorkload);
    }
    
    @Override
    public boolean parse(WorkloadParser workloadParser, boolean start, WorkloadParser.ParseData parseData)
    {
        // This local variable shadows the inherited field of the same name. It holds what the
        // nested parsers return, while the field tracks this parser's own reads; the two are
        // combined on return.
        boolean moreDataAvailable = true;
        
        if(start)
        {
            //create a new object to represent the aggregate data
            parseData.createNewAggregateWorkloadTraceData();
        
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
                        
                        case aggregateWorkloadElementMeasure:
                            // getElementText leaves the reader on the measure's end tag, so this
                            // loop never sees that end tag.
                            parseData.addMeasure(this.getElementValue());
                            break;
                            
                        case aggregateWorkloadElementHierarchy:
                            //handle a hierarchy
                            WorkloadLogHierarchyParser hierarchyParser = 
                                    new WorkloadLogHierarchyParser();
                            // Sharing the reader lets the nested parser consume the hierarchy's
                            // content, and this loop then continues from wherever that parser
                            // stopped.
                            hierarchyParser.setReader(mReader);
                            //start the new hierarchy
                            moreDataAvailable = hierarchyParser.parse(workloadParser, start, parseData);
                            break;
                        
                        case statisticsElement:
                            WorkloadLogStatisticsElementParser statisticsElementParser =
                                    new WorkloadLogStatisticsElementParser();
                            statisticsElementParser.setReader(mReader);
                            moreDataAvailable = statisticsElementParser.parse(workloadParser, start, parseData);
                            break;

                        default:
                            break;
                        }
                    }
                    else if(WorkloadLoggerTypes.ElementEnum.reportElementAggregateWorkload == type)
                    {
                        //The end of the aggregate workload element has been hit
                        parseData.finishAggregateWorkload();
                        break;
                    }
                }
            }
            catch(XMLStreamException ex)
            {
                // elementName is null if the first read fails; otherwise it names the last element
                // seen.
                throw new XQERuntimeException(XQEMessageKeys.ROL_ErrorParsingWorkloadLogFile,ex,elementName,workloadParser.getWorkloadLogPath());
            }
        }
        
        // Returns false when this parser reached the end of the document or a nested parser
        // returned false. When start is false nothing is read, and the flag's initial value
        // decides the result.
        return (moreDataAvailable && isMoreDataAvailable());
    }
}
