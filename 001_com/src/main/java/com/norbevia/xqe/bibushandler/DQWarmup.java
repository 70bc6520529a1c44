/*
 * Exercises the query engine once without a real client request. doWarmup first runs a packaged
 * request against a packaged model through a DQWarmupSession and reads every row. It then touches
 * the metadata classes, decimal value creation, V5 expression processing and SQL data-type
 * parsing. Both input files come from a warmup/xqe folder under the configured config directory.
 * If either file cannot be loaded, or the model file is absent, the query step prints any
 * exception and does nothing more.
 */
package com.norbevia.xqe.bibushandler;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.ast.sql.parser.SQLProcessor;
import com.norbevia.xqe.ast.v5Exp.V5ExpressionProcessor;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.types.DecimalType;
import com.norbevia.xqe.metadata.provider.Hierarchy;
import com.norbevia.xqe.metadata.provider.Measure;
import com.norbevia.xqe.metadata.provider.Member;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.QueryEnvironmentHelper;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.util.pool.XQESAXReaderPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class DQWarmup
{
    
    public static void doWarmup()
    {
        
        // Only the loading phase of the query step catches exceptions. An unchecked exception
        // thrown while preparing or reading the query propagates out and stops the preload step
        // from running.
        doWarmupByRunQuery();
        doWarmupByPreLoad();
    }
    
    public static void doWarmupByRunQuery()
    {
        
        Document requestDocument = null;
        DQWarmupSession session = null;
        // A failure while parsing the request or creating the session leaves requestDocument or
        // session null, and that disables the run below instead of aborting the warmup.
        try
        {
            requestDocument = getRequestDoc();
            session = new DQWarmupSession();
            
        }
        catch (FileNotFoundException e)
        {
            XQEDebugLog.err.printStackTrace(e);
        }
        catch (IOException e)
        {
            XQEDebugLog.err.printStackTrace(e);
        }
        catch (Exception e)
        {
            XQEDebugLog.err.printStackTrace(e);
        }
        
        File modelFile = new File(getModelFile());
        // If model file is not packaged, do not warm up
        if (requestDocument != null && session != null && modelFile.exists())
        {
            // The XPath expects the document root to be command, with execute/querySet/modelPath
            // under it. Whatever that node held is replaced with the path built from the config
            // directory.
            Element modelPathNode = (Element) requestDocument.selectSingleNode("/command/execute/querySet/modelPath");
            if (modelPathNode != null)
            {
                modelPathNode.setText(getModelFile());
                
                // setUpRequest rewrites the document in place, moving the command out of the
                // command block and setting the request ID and connection. It must run before
                // prepareV5Request reads the document.
                DQWarmupEnvironment.setUpRequest(session.getRequestEnvironment(), requestDocument);
                DQWarmupQuery query = session.prepareV5Request(requestDocument, true);
                DQWarmupResultSet resultSet = query.getResultSet();
                
                // Every row is fetched so the full result path runs, and the rows themselves are
                // discarded.
                while (resultSet.hasNext())
                {
                    resultSet.next();
                }
                
                // Resources are released in reverse order of acquisition: result set, then query,
                // then session.
                resultSet.release();
                query.release();
                session.release();
            }
        }
    }
    
    public static Document getRequestDoc() throws Exception
    {
        
        Document requestDocument = null;
        // The reader is borrowed from a shared pool, and the finally block hands it back whether
        // the read succeeds or throws.
        SAXReader xmlReader = XQESAXReaderPool.getInstance().borrowReader();
        
        try
        {
            InputStream is = 
                new FileInputStream(getRequestFile());
            requestDocument = xmlReader.read(is);
            is.close();
        }
        finally
        {
            if (xmlReader != null)
            {
                XQESAXReaderPool.getInstance().returnReader(xmlReader);
            }
        }
        
        return requestDocument;
    }
    
    private static String getRequestFile()
    {
    	StringBuilder strBuf = getDQWarmupDataDirectory();
    	strBuf.append("request.xml");
        return strBuf.toString();
    }
    
    private static String getModelFile()
    {
        
    	StringBuilder strBuf = getDQWarmupDataDirectory();
    	strBuf.append("model.xml");
        return strBuf.toString();
    }
    
    /**
     * Returns a new builder on each call so each caller can append its own file name. The result
     * is the config directory, a separator, warmup, a separator, xqe and a trailing separator, to
     * which request.xml or model.xml is appended.
     */
    private static StringBuilder getDQWarmupDataDirectory()
    {
    	XQEConfiguration configuration = 
    		XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
    	StringBuilder strBuf = new StringBuilder(configuration.getConfigDirectory());
    	strBuf.append(File.separator);
    	strBuf.append("warmup");
    	strBuf.append(File.separator);
    	strBuf.append("xqe");
        strBuf.append(File.separator);
    	
    	return strBuf;
    }
    
    public static void doWarmupByPreLoad()
    {
        // Building these objects and calling getCaption only exercises the classes, and the
        // results are discarded.
        Hierarchy dummyHierarchy = new Hierarchy();
        Member dummyMember = new Member();
        Measure dummyMeasure = new Measure();
        
        dummyHierarchy.getCaption();
        dummyMember.getCaption();
        dummyMeasure.getCaption();
        
        DecimalType.DEFAULT_DECIMALTYPE.createValue();
        
        // A BIBus-less environment is set up, used to plan the expression "1 + 2" in English, and
        // then torn down.
        QueryEnvironmentHelper qeh = createQueryEnvironmentsNoBIBus();
        PlanningEnvironment planEnv = QueryPlanner.setupEnvironment(qeh.getRequestEnvironment());
        V5ExpressionProcessor.process("1 + 2", planEnv, Locale.ENGLISH);
        qeh.tearDownEnvironment();
                
        // Only the SQL type parse is guarded. Its exception is printed and ignored.
        try {
          SQLProcessor.parseDataType("varchar(2)");
        }catch(Exception e) {
          XQEDebugLog.err.printStackTrace(e);
        }
    }
    
    /**
     * Creates an instance of QueryEnvironmentHelper without a biBusHeader.
     * 
     * @return A new instance of QueryEnvironmentHelper, never null.
     */
    public static QueryEnvironmentHelper createQueryEnvironmentsNoBIBus()
    {
        // A new envelope supplies a default BIBus header, which is detached from the envelope's
        // document before being handed to the helper as its request header.
        BIBusEnvelope env = new BIBusEnvelope();
        Element biBusElement = env.getBIBusHeader();
        biBusElement.detach();
        
        QueryEnvironmentHelper queryEnvironmentHelper = new QueryEnvironmentHelper();
        queryEnvironmentHelper.setRequestHeader(biBusElement);
        queryEnvironmentHelper.setUpEnvironment(true);
        return queryEnvironmentHelper;
    }
}
