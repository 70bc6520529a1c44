/*
 * Builds the per-cube path of the aggregate load info log and writes one load manager task there
 * as a StAX XML document. Reading is handed to AggregateLoadManagerTaskInfoParser. The cube-name
 * write resolves the path, creates missing directories, then opens the document and the root
 * element. It then passes the writer to the overload that writes the manager task, its task list
 * and each task's recursive exception chain. Every element uses the one namespace, bound to the
 * shared prefix.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log;

import static com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log.AggregateLoadInfoLogConstants.*;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringEscapeUtils;

public class AggregateLoadInfoLogFileUtility {

	/**
	 * The path runs from the configured XQE logs directory through ROLAPCubes, the cube name,
	 * advisor, logs and loads to the fixed file name. The cube name is inserted unchanged.
	 */
	public static String getLogFileName(String cubeName) {
		final StringBuilder sb = new StringBuilder();
		sb.append(XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE).getXqeLogsDirectory());
		sb.append(File.separatorChar); 
		sb.append("ROLAPCubes");
		sb.append(File.separatorChar); 
		sb.append(cubeName);
		sb.append(File.separatorChar); 
		sb.append("advisor");
		sb.append(File.separatorChar); 
		sb.append("logs");
		sb.append(File.separatorChar); 
		sb.append("loads");
		sb.append(File.separatorChar); 
		sb.append("aggregate_load_info_log.xml");
		
		String fileName = sb.toString();
		
		File file = new File(fileName);
		
		// The canonical form removes relative segments. If resolving it throws IOException, the
		// plain path is returned so callers still get a usable name.
		try {
			fileName = file.getCanonicalPath();
		}
		catch(IOException ex) {
			fileName = file.getPath();
		}
		return fileName;
	}
	
	public static void writeAggregateLoadManagerTaskInfo(String cubeName, AggregateLoadManagerTaskInfo aggregateLoadManagerTaskInfo) throws Exception {
		
		// Get the aggregate load info log file name for the cube
		String fileName = AggregateLoadInfoLogFileUtility.getLogFileName(cubeName);
		
		File file = new File(fileName);
	
	    // Check and create the path to the file if necessary
	    File directory = file.getParentFile();
	    // Parent directories are created first because FileOutputStream cannot create them. A
	    // failed mkdirs raises XQERuntimeException naming the file.
	    if (!directory.exists()) {
	        boolean created = directory.mkdirs();
	        if (!created) {
	        	 throw new XQERuntimeException(XQEMessageKeys.ROL_ParentDirectoriesCouldNotBeCreated, fileName);
	        }
	    }

		FileOutputStream fileOutputStream = null;
		XMLStreamWriter writer = null;
		

		try {
			// The stream is opened without append, so the file is truncated and each call leaves
			// exactly one manager task in the log.
			fileOutputStream = new FileOutputStream(file);
			writer = StaxUtil.createXMLStreamWriter(fileOutputStream);
			// The prefix is bound before the root start tag so that namespaced elements get it.
			// Attributes and the namespace declaration must follow the start tag directly, before
			// any child element is written.
			writer.setPrefix(PREFIX, NAMESPACE);
			writer.writeStartDocument();
			writer.writeStartElement(NAMESPACE, ELEMENT_AGGREGATE_LOAD_INFO_LOG);
			
			/* Add Attributes */
			writer.writeAttribute(ATTRIBUTE_CUBE, cubeName);
			writer.writeNamespace(PREFIX, NAMESPACE);
			writer.writeAttribute(ATTRIBUTE_VERSION, "1.0");

			writeAggregateLoadManagerTaskInfo(aggregateLoadManagerTaskInfo, writer);			
			writer.writeEndElement();
			writer.flush();

		} finally {
			// The writer is closed before the stream. XMLStreamWriter.close does not close the
			// underlying output stream, so both closes are needed.
			if (writer != null) {
				writer.close();
			}
			if (fileOutputStream != null) {
				fileOutputStream.close();
			}
		}
	}
	
	/**
	 * Writes one complete manager task element at the writer's current position and flushes. It
	 * leaves the writer open, so it can be nested inside a document the caller owns.
	 */
	public static void writeAggregateLoadManagerTaskInfo(AggregateLoadManagerTaskInfo aggregateLoadManagerTaskInfo, XMLStreamWriter writer) throws XMLStreamException {
		writer.setPrefix(PREFIX, NAMESPACE);
		writer.writeStartElement(NAMESPACE, ELEMENT_AGGREGATE_LOAD_MANAGER_TASK_INFO);
		
		// Write aggregate load start date/time
		SimpleDateFormat dateFormat = new SimpleDateFormat(AGGREGATE_LOAD_DATE_TIME_FORMAT_STRING);
		String loadStartTime = dateFormat.format(new Date(aggregateLoadManagerTaskInfo.getLoadStartTime()));
		writer.writeStartElement(NAMESPACE, AggregateLoadInfoLogConstants.ELEMENT_LOAD_START_TIME);
		writer.writeCharacters(loadStartTime);
		writer.writeEndElement();
		
		// Write aggregate load end date/time
		String loadEndTime = dateFormat.format(new Date(aggregateLoadManagerTaskInfo.getLoadEndTime()));
		writer.writeStartElement(NAMESPACE, AggregateLoadInfoLogConstants.ELEMENT_LOAD_END_TIME);
		writer.writeCharacters(loadEndTime);
		writer.writeEndElement();
		
		// Write aggregate XML
		String aggregateXML = aggregateLoadManagerTaskInfo.getAggregateXML();
		// The XML text is escaped here and escaped again by writeCharacters. A reader therefore
		// has to unescape once more after XML parsing to get the original markup back.
		aggregateXML = StringEscapeUtils.escapeXml(aggregateXML);
		writer.writeStartElement(NAMESPACE, AggregateLoadInfoLogConstants.ELEMENT_AGGREGATE_XML);
		writer.writeCharacters(aggregateXML);
		writer.writeEndElement();
		
		// Write aggregate load task infos
		writer.writeStartElement(NAMESPACE, ELEMENT_AGGREGATE_LOAD_TASK_INFOS);
		
		// Get the aggregateLoadTaskInfo list
		List<AggregateLoadTaskInfo> aggregateLoadTaskInfos = aggregateLoadManagerTaskInfo.getAggregateLoadTaskInfos();
		
		// Write each aggregate load task info
		for (AggregateLoadTaskInfo aggregateLoadTaskInfo : aggregateLoadTaskInfos) {
			writeAggregateLoadTaskInfo(aggregateLoadTaskInfo, writer);
		}

		// End aggregate load task infos
		writer.writeEndElement();

		// End aggregate load manager task info
		writer.writeEndElement();
		
		writer.flush();
	}
	
	/**
	 * Writes the name, byte size, cell size and load time in that order, with each number turned
	 * into text by String.valueOf.
	 */
	private static void writeAggregateLoadTaskInfo(AggregateLoadTaskInfo aggregateLoadTaskInfo, XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement(NAMESPACE, AggregateLoadInfoLogConstants.ELEMENT_AGGREGATE_LOAD_TASK_INFO);
		
		writer.writeStartElement(NAMESPACE, AggregateLoadInfoLogConstants.ELEMENT_AGGREGATE_NAME);
		writer.writeCharacters(aggregateLoadTaskInfo.getAggregateName());
		writer.writeEndElement();
		
		writer.writeStartElement(NAMESPACE, AggregateLoadInfoLogConstants.ELEMENT_AGGREGATE_SIZE_IN_BYTES);
		writer.writeCharacters(String.valueOf(aggregateLoadTaskInfo.getAggregateSizeInBytes()));
		writer.writeEndElement();
		
		writer.writeStartElement(NAMESPACE, AggregateLoadInfoLogConstants.ELEMENT_AGGREGATE_SIZE_IN_CELLS);
		writer.writeCharacters(String.valueOf(aggregateLoadTaskInfo.getAggregateSizeInCells()));
		writer.writeEndElement();
		
		writer.writeStartElement(NAMESPACE, AggregateLoadInfoLogConstants.ELEMENT_AGGREGATE_LOAD_TIME);
		writer.writeCharacters(String.valueOf(aggregateLoadTaskInfo.getAggregateLoadTime()));
		writer.writeEndElement();
		
		// Write aggregate load exception info
		AggregateLoadExceptionInfo aggregateLoadExceptionInfo = aggregateLoadTaskInfo.getAggregateLoadExceptionInfo();
		writeAggregateLoadExceptionInfo(aggregateLoadExceptionInfo, writer, ELEMENT_AGGREGATE_LOAD_EXCEPTION_INFO);
		
		// End aggregate load task info
		writer.writeEndElement();
	}
	
	/**
	 * Recursive. The top level uses the element name given by the caller, and each cause is nested
	 * inside its parent as exceptionCauseInfo. A throwable with one cause therefore writes two
	 * nested levels, and the null cause ends the recursion. The class name is always written,
	 * while the message is written only when it is non-null.
	 */
	private static void writeAggregateLoadExceptionInfo(AggregateLoadExceptionInfo aggregateLoadExceptionInfo, XMLStreamWriter writer, String elementName) throws XMLStreamException {
		// If it's null, return
		if (aggregateLoadExceptionInfo == null) {
			return;
		}
		writer.writeStartElement(NAMESPACE, elementName);
		
		writer.writeStartElement(NAMESPACE, AggregateLoadInfoLogConstants.ELEMENT_EXCEPTION_CLASS_NAME);
		writer.writeCharacters(aggregateLoadExceptionInfo.getExceptionClassName());
		writer.writeEndElement();
		
		String exceptionMessage = aggregateLoadExceptionInfo.getExceptionMessage();
		if (exceptionMessage != null) {
			exceptionMessage = StringEscapeUtils.escapeXml(exceptionMessage);
			writer.writeStartElement(NAMESPACE, AggregateLoadInfoLogConstants.ELEMENT_EXCEPTION_MESSAGE);
			writer.writeCharacters(exceptionMessage);
			writer.writeEndElement();
		}
		
		AggregateLoadExceptionInfo exceptionCauseInfo = aggregateLoadExceptionInfo.getExceptionCauseInfo();
		writeAggregateLoadExceptionInfo(exceptionCauseInfo, writer, AggregateLoadInfoLogConstants.ELEMENT_EXCEPTION_CAUSE_INFO);
		
		// End aggregate load exception info
		writer.writeEndElement();
	}
	
	/**
	 * Delegates to a parser built for the cube and returns the last manager task it finds.
	 */
	public static AggregateLoadManagerTaskInfo readAggregateLoadManagerTaskInfo(String cubeName) {
		AggregateLoadManagerTaskInfoParser aggregateLoadManagerTaskInfoParser = new AggregateLoadManagerTaskInfoParser(cubeName);
		return aggregateLoadManagerTaskInfoParser.parseLastAggregateLoadManagerTaskInfo();
	}
}
