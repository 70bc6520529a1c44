package com.norbevia.xqebifw.bibushandler.content;

import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqebifw.bibushandler.content.CMCacheService.CMPackageViaCMCService;
import com.norbevia.xqebifw.bibushandler.content.Dispatcher.CMPackageViaDispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Represents the Norbevia 8 package and enables access of the package object
 * capabilities, model views from the cm envelope
 *
 */
public class CMPackage 
{

	/**
	 * The only capability handled here; model.xml packages get it directly, others list it as
	 * supported.
	 */
	private static final String CAN_USE_USER_DEFINED_SQL = "canUseUserDefinedSQL";	
	
	// The name of the package.
	protected final String packageName;
	
	// Boolean to indicate if the package has been initialized.
	protected volatile boolean initialized = false;
	
	// The server capabilities
	protected volatile Set<String> globalCapabilities;
	
	// The package capabilities
	protected volatile Set<String> packageCapabilities;
	
	//The supported capabilities
	protected volatile Set<String> supportedCapabilities;
	
	// The model
	protected volatile CMModel model = null;
	
	// True if the package is generated from model.xml file
	protected volatile boolean isFromModelXML = false;
	
	private Set<String> modelViews = null;
	
	public static CMPackage create(String thePackageName, IRequestEnvironment env) {

		CMPackage cmP = null;
		// The cache service is tried first; a null result falls back to the dispatcher, and
		// runtime errors from either are passed on.
		if (CMEntityPool.tryUsingCMCacheService()) {
			try {
				cmP = CMPackageViaCMCService.create(thePackageName, env);
			} catch (XQERuntimeException e) {
				throw e;
			}
		}
		if (cmP == null) {
			try {
				cmP = CMPackageViaDispatcher.create(thePackageName, env);
			} catch (XQERuntimeException e) {
				throw e;
			}			
		}
		return cmP;
	}
	
	protected CMPackage(String thePackageName)
	{
		packageName = thePackageName;
		globalCapabilities = new HashSet<String>();
		packageCapabilities = new HashSet<String>();
		model = new CMModel(thePackageName);
		
		// Packages built from a model.xml file are ready at once and have no model views to query.
		if(packageName.endsWith("model.xml"))
		{
			globalCapabilities.add(CAN_USE_USER_DEFINED_SQL);
			packageCapabilities.add(CAN_USE_USER_DEFINED_SQL);
			//the package has been initialized
			initialized = true;
			isFromModelXML = true;
		}
		else
		{
			// Left null for model.xml packages, so code reading it must check isFromModelXML
			// first.
			supportedCapabilities = new HashSet<String>();
			supportedCapabilities.add(CAN_USE_USER_DEFINED_SQL);
		}
	}
	
	/**
	 * Get the name of the package
	 * @return The name of the package.
	 */
	public String getPackageName()
	{
		return packageName;
	}
	
	
	
	/**
     * @return a Set<String> that contains the packages supported capabilities  	 
     */
	public Set<String> getPackageCapabilities()
	{
		// Read-only view of the live set, so later changes to the package's set show through it.
		return Collections.<String>unmodifiableSet(packageCapabilities);	
	}
	
	/**
	 * Get the model views this package contains
	 * @param rEnv The request environment
	 * @return A list of views package contains.
	 */
	public Set<String> getViews(RequestEnvironment rEnv)
	{
		//This is requested query against modelXMLs
		if(isFromModelXML )
			return new TreeSet <String>();
		//This is requested query against regular packages
		if(modelViews == null)
			modelViews = model.getViews(rEnv);
		
		return modelViews;
		 
	}
	
	   /**
     * Returns a List<String> of search paths associated with a models view
     * @param modelView The model view to retrieve the paths
     * @return A list of string containing search path
     */
    public java.util.List<String> getModelViewSearchPaths(IRequestEnvironment reqEnv, String modelView)
    {
    	//This is requested query against modelXMLs
		if(isFromModelXML )
			return new ArrayList <String>();
		//This is requested query against regular packages
		if(modelViews == null)
			modelViews = model.getViews(reqEnv);
		
    	
        // Views are loaded first because that query is what fills the model's search path map.
        return this.model.getViewSearchPaths(modelView);
    }
    
}
