package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCube;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A utility class with static methods for reading and writing the query summary file.
 */
public class QuerySummaryFileUtility {

    /**
     * Read the query summary file related to the given cube.
     * @param metaCube the ROLAP metacube
     * @return the querySummaryInfoLog
     */
    public static QuerySummaryInfoLog readQuerySummaryFile(ROLAPMetaCube metaCube) throws Exception {
        // Reads the production summary file for the cube.
        return readQuerySummaryFile(metaCube, "query_summary.xml");
    }

    /**
     * Read the test query summary file related to the given cube.
     * @param metaCube the ROLAP metacube
     * @return the querySummaryInfoLog
     */
    public static QuerySummaryInfoLog readQuerySummaryFileProvidedByTest(ROLAPMetaCube metaCube) throws Exception {
        // Same as above, but reads the file named for test use.
        return readQuerySummaryFile(metaCube, "query_summary_test.xml");
    }

    /**
     * Read the query summary file related to the given cube from given file name.
     * A missing file yields an empty log.
     *
     * @param metaCube the ROLAP metacube
     */
    private static QuerySummaryInfoLog readQuerySummaryFile(ROLAPMetaCube metaCube, String filename) throws XMLStreamException {

        QuerySummaryInfoLog querySummaryInfoLog = null;

        // The path is the XQE logs directory, then the cube's relative workload log folder, then
        // the file name.
        String querySummaryFileName = QuerySummaryFileUtility.getQuerySummaryPathName(metaCube.getName())
                + File.separatorChar + filename;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(querySummaryFileName);
            XMLStreamReader xmlStreamReader = StaxUtil.createXMLStreamReader(fileInputStream );
            QuerySummaryReader querySummaryReader = new QuerySummaryReader(xmlStreamReader, metaCube);
            querySummaryInfoLog = querySummaryReader.parseQuerySummary();

        } catch (FileNotFoundException fnfe) {
            querySummaryInfoLog = new QuerySummaryInfoLog(new ArrayList<QuerySummaryInfo>());
        } finally {
            // The stream is closed on every path, and a failure while closing is swallowed so that
            // it can't hide a parse result or exception.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    // failures on close are ignored
                }
            }
        }

        return querySummaryInfoLog;
    }

    /**
     * Write the query summary file related to the given cube.
     * @param metaCube the ROLAP metacube
     * @param querySummaryInfoLog containing the query summary information
     */
    public static void writeQuerySummaryFile(ROLAPMetaCube metaCube, QuerySummaryInfoLog querySummaryInfoLog) throws FileNotFoundException {
    	
        // The XML is built in full before the file is touched, so an exception here leaves the
        // existing file as it was.
        String xml = QuerySummaryWriter.generateXML(querySummaryInfoLog, metaCube);
        
        
        String querySummaryFileName = QuerySummaryFileUtility.getQuerySummaryPathName(metaCube.getName()) + File.separatorChar + "query_summary.xml";
        File file = new File(querySummaryFileName);
        File directory = file.getParentFile();
        // The return value is ignored; if the folder still doesn't exist, the PrintWriter
        // constructor throws FileNotFoundException.
        directory.mkdirs();

        // This overwrites any existing summary file with the platform default charset, and
        // PrintWriter reports no write errors.
        PrintWriter printWriter = new PrintWriter(querySummaryFileName);
        printWriter.println(xml);
        printWriter.close();
    }

    /**
     * Returns the path (directory) name for the query summary file.
     * @param cubeName the name of the cube for which directory information is returned
     * @return the directory name
     */
    private static String getQuerySummaryPathName(String cubeName) {

        StringBuilder querySummaryPathName = new StringBuilder();

        XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        querySummaryPathName.append(configuration.getXqeLogsDirectory());
        querySummaryPathName.append(File.separatorChar);
        querySummaryPathName.append(ROLAPCube.getRelativeWorkloadLogFolder(cubeName));

        return querySummaryPathName.toString();
    }

    public static String getQuerySummaryFileName(String cubeName) {
        // Always the production file name, never the test file.
        return getQuerySummaryPathName(cubeName) + File.separatorChar + "query_summary.xml";
    }

}
