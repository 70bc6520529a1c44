package com.norbevia.xqebifw.bibushandler.content.CMCacheService;

import com.norbevia.developer.schemas.bibus._3.AncestorInfo;
import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.ClassEnum;
import com.norbevia.developer.schemas.bibus._3.ContentManagerCacheService_PortType;
import com.norbevia.developer.schemas.bibus._3.DataSourceConnection;
import com.norbevia.developer.schemas.bibus._3.DataSourceCredential;
import com.norbevia.developer.schemas.bibus._3.DataSourceSignon;
import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.developer.schemas.bibus._3.QueryCacheResult;
import com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.exception.AxisFaultBridge;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.MapCast;
import com.norbevia.xqe.util.Timer;
import com.norbevia.xqe.util.xml.XMLUtils;
import com.norbevia.xqebifw.bibushandler.content.BaseCMCommand;
import com.norbevia.xqebifw.bibushandler.content.CMConnection;
import com.norbevia.xqebifw.bibushandler.content.CMDataSource;
import com.norbevia.xqebifw.bibushandler.content.CMEntity;
import com.norbevia.xqebifw.bibushandler.content.CMEntityPool;
import com.norbevia.xqebifw.bibushandler.content.CMObject;
import com.norbevia.xqebifw.bibushandler.content.CMQuery;
import com.norbevia.xqebifw.bibushandler.content.CMSignon;
import com.norbevia.xqebifw.bibushandler.content.CMUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.soap.Node;

import org.apache.axis.AxisFault;
import org.apache.commons.collections.map.Flat3Map;
import org.w3c.dom.NodeList;

/**
 * This class encapsulates the query and extraction of the DataSource information
 * using the CMCacheService.
 */
public final class CMDataSourceViaCMCService extends CMDataSource 
{    
	static private final ClassEnum DATASOURCE_CLASSENUM = ClassEnum.fromString("dataSource"); //$NON-NLS-1$
	static private final ClassEnum DATASOURCECONNECTION_CLASSENUM = ClassEnum.fromString("dataSourceConnection"); //$NON-NLS-1$
	static private final ClassEnum DATASOURCESIGNON_CLASSENUM = ClassEnum.fromString("dataSourceSignon"); //$NON-NLS-1$
	static private final ClassEnum DATASOURCECREDENTAIL_CLASSENUM = ClassEnum.fromString("dataSourceCredential"); //$NON-NLS-1$
	
	// Path of element names leading to the security blob in an auth fault header
	private static final String[] SEC_BLOB_TRAVERSAL = new String[]
    {
	    "CAM", //$NON-NLS-1$
	    "exception", //$NON-NLS-1$
	    "promptInfo", //$NON-NLS-1$
	    "securityBlob" //$NON-NLS-1$
    };


	
	
	/**
	 * Creates a CMDataSourceViaCMCService object using the request
	 * environement information.
	 * 
	 * @param name The name of the datasource
	 * @param cmEntity The parent entity
	 * @param env The request environment
	 * 
	 * @return The new instance, or null if the CM cache service is not in use
	 * @throws SSOException if a SingleSignOnException exception occurs
	 */
	public static CMDataSource createDS(
        String name,
        CMEntity cmEntity,
        IRequestEnvironment env) throws SSOException
    {

		// The instance is always built, so the content manager query runs, before the
		// cache-service check below. The query itself can switch the cache-service flag.
		CMDataSource cmD = null;
  
        try {
            cmD = new CMDataSourceViaCMCService(name, cmEntity, env);
              
            // Return null when the CM cache service is not used, allowing caller to decide what action to take.
            if(CMEntityPool.tryUsingCMCacheService()){
            	return cmD;
            }else{
            	return null;
            }
        }
        catch (CMDataSource.RolapException rolap) {
            throw rolap;
        }
        catch (SSOException sso) {
            throw sso;
        }
        catch (XQERuntimeException xqe) {
        	
            throw xqe; 
        }
       
    }
    

    
	private CMDataSourceViaCMCService(String name, CMEntity cmEntity, 
		final IRequestEnvironment env) throws SSOException
	{
		super(name, cmEntity);
		Timer timer = CMQuery.getAndStartTimerForUsageStats();
		try {
		      ((RequestEnvironment)env).getCMRequestExecutor().execute(new Runnable() {
		    	public void run() {
					try {
						((RequestEnvironment)env).resetEnvelopeFromExecutor();	
						queryForCMInfo(env);
					} catch (SSOException e) {						
						throw new RuntimeException(e);						
					}
		        }
		      });		      
		      
		} catch (CMDataSource.RolapException rolap) {
			throw rolap;
		} catch (RuntimeException e) {
			// Unwraps the SSOException wrapped inside run() so the caller sees the checked
			// exception again. Any other runtime failure is rethrown unchanged.
			Throwable cause = e.getCause();
			if (cause != null && cause instanceof SSOException){
				throw (SSOException)cause;
			}
			throw e;
		}
		finally {
			// Usage stats are updated on every exit, including failures.
			CMQuery.updateCMUsageStats(timer);
		}
	}
 

    
	 /**
	 * Queries CM for any information associated with this DataSource.
	 * This method uses the CacheService.queryCache operation; the result
	 * might be one or multiple DataSource connections, signons, and/or
	 * credentials.
	 */
	private void queryForCMInfo(IRequestEnvironment env) throws SSOException
	{
		//Build the wrapper around SOAP envelope    
		BiBusHeader bibusHeader = CMUtils.buildBiBusHeader(env);		           
		ContentManagerCacheService_PortType port = null;
		
		try{	        
		    port = BaseCMCommand.getContentManagerCacheServicePort(bibusHeader);
		        
		    //Build up args for CMQueryCache
		    SearchPathSingleObject searchPathSingleObject = new SearchPathSingleObject();
		    searchPathSingleObject.set_value(buildSearchPath(env));
		    ClassEnum searchType = DATASOURCESIGNON_CLASSENUM;
		    // Only signon is named as an entry class. The loop below still handles connections and
		    // credentials if the result contains them.
		    ClassEnum[] entries = {DATASOURCESIGNON_CLASSENUM};
		    List<Option> optionList = new ArrayList<Option>();
		    CMUtils.setOptionsForQueryCache(optionList, env);
		        
		    // An empty array rather than null is passed when no options apply.
		    Option[] options = new Option[0];
		    if (optionList.size() > 0) {
		    	options = optionList.toArray(new Option[optionList.size()]);
		    }
		    
		    //Query
		    QueryCacheResult qcResult = port.queryCache(searchPathSingleObject, searchType, entries, options);
		            
		    // This must stay after queryCache: the flag should only be set once a query has
		    // actually succeeded.
		    CMEntityPool.setIsCMCacheServiceEnabled(true); //Keep here after query
		            
		    CMUtils.updateCMCacheContext(qcResult.getOptions(), env);
		            
		    BaseClass[] resultObjects = qcResult.getObjects();
		    // An empty result means the data source is unknown, and this is reported as
		    // RolapException rather than an empty data source.
		    if (resultObjects.length == 0) {
		        throw new RolapException();
		    } 
		            
		    List<CMSignon> dataSourceSignons =new LinkedList<CMSignon>();
		    List<CMSignon> dataSourceCredentials = new LinkedList<CMSignon>();
		            
		    //Flat3Map is used as a memory optimization
		    connections = MapCast.uncheckedCast(new Flat3Map());
		            
		    // Separate and process DataSourceConnections and Signons
		    for (BaseClass object : resultObjects) {
		    	if (object.getObjectClass().getValue() == DATASOURCECONNECTION_CLASSENUM) {
		    		CMConnection cmConnection = new CMConnection((DataSourceConnection) object);
		            if (!cmConnection.getBooleanProperty("disabled", false)){ //$NON-NLS-1$
		            	// Disabled connections are left out. Connections sharing a default name
		            	// overwrite each other, so the last one wins.
		            	connections.put(cmConnection.getDefaultName(), cmConnection);
		            }
		    		// The data source is taken from the first connection that has a dataSource
		    		// ancestor. Later connections do not replace it.
		    		if(dataSource==null){
		    			 createDataSource((DataSourceConnection) object);
		    		}
		    		
		    	}
		    	else if (object.getObjectClass().getValue() == DATASOURCESIGNON_CLASSENUM) {	                
		            CMSignon cmSignon = new CMSignon((DataSourceSignon)object);
		            if (!cmSignon.getBooleanProperty("disabled", false)){ //$NON-NLS-1$
		            	dataSourceSignons.add(cmSignon);
		            }
		        } 
		        else if (object.getObjectClass().getValue() == DATASOURCECREDENTAIL_CLASSENUM) {
		            CMSignon cmSignon = new CMSignon((DataSourceCredential) object);
		            if (!cmSignon.getBooleanProperty("disabled", false)){ //$NON-NLS-1$
		            	dataSourceCredentials.add(cmSignon);
		            }
		        }
		    }
		            
		    //Use the results to add each signon to connection
		    addSignonsAsChildrenOfConnection(dataSourceSignons, dataSourceCredentials);     
		}
		catch (AxisFault axisFault) {	        	
			AxisFaultBridge axisFaultBridge = new AxisFaultBridge(axisFault);	            	            
			boolean bIsCMCacheDisabled = false;
			// If the fault shows the cache service is disabled, the fault is swallowed and the
			// method returns with nothing loaded.
			bIsCMCacheDisabled = CMUtils.parseFaultForDisabledCMCache(axisFaultBridge.getDumpToString());
				
			if (!bIsCMCacheDisabled){
				boolean bIsSSO = parseFaultForAuthException(axisFaultBridge);

				if (bIsSSO) {
					// An authNegotiate fault becomes SSOException carrying the security blob, so
					// the caller can prompt for sign-on.
					throw new SSOException(getSecurityBlob(axisFault));

				}
			    // Some other SOAPfault occured
		        throw axisFaultBridge.makeXQESOAPFaultException();
			}
		}
		catch (RolapException r) {
		    // RolapException is rethrown as is, so the generic handler below does not wrap it.
		    throw r;
		}
		catch (Exception e) {	    	
		    throw XQERuntimeException.wrap(e);
		}	
	}
	

	
	/**
	 * Builds the path to the signon object(s) of the personal datasource.
	 * 
	 * This path has the following format:
	 * 
	 * PACKAGESEARCHPATH + PERSONALDSSIGNONSEARCHPATH
	 * 
	 * Where PACKAGESEARCHPATH is:
	 * 
	 * /content/package[@defaultName='dummyName']/	#if the model path has no package path 
	 * or
	 * the model path up to but not including model[@name='model']	
	 * 
	 * and PERSONALDSSIGNONSEARCHPATH is:
	 * 
	 * personalDataSourceSignon(dsName)	    	
	 */
	private String buildSearchPath(IRequestEnvironment env)
	{
	  	String searchPath = null;
	   	String modelPath = env.getModelPath();
	   	int endIndex = -1;
	   	String strPackagePath = null;
	   	
		// Find the endIndex of model[@name='model'] that delineates the package path from the model path.
		if (modelPath != null){
			// lastIndexOf is used so the package path ends before the final model segment even if
			// that text also appears earlier.
			endIndex = modelPath.lastIndexOf("model[@name='model']"); //$NON-NLS-1$
		}
		   
	   	// With no model path or no model segment, a placeholder package path is used instead. For
	   	// example, data source "ds" gives
	   	// /content/package[@defaultName='dummyName']/personalDataSourceSignon(...).
	   	if (modelPath == null || endIndex == -1) {
	   		strPackagePath = new String("/content/package[@defaultName='dummyName']/"); //$NON-NLS-1$
	   	}
	   	else {
	   		strPackagePath = modelPath.substring(0, endIndex);
	   	}	    	
	   
	  	StringBuilder searchPathBuilder = new StringBuilder();
	  	searchPathBuilder.append(strPackagePath);    
	  	searchPathBuilder.append("personalDataSourceSignon("); //$NON-NLS-1$
	  	// The name is passed through xPathLiteral so quotes in it cannot break the search path
	  	// expression.
	  	searchPathBuilder.append(XMLUtils.xPathLiteral(dsName));
	  	searchPathBuilder.append(")"); //$NON-NLS-1$
	   
	   	searchPath = searchPathBuilder.toString();
	  	return searchPath;
	}
	
	/* 
	 * Sets the data source from the first dataSource ancestor of the connection.
	 */
	private void createDataSource(DataSourceConnection dsConnection){
		
		// A connection with no ancestors leaves dataSource null, so a later connection in the
		// result can still set it.
		if (dsConnection.getAncestors().getValue()==null){
			return;
		}
		AncestorInfo [] ancestors = dsConnection.getAncestors().getValue();
		for (AncestorInfo member : ancestors){
			if (member.getObjectClass()==DATASOURCE_CLASSENUM){

				this.dataSource = new CMObject(member);
				return;
			}
		}

		return;
	}
	
	/**
	* Parse the fault headers for the authNegotiate error.
	* 
	* @param axisFaultBridge The fault to inspect.
	* 
	* @return Whether authNegotiate was present in the fault.
	*/
	private boolean parseFaultForAuthException(AxisFaultBridge axisFaultBridge) {
	            		            
	    boolean bIsSSO = false;
	    for (String faultStr : axisFaultBridge.getHeadersAsString()) {
	    	if (faultStr.indexOf("camAuthNegotiate") != -1){ //$NON-NLS-1$
	            bIsSSO = true;
	    	    break;	                    
	        }
	    }
	    return bIsSSO;

	}
	
	/**
	 * This method extracts the security blob value from the axis fault. 
	 * 
	 * @param e The AxisFault to extract the security blob from.
	 */
	private String getSecurityBlob(AxisFault e){
        ArrayList headers = e.getHeaders();
        String blob = null;
        // Header nodes are scanned in order, and the scan stops at the first one that yields a
        // blob. Null means no header held it.
        for (int i = 0; blob == null && i < headers.size(); i++) {
            Node node = (Node) headers.get(i);
            blob = traverseNode(node, SEC_BLOB_TRAVERSAL, 0);
        }
                
        return blob;
    }
	
	
    /**
     * Descends one matching child name per level. At full depth it returns the first child's
     * value, so the matched security blob element must have a child node.
     */
    private String traverseNode(org.w3c.dom.Node node, String[] traversalList, int index) {
    	if (index == traversalList.length) {
    		return node.getFirstChild().getNodeValue();
    	}
    	else if (index > traversalList.length) {
    		return null;    
    	}

    	NodeList childList = node.getChildNodes();
            	            	            
    	String text = null;
    	// Stops at the first matching branch that yields text. Sibling branches with the same name
    	// are tried only when earlier ones return null.
    	for (int i = 0; text == null && i < childList.getLength(); i++) {
   			org.w3c.dom.Node childNode = childList.item(i);
    		if (traversalList[index].equals(childNode.getNodeName())) {
    			text = traverseNode(childNode, traversalList, index + 1);
    		}
    	}

    	return text;

    }


}
