/*
 * Provides the common base for a cube whose members and data come from an external OLAP provider,
 * built from a model cube and a runtree data source. The constructor resolves the provider by data
 * source type, asks the subclass whether the cube exists, creates a LOLAPDimension for every model
 * dimension, then sets up block tuple storage and, when the data source allows it, a result-set
 * cache keyed on MDX text. Member lookups build metadata restrictions from catalog, cube and
 * provider-specific entries, ask the secured metadata provider for a cache key, and use the
 * SecurityAwareLayer to turn that key into a Level member or a new LOLAPMemberProxy. Query
 * execution pushes a data context on the thread's ExecutionEnvironment, sends the MDX to the
 * provider and pops the context in a finally block. Most methods need an ExecutionEnvironment
 * bound to the current thread and throw XQERuntimeException when there is none.
 */
package com.norbevia.xqe.runtree.olap.mdx.lolapprovider;

import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.olap.IOLAPDataProvider;
import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.MDXQueryArguments;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.providers.olap.SecuredOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.securecache.MemberStorage;
import com.norbevia.xqe.data.providers.olap.securecache.SecurityAwareLayer;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.IAliasEntry;
import com.norbevia.xqe.metadata.ICatalog;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IVariable;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.olap.mdx.data.cache.AbstractCubeResultSetCache;
import com.norbevia.xqe.runtree.olap.mdx.data.cache.ICubeResultSetCache;
import com.norbevia.xqe.runtree.olap.mdx.data.cache.IResultSetCacheKeyMaker;
import com.norbevia.xqe.runtree.olap.mdx.data.cache.SimpleCubeResultSetCache;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.SelectQuery;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleStorage;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.tm1.LOLAPTM1Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IReusableCube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderDefaultMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.VirtualMember;
import com.norbevia.xqe.runtree.olap.mdx.platform.Environment;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.BlockTupleStorageFactory;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.IBlockTupleStorage;
import com.norbevia.xqe.runtree.olap.mdx.util.UniqueNameParser;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.LocalizedString;
import com.norbevia.xqe.util.OrderedMap;
import com.norbevia.xqe.util.concurrent.Gate;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public abstract class LOLAPCube extends Cube implements IReusableCube
{
    /**
     * Bytes in one megabyte; the lolapResultSetCacheSize capability is given in megabytes and
     * multiplied by this, so a value of 64 gives a limit of 67108864.
     */
    private static final int M = 1024 * 1024;
    protected static final String OPEN_BRACKET_STR = "[";
    protected static final String CLOSE_BRACKET_STR = "]";
    private static final String OPEN_CBRACKET_STR = "{";
    private static final String CLOSE_CBRACKET_STR = "}";
    private static final String COMMA_STR = ",";
    private static final String NEWLINE_STR = "\n";

    /**
     * Messages attached to the LOLAPException that wraps a LogonFailureException from the
     * provider.
     */
    private static final String LOGIN_FAILURE_STR = "Login failure";
    /**
     * Message attached to the LOLAPException that wraps an XQERuntimeException from the provider.
     */
    private static final String XQE_RUNTIME_EXCEPTION_STR = "XQERuntimeException";

    /**
     * Property key under which remoteMDXStatement looks for a SelectQuery in the data context,
     * whose where tuple becomes the WHERE clause.
     */
    private static final String PROPERTY_SELECTQUERY = "selectQuery";

    private ICatalog catalog = null;
    private String keyDate = null;
    private String contextId = null;
    private String datasourceType = null;
    private String sapVariables = null;
    /**
     * Stays null until setUseMetadataCallOnly is called; this class never reads it itself.
     */
    private Boolean useMetadataCallOnly = null;
    /**
     * Starts as TRUE and only changes through setSupressNulls.
     */
    private Boolean supressNulls = Boolean.TRUE;

    /**
     * Looked up once in the constructor from the data source type; performExecuteRequest and
     * remoteMDXStatement both send their queries through it.
     */
    private IOLAPDataProvider dataProvider = null;
    /**
     * Read from the model cube after the dimensions are built; getMeasure looks measures up here.
     */
    private IHierarchy modelMeasureHierarchy;

    // Query result cache for this cube
    private AbstractCubeResultSetCache resultSetCache = null;
    /**
     * Created lazily by the first setMeasureInfo call, so getMeasureInfo returns null until then.
     */
    protected ConcurrentMap<String, IMeasure> referencedMeasures = null;

    // Local cache containing cube restrictions. If cachingCubeRestritionsIsAllowed = true,
    // cube restricions are stored in this variable, otherwise are created for every executed request.
    private IRestrictions cubeRestrictions = null;
    // Indicate if it is allowed to cache cube restrictions
    private boolean cachingCubeRestritionsIsAllowed = false;

    /**
     * Keyed by arrays, and Java arrays use identity for equals and hashCode, so a lookup matches
     * only when given the same array instance that was stored.
     */
    private HashMap<HashSet<IMember>[], ArrayList<TupleValue>> selectionsToResults =
            new HashMap<>();

    protected ICube modelCube;
    protected IDataSource runtreeDataSource;

    /**
     * Shared concurrent map handed out by getReplacementTextCaptions; this class never writes to
     * it.
     */
    private ConcurrentMap<String, LocalizedString> replacementTextCaptions = new ConcurrentHashMap<>();

    private ConcurrentMap<String, String> replacementTextDescriptions = new ConcurrentHashMap<>();

    /**
     * Set by lock and cleared by unlock; nothing in this class reads it.
     */
    private boolean locked = false;

    /**
     * Guards initialiseDimensions so the model dimensions are copied only once; the constructor
     * sets it to false just before the first call.
     */
    protected boolean dimsInitialised = false;

    /**
     * Result of getModelDataSource, kept once found; while it is null each call repeats the
     * search.
     */
    private IModelDataSource datasource = null;

    /**
     * Used to store information retrieved from PP
     */
    private final MemberStorage memberStorage;

    /**
     * Built on the first getMemberProviderMRCKey call and kept, so the locale of that first call
     * stays part of the identifier for later calls.
     */
    private MemberStorage.MemberStorageIdentifier memberProviderMRCKey = null;

    /**
     * Created and initialised in the constructor; getBlockTupleStorage returns this one instance.
     */
    private IBlockTupleStorage blockTupleStorage = null;

    /**
     * Indicates whether the Cube ResultSet Cache is enabled. This is determined by the Cube's Data Source value for
     * "lolapResultSetCacheSize".
     */
    private boolean resultSetCacheEnabled;

    /**
     * Both loggers are created with the same service, component and ERROR level; findMember's
     * default-member parsing logs exceptions through this one.
     */
    protected static XQELogger mErrorLogger =
            XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "MemberStorage", LogLevel.ERROR);
    /**
     * Used by getExistingMemberFromId before it throws for an invalid member id.
     */
    protected static XQELogger mMSErrorLogger =
            XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "MemberStorage", LogLevel.ERROR);

    /**
     * Map of gates used to control MDX execution, keyed by name.
     */
    private final ConcurrentMap<String, Gate> mdxExecutionGate = new ConcurrentHashMap<>();

    /**
     * Used as both the dimension and the hierarchy unique name when a measure is cached.
     */
    private static final String MEASURES_STR = "[Measures]";

    /**
     * Searches in order: the superclass value, the model cube's data source, then the first data
     * source of the connection. If the connection's list is empty, get(0) throws
     * IndexOutOfBoundsException.
     */
    public IModelDataSource getModelDataSource()
    {
        if (datasource != null)
        {
            return datasource;
        }
        if (null != super.getModelDataSource())
        {
            datasource = super.getModelDataSource();
        }
        else if (modelCube != null)
        {
            datasource = modelCube.getModelDataSource();
        }
        else if (null != getConnection())
        {
            datasource = getConnection().getModelDataSources().get(0);
        }
        return datasource;
    }

    public IDataSource getRuntreeDataSource()
    {
        return runtreeDataSource;
    }

    public void lock()
    {
        if (!locked)
        {
            locked = true;
        }
    }

    public HashMap<HashSet<IMember>[], ArrayList<TupleValue>> getSelectionsToResults()
    {
        return selectionsToResults;
    }

    public void unlock()
    {
        locked = false;
    }

    /**
     * Strips one pair of brackets only when the name both starts with '[' and ends with ']':
     * "[Sales]" becomes "Sales", while "Sales" and "[Sales" are returned unchanged. An empty
     * string makes charAt(0) throw StringIndexOutOfBoundsException.
     */
    public static String removeBrackets(String name)
    {
        if ((name.charAt(0) == '[') && (name.charAt(name.length() - 1) == ']'))
        {
            name = name.substring(1, name.length() - 1);
        }
        return name;
    }

    public LOLAPCube(ICatalog theCatalog, ICube theModelCube, IDataSource theRuntreeDataSource,
            String theKeyDate, MemberStorage memberStore) throws ProviderException
    {
        // The superclass gets the bracket-free cube name, the catalog name and the current time in
        // milliseconds.
        super(removeBrackets(theModelCube.getUniqueName()), theCatalog.getName(), new Date()
                .getTime());
        XQELog.logConsole("Adding LOLAPCube " + theModelCube.getUniqueName());
        keyDate = theKeyDate;

        this.runtreeDataSource = theRuntreeDataSource;

        modelCube = theModelCube;
        this.setConnection(theModelCube.getConnection());

        catalog = theCatalog;
        datasourceType = theRuntreeDataSource.getType();

        // The provider is chosen by data source type, so every query from this cube goes to that
        // one provider.
        dataProvider = ProviderManager.getInstance().getOLAPProvider(theRuntreeDataSource.getType());

        memberStorage = memberStore;

        // isCubeExistOnDataSource is abstract and runs after the provider, catalog and data
        // sources are assigned but before any dimension exists, so implementations can use those
        // fields but not the dimensions. A missing cube aborts construction with an error naming
        // the cube and the data source.
        if (!isCubeExistOnDataSource())
        {
            throw new XQERuntimeException(XQEMessageKeys.EXE_CubeNotExistOnServer,
                    removeBrackets(theModelCube.getUniqueName()), runtreeDataSource.getName());
        }

        // Initialise the dimensions (and therefore hierarchies and levels);
        dimsInitialised = false;
        // Dimensions are built before the block tuple storage, whose factory receives this cube.
        initialiseDimensions();

        modelMeasureHierarchy = modelCube.getMeasuresHierarchy();

        blockTupleStorage = createBlockTupleStorage();
        blockTupleStorage.initialize();

        // check if caching is enabled
        int resultSetCacheSize = getResultSetCacheSize(runtreeDataSource);
        // A capability value of 0, which is also the default when it is absent, or any negative
        // value leaves the cache disabled and resultSetCache null.
        resultSetCacheEnabled = (resultSetCacheSize > 0);
        if (resultSetCacheEnabled)
        {
            // The key maker ignores the cube and the data context and returns only the MDX text,
            // so two requests with identical MDX share one cache entry.
            resultSetCache =
                    new SimpleCubeResultSetCache(theModelCube.getUniqueName(),
                            new IResultSetCacheKeyMaker() {
                                public Object makeKey(ICube cube, MDXQuery mdxQuery,
                                        XDataContext dataContext)
                                {
                                    return mdxQuery.getMDX();
                                }
                            });
            // The product is computed in int, so a capability of 2048 or more wraps around before
            // it reaches setMaxCacheSize.
            resultSetCache.setMaxCacheSize(M * resultSetCacheSize);
        }
    }

    /**
     * Not synchronized; the flag alone prevents a second pass. Each model dimension is wrapped in
     * a new LOLAPDimension that receives this cube, and its hierarchies are initialised at once.
     * The new dimension is not stored in any field here.
     */
    public void initialiseDimensions()
    {
        if (!dimsInitialised)
        {
            // Create the dimensions and hierarchies etc from the model
            List<IDimension> otherDims = modelCube.getDimensions();
            for (int i = 0; i < otherDims.size(); i++)
            {
                IDimension dim = otherDims.get(i);
                String name = dim.getUniqueName();
                // Only the first character is checked, but the last one is always dropped:
                // "[Time]" becomes "Time".
                if (name.charAt(0) == '[')
                {
                    name = name.substring(1, name.length() - 1);
                }
                LOLAPDimension newDim = new LOLAPDimension(name, this, dim);

                newDim.initialiseHierarchies();
            }

            dimsInitialised = true;
        }
    }

    public ICatalog getCatalog()
    {
        return catalog;
    }

    /**
     * Only writes a console message; no state is released.
     */
    public void release()
    {
        XQELog.logConsole("LOLAPCube.release");
    }

    /**
     * Uses the run locale of the thread's request, so it throws when no ExecutionEnvironment is
     * bound.
     */
    public Locale getLocale()
    {
        return getExecutionEnvironment().getRequestEnvironment().getRunLocale();
    }

    /**
     * The identifier combines the member storage's source type, source name, catalog, cube and
     * model name with the locale at the time of the first call.
     */
    public MemberStorage.MemberStorageIdentifier getMemberProviderMRCKey()
    {
        if (memberProviderMRCKey == null)
        {
            MemberStorage.MemberStorageIdentifier msID =
                    MemberStorage.buildMemberStorageIdentifier(memberStorage.getDataSourceType(),
                            memberStorage.getDataSourceName(), memberStorage.getCatalogName(),
                            memberStorage.getCubeName(), memberStorage.getModelName(), true,
                            LocaleConverter.localeToStr(getLocale()));

            memberProviderMRCKey = msID;
        }
        return memberProviderMRCKey;
    }

    /**
     * Fetched from the multi-request context on each call, keyed by the member storage identifier,
     * so all cubes with the same identifier share one provider.
     */
    public SecuredOLAPMetadataProvider getSecuredMetadataProvider()
    {
        return getExecutionEnvironment().getMultiRequestContext().getSecuredOLAPMetadataProvider(
                getMemberProviderMRCKey());
    }

    @Override
    public long getCacheUpdateInterval()
    {
        // Returns -1 unless the environment variable cachingEnabled is exactly "false"; then it
        // returns 0. The comparison is case-sensitive, so "FALSE" still gives -1.
        long result = -1;
        String cacheOn = null;
        cacheOn = Environment.getEnvironmentVariable("cachingEnabled");
        if (cacheOn != null)
        {
            if (cacheOn.equals("false"))
            {
                result = 0;
            }
        }
        return result;
    }

    @Override
    public IDimension getDimension(String dimName)
    {
        IDimension dimension = super.getDimension(dimName);
        if (dimension != null)
        {
            return dimension;
        }

        // Not found using normal reference names get the list of dimensions
        // and find the one with the matching UN or Ext name.
        int dimCnt = getDimensionCount();

        // Try again by prepending [ and appending ].
        if (dimName.startsWith("[") == false)
        {
            dimName = "[" + dimName + "]";
        }

        for (int i = 0; i < dimCnt; i++)
        {
            dimension = this.getDimension(i);
            // Every dimension is cast to LOLAPDimension, so a dimension of another type makes this
            // throw ClassCastException.
            String extName = ((LOLAPDimension) dimension).getExternalName();
            // compareTo is case-sensitive, so "[time]" does not match "[Time]".
            if (extName.compareTo(dimName) == 0)
            {
                return dimension;
            }
        }

        return null;
    }

    // The measures dimension is not added for LOLAP cubes.
    public void addMeasuresDimension() throws ProviderException
    {
    }

    /**
     * Method that must be implemented by providers to collect and properly define any provider specific restrictions to
     * be passed to metadata calls on the provider.
     *
     * @param theRestrictions
     */
    public abstract void addProviderSpecificRestrictions(IRestrictions theRestrictions);

    public IMember getMeasure(String measureName)
    {
        // Delegates to the model's measures hierarchy, which is only set once the constructor has
        // built the dimensions.
        IMember measure = modelMeasureHierarchy.getMember(measureName);
        return measure;
    }

    @Deprecated
    protected TupleStorage createTupleStorage() throws ProviderException
    {
        // Always returns null; block tuple storage is used instead.
        return null;
    }
    

    /**
     * Creates the block tuple storage for this cube.
     *
     * @return the block tuple storage
     */
    @Override
    protected IBlockTupleStorage createBlockTupleStorage() throws ProviderException
    {
        // The factory receives this cube, so it sees the dimensions created earlier in the
        // constructor.
        return BlockTupleStorageFactory.getBlockTupleStorage(this);
    }

    /**
     * @return true if the provider is proven to have inconsistent measure values.
     */
    protected abstract boolean hasInconsistentMeasureValues();

    /**
     * if there is no BlockTupleStorage we return null;
     *
     * @return BlockTupleStorage
     */
    public IBlockTupleStorage getBlockTupleStorage()
    {
        return blockTupleStorage;
    }

    /**
     * @return The query strategy used by this cube.
     */
    @Override
    public QueryStrategy getQueryStrategy()
    {
        // A new strategy object is returned on each call.
        return new LOLAPQueryStrategy();
    }

    public List<IVariable> getVariables()
    {
        // cube variables are not retrieved
        return null;
    }

    /**
     * The cube argument is cast according to this cube's datasourceType, so for Essbase or TM
     * sources it must be a LOLAPEssbaseCube or LOLAPTM1Cube. Essbase gets a one-entry alias table
     * only when an entry exists, while TM always gets its list set, even if that list is null.
     */
    public ICubeResultSet performExecuteRequest(MDXQuery mdxQuery,
                                                OrderedMap<String> propertiesMap, ICube cube) throws LOLAPException
    {
        // For Essbase also supply AliasTable mapping with this query
        // Note we actually know here that the cube being passed is a
        // LOLAPEssbaseCube
        if (DataSourceTypeEnum.isEssbase(datasourceType))
        {
            LOLAPEssbaseCube eCube = (LOLAPEssbaseCube) cube;
            IAliasEntry aliasTableEntry = eCube.getAliasTableEntry();
            if (aliasTableEntry != null)
            {
                List<IAliasEntry> aliasTable = new ArrayList<>();
                aliasTable.add(aliasTableEntry);
                mdxQuery.setAliasTable(aliasTable);
            }
        }
        else if (DataSourceTypeEnum.isTM(datasourceType))
        {
            LOLAPTM1Cube tm1Cube = (LOLAPTM1Cube) cube;
            List<IAliasEntry> aliasTable = tm1Cube.getAliasTableEntries();
            mdxQuery.setAliasTable(aliasTable);
        }

        // The pushed context is popped in finally, so the environment's context stack is restored
        // whether the query succeeds or throws.
        ExecutionEnvironment execEnv = getExecutionEnvironment();
        XDataContext dataContext = execEnv.pushDataContext();
        ICubeResultSet cubeResult = null;
        try
        {
            // Uses the request's run locale together with the content locale of the passed cube's
            // connection, not this cube's connection.
            MDXQueryArguments mdxArguments = new MDXQueryArguments(runtreeDataSource, mdxQuery,
                    execEnv.getRequestEnvironment().getRunLocale(),
                    cube.getModelDataSource().getConnection().getContentLocale());

            // Only LogonFailureException and XQERuntimeException are wrapped in LOLAPException;
            // any other runtime exception passes through unchanged.
            cubeResult = dataProvider.query(dataContext, mdxArguments);
        }
        catch (LogonFailureException e)
        {
            throw new LOLAPException(e, LOGIN_FAILURE_STR);
        }
        catch (XQERuntimeException e)
        {
            throw new LOLAPException(e, XQE_RUNTIME_EXCEPTION_STR);
        }
        finally
        {
            execEnv.popDataContext(dataContext);
        }

        return cubeResult;
    }

    // A no-op impl by default.
    public void resetDefaultMember(LOLAPHierarchy hierarchy)
    {
    }

    // expose capabilities of the protected field to subclasses
    public IDataSourceCapabilities getCapabilities()
    {
        return this.runtreeDataSource.getCapabilities();
    }

    public SecurityAwareLayer getSAL()
    {
        // Each call goes through getSecuredMetadataProvider, so it needs a bound
        // ExecutionEnvironment.
        return this.getSecuredMetadataProvider().getSAL();
    }

    public MemberStorage getMemberStorage()
    {
        return memberStorage;
    }

    @Override
    public IMember findMember(String memberNamePart) throws MetadataException
    {
        // A null or empty name gives null, but a blank name such as "  " is not rejected here.
        if (memberNamePart == null || memberNamePart.isEmpty())
        {
            return null;
        }
        IMember member = null;

        String trimmedName = memberNamePart.trim();
        String mdxName = null;

        // A bracketed name is first tried as default-member syntax, then, if that gives nothing,
        // looked up directly as a member unique name.
        if (trimmedName.startsWith("["))
        {
            mdxName = trimmedName;
            member = handleDefaultMemberSyntax(mdxName);
        }
        if (member == null)
        {
            ICacheKey memberKey = null;
            if (mdxName != null)
            {
                memberKey = getSingleMemberFromCache(null, null, mdxName);
            }
            else
            {
                // try to guess the member name, if the dimension/hierarchy is omitted
                // this is rather expensive procedure, as every hierarchy may be searched.
                Dimension[] dims =
                        this.getDimensions().toArray(new Dimension[0]);
                for (int i = 0; i < dims.length && memberKey == null; i++)
                {
                    Dimension dim = dims[i];
                    Hierarchy[] hiers =
                            dim.getHierarchies().toArray(new Hierarchy[0]);
                    for (int j = 0; j < hiers.length && memberKey == null; j++)
                    {
                        Hierarchy hier = hiers[j];
                        mdxName = prepareMDXMemberName((LOLAPHierarchy) hier, memberNamePart);
                        memberKey = getSingleMemberFromCache((LOLAPDimension) dim, (LOLAPHierarchy) hier, mdxName);
                    }
                }
            }
            if (memberKey != null)
            {
                // Finally handle the member
                SecurityAwareLayer sal = getSAL();
                String name = getMemberName(memberKey);
                String dun = sal.getDimensionUniqueNameFromCache(memberKey);
                IDimension dim = getDimension(dun);
                String hun = sal.getHierarchyUniqueNameFromCache(memberKey);
                IHierarchy hier = dim.getHierarchy(hun);
                int memberLevelNumber =
                        getCorrespondingLOLAPLevelIndex(hier,
                                sal.getMemberLevelIndexFromCache(memberKey));
                Level level = (Level) hier.getLevel(memberLevelNumber);
                int memberId = sal.getMemberIdFromCache(memberKey);
                // Locking the level makes the check for an existing member and the creation of a
                // proxy one atomic step for all threads that lock the same level, so no second
                // proxy is created for that member.
                synchronized (level)
                {
                    member = level.getMember(name, memberId);
                    if (member == null)
                    {
                        member = LOLAPMemberProxy.initMemberProxy(memberKey, level);
                    }
                }
            }
        }
        return member;
    }

    /**
     * Gives the dimension's default member when the parsed name has only one part naming a
     * dimension, and the default hierarchy's default member when the second part is "HIERARCHY" in
     * any case with no third part. Anything else returns null, and parse exceptions are logged and
     * also give null.
     */
    public IMember handleDefaultMemberSyntax(String mdxName)
    {
        IMember result = null;
        UniqueNameParser parser = new UniqueNameParser();
        try
        {
            String[] parts = parser.parse(mdxName);
            if (parts.length > 0)
            {
                int idx = 0;
                Dimension dim = (Dimension) getDimension(parts[idx]);
                if (dim != null)
                {
                    idx++;
                    if (idx == parts.length)
                    {
                        result = dim.getDefaultMember();
                    }
                    else
                    {
                        if (parts[idx].equalsIgnoreCase("HIERARCHY"))
                        { //$NON-NLS-1$
                            IHierarchy hier = dim.getDefaultHierarchy();
                            idx++;
                            if (idx == parts.length)
                            {
                                result = hier.getDefaultMember();
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            mErrorLogger.log(e);
        }
        return result;
    }

    public ICacheKey getSingleMemberFromCache(LOLAPDimension dim, LOLAPHierarchy hier, String mun)
    {
        // Works on a duplicate, so adding the member entries below does not change shared cube
        // restrictions.
        IRestrictions restrictions = getCubeRestrictions();
        String dun = null;
        String hun = null;
        if (dim == null)
        {
            // Without a dimension, its name is the text up to and including the first ']':
            // "[Geo].[Geo].[Canada]" gives "[Geo]". A ']' at index 0 or none at all returns null.
            int dimNameEndNdx = mun.indexOf(CLOSE_BRACKET_STR);
            if (dimNameEndNdx <= 0)
            {
                return null;
            }
            dun = mun.substring(0, dimNameEndNdx + 1);
        }
        else
        {
            dun = dim.getExternalName();
        }
        if (hier == null)
        {
            // Without a hierarchy, its name is everything before the last ".[":
            // "[Geo].[Geo].[Canada]" gives "[Geo].[Geo]". Names whose last ".[" starts at index 2
            // or less return null.
            int memberNameStartNdx = mun.lastIndexOf(".[");
            if (memberNameStartNdx <= 2)
            {
                return null;
            }
            hun = mun.substring(0, memberNameStartNdx);
        }
        else
        {
            hun = hier.getExternalName();
        }
        restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, dun);
        restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, hun);
        restrictions.add(RestrictionType.MEMBER_UNIQUE_NAME, mun);
        // The tree operator asks for the member itself and its ancestors.
        restrictions.add(RestrictionType.TREEOP, MetadataUtil.TREEOPENUMSELFANCESTORS);
        return getSecuredMetadataProvider().collectSingleMemberInCache(restrictions);
    }

    /**
     * Returns null for an empty or blank name; otherwise builds the hierarchy's external name, a
     * dot and the bracketed name without trimming, so " Canada" becomes "[Geo].[ Canada]".
     */
    public String prepareMDXMemberName(LOLAPHierarchy hier, String memberName)
    {
        if ((memberName.length() == 0) || (memberName.trim().length() == 0))
        {
            return null;
        }
        StringBuilder mdxMemberName = new StringBuilder();
        mdxMemberName.append(hier.getExternalName());
        mdxMemberName.append(".");
        mdxMemberName.append(OPEN_BRACKET_STR);
        mdxMemberName.append(memberName);
        mdxMemberName.append(CLOSE_BRACKET_STR);
        return mdxMemberName.toString();
    }

    public boolean cubeContainAttributeDimensions()
    {
        // Returns false here; subclasses may report attribute dimensions.
        return false;
    }

    public void setCubeContainsAttributeDimensions(boolean isAttribDimension)
    {
        // Do nothing on default
    }

    /**
     * Builds its own restrictions rather than using getCubeRestrictions, so provider-specific
     * restrictions are not included, and it adds the model cube object. The resulting cache key is
     * stored on the measure.
     */
    public void cacheLOLAPMeasure(LOLAPMeasure lolapMeasure)
    {
        IRestrictions restrictions = new MetadataRestriction();
        restrictions.add(RestrictionType.CATALOG, getCatalogName());
        restrictions.add(RestrictionType.CUBE, getName());
        restrictions.add(RestrictionType.CUBE_OBJECT, modelCube);
        restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, MEASURES_STR);
        restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, MEASURES_STR);
        ICacheKey measureCacheKey =
                LOLAPMemberProxy.cacheAlreadyRetrievedMember(lolapMeasure, this, restrictions, null);
        lolapMeasure.setCacheKey(measureCacheKey);
    }

    /**
     * Enables LOLAP providers to push on to the row axis a dimension that only has a single member.
     *
     * @param hier
     *            The hierarchy to query for its single member.
     * @return the hierarchy pushed on to the row axis, or null if nothing was done.
     */
    public IHierarchy pushSingleMemberDimensionOnToRow(IHierarchy hier)
    {
        // no operation on default
        return null;
    }

    /**
     * Partial loading of properties for cached members is not supported.
     */
    protected boolean supportsPartialLoadingOfPropertiesForCachedMembers()
    {
        // Returns false; subclasses override it to allow partial loading.
        return false;
    }

    public abstract String getMDXMemberUniqueName(IMember queryMember);

    public abstract boolean addToWhereCondition(IDimension dim, IMember queryMember);

    public abstract String getMDXAxisAttributes(int axisIdx);

    public abstract String getMDXFromClause();

    public abstract String getMDXQueryAttributes();

    /**
     * Called from the constructor before any dimension exists.
     */
    public abstract boolean isCubeExistOnDataSource();

    public abstract void loadMemberProperties(LOLAPLevel level);

    public abstract void updateMeasuresLevelInfo(LOLAPLevel level);

    /**
     * Maps a level index from the member cache to a level index of the given hierarchy; findMember
     * and getCubicsTuple use it before calling getLevel.
     */
    public abstract int getCorrespondingLOLAPLevelIndex(IHierarchy hier, int levelIndex);

    /**
     * Gives the name used with the level's member id to find an existing member in findMember and
     * getCubicsTuple.
     */
    public abstract String getMemberName(ICacheKey memberKey);

    public String getCachedMUNPropName()
    {
        // Default property name under which cached members hold their unique name.
        return "MEMBER_UNIQUE_NAME";
    }

    public String getKeyDate()
    {
        return keyDate;
    }

    public String getContextId()
    {
        return contextId;
    }

    public void setContextId(String contextID)
    {
        this.contextId = contextID;
    }

    public String getDatasourceType()
    {
        return this.datasourceType;
    }

    public void setDatasourceType(String dsType)
    {
        this.datasourceType = dsType;
    }

    public Object getAdditionalContext()
    {
        // The additional context and getSAPVariables read the same field.
        return sapVariables;
    }

    public void setAdditionalContext(Object o)
    {
        // The object is cast to String, so passing a non-String value throws ClassCastException.
        sapVariables = (String) o;
    }

    public String getSAPVariables()
    {
        return sapVariables;
    }

    public Boolean getUseMetadataCallOnly()
    {
        return useMetadataCallOnly;
    }

    public void setUseMetadataCallOnly(Boolean theMetadataCallOnly)
    {
        this.useMetadataCallOnly = theMetadataCallOnly;
    }

    public Boolean getSupressNulls()
    {
        return supressNulls;
    }

    public void setSupressNulls(Boolean theSupressNull)
    {
        this.supressNulls = theSupressNull;
    }

    public ExecutionEnvironment getExecutionEnvironment()
    {
        // Read from the thread-bound context; many methods here depend on it and fail with
        // XQERuntimeException when none is set.
        ExecutionEnvironment env =
                (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();

        if (null == env)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
        }

        return env;
    }

    public void setCachingCubeRestrictionsIsAllowed()
    {
        // One-way switch: nothing in this class turns caching off again once it is on.
        this.cachingCubeRestritionsIsAllowed = true;
    }

    /**
     * Synchronized, and it checks for null again, so threads racing past the unlocked check in
     * getCubeRestrictionsReference build the restrictions only once.
     */
    private synchronized void initCubeRestrictions()
    {
        if (cachingCubeRestritionsIsAllowed && (cubeRestrictions == null))
        {
            cubeRestrictions = prepareCubeRestrictions();
        }
    }

    private IRestrictions prepareCubeRestrictions()
    {
        IRestrictions restrictions = new MetadataRestriction();
        restrictions.add(RestrictionType.CATALOG, getCatalogName());
        restrictions.add(RestrictionType.CUBE, getName());
        // Catalog and cube entries come first, then the subclass adds its own restrictions.
        this.addProviderSpecificRestrictions(restrictions);
        return restrictions;
    }

    /**
     * returns a duplicate of the cube restrictions
     * @return
     */
    public IRestrictions getCubeRestrictions()
    {
        // Callers get a copy they may add to, which keeps a cached set unchanged across requests.
        return getCubeRestrictionsReference().duplicate();
    }

    /**
     * returns the cube restrictions themselves, the caller should not modify them!
     * @return cube restrictions themselves
     */
    protected IRestrictions getCubeRestrictionsReference()
    {
        IRestrictions restrictions;
        if (cachingCubeRestritionsIsAllowed)
        {
            if (cubeRestrictions == null)
            {
                initCubeRestrictions();
            }
            restrictions = cubeRestrictions;
        }
        else
        {
            // When caching is not allowed, a fresh set is built, including the subclass's
            // restrictions, on every call.
            restrictions = prepareCubeRestrictions();
        }
        return restrictions;
    }

    /**
     * Rebuilds the tuple with this cube's own member objects. Members whose dimension this cube
     * lacks, or that give no cache key, are dropped, so the result can have fewer members than the
     * input.
     */
    public ITuple getCubicsTuple(ITuple atuple)
    {
        SecurityAwareLayer sal = getSAL();
        Tuple tuple = null;
        IMember[] amembers = atuple.getMembers();
        List<IMember> members = new ArrayList<>();
        for (int i = 0; i < amembers.length; i++)
        {
            LOLAPDimension dim =
                    (LOLAPDimension) getDimension(amembers[i].getDimension().getUniqueName());
            if (dim == null)
            {
                continue;
            }
            LOLAPHierarchy hier =
                    (LOLAPHierarchy) dim.getHierarchy(amembers[i].getHierarchy().getUniqueName());
            ICacheKey memberKey =
                    LOLAPMemberProxy.cacheAlreadyRetrievedMember(amembers[i], this, null);
            if (memberKey != null)
            {
                String name = getMemberName(memberKey);
                String hun = sal.getHierarchyUniqueNameFromCache(memberKey);
                IHierarchy hier1 = dim.getHierarchy(hun);
                int memberLevelNumber =
                        getCorrespondingLOLAPLevelIndex(hier,
                                sal.getMemberLevelIndexFromCache(memberKey));
                Level level = (Level) hier1.getLevel(memberLevelNumber);
                int memberId = sal.getMemberIdFromCache(memberKey);
                // Same locking as findMember, so an existing member is reused and a proxy is
                // created only when the level has none.
                synchronized (level)
                {
                    IMember member = level.getMember(name, memberId);
                    if (member == null)
                    {
                        member = LOLAPMemberProxy.initMemberProxy(memberKey, level);
                        members.add(member);
                    }
                    else
                    {
                        members.add(member);
                    }
                }
            }
        }
        IMember[] mems = members.toArray(new IMember[members.size()]);
        tuple = new Tuple(mems);
        return tuple;
    }

    public ICubeResultSet remoteMDXStatement(String mdx, XDataContext context)
    {
        // Takes the environment from the given context rather than from the thread.
        ExecutionEnvironment execEnv = (ExecutionEnvironment) context.getEnvironment();

        if (null == execEnv)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
        }

        StringBuilder strMDX = new StringBuilder();
        // With a measures dimension, a calculated null member is defined and put on axis 1: for
        // "[Measures]" and mdx "X" the text is WITH MEMBER [Measures].[XQE_NULL_CM0] AS '(NULL)'
        // SOLVE_ORDER = 65535, SELECT {X} ON AXIS(0), {[Measures].[XQE_NULL_CM0]} ON AXIS(1),
        // followed by the subclass's FROM clause.
        IDimension dim = getDimension(DimensionTypeEnum.MEASURE);
        String name = "";
        if (dim != null)
        {
            name = dim.getUniqueName();
            strMDX.append("WITH MEMBER ");
            strMDX.append(name);
            strMDX.append(".[XQE_NULL_CM0] AS '(NULL)' SOLVE_ORDER = 65535 \n");
        }
        strMDX.append("SELECT \n");
        strMDX.append(OPEN_CBRACKET_STR);
        strMDX.append(mdx);
        strMDX.append(CLOSE_CBRACKET_STR);
        strMDX.append(NEWLINE_STR);
        strMDX.append("ON AXIS(0)");
        if (dim != null)
        {
            strMDX.append(COMMA_STR);
            strMDX.append(NEWLINE_STR);
            strMDX.append(OPEN_CBRACKET_STR);
            strMDX.append(name);
            strMDX.append(".[XQE_NULL_CM0]");
            strMDX.append(CLOSE_CBRACKET_STR);
            strMDX.append(NEWLINE_STR);
            strMDX.append("ON AXIS(1)");
        }
        strMDX.append(NEWLINE_STR);
        strMDX.append(getMDXFromClause());

        // if we have a SelectQuery, add where tuple to the query
        SelectQuery selectQuery = (SelectQuery) context.getProperty(PROPERTY_SELECTQUERY);
        // The where tuple's member unique names are joined with commas inside parentheses; an
        // empty tuple adds no WHERE clause.
        if (selectQuery != null)
        {
            ITuple tuple = selectQuery.getWhereTuple();
            IMember[] members = tuple.getMembers();
            if (members.length > 0)
            {
                strMDX.append(NEWLINE_STR);
                strMDX.append("WHERE ");
                strMDX.append("(");
                for (int i = 0; i < members.length; i++)
                {
                    strMDX.append(members[i].getUniqueName());
                    if (i < (members.length - 1))
                    {
                        strMDX.append(",");
                    }
                }
                strMDX.append(")");
            }
        }

        // hierarchyList is used to set axisHierarchies in mdxQueryExecuter.executeMDX statement.
        // hierarchyList doesn't need to be set correctly because we are only priming the cache here.
        ArrayList<IHierarchy> hierarchyList = new ArrayList<IHierarchy>();

        XQEDebugLog.out.println("Priming Query MDX: " + strMDX.toString());

        MDXQuery mdxQuery = new LOLAPMDXQuery(strMDX.toString(), this, hierarchyList);

        MDXQueryArguments mdxArguments =
                new MDXQueryArguments(runtreeDataSource, mdxQuery,
                        execEnv.getRequestEnvironment().getRunLocale(), this.getConnection()
                                .getContentLocale());

        ICubeResultSet cubeResult = null;

        XDataContext subContext = execEnv.pushDataContext();
        try
        {
            // Failures are wrapped the same way as in performExecuteRequest, and the pushed
            // context is popped in finally.
            cubeResult = dataProvider.query(context, mdxArguments);
        }
        catch (LogonFailureException e)
        {
            throw new LOLAPException(e, LOGIN_FAILURE_STR);
        }
        catch (XQERuntimeException e)
        {
            throw new LOLAPException(e, XQE_RUNTIME_EXCEPTION_STR);
        }
        finally
        {
            execEnv.popDataContext(subContext);
        }

        return cubeResult;

    }

    @Override
    public int getMemberIndex(IMember member)
    {
        // Checked in order: measures, provider default members, virtual members of an internal
        // dimension, then proxies. A member of any other type makes the last cast throw
        // ClassCastException.
        if (member.isMeasure())
        {
            return ((LOLAPMeasure) member).getIndex();
        }
        if (member.isProviderDefaultMember())
        {
            return ((ProviderDefaultMember) member).getIndex();
        }
        if ((member.getDimension().getType() == DimensionTypeEnum.INTERNAL)
                && (member instanceof VirtualMember))
        {
            return ((VirtualMember) member).getIndex();
        }

        return ((LOLAPMemberProxy) member).getIndex();
    }

    /**
     * instantiates a member based on the supplied memberID.
     * 
     * @param dimension The dimension from which the member will originate.
     * @param memberId The memberId of the member to instantiate in the PP.
     * @return The member proxy.
     */
    @Override
    public IMember getExistingMemberFromId(IDimension dimension, int memberId)
    {
        IMember member = null;

        // An id of -1 or any request on the measures dimension is logged and rejected with
        // XQERuntimeException.
        if (dimension.isMeasuresDimension() || (memberId == -1))
        {
            StringBuilder strBldr =
                    new StringBuilder("Exception encountered - requesting member from SAL using invalid memberid ");
            mMSErrorLogger.log(strBldr.toString());
            throw new XQERuntimeException(XQEMessageKeys.MD_InvalidMemberID_INTERNAL);
        }
        else
        {
            SecurityAwareLayer sal = getSAL();
            // The id is turned into a cache key, the key gives dimension and hierarchy names, and
            // the member is then found by unique name in that hierarchy.
            ICacheKey memberKey = sal.getMemberKeyFromId(memberId);
            String dun = sal.getDimensionUniqueNameFromCache(memberKey);
            IDimension dim = getDimension(dun);
            String hun = sal.getHierarchyUniqueNameFromCache(memberKey);
            IHierarchy hier = dim.getHierarchy(hun);

            member = ((LOLAPHierarchy) hier).findMember(sal.getMemberUniqueNameFromCache(memberKey));
        }

        return member;
    }

    public ConcurrentMap<String, LocalizedString> getReplacementTextCaptions()
    {
        return replacementTextCaptions;
    }

    public ConcurrentMap<String, String> getReplacementTextDescrips()
    {
        return replacementTextDescriptions;
    }

    public void setMeasureInfo(List<IMeasure> measures)
    {
        // Creates the map on first use, so getMeasureInfo stays null until this has run once.
        if (null == referencedMeasures)
        {
            referencedMeasures = new ConcurrentHashMap<>();
        }

        for (IMeasure measure : measures)
        {
            String measureUniqueName = measure.getUniqueName();
            // The first measure stored under a unique name is kept; later ones with the same name
            // are ignored.
            if (!referencedMeasures.containsKey(measureUniqueName))
            {
                referencedMeasures.put(measureUniqueName, measure);
            }
        }

    }

    public ConcurrentMap<String, IMeasure> getMeasureInfo()
    {
        return referencedMeasures;
    }

    protected abstract IHierarchy getDefaultHierarchy(IDimension dim);


    public ICubeResultSetCache getResultSetCache()
    {
        // Null whenever isResultSetCacheEnabled is false.
        return resultSetCache;
    }

    public boolean isResultSetCacheEnabled()
    {
        return resultSetCacheEnabled;
    }

    private int getResultSetCacheSize(IDataSource dataSource)
    {
        IDataSourceCapabilities capabilities = dataSource.getCapabilities();
        // Reads the capability with a default of 0, which disables the cache.
        int lolapResultSetCacheSize = capabilities.getIntegerValue("lolapResultSetCacheSize", 0);
        return lolapResultSetCacheSize;
    }
    
    public boolean trustProviderCaption()
    {
        // Returns false here; subclasses may choose to use the provider's captions.
        return false;
    }

	/**
	 * Shared map of gates by name; this class hands it out but never adds gates to it.
	 */
	public ConcurrentMap<String, Gate> getMDXExecutionGate() {
		return mdxExecutionGate;
	}

}
