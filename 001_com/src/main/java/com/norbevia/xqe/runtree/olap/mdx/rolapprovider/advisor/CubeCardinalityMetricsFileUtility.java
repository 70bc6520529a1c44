/*
 * Loads and saves a cube's CubeCardinalityMetrics as XML, in a per-cube file built by
 * getLogFileName under the XQE logs directory. Reading parses through CubeCardinalityMetricsReader
 * over a StAX stream. Writing serializes with CubeCardinalityMetricsWriter after creating the
 * parent directories.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCube;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;

import javax.xml.stream.XMLStreamReader;

public class CubeCardinalityMetricsFileUtility {

	public static CubeCardinalityMetrics readAdvisorMetrics(ROLAPMetaCube metaCube) throws Exception {
		
		CubeCardinalityMetrics cubeCardinalityMetrics = null;

		String advisorMetricsFileName = getLogFileName(metaCube.getName());
	
		FileInputStream fileInputStream = null;
		try {
			
			fileInputStream = new FileInputStream(advisorMetricsFileName);
			XMLStreamReader xmlStreamReader = StaxUtil.createXMLStreamReader(fileInputStream);
			CubeCardinalityMetricsReader cubeCardinalityMetricsReader = new CubeCardinalityMetricsReader(xmlStreamReader, metaCube);
			cubeCardinalityMetrics = cubeCardinalityMetricsReader.parseCubeCardinalityMetrics();
			
		} catch (FileNotFoundException e) {
			
			cubeCardinalityMetrics = new CubeCardinalityMetrics(metaCube);
			
		} finally {
			
			if (fileInputStream != null) {
				
				// Close failures are ignored, so they cannot hide the result or an earlier
				// exception.
				try {
					fileInputStream.close();
				} catch (IOException e) {}
				
			}
		
		}
		
		return cubeCardinalityMetrics;
	
	}
	
	public static void writeAdvisorMetrics(ROLAPMetaCube metaCube, CubeCardinalityMetrics cubeCardinalityMetrics) throws FileNotFoundException {
		
		String xml = CubeCardinalityMetricsWriter.generateXML(cubeCardinalityMetrics);
		String advisorMetricsFileName = getLogFileName(metaCube.getName());
		File file = new File(advisorMetricsFileName);
		File directory = file.getParentFile();
		// The result of mkdirs is ignored; if the directory cannot be made, the PrintWriter
		// constructor throws FileNotFoundException.
		directory.mkdirs();

		// Opening by name truncates any existing file, so the file holds only the latest XML.
		PrintWriter writer = new PrintWriter(advisorMetricsFileName);
		writer.println(xml);
		
		writer.close();
		
	}
	
	/**
	 * Gives <logs>/ROLAPCubes/<cube>/advisor/logs/metrics/advisor_metrics.xml, canonicalized when
	 * possible and otherwise the path as built.
	 */
	public static String getLogFileName(String cubeName) {
		StringBuilder sb = new StringBuilder();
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
		sb.append("metrics");

		sb.append(File.separatorChar);
		sb.append("advisor_metrics.xml");

		String fileName = sb.toString();
		
		File file = new File(fileName); 
		try {
			fileName = file.getCanonicalPath();
		} catch (IOException ex) {
			fileName = file.getPath();
		}
		return fileName;
	
	}
		
}
