package com.norbevia.xqe.data.providers.analytics;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.util.HashMap;

/**
 * Simple forecast provider factory. Will instantiate either the built-in LibForecast
 * instance or a named provider class, defaulting to the built-in LibForecast
 * provider if no other provider is specified.<br/>
 * This class is responsible for caching the loaded forecast provider classes.
 */

public class TimeSeriesManager
{
	/**
     * Cache of forecast model provider classes, keyed on fully-qualified class name
     */
	static HashMap<String, Class> name2ForecastProviderClass = new HashMap<String,Class>();
    
    /**
     * Leading marker of a provider name relative to the standard forecast package
     */
    private static final String DOT = "."; //$NON-NLS-1$
	
    /**
     * Get a forecast provider based on the following algorithm:
     * If modelClassName is not specified or does not begin with a period, return the
     * built-in LibForecast provider. Otherwise the standard forecast package is
     * prefixed to the supplied name and the class is loaded from the classpath using
     * {@link #getForecastProviderClass(String)}, reusing it if it has already been
     * loaded and cached.
     * 
     * @param modelClassName - name of a forecast provider, as described above
     * @return the forecast provider
     * @throws XQERuntimeException if class cannot be loaded or instantiated
     */
	public static IForecastProvider getForecastProvider(String modelClassName)
	{
        // Basic test for bad input 
        if(modelClassName != null && modelClassName.trim().indexOf(DOT) == 0)
        {
            // Load the named forecast provider
            return getLoadedForecastProvider(modelClassName);
        }
        else
        {
            // If the class name is missing or does not start with a period, then default to the built-in one.
            return new LibForecast();
        }
	}
	
    /**
     * Loads the named provider class, using it directly when it declares IForecastProvider and
     * wrapping it in ForecastProviderAdaptor otherwise. Every load or instantiation failure is
     * rethrown as an XQERuntimeException carrying the supplied name.
     */
    private static IForecastProvider getLoadedForecastProvider(
            String modelClassName)
    {
        // Try to load the named class
        Class providerClass;
        try
        {
            providerClass = getForecastProviderClass(modelClassName);
        }
        catch(ClassNotFoundException e1)
        {
            throw new XQERuntimeException(XQEMessageKeys.PRE_CannotLoadProvider,e1,modelClassName);
        }

        try
        {
            // Classes implementing IForecastProvider are used directly, others are wrapped in an adaptor
            Class[] interfaces = providerClass.getInterfaces();
            // Only interfaces declared by the class itself are checked, not those inherited from a
            // superclass, so a subclass of a provider falls through to the adaptor.
            for(Class i:interfaces)
            {
                if(i == IForecastProvider.class)
                {
                    @SuppressWarnings("unchecked")
                    Class<IForecastProvider> forecastClass = providerClass;
                     // The class needs an accessible no-argument constructor, otherwise an
                     // IllegalAccessException or InstantiationException is thrown and rethrown
                     // below.
                     return forecastClass.newInstance();
                }
            }
            return (IForecastProvider)new ForecastProviderAdaptor(providerClass);
        }
        catch (IllegalAccessException e)
        {
            throw new XQERuntimeException(XQEMessageKeys.PRE_CannotLoadProvider,e,modelClassName);
        }
        catch (InstantiationException e)
        {
            throw new XQERuntimeException(XQEMessageKeys.PRE_CannotLoadProvider,e,modelClassName);
        }
    }
    
    /**
     * Resolves and caches a provider class, holding the cache lock so concurrent first loads of
     * one name record a single entry. For example, ".Foo" becomes the IForecastProvider package
     * name followed by ".Foo".
     */
    private static Class getForecastProviderClass(String className)
    throws ClassNotFoundException
{
    synchronized (name2ForecastProviderClass)
    {
        //   If the name starts with a period, then prefix it with the
        // standard forecast package, else use the incoming name
        if(className.indexOf(DOT) == 0)
            className = IForecastProvider.class.getPackage().getName() + className;
        
        /**
         * If named class has already been loaded, return that
         */
        if(name2ForecastProviderClass.get(className) != null)
            return name2ForecastProviderClass.get(className);
        // A class that fails to load is never cached, so each later call with that name tries
        // again and throws again.
        Class providerClass = Class.forName(className);
        name2ForecastProviderClass.put(className, providerClass);
        return providerClass;
    }
}}
