package com.norbevia.xqebifw.bibushandler.content.CMCacheService;

import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.ClassEnum;
import com.norbevia.developer.schemas.bibus._3.ContentManagerCacheService_PortType;
import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.developer.schemas.bibus._3.QueryCacheResult;
import com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject;
import com.norbevia.developer.schemas.bibus._3.UserCapabilityEnum;
import com.norbevia.developer.schemas.bibus._3.UserCapabilityEnumArrayProp;
import com.norbevia.developer.schemas.bibus._3._package;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.Timer;
import com.norbevia.xqebifw.bibushandler.content.BaseCMCommand;
import com.norbevia.xqebifw.bibushandler.content.CMEntityPool;
import com.norbevia.xqebifw.bibushandler.content.CMPackage;
import com.norbevia.xqebifw.bibushandler.content.CMQuery;
import com.norbevia.xqebifw.bibushandler.content.CMUtils;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Stub;
import org.apache.axis.message.MessageElement;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.SOAPHeaderElement;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class encapsulates the query and extraction of the package information.
 * It queries for <code>package</code> information using the
 * ContentManagerCacheService.
 */
public final class CMPackageViaCMCService extends CMPackage {
    
	static private final ClassEnum PACKAGE_CLASSENUM = ClassEnum.fromString("package"); //$NON-NLS-1$
	
	
	/**
	 * Creates a CMPackageViaCMCService object using the request
	 * environement information.
	 * 
	 * @param thePackageName The name of the package
	 * @param env The request environment
	 * 
	 * @return The new instance, or null if the CM cache service is not in use
	 */
	public static CMPackage create(
        String thePackageName,
        IRequestEnvironment env)
    {

		CMPackage cmP = null;
        try {            
            cmP = new CMPackageViaCMCService(thePackageName, env);
            // As with data sources, the query has already run when null is returned to indicate
            // the cache service is unused.
            if(CMEntityPool.tryUsingCMCacheService()){
              	return cmP;
            }
            else{
            	return null;
            }
        }
        catch (XQERuntimeException xqe) {
        
            throw xqe;
        }
    }
         
    private CMPackageViaCMCService(
        String thePackageName,
        IRequestEnvironment env)
    {
        super(thePackageName);        

        // The query is skipped when the parent constructor has already marked the package as
        // initialized.
        if (!initialized)
        {            
            Timer timer = CMQuery.getAndStartTimerForUsageStats();

            try {
                queryForCMInfo(env);
            }
            finally {
                CMQuery.updateCMUsageStats(timer);
            }
        }
    }
    

	/**
	 * Queries CM for any information associated with the <code>package</code>.
	 * 
	 * This method uses the CMCacheService.queryCache operation
	 * on the package path.
	 */
    private void queryForCMInfo(IRequestEnvironment env)
    {
        BiBusHeader bibusHeader = CMUtils.buildBiBusHeader(env);
            
        ContentManagerCacheService_PortType port = null;
        try {
            port = BaseCMCommand.getContentManagerCacheServicePort(bibusHeader);
        
            //Build up args for CacheService.queryCache
            SearchPathSingleObject searchPathSingleObject = new SearchPathSingleObject();
            // The package name is used directly as the search path for the query.
            searchPathSingleObject.set_value(packageName);
            ClassEnum searchType = PACKAGE_CLASSENUM;
            ClassEnum[] entries = {PACKAGE_CLASSENUM};
        	List<Option> optionList = new ArrayList<Option>();
        	CMUtils.setOptionsForQueryCache(optionList, env);
        
        	Option[] options = new Option[0];
        	if (optionList.size() > 0) {
            	options = optionList.toArray(new Option[optionList.size()]);
        	}
        
        	// call the actual queryCache method of the WSDL-generated port
        	QueryCacheResult qcResult = port.queryCache(searchPathSingleObject, searchType, entries, options);

        	// This must stay after queryCache so that a failed query never marks the cache service
        	// as enabled.
        	CMEntityPool.setIsCMCacheServiceEnabled(true);	//Keep set here after query
        
        	CMUtils.updateCMCacheContext(qcResult.getOptions(), env);
        	
         	//Start parsing this blob and extracting some content
        	BaseClass[] resultObjects = qcResult.getObjects();
        	for (BaseClass objectBaseClass : resultObjects) {
        		if (objectBaseClass instanceof _package) {
            	
        			_package thePackage = (_package) objectBaseClass;
            	
        			//Go through the header of the response XML to get the user cap set
        			SOAPHeaderElement[] responseHeaders = ((Stub)port).getResponseHeaders();
        	
        			// User capabilities come from the response SOAP headers rather than the result
        			// object. The code assumes at least one header and a userCapabilities element,
        			// and nothing guards against their absence.
        			SOAPEnvelope soapEnvelope = responseHeaders[0].getEnvelope();
    	        	org.w3c.dom.NodeList userCapsList = soapEnvelope.getElementsByTagName("userCapabilities"); //$NON-NLS-1$
    	        	org.w3c.dom.Node userCapabilities = userCapsList.item(0);    	        	
    	        	NodeList childList = userCapabilities.getChildNodes();
	        	    for (int iItem = 0; iItem < childList.getLength(); iItem++) {
	        	    	final Node anItem = childList.item(iItem);
	        	    	if (anItem instanceof MessageElement) {
	        	    		String capability = ((MessageElement)anItem).getValue();
	        	    		// Global capabilities are kept only when they are in the supported
	        	    		// set.
	        	    		if (supportedCapabilities.contains(capability)) {
	        	    			globalCapabilities.add(capability);
	        	    		}
	        	    	}
	        	    }
	        	    
	        	    //Now that we've gotten the global set, break out the package specific set.
	        	    UserCapabilityEnumArrayProp effectiveUserCaps = thePackage.getEffectiveUserCapabilities();
	  
	        	    if (null != effectiveUserCaps && effectiveUserCaps.getValue() != null){
	        	    	UserCapabilityEnum[] userCapEnums = effectiveUserCaps.getValue();
	        	    	for (UserCapabilityEnum capEnum : userCapEnums){
	        	    		String capability = capEnum.getValue();
	        	    		// Package capabilities are the package's effective capabilities
	        	    		// intersected with the global set, so they can only be a subset of the
	        	    		// global ones.
	        	    		if (globalCapabilities.contains(capability)) {
	        	                packageCapabilities.add(capability);        	              	
	        	            }        	    		
	        	    	}
	        	    }
	        	            
        		} //if Package
        	
        	} //for results
        }
		catch (RemoteException axisFault) {
			boolean bIsCMCacheDisabled = false;
			if (axisFault instanceof AxisFault){
				// A fault showing the cache service is disabled is swallowed, and nothing is
				// loaded into the package.
				bIsCMCacheDisabled = CMUtils.parseFaultForDisabledCMCache((AxisFault)axisFault);				
			}
			if (!bIsCMCacheDisabled){
				// Some other SOAPfault occured
				throw new XQERuntimeException(axisFault);
	            	            
			}
		}
        catch (Exception e) {
            throw XQERuntimeException.wrap(e);
        }
    }


	

	

    
}
