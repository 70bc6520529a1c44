/*
 * Holds one metadata module's contents and answers lookups that fall back to the modules it
 * imports. Its contents are query subjects, relationships, calculations, filters, data sources and
 * expression objects keyed by unique name. Most collecting getters take this module's own entries
 * first, then recurse depth-first into each non-report import fetched through the module's own
 * metadata connection. Query subjects and relationships are guarded by one fair read/write lock;
 * the other collections are not. A per-request wrapped connection can be pushed down and cleared
 * across the import tree, and getMetadataConnection prefers it over the module's own connection.
 */
package com.norbevia.xqemoser;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestReference;
import com.norbevia.xqe.source.ISource;
import com.norbevia.xqe.trace.LogLevel;
import com.ibm.bi.platform.moser.common.utils.IdentifierUtil;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.collections.map.CaseInsensitiveMap;

public class MoserModule implements IMoserModule{

    /**
     * Separator placed between the counts that toString prints.
     */
    private static final String MOSER_COMMA = ","; //$NON-NLS-1$

    /**
     * String.split takes a regular expression, so the dot is escaped; a bare "." would match every
     * character and leave no parts.
     */
    private static final String SPLIT_DOT = "\\."; //$NON-NLS-1$

    public String getModificationTime() {
        return modificationTime;
    }

    public void setModificationTime(String md) {
        modificationTime = md;
    }

    /**
     * importModules is a TreeSet, so a pair equal under ModuleIdPair's ordering is dropped, and
     * imports are always visited in sorted order, not insertion order.
     */
    public void addImportModule(ModuleIdPair idPair) {
        importModules.add(idPair);
    }

    public void setIdentifier(String id) {
        identifier = id;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Deprecated
    public void setContainer(String c) {
        container = c;
    }

    @Deprecated
    public String getContainer() {
        return container;
    }

    public Locale getExpressionLocale() {
        return expressionLocale;
    }

    /**
     * The whole string becomes the Locale language; no country or variant is split out of it.
     */
    public void setExpressionLocale(String lc) {
        expressionLocale = new Locale(lc);
    }

    public String getDataCacheExpiry() {
        return dataCacheExpiry;
    }

    public void setDataCacheExpiry(String theDataCacheExpiry) {
        this.dataCacheExpiry = theDataCacheExpiry;
    }

    /**
     * The write lock keeps the list and the by-name map changing together. A second subject with
     * the same name replaces the map entry, but both stay in the list.
     */
    public void addQuerySubject(MoserQuerySubject qs) {
        try {
            writeLock.lock();
            querySubjects.add(qs);
            querySubjectsById.put(qs.getName(), qs);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Unlike query subjects and relationships, calculations and filters are added without taking
     * the lock.
     */
    public void addCalculation(MoserCalculation calc) {
        calculations.add(calc);
    }

    public void addFilter(MoserFilter f) {
        filters.add(f);
    }

    /**
     * Own data sources come first, then each non-report import's full result, recursively. There
     * is no de-duplication, so a module reachable through two imports contributes its data sources
     * twice.
     */
    public List<IModelDataSource> getModelDataSources(String userPassport,Map<String,String> cookiesToMoser) {
        List<IModelDataSource> rt = new ArrayList<IModelDataSource>();
        // first collect it in this model
        rt.addAll(datasources);

        MoserEnv env = new MoserEnv();
        for (ModuleIdPair importModule : importModules) {
            if (ModuleType.REPORT == importModule.getModuleType()) {
                continue; // do nothing for report specs
            }
            // The cast requires getModule to hand back a MoserModule; any other IMoserModule would
            // raise ClassCastException.
            MoserModule importModuleObj =(MoserModule) metadataConnection.getModule(importModule,userPassport,cookiesToMoser,env);
            rt.addAll(importModuleObj.getModelDataSources(userPassport,cookiesToMoser));
        }
        return rt;
    }

    public void addDataSource(MoserDataSource ds) {
        datasources.add(ds);
    }

    public List<MoserDataSource> getDataSourcesInThis() {
        return new ArrayList<MoserDataSource>(datasources);
    }

    public void registerExpressionObject(String uName, IMetadata obj) {
        expressionObjects.put(uName, obj);
    }

    /**
     * A leading SKIP_SELF part skips this module's own tables and searches imports only. For
     * example, "SKIP_SELF.a.b.c.d" splits into five parts; the loop sums 10+2+2=14, giving alias
     * "a.b" and uName "c.d". "SKIP_SELF.x.y" has fewer than four parts, so it just becomes "x.y"
     * with no alias. Otherwise this module is tried by short name (if asked), then by exact unique
     * name, then with its container.identifier prefix removed and the rest re-qualified.
     */
    public IMetadata getExpressionObjectByUName(String uName, String userPassport, Map<String, String> cookiesToMoser,boolean bTryShortName,MoserEnv env) {
        String[] nameParts= uName.split(SPLIT_DOT);
        IMetadata rt = null;

        String alias = null;
        // nameParts always comes from the name as passed in, so the part count tested further down
        // includes the marker and any prefix.
        boolean skipSelf = nameParts[0].equals("SKIP_SELF"); //$NON-NLS-1$

        if( skipSelf){
            if(nameParts.length<4){
                uName = uName.substring("SKIP_SELF".length()+1); //$NON-NLS-1$
            }else{
                // the alias spans all parts between the marker and the last two parts
                int endAliasIndex = 0;
                for(int i=0;i<nameParts.length-2;i++){
                    endAliasIndex += nameParts[i].length()+1;
                }
                alias = uName.substring("SKIP_SELF".length()+1,endAliasIndex-1); //$NON-NLS-1$
                uName = uName.substring(endAliasIndex);
            }
        }else{
            // The short name is qualified against this module first; the exact key is tried only
            // when that misses.
            if(bTryShortName){
                rt = getExpressionObjectByShortNameThis(uName);
            }
            if(rt==null){
                rt = getExpressionObjectByUNameThis(uName);
            }

            if(rt==null){
                // For container "c" and identifier "m", a name "c.m.Q.i" is cut to "Q.i" before
                // being re-qualified for this module.
                String prefix = getContainer()+"."+getIdentifier()+"."; //$NON-NLS-1$ //$NON-NLS-2$
            	if(uName.startsWith(prefix)){
                    String uNameFull = uName.substring(prefix.length());
                    uNameFull = MoserModuleUtil.buildFullQualifiedIdentifier(this, uNameFull);
                    rt = getExpressionObjectByUNameThis(uNameFull);
            	}
            }
        }

        // Once the marker has been used, every import searched below also gets the short-name
        // attempt.
        bTryShortName = bTryShortName||skipSelf;

        if(rt==null){
            // During request validation, a name with fewer than three parts that this module
            // cannot resolve returns null without touching any import.
            if(nameParts.length<3 && env.getExecutionEnvironment().getRequestEnvironment().isValidateRequest()){
                return rt;
            }
            if(alias==null){
                // Imports are tried in the set's sorted order, and the first non-null answer ends
                // the search.
                for (ModuleIdPair importModule : importModules) {
                    if (ModuleType.REPORT == importModule.getModuleType()) {
                        continue; // do nothing for report specs
                    }
                    MoserModule importModuleObj = (MoserModule)metadataConnection.getModule(importModule,userPassport,cookiesToMoser,env);
                    rt = importModuleObj.getExpressionObjectByUName(uName, userPassport, cookiesToMoser,bTryShortName,env);
                    if (rt!=null) {
                        return rt;
                    }
                }
            }else{
                // With an alias, only the import matching that alias is searched. If none is
                // found, the error carries the alias's search path from the use specs, which is
                // null when no spec has that identifier.
                MoserModule importModuleObj =(MoserModule) MoserModuleUtil.getImportModuleByAlias(this,nameParts,userPassport, cookiesToMoser, null, env);
                if(importModuleObj==null){
                    throw new XQERuntimeException(XQEMessageKeys.MD_MetadataConnectionFailed, getSearchPath(alias));
                }
                rt = importModuleObj.getExpressionObjectByUName(uName, userPassport, cookiesToMoser,bTryShortName, env);
            }
        }

        return rt;
    }

    /**
     * Exact-key lookup in expressionObjects, taken without the lock.
     */
    public IMetadata getExpressionObjectByUNameThis(String uName){
        return expressionObjects.get(uName);
    }

    public IMetadata getExpressionObjectByShortNameThis(String shortName){
        String uName=MoserModuleUtil.buildFullQualifiedIdentifier(this, shortName);
        return getExpressionObjectByUNameThis(uName);
    }

    /**
     * Own relationships are copied under the read lock, so concurrent adds and removes cannot
     * disturb the copy. The imports' results are then appended without de-duplication.
     */
    public List<IMetadata> getRelationships(String userPassport, Map<String, String> cookiesToMoser) {
        ArrayList<IMetadata> rt = new ArrayList<IMetadata>();
        try {
            readLock.lock();
            rt.addAll(relationships);
        } finally {
            readLock.unlock();
        }

        // now collect relationships from imported modules
        MoserEnv env = new MoserEnv();
        for (ModuleIdPair importModule : importModules) {
            if (ModuleType.REPORT == importModule.getModuleType()) {
                continue; // do nothing for report specs
            }

            MoserModule importModuleObj = (MoserModule)metadataConnection.getModule(importModule,userPassport,cookiesToMoser,env);
            rt.addAll(importModuleObj.getRelationships(userPassport,cookiesToMoser));
        }
        return rt;
    }

    public void addRelationship(MoserRelationship r) {
        try {
            writeLock.lock();
            relationships.add(r);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * resolve strips this module's unique-name prefix before the local map lookup. On a miss, the
     * original, unstripped name goes to bindMetadataReference on the connection that
     * getMetadataConnection returns, which may be the request-wrapped one.
     */
    public IMetadata getQuerySubjectByUName(String uName) {
        IMetadata qs = getQuerySubjectInThis(resolve(uName));
        if (qs != null) {
            return qs;
        } else {
            return getMetadataConnection().bindMetadataReference(uName);
        }
    }

    public List<ModuleIdPair> getImports() {
        return new ArrayList<ModuleIdPair>(importModules);
    }

    /**
     * Own matches come first. Each import's matches are added only when not already present by
     * equals, a linear check, so the same table reached through several imports appears once.
     */
    public List<IMetadata> getPhysicalMetadata(String dataSource, String catalog, String schema, String name,String userPassport, Map<String, String> cookiesToMoser,IPlanningEnvironment planEnv) {
        ArrayList<IMetadata> rt = new ArrayList<IMetadata>(getPhysicalMetadataInThis(dataSource, catalog, schema, name, planEnv));

        MoserEnv env = new MoserEnv();
        for (ModuleIdPair importModule : importModules) {
            if (ModuleType.REPORT == importModule.getModuleType()) {
                continue; // do nothing for report specs
            }
            MoserModule importModuleObj = (MoserModule)metadataConnection.getModule(importModule,userPassport,cookiesToMoser,env);
            List<IMetadata> mList = importModuleObj.getPhysicalMetadata(dataSource, catalog, schema, name,userPassport,cookiesToMoser,planEnv);
            for(IMetadata m:mList){
                if(!rt.contains(m))
                    rt.add(m);
            }
        }
        return rt;
    }

    /**
     * Every data source that matches the connection name, catalog and schema may contribute its
     * table of that name, so several entries can be returned.
     */
    public List<IMetadata> getPhysicalMetadataInThis(String dataSource, String catalog, String schema, String name,IPlanningEnvironment planEnv) {
        ArrayList<IMetadata> rt = new ArrayList<IMetadata>();
        for (MoserDataSource ds : datasources) {
            if (ds.matchCMNameCatalogSchema(dataSource, catalog, schema,planEnv)) {
                IMetadata a = ds.getTableByName(name);
                if (a != null) {
                    rt.add(a);
                }
            }
        }
        return rt;
    }

    /**
     * A PHYSICAL module exposes none of its own query subjects, but its imports are still searched
     * and their entities returned.
     */
    public List<IMetadata> getEntities(String userPassport, Map<String, String> cookiesToMoser) {
        ArrayList<IMetadata> rt = new ArrayList<IMetadata>();
        if (ModuleType.PHYSICAL != moduleType) {
            try {
                readLock.lock();
                rt.addAll(querySubjects);
            } finally {
                readLock.unlock();
            }
        }

        MoserEnv env = new MoserEnv();
        for (ModuleIdPair importModule : importModules) {
            if (ModuleType.REPORT == importModule.getModuleType()) {
                continue; // do nothing for report specs
            }

            MoserModule importModuleObj = (MoserModule)metadataConnection.getModule(importModule,userPassport,cookiesToMoser,env);
            rt.addAll(importModuleObj.getEntities(userPassport,cookiesToMoser));
        }
        return rt;
    }

    /**
     * Builds the same list as getRelationships: own relationships copied under the read lock,
     * followed by every non-report import's joins.
     */
    public List<IMetadata> getJoins(String userPassport, Map<String, String> cookiesToMoser) {
        ArrayList<IMetadata> rt = null;
        try {
            readLock.lock();
            rt = new ArrayList<IMetadata>(relationships);
        } finally {
            readLock.unlock();
        }

        MoserEnv env = new MoserEnv();
        for (ModuleIdPair importModule : importModules) {
            if (ModuleType.REPORT == importModule.getModuleType()) {
                continue; // do nothing for report specs
            }

            MoserModule importModuleObj = (MoserModule)metadataConnection.getModule(importModule,userPassport,cookiesToMoser,env);
            rt.addAll(importModuleObj.getJoins(userPassport,cookiesToMoser));
        }
        return rt;
    }

    /**
     * Returns a read-only view backed by the live list, so later adds and removes show through it.
     * The read lock covers only the wrapping, not the caller's later reads.
     */
    public List<MoserQuerySubject> getQuerySubjects() {
        try {
            readLock.lock();
            return Collections.unmodifiableList(querySubjects);
        } finally {
            readLock.unlock();
        }
    }

    public List<MoserRelationship> getRelationships() {
        try {
            readLock.lock();
            return Collections.unmodifiableList(relationships);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * The live lists and set are handed out directly, so changes a caller makes alter this module.
     */
    public List<MoserCalculation> getCalculations() {
        return calculations;
    }

    public List<MoserFilter> getFilters() {
        return filters;
    }

    public List<MoserDataSource> getDataSources() {
        return datasources;
    }

    public TreeSet<ModuleIdPair> getImportModules() {
        return importModules;
    }

    /**
     * Returns the request-wrapped metadata connection if one is set, otherwise this module's own connection.
     * @return MoserMetadataConnection
     */
    @Override
    public MoserMetadataConnection getMetadataConnection(){
        // The wrapped reference is looked up through MultiRequestReference; this module's own
        // connection is returned only when that lookup gives null.
        MoserMetadataConnection mc= refWrappedMetadataConnection.get();
        if(mc!=null){
            return mc;
        }
        return metadataConnection;
    }

    @Override
    public JSONObject toJSON() {
        // Only the identifier and modification time are serialized; the contents are not.
        JSONObject result = new JSONObject();
        result.put("identifier", identifier); //$NON-NLS-1$
        result.put("modificationTime", modificationTime); //$NON-NLS-1$
        return result;
    }

    @Override
    public ModuleType getModuleType() {
        return moduleType;
    }

    public ParameterMapsModule getParameterMaps() {
        return parameterMaps;
    }

    public void setModuleType(ModuleType t) {
        moduleType = t;
    }

    public void setUniqueName(String mUniqueName) {
        moduleUniqueName = mUniqueName;
    }

    public String getUniqueName() {
        // Computed once and cached, so later changes to container or identifier do not change it.
        // A null container yields the text "null" as its first part.
        if (moduleUniqueName == null) {
            moduleUniqueName = getContainer() + "." + getIdentifier();
        }

        return moduleUniqueName;
    }

    /**
     * Counts lists and sets; null or any other type counts as 0.
     */
    private static int getSize(Object objList) {
        if (objList == null) {
            return 0;
        }

        if (objList instanceof List) {
            return ((List) objList).size();
        }

        if (objList instanceof Set) {
            return ((Set) objList).size();
        }

        return 0;
    }

    /**
     * Sums query items and measures over this module's own query subjects only; subjects whose
     * collection is null add nothing.
     */
    private int getQueryItemsSize() {
        if (this.getQuerySubjects() == null) {
            return 0;
        }

        int count = 0;

        for (MoserQuerySubject qs : this.getQuerySubjects()) {
            if (qs.getQueryItemsAndMeasures() != null) {
                count += qs.getQueryItemsAndMeasures().size();
            }
        }

        return count;
    }

    @Override
    public String toString() {
        // Every count here is for this module alone; imported modules' contents are not included.
        return new StringBuilder().append("Module=").append(this.getIdentifier()).append(" has: Import modules=").append(getSize(this.getImportModules())).append(MOSER_COMMA)
                .append(" DataSources=").append(getSize(this.getDataSources())).append(MOSER_COMMA).append(" QuerySubjects=").append(getSize(this.getQuerySubjects()))
                .append(MOSER_COMMA).append(" Relationships=").append(getSize(this.getRelationships())).append(MOSER_COMMA).append(" QueryItems=")
                .append(getQueryItemsSize()).append(MOSER_COMMA).append(" Calculations=").append(getSize(this.getCalculations()))
                .toString();
    }

    protected ModuleType moduleType;
    protected String modificationTime;
    protected TreeSet<ModuleIdPair> importModules = new TreeSet<ModuleIdPair>();
    protected String moduleUniqueName;

    protected String identifier;
    @Deprecated
    protected String container;
    protected Locale expressionLocale;

    protected String dataCacheExpiry = null;
    protected ArrayList<MoserQuerySubject> querySubjects = new ArrayList<MoserQuerySubject>();
    /**
     * Keyed by query subject name and kept in step with querySubjects by addQuerySubject and
     * removeQuerySubject.
     */
    protected Map<String,IMetadata> querySubjectsById = new HashMap<String,IMetadata>();
    protected ArrayList<MoserRelationship> relationships = new ArrayList<MoserRelationship>();
    protected ArrayList<MoserCalculation> calculations = new ArrayList<MoserCalculation>();
    protected ArrayList<MoserFilter> filters = new ArrayList<MoserFilter>();
    protected ParameterMapsModule parameterMaps = null;
    protected ArrayList<MoserDataSource> datasources = new ArrayList<MoserDataSource>();

    /**
     * Keyed by unique name; filled by registerExpressionObject and read by the UName and
     * short-name lookups.
     */
    protected HashMap<String,IMetadata> expressionObjects = new HashMap<String,IMetadata>();
    private MoserMetadataConnection metadataConnection;

    private Date lastModifiedDate;

    private String cacheKey;

    /**
     * A TreeSet, so missing search paths are kept sorted and each is stored once.
     */
    private Set<String> missingModules = new TreeSet<String>();

    private ISource source = null;
    private Map<String,Object> moduleInfo = new HashMap<String, Object>();

    /**
     * links between Moser alias and import spec.
     */
    protected List<JSONObject> mUseSpecs = new ArrayList<JSONObject>();
    /**
     * Existing top-level ids, compared case-insensitively by generateTopLevelObjectID.
     */
    protected Set<String> allTopObjId = new HashSet<String>();
    protected Map<String,MoserParameter> parameters = new HashMap<String, MoserParameter>();
    /**
     * Both locks come from one fair ReentrantReadWriteLock made in the constructor and guard
     * querySubjects, querySubjectsById and relationships.
     */
    private final Lock readLock, writeLock;

    private String mType;
    /**
     * Holds a connection per request, set and cleared by execution environment through
     * setRefWrappedMetadataConnection and clearRefWrappedMetadataConnection.
     */
    protected final MultiRequestReference<MoserMetadataConnection> refWrappedMetadataConnection = new MultiRequestReference<MoserMetadataConnection>();

    protected String label = null;

    /**
     * key = property name
     * value = property object
     */
    protected Map<String,Object> properties = new HashMap<String,Object>();

    /**
     * A fair lock hands itself out roughly in arrival order, so a waiting writer is not starved by
     * a stream of readers. The parameter maps share this module's connection.
     */
    public MoserModule(MoserMetadataConnection mdConn) {
        this.metadataConnection = mdConn;
        ReadWriteLock lock = new ReentrantReadWriteLock(true); // fair
        this.readLock = lock.readLock();
        this.writeLock = lock.writeLock();
        parameterMaps = new ParameterMapsModule(mdConn);
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String lb) {
        this.label = lb;
    }

    public void setDatasetLastModifiedDate(Date date) {
        this.lastModifiedDate = date;
    }

    @Override
    public Date getDatasetLastModifiedDate() {
        return this.lastModifiedDate;
    }

    /**
     * Set the cache key of this module.
     *
     * @param key
     */
    public void setCacheKey(String key) {
        cacheKey = key;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public void addMissingModule(String searchPath) {
        missingModules.add(searchPath);
    }

    public Set<String> getMissingModules() {
        return missingModules;
    }

    public ISource getSource() {
        return source;
    }

    public void setSource(ISource src) {
        source = src;
    }

    /**
     * Null is ignored; otherwise the entries are merged in, and a repeated key overwrites the
     * earlier value.
     */
    public void setModuleInfo(JSONObject info) {
        if (info == null) {
            return;
        }
        moduleInfo.putAll(info);
    }

    public Map<String,Object> getModuleInfo() {
        return moduleInfo;
    }
    public void addUseSpec(JSONObject importUseSpec) {
        mUseSpecs.add(importUseSpec);
    }

    /**
     * Returns the searchPath of the first use spec whose identifier equals useID, or null when
     * none matches.
     */
    private String getSearchPath(String useID){
        for(JSONObject jObj:mUseSpecs){
            if(useID.equals(jObj.get("identifier"))){ //$NON-NLS-1$
                return (String)jObj.get("searchPath");//$NON-NLS-1$
            }
        }
        return null;
    }

	/**
	 * The list removal goes by equals, but the map removal goes by name, so it drops whatever
	 * subject is currently mapped under that name.
	 */
	public void removeQuerySubject(MoserQuerySubject moserQuerySubject) {
		try {
			writeLock.lock();
			this.querySubjects.remove(moserQuerySubject);
			this.querySubjectsById.remove(moserQuerySubject.getName());
		} finally {
			writeLock.unlock();
		}
	}


    public void removeRelationship(MoserRelationship moserRelationship) {
		try {
			writeLock.lock();
			this.relationships.remove(moserRelationship);
		} finally {
			writeLock.unlock();
		}
	}


    /**
     * The name map is checked first, then relationships are scanned linearly by name; neither step
     * takes the lock.
     */
    protected IMetadata getQuerySubjectOrRelationshipThis(String id) {
        if(querySubjectsById.containsKey(id)){
            return querySubjectsById.get(id);
        }else{
            for(MoserRelationship join:this.relationships){
                if(id.equals(join.getName())){
                    return join;
                }
            }
        }
        return null;
    }

    /**
     * Walks the use specs, skipping reports, and finds each already-loaded module by storeID,
     * which is used as both ids of the pair, together with the alias. A missing module throws only
     * when it is the sole use spec and of type lwOLAP; otherwise it is logged as a warning and
     * skipped. lwOLAP specs register a package on the sub-module's connection with a copy of the
     * spec, and module specs recurse into the sub-module.
     */
    public void convertLWOLAPToPackages(String userPassport, MoserEnv env) {
        MoserModuleManager mm = getMetadataConnection().getModuleManager();
        for(JSONObject useSpec:mUseSpecs){
            String type = (String)useSpec.get("type");//$NON-NLS-1$
            if("report".equals(type)){//$NON-NLS-1$
                continue;
            }
            String alias = (String)useSpec.get("identifier");//$NON-NLS-1$
            String storeID = (String)useSpec.get("storeID");//$NON-NLS-1$
            ModuleIdPair idPair = new ModuleIdPair(storeID, storeID,alias);
            MoserModule subModule = (MoserModule)mm.getExistModuleWrapper(idPair, userPassport);
            if(subModule==null){
                String searchPath = getSearchPath(alias);
                if(mUseSpecs.size()==1 && "lwOLAP".equals(type)){ //$NON-NLS-1$
                    throw new XQERuntimeException(XQEMessageKeys.MD_MetadataConnectionFailed, searchPath);
                }else{
                    MoserModuleManager.log(LogLevel.WARN, String.format("Unable to establish a metadata connection to data source (%s).", searchPath));//$NON-NLS-1$
                    continue;
                }
            }

            if("lwOLAP".equals(type)){//$NON-NLS-1$
                subModule.getMetadataConnection().addPackageForLWOLAP(alias,subModule,userPassport,new HashMap<String, String>(useSpec),env);
            }else if("module".equals(type)){//$NON-NLS-1$
                subModule.convertLWOLAPToPackages(userPassport, env);
            }
        }
    }

    public boolean isLWOLAP(){
        // True only when there is exactly one use spec and its type is lwOLAP.
        return mUseSpecs.size()==1 && "lwOLAP".equals(mUseSpecs.get(0).get("type"));      //$NON-NLS-1$ //$NON-NLS-2$
    }

    private String resolve(String aName) {
        // With moduleUniqueName "c.m", "c.m.Q" becomes "Q". A name exactly equal to the unique
        // name, or without that prefix, is returned unchanged.
        if (aName.startsWith(moduleUniqueName)
                && aName.length() > moduleUniqueName.length()) {
            return aName.substring(moduleUniqueName.length() + 1);
        } else {
            return aName;
        }
    }

    public String generateTopLevelObjectID(String name){
        // Existing ids go into a case-insensitive map, so a name differing only in letter case
        // counts as taken. The returned id is not added to allTopObjId here.
        CaseInsensitiveMap existing = new CaseInsensitiveMap();
        for(String id:allTopObjId){
            existing.put(id, Boolean.TRUE);//test for uniqueness
        }
        return IdentifierUtil.makeUniqueAndValidIdentifier(name, existing);
    }

    /**
     * The locks are exposed so callers can hold the read or write lock across several steps on the
     * guarded collections.
     */
    public Lock getReadLock(){
        return readLock;
    }

    public Lock getWriteLock(){
        return writeLock;
    }

    public void setType(String theType){
        this.mType = theType;
    }

    public String getType() {
        return this.mType;
    }

    public MoserParameter getParameter(String name) {
        return parameters.get(name);
    }

    /**
     * Reads the by-name map under the read lock; an unknown name yields null.
     */
    public IMetadata getQuerySubjectInThis(String uName) {
        try {
            readLock.lock();
            IMetadata element = querySubjectsById.get(uName);
            return ((element == null)? null :element);
        } finally {
            readLock.unlock();
        }
    }

    public void setRefWrappedMetadataConnection(
            MoserMetadataConnection mc,IExecutionEnvironment execEnv,String userPassport,
            Map<String, String> cookiesToMoser) {
        // Stored for this execution environment, then pushed into every non-report import,
        // recursively. Imports are fetched through this module's own connection, not the wrapped
        // one.
        refWrappedMetadataConnection.set(execEnv,mc);
        MoserEnv env = new MoserEnv();
        for (ModuleIdPair importModule : importModules) {
            if (ModuleType.REPORT == importModule.getModuleType()) {
                continue; // do nothing for report specs
            }
            MoserModule importModuleObj =(MoserModule) metadataConnection.getModule(importModule,userPassport,cookiesToMoser,env);
            importModuleObj.setRefWrappedMetadataConnection(mc,execEnv,userPassport,cookiesToMoser);
        }
    }

    public void clearRefWrappedMetadataConnection(IExecutionEnvironment execEnv,String userPassport,Map<String, String> cookiesToMoser) {
        // Clears the entry for the same execution environment and walks the same import tree as
        // setRefWrappedMetadataConnection, so set and clear reach the same modules.
        refWrappedMetadataConnection.clear(execEnv);
        MoserEnv env = new MoserEnv();
        for (ModuleIdPair importModule : importModules) {
            if (ModuleType.REPORT == importModule.getModuleType()) {
                continue; // do nothing for report specs
            }
            MoserModule importModuleObj =(MoserModule) metadataConnection.getModule(importModule,userPassport,cookiesToMoser,env);
            importModuleObj.clearRefWrappedMetadataConnection(execEnv,userPassport,cookiesToMoser);
        }
    }
}
