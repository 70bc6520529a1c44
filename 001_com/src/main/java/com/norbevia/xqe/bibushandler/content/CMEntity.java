package com.norbevia.xqe.bibushandler.content;

import java.util.HashMap;
import java.util.Map;

/**
 * A representation of a logical entity/session known to Content Manager
 */
public class CMEntity
{
    // The lookup cache of Datasource information
    private final Map<String, CMDataSource> dsCache = new HashMap<String, CMDataSource>();
    // The lookup cache of Package information
    private final Map<String, CMPackage> cmPackages = new HashMap<String, CMPackage>();    
    /**
     * The session and session command are created once per entity and shared by every caller of
     * that entity.
     */
    private final CMSession session = new CMSession();
    private final SessionCommand sessionCmd = new SessionCommand();
    // Populated lazily
    private CMUser user;
    // Flag specifying if this entity is still valid
    private volatile boolean valid;
    // The last time this entity was accessed (used by CMEntityPool to invalidate old entries)
    private volatile long lastAccessedAt;
    
    public CMEntity()
    {
        valid = true;
        lastAccessedAt = System.currentTimeMillis();
    }
    
    /**
     * Retrieves the CMDatasource object based on the supplied name, without doing any
     * CM lookup logic. A new one is created and cached if none exists.
     * 
     * @param name The name of the DataSource to load
     * @return The DataSource, never null
     */
    public CMDataSource getDataSource(String name)
    {
        // Every lookup refreshes the idle timestamp that CMEntityPool compares with retainPeriod.
        lastAccessedAt = System.currentTimeMillis();
        synchronized(dsCache)
        {
            // The cache is keyed on the exact name string, so names that differ only in case get
            // separate CMDataSource objects.
            CMDataSource ds = dsCache.get(name);
            if(ds == null)
            {
                ds = new CMDataSource(name, this);
                dsCache.put(name, ds);
            }
            return ds;
        }
    }
    
    /**
     * Retrieves the CMSession object representing this entity's session
     * Never Null.
     * @return The CMSession object
     */
    public CMSession getSession()
    {
        lastAccessedAt = System.currentTimeMillis();
        return session;
    }
    /**
     * Gets the session command.
     *
     * @return the session command
     */
    public SessionCommand getSessionCommand()
    {
        lastAccessedAt = System.currentTimeMillis();
        return sessionCmd;
    }
    
    /**
     * Retrieves the CMUser object representing this entity
     * Never Null.
     * @return The CMUser object
     */
    public CMUser getUser()
    {
        lastAccessedAt = System.currentTimeMillis();
        // Created lazily without a lock, so two threads at once may each build a CMUser; getUser
        // does not refresh validity.
        if(user == null)
        {
            user = new CMUser();
        }
        return user;
    }
    
    /**
     * Retrieve a CMPackage object based on the search path requested.
     * Never Null.
     * @param searchPath The search path which represents the Package (can be a package, or anything else safely)
     * @return The package object.
     */
    public CMPackage getPackage(String searchPath)
    {
        // Different search paths for the same package give the same key, so they share one
        // CMPackage; this lookup does not update lastAccessedAt.
        String packageName = getPackageName(searchPath);
        synchronized(cmPackages)
        {
            CMPackage pkg = cmPackages.get(packageName);
            if(pkg == null)
            {
                pkg = new CMPackage(packageName);
                cmPackages.put(packageName, pkg);
            }
            return pkg;
        }
    }
    
    private static String getPackageName(String searchPath)
    {
        String modelXml = "model.xml";
        int noOfChars = modelXml.length(); 
        int index = searchPath.indexOf(modelXml);
        String packageName = null;
        // A path that ends with "model.xml" is used whole; for example,
        // ".../package[@name='P']/model[@name='m']" is cut at "/model" to give
        // ".../package[@name='P']".
        if(index != -1 && index + noOfChars == searchPath.length())
        {
            packageName = searchPath;
        }
        else
        {       
            index = searchPath.lastIndexOf("/model");
            if(index == -1)
            {
                // A value that has no "/model" is taken as a bare package name and wrapped in a
                // content search path.
                packageName = "/content/package[@name='" + searchPath + "']";
            }
            else
            {
                packageName = searchPath.substring(0, index);
            }
        }
        return packageName;
    }
    
    /**
     * The time this session was last accessed in milliseconds
     * @return The time last accessed in milliseconds
     */
    public long lastAccessedAt()
    {
        return lastAccessedAt;
    }
    
    /**
     * Invalidates this entity
     */
    public void invalidate()
    {
        // An invalid entity stays in the pool, but CMEntityPool.get will no longer return it.
        valid = false;
    }
    
    /**
     * Validates this entity
     */
    public void validate()
    {
        valid = true;
    }
    
    /**
     * Returns true if this entity is still valid
     * @return true if valid, false otherwise
     */
    public boolean isValid()
    {
        return valid;
    }
}
