package com.ibm.cubeservices.mdx.xmla;

import com.zalnenex.mdx.CubeException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.CubeServerConstants;
import com.ibm.cubeservices.mdx.comms.Servlet;
import com.ibm.cubeservices.mdx.logger.LogCommon;
import com.ibm.cubeservices.mdx.servlets.ErrorHttpResponse;
import com.ibm.cubeservices.mdx.servlets.IHttpRequestHandler;
import com.ibm.cubeservices.mdx.servlets.IHttpResponse;
import com.ibm.cubeservices.mdx.xmla.request.XMLACancelRequest;
import com.ibm.cubeservices.mdx.xmla.request.XMLARequest;
import com.ibm.cubeservices.mdx.xmla.request.discover.XMLADiscoverRequest;
import com.ibm.cubeservices.mdx.xmla.request.execute.XMLAExecuteRequest;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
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
public class XMLARequestHandler implements IHttpRequestHandler
{
    /**
     * The servlet that created the XMLARequestHandler
     */
    private Servlet servlet;

    /**
     * A map that keeps track of what xmlaRequest goes with the soap action
     */
    protected HashMap<String, XMLARequest> xmlaRequestHandlers;


    /**
	 * Default constructor
	 */
	public XMLARequestHandler()
	 {
		 // This constructor leaves the servlet and the handler map null, so handleRequest throws a
		 // NullPointerException on an instance built this way.
		 super();
	 }
    /**
     * Constructor, that sets up the xmlaRequestHandlers for Execute, Discover and Cancel.
     *
     * @param servlet  The servlet that created this XMLARequestHandler
     */
    public XMLARequestHandler(Servlet servlet)
    {
        // setup the servlet
        this.servlet = servlet;

        // now setup the xmlaRequestHandlers map with the soap actions and the correct handlers
        xmlaRequestHandlers = new HashMap<String, XMLARequest>();
        // Keys keep their surrounding double quotes, so a lookup only matches a SOAPAction header
        // value that still carries its quotes; a bare value finds no handler and gets error 50016.
        xmlaRequestHandlers.put("\"urn:schemas-microsoft-com:xml-analysis:Execute\"", new XMLAExecuteRequest(false));
        xmlaRequestHandlers.put("\"urn:schemas-microsoft-com:xml-analysis:Discover\"", new XMLADiscoverRequest(false));
        xmlaRequestHandlers.put("\"urn:schemas-microsoft-com:xml-analysis:Cancel\"", new XMLACancelRequest(false));
    }

    /**
     * Whether the servlet allows gzip compressed responses
     */
    public boolean gzipResponse()
    {
        // The servlet must be set, so this works only on an instance made through the servlet
        // constructor.
        return servlet.isGzipAllowed();
    }

    /**
     * Whether the servlet allows deflate compressed responses
     */
    public boolean deflateResponse()
    {
        return servlet.isDeflateAllowed();
    }

    /**
     * This method figures out what soap action the request is, and then sends the request off to
     * the correct handler to actually handle it.
     *
     * @param connectionInfo the connection information.
     * @throws SAXException
     */
    public IHttpResponse handleRequest(ConnectionInfo connectionInfo) throws SAXException
    {
        InputStream requestInputStream = connectionInfo.getInputStream();

        // Read SOAP Action from headers
        String soapAction = connectionInfo.getSOAPaction();

        // initialize the bare minimum of the queryContext
        QueryContext info = connectionInfo.getInfoData();
        // Query number and start time are set before the soap action is checked, so even a request
        // that gets the 50016 error uses up a query number.
        info.setQueryNumber(servlet.getNextQueryNumber());
        info.setStartTime(System.currentTimeMillis());
        // The provider is named by its runtime class, so a subclass of the provider shows up under
        // its own name.
        info.setProviderName(servlet.getProvider().getClass().getName());
        info.setCatalogName(servlet.getCatalogName());

        // get whether we should be logging or not
        Common.getInstance();
        boolean xmlaLogging = Common.getCubics().getXMLALogging();

        // get the log path, if it does not exist - make it the dataCachePath +File.separator + xmlaLogging
        StringBuilder builder = new StringBuilder();
        Common.getInstance();
        // The path ends with a separator so the log file name can be appended straight on; for
        // example a cache root of /data gives /data/xmlaLogging/ on a system that uses '/'.
        String xmlaLogPath = builder.append(Common.getCubics().getDataCacheRootDirectory()).append(File.separator).append("xmlaLogging").append( File.separator).toString();
        if ( new File( xmlaLogPath).exists()==false)
        {
            // mkdir creates only the last directory, so if the data cache root itself is missing
            // nothing is made and the later log write fails.
            new File( xmlaLogPath).mkdir();
        } // EndIf

        // sets up the correct xmlaRequest, if it is not defined (has no handlers) it returns an error
        XMLARequest xmlaRequest = xmlaRequestHandlers.get(soapAction);
        // A null result means the header named no registered action; it also covers a null soap
        // action, since HashMap accepts a null key and none is stored.
        if ( xmlaRequest==null)
        {
            // event
            LogCommon.print(50016, soapAction);

            // return an error
            ErrorHttpResponse er = new ErrorHttpResponse(new CubeException.XMLAGenericException(50016, new Object[] { soapAction}));

            // send back the connection information
            er.setConnInfo( connectionInfo);
            return er;
        }

        // if we are logging - then log the request
        else if ( xmlaLogging)
        {
            // Any IOException while copying is swallowed and the request goes on; if it happens
            // partway through, the stream has already been partly or fully drained.
            try
            {
                // set up the log file
                String fName = xmlaRequest.getLogFileName( info, xmlaLogPath);
                OutputStream fout= new BufferedOutputStream(new FileOutputStream( fName));

                // read in the request input stream and write it out to the stream
                for ( int b= requestInputStream.read(); b!=-1; b=requestInputStream.read())
                {
                    fout.write(b);
                } // EndFor

                // close the stream
                fout.close();

                // read back in the input stream, as the body the handler reads
                connectionInfo.getInputMsg().setInput(new ByteArrayInputStream(Files.readAllBytes(new File(fName).toPath())));
            } // EndTry

            catch (IOException e)
            {
                // do nothing
            } // EndCatch

        } // EndIf Logging

        // now process the request - whichever one it is
        IHttpResponse response = xmlaRequest.handleRequest(connectionInfo);
        // The handler reads the body from connectionInfo; after logging, that is the logged copy.
        return response;
    } // EndMethod: handleRequest(ConnectionInfo)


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

        // Every known type except 1 has bit 0x4 set; the types from 4 on each add one higher bit,
        // and 10 adds two bits together (0x100 and 0x200).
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
            // Type 3 is tested last yet gives the highest bit, 0x1000, so the order of tests does
            // not follow the order of the values.
            xmlaLevelType = 0x1004;          // 1000000000100
        } // EndElseIf

        // unknown type
        else
        {
            // Unknown types give the same result as type 1, so a caller cannot tell them apart
            // from the return value.
            xmlaLevelType = 0x0;            // 000000000000
        } // EndElseIf


        // now put in this level is or isn't all
        if (isAllLevel)
        {
            // The All flag is ORed onto the type bits; for example type 2 with isAllLevel gives
            // 0x4 | 0x1 = 0x5.
            xmlaLevelType = xmlaLevelType | 0x1;    // 000000000001
        } // EndIf

        return xmlaLevelType;
    }
}
