package com.norbevia.xqe.bibushandler;

import com.norbevia.xqe.trace.XQELogger;

import java.util.Properties;
import java.util.concurrent.ScheduledExecutorService;

import org.dom4j.Element;

/**
 * IServiceConfiguration is an externally-implemented interface which
 * supports methods for accessing various service-level configuration 
 * elements needed by the XQE service.
 */
public interface IServiceConfiguration
{
  /**
   * Called with the properties given to service initialization, which may be null when a session
   * is built without properties; must run before the other accessors are used.
   */
  public void initialize(Properties props);

  /**
   * @return the worker pool
   */
  public ScheduledExecutorService getWorkerPool ();
  
  /**
   * @return boolean that indicates whether or not full java stack traces
   * should be returned in error messages
   */
  public boolean getShowJavaStackTrace();

  /**
   * @return the XQELogger of the service
   */
  public XQELogger getLogger();
  
  /**
   * Translate a path so it can be used as a reference into a file.
   * 
   * @param path the path to resolve
   * @return the resolved path
   */
  public String resolveEffectivePath(String path);
  
  /**
   * Convert the input locale to a normalized locale string.
   * 
   * @param locale the locale to normalize
   * @return the normalized locale
   */
  public String normalizeLocale(String locale);

  /** 
   * Map the given locale to one that is used as a key for content storage
   * 
   * @param locale a string representing the locale of a resource 
   * @param isRuntime indicates whether the query is being executed at runtime
   * @return the mapped content locale
   */
  public String mapContentLocale(String locale, boolean isRuntime);

  /**
   * validate the provided locale against the acceptable content locales
   * 
   * @param locale the locale to validate
   * @return true if the locale is acceptable, false otherwise
   */
  public boolean validateContentLocale(String locale);

  /**
   * @param name the configuration element name who's value is needed
   * @param required flag indicating whether or not a result is required
   * @return the value of the named configuration element
   */
  public String getConfigValue (String name, boolean required);
  
  /**
   * @param name the configuration element who's value is needed as an element
   * @param required flag indicating whether or not a result is required
   * @return the value of the named configuration element
   */
  public Element getConfigValueElement (String name, boolean required);
  
  /**
   * @return true if we're using an encrypted protocol
   * @throws Exception
   */
  public boolean isSSLProtocol() throws Exception;

  /**
   * Called on service terminate to allow the service to do a final clean up.
   */
  public void terminate();
}
