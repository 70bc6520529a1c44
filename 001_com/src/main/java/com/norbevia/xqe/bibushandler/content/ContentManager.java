/*
 * Static entry point that forwards content manager requests to one shared IContentManager held in
 * a static field. initialize installs that implementation at most once, guarded by an atomic flag,
 * and also creates the logger. setContentManagerImpl replaces the implementation at any time and
 * touches neither the flag nor the logger. Each forwarding method first checks whether an
 * implementation is installed; when none is, it returns a fixed default of null, false, an
 * immutable empty collection or nothing, without calling through. getIdentitiesList and the
 * two-argument getModelViews also log their results when the logger is on.
 */
package com.norbevia.xqe.bibushandler.content;

import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.pogo.contentmanager.CMClass;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dom4j.Element;

/**
 * Has only static members, so every caller shares the one installed implementation and its logger.
 */
public final class ContentManager
{

    /**
     * The shared implementation. Null means none is installed, and each forwarding method then
     * returns its default.
     */
    private static IContentManager contentManagerImpl;
    /**
     * The first initialize call sets this to true. Later initialize calls see true and return
     * without doing anything, even when given a different implementation.
     */
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean(false);
    
    /**
     * Only assigned by initialize, so setContentManagerImpl alone leaves it null; the logging calls
     * below then log nothing.
     */
    private static XQELogger mCMLogger = null;

    /**
     * This should be called once, when the appropriate IContentManager has been /chosen/, or else it
     * will not be possible to use this manager, after all.
     */
    public static void initialize(final IContentManager aContentManager) throws XQERuntimeException
    {
        // compareAndSet sets the flag before the implementation is stored or initialized. If
        // aContentManager is null or its initialize throws, the flag stays true and no later
        // initialize call tries again, while the field may already hold that implementation.
        if (INITIALIZED.compareAndSet(false, true))
        {
            contentManagerImpl = aContentManager;
            contentManagerImpl.initialize();
            mCMLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "CM", LogLevel.INFO);
        }
    }
    
    /**
     * Stores and initializes the implementation unconditionally, replacing any current one, but
     * leaves INITIALIZED as it is. A later initialize call therefore still installs its own
     * implementation if initialize has never run. A null argument is stored and then throws
     * NullPointerException at the initialize call.
     */
    public static void setContentManagerImpl(final IContentManager aContentManager)
    {
        contentManagerImpl = aContentManager;
        contentManagerImpl.initialize();
    }
    
    /**
     * Returns the installed implementation or null; callers that use it directly bypass the
     * defaults the forwarding methods apply.
     */
    public static IContentManager getContentManagerImpl()
    {
        return contentManagerImpl;
    }

    public static BiBusHeader buildBiBusHeader(final IRequestEnvironment reqEnv)
    {
        if (contentManagerImpl == null)
        {
            return null;
        }
        return contentManagerImpl.buildBiBusHeader(reqEnv);
    }

    public static ICMDataSource getDataSource(final IRequestEnvironment reqEnv, final String dsID)
    {
        if (contentManagerImpl == null)
        {
            return null;
        }
        return contentManagerImpl.getDataSource(reqEnv, dsID);
    }

    /**
     * Resolves the connection in two steps: the data source by dsName, then the connection by
     * conName on that data source. It does this instead of calling IContentManager.getConnection.
     */
    public static ICMConnection getConnection(final IRequestEnvironment reqEnv, final String dsName, final String conName)
    {
        if (contentManagerImpl == null)
        {
            return null;
        }
        return contentManagerImpl.getDataSource(reqEnv, dsName).getConnection(conName);
    }

    /**
     * The default is Collections.emptySet(), which is immutable, so a caller that adds to the
     * result gets UnsupportedOperationException when nothing is installed.
     */
    public static Collection<ICMConnection> getConnections(final IRequestEnvironment reqEnv, final String dataSourceName)
    {
        if (contentManagerImpl == null)
        {
            return Collections.emptySet();
        }
        return contentManagerImpl.getConnections(reqEnv, dataSourceName);
    }

    public static ICMUser getUser(final IRequestEnvironment reqEnv)
    {
        if (contentManagerImpl == null)
        {
            return null;
        }
        return contentManagerImpl.getUser(reqEnv);
    }

    public static String getUserClassIDs(final IRequestEnvironment reqEnv, final List<String> searchTerms, final boolean isThisAdviser)
    {
        if (contentManagerImpl == null)
        {
            return null;
        }
        return contentManagerImpl.getUserClassIDs(reqEnv, searchTerms, isThisAdviser);
    }
    
    /**
     * Same as the overload above but also passes the global control XML string through unchanged.
     */
    public static String getUserClassIDs(final IRequestEnvironment reqEnv, final String globalControlXMLRep, final List<String> searchTerms, final boolean isThisAdviser)
    {
        if (contentManagerImpl == null)
        {
            return null;
        }
        return contentManagerImpl.getUserClassIDs(reqEnv, globalControlXMLRep, searchTerms, isThisAdviser);
    }

    public static List<ICMSessionIdentity> getIdentitiesList(final IRequestEnvironment reqEnv)
    {
        if (contentManagerImpl == null)
        {
            return Collections.emptyList();
        }
        
        // The logged list comes from this call, while the value returned below comes from a second
        // call, so the implementation is asked twice per request.
        final List<ICMSessionIdentity> sessionIdList = contentManagerImpl.getIdentitiesList(reqEnv);
        
        // Logs only when mCMLogger was set by initialize; a null list from the implementation throws at
        // toString when logging is on.
        if (mCMLogger != null && mCMLogger.isOn())
        {
            mCMLogger.log("IDENTITIES: " + sessionIdList.toString());
        }
        
        return contentManagerImpl.getIdentitiesList(reqEnv);
    }

    public static List<ICMSessionIdentity> getUserIdentitiesList(final IRequestEnvironment reqEnv)
    {
        if (contentManagerImpl == null)
        {
            return Collections.emptyList();
            
        }
        return contentManagerImpl.getUserIdentitiesList(reqEnv);
    }

    public static String getUserName(final IRequestEnvironment reqEnv)
    {
        if (contentManagerImpl == null)
        {
            return null;
        }
        return contentManagerImpl.getUserName(reqEnv);
    }

    public static Set<String> getModelViews(final IRequestEnvironment reqEnv, final String dsName,
            final ICMModelViewSearchKey aSearchKey)
    {
        if (contentManagerImpl == null)
        {
            return Collections.emptySet();
        }
        return contentManagerImpl.getModelViews(reqEnv, dsName, aSearchKey);
    }

    /**
     * Returns false when nothing is installed, so callers treat every data source as not cached.
     */
    public static boolean isDataSourceCached(final IRequestEnvironment reqEnv, final String dsKey)
    {
        if (contentManagerImpl == null)
        {
            return false;
        }
        return contentManagerImpl.isDataSourceCached(reqEnv, dsKey);
    }

    public static Map<String, ArrayList<String>> getParameterMap(final IRequestEnvironment reqEnv)
    {
        if (contentManagerImpl == null)
        {
            return null;
        }
        return contentManagerImpl.getParameterMap(reqEnv);
    }

    public static String getSearchPathPropName(final IRequestEnvironment reqEnv, final String modelView,
            final String aQueryObjectPath)
    {
        if (contentManagerImpl == null)
        {
            return null;
        }
        return contentManagerImpl.getSearchPathPropName(reqEnv, modelView, aQueryObjectPath);
    }

    public static ICMModelViewSearchKey createModelViewSearchKey(final IRequestEnvironment reqEnv, final String modelViewID,
            final String aPredicate)
    {
        if (contentManagerImpl == null)
        {
            return null;
        }
        return contentManagerImpl.createModelViewSearchKey(reqEnv, modelViewID, aPredicate);
    }

    public static List<ICMSessionIdentity> getUserDefaultIdentityNames(final IRequestEnvironment reqEnv)
    {
        if (contentManagerImpl == null)
        {
            return Collections.emptyList();
        }
        return contentManagerImpl.getUserDefaultIdentityNames(reqEnv);
    }

    public static String prettyPrintUserIdentities()
    {
        return null;
    }

    public static Set<String> getUserCapabilities(final IRequestEnvironment reqEnv)
    {
        if (contentManagerImpl == null)
        {
            return Collections.emptySet();
        }
        return contentManagerImpl.getUserCapabilities(reqEnv);
    }
    
    /**
     * Only the ContentManagerImpl class in the xqebifw package provides package capabilities,
     * reached through instanceof and a cast. Any other installed implementation gets an empty set,
     * including the same-named class in this package.
     */
    public static Set<String> getPackageUserCapabilities(final IRequestEnvironment reqEnv, final String aModelView)
    {
        if (contentManagerImpl == null)
        {
            return Collections.emptySet();
        }
        
        if (contentManagerImpl instanceof com.norbevia.xqebifw.bibushandler.content.ContentManagerImpl)
        {
            return ((com.norbevia.xqebifw.bibushandler.content.ContentManagerImpl) contentManagerImpl)
                    .getPackageUserCapabilitiesfromCM(reqEnv, aModelView);
        }
        else
        {
            return Collections.emptySet();
        }
    }
    
    public static Element createBiBusHeader()
    {
        if (contentManagerImpl == null)
        {
            return null;
        }
        return contentManagerImpl.createBiBusHeader();
    }
    
    public static BiBusHeader buildBiBusHeaderFrom(final BIBusEnvelope aBIBusEnvelope) throws RemoteException
    {
        if (contentManagerImpl == null)
        {
            return null;
        }
        return contentManagerImpl.buildBiBusHeaderFrom(aBIBusEnvelope);
    }

    public static BiBusHeader buildBiBusHeader(final String namespace, final String user, final String pass)
    {
        if (contentManagerImpl == null)
        {
            return null;
        }
        return contentManagerImpl.buildBiBusHeader(namespace, user, pass);
    }
    
    /**
     * Returns an immutable empty list when nothing is installed. Otherwise it returns what the
     * implementation gives, and that call may throw the unchecked CMException.
     */
    public static List<CMClass> getProperties(final String searchPath, final String... propertiesToFetch) throws CMException
    {
        if (contentManagerImpl == null)
        {
            return Collections.emptyList();
        }
        
        return contentManagerImpl.getProperties(searchPath, propertiesToFetch);
    }
    
    /**
     * True once any implementation is installed, whatever its isRunning says. For example, with
     * this package's ContentManagerImpl installed, isEnabled is true while isRunning is false.
     */
    public static boolean isEnabled()
    {
        final boolean result;
        
        if (contentManagerImpl == null)
        {
            result = false;
        }
        else
        {
            result = true;
        }
        
        return result;
    }
    
    public static boolean isRunning()
    {
        if (contentManagerImpl == null)
        {
            return false;
        }
        
        return contentManagerImpl.isRunning();
    }
    
    /**
     * Returns null without contacting anything when no implementation is installed.
     */
    public static BIBusEnvelope logonToAccessAccount(final String accessAccount) throws CMException
    {
        if (contentManagerImpl == null)
        {
            return null;
        }
        
        return contentManagerImpl.logonToAccessAccount(accessAccount);
    }

    /**
     * Returns quietly when nothing is installed, so a caller cannot tell a skipped logoff from a
     * completed one.
     */
    public static void logOffAccessAccount(final Element aDomElement) throws CMException
    {
        if (contentManagerImpl == null)
        {
            return;
        }
        
        contentManagerImpl.logOffAccessAccount(aDomElement);
    }
    
    /**
     * Like logoff, this is skipped without any signal when no implementation is installed.
     */
    public static void updateInMemoryAggregateXML(final String packageSearchPath, final String aggrXML) throws CMException
    {
        if (contentManagerImpl == null)
        {
            return;
        }
        
        contentManagerImpl.updateInMemoryAggregateXML(packageSearchPath, aggrXML);
    }
    
    public static List<String> getModelViewSearchPaths(final IRequestEnvironment reqEnv, final String modelViewID)
    {
        if (contentManagerImpl == null)
        {
            return Collections.emptyList();
        }
        
        return contentManagerImpl.getModelViewSearchPaths(reqEnv, modelViewID);
    }
    
    /**
     * Keyed by data source search path, unlike the overload above that also takes an
     * ICMModelViewSearchKey. This overload logs and returns the single result it fetched.
     */
    public static Set<String> getModelViews(final IRequestEnvironment reqEnv, final String dsName)
    {
        if (contentManagerImpl == null)
        {
            return Collections.emptySet();
        }
        
        final Set<String> properties = contentManagerImpl.getModelViews(reqEnv, dsName);
        
        // Same logger check as above; a null result throws here only when logging is on.
        if (mCMLogger != null && mCMLogger.isOn())
        {
            mCMLogger.log("MODEL VIEWS: " + properties.toString());
        }
        
        return properties;
    }
}
