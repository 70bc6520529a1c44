package com.ibm.cubeservices.mdx.xmla.request.execute;

import com.zalnenex.mdx.CubeException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext;
import com.norbevia.xqe.runtree.olap.mdx.platform.xml.Document;
import com.norbevia.xqe.runtree.olap.mdx.platform.xml.Node;
import com.norbevia.xqe.runtree.olap.mdx.platform.xml.NodeList;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.logger.LogCommon;
import com.ibm.cubeservices.mdx.sapi.IServerConnection;
import com.ibm.cubeservices.mdx.servlets.ErrorHttpResponse;
import com.ibm.cubeservices.mdx.servlets.IHttpResponse;
import com.ibm.cubeservices.mdx.servlets.XMLHttpResponse;
import com.ibm.cubeservices.mdx.xmla.ConnectionInfo;
import com.ibm.cubeservices.mdx.xmla.request.XMLARequest;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Handles the XMLA Execute request: reads the Command and its properties and builds the response
 * that runs the MDX.
 */
public class XMLAExecuteRequest extends XMLARequest {

	/**
	 * Default constructor
	 */
	public XMLAExecuteRequest() {
	}

	public XMLAExecuteRequest(boolean usingJetty)
	{
	    this.usingJetty = usingJetty;
	}

	/**
	 * Generates log file name, this method called only if logging is enabled
	 * @param info  The state object with info about the running query
	 * @param xmlaLogPath  The path for logging the request
	 * @return The generated file name
	 */
	@Override
	public String getLogFileName(QueryContext info, String xmlaLogPath)
	{
		// Query number padded to five digits, e.g. query 42 under path "log/" gives
		// "log/00042.xmlaExecuteRequest.xml".
		NumberFormat formatter = new DecimalFormat("00000");
		return xmlaLogPath + formatter.format(info.getQueryNumber()) +
               ".xmlaExecuteRequest.xml";
	}

	/**
	 * Generates a response to request
	 * @param dom Requested XML
	 * @param info The state object with info about the running query
	 * @param connInfo The connection information
	 * @return Response (HttpResponse of ExecuteResponse)
	 */
	@Override
	protected IHttpResponse handleRequestImpl(Document dom, QueryContext info,
										  ConnectionInfo connInfo)
	{
		XMLHttpResponse response = null;
        info.setRequestType("Execute");
		NodeList execList = dom.getElementsByTagNameNS("*", "Command");
		// Without a Command element no response is produced and null is returned.
		if (execList == null || execList.getLength() <= 0) {
			return null;
		}

        Node execNode = execList.item(0);
        // The positions in this array fix the indexes into props, e.g. props[0] is Catalog and
        // props[6] is LocaleIdentifier.
        String [] tmpArray  = { "Catalog", "Format", "AxisFormat", "Content",
                                "ConciseXMLA", "StringDictionarySizeLimit", "LocaleIdentifier" };
        String [] props = getPropertyValues(dom, tmpArray);

        String locale = null;
        if (props[6] != null)
        {
        	// A LocaleIdentifier that is not an integer throws here, outside the try, so it gets
        	// no error response.
        	locale = getLocaleString(Integer.valueOf(props[6]));
        }
        IServerConnection con = null;
        try
        {
            con  = processSessionInformation(dom, connInfo, locale);
            String mdx = getChildValueByName(execNode, "Statement");
            LogCommon.print(50008, mdx);

            // A Command without a Statement gets the empty Execute response instead of an error.
            if (mdx == null) {
            	return generateEmptyResponse(con, connInfo, info);
            }
            // record the mdx query and current time.
            info.setUnblockedTime(System.currentTimeMillis());
            info.setCatalogName(props[0]);

            // Trimmed upper-case copy is only for prefix checks; the original mdx is what gets
            // executed.
            String ucaseMDX = mdx.trim().toUpperCase();

            // DRILLTHROUGH is not supported
            if (ucaseMDX.startsWith("DRILLTHROUGH")) {
                Common.getLog();
                LogCommon.print(50023, "DRILLTHROUGH");
                throw new CubeException.XMLAGenericException(
                        50023, new Object[] { "DRILLTHROUGH" });
            }

            // ALTER CUBE is not supported
            if (ucaseMDX.startsWith("ALTER CUBE")) {
                Common.getLog();
                LogCommon.print(50023, "ALTER CUBE");
                throw new CubeException.XMLAGenericException(
                        50023, new Object[] { "ALTER CUBE" });
            }


            // A statement starting with "+" is rejected with the same unsupported-feature error.
            if (ucaseMDX.startsWith("+")) {
                Common.getLog();
                LogCommon.print(50023, "+");
                throw new CubeException.XMLAGenericException(
                        50023, new Object[] { "+" });
            }

            // Execution is deferred to the returned response; this method only attaches the
            // connection, context, document, properties and query.
            response = new ExecuteResponse();
            response.setConnection(con);
            response.setConnInfo(connInfo);
            response.setInfoData(info);

            ((ExecuteResponse)response).setRequestDocument(dom);
            ((ExecuteResponse)response).setProperties(props);
            ((ExecuteResponse)response).setMdx(mdx);
        }
        catch(Throwable e)
        {
            // Any failure, including the rejections above, becomes an error response carrying the
            // same connection and context so the client still gets a reply.
            response = new ErrorHttpResponse(e);
            response.setConnection(con);
            response.setConnInfo(connInfo);
            response.setInfoData(info);
        }

        return response;
	}
	
	/**
	 * Generates an empty Execute response (in the case the Execute is blank)
	 * @param con the IServerConnection object
	 * @param connInfo the ConnectionInfo object
	 * @param infoData the QueryContext object
	 * @return HttpResponse
	 */
	private IHttpResponse generateEmptyResponse(IServerConnection con, ConnectionInfo connInfo, 
												QueryContext infoData)
	{
		XMLHttpResponse response = new EmptyExecuteResponse();
        response.setConnection(con);
        response.setConnInfo(connInfo);
        response.setInfoData(infoData);
        return response;
	}

}
