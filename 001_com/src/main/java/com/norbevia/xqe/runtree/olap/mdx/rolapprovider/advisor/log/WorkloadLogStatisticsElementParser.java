/*
 * Reads the children of a statistics element from the workload log stream into the statistics data
 * object carried by the current parse data. initialize registers each element name with an enum
 * value. parse then walks start and end elements, maps each name to its value, and uses that value
 * to pick the setter that receives the element text. Reading stops at the closing statistics tag.
 * The return value reports whether the stream holds more data.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.WorkloadParser;
import com.norbevia.xqe.trace.XQELogger;

import javax.xml.stream.XMLStreamException;

public class WorkloadLogStatisticsElementParser extends WorkloadLogElementParser {
	
	private static final XQELogger 				INFO_LOGGER =  ROLAPLog.getLogger("ROLAPAggregateAdvisor");

	@Override
	public void initialize () {
		// Add the type <-> id mappings
		// Statistics related
		registerType("numberOfRows", WorkloadLoggerTypes.ElementEnum.statisticsNumberOfRows);
		registerType("cacheHit",     WorkloadLoggerTypes.ElementEnum.statisticsCacheHit);
		registerType("accessType",   WorkloadLoggerTypes.ElementEnum.statisticsAccess);
		registerType("executionTime",WorkloadLoggerTypes.ElementEnum.statisticsQueryExecutionTime);
		registerType("aggregateName",WorkloadLoggerTypes.ElementEnum.statisticsAggregateName);
		// The statistics element itself is registered so that its closing tag can be recognised as
		// the end of the loop.
		registerType("statistics",   WorkloadLoggerTypes.ElementEnum.statisticsElement);

	}

	@Override
	public boolean parse(
			WorkloadParser workloadParser, 
			boolean parseCurrentElement,
			WorkloadParser.ParseData parseData) throws XQERuntimeException,
			XMLStreamException 
	{
		// When parseCurrentElement is false, or no statistics data object is attached, nothing is
		// read and only the more-data check is returned.
		if(parseCurrentElement)
		{
			//---------------------------------
			WorkloadLogStatisticsElementData statsTracedata = parseData.getStatisticsTraceData();
			if(null != statsTracedata)
			{
				//---------------------------------
				//Parse the stats element until we reach the end of the statistics element
	    		String 		currentElementName = null;
		    	WorkloadLoggerTypes.ElementEnum currentElementType = WorkloadLoggerTypes.ElementEnum.unknownElement;
				try
				{
					while(locateNextStartOrEndElement())
					{
						currentElementName = getElementName();
						currentElementType = getType(currentElementName);
						if(isStartElement())
						{
							switch(currentElementType)
							{
								case statisticsNumberOfRows:
									// new Long throws NumberFormatException for text that is not a
									// whole number. Only XMLStreamException is caught below, so
									// that exception leaves this method unchanged, and the same
									// holds for the access type and execution time.
									statsTracedata.setNumberOfRows(new Long(getElementValue()));
									break;
								case statisticsCacheHit:
									// new Boolean yields true only for the text true in any letter
									// case; any other text gives false.
									statsTracedata.setCacheHit(new Boolean(getElementValue()));
									break;
								case statisticsAccess:
									statsTracedata.setAccessType(new Integer(getElementValue()));
									break;
								case statisticsQueryExecutionTime:
									statsTracedata.setExecutionTime(new Long(getElementValue()));
									break;
								case statisticsAggregateName:
									statsTracedata.setAggregateName(getElementValue());
									break;
								// Start tags of any other element type are skipped, so nested or
								// unrecognised content does not stop the loop.
								default:
									//do nothing
							}
						}
						else
						if(WorkloadLoggerTypes.ElementEnum.statisticsElement == currentElementType) 
						{
							break;
						}
					}
				}
				catch(XMLStreamException xmlEx)
				{
					// The failure is logged with the log file name, then rethrown as a runtime
					// exception that carries the last element name and the log path.
					INFO_LOGGER.log(String.format("WorkloadLogStatisticsElementParser encountered an invalid statitics element while parsing %s",workloadParser.getWorkloadLogFileNameForTrace()));
					throw new XQERuntimeException(XQEMessageKeys.ROL_ErrorParsingWorkloadLogFile, xmlEx, currentElementName, workloadParser.getWorkloadLogPath());
				}
			}
		}
		//---------------

		
		return isMoreDataAvailable();
	}


}
