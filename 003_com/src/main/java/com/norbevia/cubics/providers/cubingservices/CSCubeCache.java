package com.norbevia.cubics.providers.cubingservices;

import com.zalnenex.mdx.CubeException;
import com.norbevia.xqe.cache.CacheEngineFactory;
import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.cache.ICacheEngine;
import com.norbevia.xqe.util.FileUtil;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleStorage;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.norbevia.xqe.runtree.olap.mdx.storage.CombinationsQueriedTupleStorage;
import com.ibm.cubeservices.mdx.common.ServerInfo;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.sapi.IServerDimension;
import com.ibm.cubeservices.mdx.sapi.IServerHierarchy;
import com.ibm.cubeservices.mdx.security.SecManager;
import com.ibm.cubeservices.mdx.security.SecResource;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Cube cache for Cubing Services cubes. It holds the member metadata storage
 * of the cube and the security manager that controls which part of the cube
 * can be seen.
 */
public class CSCubeCache extends AbstractCubeCache
{

    public String getUniqueName()
    {
		return cube.getUniqueName();
    }

    protected CSCubeCache(CSBaseCube cube, int refreshCounter)
    {
        super(cube, refreshCounter);
    }

    /**
     * Before the CubeCache object is cleaned the memory cache caches files must be
     * remove from harddisk
     */
    @Override
    public void finalize() throws Throwable
    {
        freeElements();
        super.finalize();
    }

    /**
     * @return A TupleStorage containing NO combinations.
     *
     */
    @Override
    protected TupleStorage createTemporaryNullTupleStorage()
            throws ProviderException
    {
    		String tsCreate = "CREATE_NULL_CACHE";
    		TupleStorage ts = null;
            try
            {
                ts = new CombinationsQueriedTupleStorage();
            }
            catch(Throwable e)
            {
        		getCommon().getLog().printASCII(101, 
            			cube.getName(), 
            			tsCreate+"_FAILURE",
            			"",
            			"");
                throw new ProviderException(e
                        .getMessage(), e);
            }
    		getCommon().getLog().printASCII(101, 
        			cube.getName(), 
        			tsCreate+"_SUCCESS",
        			"",
        			"");
            
            return ts;
    }

    private long nextSessionCalculatedMemberID = -1;

    /**
     * Hands out decreasing negative ids for session calculated members,
     * starting at -1. At most 999 ids are available.
     */

    @Override
    protected long getNextSessionCalculatedMemberID()
    {
        // Ids run -1, -2, ... -999; once the counter reaches -1000 every further call fails, so a
        // cache hands out at most 999 session calculated member ids in its lifetime.
        if (nextSessionCalculatedMemberID <= -1000)
        {
            throw new MetadataException(
                    "X01502", new String[]
                    { getName(), "999" });
        }
        // Post-decrement returns the current value, so the first id is -1 and the counter then
        // points at the next one.
        return nextSessionCalculatedMemberID--;
    }
    
	@Override
	protected SecurityManagerInterface getSecurityManager(Provider provider)
	{

    	//Get command manager currently running within current thread (if there is one)
		//It is possible that a client will have a requeest thread but not a tuple load
		//thread.
        Session session = getCommon().getLocal();
        // No security manager is applied outside a session or while the session is loading members
        // or security itself, which keeps those loads from being filtered by the rules they are
        // building.
        if((session == null) || session.isExecLoad() || session.isLoadingSecurity() )
        	return null;
		
		//During a command the server's role may change. When this occurs 
		//Check whether the security for a cube needs to be reloaded using hasSecurityChanged
		
		SecResource secResource = getCommon().getSec().getCubeResource(this.getName());

    	//Check whether the security for this cube needs to reloaded 
		if (hasSecurityChanged(secResource)) {
			//Reload the security manager
    		initializeSecurity();
    	}
    	
    	//Initialise the SecurityManagerInterface class for this cube cache object.
        return getSecurityManager();	
	}
	
    	private SecResource cubeResource;
	private boolean hasSecurityChanged( SecResource pCubeResource )
	{
		// Compares by reference: any new SecResource object counts as a change, even one with
		// equal content, and null against null counts as unchanged.
		return cubeResource != pCubeResource;
	}
	
	/**
	 * Synchronized so only one thread rebuilds security; threads that queued behind it see the
	 * resource already stored and return early.
	 */
	protected synchronized void initializeSecurity()
	{
        SecResource secResource = getCommon().getSec().getCubeResource(this.getName());
        
        //Someone has already refrsehed the security
        if (!hasSecurityChanged(secResource))
            return;        
        
		SecurityManagerInterface oldSecManager = getSecurityManager();
		SecManager newSecManager = null;

    	// A manager is built only for a secured resource that restricts at least one dimension;
    	// otherwise the manager is set to null and the whole cube is visible.
    	if (secResource != null && secResource.isSecured())
    	{
    		if(secResource.getDimensions().size() > 0) {
    			newSecManager = new SecManager(this.cube.getProvider(), this.cube, secResource);
    		}
    	}
    	
		setSecurityManager(newSecManager);
    	// Stored only after the new manager is installed, so a concurrent hasSecurityChanged keeps
    	// reporting a change until the swap is complete.
    	cubeResource = secResource;
		
		//Clear the result set cache to remove any applicable cached queries which are no longer authorized
		if(oldSecManager != null || newSecManager != null) {
			// The result set cache is cleared whenever security was or is now in force, because
			// cached results may have been computed under different rules.
			this.clearResultSetCache();
		}
}
	
	
	
	/**
     * Initializes the base cache and creates the metadata storage of the cube,
     * a dynamic file based cache or a static cache.
     *
     * @return the exception that stopped the initialization, or null
     */
	
	@Override
	protected Exception initializeCache()
	{
		Exception ex = null;
		
        ex = super.initializeCache();
        if(ex != null) return ex;
        
        ICacheEngine memcache = null;

        // Dynamic caching keeps members in files under the member cache directory, bounded by
        // maxMembers; otherwise an in-memory static cache is used.
        if (((CSBaseCube) cube).isDynamicallyCached())
        {
            int maxMembers = ((CSBaseCube) cube).getModelCube().getMaxMembersCacheSize();
            boolean replace = true;
    		String cacheDir = getCommon().getCubics().getMemberCacheRootDirectory();
    		if(cacheDir == null)
    		{
    			CubeException cubeEx = new CubeException.CacheDirUnspecifiedException(cube.getName());
    			ex = cubeEx;
    			return ex; 
    		}
    		
    		try
            {
                // create base or cache directory
                this.createCubeDirectory(AbstractCubeCache.CacheTypeEnum.MEMBER_CACHE);
            }
            catch(ProviderException pe)
            {
            	ex = pe;
            	return ex;
            }
            cacheDir = this.getCubeCachePathByType(AbstractCubeCache.CacheTypeEnum.MEMBER_CACHE)
            		+ "metadata" + File.separator;
            
            //First clear out any cache files from previous session
            CSProvider.cleanCacheDirectory(cacheDir);
            
            // File name pattern is [catalog].[cube]_timestamp_cache, for example
            // [Sales].[Orders]_123_cache, so each cube and refresh gets its own file.
            String fn = "[" + FileUtil.makeJavaIdentifier(cube.getCatalogName()) + "]."
					+ "[" + FileUtil.makeJavaIdentifier(cube.getName()) + "]" + "_" + cube.getCacheTimestamp()
					+ "_cache";
						
            try
            {
    		memcache = CacheEngineFactory.createDynamicCache(maxMembers, fn, cacheDir, replace);
            }
            catch(CacheException e)
            {
                CubeException cubeEx = new CubeException.CacheDirCreateException(e.getFilename());
                // The underlying CacheException is what gets returned; the constructed
                // CubeException is not used.
                ex= e;
                return ex;
            }
        }
        else
		{
			memcache = CacheEngineFactory.createStaticCache();
		}
                
		// Metadata storage must be in place before dimensions are initialised, since they store
		// their members there.
		cube.setMetadataStorage(memcache);

		((CSBaseCube) cube).initialiseDimensions();

		setInitialized(true);
		return ex;
	}

	/**
	 * Releases and clears the metadata storage, then frees the remaining
	 * cache elements.
	 */
	@Override
	public void freeElements()
    {
        // Disconnect from cache
		ICacheEngine memcache = getMetadataStorage();
		// Storage is detached before it is cleared so the cube no longer refers to a cache that is
		// being emptied.
		setMetadataStorage(null);
		
		if ( memcache != null )
		{
			try
			{
				memcache.clear();
			}
			catch(CacheException e)
			{
				// A failure to clear is only logged; freeing continues so the base class still
				// releases its elements.
				getCommon().getLog().logStackTrace(e, "1421");
				CubeException cubeEx =
					new CubeException.DimFileDeleteException(cube.getName(),e.getFilename());
			}
		}
		
		super.freeElements();
    }

    private IServerHierarchy[] getHierarchies()
    {
        ArrayList hiers = new ArrayList(cube.getDimensionCount());
        // Starts at index 1, so the dimension at index 0 is left out; measures are handled
        // separately through getMeasures.
        for (int i = 1; i < cube.getDimensionCount(); i++)
        {
            IDimension dim = cube.getDimension(i);
            for (int j = 0; j < dim.getHierarchyCount(); j++)
                hiers.add(dim.getHierarchy(j));
        }
        return (IServerHierarchy[]) hiers.toArray(new IServerHierarchy[0]);
    }

    private IServerHierarchy getMeasures()
    {
        return (IServerHierarchy) cube.getMeasuresHierarchy();

    }

    public void buildMemberHierarchies() throws InterruptedException, CubeException
    {
        handleBuildMemberHierarchies();
        long numCubeMembers = 0;
        // Sums the cardinality of every dimension including index 0, and logs the cube total and
        // then each dimension's count.
        long[] numDimMembers = new long[cube.getDimensionCount()];
        for (int i = 0; i < numDimMembers.length; i++)
        {
            numDimMembers[i] = ((IServerDimension) cube.getDimension(i))
                    .getCSCardinality();
            numCubeMembers += numDimMembers[i];
        }
        getCommon().getLog().print(90241, cube.getName(), numCubeMembers);
        for (int i = 0; i < cube.getDimensionCount(); i++)
        {
            getCommon().getLog().print(90242,
                    cube.getDimension(i).getUniqueName(),
                    numDimMembers[i]);
        }
    }

    private void handleBuildMemberHierarchies() throws CubeException
    {
        IServerHierarchy[] hiers = getHierarchies();
		int numDimsLoaded =  getCommon().getLoader().loadDimensions
		(
			cube.getName(), 
			hiers
		);
		getCommon().getLog().print(90085, cube.getName(), numDimsLoaded, hiers.length);
        postProcessBuildMemberHierarchies();
    }

    protected void postProcessBuildMemberHierarchies() throws CubeException
    {
        //mark the end of the metadata load on the current session
    	Session s = getCommon().getLocal();
    	if (s != null) {
    		// Marks the session's load as finished before calculations are initialised, since
    		// getSecurityManager returns null while a load is running.
    		s.setFinishLoad();
    	}
    	
        getCommon().getLog().print(90071, cube.getName());

        Exception excpt = null;
        // Every hierarchy is still processed after a failure; only the first exception is kept for
        // the log, and one summary exception is thrown at the end.
        boolean calculatedMemberException = false;
        IServerHierarchy[] hiers = getHierarchies();
        for (int i = 0; i < hiers.length; i++)
        { 
            try{
                ((CSHierarchy)hiers[i]).initialiseCalculations();
            }
            catch( CubeException ce ){
                if( excpt == null )
                    excpt = ce;
                calculatedMemberException = true;
            }
        }
        try{
            ((CSHierarchy)getMeasures()).initialiseCalculations();
        }
        catch( CubeException ce ){
            if( excpt == null )
                excpt = ce;
            calculatedMemberException = true;
        }

        // Default members are set after all calculated members exist, because a default may refer
        // to a calculated member.
        boolean defaultMemberException = false;
        for (int i = 0; i < hiers.length; i++)
        {
            try{
                ((CSHierarchy)hiers[i]).setDefaultMember();
            }
            catch( CubeException ce ){
                if( excpt == null )
                    excpt = ce;
                defaultMemberException = true;
            }
        }
        try{
            ((CSHierarchy)getMeasures()).setDefaultMember();
        }
        catch( CubeException ce ){
            if( excpt == null )
                excpt = ce;
            defaultMemberException = true;
        }
        
        try {
			if( ((CSBaseCube)cube).getModelCube().getValidateGlobalScopedCalcMembersEnabled() )
			    ((CSBaseCube)cube).validateCalculatedMembers();
        }
        catch( Exception e ){
            if( excpt == null )
                excpt = e;
            calculatedMemberException = true;
        }
            
        if( defaultMemberException || calculatedMemberException ){
            if (excpt != null)
            	getCommon().getLog().logStackTrace(excpt, "1407");
            throw new CubeException.DefaultOrCalcMemberException(cube.getName());
        }

        // The stored dimension, measure and level initialisation errors are rethrown only when
        // business names are in use for this cube.
        if (ServerInfo.useBusinessName(cube.getName()))
        {
    		CubeException ex = null;
    		ex = ((CSBaseCube)cube).getInitDimError();
    		if(ex!=null)
    			throw ex;
    		ex =  ((CSDimension)cube.getMeasureDimension()).getInitMeasureError();
    		if(ex!=null)
    			throw ex;
    		for (IDimension d : cube.getDimensions()) 
    		{
    		    ex = ((CSHierarchy)d.getDefaultHierarchy()).getInitLevelError();
    		    if(ex!=null) throw ex;
    		}
        }
        getCommon().getLog().print(90072, cube.getName());
                        
        // The refresh date is set only after every check above has passed.
        cube.setRefreshDate(new Date());

    }

}
