package com.ibm.cubeservices.mdx.xmla;

import com.zalnenex.mdx.CubeException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContextFactory;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.CubeServerConstants;
import com.ibm.cubeservices.mdx.common.MDXException;
import com.ibm.cubeservices.mdx.logger.LogCommon;
import com.ibm.cubeservices.mdx.servlets.ErrorHttpResponseJetty;
import com.ibm.cubeservices.mdx.servlets.IHttpRequestHandlerJetty;
import com.ibm.cubeservices.mdx.servlets.IHttpResponse;
import com.ibm.cubeservices.mdx.xmla.request.XMLACancelRequest;
import com.ibm.cubeservices.mdx.xmla.request.XMLARequest;
import com.ibm.cubeservices.mdx.xmla.request.discover.XMLADiscoverRequest;
import com.ibm.cubeservices.mdx.xmla.request.execute.XMLAExecuteRequest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.xml.sax.SAXException;

/**
 * This class is responsible for handling any specific XMLA Request. For example,
 * if an Execute or Discover request comes in, this class sends the request off to the correct handler.
 *
 * There is a mapping of XMLARequest objects and soap actions, and when a request comes in it looks up
 * the request in its map.  If that soap action is defined, it then calls for that handler to handle the
 * request.
 *
 */
public class XMLARequestHandlerJetty implements IHttpRequestHandlerJetty
{
    /**
     * Counting the number of queries for logging purposes
     */
    private long queryCount = 1;

    /**
     * A map that keeps track of what xmlaRequest goes with the soap action
     */
    protected HashMap<String, XMLARequest> xmlaRequestHandlers;


    /**
     * Constructor, that sets up the xmlaRequestHandlers for Execute, Discover and Cancel.
     */
    public XMLARequestHandlerJetty()
    {
        // now setup the xmlaRequestHandlers map with the soap actions and the correct handlers
        xmlaRequestHandlers = new HashMap<String, XMLARequest>();
        // Passing true picks the Jetty variant of each handler. Keys keep their quotes, so the
        // SOAPAction value must arrive still quoted to be matched.
        xmlaRequestHandlers.put("\"urn:schemas-microsoft-com:xml-analysis:Execute\"", new XMLAExecuteRequest(true));
        xmlaRequestHandlers.put("\"urn:schemas-microsoft-com:xml-analysis:Discover\"", new XMLADiscoverRequest(true));
        xmlaRequestHandlers.put("\"urn:schemas-microsoft-com:xml-analysis:Cancel\"", new XMLACancelRequest(true));
    }

    /**
     * Unlike the servlet handler, this reads the setting from the data source, not from a servlet,
     * and offers no deflate option.
     */
    public boolean gzipResponse()
    {
        return Common.getDataSource().getXMLAGzipResponses();
    }


    /**
     * This method figures out what soap action the request is, and then sends the request off to
     * the correct handler to actually handle it.
     *
     * @param requestInputStream The request as a InputStream - it has the XMLA request
     *                           as it comes in as a stream
     * @param soapAction  the SOAP action
     * @param userName the user name
     * @param connectionInfo the connection information
     * @throws SAXException thrown from the underlying XMLAHandlers - when parsing up the XMLA XML data
     */
    public IHttpResponse handleRequest(InputStream requestInputStream, String soapAction, String userName, ConnectionInfoJetty connectionInfo) throws SAXException, MDXException.AuthenticationFailure
    {
        // create the queryContext, and initialize the bare minimum
        QueryContext info  = setupInfoData( connectionInfo.getUser());

        // get whether we should be logging or not
        Common.getInstance();
        // Logging is checked on every request, so changing the setting takes effect without
        // building a new handler.
        boolean xmlaLogging = Common.getCubics().getXMLALogging();

        // set up the log path - if it doesn't exist - make it the dataCachePath +File.separator + xmlaLogging
        StringBuilder builder = new StringBuilder();
        Common.getInstance();
        String xmlaLogPath = builder.append(Common.getCubics().getDataCacheRootDirectory()).append(File.separator).append("xmlaLogging").append( File.separator).toString();
        // mkdir makes only the last level; if the cache root is missing, creating the log file
        // fails and that failure is swallowed below.
        if ( new File( xmlaLogPath).exists()==false)
        {
            new File( xmlaLogPath).mkdir();
        } // EndIf

        // get the correct xmla request
        XMLARequest xmlaRequest = xmlaRequestHandlers.get(soapAction);

        // if the soap action isn't defined, then return an error
        if ( xmlaRequest==null)
        {
            // event
            LogCommon.print(50016, soapAction);

            // return an error
            ErrorHttpResponseJetty er = new ErrorHttpResponseJetty(new CubeException.XMLAGenericException(50016, new Object[] { soapAction}));

            // send back the connection information
            er.setConnInfo( connectionInfo);
            // The query number taken in setupInfoData is already used up even though the request
            // is rejected here.
            return er;
        }

        // we have a soap action, and if we are supposed to be
        // logging the request, then do so
        else if ( xmlaLogging)
        {
            // An IOException stops the logging quietly; a stream drained partway is then handed to
            // the handler, which may see an incomplete body.
            try
            {
                // setup the stream
                String fName = xmlaRequest.getLogFileName( info, xmlaLogPath);
                OutputStream fout= new BufferedOutputStream(new FileOutputStream( fName));

                // now read in the request info and write it out to the log
                for ( int b= requestInputStream.read(); b!=-1; b=requestInputStream.read())
                {
                    fout.write(b);
                } // EndFor

                // close the stream
                fout.close();

                // now point to the log
                requestInputStream = new BufferedInputStream(new FileInputStream(fName));
            } // EndTry

            catch (IOException e)
            {
                // nothing
            } // EndCatch
        } // EndIf

        // go get the result
        IHttpResponse response = xmlaRequest.handleRequest( requestInputStream, soapAction, info, connectionInfo);

        // The file stream opened from the log is not closed here, so the handler receives it open.
        return response;
    } // EndMethod: handleRequest


    /**
     * Setup the query context and its contents
     *
     * @param userName  - the name of the user who has logged in
     */
    private QueryContext setupInfoData( String userName)
    {
        // create it
        QueryContext info = QueryContextFactory.newInstance();

        // increment the query number - locked to prevent multiple threads increasing it at the
        // same time and ending up with the same number
        synchronized( this)
        {
            // The post-increment hands out 1, 2, 3... per handler instance; the lock keeps two
            // threads from getting the same number.
            info.setQueryNumber( queryCount++);
        } // EndSynchronized

        // flag the class and the user name
        info.setStartTime( System.currentTimeMillis());
        // The provider name is this handler's own class, not a data provider as in the servlet
        // variant.
        info.setProviderName( getClass().getName());
        info.setUserName( userName);
        // No catalog is known at this point, so a placeholder is logged until a request sets one.
        info.setCatalogName("Not Specified");
        return info;
    } // EndMethod setupInfoData()


    /**
     * Converts a CS Level type to a xmla level type;
     * @param csLevelType The Cubics Service Level type
     * @param isAllLevel  whether the level is an All level
     * @return the xmla binding
     */
    protected static int convertLevelType(int csLevelType, boolean isAllLevel)
    {
        // variable for the return result
        int xmlaLevelType;

        // The same mapping as in XMLARequestHandler; both copies must be changed together or the
        // two front ends will report different level types.
        if (csLevelType == CubeServerConstants.LEVEL_REGULAR)
        {
            xmlaLevelType = 0x0;            // 000000000000
        } // EndIf

        else if (csLevelType == CubeServerConstants.LEVEL_TIME)
        {
            xmlaLevelType = 0x4;            // 000000000100
        } // EndElseIf

        else if (csLevelType == CubeServerConstants.LEVEL_TIME_YEARS)
        {
            xmlaLevelType = 0x14;           // 000000010100
        } // EndElseIf

        else if (csLevelType == CubeServerConstants.LEVEL_TIME_HALF_YEARS)
        {
            xmlaLevelType = 0x24;           // 000000100100
        } // EndElseIf

        else if (csLevelType == CubeServerConstants.LEVEL_TIME_QUARTERS)
        {
            xmlaLevelType = 0x44;           // 000001000100
        } // EndElseIf

        else if (csLevelType == CubeServerConstants.LEVEL_TIME_MONTHS)
        {
            xmlaLevelType = 0x84;           // 000010000100
        } // EndElseIf

        else if (csLevelType == CubeServerConstants.LEVEL_TIME_WEEKS)
        {
            xmlaLevelType = 0x104;           // 000100000100
        } // EndElseIf

        else if (csLevelType == CubeServerConstants.LEVEL_TIME_DAYS)
        {
            xmlaLevelType = 0x204;           // 001000000100
        } // EndElseIf

        else if (csLevelType == CubeServerConstants.LEVEL_TIME_HOURS)
        {
            xmlaLevelType = 0x304;           // 001100000100
        } // EndElseIf

        else if (csLevelType == CubeServerConstants.LEVEL_TIME_MINUTES)
        {
            xmlaLevelType = 0x404;           // 010000000100
        } // EndElseIf

        else if (csLevelType == CubeServerConstants.LEVEL_TIME_SECONDS)
        {
            xmlaLevelType = 0x804;           // 100000000100
        } // EndElseIf

        else if (csLevelType == CubeServerConstants.LEVEL_TIME_UNDEFINED)
        {
            xmlaLevelType = 0x1004;          // 1000000000100
        } // EndElseIf

        // unknown type
        else
        {
            // Unknown types fall back to 0x0, the same as type 1.
            xmlaLevelType = 0x0;            // 000000000000
        } // EndElseIf


        // now put in this level is or isn't all
        if (isAllLevel)
        {
            // For example type 4 with isAllLevel gives 0x14 | 0x1 = 0x15.
            xmlaLevelType = xmlaLevelType | 0x1;    // 000000000001
        } // EndIf

        return xmlaLevelType;
    }
}
