/*
 * Runs a report query against the report service and writes either the report specification or the
 * prompt XML into buffers the caller supplies. queryForReport collects parameter values from two
 * XML sources: credential pairs built per connection element by the two private builders, and
 * prompt answers read through the prompt helpers from a parameters element or a separate prompt
 * DOM. It then sends these with seven fixed query options and sorts the reply details by type.
 * Report output that is prompting fills promptResult; otherwise unstructured data fills
 * sReportQuery. Checked failures are rethrown as CCLRuntimeException.
 */
package com.norbevia.mfw4j.utilities.soap;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.developer.schemas.bibus._3.AsynchDetail;
import com.norbevia.developer.schemas.bibus._3.AsynchDetailReportOutput;
import com.norbevia.developer.schemas.bibus._3.AsynchDetailReportStatus;
import com.norbevia.developer.schemas.bibus._3.AsynchDetailReportStatusEnum;
import com.norbevia.developer.schemas.bibus._3.AsynchDetailUnstructuredData;
import com.norbevia.developer.schemas.bibus._3.AsynchOptionEnum;
import com.norbevia.developer.schemas.bibus._3.AsynchOptionInt;
import com.norbevia.developer.schemas.bibus._3.AsynchReply;
import com.norbevia.developer.schemas.bibus._3.AsynchReplyStatusEnum;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.developer.schemas.bibus._3.ParmValueItem;
import com.norbevia.developer.schemas.bibus._3.ReportServiceQueryOptionBoolean;
import com.norbevia.developer.schemas.bibus._3.ReportServiceQueryOptionEnum;
import com.norbevia.developer.schemas.bibus._3.ReportServiceQueryOptionSpecificationFormat;
import com.norbevia.developer.schemas.bibus._3.ReportService_PortType;
import com.norbevia.developer.schemas.bibus._3.RunOptionBoolean;
import com.norbevia.developer.schemas.bibus._3.RunOptionEnum;
import com.norbevia.developer.schemas.bibus._3.RunOptionString;
import com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject;
import com.norbevia.developer.schemas.bibus._3.SimpleParmValueItem;
import com.norbevia.developer.schemas.bibus._3.SpecificationFormatEnum;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.mfw4j.utilities.soap.prompt.MFWQsPromptFaultHelper;
import com.norbevia.mfw4j.utilities.soap.prompt.MFWRCIParameterHelper;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.rpc.ServiceException;

import org.dom4j.Element;
import org.dom4j.Node;

public class ReportQueryCommand extends AxisSoapCommand {

    /**
     * The superclass takes its arguments in a different order from this constructor: the two
     * locales first, then the passport, then the header.
     */
    public ReportQueryCommand(String passport, String contentLocale, String productLocale, BiBusHeader bibusHeader)
    {
        super(contentLocale, productLocale, passport, bibusHeader);
    }
    
    /*
     * queries for the report V5 and/or prompts we need to handle.
     */
    public void queryForReport(
            String sReportCmPath, 
            Element connDOM, 
            Element promptDom, 
            StringBuffer sReportQuery, 
            StringBuffer promptResult)
    {
        // The array length must match the seven slots filled below (0 through 6); a gap would
        // leave a null entry in the options sent to the service.
        Option pQOpts[] = new Option[7];
        AsynchOptionInt opt1 = new AsynchOptionInt();
        opt1.setName(AsynchOptionEnum.primaryWaitThreshold);
        // The primary and secondary wait thresholds below are given the same value.
        opt1.setValue(999);                    
        pQOpts[0] = opt1;
        
        AsynchOptionInt opt2 = new AsynchOptionInt();
        opt2.setName(AsynchOptionEnum.secondaryWaitThreshold);
        opt2.setValue(999);            
        pQOpts[1] = opt2;
        
        ReportServiceQueryOptionSpecificationFormat pQSpecOpt = new ReportServiceQueryOptionSpecificationFormat();       
        pQSpecOpt.setName(ReportServiceQueryOptionEnum.specificationFormat);
        pQSpecOpt.setValue(SpecificationFormatEnum.report);
        pQOpts[2] = pQSpecOpt;
                    
        RunOptionString pRunOption = new RunOptionString();
        pRunOption.setName(RunOptionEnum.promptFormat);
        // Prompts come back as raw XML, which the prompting branch below copies unchanged into
        // promptResult.
        pRunOption.setValue("rawXML");
        pQOpts[3] = pRunOption;
        
        ReportServiceQueryOptionBoolean pQUpgrdOpt = new ReportServiceQueryOptionBoolean();
        pQUpgrdOpt.setName(ReportServiceQueryOptionEnum.upgrade);
        pQUpgrdOpt.setValue(true);
        pQOpts[4] = pQUpgrdOpt;
        
        ReportServiceQueryOptionBoolean querySetsOpt = new ReportServiceQueryOptionBoolean();
        querySetsOpt.setName(ReportServiceQueryOptionEnum.reportQuerySets);
        querySetsOpt.setValue(true);
        pQOpts[5] = querySetsOpt;
        
        RunOptionBoolean pPromptFaultOpt = new RunOptionBoolean();
        pPromptFaultOpt.setName(RunOptionEnum.promptFaultInformation);
        pPromptFaultOpt.setValue(true);
        pQOpts[6] = pPromptFaultOpt;
        
		// Without a connection DOM no credentials or parameters-element prompts are added, but
		// promptDom is still read.
		Element connectionDOM = connDOM;        
        ArrayList<ParameterValue> promptValues = new ArrayList<ParameterValue>();
        
        if (connectionDOM != null)
        {
            ArrayList<Element> elements = new ArrayList<Element>();
    
            // An XPath starting with // searches the whole document the element belongs to, not
            // only the subtree under connDOM.
            List connections = connectionDOM.selectNodes("//connection");
            
            // the root element is checked for credentials as well as each nested connection
            elements.add(connectionDOM); 
            
            for (int i=0;  i<connections.size(); i++)
            {
                elements.add((Element) connections.get(i));
            }
            
            ArrayList<String> dataSourceNames = new ArrayList<String>();
            ArrayList<String> credentials = new ArrayList<String>();
            
            // A key and a value are built for each element. An element is skipped when either one
            // is null or empty, so both lists grow together and stay index-aligned for the loop
            // that builds credential parameters.
            for (int i=0; i<elements.size(); i++)
            {
                String dataSourceName = getSOAPRequestParamKeyFor(elements.get(i));
                String credentialValue = getSOAPRequestParamValueFor(elements.get(i));
                
                if (dataSourceName == null ||
                        "".equals(dataSourceName) ||  
                        credentialValue == null ||  
                        "".equals(credentialValue))
                {
                    continue;
                }
                
                dataSourceNames.add(dataSourceName);
                credentials.add(credentialValue);
            }
            
            // Only the first parameters element found, in any namespace, is used for prompt
            // answers.
            List parameters = connectionDOM.selectNodes("//*[local-name()='parameters']");
            
            if (parameters.size() != 0)
            {
            		Node parameter = (Element) parameters.get(0);
        		
        		// Handle the prompts if any by populating the values into the promptValues list
        		MFWQsPromptFaultHelper	promptFaultHelper = new MFWQsPromptFaultHelper();
        		// doTake must run before the parameter helper is built on the same fault helper
        		// and asked for values, since getRCIParameterValues reads what doTake took in.
        		promptFaultHelper.doTake((Element)parameter);
        		
        		MFWRCIParameterHelper	rciParamHelper = new MFWRCIParameterHelper(promptFaultHelper);
        		rciParamHelper.getRCIParameterValues(promptValues);
            }
            
            // Credential parameters go after any prompt values from the parameters element.
            // Example: key "credential:Sales" with credential XML X becomes a ParameterValue named
            // "credential:Sales" holding one SimpleParmValueItem whose use is X.
            for (int i=0; i<dataSourceNames.size(); i++)
            {
                String strName = dataSourceNames.get(i);
                String itemName = credentials.get(i);
        
                SimpleParmValueItem parmValueItem1 = new SimpleParmValueItem();
                parmValueItem1.setUse(itemName);
                ParmValueItem parmValueItemArray[] = new ParmValueItem[1];
                parmValueItemArray[0] = parmValueItem1;

                ParameterValue parameterValue1 = new ParameterValue();
                parameterValue1.setName(strName);
                parameterValue1.setValue(parmValueItemArray); 
                promptValues.add(parameterValue1);
            }
        }
        
        // Prompt answers from promptDom are appended after the connection-derived values; entries
        // with the same name are not merged.
        if (promptDom != null)
        {
    			// Handle the prompts if any
    			MFWQsPromptFaultHelper	promptFaultHelper = new MFWQsPromptFaultHelper();
    			promptFaultHelper.doTake(promptDom);
    		
    			MFWRCIParameterHelper	rciParamHelper = new MFWRCIParameterHelper(promptFaultHelper);
    			rciParamHelper.getRCIParameterValues(promptValues);
        }
        		
        // The list is copied into an array for the port call; with no values at all a zero-length
        // array is sent.
        ParameterValue parameterValueArray[] = new ParameterValue[promptValues.size()];
        
        for (int i=0; i<promptValues.size(); i++)
        {
            ParameterValue value = promptValues.get(i);
            parameterValueArray[i] = value;
        }
        
        try
        {
			BiBusHeader header = buildSimpleHeader();
			ReportService_PortType port = getReportServicePort(header);
			
			// The report is located by its content path as given.
			SearchPathSingleObject so = new SearchPathSingleObject(sReportCmPath);

			AsynchReply pReply = 
							port.query(so, 
										parameterValueArray, 
										pQOpts);

			MFWException.ASSERT(pReply != null, "Expecting a valid reply");
		                        
			// Only the complete and conversationComplete statuses pass this check.
			AsynchReplyStatusEnum eReqStatus = pReply.getStatus();	 
			MFWException.ASSERT(
					( 
					    (eReqStatus == AsynchReplyStatusEnum.complete) ||
					    (eReqStatus == AsynchReplyStatusEnum.conversationComplete)
					),
					"The reply must have a completed status");
			
			AsynchDetail [] pReplyDetails = pReply.getDetails();
			MFWException.ASSERT((pReplyDetails != null) && (pReplyDetails.length > 0),
								"Must have a valid detailed response entry");
			
			// -1 marks a detail type as absent; when the reply holds several details of one type,
			// the loop keeps the index of the last one.
			int reportOutputIndex = -1;
			int asyncDetailUnstructedDataIndex = -1;
			int asynchDetailReportStatusIndex = -1;
			
			for ( int i=0; i < pReplyDetails.length; i++  )
			{
			    AsynchDetail detail = pReplyDetails[i];
			    
				if (detail instanceof AsynchDetailReportOutput)
				{
				    reportOutputIndex = i;
				}
				else if (detail instanceof AsynchDetailUnstructuredData)
				{
				    asyncDetailUnstructedDataIndex = i;
				}
				else if (detail instanceof AsynchDetailReportStatus)
				{
				    asynchDetailReportStatusIndex = i;
				}
			}
			
			// With report output present, a status detail is required. A prompting status copies
			// the unstructured data into promptResult, and any other status is reported through
			// ASSERT with a false condition. Without report output, the unstructured data is the
			// report query and goes into sReportQuery.
			if (reportOutputIndex != -1)
			{
			    //If it's report output (ie. the V5), we should have a status to look at
			    MFWException.ASSERT(asynchDetailReportStatusIndex != -1, "Expected status when receiving report output");
			    AsynchDetailReportStatus reportStatusObj = 
			        (AsynchDetailReportStatus) pReplyDetails[asynchDetailReportStatusIndex];
			    
			    AsynchDetailReportStatusEnum reportStatus = reportStatusObj.getStatus();
			    
				if (reportStatus == AsynchDetailReportStatusEnum.prompting)
				{
				    MFWException.ASSERT(asyncDetailUnstructedDataIndex != -1, "Expected unstructured data for prompt");
			    	AsynchDetailUnstructuredData unstructured = (AsynchDetailUnstructuredData) 
						pReplyDetails[asyncDetailUnstructedDataIndex];
					MFWException.ASSERT(unstructured.getData() != null, "Expected xml data for prompt");		
					promptResult.append(unstructured.getData().get_value());
				}
				else 
				{
					MFWException.ASSERT(false, "Quering for report resulted in unhandled prompt");
				}
							    
			}
		        else if (asyncDetailUnstructedDataIndex != -1)
		        {
	        		AsynchDetailUnstructuredData unstructured = 
			    	    (AsynchDetailUnstructuredData) pReplyDetails[asyncDetailUnstructedDataIndex];
			    	MFWException.ASSERT(unstructured.getData() != null, "Expected xml data");            	
			    	sReportQuery.append(unstructured.getData().get_value());
		        }
		        else
		        {
		            MFWException.ASSERT(false, "Failed to retrieve V5 for report");
		        }
        }
        catch (ServiceException se)
        {
            // Service lookup, URL and configuration failures are all wrapped with their own
            // message.
            throw new CCLRuntimeException(se, se.getMessage()); 
        }
        catch (MalformedURLException mu)
        {
            throw new CCLRuntimeException(mu, mu.getMessage()); 
        }
        catch (RemoteException re)
        {
            // Remote faults are converted by the inherited handler, which returns the exception to
            // throw.
            throw this.handleRemoteException(re);    
        }
		catch(CCLConfigurationException ce)
		{
			throw new CCLRuntimeException(ce, ce.getMessage()); 
		}
    }
    
    /**
     * Builds the parameter name as "credential:" followed by the data source name. The name is
     * taken from the first dataSource element that is a direct child or deeper, using its value
     * attribute or else its text. Example: <dataSource value="Sales"/> gives "credential:Sales".
     * It returns null when that element is blank, and just "credential:" when no dataSource
     * element exists.
     */
    private String getSOAPRequestParamKeyFor(Element connection)
    {
    		StringBuffer buf = new StringBuffer();
    		buf.append("credential:");
    		
		List dataSources = connection.selectNodes("dataSource | *//dataSource");
		 
		if (dataSources.size() > 0)
		{
		    String value = ((Element) dataSources.get(0)).attributeValue("value"); 
	    		if (value == null ||
	    				"".equals(value))
	    		{
	    			value = ((Element) dataSources.get(0)).getText();	
	    		}
		    
	    		if (value == null ||
	    				"".equals(value))
	    		{		
	    			return null;
	    		}
	    		
	    		buf.append(value);
		}
		
		return buf.toString();
    }
    
    /**
     * Builds the credential XML from the direct child elements of one connection. Each field
     * prefers the value attribute and falls back to the element text, and a later child with the
     * same name overwrites an earlier one. Output order is dataSourceConnection, then
     * cubePassword, username, password and dataSourceSignon when non-empty. Example: searchPath
     * "a&b" and username "u" give
     * <credential><dataSourceConnection>a&amp;b</dataSourceConnection><username>u</username></credential>.
     */
    String getSOAPRequestParamValueFor(Element connection)
    {
		StringBuffer buf = new StringBuffer();
		buf.append("<credential><dataSourceConnection>");

		List children = connection.selectNodes("*");
	
		String searchPath = null;
		String cubePassword = null;
		String userName = null;
		String password = null;
		String signon = null;
		
		for (int i=0; i<children.size(); i++)
		{
			if (children.get(i) instanceof Element)
			{
				Element elem = (Element) children.get(i);
		      		if ("searchPath".equals(elem.getName()))
		      		{
		      			searchPath = ((Element)children.get(i)).attributeValue("value");
		    		    	if (searchPath == null ||
		    		    			"".equals(searchPath))
		    		    	{
		    		    		searchPath = elem.getText();
		    		    	}
		          }
		      		else if ("cubePassword".equals(elem.getName()))
		      		{
		      			cubePassword = elem.attributeValue("value");
		    		    	if (cubePassword == null ||
		    		    			"".equals(cubePassword))
		    		    	{
		    		    		cubePassword = elem.getText();
		    		    	}
		          }
		      		else if ("signon".equals(elem.getName()))
		      		{
					// Within a signon element, only the first searchPath below it, at any depth,
					// supplies the signon value.
					List searchPaths = elem.selectNodes("searchPath | *//searchPath");
					 
					if (searchPaths.size() > 0)
					{
					    Element searchPathElem = (Element) searchPaths.get(0);
				      		signon = searchPathElem.attributeValue("value");
				        	if (signon == null ||
				            	"".equals(signon))
				        	{
				    	  		signon = searchPathElem.getText();
				    	  }
					}
				}
		      		else if ("username".equals(elem.getName()))
		      		{
		      			userName = elem.attributeValue("value");
		    		    	if (userName == null ||
		    		    			"".equals(userName))
		    		    	{
		    		    		userName = elem.getText();
		    		    	}
		      		}
		      		else if ("password".equals(elem.getName()))
		      		{
		    			password = elem.attributeValue("value");
		    		    	if (password == null ||
		    		    			"".equals(password))
		    		    	{
		    		    		password = elem.getText();
		    		    	}
		      		}
			}
		}
		
		// A searchPath is required; without one the partly built buffer is dropped and the caller
		// skips this connection.
		if (searchPath == null ||
				"".equals(searchPath))
		{
			return null;			
		}
		
		buf.append(escapeXml(searchPath));
		buf.append("</dataSourceConnection>");
    
    		// Empty optional fields are left out entirely rather than written as empty tags.
    		if (cubePassword != null &&
    				!"".equals(cubePassword))
    		{
    			buf.append("<cubePassword>");
    			buf.append(escapeXml(cubePassword));
    			buf.append("</cubePassword>");
    		}
    		
    		if (userName != null &&
    				!"".equals(userName))
    		{
    			buf.append("<username>");
    			buf.append(escapeXml(userName));
    			buf.append("</username>");
    		}
    		
    		if (password != null &&
    				!"".equals(password))
    		{
    			buf.append("<password>");
    			buf.append(escapeXml(password));
    			buf.append("</password>");
    		}
    		
    		if (signon != null &&
    				!"".equals(signon))
    		{
	    		buf.append("<dataSourceSignon>");
	    		buf.append(escapeXml(signon));
	    		buf.append("</dataSourceSignon>");
    		}
    		
		buf.append("</credential>");

		return buf.toString();
    }
    
    // escapes the characters that would break the credential XML markup
    private static String escapeXml(String value)
    {
		// Callers pass only non-empty strings; a null value would fail on length(). Example: "a<b"
		// becomes "a&lt;b". Quotes and other characters are copied unchanged, and the buffer grows
		// past its initial capacity as entities are added.
		StringBuffer out = new StringBuffer(value.length());
		for (int i=0; i<value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&':
					out.append("&amp;");
					break;
				case '<':
					out.append("&lt;");
					break;
				case '>':
					out.append("&gt;");
					break;
				default:
					out.append(c);
			}
		}
		return out.toString();
    }
}
