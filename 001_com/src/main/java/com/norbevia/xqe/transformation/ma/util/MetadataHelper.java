/*
 * Static helpers for planning member-metadata (MA) queries, with no state of their own. One path
 * turns a member collection's requested property names into requested-property enums and
 * restriction entries. It then builds the runtime response node chosen by the kind of query and
 * hangs a member-metadata child under it that carries the data source, cube and restrictions. A
 * second path tries to resolve explicit start-at members straight from a cached DMR cube, and
 * returns null whenever a precondition or lookup fails. A third classifies a metadata request XML
 * element for caching by matching property-name signatures.
 */
package com.norbevia.xqe.transformation.ma.util;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MAMetadataQuery;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.ma.MARequestedPropertiesEnum;
import com.norbevia.xqe.ast.maExp.MACollection;
import com.norbevia.xqe.ast.maExp.MASimpleNode;
import com.norbevia.xqe.ast.maExp.MAStartAt;
import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.MetadataQueryArguments;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.providers.olap.SecuredOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.securecache.DMRMemberStorage;
import com.norbevia.xqe.data.providers.olap.securecache.MemberStorage;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.ma.member.response.XMAExplicitMemberResponse;
import com.norbevia.xqe.runtree.ma.member.response.XMAGenerateMemberResponse;
import com.norbevia.xqe.runtree.ma.member.response.XMAMemberMetadata;
import com.norbevia.xqe.runtree.ma.member.response.XMAMunQueryResponse;
import com.norbevia.xqe.runtree.ma.member.response.XMASAPVariableResponse;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRMetadataProvider;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.CubeContextKey;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.CubeContextManager;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.SecurityContext;
import com.norbevia.xqe.transformation.dmr.DMRUtilities;
import com.norbevia.xqe.transformation.ma.MAMetadataItem;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.Pair;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;

/**
 * Holds only static methods and constants, so callers never create instances.
 */
public class MetadataHelper
{
    //regex splitting a member unique name into its parts
    private static final String MUN_PART_DELIMITER = "\\.";

    
    /**
     * Element and attribute names read by getMAQueryTypeForCaching; "Metadata" and "Functions" are
     * also its two non-null return values.
     */
    private static final String METADATA = "Metadata";
    private static final String FUNCTIONS = "Functions";
    private static final String PROPERTIES = "Properties";
    private static final String NAME = "name";
    

    
    // Property names identifying a full model MA query.
    private final static String[] FULL_MODEL_MA_QUERY_SIGNATURE = { 
            "./dataSource",
            "./folder",
            "./dimension",
            "./hierarchy",
            "./level",
            "./hierarchyFolder",
            "./measure",
            "./measureFolder",
            "./calculation"
            };                                                     
    

    // Property names identifying a full functions MA query.
    private final static String[] FULL_FDS_MA_QUERY_SIGNATURE = {
            "./group",
            "group/@",
            "./function",
            "function/@id",
            "function/@name",
            "function/@qosLevel",
            };

   // Property names identifying a format separators MA query.
    private final static String[] SEPARATOR_MA_QUERY_SIGNATURE = {
            "/@decimalSeparator",
            "/@listSeparator",
            };


    
    /**
     * Maps each recognized collection property name to its requested-property enum and adds it to
     * the caller's set, so repeated names collapse into one entry. Names that match none of the
     * branches are skipped without error.
     */
    public static void addMemberProperties(MACollection memberCollection,
            Set<MARequestedPropertiesEnum> requiredProperties) 
    {
       
        Set<String> collectionProperties = memberCollection.getRequiredProperties();
        Iterator<String> it = collectionProperties.iterator();
        
        while(it.hasNext())
        {
            String property = it.next();
            
            // Comparisons are exact and case-sensitive, so "MemberCaption" adds nothing.
            if(property.equals("memberCaption"))
            {
                requiredProperties.add(MARequestedPropertiesEnum.CAPTION);
            }
            else if(property.equals("dimensionUniqueName"))
            {
                requiredProperties.add(MARequestedPropertiesEnum.DIMENSION_UNIQUE_NAME);
            }
            else if(property.equals("hierarchyUniqueName"))
            {
                requiredProperties.add(MARequestedPropertiesEnum.HIERARCHY_UNIQUE_NAME);
            }
            else if(property.equals("levelNumber"))
            {
                requiredProperties.add(MARequestedPropertiesEnum.LEVEL_NUMBER);
            }
            else if(property.equals("levelUniqueName"))
            {
                requiredProperties.add(MARequestedPropertiesEnum.LEVEL_UNIQUE_NAME);
            }
            else if(property.equals("memberUniqueName"))
            {
                requiredProperties.add(MARequestedPropertiesEnum.MEMBER_UNIQUE_NAME);               
            }
            else if(property.equals("member"))
            {
                requiredProperties.add(MARequestedPropertiesEnum.MEMBER_NAME);               
            }
            else if(property.equals("parentUniqueName"))
            {
                requiredProperties.add(MARequestedPropertiesEnum.PARENT_UNIQUE_NAME);
            }
            else if(property.equals("businessKey"))
            {
                requiredProperties.add(MARequestedPropertiesEnum.BUSINESS_KEY);
            }
            else if(property.equals("PPDS_CODE"))
            {
                requiredProperties.add(MARequestedPropertiesEnum.PPDS_CODE);
            }
            else if(property.equals("Is_Suppressed"))
            {
                requiredProperties.add(MARequestedPropertiesEnum.IS_SUPPRESSED);
            }
            else if(property.equals("Suppressed_Parent_Code"))
            {
                requiredProperties.add(MARequestedPropertiesEnum.SUPPRESSED_PARENT_CODE);
            }
            else if(property.equals(MARequestedPropertiesEnum.ROLLUPTYPE.getPropertyName()))
            {
                requiredProperties.add(MARequestedPropertiesEnum.ROLLUPTYPE);
            }
        }
    }
    
    /**
     * Each required property key is prefixed with "_" and looked up as a role type. Only the five
     * unique-name and caption roles and LEVEL_NUMBER become restrictions, and only when the
     * collection holds a value for that key. A default member-unique-name restriction is added at
     * the end if none was set.
     */
    public static void setRestrictionValues(MACollection memberCollection,
            MetadataRestriction restriction) 
    {
    
        Set<String> collectionProperties = memberCollection.getRequiredProperties();
        Iterator<String> it = collectionProperties.iterator();
        
        while(it.hasNext())
        {
            String key = it.next();
            // For a key "memberUniqueName" the lookup string is "_memberUniqueName"; roles outside
            // the switch cases fall through and add nothing.
            RoleTypeEnum rollType = RoleTypeEnum.fromV5("_" + key);
            String restrictionKey = null;
            String restrictionValue = null;
            RestrictionType restrictionType = null;
            switch(rollType)
            {
                case MEMBER_UNIQUE_NAME:
                case LEVEL_UNIQUE_NAME:
                case HIERARCHY_UNIQUE_NAME:
                case DIMENSION_UNIQUE_NAME:
                case MEMBER_CAPTION:
                    // The restriction type is found by the role's enum name, so these roles need a
                    // RestrictionType constant of the same name; otherwise valueOf throws
                    // IllegalArgumentException.
                    restrictionKey = rollType.name();
                    restrictionType = RestrictionType.valueOf(restrictionKey);
                    // The property value is cast to String; a null value means no restriction is
                    // added for this key.
                    restrictionValue = (String) memberCollection.getPropertyValue(key);
                    if(null != restrictionValue)
                    {
                        restriction.add(restrictionType, restrictionValue);
                    }
                    break;                        
                case LEVEL_NUMBER:
                    restrictionKey = rollType.name();
                    restrictionType = RestrictionType.valueOf(restrictionKey);
                    restrictionValue = (String) memberCollection.getPropertyValue(key);
                    if(null != restrictionValue)
                    {
                        // Level numbers are stored as Integer, so "2" becomes 2; a non-numeric
                        // string throws NumberFormatException.
                        restriction.add(restrictionType, Integer.valueOf(restrictionValue));
                    }
                    break;                        
            }                        
        }
        
        // Runs after the loop so that a member unique name restriction added above takes
        // precedence over the default.
        addDefaultRestriction(memberCollection, restriction, RestrictionType.MEMBER_UNIQUE_NAME);
    }
    
    /**
     * Adds one restriction of the given type from the collection's matching property, but never
     * overrides one that is already present. Only member unique name, dimension unique name,
     * hierarchy unique name and level number are handled; any other type returns with the
     * restriction unchanged.
     */
    public static void addDefaultRestriction(MACollection collection,
            MetadataRestriction restriction, RestrictionType type) 
    {

        if(restriction.contains(type))
        {
            return;
        }
        
        Object value = null;
        
        switch(type)
        {
            case MEMBER_UNIQUE_NAME:
                value = collection.getPropertyValue("memberUniqueName");
                break;
            case DIMENSION_UNIQUE_NAME:
                value = collection.getPropertyValue("dimensionUniqueName");
                break;
            case HIERARCHY_UNIQUE_NAME:
                value = collection.getPropertyValue("hierarchyUniqueName");
                break;
            case LEVEL_NUMBER:
                // Level number is read as a string and converted to Integer, e.g. "3" becomes 3,
                // so it has the same value type as setRestrictionValues gives.
                value = collection.getPropertyValue("levelNumber");
                if(value != null)
                    value = new Integer((String)value);
                break;
            default:
                return;
        }

        if(null != value)
        {
            restriction.add(type, value);
        }
    }

    /**
     * Accepts either the MA metadata query node itself or a simple node that owns one. It builds
     * the response node, then attaches a member-metadata child that carries the key date, data
     * source, catalog, cube and restrictions.
     */
    public static void addMemberResponse(IXQEQueryNode node, PlanningEnvironment environment, MetadataRestriction maRestriction)
    {
        IXQENodeFactory xFactory = environment.getNodeFactory();
        MAMetadataQuery maMetadataQuery = null;

        if(node.getType() == MANodeTypeEnum.MA_METADATA_QUERY)
        {
            maMetadataQuery = (MAMetadataQuery) node;
        }
        else
        {
            maMetadataQuery = ((MASimpleNode) node).getMAMetadataQuery();
        }

        // generateMemberResponse already hangs the response node under the query's member
        // collection, so only the member-metadata child needs attaching here.
        XMAGenerateMemberResponse xMemberResponseNode = generateMemberResponse(xFactory, maMetadataQuery);

        IXQEQueryNode xMemberMANode = xFactory.createXNode(XNodeTypeEnum.XMAMEMBERMETADATA);
        
        //Add keyDate on XMAGenerateMemberResponse
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        // The default key date is today's date formatted as eight digits: year, then month, then
        // day.
        String defDate = sdf.format(new GregorianCalendar().getTime());
        // A KEY_DATE restriction, when present, wins over today's date.
        String keyDate = maRestriction.getValueOf(RestrictionType.KEY_DATE, defDate);
        xMemberResponseNode.setPropertyValue("keyDate", keyDate);
   
        //set DataSoruce
        ExecutionEnvironment execEnv = environment.getExecutionEnvironment();

        IModelDataSource modelDS = environment.getMADataSource();
        // The data source is resolved by the model data source's name, and the same instance is
        // given to both the response node and the member-metadata node.
        IDataSource dataSource = execEnv.getDataSourceByModelName(modelDS.getName());
        xMemberResponseNode.setDataSource(dataSource);

        xMemberResponseNode.setCube(modelDS.getCube());
        
        ((XMAMemberMetadata)xMemberMANode).setDataSource(dataSource);
        // Catalog is set only when the model has one; otherwise the metadata node keeps whatever
        // catalog it had.
        if (modelDS.getCatalog() != null)
        {
            ((XMAMemberMetadata)xMemberMANode).setCatalog(modelDS.getCatalog().getUniqueName());
        }
               
        ((XMAMemberMetadata)xMemberMANode).setCube(modelDS.getCube());
        
        ((XMAMemberMetadata)xMemberMANode).setRestrictions(maRestriction);
        
        // The child is added last, after all its properties are set.
        xMemberResponseNode.addChild(xMemberMANode);        
    }
    
    /**
     * Starts with a generic member response and replaces it, checking in this order: a physical
     * MUN query, a SAP variable query, then an explicit member query or any MA_START_AT
     * descendant. So a query that qualifies for several kinds gets the first match. Whichever node
     * wins is attached under the member collection and given the collection's requested
     * properties.
     */
    public static XMAGenerateMemberResponse generateMemberResponse(IXQENodeFactory xFactory, MAMetadataQuery maMetadataQuery)
    {
    	XMAGenerateMemberResponse xMemberResponseNode = (XMAGenerateMemberResponse) xFactory.createXNode(XNodeTypeEnum.XMAGENERATEMEMBERRESPONSE);
        
        if(shouldUseMUNResponse(maMetadataQuery))
        {
        	xMemberResponseNode = (XMAMunQueryResponse) xFactory.createNode(XNodeTypeEnum.XMAMUNQUERYRESPONSE);
        }
        else if(maMetadataQuery.hasSAPVariable())
        {
        	
        	xMemberResponseNode = createSAPVariableResponse(xFactory,maMetadataQuery);
        }
        else if(maMetadataQuery.isExplicitMemberQuery() || maMetadataQuery.getDescendantsOfType(MANodeTypeEnum.MA_START_AT, false).length>0)
        {
        	xMemberResponseNode = createExplicitMemberResponse(xFactory,maMetadataQuery);
        }
        
 
        // The chosen node becomes a child of the member collection, so the collection must exist
        // at this point.
        MACollection memberCollection = maMetadataQuery.getMemberCollection();
        memberCollection.addChild(xMemberResponseNode);
        
        //add required properties from the collection
        Set<MARequestedPropertiesEnum> requiredProperties = new HashSet<MARequestedPropertiesEnum>();
        addMemberProperties(memberCollection, requiredProperties);
        xMemberResponseNode.setMemberProperties(requiredProperties);
        
        return xMemberResponseNode;
    }
    
    
    /**
     * Wraps the single start-at reference value in a one-element list under "requestedMuns". The
     * "explicitMember" flag records whether the query was an explicit member query, since this
     * response is also chosen for queries that only contain a start-at node.
     */
    private static XMAExplicitMemberResponse createExplicitMemberResponse(IXQENodeFactory nf, MAMetadataQuery maQuery)
    {
    	XMAExplicitMemberResponse xmaemr = 
    		(XMAExplicitMemberResponse)nf.createNode(XNodeTypeEnum.XMAEXPLICITMEMBERRESPONSE);
    	ArrayList<String> startAtRefList = new java.util.ArrayList<String>();
    	startAtRefList.add(maQuery.getStartAtRefValue());
    	xmaemr.setPropertyValue("explicitMember", maQuery.isExplicitMemberQuery());
    	xmaemr.setPropertyValue("requestedMuns", startAtRefList);
    	return xmaemr;
    	
    }
    
    /**
     * Copies the SAP hierarchy-variable and variable flags and the variable name from the query.
     */
    private static XMASAPVariableResponse createSAPVariableResponse(IXQENodeFactory nf, MAMetadataQuery maQuery)
    {
    	XMASAPVariableResponse xmasapvr = 
    		(XMASAPVariableResponse)nf.createNode(XNodeTypeEnum.XMASAPVARIABLERESPONSE);
    	xmasapvr.setPropertyValue("sapHierarchyVariable", maQuery.isSAPHierarchyVariableMAQuery());
    	xmasapvr.setPropertyValue("sapVariable", maQuery.isSAPVariableMAQuery());
    	xmasapvr.setPropertyValue("variableName", maQuery.getSAPVariableName());

    	// "hierMUN" is copied only when the query holds one, so the response has no such property
    	// otherwise.
    	String savedhierMUN = (String) maQuery.getPropertyValue("hierMUN") ;
    	if(savedhierMUN != null)
    	{
    		xmasapvr.setPropertyValue("hierMUN", savedhierMUN);
    	}

    	return xmasapvr;
    }

    
    
    /**
     * True only when the MUN query type is exactly "physical", compared case-sensitively, and the
     * referenced data source is not SAP BW, Essbase or TMR. A query with no referenced item, or
     * whose item has no data source, also gets true.
     */
    private static boolean shouldUseMUNResponse(MAMetadataQuery maQuery) {
        String munQueryType = maQuery.getMunQuery();
        if ((null == munQueryType)) 
        {
            return false;
        }
        if (!munQueryType.equals("physical"))
        {
            return false;
        }
        MAMetadataItem dataItem = maQuery.getReferencedMetaItem();
        if (dataItem != null)
        {
            IModelDataSource ds = dataItem.getDatasource();
            if ((ds != null) &&
                (DataSourceTypeEnum.isSAPBW(ds.getInterface()) ||
                        DataSourceTypeEnum.isEssbase(ds.getInterface()) ||
                        DataSourceTypeEnum.isTMR(ds.getInterface())))
            {
                return false;
            }
        }
        return true;
	}

	/**
     * This method checks whether the explicit member MA query optimization is supported by
     * the given IModelDataSource object
     * 
     * @param dataSources An List of IModelDataSource objects.
     * @param planEnv The PlanningEnvironment.
     * @param execEnv The ExecutionEnvironment.
     * 
     * @return The IDataSource if explicit member MA query optimization is supported; null otherwise.
     */
    public static IDataSource isDMRExplicitMemberMAQueryOptimizationSupported(List<IModelDataSource> dataSources, PlanningEnvironment planEnv, ExecutionEnvironment execEnv)
    {
        // the optimization is only used when the cache manager caches MA query results
        if(!QueryEngine.getInstance().getCacheManager().cacheMAQueryResult())
        {
            // Without MA result caching nothing below is attempted.
            return null;
        }
        
        if (dataSources == null || dataSources.isEmpty())
        {
            return null;
        }
        else if (dataSources.size() != 1)
        {
            // Exactly one model data source is required; two or more give null just like none.
            return null;
        }
        
        // Only the single model data source from the check above is used from here on.
        IModelDataSource modelDS = dataSources.get(0);
        String cmDataSourceName = modelDS.getCMDataSourceName();
        
        // A CM data source name that is a macro, or a ROLAP source, rules the optimization out
        // before any data source lookup.
        if (MacroExpander.isMacro(cmDataSourceName) || modelDS.isROLAP())
        {
            return null;
        }
        
        // The data source is obtained through the execution environment by model name and CM name.
        // Its capabilities decide the rest.
        IDataSource dataSource = execEnv.getOrAddDataSource(modelDS.getName(), cmDataSourceName,
                null, modelDS.getMetadataProperties());
        
        IDataSourceCapabilities capabilities = dataSource.getCapabilities();
        // Both cube reuse and member storage must be supported; missing either one leads to the
        // null at the end.
        if (capabilities.isSupported("enableDMRcubeReuse") &&
            capabilities.isSupported("enableDMRmemberStorage"))
        {
            // The local cache governor is read from the planning PAC under the "_governor"
            // section.
            String value = planEnv.getPlanningPAC().get("_governor", Governors.AllGovernors.LOCAL_CACHE.getKey());
            if (value == null)
            {
                return null;
            }
            else if (value.equalsIgnoreCase("true"))
            {
                // Only a value equal to "true", ignoring case, returns the data source; any other
                // value falls through to null.
                return dataSource;
            }
        }
        
        return null;
    }
    
    /**
     * This method checks whether MA member cache is support by explicit member MA query optimization
     * 
     * @param dataSources An List of IModelDataSource objects.
     * @param execEnv The ExecutionEnvironment.
     * 
     * @return true if explicit member MA query optimization is supported; false otherwise.
     */
    public static boolean isMACacheSupported(List<IModelDataSource> dataSources, ExecutionEnvironment execEnv)
    {
        // Null or empty lists give false without touching the execution environment.
        if (dataSources == null || dataSources.isEmpty())
        {
            return false;
        }
        for (int i = 0; i < dataSources.size(); i++) 
        {
            IModelDataSource modelDS = dataSources.get(i);
            String cmDataSourceName = modelDS.getCMDataSourceName();
            
            // The first macro-named or ROLAP source returns false at once, even though earlier
            // sources have already been passed to getOrAddDataSource.
            if(MacroExpander.isMacro(cmDataSourceName) || modelDS.isROLAP())
            {
                return false;
            }
            
            // The returned data source is discarded; the call is made for each source that passes
            // the check.
            execEnv.getOrAddDataSource(modelDS.getName(), cmDataSourceName,
                       null, modelDS.getMetadataProperties());
        }
        // Reached only when every listed source passed the macro and ROLAP check.
        return true;
    }
    /**
     * This method checks whether the explicit member MA query optimization is supported by
     * the given IModelDataSource object, locates the requested members in the DMR cube,
     * puts them into context members and returns the result.
     * 
     * @param environment The PlanningEnvironment.
     * @param maMetadataQuery The MA metadata query.
     * @param memberCollection The member collection of the MA query.
     * 
     * @return The List of requested members if explicit member MA query optimization is supported; null otherwise.
     */
	public static List<IMember> getExplicitMembersFromDMRCube(PlanningEnvironment environment,
			MAMetadataQuery maMetadataQuery, MACollection memberCollection) {

		// The connection carries both the model data sources and the metadata binding used by
		// collectDimensions and locateDMRCube.
		MetadataConnection metadataConnection = memberCollection.getMetadataConnection();
        ExecutionEnvironment execEnv = environment.getRequestEnvironment().getExecutionEnvironment();
        
        List<IModelDataSource> dataSources = metadataConnection.getModelDataSources();

        // All cache, governor and capability preconditions are checked here; a null result skips
        // to the final null.
        IDataSource dataSource = isDMRExplicitMemberMAQueryOptimizationSupported(dataSources, environment, execEnv);
        if (dataSource != null)
        {
        	// Only the first MA_START_AT child is read; a query without one gives null.
        	MAStartAt startAtNode = (MAStartAt) maMetadataQuery.getFirstChildByType(MANodeTypeEnum.MA_START_AT);
        	if (startAtNode==null){
        		return null;
        	}
        	// Each path holds a level reference, then "->", then a member unique name, as split by
        	// collectDimensions and getHierarchyNameAndMunParts.
        	List<String> startAt = startAtNode.getPaths();
        	
        	try 
			{
        		
        		// retrieve cube
        		Set<IDimension> dimensions = collectDimensions(startAt, metadataConnection);
        		// If no path binds to a level with a dimension there is nothing to build a cube
        		// from.
        		if(dimensions.isEmpty()){
        			return null;
        		}
                // The cube wrapper is built from the collected dimensions and the single model
                // data source that the precondition check accepted.
                CubeWrapper cubeWrapper = DMRUtilities.createCubeWrapper(dimensions, dataSources.get(0), metadataConnection, execEnv.getGovernors());

        		// locateDMRCube may return null, which leads to the final null.
        		Cube cube = locateDMRCube(cubeWrapper, metadataConnection, dataSource, execEnv);
                if (cube != null)
                {

                	// Members are collected in the order of the start-at paths.
                	List<IMember> requestedMembers = new ArrayList<IMember>();
                	
                    // locate hierarchy and level
                	List<IHierarchy> hierarchies = cube.getHierarchies(true);
                    // Each path is resolved on its own. One path that does not match clears the
                    // list and stops the loop.
                    for (String expression:startAt) {
                    	Pair pair = getHierarchyNameAndMunParts(expression);
                    	String hierarchyName = (String) pair.getFirst();
                    	String[] munParts = (String[]) pair.getSecond();
                    	
                    	// Hierarchies are matched by exact name, and the loop breaks after the
                    	// first hierarchy with that name.
                    	for (IHierarchy aHierarchy:hierarchies){
                        	if (aHierarchy.getName().equals(hierarchyName)){
                        		// locate root members
                        		String childName = munParts[0].substring(1, munParts[0].length()-1);
                        		// The first MUN part with its brackets removed is looked up among
                        		// the members of the hierarchy's level 0.
                        		IMemberCubics member = (IMemberCubics) ((Level)(aHierarchy.getLevel(0))).getMembersOrderedMap().get(childName);
                        		// Descends one child level for each remaining MUN part, and stops
                        		// early if a child is not found.
                        		int i=1;
                        		// locate the member in the tree
                        		while (i<munParts.length&&member!=null){
                        			// With parts "[H]", "[A]", "[B]" the walk looks up "H" at the
                        			// root level, then child "A", then child "B".
                        			childName = munParts[i].substring(1, munParts[i].length()-1);
                        			member = (IMemberCubics) member.searchChildrenOrderedMap(childName);
                        			i++;
                        		}
                        		// if located then put it in contextmembers
                        		if (member==null||!member.getV5UniqueName().equals(expression)){
                        			// return null if one member doesn't match
                            		requestedMembers = null;
                        			break;
                        		}
                        		// The located member is wrapped in a ContextMember before it is
                        		// added to the result list.
                        		ContextMember requestedMember = new ContextMember();
                        		requestedMember.setMember(member);
                        		requestedMembers.add(requestedMember);
                        		// Leaves the hierarchy loop once the path has been handled.
                        		break;
                        	}
                    	}
                    	// A requested expression whose hierarchy is not found in the cube adds
                    	// nothing and does not stop the loop; the size check on return then gives
                    	// null.
                    	if (requestedMembers == null){
                    		break;
                    	}
                    }
                    // With three start-at paths of which only two resolved, the sizes 2 and 3
                    // differ, so the result is null.
                    return (requestedMembers != null && requestedMembers.size() == startAt.size()) ? requestedMembers : null;
                }
            } 
        	catch (Throwable t) 
        	{
                 // Any Throwable, including a path without the expected brackets or separators,
                 // gives null, the same result as every other unmet condition.
                 return null;
            }
        }
        return null;
    }
	/**
	 * Reuses, or creates and stores, a secured OLAP metadata provider for this model, locale, set
	 * of model data sources and security context. It then fetches the cube from the cube context
	 * manager under a key that also holds the member storage state, locale and model modification
	 * time.
	 */
	private static Cube locateDMRCube(CubeWrapper cubeWrapper,
			MetadataConnection metadataConnection, IDataSource dataSource, ExecutionEnvironment execEnv) {
        // locate cube
        Cube cube = null;
        // The execution environment's data sources are copied into a new list; if there are none
        // there is no cube to locate.
        List<IDataSource> ds = new ArrayList<IDataSource>();
        ds.addAll(execEnv.getDataSources());
        if (ds.isEmpty()) {
            return null;
        }
        String modelPath = metadataConnection.getModelPath();
        String localeStr = LocaleConverter.localeToStr(execEnv.getRequestEnvironment().getRunLocale());
		// One security context serves both the provider key and the cube key, so both caches
		// separate users with different security.
		SecurityContext securityContext = new SecurityContext(execEnv.getRequestEnvironment(), metadataConnection, ds, execEnv.getGovernors());
		MemberStorage.MemberStorageIdentifier memberProviderMRCKey = new DMRMemberStorage.DMRMemberStorageIdentifier(modelPath, localeStr, metadataConnection.getModelDataSources(), securityContext);

		// Requests that share the same storage identifier share one provider through the
		// multi-request context.
		SecuredOLAPMetadataProvider securedMetadataProvider = execEnv.getMultiRequestContext().getSecuredOLAPMetadataProvider(memberProviderMRCKey);

		if(securedMetadataProvider == null)
        {
	        // A new provider is initialized with the cube wrapper and stored under the key, so the
	        // next request with the same key skips this block.
	        IOLAPMetadataProvider metadataProvider = new DMRMetadataProvider();
	        MetadataQueryArguments metadataArgs = new MetadataQueryArguments(dataSource, execEnv, null);
	
	        securedMetadataProvider = new SecuredOLAPMetadataProvider(metadataProvider, metadataArgs);
	        securedMetadataProvider.initSAL(cubeWrapper, localeStr, securityContext);
	        execEnv.getMultiRequestContext()
            .setSecuredOLAPMetadataProvider(memberProviderMRCKey, securedMetadataProvider);
        }
		
		

        //Get the member storage from the SAL of the secured metadata provider
        String memberStorageTS = "";
        DMRMemberStorage requestContextMemberStorage = null;
        // The member storage is read from the provider's SAL; its string form is used below as
        // part of the cube key.
        requestContextMemberStorage = (DMRMemberStorage) securedMetadataProvider.getSAL().getMemberStorage();
        
        //Get a string representation of the current member storage state
        memberStorageTS = requestContextMemberStorage.toString();
        
        // Passport and envelope are used only to read the model modification time. That time is
        // part of the cube key, so a changed model gives a different key.
        String passport = execEnv.getRequestEnvironment().getCAMPassport();
        BIBusEnvelope envelope = execEnv.getRequestEnvironment().getRequestEnvelope();
        long modelModificationTime = CubeContextManager.getCubeContextManager().getModelModificationTime(metadataConnection, passport, envelope);
        CubeContextKey cubeKey = new CubeContextKey(modelPath, false, securityContext, memberStorageTS, localeStr, modelModificationTime); 
        // The cube wrapper, key and provider are passed together.
        cube = CubeContextManager.getCubeContextManager().getCube(cubeWrapper, cubeKey, securedMetadataProvider, true, execEnv);
		return cube;
	}


	/**
	 * For "[N].[D].[H].[L]->[H].[A].[B]", "]->[" is found at the end of "[L]". The offset of 3
	 * lands on the "[" after "->", so the MUN is "[H].[A].[B]" and its parts are "[H]", "[A]",
	 * "[B]". The whole expression split on dots gives "[H]" as its third part, so the hierarchy
	 * name is "H".
	 */
	static public Pair getHierarchyNameAndMunParts(String expression){
        int munStart = expression.indexOf("]->[")+"]->[".length()-1;
        String mun = expression.substring(munStart);
        String[] munParts = mun.split(MUN_PART_DELIMITER);
        String[] parts = expression.split(MUN_PART_DELIMITER);
        String hierarchyName = parts[2].substring(1, parts[2].length()-1);
		return new Pair(hierarchyName, munParts);		
	}

    /**
     * Splits each path at "->" and binds only the part before it. Only paths that bind to a level
     * with a non-null dimension add that dimension, and the set keeps each dimension once.
     */
    private static HashSet<IDimension> collectDimensions(
            List<String> expressoins, MetadataConnection metadataConnection)
    {
        // get dimensions
        HashSet<IDimension> dimensions = new HashSet<IDimension>();
        for (String expression:expressoins){
            String[] levelName = expression.split("->");
            IMetadata metadata = metadataConnection.bindMetadataReference(levelName[0]);
            if (metadata.getObjectType()==MetadataType.LEVEL){
                IDimension dim = ((ILevel)metadata).getDimension();
                if (dim!=null){
                    dimensions.add(dim);
                }
            }
        }
        return dimensions;
    }

    /**
     * Collects the Properties children of every Metadata element and checks them against the full
     * model signature. If that fails, it collects the Properties children of every Functions
     * element and checks them against the full functions signature, then the separators signature.
     * Extra properties do not prevent a match.
     */
    public static String getMAQueryTypeForCaching(Element metadataElement) {
        List<Object> metadataProperties = new ArrayList<Object>();
        List<Object> functionProperties = new ArrayList<Object>();
        
        for (Object ele:  metadataElement.elements(METADATA))
        {
            Element properties = ((Element)ele).element(PROPERTIES);
            // All property elements from every Metadata element are pooled, so the signature names
            // can be spread across several of them.
            metadataProperties.addAll(properties.elements());
        }
        
        boolean isFullModelMAQuery = false;

        // first check if it is the full model MA query
        if (metadataProperties.size() >= FULL_MODEL_MA_QUERY_SIGNATURE.length)
        {
            // The size check only skips the search when there are fewer properties than signature
            // names; each signature name must still be found among the name attributes.
            isFullModelMAQuery = true;
            for (String signature: FULL_MODEL_MA_QUERY_SIGNATURE)
            {
                boolean found = false;
                for (Object p : metadataProperties)
                {
                    Element property = (Element) p;
                    // Names are compared exactly against the "name" attribute of each property
                    // element.
                    String name = property.attributeValue(NAME);
                    
                    if (name.equals(signature))
                    {
                        found = true;
                        break;
                    }
                }
                if (!found)
                {
                    isFullModelMAQuery = false;
                    break;
                }
            }
            
        }
        if (isFullModelMAQuery)
        {
            // "Metadata" is returned only when all nine model signature names are present.
            return METADATA;
        }
        
        
        // Function properties are gathered only after the model check fails.
        for (Object ele:  metadataElement.elements(FUNCTIONS))
        {
            Element properties = ((Element)ele).element(PROPERTIES);
            functionProperties.addAll(properties.elements());
        }
        
        boolean isFullFDSMAQuery = false;
        // Requires at least six function properties and each of the six function signature names.
        if (functionProperties.size() >= FULL_FDS_MA_QUERY_SIGNATURE.length)
        {
            isFullFDSMAQuery  = true;
            for (String signature: FULL_FDS_MA_QUERY_SIGNATURE)
            {
                boolean found = false;
                for (Object p : functionProperties)
                {
                    Element property = (Element) p;
                    String name = property.attributeValue(NAME);
                    
                    if (name.equals(signature))
                 {
                        found = true;
                        break;
                    }
                }
                if (!found)
                {
                    isFullFDSMAQuery = false;
                    break;
                }
            }
            
        }
        
        if (isFullFDSMAQuery)
        {
            return FUNCTIONS;
        }
        
        //  now check if the query is format separators
        boolean isSeparatorMAQuery = false;
        // With only "/@decimalSeparator" and "/@listSeparator" there are 2 function properties,
        // below the 6 that the functions check needs, so only this check can pass.
        if (functionProperties.size() >= SEPARATOR_MA_QUERY_SIGNATURE.length)
        {
            isSeparatorMAQuery = true;
            for (String signature: SEPARATOR_MA_QUERY_SIGNATURE)
            {
                boolean found = false;
                for (Object p : functionProperties)
                {
                    Element property = (Element) p;
                    String name = property.attributeValue(NAME);
                    
                    if (name.equals(signature))
                    {
                        found = true;
                        break;
                    }
                }
                if (!found)
                {
                    isSeparatorMAQuery = false;
                    break;
                }
            }
            
        }
        
        if (isSeparatorMAQuery)
        {
            // Separator queries are classified the same as full function queries.
            return FUNCTIONS;
        }
        
        // Anything matching no signature is not classified for caching.
        return null;
    }

}
