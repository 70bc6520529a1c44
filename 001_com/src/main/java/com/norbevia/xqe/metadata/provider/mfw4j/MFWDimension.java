/*
 * Represents a model dimension read from the metadata framework, loading each property on first
 * use and caching it in a field where null, or -1 for the index, means not yet loaded. Hierarchies
 * are found by a depth-first walk through hierarchy folders, and each one is built through the
 * connection from the shortcut handle chain plus its own handle. The default hierarchy is picked
 * from them by reference; for SAP BW sources an OLAP provider query serves as a fallback when no
 * reference matches. The owning cube is found by matching a data source reference, or else by
 * taking the first relational data source. Date-aware lookup compares a key date with each
 * hierarchy's validity window, and parent namespaces are collected by walking handle parents up to
 * the project node.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.olap.IOLAPDataProvider;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.MetadataQueryArguments;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.types.DimensionType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDatasource;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IEmbeddedFilter;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.INamespace;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.mfw4j.virtual.MFWVirtualDefaultHierarchy;
import com.norbevia.xqe.metadata.record.HierarchyRecord;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;
import com.norbevia.xqe.util.bean.BeanPropertySupport;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.apache.commons.lang.StringUtils;

public class MFWDimension extends MFWAccessedViaShortcut implements
        IDimension {
    private static final String STR_MINUS = "-";
    private static final String CLOSE_BRACKET = "']"; //$NON-NLS-1$
    private static final String EQUAL = "='"; //$NON-NLS-1$
    private static final String OPEN_BRACKET = "["; //$NON-NLS-1$  
 
    /**
     * Length of a yyyymmdd date once dashes are removed; compareSAPDates parses exactly this many
     * leading digits.
     */
    public static final int SAP_DATE_LENGTH = 8;
    /**
     * Length of a yyyy-mm-dd prefix; validity bounds are cut to this many characters before they
     * are compared.
     */
    public static final int JAVA_DATE_LENGTH = 10;
    private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT = new BeanPropertySupport(
            MFWDimension.class);
    private static final String DEFINITION_TYPE_DB_QUERY = "dbQuery"; //$NON-NLS-1$
    private static final String DEFINITION_TYPE_MODEL_QUERY = "modelQuery"; //$NON-NLS-1$
    
    static final long serialVersionUID = 7647274105530911872L;
    /**
     * Lazily loaded property caches; null means the value has not been read yet.
     */
    protected String name = null;
    protected String uniqueID = null;
    protected String uniqueName = null;
    protected ICube cube = null;
    /**
     * -1 means the index has not been looked up; getIndex asks the cube while the value is still
     * -1.
     */
    protected int dimensionIndex = -1;
    protected List<IHierarchy> hierarchies = null;
    protected IHierarchy defaultHierarchy = null;
    protected DimensionTypeEnum dimensionType = null;
    protected Integer cardinality = null;
    protected Boolean membersRollup = null;
    private String id = null;
    protected Boolean keyFigureStructure = null;
    protected Boolean attributeDimension = null;
    protected Boolean sortMembersMetadata = null;
    protected Boolean sortMembersData = null;
    protected Boolean sortMembersAndEnableMrf = null;
    
    /**
     * Path queries handed to queryValue in place of resource ids. The boolean ones count as true
     * only when the value read is exactly "true".
     */
    private static final String QUERY_PPDSCODE = "/property[name='PPDS_CODE']"; //$NON-NLS-1$
    private static final String QUERY_ATTRIBUTEDIMENSION = "/property[name='isAttributeDimension']/__Value"; //$NON-NLS-1$
    private static final String QUERY_SORTMEMBERSMETADATA = "/sortMembersMetadata"; //$NON-NLS-1$
    private static final String QUERY_SORTMEMBERSDATA = "/sortMembersData"; //$NON-NLS-1$
    private static final String QUERY_SORTMEMBERSANDENABLEMRF = "/sortMembersAndEnableMrf"; //$NON-NLS-1$

    /**
     * Name of the handle node at which the parent namespace walk stops.
     */
    public static final String PROJECT = "project"; //$NON-NLS-1$
    
    MFWDimension(MFWMetadataConnection mfwConnection,
            MFWMultiRequestHandle[] mfwHandle) {
        super(mfwConnection, mfwHandle);
    }

    @SuppressWarnings("unchecked")
    public List<IHierarchy> getHierarchies() {
        // Built once; the unmodifiable list is shared by every later caller.
        if (hierarchies == null) {
            List<IHierarchy> hierarchyList = new ArrayList<IHierarchy>();
            
            short ridHierarchyFolder = MFWModelRes.getInstance().RID_hierarchyFolder;
            short ridHierarchy = MFWModelRes.getInstance().RID_hierarchy;
            // Handle chain from buildShortcutHandleList. Each hierarchy's handle is appended to it
            // only while that hierarchy is being built.
            List<MFWMultiRequestHandle> handleList = buildShortcutHandleList();
            Stack<MFWMultiRequestHandle> stack = new Stack<MFWMultiRequestHandle>();
            stack.push(getHandle());
            
            // Depth-first walk starting at this dimension's handle. Children are pushed in reverse
            // so they pop in model order. Folders are pushed after direct hierarchies, so they pop
            // first. For a node with hierarchies H1 and H2 and a folder holding H3, the list
            // becomes H3, H1, H2.
            while (stack.size() > 0) {
                MFWMultiRequestHandle handle = stack.pop();
                if(handle.getInfo().getRID() == ridHierarchy) {
                    handleList.add(handle);
                    MFWHierarchy hierarchy = (MFWHierarchy)getConnection().mfwObjectToMetadataObject(handleList.toArray(new MFWMultiRequestHandle[handleList.size()]));
                    hierarchyList.add(hierarchy);
                    // Removing the handle restores the base chain, so the next hierarchy is not
                    // built with this one's handle in its path.
                    handleList.remove(handle);
                    continue;
                }
                
                // Only non-hierarchy nodes, meaning the dimension and its folders, are expanded; a
                // hierarchy node is never searched for nested children.
                MFWMultiRequestHandle[] hHierarchies = queryHandles(handle, ridHierarchy);
                for(int i = hHierarchies.length-1; i >= 0; i--)
                    stack.push(hHierarchies[i]);
                
                MFWMultiRequestHandle[] hHierarchyFolders = queryHandles(handle, ridHierarchyFolder);
                for(int i = hHierarchyFolders.length-1; i >= 0; i--)
                    stack.push(hHierarchyFolders[i]);
            }
            hierarchies = Collections.unmodifiableList(hierarchyList);
        }
        
        return hierarchies;
    }

    @SuppressWarnings("unchecked")
    public IHierarchy getDefaultHierarchy() {
        // Cached only once a hierarchy is found; a null result is looked up again on the next
        // call.
        if (defaultHierarchy == null) {
            IHierarchy hier = null;
            String hierarchyRef = queryValue(MFWModelRes.getInstance().RID_defaultHierarchy);
            Iterator<IHierarchy> iterator = getHierarchies().iterator();
            while (iterator.hasNext()) {
                MFWHierarchy mfwHierarchy = (MFWHierarchy)iterator.next();
                // The model reference is matched against each hierarchy's ID; a missing reference
                // matches nothing.
                if (mfwHierarchy.getID().equals(hierarchyRef)) {
                    hier = mfwHierarchy;
                    break;
                }
            }
            
            
            // The provider fallback runs only when no modeled hierarchy matched the reference and
            // the data source interface is SAP BW.
            if ((hier == null || hier.isMultiRoot() || hier.getLevels().size() > 2) && DataSourceTypeEnum.isSAPBW(getCube().getDatasource().getInterface()) && hier == null) {
                hier = queryDefaultHierarchy();
            }
       
            defaultHierarchy = hier;
        }
        return defaultHierarchy;
    }

    @SuppressWarnings("unchecked")
    private IHierarchy queryDefaultHierarchy() {
        List<HierarchyRecord> records = null;
        IOLAPDataProvider dataProvider = ProviderManager.getInstance().getOLAPProvider(getCube().getDatasource().getInterface());
        ExecutionEnvironment executionEnvironment = ExecutionEnvironmentContext.getExecutionEnvironment();
        // The arguments combine the execution environment's data source for this cube with the
        // expression locale of the cube's connection.
        MetadataQueryArguments mdQueryArgs = MetadataQueryArguments.buildArguments(executionEnvironment.getDataSource(getCube()), executionEnvironment, getCube().getDatasource().getConnection().getExpressionLocale());
        IOLAPMetadataProvider metadataProvider = dataProvider.getMetadataProvider(mdQueryArgs);
        MetadataRestriction restrictions = new MetadataRestriction();
        
        if (getCube().getDatasource().getCatalog() != null) {
            restrictions.add(RestrictionType.CATALOG, getCube().getDatasource().getCatalog().getUniqueName());
        }
        restrictions.add(RestrictionType.CUBE, getCube().getUniqueName());
        restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, getUniqueName());
        restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, getUniqueName());
        
        try {
            records = metadataProvider.getHierarchies(restrictions);
            // Any result other than exactly one record, including null or an empty list, is
            // reported through throwInternalError.
            if (records == null || records.size() != 1) {
                 getConnection().throwInternalError("Querying DefaultHierarchy of dimension " + getUniqueName() + " returned empty result."); //$NON-NLS-1$ //$NON-NLS-2$
            }
            return new MFWVirtualDefaultHierarchy(this, records.get(0));
        } finally {
            // The provider is released whether the query succeeds or throws.
            metadataProvider.release();
        }
    }

    public IMember[] getMembers() {
        return getDefaultHierarchy().getMembers();
    }

    @SuppressWarnings("unchecked")
    public ICube getCube() {
        // Resolved from the model's data source reference when one is set; otherwise the first
        // relational data source supplies the cube.
        if (cube == null) {
            String datasourceRef = queryValue(MFWModelRes.getInstance().RID_dataSourceRef);
            List<IDatasource> datasourceList = getConnection().getDatasources();
            if (datasourceRef != null && datasourceRef.length() > 0) {
                Iterator <IDatasource> iterator = datasourceList.iterator();
                while (iterator.hasNext()) {
                    MFWDataSource mfwDatasource = (MFWDataSource)iterator.next();
                    if (mfwDatasource.getID().equals(datasourceRef)) {
                        cube = mfwDatasource.getCube();
                        break;
                    }
                }
                // A reference that names no known data source raises an error instead of leaving
                // the cube null.
                if (cube == null) {
                    throw new XQERuntimeException(XQEMessageKeys.MD_UnableToFindCube, datasourceRef);
                }
            } else {
                // With no reference and no relational data source, the cube stays null, and the
                // search runs again on the next call.
                Iterator <IDatasource> iterator = datasourceList.iterator();
                while (iterator.hasNext()) {
                    MFWDataSource mfwDatasource = (MFWDataSource)iterator.next();
                    if (mfwDatasource.isRelational()) {
                        cube = mfwDatasource.getCube();
                        break;
                    }
                }
            }
        }
        return cube;
    }

    public int getCardinality() {
        // Taken from the default hierarchy and cached; the value is 0 when there is no default
        // hierarchy.
        if (cardinality == null) {
            int defaultCardinality = 0;
            if (getDefaultHierarchy() != null) {
                defaultCardinality = getDefaultHierarchy().getCardinality();
            }
            cardinality = defaultCardinality;
        }
        return cardinality;
    }

    public int getHierarchyCount() {
        int hierarchyCount = 0;
        if (getHierarchies() != null) {
            hierarchyCount = getHierarchies().size();
        }
        return hierarchyCount;
    }

    public boolean isMeasuresDimension() {
        return getType() == DimensionTypeEnum.MEASURE;
    }

    public boolean isRegularDimension() {
        return getType() == DimensionTypeEnum.REGULAR;
    }

    public boolean isTimeDimension() {
        return getType() == DimensionTypeEnum.TIME;
    }

    public IDataType getDataType() {
        return DimensionType.DIMENSIONTYPE;
    }

    /**
     * Get the hierarchy associated with the specified UniqueName.
     * 
     * @param UniqueName of the hierarchy
     * @return the IHierarchy with the specified UniqueName. If no IHierarchy with the specified UniqueName is
     * associated with this IDimension, <code>null</code> is returned.
     */
    public IHierarchy getHierarchy(String hierarchyUniqueName) {
        IHierarchy hier;
        IHierarchy hierarchy = null;
        // Linear search by unique name over getHierarchies; returns null when no hierarchy
        // matches.
        if (getHierarchies() != null) {
            Iterator<IHierarchy> iterator = getHierarchies().iterator();
            while (iterator.hasNext()) {
                hier = iterator.next();
                if (hierarchyUniqueName.equals(hier.getUniqueName())) {
                    hierarchy = hier;
                    break;
                }
            }
        }
        return hierarchy;
    }

    /**
     * Get the hierarchy associated with the specified UniqueName at the specified date.
     * 
     * @param UniqueName of the hierarchy
     * @param source data keyDate to be used as the refence date
     * @param hier is virtual oHier of object type IHierarchy
     * @return the IHierarchy 
     */
    public IHierarchy getHierarchy(String hierarchyUniqueName,String keyDate, IHierarchy hier) {
        // Returns hier only when its name matches and keyDate lies in its validity window, with
        // both ends inclusive. A missing end leaves that side open, and no ends at all gives null.
        // For example, with only Valid_From set and a keyDate equal to it, the compare gives 0,
        // which passes the >= 0 test.
        IHierarchy hierarchy = null;
        String fromDate = ""; //$NON-NLS-1$
        String toDate = ""; //$NON-NLS-1$
         	   
        if (hierarchyUniqueName.equals(hier.getUniqueName())) {
            // Only the first JAVA_DATE_LENGTH characters (yyyy-mm-dd) of each bound are kept;
            // anything after them is dropped.
            String curDate = (String) hier.getProperty("Valid_From"); //$NON-NLS-1$
            if (curDate != null)    
         	   fromDate = curDate.substring(0, JAVA_DATE_LENGTH);
            curDate = (String) hier.getProperty("Valid_To"); //$NON-NLS-1$
            if (curDate != null)    
         	   toDate = curDate.substring(0, JAVA_DATE_LENGTH);
         	   
            if (fromDate.length() == 0 && toDate.length() == 0)
                return null;

            if (fromDate.length() == 0 && toDate.length() == JAVA_DATE_LENGTH) {
         	   if (compareSAPDates(keyDate,toDate)<=0)   
                     hierarchy = hier;    
            } else {
                if (toDate.length() == 0 && fromDate.length() ==
                    JAVA_DATE_LENGTH ) {
         	   if (compareSAPDates(keyDate,fromDate)>=0)   
                        hierarchy = hier;
                } else {
         	   if ((compareSAPDates(keyDate,toDate)<=0) &&
                        (compareSAPDates(keyDate,fromDate)>=0)) 
                        hierarchy = hier;   
            }
         }
        }
        return hierarchy;
    }

    /**
     * Get the hierarchy associated with the specified UniqueName at the specified date.
     * If the hierarchy is not found at the specified date, get the hierarchy associated
     * with the specified UniqueName, irrespective of the date.
     * 
     * @param UniqueName of the hierarchy
     * @param keyDate to be used as the reference date
     * @return the IHierarchy 
     */
    public IHierarchy getHierarchy(String hierarchyUniqueName,String keyDate) {
        // A null or empty keyDate means a plain name lookup. Otherwise the first hierarchy in
        // getHierarchies order whose window contains keyDate wins. If none does, the name-only
        // lookup is used, so an existing name is still found outside its window.
        IHierarchy hierarchy = null;
        if ((keyDate == null) || (keyDate.length() == 0)) 	   
            return this.getHierarchy(hierarchyUniqueName);
    
        if (getHierarchies() != null) {
	   for (IHierarchy hier : getHierarchies()){	   
	       hierarchy = this.getHierarchy(hierarchyUniqueName,keyDate,hier);   
	   	   if (hierarchy != null)
              break;
            }
	   if (hierarchy == null)
               return this.getHierarchy(hierarchyUniqueName);
           else
               return hierarchy;
        } else 
            return hierarchy;  
     }

    /**
     * Compare 2 dates in the format yyyymmdd
     * returns +1 if source is later than target
     * returns 0 if source is same as target
     * returns -1 if the source is prior to target
     * 
     * @param source date to be compared
     * @param target date to be compared
     * @return int 
     */
    private int compareSAPDates(String sourceDate,String targetDate) {
        // Dashes are stripped so that yyyy-mm-dd and yyyymmdd inputs compare alike. The first
        // eight digits form an integer whose order matches date order, because the year sits in
        // the highest digits, then the month, then the day.
        String source = StringUtils.remove(sourceDate, STR_MINUS);
        String target = StringUtils.remove(targetDate, STR_MINUS);
    	   
        int s = Integer.parseInt(source.substring(0, SAP_DATE_LENGTH));
        int t = Integer.parseInt(target.substring(0, SAP_DATE_LENGTH));
        if (s > t)
           return 1;
        if (s < t)
           return -1;
    
        return 0;
    } 

    public DimensionTypeEnum getType() {
        if (dimensionType == null) {
            // An unknown type string falls back to REGULAR, so isMeasuresDimension,
            // isRegularDimension and isTimeDimension all see REGULAR for it.
            String type = queryValue(MFWModelRes.getInstance().RID_type);
            DimensionTypeEnum dimType = DimensionTypeEnum
                    .fromFMDimensionTypeString(type);
            if (dimType.equals(DimensionTypeEnum.UNKNOWN)) {
                dimType = DimensionTypeEnum.REGULAR;
            }
            dimensionType = dimType;
        }
        return dimensionType;
    }

    public boolean getMembersRollup() {
        if (membersRollup == null) {
            String membersRollupModel = queryValue(MFWModelRes.getInstance().RID_membersRollup);
            // A missing model value gives false; only "true" gives true.
            membersRollup = "true".equals(membersRollupModel);
        }
        return membersRollup;
    }

    public int getIndex() {
        // The cube's getDimensionIndex is asked while the value is -1, so a -1 answer is asked for
        // again on the next call.
        if (dimensionIndex == -1) {
            dimensionIndex = getCube().getDimensionIndex(this);
        }
        return dimensionIndex;
    }

    public int getLevelIndex(ILevel d) {
        throwNotImplemented();
        return -1;
    }

    public ILevel getLevel(int index) {
        throwNotImplemented();
        return null;
    }

    public int getHierarchyIndex(IHierarchy h) {
        throwNotImplemented();
        return -1;
    }

    public int getLevelCount() {
        return getDefaultHierarchy().getLevelCount();
    }

    public IMember getMember(String memberName) {
        throwNotImplemented();
        return null;
    }

    public ILevel getLevel(String levName) {
        throwNotImplemented();
        return null;
    }

    public MetadataType getObjectType() {
        return MetadataType.DIMENSION;
    }

    public IHierarchy getHierarchy(int index) {
        // Indexes into the list from getHierarchies, in the walk order built there.
        return getHierarchies().get(index);
    }

    public boolean isShell() {
        return false;
    }

    @Override
    public boolean isDMR() {
        // A definition type of modelQuery or dbQuery marks the dimension as DMR; it is read from
        // the model on every call.
        String definitionType = queryValue(MFWModelRes.getInstance().RID_definitionType);
        return (definitionType != null) && (definitionType.equals(DEFINITION_TYPE_MODEL_QUERY) || definitionType.equals(DEFINITION_TYPE_DB_QUERY)); 
    }
    
    public boolean convertedFromDBQuerySubject(){
        // Only dbQuery counts as converted from a database query subject.
        String definitionType = queryValue(MFWModelRes.getInstance().RID_definitionType);
        return (definitionType != null) &&  (definitionType.equals(DEFINITION_TYPE_DB_QUERY)); 
    }

    @Override
    public BeanPropertySupport getBeanPropertySupport() {
        return BEAN_PROPERTY_SUPPORT;
    }

    public String getName() {
        if (name == null) {
            // A shortcut's name takes precedence over the object's own queried name.
            if (getShortcut() != null) {
                name = getShortcut().getName();
            } else {
                name =  queryName();
            }
        }

        return name;
    }
    
    public String getUniqueID() {
        if (uniqueID == null) {
            uniqueID = queryValue(QUERY_PPDSCODE);
        }
        return uniqueID;
    }

    public String getUniqueName() {
        if (uniqueName == null) {
            String tempUniqueName = 
                queryValue(MFWModelRes.getInstance().RID_externalName);
            // Without an external name in the model, the unique name comes from
            // buildDefaultUniqueName.
            if (tempUniqueName == null){
                tempUniqueName = buildDefaultUniqueName();
            }
            uniqueName = tempUniqueName;
        }

        return uniqueName;
    }

    @Override
    public String getV5UniqueName() {
        return getID();
    }
    
    public String getV5UniqueNameInExpressionLocale() {
        // Builds on the parent's name. When the parent is a shortcut whose target is not a
        // namespace, the parent's name is returned as is; otherwise this dimension's name is
        // appended to it.
        IMetadata parentObj = queryParentObject();
        String parentName = ((MFWMetadata)parentObj).getV5UniqueNameInExpressionLocale();
        if((parentObj instanceof MFWShortcut) && !(((MFWShortcut)parentObj).getTarget() instanceof INamespace)){
            return parentName;
        }
        return UniqueNameGenerator.appendUniqueName(parentName,
                getName());
        
    }

    @Override
    public String getID() {
        if (id == null) {
            id = buildID();
        }
        return id;
    }
    public boolean isKeyFigureStructure() {
        if (keyFigureStructure == null) {
            // Uses the raw type string rather than getType, because getType maps UNKNOWN to
            // REGULAR. The result is true only for a "BW" interface with an unknown type.
            keyFigureStructure =
                getCube().getDatasource().getInterface().equals("BW") && DimensionTypeEnum.UNKNOWN.equals(DimensionTypeEnum.fromFMDimensionTypeString(queryValue(MFWModelRes.getInstance().RID_type)));
        }

        return keyFigureStructure;
    }

    public boolean isAttributeDimension() {
        if (attributeDimension == null) {
            attributeDimension = "true".equals(queryValue(QUERY_ATTRIBUTEDIMENSION));
        }
            return attributeDimension;
    }

    @SuppressWarnings("unchecked")
    List<HierarchyRecord> queryHierarchyRecords() {
        // Lists every hierarchy the OLAP provider reports for this dimension in this cube, and in
        // its catalog when one is set. The result may be null and is passed back unchecked, and
        // the provider is released before returning, even on failure.
        IOLAPDataProvider dataProvider = ProviderManager.getInstance().getOLAPProvider(getCube().getDatasource().getInterface());
        ExecutionEnvironment executionEnvironment = ExecutionEnvironmentContext.getExecutionEnvironment();
        MetadataQueryArguments mdQueryArgs = MetadataQueryArguments.buildArguments(executionEnvironment.getDataSource(getCube()), executionEnvironment, getCube().getDatasource().getConnection().getExpressionLocale());
        IOLAPMetadataProvider metadataProvider = dataProvider.getMetadataProvider(mdQueryArgs);
        MetadataRestriction restrictions = new MetadataRestriction();
        
        if (getCube().getDatasource().getCatalog() != null) {
            restrictions.add(RestrictionType.CATALOG, getCube().getDatasource().getCatalog().getUniqueName());
        }
        restrictions.add(RestrictionType.CUBE, getCube().getUniqueName());
        restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, getUniqueName());
        List<HierarchyRecord> records = null;
        
        try {
            records = metadataProvider.getHierarchies(restrictions);
        } finally {
            metadataProvider.release();
        }
        return records;
    }

    public String[] getParentNamespaces() {
        // The walk starts from the parent of this dimension's handle; namespace names are
        // collected innermost first.
        MFWMultiRequestHandle handle = getHandle().getParent();
        List<String> namespaces= new ArrayList<String> ();

        // Via a shortcut, the first identifier of the ID becomes the first namespace. The walk
        // then continues from the grandparent of the second handle, unless that handle's parent is
        // already the project.
        if(isAccessedViaShortcut()){
            try {
                namespaces.add(UniqueNameParser.parserFirstIdentifier(getID()));
            } catch (UniqueNameParserException e) {
                throw new XQERuntimeException();
            }
            if(getHandles()[1].getParent().getName().equals(PROJECT)){
                return namespaces.toArray(new String[0]);
            }
            handle = getHandles()[1].getParent().getParent();
        }
        
        // A missing parent yields an empty array, even when a name was collected above.
        if (handle == null){
            return (new String[0]);
        }

        if(handle.getName().equals(PROJECT)){
            return namespaces.toArray(new String[namespaces.size()]);
        }
        else{
            return getParentNamespaces(handle, namespaces);
        }
    }
    
    private String[] getParentNamespaces(MFWMultiRequestHandle handle, List<String> namespaces){
        // Recursion stops when the handle's parent is the project node, so the namespace directly
        // under the project adds nothing. Every other handle adds each part of its parsed ID
        // before the walk moves up one level.
        String parentType = handle.getParent().getName();
        if(parentType.equals(PROJECT)){
            return namespaces.toArray(new String[namespaces.size()]);
        }
        else{
            String[] pNames = null;
            try {
                pNames = UniqueNameParser.parse(queryValue(handle, MFWModelRes.getInstance().RID_ID));
            } catch (UniqueNameParserException e) {
                throw new XQERuntimeException(e);
            }
            for(String pName: pNames){
                namespaces.add(pName);
            }
            return getParentNamespaces(handle.getParent(), namespaces);
        }
    }

    public List<IEmbeddedFilter> getFilters() {
        // Filters are queried anew on each call and are not cached.
        List<IEmbeddedFilter> filters = 
            CollectionCast.downcast(getConnection().queryMetadata(getHandle(), MFWModelRes.getInstance().RID_filterDefinition),
                IMetadata.class, IEmbeddedFilter.class);
        return filters;
    }
    
    public List<IEmbeddedFilter> getPreviewFilters() {
        List<IEmbeddedFilter> filters = 
            CollectionCast.downcast(getConnection().queryMetadata(getHandle(), MFWModelRes.getInstance().RID_previewFilter),
                IMetadata.class, IEmbeddedFilter.class);
        return filters;
    }
    
    public List<IEmbeddedFilter> getSecurityFilters() {
        List<IEmbeddedFilter>  filters = 
            CollectionCast.downcast(getConnection().queryMetadata(getHandle(), MFWModelRes.getInstance().RID_securityFilterDefinition),
                IMetadata.class, IEmbeddedFilter.class);
        return filters;
    }

    public boolean getSortMembersMetadata() {
        // Each sort flag is true only for the exact text "true"; a missing value gives false.
        if (sortMembersMetadata == null) {
            sortMembersMetadata = "true".equals(queryValue(QUERY_SORTMEMBERSMETADATA));
        }

            return sortMembersMetadata;
    }

    public boolean getSortMembersData() {
        if (sortMembersData == null) {
            sortMembersData = "true".equals(queryValue(QUERY_SORTMEMBERSDATA));
        }

        return sortMembersData;
    }
    
    public boolean getSortMembersAndEnableMrf() {
        if (sortMembersAndEnableMrf == null) {
            sortMembersAndEnableMrf = "true".equals(queryValue(QUERY_SORTMEMBERSANDENABLEMRF));
        }

        return sortMembersAndEnableMrf;
    }

}
