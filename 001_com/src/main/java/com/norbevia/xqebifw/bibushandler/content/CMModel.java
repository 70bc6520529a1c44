package com.norbevia.xqebifw.bibushandler.content;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.contentmanager.CMClass;
import com.norbevia.pogo.contentmanager.ContentManagerQueryCommand;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.content.ICMModelViewSearchKey;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Element;

/**
 * Represents a model in Norbevia 8.
 * Enables access of the model items, views
 *
 */
public class CMModel 
{
	
	/**
	 * Cache of model view names per search key; a null result is never cached because get()
	 * returning null is treated as a miss.
	 */
	private final Map<ICMModelViewSearchKey, Set<String>>  cachedModelViews = new ConcurrentHashMap<ICMModelViewSearchKey, Set<String>>();

	/** The modelView cm type */
	private static final String MODELVIEW_TYPE = "cm:modelView";
	
	/** The "value" element name */
	private static final String VALUE_ELEMENT_NAME = "value"; 
    
	/** The "defaultName" (the localized names) collection property name from cmQuery */
	private static final String DEFAULTNAME_STR = "defaultName";    
	
	/** The "defaultName" (the localized names) collection property from cmQuery */
	private static final String DEFAULTNAME_PROPERTY = "defaultName";
	
	/** The "defaultName" (the localized names) collection name */
	private static final String DEFAULTNAME_ELEMENT_NAME = "defaultName";  

	/** The permission property */
	private static final String PERMISSION_PROPERTY = "permissions";
	
	/** The SecBridge exception logger. */
	private static final XQELogger SECBRIDGE_EXCEPTION_LOGGER = XQELog
	    .getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);
	
	/** The SecBridge logger. */
	private static final XQELogger SECBRIDGE_LOGGER = XQELog
	    .getLogger(ServiceEnumeration.XQE, "XQE", "SecBridge", LogLevel.TRACE);

	
	/** The policies property */
	private static final String POLICIES_PROPERTY = "policies";
	
	/** search path to the view */
	protected final String modelSearchPath;
	
	/** search path to retrieve view items */
	protected final String modelViewSearchPath;
	
	/**
	 * Maps a view name to the policy search paths found in its item; a later query for the same
	 * view name replaces the earlier list.
	 */
	private Map<String, List<String>> modelViewSearchPaths = new ConcurrentHashMap<String, List<String>>();
	
	public CMModel(String parentSearchPath)
	{	
		// Example: a parent path of "/content/package[@name='P']" gives
		// "/content/package[@name='P']/model".
		modelSearchPath =parentSearchPath +"/model";
		
		//requires execute or read permission on the model views
		modelViewSearchPath = modelSearchPath
	            + "/modelView[permission('execute') or permission('read')]";
	}
	
	/**
	 * Get the model views for the given search key, caching the result
	 * @param key The search key of the model views
	 * @param env The request environment
	 * @return A set of model view names, or null if key is null.
	 */
	public Set<String> getModelViews(ICMModelViewSearchKey key, IRequestEnvironment env)
	{
		Set<String> modelViews = null;
		if (null != key)
		{
			// The map is already concurrent; the locks only make each get and put atomic on their
			// own, so two threads can both miss and both query, with the last put winning.
			synchronized (cachedModelViews)
			{
				modelViews = this.cachedModelViews.get(key);
			}
			if (null == modelViews)
			{
				// An empty set is cached like any other result, so a key whose query found no
				// views is not queried again.
				modelViews = queryModelViews(key.getSearchPath(), env);
				synchronized (cachedModelViews)
				{
					cachedModelViews.put(key, modelViews);
				}
				// The user name lookup only runs when trace is on, so the entity pool is not
				// touched otherwise.
				if (SECBRIDGE_LOGGER.isOn())
				{
					SECBRIDGE_LOGGER
							.log("Model view cache miss for user : "
									+ CMEntityPool.instance().get(env.getCAMPassport()).getUser(env).getName());
				}
			}
			else
			{
				if (SECBRIDGE_LOGGER.isOn())
				{
					SECBRIDGE_LOGGER
							.log("Model view cache hit for user : "
									+ CMEntityPool.instance().get(env.getCAMPassport())
											.getUser(env).getName());
				}
			}
		}
		return modelViews;
	}
	
	/**
	 * Attempts to get the Model Views.
	 * @param rEnv The request environment
	 * @return A list of model views.
	 */
	public Set<String> getViews(IRequestEnvironment rEnv) {
		// Not cached here; every call runs a new Content Manager query, and callers such as
		// CMPackage keep their own copy.
		return queryModelViews(this.modelViewSearchPath, rEnv);
	}
	
	
	/**
	 * Queries for model views based on defaultName.
	 * @param searchPath Path to use to query for Model Views
	 * @param env The request environment
	 * @return a Set of model View names
	 */
	private Set<String> queryModelViews(
			final String searchPath, final IRequestEnvironment env)
	{
		// Filled from inside the executor's Runnable; it is only complete once execute() returns,
		// so that call is expected to run the task before returning.
		final Set<String> modelViewList = new HashSet<String>();
		((RequestEnvironment) env).getCMRequestExecutor().execute(new Runnable()
		{
			@Override
			public void run()
			{
				((RequestEnvironment) env).resetEnvelopeFromExecutor();
			
				Element biBusHeader = env.getBibusHeader();
			
				ContentManagerQueryCommand query = CMEntityPool.instance().createCMQuery();		
				// The header is cloned and detached so the query owns its own copy and the
				// request's envelope is not changed.
				query.setBIBusHeader((Element) ((Element) biBusHeader.clone()).detach());
				    
				query.setQueryObject(searchPath);
				// Only these three properties are fetched; defaultName gives the view name and
				// policies feed setModelViewSearchPaths.
				query.addQueryPropertyName(DEFAULTNAME_PROPERTY);
				// add the permission
				query.addQueryPropertyName(PERMISSION_PROPERTY);
					// Get the search policy execute permission.
				query.addQueryPropertyName(POLICIES_PROPERTY);
				try
				{				
					query.execute();
					List<CMClass> resultList = query.getResultList();                   
	               	Iterator it = resultList.iterator();
	               	while (it.hasNext())
	               	{
	               		CMClass cls = (CMClass) it.next();
	               		// Results of other classes are skipped, so the set holds only model view
	               		// names.
	               		if (cls.getCMClassName().equals(MODELVIEW_TYPE))
	               		{
	               			Element item = cls.getItemElement();
		               		Element name = item.element(DEFAULTNAME_ELEMENT_NAME);
		               		// Items without a defaultName are left out of both the set and the
		               		// search path map.
		               		if (null != name)
		               		{
		               			// Assumes a value child exists under defaultName; a missing one
		               			// throws and is wrapped below.
		               			String viewName = name.element(VALUE_ELEMENT_NAME).getText();
		               			modelViewList.add(viewName);
		               			setModelViewSearchPaths(viewName,item);
		               		}
	               		}
	               	}
				}
				catch (final CommandExecutionException ce)
				{
					SECBRIDGE_EXCEPTION_LOGGER.log("Unexpected CommandExecutionException exception occurred " + ce.toString());
					// Any failure aborts the whole query; no partial set is returned.
					throw new XQERuntimeException(ce);
				}
				catch (Exception e)
				{
					SECBRIDGE_EXCEPTION_LOGGER.log("Unexpected exception occurred " + e.toString());				
					throw XQERuntimeException.wrap(e);				
				}
			}
		});
		
		return modelViewList;
	}
	
	/**
     * Takes the policies element of the item and parses it for cm id's and builds paths to query
     * maps the list with the view name
     * @param viewName The name of the view which those path are associated
     * @param item The model view item Element
     */
    public void setModelViewSearchPaths(String viewName, Element item)
    {
        // Every level of the policies tree may be missing; any gap just leaves that policy out,
        // and a view with no policies maps to an empty list.
        Element policies = item.element(POLICIES_PROPERTY);
        List<String> searchPaths = new ArrayList<String>();

        if (policies != null)
        {
            Element value = policies.element(VALUE_ELEMENT_NAME);
            if (value != null)
            {
                List<Element> policyElems = value.elements("item");
                if (policyElems != null)
                {
                    for (Element policy : policyElems)
                    {
                        Element securityObject = policy.element("securityObject");
                        if (securityObject != null)
                        {
                            Element searchPath = securityObject.element("searchPath");
                            if (searchPath != null)
                            {
                                Element searchPathValue = searchPath.element(VALUE_ELEMENT_NAME);
                                if (searchPathValue != null)
                                {
                                    String camid = searchPathValue.getText();
                                    if (camid != null)
                                    {
                                        searchPaths.add(camid);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Stored even when empty, so getViewSearchPaths returns an empty list rather than null for
        // views that were queried.
        this.modelViewSearchPaths.put(viewName, searchPaths);
    }
    
    /**
     * Returns a List<String> of search paths associated with a models view
     * @param modelView The model view to retrieve the paths
     * @return A list of string containing search path
     */
    public List<String> getViewSearchPaths(String modelView)
    {
        // Returns null for a view name that was never seen by a query.
        return this.modelViewSearchPaths.get(modelView);
    }


}
