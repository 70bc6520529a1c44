/*
 * Contract behind the ContentManager facade, which stores one implementation and calls its
 * initialize when installing it. Most methods take the IRequestEnvironment of the current request
 * and return data sources, connections, the user, identities, capabilities or model views. Others
 * build request headers, fetch object properties by search path, log access accounts on and off,
 * and update aggregate XML held in memory.
 */
package com.norbevia.xqe.bibushandler.content;

import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.pogo.contentmanager.CMClass;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

public interface IContentManager
{
    void initialize();
    
    BiBusHeader buildBiBusHeader(IRequestEnvironment reqEnv);
    
    ICMDataSource getDataSource(IRequestEnvironment reqEnv, String dataSourceName);
    
    /**
     * ContentManager.getConnection does not use this method; it goes through getDataSource and
     * then ICMDataSource.getConnection.
     */
    ICMConnection getConnection(IRequestEnvironment reqEnv, String dataSourceName, String connectionName);
    
    Collection<ICMConnection> getConnections(IRequestEnvironment reqEnv, String dataSourceName);
    
    ICMUser getUser(IRequestEnvironment reqEnv);
    
    boolean isDataSourceCached(IRequestEnvironment reqEnv, String dataSourceName);
    
    Set<String> getUserCapabilities(final IRequestEnvironment reqEnv);
    
    String getUserClassIDs(IRequestEnvironment reqEnv, List<String> searchTerms, boolean isThisAdviser);

    String getUserClassIDs(IRequestEnvironment reqEnv, String globalControlXMLRep, List<String> searchTerms, boolean isThisAdviser);
    
    List<ICMSessionIdentity> getIdentitiesList(IRequestEnvironment reqEnv);
    
    List<ICMSessionIdentity> getUserIdentitiesList(IRequestEnvironment reqEnv);
    
    String getUserName(IRequestEnvironment reqEnv);
    
    /**
     * This overload filters by an ICMModelViewSearchKey, which
     * ContentManager.createModelViewSearchKey can produce; the overload at the end takes a data
     * source search path instead.
     */
    Set<String> getModelViews(IRequestEnvironment reqEnv, String dataSourceName, ICMModelViewSearchKey modelViewSearchKey);
    
    Map<String, ArrayList<String>> getParameterMap(IRequestEnvironment reqEnv);
    
    String getSearchPathPropName(IRequestEnvironment reqEnv, String modelViewName, String searchPath);
    
    ICMModelViewSearchKey createModelViewSearchKey(final IRequestEnvironment reqEnv, final String modelViewName, final String searchTerm);
    
    List<ICMSessionIdentity> getUserDefaultIdentityNames(final IRequestEnvironment reqEnv);
    
    /**
     * Returns the header as a dom4j Element, whereas both buildBiBusHeader overloads and
     * buildBiBusHeaderFrom return a BiBusHeader.
     */
    Element createBiBusHeader();
    
    BiBusHeader buildBiBusHeaderFrom(BIBusEnvelope aBIBusEnvelope);
    
    BiBusHeader buildBiBusHeader(final String namespace, final String user, final String pass);
    
    /**
     * CMException is unchecked, so this throws clause documents the failure without forcing
     * callers to catch it.
     */
    List<CMClass> getProperties(final String searchPath, final String... propertiesToFetch) throws CMException;

    boolean isRunning();

    BIBusEnvelope logonToAccessAccount(String accessAccount) throws CMException;

    void logOffAccessAccount(Element aDomElement) throws CMException;

    void updateInMemoryAggregateXML(String aDataSourceSearchPath, String aggrXML) throws CMException;
    
    List<String> getModelViewSearchPaths(final IRequestEnvironment reqEnv, final String modelViewID);
    
    Set<String> getModelViews(IRequestEnvironment reqEnv, String dataSourceSearchPath);
}
