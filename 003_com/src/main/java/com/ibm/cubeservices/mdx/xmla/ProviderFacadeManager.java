/*
 * Hands out ProviderFacade objects through one eagerly built shared instance. Each
 * getProviderFacade overload builds a new facade from the catalog name alone and ignores its other
 * arguments.
 */
package com.ibm.cubeservices.mdx.xmla;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext;

public class ProviderFacadeManager
{
	private static ProviderFacadeManager instance = new ProviderFacadeManager();
	
	private ProviderFacadeManager()
	{
		// Private Constructor
	}
	
	public static ProviderFacadeManager instance()
	{
		return instance;
	}
	
	public ProviderFacade getProviderFacade(String catalogName, String connectionURL,
										int maxProcessorThreads, QueryContext info)
	{
		return new ProviderFacade(catalogName);
	}
	
	public ProviderFacade getProviderFacade(String className, String catalogName, String connectionURL,
										int maxProcessorThreads, QueryContext info)
	{
		return new ProviderFacade(catalogName);
	}
	
	public ProviderFacade getProviderFacade(String catalogName)
	{
		return new ProviderFacade(catalogName);
	}
	
	/**
	 * Facades are never pooled or tracked, so there is nothing to release here.
	 */
	public void releaseProviderFacade(ProviderFacade provider)
	{
		// No-Op
	}

}
