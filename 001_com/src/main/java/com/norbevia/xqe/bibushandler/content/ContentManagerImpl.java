/*
 * IContentManager with no behavior: every lookup returns null, both boolean checks return false,
 * and initialize, logOffAccessAccount and updateInMemoryAggregateXML return at once. When
 * installed in ContentManager, it makes isEnabled true while isRunning is false. The facade's
 * defaults apply only when no implementation is installed, so with this one its collection methods
 * reach callers as null rather than as empty collections. It is a different class from the xqebifw
 * ContentManagerImpl, so ContentManager.getPackageUserCapabilities returns an empty set while this
 * one is installed.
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

public class ContentManagerImpl implements IContentManager
{
    /**
     * Returns null rather than a CMModelViewSearchKey, so ContentManager.createModelViewSearchKey
     * also yields null.
     */
    @Override
    public ICMModelViewSearchKey createModelViewSearchKey(final IRequestEnvironment reqEnv,
            final String modelViewName, final String searchTerm)
    {
        return null;
    }

    @Override
    public ICMConnection getConnection(IRequestEnvironment reqEnv, String dataSourceName,
            String connectionName)
    {
        return null;
    }

    /**
     * Returns null, not an empty collection; ContentManager.getConnections passes it on unchanged.
     */
    @Override
    public Collection<ICMConnection> getConnections(IRequestEnvironment reqEnv, String dataSourceName)
    {
        return null;
    }

    @Override
    public ICMDataSource getDataSource(final IRequestEnvironment reqEnv, final String dataSourceName)
    {
        return null;
    }

    @Override
    public List<ICMSessionIdentity> getIdentitiesList(final IRequestEnvironment reqEnv)
    {
        return null;
    }

    @Override
    public Set<String> getModelViews(final IRequestEnvironment reqEnv, final String dataSourceName,
            final ICMModelViewSearchKey modelViewSearchKey)
    {
        return null;
    }

    @Override
    public Map<String, ArrayList<String>> getParameterMap(final IRequestEnvironment reqEnv)
    {
        return null;
    }

    @Override
    public String getSearchPathPropName(final IRequestEnvironment reqEnv, final String modelViewName,
            final String searchPath)
    {
        return null;
    }

    @Override
    public ICMUser getUser(final IRequestEnvironment reqEnv)
    {
        return null;
    }

    @Override
    public Set<String> getUserCapabilities(IRequestEnvironment reqEnv)
    {
        return null;
    }

    @Override
    public String getUserClassIDs(final IRequestEnvironment reqEnv,
            final List<String> searchTerms, final boolean isThisAdviser)
    {
        return null;
    }

    @Override
    public String getUserClassIDs(final IRequestEnvironment reqEnv,
            final String globalControlXMLRep, final List<String> searchTerms, final boolean isThisAdviser)
    {
        return null;
    }

    @Override
    public List<ICMSessionIdentity> getUserDefaultIdentityNames(final IRequestEnvironment reqEnv)
    {
        return null;
    }

    @Override
    public List<ICMSessionIdentity> getUserIdentitiesList(final IRequestEnvironment reqEnv)
    {
        return null;
    }

    @Override
    public String getUserName(final IRequestEnvironment reqEnv)
    {
        return null;
    }

    /**
     * Does no setup, so installing this class through ContentManager.initialize or
     * setContentManagerImpl only stores the instance.
     */
    @Override
    public void initialize()
    {
        return;
    }

    /**
     * Reports every data source as not cached.
     */
    @Override
    public boolean isDataSourceCached(final IRequestEnvironment reqEnv, final String dataSourceName)
    {
        return false;
    }

    @Override
    public org.dom4j.Element createBiBusHeader()
    {
        return null;
    }

    @Override
    public BiBusHeader buildBiBusHeaderFrom(final BIBusEnvelope aBIBusEnvelope)
    {
        return null;
    }

    @Override
    public List<CMClass> getProperties(final String searchPath, final String... propertiesToFetch)
    {
        return null;
    }

    /**
     * Returns false, so ContentManager.isRunning reports false while this implementation is
     * installed.
     */
    @Override
    public boolean isRunning()
    {
        return false;
    }

    @Override
    public BiBusHeader buildBiBusHeader(final String namespace, final String user, final String pass)
    {
        return null;
    }

    /**
     * Returns null and never throws the declared CMException.
     */
    @Override
    public BIBusEnvelope logonToAccessAccount(final String accessAccount) throws CMException
    {
        return null;
    }

    @Override
    public void logOffAccessAccount(final Element aDomElement) throws CMException
    {
        // DO NOTHING
        return;
    }

    @Override
    public void updateInMemoryAggregateXML(final String dataSourceSearchPath, final String aggrXML) throws CMException
    {
        // DO NOTHING
        return;
    }

    @Override
    public List<String> getModelViewSearchPaths(final IRequestEnvironment reqEnv, final String modelViewName)
    {
        return null;
    }

    @Override
    public Set<String> getModelViews(final IRequestEnvironment reqEnv, final String dataSourceSearchPath)
    {
        return null;
    }

    @Override
    public BiBusHeader buildBiBusHeader(final IRequestEnvironment reqEnv)
    {
        return null;
    }
}
