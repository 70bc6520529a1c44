package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin;

import com.norbevia.pogo.contentmanager.CMClass;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.bibushandler.content.CMException;
import com.norbevia.xqe.bibushandler.content.ContentManager;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.QueryEnvironmentHelper;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPCalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPMeasure;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPMemberProxy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPProvider;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPQueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPRelativeTimeMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log.AggregateLoadInfoLogger;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.management.AutonomicAggregateTaskManager;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.model.ROLAPMetaInMemoryAggregate;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPBaseDataCache;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPBaseMemberCache;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPCacheBase;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPCacheManager;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPDataCache;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPMemberCache;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.aggregate.AbstractAggregateLoadManagerCubeTask;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.aggregate.AggregateLoadManagerTask;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAggregateCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAggregateDimensionRef;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAggregateHierarchyRef;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAggregateLevelKeyRef;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAggregateLevelRef;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAggregateMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAggregateSlice;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAttribute;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaLevel;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.IBlockTupleStorage;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateCubeletStorage;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateDefinition;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.DataCacheCubeletMonitor;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.CubeletStorage;
import com.norbevia.xqe.trace.TraceContext;
import com.norbevia.xqe.util.AbstractSingleLocaleString;
import com.norbevia.xqe.util.ILocalizedString;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.dom4j.Element;

/**
* A class to represent the Base cube in ROLAP.
*/
public class ROLAPBaseCube extends ROLAPCube
{
    /**
     * Name of the content-store property requested in getInMemoryAggregateXML; the same literal is
     * used as the child element read from the returned item.
     */
    private static final String INMEMORYAGGREGATES_PROPERTY = "aggregates";
    /**
     * Child of the aggregates element whose text holds the aggregate definition XML.
     */
    public static final String VALUE_ELEMENT_NAME = "value";
    public static final String EXPRESSION_ONE = "1";
    public static final String SINGLE_QUOTE = "'";

    /**
     * Created once in the constructor with this cube, started in startCubeImpl and stopped in
     * stopCubeImpl, so it survives restarts.
     */
    private AggregateLoadInfoLogger aggregateLoadInfoLogger;

    /**
     * Volatile so that a change made by one thread is seen by other threads reading the flag.
     */
    private volatile boolean locked = false;

    /**
     * Only sets the flag: a second call on a locked cube does nothing, and neither call blocks nor
     * fails.
     */
    @Override
    public void lock() {
        if(!locked){
            locked = true;
        }
    }

    /**
     * Clears the flag whatever its previous state, so unlock needs no matching lock.
     */
    @Override
    public void unlock() {
        locked = false;
    }

    /**
    * Constructor
    */
    public ROLAPBaseCube( String n, ROLAPCube.ROLAPCubeInfo cubeInfo )
    {
        // The account manager is keyed by the cube name and the data source base path;
        // startCubeImpl later sets up its envelope, and stopCubeImpl logs it off.
        super(n,cubeInfo);
        mAccountManager = new ROLAPAccessAccountManager( n,
                constructDatasourceBasePath() );
        // Here the metadata lookup uses the schema's name rather than the cube name; if nothing
        // matches, modelCube stays null and init repeats the lookup with the cube name.
        if ( null != schema )
        {
            modelCube = getMetaCube( schema.getName() );
            if ( modelCube != null )
            {
                namespace.setLocalizedName( modelCube.getNames() );
            }
        }
        // The logger is built before buildJMXCacheDiagnosticInfo runs, so the field is set by the
        // time that call finishes.
        aggregateLoadInfoLogger = new AggregateLoadInfoLogger(this);
        buildJMXCacheDiagnosticInfo();
    }

    /**
     * Scans the schema's cubes in order and returns the first whose name matches ignoring case, so
     * "Sales" finds a metadata cube named "SALES"; returns null when there is no schema or no
     * match.
     */
    private ROLAPMetaCube getMetaCube( String cubeName )
    {
        if ( schema != null )
        {
            ROLAPMetaCube[] cubes = schema.getCubes();
            for ( int i = 0; i < cubes.length; i++ )
            {
                ROLAPMetaCube cube = cubes[i];

                if ( cube.getName().equalsIgnoreCase( cubeName ) )
                {
                    return cube;
                }
            }
        }
        return null;
    }

    /**
     * The provider is set first; the metadata cube is only looked up again when the constructor
     * found none, and setDescription then dereferences it, so one of the two lookups must have
     * found a match.
     */
    @Override
    public void init(ROLAPProvider provider) {
        setProvider(provider);
        if(getModelCube() == null) {
            modelCube = getMetaCube(getName());
        }
        
        setDescription(modelCube.getComments());
        createMemberResolver(provider);
    } 
    
    /**
     * Final and set to null, so getInitDimError always returns null for this class.
     */
    private final XQERuntimeException ex = null;
    
    public XQERuntimeException getInitDimError() {
        return ex;
    }
    
    /**
     * Set by the constructor or by init and set to null by stopCubeImpl; the getters below check
     * for null so they still work on a stopped cube.
     */
    private ROLAPMetaCube modelCube = null;

    /**
     * Replaced on every start by loadInMemoryAggregateSchema; null means no definitions, and the
     * asynchronous load and the wait method both test for that.
     */
    private ROLAPMetaInMemoryAggregate inMemoryAggregateModel = null;

    /**
     * <code>overrideInMemoryAggregateModel</code> - this field is used to set
     * an explicit InMemoryAggregateModel to be loaded.<br>
     * 
     * 
     */
    private ROLAPMetaInMemoryAggregate overrideInMemoryAggregateModel = null;

    /**
     * Cached result of getEstimatedInMemoryAggregateCount; -1 means unknown and forces a reload on
     * the next call, and start and stop both reset it to -1.
     */
    private final AtomicInteger estimatedInMemoryAggregateCount =
        new AtomicInteger(-1);

    /**
     * Milliseconds of the last refresh; starting at 0 makes the elapsed time on the first call far
     * larger than the refresh interval.
     */
    private final AtomicLong timestampEstimatedInMemoryAggregateCountRetrieved =
        new AtomicLong(0);

    /**
     * Maximum age in milliseconds of the cached aggregate count before it is read again.
     */
    private static final long CONTENT_STORE_RETRIEVAL_INTERVAL = 5000L;

    /**
    * Gets the model cube.
    * 
    */
    @Override
    public ROLAPMetaCube getModelCube()
    {
        return modelCube;
    }

    /**
     * Returns a new strategy object on every call; none is kept in the cube.
     */
    @Override
    public ROLAPQueryStrategy getQueryStrategy()
    {
        return new ROLAPQueryStrategy();
    }

    /**
     * Let the caller discover whether this cube is of the virtual type.
     * 
     */
    @Override
    public boolean isVirtual()
    {
        return false;
    }

    /**
     * Any exception, checked or unchecked, from any start step is wrapped in an
     * XQERuntimeException, and the environment set up here is torn down in the inner finally even
     * on failure.
     */
    @Override
    protected void startCubeImpl( boolean forceStart )
    {
        try
        {
            super.startCubeImpl(forceStart);
            QueryEnvironmentHelper envHelper = setUpExecutionEnvironment( true, true );
            try
            {
                // The bus envelope is set up before initCube and before
                // loadInMemoryAggregateSchema, because the latter reads the aggregate XML from the
                // content store.
                mAccountManager.setUpBiBusEnvelope( true );
                ROLAPCubeManager.getInstance().initCube(this);
                
                // The model is loaded again on each start, so a changed stored XML or override
                // takes effect after a restart; the count is reset so the next estimate reads
                // fresh data.
                setInMemoryAggregateModel( loadInMemoryAggregateSchema() );
                estimatedInMemoryAggregateCount.set( -1 );
                // A new member cache manager is created on each start; the cache folder named
                // after this cube is deleted before buildMemberCache so the new cache does not
                // pick up files left by an earlier run.
                mMemberCacheManager =
                    new ROLAPCacheManager<ROLAPMemberCache>( new MemberCacheFactory(
                            this ) );

                ROLAPMemberCache.deleteCacheFolder( getName() );
                buildMemberCache();
                
                // A new workload logger is created on each start, so stopCubeImpl stops the one
                // from the most recent start.
                workloadLogger = createWorkloadLogger();
                workloadLogger.startLogging();
                aggregateLoadInfoLogger.startLogging();
                // The autonomic task manager is told about the start last, after the caches and
                // loggers are in place.
                AutonomicAggregateTaskManager.getInstance().handleCubeStart(this);
            }finally{
                envHelper.tearDownEnvironment();
            }
        }
        catch ( Exception e )
        {
            throw XQERuntimeException.wrap( e );
        }
    }
    
    /**
     * The environment runs internal requests through this cube's account manager; the cube
     * reservation and the current-cube-name context are released in the inner finally, before the
     * environment is torn down.
     */
    @Override
    protected void validateCalculatedMembers(){
        QueryEnvironmentHelper envHelper = new QueryEnvironmentHelper();
        envHelper.setCMRequestExecutor( getAccountManager() );
        envHelper.setInternalUse( true );
        envHelper.setUpEnvironment( true );
        try {
            ROLAPCubeReservation reservation = reserve();
            // The returned flag tells removeCurrentCubeName whether this call set the name, so the
            // name is removed only if this call put it there.
            boolean needToRemoveCurrentCubeName = ROLAPContext.setCurrentCubeName(getName());
            try {
                List<IDimension> dimensions = getDimensions();
                for( IDimension dim : dimensions ){
                    // For the measures dimension, calculated measures are validated on its first
                    // level; for every other dimension, each hierarchy validates its own
                    // calculated members. A message about removed invalid members is added per
                    // hierarchy.
                    if( dim.isMeasuresDimension() ){
                        ROLAPLevel level = (ROLAPLevel)dim.getLevel(0);
                        level.validateCalculatedMeasures(this);
                        addMessageInvalidCalculatedMembersWereRemoved( level.getHierarchy());
                    } else {
                        List<IHierarchy> hierarchies = dim.getHierarchies();
                        for( IHierarchy hier : hierarchies ){
                            ROLAPHierarchy rolapHier = (ROLAPHierarchy)hier;
                            rolapHier.validateCalculatedMembers(this);
                            addMessageInvalidCalculatedMembersWereRemoved( rolapHier );
                        }
                    }
                }
                // validate the calculated default member
                validateCalculatedDefaultMember();
            } finally {
                unreserve(reservation);
                ROLAPContext.removeCurrentCubeName(needToRemoveCurrentCubeName);
            } 
        }finally{
            envHelper.tearDownEnvironment();
        }
    }
    
    /**
     * Stop the base cube.
     */
    @Override
    protected void stopCubeImpl()
    {
        try
        {
            AutonomicAggregateTaskManager.getInstance().handleCubeStop(this);
            aggregateLoadInfoLogger.stopLogging();
            workloadLogger.stopLogging();
            modelCube = null;
            setProvider( null );
            setDescription( null );
            clearMemberResolver();
            // The manager may be null if a start failed before it was created, or if the cache was
            // already released.
            if ( mMemberCacheManager != null )
            {
                mMemberCacheManager.release();
                mMemberCacheManager = null;
            }
            mAccountManager.logoffAccessAccount();
            super.stopCubeImpl();
            // Resetting to -1 makes the next estimate reload from the store instead of reusing a
            // count from before the stop.
            estimatedInMemoryAggregateCount.set( -1 );
        }
        catch ( Exception e )
        {
            throw XQERuntimeException.wrap( e );
        }
    }
    
    /**
     * Pausing only notifies the autonomic task manager; caches and loggers are left running.
     */
    @Override
    protected void pauseImpl() {
        AutonomicAggregateTaskManager.getInstance().handleCubePause(this);
    }
    
    /**
     * Mirrors pauseImpl by notifying the autonomic task manager of the resume.
     */
    @Override
    protected void unpauseImpl() {
        AutonomicAggregateTaskManager.getInstance().handleCubeUnpause(this);
    }

    /**
     * Measures take their index from ROLAPMeasure and all other members from ROLAPMemberProxy; a
     * member of any other class causes a ClassCastException.
     */
    @Override
    public int getMemberIndex( IMember member )
    {
        if ( member.isMeasure() )
        {
            return ( ( ROLAPMeasure )member ).getIndex();
        }
        else
        {
            return ( ( ROLAPMemberProxy )member ).getIndex();
        }
    }

    @Override
    public boolean isCubingServicesCompatible()
    {
        // Returns false when there is no metadata cube, for example after stopCubeImpl has cleared
        // it.
        if ( getModelCube() != null )
        {
            return getModelCube().isCubingServicesCompatible();
        }
        return false;
    }

    @Override
    public boolean isRemoveNonExistentTuplesEnabled()
    {
        // Both the inherited setting and the metadata cube's setting must be true; the metadata
        // cube is read only when the inherited setting is true.
        boolean roProperty = super.isRemoveNonExistentTuplesEnabled();
        if ( !roProperty )
        {
            return false;
        }

        boolean modelProperty = getModelCube().isRemoveNonExistentTuplesEnabled();
        return modelProperty;
    }

    /**
     * Factory method that supplies the base-cube variant of the member cache.
     */
    @Override
    public ROLAPMemberCache createMemberCache()
    {
        return new ROLAPBaseMemberCache( this );
    }

    /**
     * Factory method that ties the new data cache to this cube and to the given member cache.
     */
    @Override
    public ROLAPDataCache createDataCache( ROLAPCacheBase memberCache )
    {
        return new ROLAPBaseDataCache( this, memberCache);
    }

    /**
     * Returns the Localized Caption for this ROLAPBaseCube.
     */
    @Override
    public ILocalizedString getLocalizedCaption()
    {
        // Tries the metadata captions, then the metadata names, then a single-locale string for
        // the default locale built from getCaption; without a metadata cube, getCaption returns
        // the cube name, so the caption is the name.
        ILocalizedString captions = null;
        if ( getModelCube() != null )
        {
            captions = getModelCube().getCaptions();
            if ( captions == null )
            {
                captions = getModelCube().getNames();
            }
        }
        if ( captions == null )
        {
            captions = AbstractSingleLocaleString
                    .getSingleLocaleString( getDefaultLocale(),
                            getCaption() );
        }

        return captions;
    }

    /**
     * Returns the Localized Name for this ROLAPBaseCube.
     */
    public ILocalizedString getLocalizedName()
    {
        // Metadata names are used when present; otherwise the cube name is wrapped in a
        // single-locale string for the default locale.
        ILocalizedString names = null;
        if ( getModelCube() != null )
        {
            names = getModelCube().getNames();
        }
        if ( names == null )
        {
            names = AbstractSingleLocaleString.getSingleLocaleString(
                    getDefaultLocale(), getName() );
        }

        return names;
    }

    /**
     * Returns the Localized Description for this ROLAPBaseCube.
     */
    public ILocalizedString getLocalizedDescription()
    {
        // Falls back to getDescription, which is null after stopCubeImpl, so the wrapped value can
        // hold a null text.
        ILocalizedString descriptions = null;
        if ( getModelCube() != null )
        {
            descriptions = getModelCube().getDescriptions();
        }
        if ( descriptions == null )
        {
            descriptions = AbstractSingleLocaleString.getSingleLocaleString(
                    getDefaultLocale(), getDescription() );
        }

        return descriptions;
    }

    /**
     * Returns the run locale caption for this cube. If the run locale
     * caption is not configured in meta data <code>ROLAPMetaCube</code> for
     * this cube, the name of the cube will be returned.
     * 
     */
    @Override
    public String getCaption()
    {
        String runLocaleCaption = null;
        if ( getModelCube() != null )
        {

            // The run locale comes from the current execution environment, so this call needs an
            // environment in place; the locale is turned into a string key for the metadata
            // lookup, and if no caption exists for that key the cube name is returned.
            Locale runLocale =
                ExecutionEnvironmentContext.getExecutionEnvironment()
                    .getRequestEnvironment().getRunLocale();
            String locale =
                LocaleConverter.localeToStr( runLocale );
            runLocaleCaption = getModelCube().getCaption( locale );
        }
        if ( runLocaleCaption == null )
        {
            runLocaleCaption = getName();
        }
        return runLocaleCaption;

    }

    /**
     * Gets the unmarshalled InMemoryAggregateModel.
     * 
     */
    public final ROLAPMetaInMemoryAggregate getInMemoryAggregateModel()
    {
        // Null when no definitions were found at the last start.
        return inMemoryAggregateModel;
    }

    /**
     * <code>setInMemoryAggregateModel</code> - sets the
     * ROLAPMetaInMemoryAggregate object loaded into the cube.
     * 
     * @param theInMemoryAggregateModel
     */
    public void setInMemoryAggregateModel(
        ROLAPMetaInMemoryAggregate theInMemoryAggregateModel )
    {
        inMemoryAggregateModel = theInMemoryAggregateModel;
    }

    /**
     * Loads the in memory aggregate definitions in the cube.
     * 
     * @return <code>ROLAPMetaInMemoryAggregate</code>
     */
    public ROLAPMetaInMemoryAggregate loadInMemoryAggregateSchema()
        throws Exception
    {
        // The override, when set, is used and the content store is not read; a null or empty
        // stored XML gives null, which the rest of the class treats as no in-memory aggregates.
        ROLAPMetaInMemoryAggregate aggregateSchema = null;

        if ( overrideInMemoryAggregateModel == null )
        {

            String inMemoryAggregateXML = getInMemoryAggregateXML();

            if ( inMemoryAggregateXML != null && inMemoryAggregateXML.length() > 0 )
            {
                aggregateSchema = new ROLAPMetaInMemoryAggregate( inMemoryAggregateXML );
                ROLAPLog.log( "ROLAPCubes.AggregateCache", "Cube  " + UniqueNameGenerator.createUniqueName(getName()) + " loaded in memory aggregate definitions." ); //$NON-NLS-1$
            }
        }
        else
        {
            aggregateSchema = overrideInMemoryAggregateModel;
        }
        return aggregateSchema;
    }

    /**
     * <code>setOverrideInMemoryAggregateModel()</code> - forces an explicit
     * set of aggregate definitions to be loaded into memory.
     * 
     * @param aInMemoryAggregateModel <code>ROLAPMetaInMemoryAggregate</code>
     */
    public final void setOverrideInMemoryAggregateModel(
        ROLAPMetaInMemoryAggregate aInMemoryAggregateModel )
    {
        // Read by loadInMemoryAggregateSchema, so the override applies at the next start or the
        // next count refresh, not to the model already loaded.
        overrideInMemoryAggregateModel = aInMemoryAggregateModel;
    }

    /**
     * Returns list of aggregate definitions loaded in the aggregate cache based
     * on aggregate definition broken in cubelets.
     * 
     * @return <code>List<AggregateDefinition></code>
     */
    public List<AggregateDefinition> getInMemoryAggregateDefintionInContext()
    {
        // Returns null when the data cache in context has no aggregate storage; otherwise asks
        // that storage for its available definitions, with the flag set to true.
        List<AggregateDefinition> aggregateDefinitions = null;
        AggregateCubeletStorage aggregateStorage = getDataCacheInContext().getAggregateStorage();
        if (aggregateStorage != null){
            aggregateDefinitions = aggregateStorage.getAvailableAggregateDefinitions(true);
        }
        return aggregateDefinitions;
    }

    /**
     * A missing hierarchy is logged and fails at once. For a non-parent-child hierarchy, each
     * level reference must name an existing level whose key count equals the reference's key-ref
     * count; for example, a level with two keys and a reference with one key ref fails. Each bad
     * level is logged and checking goes on, and only matching levels are kept for the slicer
     * check.
     */
    private boolean validateAggregateCubeHierarchy(
        ROLAPMetaAggregateCube aggrCube,
        ROLAPMetaAggregateDimensionRef aggrDimension,
        ROLAPMetaAggregateHierarchyRef aggrHierarchy, IHierarchy hierarchy )
    {
        boolean valid = true;
        List<ILevel> levels = null;
     // Validate top level hierarchy reference
        if ( hierarchy == null )
        {
            String message =
                    XQEMessages
                            .getMessage(
                                    XQEMessageKeys.ROL_UnableToValidateAggregateCubeHierarchyReferences,
                                    XQEMessages
                                            .getCurrProductLocale(),
                                    aggrCube.getName(),
                                    aggrDimension.getName(),
                                    aggrHierarchy.getName(),
                                    getName() );
            ROLAPLog.logError( "ROLAPCubes.Info", message );
            valid = false;
        }

        // Validate levels
        if ( !valid )
        {
            return valid;
        }
        // For a non-parent-child hierarchy only the referenced levels that passed are handed to
        // the slicer check; a parent-child hierarchy hands over all of its levels.
        if ( !hierarchy.isParentChild() )
        {
            levels = new ArrayList<ILevel>();

            for ( ROLAPMetaAggregateLevelRef aggrLevel : aggrHierarchy
                .getAggregateLevelRefs() )
            {
                ILevel level = hierarchy.getLevel( aggrLevel.getName() );
                if ( level == null )
                {
                    String message =
                            XQEMessages
                                    .getMessage(
                                            XQEMessageKeys.ROL_UnableToValidateAggregateCubeLevelReferences,
                                            XQEMessages
                                                    .getCurrProductLocale(),
                                            aggrCube.getName(),
                                            aggrDimension.getName(),
                                            aggrHierarchy.getName(),
                                            getName(), aggrLevel.getName() );
                    ROLAPLog.logError( "ROLAPCubes.Info", message );
                    valid = false;
                }
                else
                {
                    ROLAPMetaLevel metaLevel =
                        ( ( ROLAPLevel )level ).getMetaLevel();
                    List<ROLAPMetaAttribute> cubeLevelKeys =
                        metaLevel.getLevelKeys();
                    ROLAPMetaAggregateLevelKeyRef[] levelKeyRefs =
                        aggrLevel.getAggregateLevelKeyRefs();
                    if ( cubeLevelKeys.size() != levelKeyRefs.length )
                    {
                        String message =
                                XQEMessages
                                        .getMessage(
                                                XQEMessageKeys.ROL_UnableToValidateAggregateCubeLevelReferences,
                                                XQEMessages
                                                        .getCurrProductLocale(),
                                                aggrCube.getName(),
                                                aggrDimension.getName(),
                                                aggrHierarchy.getName(),
                                                getName(),
                                                aggrLevel.getName() );
                        ROLAPLog
                            .logError( "ROLAPCubes.Info", message );
                        valid = false;
                    }
                    else
                    {
                        levels.add( level );
                    }
                }
            }
        }
        // For a parent child hierarchy, all of its levels are used for the
        // slicer validation.
        else {
            levels = hierarchy.getLevels();
        }

        // Validate slice information
        if ( valid )
        {
            valid =
                validateAggregateCubeSlicerMembers( aggrCube, aggrDimension,
                    aggrHierarchy, levels );
        }
        return valid;
    }

    /**
     * With no slice the hierarchy is valid. Each slicer member must be found on one of the given
     * levels, and all members must be on the same level; for example, one member at a year level
     * and one at a quarter level gives a different-levels error. Every slicer member is checked,
     * so all errors are logged.
     */
    private boolean validateAggregateCubeSlicerMembers(
        ROLAPMetaAggregateCube aggrCube,
        ROLAPMetaAggregateDimensionRef aggrDimension,
        ROLAPMetaAggregateHierarchyRef aggrHierarchy, List<ILevel> levels )
    {
        boolean valid = true;
        ROLAPMetaAggregateSlice slice = aggrHierarchy.getAggregateSlice();
        if ( slice == null ){
            return valid;
        }
        
        List<ROLAPMetaAggregateMember> slicerMembers = slice.getAggregateMembers();
        ILevel theSlicerLevel = null;
        for ( ROLAPMetaAggregateMember slicerMember: slicerMembers )
        {
            IMember member = null;
            ILevel memberLevel = null;
            for ( ILevel level: levels )
            {
                // The first level in the list whose lookup returns a member with exactly the
                // slicer name as its unique name wins; a lookup that returns a member with another
                // unique name is skipped.
                member = level.getMember( slicerMember.getName() );
                if ( member == null || !member.getUniqueName().equals( slicerMember.getName() ) )
                {
                    continue;
                }
                
                memberLevel = level;
                break;
            }
   
            // A slicer member not found in the levels may be a relative time calculated member;
            // in that case its reference member determines the level.
            if ((member == null) && (!levels.isEmpty())){
                ROLAPHierarchy hier = (ROLAPHierarchy) levels.get(0).getHierarchy();
                if (hier.getDimension().isTimeDimension()){               
                    ListIterator<ROLAPCalculatedMember> i = hier.getROLAPCalculatedMembers(getName()).listIterator();
                    while (i.hasNext()) {       
                        ROLAPCalculatedMember calcMember = i.next();
                        if ((calcMember instanceof ROLAPRelativeTimeMember) && (!calcMember.isExtendedCalculatedMemberWithFormula()) && (calcMember.getUniqueName().equals(slicerMember.getName())))        
                        {
                            member = ((ROLAPRelativeTimeMember) calcMember).getReferenceMember();
                            memberLevel = member.getLevel();
                            break;
                        }
                    }
                }
            }
            
            // A member found on no level is logged and skipped; it does not set or change the
            // common slicer level.
            if ( memberLevel == null )
            {
                String message =
                        XQEMessages
                                .getMessage(
                                        XQEMessageKeys.ROL_InvalidAggregateSliceMember_WrongLevel,
                                        XQEMessages
                                                .getCurrProductLocale(),
                                        aggrCube.getName(),
                                        aggrDimension.getName(),
                                        aggrHierarchy.getName(), getName(),
                                        slicerMember.getName() );
                ROLAPLog.logError( "ROLAPCubes.Info", message );
                valid = false;
                continue;
            }

            // The first member found fixes the slicer level, and later members are compared with
            // it by reference, not by name.
            if ( theSlicerLevel == null )
            {
                theSlicerLevel = memberLevel;
            }
            else if ( theSlicerLevel != memberLevel )
            {
                String message =
                        XQEMessages
                                .getMessage(
                                        XQEMessageKeys.ROL_InvalidAggregateSliceMember_DifferentLevels,
                                        XQEMessages
                                                .getCurrProductLocale(),
                                        aggrCube.getName(),
                                        aggrDimension.getName(),
                                        aggrHierarchy.getName(), getName(),
                                        slicerMember.getName() );
                ROLAPLog.logError( "ROLAPCubes.Info", message );
                valid = false;
            }
        }
        
        return valid;
    }

    /**
     * Skipped entirely when there is no metadata cube; otherwise uses the same environment,
     * reservation and cube-name setup as validateCalculatedMembers.
     */
    @Override
    protected void validateAggregateCubes() {
        if ( getModelCube() != null ){
            QueryEnvironmentHelper envHelper = new QueryEnvironmentHelper();
            envHelper.setCMRequestExecutor( getAccountManager() );
            envHelper.setInternalUse( true );
            envHelper.setUpEnvironment( true );
            try {
                ROLAPCubeReservation reservation = reserve();
                boolean needToRemoveCurrentCubeName = ROLAPContext.setCurrentCubeName(getName());
                try {
                    ROLAPMetaAggregateCube[] aggrCubes =
                        getModelCube().getAggregateCubes();
                    ArrayList<ROLAPMetaAggregateCube> invalidCubes =
                        new ArrayList<ROLAPMetaAggregateCube>();
                    for ( ROLAPMetaAggregateCube aggrCube: aggrCubes )
                    {
                        boolean valid = true; // Aggregate cube is valid by default
                        for ( ROLAPMetaAggregateDimensionRef aggrDim: aggrCube.getAggregateDimensionRefs() )
                        {
                            // A dimension reference naming a dimension this cube lacks is skipped
                            // and does not make the aggregate cube invalid.
                            IDimension dimension =
                                getDimension( aggrDim.getName() );
                            if ( dimension == null ){
                                continue;
                            }
                
                            for ( ROLAPMetaAggregateHierarchyRef aggrHierarchy: aggrDim.getAggregateHierarchyRefs() )
                            {
                                IHierarchy hierarchy = dimension.getHierarchy( aggrHierarchy.getName() );
                                // Validate all hierarchy references,
                                // invalid hierarchies are reported but processing
                                // continues
                                valid &= validateAggregateCubeHierarchy( aggrCube, aggrDim, aggrHierarchy, hierarchy );
                            }
                        }
                
                        if ( !valid )
                        {
                            invalidCubes.add( aggrCube );
                        }
                        else
                        {
                            // Checks the number of aggregate levels and determines the lowest level
                            // aggregate cube cardinality.
                            aggrCube.getLowestLevelsCardinality( this );
                        }
                    }
                
                    if ( !invalidCubes.isEmpty() )
                    {
                        // Builds a comma-separated list of quoted names; for cubes A and B the
                        // text is " 'A', 'B'".
                        StringBuilder invalidCubesMessage = new StringBuilder();
                        boolean first = true;
                        for ( ROLAPMetaAggregateCube aggrCube: invalidCubes )
                        {
                            if ( first )
                            {
                                first = false;
                            }
                            else
                            {
                                invalidCubesMessage.append( "," ); //$NON-NLS-1$
                            }
                            invalidCubesMessage.append( " '" )
                                               .append( aggrCube.getName() )
                                               .append( "'" ); //$NON-NLS-1$
                        }
                        getMessages()
                                .addMessage(
                                        XQEMessageKeys.RLU_InvalidAggregateCubesWereRemoved,
                                        invalidCubesMessage.toString(),
                                        getName() );
                        ROLAPLog
                                .logError(
                                        "ROLAPCubes.Info",
                                        XQEMessages
                                                .getMessage(
                                                        XQEMessageKeys.RLU_InvalidAggregateCubesWereRemoved,
                                                        XQEMessages
                                                                .getCurrProductLocale(),
                                                        invalidCubesMessage
                                                                .toString(),
                                                        getName() ) );
                        // Invalid aggregate cubes are removed from the metadata cube in one call,
                        // after the loop, so the array being iterated is not changed while it is
                        // walked.
                        getModelCube().removeAggregateCubes( invalidCubes );
                    }
                } catch (OperationCanceledException cancelException) {
                    throw cancelException;
                } catch ( Exception e ) {
                    String message =
                            XQEMessages
                                    .getMessage(
                                            XQEMessageKeys.ROL_UnableToValidateAggregateCubes,
                                            XQEMessages
                                                    .getCurrProductLocale(),
                                            getName(),
                                            e.getLocalizedMessage() );
                    ROLAPLog.log("ROLAPCubes.Info", message);
                } finally {
                    unreserve(reservation);
                    ROLAPContext.removeCurrentCubeName(needToRemoveCurrentCubeName);
                }
            } finally {
                envHelper.tearDownEnvironment();
            }
        }
    }

    /**
     * With no definitions, an aggregate storage is still created and linked, through a monitor, to
     * the data cache's block tuple storage, which is cast to CubeletStorage, and the trigger fires
     * here. Otherwise the load runs as a task on its own thread.
     */
    @Override
    public void loadInMemoryAggregatesAsynchronously() {
        if (getInMemoryAggregateModel() == null) {
            ROLAPLog.log("ROLAPCubes.AggregateCache",
                    "No in-memory aggregates were defined.");
            // Create the aggregate cube storage if there is none.
            // This is needed to support the aggregate monitoring.
            ROLAPBaseDataCache baseDataCache = (ROLAPBaseDataCache)getCurrentDataCache();
            if (baseDataCache != null) {
                IBlockTupleStorage dataCacheStg= baseDataCache.getBlockTupleStorage();
                if (dataCacheStg != null) {
                    AggregateCubeletStorage aggregateCubletStorage = baseDataCache.createAggregateStorage(this);
                    if (aggregateCubletStorage != null) {
                        baseDataCache.setAggregateStorage(aggregateCubletStorage);
                        DataCacheCubeletMonitor cubeletMonitor = new DataCacheCubeletMonitor(aggregateCubletStorage,
                               (CubeletStorage) dataCacheStg);
                        ((CubeletStorage) dataCacheStg).setCubeletMonitor(cubeletMonitor);
                    }
                }
            }
            // No load task runs in this branch, so the post-load trigger is fired directly to keep
            // the same outcome as a load.
            firePostInMemoryAggrTrigger();
        } else {
                final AggregateLoadManagerTask loadManagerTask = new AggregateLoadManagerTask(
                        this);
                // A new one-thread pool is made for each call; shutdown right after submit lets
                // the submitted task finish and then lets the thread end, without waiting for it
                // here.
                final ExecutorService executorService = Executors.newFixedThreadPool(1);
                try {
                 executorService.submit(loadManagerTask);
                 executorService.shutdown();
                 ROLAPLog.log(
                         "ROLAPCubes.Management",
                         String.format(
                                 "The task that manages the loading of the in-memory aggregates of the cube %s was submitted for execution.",
                                 getName()));
                } catch (Exception e) {
                    // A submit failure is logged and reported through JMX but not rethrown, so the
                    // caller returns normally.
                    ROLAPLog.logError(
                            "ROLAPCubes.Management",
                            String.format(
                                    "The task that manages the loading of the in-memory aggregates of the cube %s could not be scheduled for execution.",
                                    getName()), e);
                    ROLAPCubeManager.handleExceptionInJMX(e);
                }
        }
    }
    
    /**
     * Registers the thread, adds an executing message and runs the load only while the cube is
     * running or paused, otherwise throws ROL_CubeNotRunning. A failure is logged, reported as a
     * message, wrapped and held back until the post-load trigger has fired. The trigger fires
     * whether the load succeeded or failed.
     */
    public void loadInMemoryAggregates(
            final AbstractAggregateLoadManagerCubeTask loadManagerCubeTask) {

        final TraceContext traceContext = TraceContext.enter();
        traceContext.addAttribute("rolapCube", getName());

        RuntimeException caughtException = null;

        try {

            boolean registered = false;
            try {

                registered = registerCurrentThread(false);

                // add a message that the in-memory aggregates are being loaded
                getMessages().addMessage(
                        XQEMessageKeys.RLU_InMemoryAggregatesLoadExecuting);

                Runnable work = new Runnable() {
                    @Override
                    public void run() {
                        loadInMemoryAggregatesImpl(loadManagerCubeTask);
                    }
                };

                // only a running or paused cube can load the in-memory aggregates
                Set<ROLAPCubeStateEnum> set = new HashSet<ROLAPCubeStateEnum>();
                set.add(ROLAPCubeStateEnum.RUNNING);
                set.add(ROLAPCubeStateEnum.PAUSED);

                if (!mStateMachine.testAndExecuteAtomically(set, work,
                        new ROLAPCubeStateContext(this))) {
                    throw new XQERuntimeException(
                            XQEMessageKeys.ROL_CubeNotRunning,
                            new ROLAPCubeNameWrapper(getName()));
                }

                // Counts stay 0 when there is no current data cache, which leads to the
                // skipped-loading log below.
                long numLoaded = 0, numDefined = 0;

                ROLAPDataCache currentDataCache = getCurrentDataCache();
                if (null != currentDataCache) {
                    numLoaded = currentDataCache.getLoadedInMemoryAggregateCount();
                    numDefined = currentDataCache.getDefinedInMemoryAggregateCount();
                }

                // If number of in-memory aggregates defined is 0 then this
                // indicates the loading attempt was skipped. Do not log a
                // success message.
                if (numDefined > 0) {

                    getMessages()
                            .addMessage(
                                    XQEMessageKeys.RLU_InMemoryAggregatesLoadSucceededAndLoaded,
                                    String.valueOf(numLoaded),
                                    String.valueOf(numDefined));
                } else {
                    ROLAPLog.log(
                            "ROLAPCubes.AggregateCache",
                            "No in-memory aggregates in the aggregate cache because loading was skipped.");
                }
            }

            catch (Exception e) {

                ROLAPLog.logError("ROLAPCubes.AggregateCache",
                        "Loading the in-memory aggregates failed.", e);

                getMessages().addMessage(
                        XQEMessageKeys.RLU_InMemoryAggregatesLoadFailed);

                throw XQERuntimeException.wrap(e);
            }

            finally {
                // The registered flag is passed so that deregistration matches what
                // registerCurrentThread returned, even when registration failed part way.
                deregisterCurrentThread(false, registered);
                traceContext.exit();
            }
        }

        catch (Exception e) {
            caughtException = XQERuntimeException.wrap(e);
        }

        finally {

            // If the trigger throws while a load exception is held, the inner finally throws the
            // held load exception instead; with no held exception, the trigger's own exception
            // propagates.
            try {
                // this is where the post-in-memory aggregate trigger(s) fire
                // even if there is no in-memory aggregates, the triggers fire just the same
                firePostInMemoryAggrTrigger();
            }

            finally {
                if (caughtException != null) {
                    throw caughtException;
                }
            }
        }
    }
    
/**
 * Same state-guarded load as loadInMemoryAggregates, but without messages, without the count
 * report and without firing the post-load trigger; failures are wrapped and thrown at once.
 */
public void loadInMemoryAggregatesAutonomically(
            final AbstractAggregateLoadManagerCubeTask loadManagerCubeTask) {
        
        final TraceContext traceContext = TraceContext.enter();
        traceContext.addAttribute("rolapCube", getName());

        boolean registered = false;
        try {
            
            registered = registerCurrentThread(false);

            Runnable work = new Runnable() {
                @Override
                public void run() {
                    loadInMemoryAggregatesImpl(loadManagerCubeTask);
                }
            };

            // only a running or paused cube can load the in-memory aggregates
            Set<ROLAPCubeStateEnum> set = new HashSet<ROLAPCubeStateEnum>();
            set.add(ROLAPCubeStateEnum.RUNNING);
            set.add(ROLAPCubeStateEnum.PAUSED);

            if (!mStateMachine.testAndExecuteAtomically(set, work,
                    new ROLAPCubeStateContext(this))) {
                throw new XQERuntimeException(
                        XQEMessageKeys.ROL_CubeNotRunning,
                        new ROLAPCubeNameWrapper(getName()));
            }
        }

        catch (Exception e) {
           throw XQERuntimeException.wrap(e);
        }

        finally {
            deregisterCurrentThread(false, registered);
            traceContext.exit();
        }
    }
    
    /**
     * Runs inside the state machine's atomic section; the task passed in does the actual loading.
     */
    private void loadInMemoryAggregatesImpl(
            AbstractAggregateLoadManagerCubeTask loadManagerCubeTask) {
    
        loadManagerCubeTask.loadAggregates();
    }
    
    /**
     * Waits for the data cache of this cube to finish loading the in-memory
     * aggregates.
     * 
     * @param timeToWait An amount of time to wait for the data cache to load. If the data cache is not loaded
     * within the specified amount of time, the method throws an exception. The time value is specified in milliseconds.
     */
    public void waitForInMemoryAggregatesToLoad(long timeToWait){

        // If the model does not have in-memory aggregates to load, return
        // to the caller.
        if ( getInMemoryAggregateModel() == null ){
            return;
        }

        // Since in-memory aggregates are to be loaded (there are in-memory aggregates defined)
        // get the current data cache this cube.
        // If the getCurrentDataCache() method returns null, this indicates a problem. An exception is thrown.
        ROLAPBaseDataCache dataCache = (ROLAPBaseDataCache) getCurrentDataCache();
        // Definitions exist but there is no current data cache to wait on, so the same not-loaded
        // error is raised as for a timeout.
        if ( dataCache == null ){
            throw new XQERuntimeException(XQEMessageKeys.ROL_InMemoryAggregatesAreNotLoaded,
                                          new ROLAPCubeNameWrapper(getName()));
        }

        // Wait for the data cache to be loaded.
        // If after waiting the data cache is still not loaded and if the timeToWait expires,
        // an exception is thrown.
        
        long timeLeft = timeToWait;
        // Checks completion before time, so timeToWait of 0 succeeds only if loading already
        // finished; each adminWait returns the time still left, and the loop ends when loading
        // finishes or that time drops to 0 or less.
        while(true){
           if ( dataCache.isFinishedLoadingAggregates() ){
               break;
           }else if ( timeLeft <= 0){
               // If we are out of time, throw an exception
               throw new XQERuntimeException(XQEMessageKeys.ROL_InMemoryAggregatesAreNotLoaded,
                       new ROLAPCubeNameWrapper(getName()));                                      
           }else{
               // keep waiting for the in-memory aggregates by the way of the cube's data cache
               timeLeft = ROLAPCubeManager.adminWait(timeLeft, dataCache);
           }
        }
    }
    
    /**
     * <code>getInMemoryAggregateXML</code> - method to retrieve the In Memory
     * Aggregates property information from the rolapDataSource object in CM.
     * 
     * @return formatted String containing the aggregates XML
     */
    public String getInMemoryAggregateXML()
    {
        // Only the first returned object is examined, and only when its class name is
        // cm:rolapDataSource; the text of its aggregates/value element is returned, and null means
        // no definitions. A content-store failure is logged with its cause and rethrown wrapped.
        String inMemoryAggregates = null;

        try
        {

            // Get the aggregates property of the data source from CM.
            List<CMClass> resultList =
                ContentManager
                    .getProperties(
                        constructDatasourceBasePath(),
                        INMEMORYAGGREGATES_PROPERTY );
            Iterator<CMClass> it = resultList.iterator();

            // First item returned should be the rolapDataSource object
            if ( it.hasNext() )
            {
                CMClass cls = it.next();

                if ( cls.getCMClassName().equals(
                    "cm:rolapDataSource" ) )
                {

                    // Retrieve the item element and find the
                    // aggregates property
                    // that specifies the aggregate definitions
                    Element item = cls.getItemElement();
                    Element aggregateDefElement =
                        item.element( "aggregates" ); //$NON-NLS-1$

                    // The value child is looked up only when the aggregates element has content;
                    // an empty element leaves the result null.
                    if ( aggregateDefElement.hasContent() )
                    {
                        // There is a value element defined for the
                        // aggregate property.
                        Element aggregateDefValue =
                            aggregateDefElement
                                .element( VALUE_ELEMENT_NAME );
                        if ( aggregateDefValue != null )
                        {
                            inMemoryAggregates = aggregateDefValue.getText();
                        }
                    }
                }
            }

            return inMemoryAggregates;

        }
        catch ( CMException ce )
        {
            ROLAPLog
                .logError(
                    "ROLAPCubes.AggregateCache",
                    "Failed to read in memory aggregate information from CM.", ce.getCause() ); //$NON-NLS-1$
            throw new XQERuntimeException( ce );
        }
    }
    
    /**
     * Saves In-memory Aggregate XML definition to the model.
     * 
     * @param inMemoryAggregateXML
     */
    public void saveInMemoryAggregateXML ( final String inMemoryAggregateXML ) 
    {
        final TraceContext traceContext = TraceContext.enter();
        traceContext.addAttribute("rolapCube", getName());
        
        boolean registered = false;
        try 
        {
            registered = registerCurrentThread( false );
            
            ROLAPLog.log( "ROLAPCubes.Management", "Save in-memory aggregate XML began." ); //$NON-NLS-1$
            
            Runnable work = new Runnable() 
            {
                @Override
                public void run()
                {
                    saveInMemoryAggregateXMLImpl( inMemoryAggregateXML );
                }
            };
            
            // only a running or paused cube can save the in-memory aggregates
            Set<ROLAPCubeStateEnum> set = new HashSet<ROLAPCubeStateEnum> ();
            set.add( ROLAPCubeStateEnum.RUNNING );
            set.add( ROLAPCubeStateEnum.PAUSED );
            
            if ( !mStateMachine.testAndExecuteAtomically( set, work, new ROLAPCubeStateContext(this) ) )
            {
                throw new XQERuntimeException(XQEMessageKeys.ROL_CubeNotRunning, new ROLAPCubeNameWrapper(getName()));
            }
            
            ROLAPLog.log( "ROLAPCubes.Management", "Save in-memory aggregate XML succeeded." ); //$NON-NLS-1$
            
        } 
        catch (Throwable t) 
        {
            ROLAPLog.logError( "ROLAPCubes.Management", "Save in-memory aggregate XML failed.", t ); //$NON-NLS-1$
            throw XQERuntimeException.wrap(t);
        } 
        finally 
        {
            deregisterCurrentThread( false, registered );
            traceContext.exit();
        }
    }
    
    /**
     * Writes the given XML to the same data source path that getInMemoryAggregateXML reads from;
     * the loaded model is not updated until it is loaded again.
     */
    private void saveInMemoryAggregateXMLImpl( final String inMemoryAggregateXML ) {

        try {
            String dataSourceSearchPath = constructDatasourceBasePath();

            ROLAPLog
                    .log("ROLAPCubes.Management",
                            String.format(
                                "Sending a request to CM to update the aggregates property of the rolapDataSource object with search path %s",
                                    dataSourceSearchPath)); //$NON-NLS-1$

            ContentManager.updateInMemoryAggregateXML(dataSourceSearchPath,
                    inMemoryAggregateXML);
        } catch (Throwable t) {
            throw XQERuntimeException.wrap(t);
        }
    }

    /**
     * Returns estimated number of in-memory aggregates defined in cube model.
     * 
     * @return integer; > 0 if aggregates are defined in cube; 0 if no aggregates have been
     *         defined for cube.
     */
    public final int getEstimatedInMemoryAggregateCount() {

        // Reloads when the cached value is unknown or older than the interval; for example, a
        // refresh at 10,000 ms and a call at 16,000 ms is 6,000 ms old and reloads, while a call
        // at 14,000 ms reuses the value.
        int aggCount = estimatedInMemoryAggregateCount.get();
        long msLastRetrieval = timestampEstimatedInMemoryAggregateCountRetrieved
                .get();
        long msCurrentTime = System.currentTimeMillis();

        // Check to see if we can just used the previously retrieved value from
        // the content store.
        if (aggCount < 0 || CONTENT_STORE_RETRIEVAL_INTERVAL < (msCurrentTime - msLastRetrieval)) {
            // If the last time the value was retrieved is greater than the cutoff acceptable amount
            // for time, it will be considered stale and must be refreshed from the content store
            // in order to ensure accuracy of reporting.
            aggCount = 0;

            try {
                // Uses the override model when set, otherwise reads the content store, so this
                // check can trigger a content store request at most once per interval.
                ROLAPMetaInMemoryAggregate aggModel = loadInMemoryAggregateSchema();
                if (aggModel != null) {
                    aggCount = aggModel.getAggregateCount();
                }
            } catch (Exception e) {
                // log the exception; the count stays 0.
                ROLAPLog
                        .logError(
                                "ROLAPCubes.AggregateCache",
                                "Could not pull the in memory aggregate defs to get an early aggregate count", //$NON-NLS-1$
                                e);
            }
            // A failed load also stores 0 with a fresh time stamp, so the failure is not retried
            // until the interval has passed.
            estimatedInMemoryAggregateCount.set(aggCount);

            // Store the time of the timestamp of the last aggregate retrieval.
            timestampEstimatedInMemoryAggregateCountRetrieved
                    .set(msCurrentTime);
        }

        return aggCount;
    }
    
    /**
     * True only when the metadata cube names a non-empty fact transaction ID query item; false
     * without a metadata cube.
     */
    public boolean isNearRealTime(){
        boolean nearRealTime = false;
        ROLAPMetaCube metaCube = getModelCube();
        
        if (metaCube != null){
            String factTIDQueryItem = metaCube.getFactTransactionIDQueryItem();
            nearRealTime = factTIDQueryItem != null && factTIDQueryItem.length()>0;
        }
        return nearRealTime;
    }
    
    /**
     * Returns true on the first parent-child hierarchy found; a cube with no hierarchies returns
     * false.
     */
    public boolean isPCH(){
        for (IHierarchy h: getHierarchies()){
            if (h.isParentChild()){
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Uses the metadata cube's name for the locale key and falls back to the cube name when there
     * is no metadata cube or no name for that locale.
     */
    @Override
    public String getName( String locale )
    {
        String localizedName = null;
        if ( getModelCube() != null )
        {
            localizedName = getModelCube().getName( locale );
        }
        if ( localizedName == null )
        {
            localizedName = getName();
        }
        return localizedName;
    }
    
    /**
     * Returns the logger created in the constructor; it is the same instance across restarts.
     */
    public AggregateLoadInfoLogger getAggregateLoadInfoLogger() {
        return aggregateLoadInfoLogger;
    }
    
    /**
     * False without a metadata cube, so a stopped cube does not report itself as a validate cube.
     */
    @Override
    public boolean isValidateCube() {
        boolean bIsValidateCube = false;
        
        ROLAPMetaCube metaCube = getModelCube();
        
        if (metaCube != null){
            bIsValidateCube = metaCube.isValidateCube();
        }
        return bIsValidateCube;
    }

    /**
     * This cube type supplies no current period and returns null.
     */
    @Override
    public String getCubeCurrentPeriod() {
        return null;
    }

}
