package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5InaccessibleMember;
import com.norbevia.xqe.ast.v5Exp.V5MemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.util.V5MunUtil;
import com.norbevia.xqe.ast.v5Exp_new2.binding.V5NameBinding;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.exception.XQEAbortGetParametersQueryException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IQueryItemOfQuerySubject;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.missingMember.MissingMember;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.runtree.PlannedV5QuerySet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.olap.XMissingMemberValidate;
import com.norbevia.xqe.runtree.olap.querytemplates.CustomQueryFactory;
import com.norbevia.xqe.runtree.olap.querytemplates.MissingMemberValidateQuery;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.olap.provider.powercube.SetPowerCubeMemberExternalName;
import com.norbevia.xqe.transformation.v5.util.V5SubQueryBuilder;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqemoser.MoserHierarchy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Binds the V5 MUN to a V5 Bound MUN
 * 
 */
public final class BindV5MemberUniqueName extends Transformation
{

    // Regular expressions matching the [TMR]. and [TM]. prefixes of a physical name.
    private final static String TMR_PART = "\\[TMR\\]\\.";
    private final static String TM_PART = "\\[TM\\]\\.";
    private final static String TMR_PHYSICAL_START = "[TMR].";
    
    private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception",
            LogLevel.ERROR);

    /** Name of the 'all' member. */
    private static final String STR_ALL = "all";
    /** Separator between the parts of a unique name. */
    public static final String DOT_SEPARATOR = "].["; //$NON-NLS-1$
    
    /**
     * Constructor.
     */
    public BindV5MemberUniqueName(int[] passNumbers)
    {
        mName = "Bind V5 Member Unique Name Identifier.";
        mPassNumbers = passNumbers;
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_MEMBER_UNIQUE_NAME };
    }

    /**
     * Bind the V5MUN to:
     * ICube
     * IHierarchy
     * ILevel
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        V5MemberUniqueName memberDetails = (V5MemberUniqueName)node;
        V5BoundMemberUniqueName newNode = null;
        
        // Generate the bound MUN
        IMetadata[] md = new IMetadata[1];
        IMetadata memberDetailsMd = memberDetails.getMetadata();
        // For R2 Simpler Metadata use the returned hierarchy metadata to
        // decompose the logical and bind the external version
        if (memberDetailsMd != null && memberDetailsMd.isDMR() && memberDetailsMd instanceof MoserHierarchy)
        {
            // The level is found from the number of parts of the logical.
            newNode = convertSimplerV5MemberUniqueNameToV5BoundMemberUniqueName(memberDetails, environment);
        }
        else
        {
            newNode = convertV5MemberUniqueNameToV5BoundMemberUniqueName(memberDetails, environment, md);
            if( ( newNode == null )
                    && ( memberDetails.getMetadata() instanceof IQueryItemOfQuerySubject ) )
            {
                // If the v5MemberUniqueName identifies a query item of query subject, we don't have a problem.
                // The appropriate Query Item of Query Subject binding will be done in a different transformation.
                return;
            }
        }
        
        // Replace node in tree with newly generated node
        if (newNode != null)
        {
            // collect "member unique names" that the report author uses for report content (e.g. in detail and summary filters).
            RequestEnvironment reqEnv = environment.getRequestEnvironment();
            IXQEQueryNode dataItem = memberDetails.getAncestorOfType(V5NodeTypeEnum.DATAITEM);
            if (dataItem != null)
            {
                memberDetails.setPropertyValue("dataItemName", dataItem.getPropertyValue("name"));
                reqEnv.addMun(memberDetails, memberDetails.getNativeName());
            } 
            else
            {
                // report author may use member unique names in "special" contexts that are not associated with a data item, e.g.
                // - detail filters
                // - summary filters
                // - slicers
                // these uses are recorded below
                String contextName = null;
                if (memberDetails.getAncestorOfType(V5NodeTypeEnum.DETAILFILTER) != null)
                    contextName = "detailFilter";
                else if (memberDetails.getAncestorOfType(V5NodeTypeEnum.SUMMARYFILTER) != null)
                    contextName = "summaryFilter";
                else if (memberDetails.getAncestorOfType(V5NodeTypeEnum.V5_SLICER) != null)
                    contextName = "slicer";
                if (contextName != null)
                {
                    memberDetails.setPropertyValue("dataItemName", contextName);
                    reqEnv.addMun(memberDetails, memberDetails.getNativeName());
                }
            }
            
            node.exchange(newNode, false);
        }
        else if ( md[0] != null
                && md[0].getObjectType() == MetadataType.HIERARCHY )
             
        {
            IXQEQueryNode parentNode = node.getParent();
            // The second test is always true once the first holds, so this detaches the MUN
            // whenever the parent is of type 201101 with more than one child; a single-child
            // parent of that type falls through to the inaccessible member path so it keeps a
            // child.
            if ( ( parentNode.getType() == V5ExpNodeTypeEnum.V5_EXP_SET_FCN )
                    && (parentNode.getType() != V5ExpNodeTypeEnum.V5_EXP_SET_FCN || parentNode.getNumberChildren() != 1))
            {
                // The parent intersection has other children, so just remove this node
                node.detach();
            }
            else
            {
                // Replace the MUN with an inaccessible member of the hierarchy
                IXQENodeFactory nodeFactory = environment.getNodeFactory();
                V5InaccessibleMember inaccessibleMember = (V5InaccessibleMember)nodeFactory
                        .createNode(V5ExpNodeTypeEnum.V5_EXP_INACCESSIBLE_MEMBER);
                IHierarchy hierarchy = (IHierarchy)md[0];
                V5BoundModelIdentifier modelHierarchy = (V5BoundModelIdentifier)nodeFactory
                        .createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
                modelHierarchy.setMetadata(hierarchy);
                modelHierarchy.setIdentifier(hierarchy.getUniqueName());
                
                inaccessibleMember.addChild(modelHierarchy);
                inaccessibleMember.setNativeName(memberDetails.getNativeName());
                node.exchange(inaccessibleMember, false);
            }
        }
    }
    
    /**
     * Binds the logical MUN to a V5BoundMemberUniqueName node.
     * The logical is used to build the external version of the MUN.
     * 
     * @param memberDetails
     *            The V5MemberUniqueName node
     * @param environment
     *            Contains information about model and expression contexts.
     * @return a new V5BoundMemberUniqueName node.
     */
    
    private static V5BoundMemberUniqueName convertSimplerV5MemberUniqueNameToV5BoundMemberUniqueName(
            V5MemberUniqueName memberDetails, PlanningEnvironment environment)
    {
        MoserHierarchy hier = (MoserHierarchy)memberDetails.getMetadata();
        String logical = memberDetails.getLogical();
        ILevel level = null;
        String externalMUN = null;
        if(STR_ALL.equals(logical)){
            level = hier.getLevel(0);
            externalMUN = UniqueNameGenerator.createSingleNamePart(STR_ALL);
        }
        else
        {
            // A logical that fails to parse leaves level null, which is reported as an invalid MUN
            // below rather than producing a bound node.
            String[] parts = UniqueNameParser.parseNoThrow(logical);
            if(parts != null){
                // The level index equals the number of logical parts, with level 0 reserved for
                // the "all" member; for example a logical of two parts binds to level 2 and yields
                // an external MUN of three parts, "all" followed by the two parts.
                level = hier.getLevel(parts.length);
                externalMUN = UniqueNameGenerator.createSingleNamePart(STR_ALL);
                for(String s:parts){
                    externalMUN = UniqueNameGenerator.appendUniqueName(externalMUN, s);
                }
            }
        }
        if(level == null){
            throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_InvalidMUN, (String)memberDetails.getPropertyValue("physical"));
        }
        
        // The native name takes the form "<level V5 unique name>-><external MUN>", and the bound
        // node then copies it from memberDetails, so the setter must run before the copy.
        String normalizedMUN = level.getV5UniqueName()+"->" + externalMUN;
        memberDetails.setNativeName(normalizedMUN);
        XQENodeFactory nf = environment.getNodeFactory();
        V5BoundMemberUniqueName v5BoundMemberUniqueName = (V5BoundMemberUniqueName)nf.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME);
        v5BoundMemberUniqueName.setExternalMemberUniqueName(externalMUN);
        v5BoundMemberUniqueName.setLevel(level);
        v5BoundMemberUniqueName.setNativeName(memberDetails.getNativeName());
        // The logical of the bound node is set to the generated external MUN, not to the client
        // logical.
        v5BoundMemberUniqueName.setLogical(externalMUN);
        return v5BoundMemberUniqueName;
    }

    /**
     * Static method binds to the physical MUN to a V5BoundMemberUniqueName node
     * 
     * @param memberDetails
     *            The V5MemberUniqueName node
     * @param environment
     *            Contains information about model and expression contexts.
     * @return a new V5BoundMemberUniqueName node.
     */
    public static V5BoundMemberUniqueName convertV5MemberUniqueNameToV5BoundMemberUniqueName(
            V5MemberUniqueName memberDetails, PlanningEnvironment environment, IMetadata[] md)
    {
        // md is filled as a side effect so the caller can tell a hierarchy that failed to bind
        // from other failures.
        ILevel level = bindLevelUniqueName(memberDetails, environment, md);
        // A level may be returned yet binding still marked as failed, and either case yields null.
        if(level == null || V5MunUtil.isMunBindingFailed(memberDetails)){
            return null;
        }
        return createBoundMUNFromV5MUNAndLevel(memberDetails, environment, level);
    }
    
    /**
     * This method creates a bound MUN from a V5 MUN and a level. It is able to parse the physical
     * from the V5 MUN and create an external form as needed for the provider.
     * @param memberDetails The unbound MUN
     * @param environment The current planning environment
     * @param level The level that the MUN is in.
     * @return A V5BoundMemberUniqueName or null if binding failed
     */
    public static V5BoundMemberUniqueName createBoundMUNFromV5MUNAndLevel(V5MemberUniqueName memberDetails, PlanningEnvironment environment, ILevel level)
    {
        if(level == null){
            return null;
        }
        String providerCode = level.getHierarchy().getDimension().getCube().getModelDataSource().getInterface();
        if (DataSourceTypeEnum.isTMR(providerCode))
        {
            String physical = memberDetails.getPhysical();
            String tmPart = "[TM]";
            // The physical of memberDetails is rewritten in place, so later reads of the physical,
            // including the fallback below, see the [TMR]. form without ".[@MEMBER]".
            if (physical.contains(tmPart) || physical.contains(".[@MEMBER]"))
            {
                // insert an 'R' in the first element
                physical = physical.replaceFirst(TM_PART, TMR_PART);
                // Only the first ".[@MEMBER]" is removed.
                physical = physical.replaceFirst("\\.\\[@MEMBER\\]", "");
                memberDetails.setPhysical(physical);
            }
        }
        XQENodeFactory nf = environment.getNodeFactory();
        V5BoundMemberUniqueName v5BoundMemberUniqueName = (V5BoundMemberUniqueName)nf.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME);
        String externalMUN = V5MunUtil.getExternalMemberUniqueName(memberDetails, false);
        
        // if TMR and the external MUN can't be parsed (e.g. [TMR].[_Default Measure_]),
        // use the physical without its [TMR]. prefix
        if (DataSourceTypeEnum.isTMR(providerCode))
        {
            String[] munParts = UniqueNameParser.parseNoThrow(externalMUN);
            if (munParts == null) {
                // The fallback strips only the leading [TMR]. and keeps the rest of the physical
                // as it stands.
                externalMUN = memberDetails.getPhysical().replaceFirst(TMR_PART, "");
            }
        }
        
        // If the provider unique name is available, it is the value
        // used as the external member unique name.
        String providerUniqueName = memberDetails.getProviderUniqueName();
        // A provider unique name overrides both the TMR fallback and the escaped form, since the
        // escaping step below runs only when it is absent.
        if(providerUniqueName != null){
            externalMUN = providerUniqueName;
        }
        
        if(providerUniqueName == null && externalMUN != null &&
                level.getHierarchy().getDimension().getCube() != null){
            // If we're binding to a tm1, powercube or ROLAP provider, escape the external MUN
            if (DataSourceTypeEnum.isPowerCube(providerCode) || 
                DataSourceTypeEnum.isTM1(providerCode) ||
                DataSourceTypeEnum.isROLAP(providerCode))
            {
                // calculate escaped MUN needed for providers treating '[]' specially
                String newExternalMUN = V5MunUtil.getExternalMUNWithEscapedSquareBrackets(memberDetails, false);
                // if the external MUN was successfully re-calculated save it for further processing
                if (newExternalMUN != null)
                {
                    // A null result from the escaping call keeps the unescaped external MUN.
                    externalMUN = newExternalMUN;
                }
            }
        }
        
        v5BoundMemberUniqueName.setExternalMemberUniqueName(externalMUN);
        v5BoundMemberUniqueName.setLevel(level);
        v5BoundMemberUniqueName.setNativeName(memberDetails.getNativeName());
        
        // Keep the client specified logical on the bound MUN.
        if ( memberDetails.getLogical() != null) {
            v5BoundMemberUniqueName.setLogical(memberDetails.getLogical());
        }
        
        return v5BoundMemberUniqueName;
    }

    /**
     * Bind the hierarchy unique name to a level.
     */
	private static ILevel bindLevelUniqueName(V5MemberUniqueName memberDetails,
                                    PlanningEnvironment environment, IMetadata[] metadata)
    {
        // The model string is bound only when the node carries no metadata yet.
        String lun = memberDetails.getModel();
        
        IMetadata metaData = memberDetails.getMetadata();

        if (metaData == null)
        {
            V5NameBinding nameBinding = new V5NameBinding(environment);
            metaData = nameBinding.bindModelIdentifier(lun, false); 
            if (metaData == null) 
            {
                // Binding failure is recorded on the node and metaData stays null, so the method
                // ends up returning null without throwing.
                V5MunUtil.setPropertyMUNBinding(memberDetails, false);
            }
            else if (metaData instanceof IQueryItemOfQuerySubject)
            {
                memberDetails.setMetadata(metaData);
                // The metadata is stored on the node so that apply and passesNodeCondition both
                // hand it to the value binding.
                return null;
            }
        } 
        // The caller reads metadata[0] even when this method returns null or throws.
        metadata[0] = metaData;
        IHierarchy hierarchy = null;
        IMetadata newMetaData = null;
        ICube cube = null;
        // DMR metadata skips level resolution and goes straight to validation, where anything
        // other than a level is rejected.
        if (metaData != null && !metaData.isDMR())
        {
            // We need to perform binding to a level
            if(metaData.getObjectType() == MetadataType.HIERARCHY){
                hierarchy = (IHierarchy)metaData;
            }else{
                // It must be a level
                hierarchy = ((ILevel)metaData).getHierarchy();
            }
            
            // If the dimension is not shareable then set the cube name to the name of the dimension's cube.
            if(hierarchy.getDimension() != null && !hierarchy.getDimension().isShareable()
                    && environment.getCubeName() == null){
                cube = hierarchy.getDimension().getCube();
                if(cube != null){
                    // The cube name is set only once per environment; after that each MUN uses its
                    // own dimension's cube.
                    environment.setCubeName(cube.getName());
                }
            }
            
            if(cube == null){
                cube = hierarchy.getDimension().getCube();
            }

            IModelDataSource modelDataSource = cube.getModelDataSource();
            String providerCode = MetadataUtil.getProviderCode(cube);
            IDataSourceCapabilities capabilities = environment.getCapabilities(providerCode);
            
            // This would be the case where the provider wants XQE to do name binding and perform
            // a query to the provider.
            boolean queryProviderForLevels = capabilities != null && capabilities.isSupported("queryProviderForLevels");
            
            // Is validation at execution set to true for this provider?
            // If this feature is enabled and we are not
            // in Metadata request, then do validation at execution otherwise lets just
            // create a bound node.
            boolean forceMUNValidation = capabilities != null &&
                                             capabilities.isSupported("forceMUNvalidationAtExecution") &&
                                             !(environment.getRequestEnvironment().isMetadataRequest());
            
            if(hierarchy.isParentChild() || queryProviderForLevels || forceMUNValidation)
            {
                boolean usesLocalEngine = true;
                // Wrapped cubes, non-multidimensional sources and ROLAP always use the local
                // engine; other providers decide through the "v5.useLocalOLAP" capability.
                if(!(cube instanceof CubeWrapper) && modelDataSource.isMultidimensional()
                        && !DataSourceTypeEnum.isROLAP(providerCode)){
                    usesLocalEngine = capabilities.isSupported("v5.useLocalOLAP");
                }
                
                if (usesLocalEngine && DataSourceTypeEnum.isTM1(providerCode) &&
                    memberDetails.getParent() != null){

                    // For TM1 the query processing hint of the enclosing query decides:
                    // limitedLocal and minimizeLocal resolve the MUN with a custom query
                    // to the provider instead of the local engine.
                    V5Query v5Query = (V5Query)memberDetails.getAncestorOfType(V5NodeTypeEnum.QUERY);
                    String queryProcessing = null;
                    if (v5Query != null) {
                        queryProcessing = (String)v5Query.getPropertyValue(V5Query.QueryHint.QUERY_PROCESSING.getPropertyName());
                    }
                
                    if (queryProcessing != null)
                    {
                        XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
                        // With the TM1 compatibility flag, "limitedLocal", "minimizeLocal" and,
                        // only when the flag is on, "databaseOnly" use the custom query; any other
                        // value, or no hint, keeps the local engine.
                        usesLocalEngine = (!queryProcessing.equals("limitedLocal") &&
                        				   !queryProcessing.equals("minimizeLocal"));
                                
                        if (usesLocalEngine)
                        { 
                            // With the TM1 compatibility mode enabled, databaseOnly also
                            // resolves the MUN with a custom query.
                            boolean isTM1CompatibilityEnabled = config.getBooleanProperty("queryPlanning.enableTM1_101CompatibilityMode[@value]",false);

                            usesLocalEngine = (!isTM1CompatibilityEnabled ||
                                !queryProcessing.equals("databaseOnly"));
                        }
                    }
                }

                // This overrides any TM1 hint decision above.
                if (DataSourceTypeEnum.isTMR(providerCode))
                {
                    // TMR always uses the local engine.
                    usesLocalEngine = true;
                }
                if (usesLocalEngine)
                {
                    RequestEnvironment requestEnvironment = environment.getRequestEnvironment();
                    if(DataSourceTypeEnum.isTM(providerCode)
                        && requestEnvironment.isGetParametersRequest()
                        && requestEnvironment.getRequestParameters().hasUnresolvedParameters()){
                        // do not perform TM secondary query if we have a getParameters request with unresolved parameters
                        newMetaData = null;
                    }
                    else{
                        newMetaData = getLevelViaSecondaryV5Query(
                                memberDetails, 
                                environment, 
                                hierarchy);
                    }
                }
                else
                {
                    newMetaData = getLevelViaSecondaryCustomQuery(
                            memberDetails, 
                            environment, 
                            hierarchy);
                }
                
                // When only forced validation triggered the lookup, the looked-up level is
                // discarded and the model metadata is returned after the level check; the lookup
                // serves only to report missing members.
                if (hierarchy.isParentChild() ||
                    queryProviderForLevels)
                {
                    // Since a parent child hierarchy is not level based we are finished
                    return (ILevel)newMetaData;
                }
            }
        }
        
        // At this point we do validation. If we're bound to something that is not a level,
        // throw an exception.
        if (metaData  != null && metaData.getObjectType() != MetadataType.LEVEL)
        {
            // A hierarchy whose level was not resolved above also ends here, because its object
            // type is not LEVEL.
            throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_InvalidMUN,
                    (String)memberDetails.getPropertyValue("physical"));
        }

        return (ILevel)metaData;
    }

    /**
     * Get level via a secondary V5 query
     * @param v5MemberUniqueName The MUN to use in the query
     * @param environment Data about request
     * @param hierarchy The hierarchy
     * @return the level of the member, or null if the member was not found
     */
    private static IMetadata getLevelViaSecondaryV5Query(
            V5MemberUniqueName v5MemberUniqueName,
            PlanningEnvironment environment,
            IHierarchy hierarchy){

        IMetadata metaData = null;

        // Spawn a sub query that retrieves the member so its level can be determined.
        PlanningEnvironment subQueryEnvironment = V5SubQueryBuilder.createPlanningEnvironmentWithoutTracing(
                                        environment.getExecutionEnvironment(),
                                        environment);
 
        // Use the top level of the hierarchy for the member.
        ILevel tempLevel = hierarchy.getLevel(0);
        
        // Create a bound MUN based on the unbound MUN
        V5BoundMemberUniqueName v5BoundMemberUniqueName = createBoundMUNFromV5MUNAndLevel(v5MemberUniqueName, 
                                                                                           subQueryEnvironment, 
                                                                                           tempLevel); 
        ICube cube = hierarchy.getDimension().getCube();
        String providerCode = MetadataUtil.getProviderCode(cube);
        
        // Setup the following properties in query properties

        HashMap<String, Object> queryProperties = null;
        V5QuerySet v5QuerySet = null;
        
        // For ROLAP, pass an empty calculated default members mask list
        if (DataSourceTypeEnum.isROLAP(providerCode))
        {
            queryProperties = new HashMap<String, Object>() ;
            queryProperties.put("calculatedDefaultMembersMaskList", new ArrayList<Object>());
        }

        // For TM, skip the parameters validation of the sub query
        if (DataSourceTypeEnum.isTM(providerCode))
        {
            if (null == queryProperties) {
                queryProperties = new HashMap<String, Object>();
            }
             queryProperties.put("skipParametersValidation", Boolean.TRUE);
        }
        v5QuerySet = V5SubQueryBuilder.createSingleMemberQuery(v5BoundMemberUniqueName,
                subQueryEnvironment, queryProperties);
        
        RequestEnvironment subRequestEnvironment = subQueryEnvironment
                .getRequestEnvironment();
        ExecutionEnvironment execEnv = null;
        ExecutionEnvironmentContext env = null;
        XDataContext dataContext = null;
        IMember theMember = null;
        try
        {
            PlannedV5QuerySet plannedQuery = QueryPlanner.getInstance().planQuery(
                    v5QuerySet, subQueryEnvironment);

            // mark the sub query environment as being in use
            subQueryEnvironment.setPlanningActive(subRequestEnvironment);

            execEnv = subQueryEnvironment.getExecutionEnvironment();
            env = ExecutionEnvironmentContext.enter(execEnv);
            dataContext = execEnv.pushDataContext();
            IHybridResultSet hybridResultSet = V5SubQueryBuilder.executeSubQuery(dataContext,
                    plannedQuery);
            try
            {
                theMember = V5SubQueryBuilder.getMemberFromSubQuery(hybridResultSet);
            }
            finally
            {
                hybridResultSet.release();
            }

        }
        catch (XQEAbortGetParametersQueryException xqe){
            // A getParameters abort skips the missing member report and leaves the sub query
            // environment active.
            return null;
        }
        catch (Throwable e)
        {
            mErrorLogger.log(e);
            
            if( !environment.getRequestEnvironment().isValidateRequest()){
                // Is validation at execution set to true for this provider?
                // If this feature is enabled and we are not
                // in Metadata request, then do validation at execution otherwise lets just
                // create a bound node.
                IDataSourceCapabilities capabilities = environment.getCapabilities(providerCode);
                boolean forceMUNValidation = capabilities != null &&
                                                 capabilities.isSupported("forceMUNvalidationAtExecution") &&
                                                 !(environment.getRequestEnvironment().isMetadataRequest());

                String providerMun = V5MunUtil.getExternalMemberUniqueName(v5MemberUniqueName, false);
                if (forceMUNValidation)
                {
                    // With forced validation a missing member fails the request instead of only
                    // adding a message.
                    throw new XQERuntimeException(XQEMessageKeys.PLN_MissingMembers, providerMun);
                }
                
                int aSeverity = 1;
                environment.getResponseMessageFolder().appendPlanningResponseMessage(
                        new ResponseMessage(
                                aSeverity,
                                ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
                                XQEMessageKeys.PLN_MissingMembers,
                                providerMun));
            }
            else
            {
                Map<String, MissingMember> missingMemberList = environment
                        .getRequestEnvironment().getRequestMissingMembers();
                // Validate requests collect the missing member for the response instead of adding
                // a planning message.
                XMissingMemberValidate.collectMissingMembers(v5MemberUniqueName, "", "", missingMemberList);
            }
        }
        finally
        {
            if (execEnv != null && dataContext != null)
            {
                execEnv.popDataContext(dataContext);
            }

            if (env != null)
            {
                env.exit();
            }
        }
        subQueryEnvironment.setPlanningInactive();        // deactivate the environment
        
        // Reached both when the query found nothing and after a caught failure, so outside forced
        // validation a failure adds a second, identical missing member message.
        if(theMember == null) {
            
            // Is validation at execution set to true for this provider?
            // If this feature is enabled and we are not
            // in Metadata request, then do validation at execution otherwise lets just
            // create a bound node.
            if( !environment.getRequestEnvironment().isValidateRequest()){

                IDataSourceCapabilities capabilities = environment.getCapabilities(providerCode);
                boolean forceMUNValidation = capabilities != null &&
                                                 capabilities.isSupported("forceMUNvalidationAtExecution") &&
                                                 !(environment.getRequestEnvironment().isMetadataRequest());
                String providerMun = V5MunUtil.getExternalMemberUniqueName(v5MemberUniqueName, false);
                if (forceMUNValidation)
                {
                    throw new XQERuntimeException(XQEMessageKeys.PLN_MissingMembers, providerMun);
                }
            }
            
            int aSeverity = 1;
            String providerMun = V5MunUtil.getExternalMemberUniqueName(v5MemberUniqueName, false);
            environment.getResponseMessageFolder().appendPlanningResponseMessage(
                    new ResponseMessage(
                            aSeverity,
                            ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
                            XQEMessageKeys.PLN_MissingMembers,
                            providerMun));
            
            return null;
        }
        
        ILevel memberLevel = theMember.getLevel();    
        
        // For TMR outside of validate requests, set the physical from the
        // unique name of the member found on the server
        if ((DataSourceTypeEnum.isTMR(providerCode))
            && !(environment.getRequestEnvironment().isValidateRequest()))
        {
            // This replaces the physical with "[TMR]." followed by the server unique name, so
            // later external MUN building uses the server form.
            StringBuffer sb = new StringBuffer(TMR_PHYSICAL_START);
            sb.append(theMember.getUniqueName());
            v5MemberUniqueName.setPhysical(sb.toString()); 
        }
        
        // The level is looked up by index on the model hierarchy so the returned metadata belongs
        // to this hierarchy, not to the sub query result.
        metaData = hierarchy.getLevel(memberLevel.getIndex());
        return metaData;
    }
    
    /**
     * Get level via a secondary custom query
     * @param v5MemberUniqueName The MUN to use in the query
     * @param environment Data about request
     * @param hierarchy The hierarchy
     * @return the level of the member, or null if the member was not found
     */
    private static IMetadata getLevelViaSecondaryCustomQuery(
            V5MemberUniqueName v5MemberUniqueName,
            PlanningEnvironment environment,
            IHierarchy hierarchy){
        
        IMetadata metaData = null;
        
        ICube cube = hierarchy.getDimension().getCube();

        // For TM1 and PC, the MUN strings going to the missing member validate query
        // also need to be XML escaped
        String providerCode = MetadataUtil.getProviderCode(cube);
        // Only TM1 and PowerCube names are XML escaped, because auto escaping of the query
        // parameter is turned off below.
        boolean isForXML =  DataSourceTypeEnum.isTM1(providerCode) ||
        		DataSourceTypeEnum.isPowerCube(providerCode);
        
        String providerMun = null;
        
        if (DataSourceTypeEnum.isTM1(providerCode))
        { 
            // For TM1 use the MUN with escaped square brackets
            providerMun = V5MunUtil.getExternalMUNWithEscapedSquareBrackets(v5MemberUniqueName, isForXML);
        }
        else
        { 
            providerMun = V5MunUtil.getExternalMemberUniqueName(v5MemberUniqueName, isForXML);
        
            if (DataSourceTypeEnum.isEssbase(providerCode))
            {
                // Names without "].[" have a single part and are passed on unchanged.
                if (providerMun.lastIndexOf(DOT_SEPARATOR) >= 0)
                {
                    try
                    {
                        String[] parts = UniqueNameParser.parse(providerMun);

                        // For example, a four-part Essbase name keeps only parts 2 and 3 as
                        // "[p2].[p3]"; a parse error is only logged and leaves the name as built.
                        if (parts.length > 2)
                        {
                            // Keep only the last two parts of the unique name
                            providerMun = UniqueNameGenerator.createUniqueName(
                                    parts[parts.length - 2], parts[parts.length - 1]);
                        }
                    }
                    catch (UniqueNameParserException u)
                    {
                        XQEDebugLog.err.println("Error parsing essbase unique name " + providerMun);
                    }
                }
            }        
            
            else if (DataSourceTypeEnum.isPowerCube(providerCode)) 
            {
                // Build the PowerCube external member name
                providerMun = SetPowerCubeMemberExternalName.buildPowerCubeMemberExternalName(
                        providerMun, hierarchy, true); 
            }
        }

        MissingMemberValidateQuery mMValidateQuery = (MissingMemberValidateQuery) CustomQueryFactory.createCustomQuery(
                "MissingMemberValidateQuery", cube);
        
        mMValidateQuery.setMemberName(providerMun);
        // Turn off the auto escaping as we've done it here.
        mMValidateQuery.setEscapeParameters(false);

                    
        try
        {
            ExecutionEnvironment execEnv = environment.getExecutionEnvironment();
            // Entering the context and pushing the data context happen inside the try, so a
            // failure here goes to the missing member handling below.
            ExecutionEnvironmentContext env = ExecutionEnvironmentContext.enter(execEnv);
            XDataContext dataContext = execEnv.pushDataContext();
            IMember theMember = null;
            try
            {
                IHybridResultSet hybridResultSet = mMValidateQuery.execute(dataContext);
                try
                {
                    theMember = V5SubQueryBuilder.getMemberFromSubQuery(hybridResultSet);
                }
                finally
                {
                    hybridResultSet.release();
                }
               
            }
            finally
            {
                // Pops and exits even when execution or reading the member throws, before the
                // outer catch reports the failure.
                execEnv.popDataContext(dataContext);
                env.exit();
            }
            
            if(theMember == null) {

                int aSeverity = 1;
                environment.getResponseMessageFolder().appendPlanningResponseMessage(
                        new ResponseMessage(
                                aSeverity,
                                ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
                                XQEMessageKeys.PLN_MissingMembers,
                                providerMun));
                
                return null;
            }
            
            IDataSourceCapabilities capabilities = environment.getCapabilities(providerCode);
            boolean queryProviderForLevels = capabilities != null && capabilities.isSupported("queryProviderForLevels");
            if (queryProviderForLevels )
            {
                // The server unique name is kept so that the bound MUN later uses it as its
                // external name, overriding all other forms.
                v5MemberUniqueName.setProviderUniqueName(theMember.getUniqueName());
            }
            
            ILevel memberLevel = theMember.getLevel();
            metaData = hierarchy.getLevel(memberLevel.getIndex());
        }
        catch (Throwable e)
        {
            mErrorLogger.log(e);
            
            if( !environment.getRequestEnvironment().isValidateRequest()){
                // Is validation at execution set to true for this provider?
                // If this feature is enabled and we are not
                // in Metadata request, then do validation at execution otherwise lets just
                // create a bound node.
                IDataSourceCapabilities capabilities = environment.getCapabilities(providerCode);
                boolean forceMUNValidation = capabilities != null &&
                                                 capabilities.isSupported("forceMUNvalidationAtExecution") &&
                                                 !(environment.getRequestEnvironment().isMetadataRequest());
                if (forceMUNValidation)
                {
                    throw new XQERuntimeException(XQEMessageKeys.PLN_MissingMembers, providerMun);
                }
                
                int aSeverity = 1;
                environment.getResponseMessageFolder().appendPlanningResponseMessage(
                        new ResponseMessage(
                                aSeverity,
                                ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
                                XQEMessageKeys.PLN_MissingMembers,
                                providerMun));
            }
            else
            {
                Map<String, MissingMember> missingMemberList = environment
                        .getRequestEnvironment().getRequestMissingMembers();
                XMissingMemberValidate.collectMissingMembers(v5MemberUniqueName, "", "", missingMemberList);
            }
        }
        return metaData;
    }
    
    /**
     * Checks whether this node can be converted to a V5 bound MUN.
     * 
     * @param node
     *            The V5 MUN node.
     * @param environment
     *            The environment holding various data about the request.
     * @return true if the V5 MUN node can be made into a V5 Bound MUN node,
     *         else false.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        V5MemberUniqueName memberDetails = (V5MemberUniqueName)node;
        // Nodes already marked as failed are skipped so the binding is not attempted again.
        if (V5MunUtil.isMunBindingFailed(memberDetails))
        {
           traceNodeCondition(false, "The V5MemberUniqueName node binding failed.", trace);
            return false;
        }
        
        if ( memberDetails.getMetadata() instanceof IQueryItemOfQuerySubject )
        {
            // This node should be handled by a different transformation. Fail gracefully.
            traceNodeCondition(false, "BindV5ValueUniqueName should be applied.", trace);
            return false;
        }
                
        traceNodeCondition(true, "The node is a valid V5MemberUniqueName node that can be converted to V5BoundMemberUniqueName.", trace);
        return true;
    }
}
