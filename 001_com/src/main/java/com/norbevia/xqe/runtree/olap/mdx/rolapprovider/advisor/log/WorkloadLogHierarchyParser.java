/*
 * Reads one hierarchy element of a workload log from a shared StAX reader, which the caller leaves
 * positioned on the hierarchy's start tag. It creates a hierarchy record and copies the name and
 * dimension attributes into it. For each level start tag it sets the level name and records the
 * hierarchy through addHierarchy. Reading stops at the first end tag or at the end of the
 * document.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.WorkloadParser;
import com.norbevia.xqe.trace.XQELogger;

import javax.xml.stream.XMLStreamException;

public class WorkloadLogHierarchyParser extends WorkloadLogElementParser
{
	/**
	 * Static XQELogger used to report parsing problems
	 */
	private static final XQELogger INFO_LOGGER = ROLAPLog.getLogger("ROLAPAggregateAdvisor");
	
	/**
	 * Name of the level xml element.
	 */
	private static final String LEVEL_STRING = "level";
	
	@Override
	protected void initialize()
	{
		registerType(LEVEL_STRING, WorkloadLoggerTypes.ElementEnum.hierarchyLevelElement);
		registerType("hierarchy", WorkloadLoggerTypes.ElementEnum.hierarchyElement);
    }

	@Override
	public boolean parse(WorkloadParser workloadParser, boolean start, WorkloadParser.ParseData parseData)
    {
		if (start)
		{
			// Start an hierarchy trace data collection
			WorkloadParser.HierarchyTraceData hierarchyData =
					parseData.createNewHierarchyTraceData();
	
			String elementName = null;
	
			try
			{
				// Gather the hierarchy attributes
				hierarchyData.setHierarchyName(mReader.getAttributeValue(
						"", "name"));
				hierarchyData.setDimensionName(mReader.getAttributeValue(
						"", "dimension"));
				
				// Each level start tag adds one record; the first end tag met, of any element,
				// ends the loop.
				while (locateNextStartOrEndElement() && isStartElement())
				{
					elementName = getElementName();
					
					switch(getType(elementName))
					{
					case hierarchyLevelElement:
						parseData.getHierarchyTraceData().setLevelName(mReader.getAttributeValue(
							"", "name"));
						//we found a hierarchy level, record it
						parseData.addHierarchy();
						break;

					default:
						break;
					}
				}
			}
			catch(XMLStreamException ex)
			{
				// The file name is logged first, and the exception raised next carries the log
				// path and the last element name.
				INFO_LOGGER.log(String.format("WorkloadLogHierarchyParser encountered invalid hierarchy element while parsing %s", workloadParser.getWorkloadLogFileNameForTrace()));
				throw new XQERuntimeException(XQEMessageKeys.ROL_ErrorParsingWorkloadLogFile,ex,elementName,workloadParser.getWorkloadLogPath());
			}
		}
		
		return isMoreDataAvailable();
    }
}
