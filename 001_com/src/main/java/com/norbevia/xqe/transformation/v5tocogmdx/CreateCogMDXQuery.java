package com.norbevia.xqe.transformation.v5tocogmdx;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXFromCube;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5BoundParameter;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.datasource.ProviderCapabilites;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.model.AbstractDataSource;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.providers.IDataProvider;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.TabStreamWrapper;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.ConnectionUtil;
import com.norbevia.xqe.util.Governors;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Create a Norbevia MDX query node, and attach MDXQuery/MDXFromCube, move query settings, agregates, calculation, filter under MDXQuery node
 * Note: the MDX Query node need to be under a v5QRD node 
 * Pass 2, convert v5->cogMDX query and Move nodes
 */
public final class CreateCogMDXQuery extends Transformation {

	/**
	 * Constructor
	 */
	public CreateCogMDXQuery() {
		// Registered for planning pass 2 only, on nodes of type 101055, which apply casts to
		// V5QueryResultDefinition.
		mName = "Convert QRD to CogMDX query";
		mPassNumbers = new int[] { 2 };
		mTypes = new int[] { V5NodeTypeEnum.QUERYRESULTDEFINITION };
	}

	/**
	 * perform the transformation
	 * 
	 * @param olapNode
	 * @param environment
	 */
	public void apply(IXQEQueryNode olapNode, PlanningEnvironment environment) {
		// The QRD node is replaced by a new MDXQuery that gets an MDXFromCube child; the QRD's
		// children move under the MDXQuery in the exchange below.
		IXQENodeFactory nodeFactory = environment.getNodeFactory();

		MDXQuery mdxQuery = (MDXQuery) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_QUERY);	// Align olap node type
		MDXFromCube mdxFrom = (MDXFromCube) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_FROM_CUBE);
		
		// Read these before the exchange, while olapNode is still the QRD in the tree.
		String refQuery = ((V5QueryResultDefinition) olapNode).getRefQueryProperty();
		String qrdV5Name = (String) ((V5QueryResultDefinition) olapNode).getPropertyValue("name");

		//get V5 MetaData
		//
		V5QuerySet v5QuerySet = (V5QuerySet) olapNode.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
		// refQuery is assumed to name a query in the set; passesQueryCondition throws if it does
		// not, so a null here is not handled.
		V5Query v5Query = v5QuerySet.getV5Query(refQuery);
		//set if the query is a DMR
		//
		mdxQuery.setPropertyValue("isDMR", v5Query.isDMR());
		mdxQuery.setPropertyValue("shape", ((V5QueryResultDefinition) olapNode).getShapeProperty());
		// set if the query is a REL_OVER_DMR
		if (v5Query.getPropertyValue("REL_OVER_DMR")!=null)
			mdxQuery.setPropertyValue("REL_OVER_DMR", Boolean.TRUE);
		else
			mdxQuery.setPropertyValue("REL_OVER_DMR", Boolean.FALSE);
		mdxQuery.setPropertyValue(	V5Query.QueryHint.QUERY_INTENT.getPropertyName(), 
									v5Query.getPropertyValue(V5Query.QueryHint.QUERY_INTENT.getPropertyName()));

		//if running in dashboard scenario
        //
        String dashboardHint = (String)v5Query.getPropertyValue(V5Query.QueryHint.DASHBOARD.getPropertyName());
        // Only whether the dashboard hint is present matters, not its value; the query then gets
        // fresh interactive governors.
        if (dashboardHint != null) {
			mdxQuery.setGovernors(new Governors());
        	mdxQuery.getGovernors().setInteractive();
        }

		IXQEQueryNode[] boundItems;
        // Check if the query is constant by having no bound identifiers or members 
        // and all parameters are literals
        int[] boundItemTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME, V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER };        
        // A query counts as constant only when it has no bound identifiers or members and every
        // bound parameter is a literal; one non-literal parameter is enough to rule it out.
        boundItems = v5Query.getOriginalV5Query().getDescendantsOfTypes(boundItemTypes, false);
        IXQEQueryNode[] boundParameters = v5Query.getOriginalV5Query().getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER, false);
        boolean hasNonLiteralParameter = false;
        for (IXQEQueryNode para : boundParameters) {
        	if (!((V5BoundParameter)para).isLiteral()) {
        		hasNonLiteralParameter = true;
        		break;
        	}
        }
        // This must run before getCubeFromModelPath, which reads isConstantQuery to decide on
        // local processing.
        if (boundItems.length == 0 && !hasNonLiteralParameter) {
			mdxQuery.setIsConstantQuery();
        }
        
        // get mdx query set and find relevant source node
        IXQEQueryNode[] sourceCubes;
        // get the cube from the from
        ICube cube = null;
        int sourceType = V5NodeTypeEnum.SOURCE;
        // The V5Query is assumed to have a source child; a missing one fails at the next line.
        V5Source source = (V5Source) v5Query.getFirstChildByType(sourceType);
        sourceCubes = source.getChildrenOfType(OLAPNodeTypeEnum.MDX_FROM_CUBE);
        if (sourceCubes.length > 0) {
            cube = ((MDXFromCube) sourceCubes[0]).getCube();
        } else {
        	// With no cube already under the source, one is found from the bound metadata or built
        	// from the model path; it may still be null.
        	cube = getCubeFromModelPath(nodeFactory, olapNode, environment, mdxQuery);
        }
        // A null cube means a relational query; the model is bound in place of a cube.
        if (cube == null) {
        	// further changes fails with relational, since it fails to find the models
        	// we will just pass the model through to the query
        	mdxFrom.bind(source.getModel());
        }
        else {
            // for relational queries, the governors from v5 query will be used
            mdxFrom.bind(cube);
            if (cube instanceof CubeWrapper) {
                CubeWrapper cubeWrapper = (CubeWrapper)cube;
                // Existing wrapper governors are kept; the v5 query's governors are used only when
                // the wrapper has none.
                if (cubeWrapper.getGovernors() == null) {
                    cubeWrapper.setGovernors(v5Query.getGovernors());
                }
            }
        }

		// Let the MDX query know if it is for crosstab...
		RSAPIDataset rsApiDataSetNode = (RSAPIDataset) olapNode.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
		// Assumes an RSAPIDataset ancestor exists; without one this line fails.
		if (rsApiDataSetNode.isListReport()) {
			mdxQuery.setPropertyValue("isListReport", Boolean.TRUE);
		}
		rsApiDataSetNode.setForOLAPQuery(true);
		// move the 1 query set node as the children of MDX query
		olapNode.exchange(mdxQuery, true);
		mdxQuery.addChild(mdxFrom);
        // bind property, where this olap block was created from
		mdxQuery.setRefQueryProperty(refQuery);
		
		// bind qrd name property for stitched queries
		mdxQuery.setV5NameProperty(qrdV5Name);
		if (!((V5QueryResultDefinition) olapNode).isExecutionSupported()) {
			mdxQuery.setExecutionNotSupported();
		}
		// check if it is a masterDetail query
		if (v5Query.isSingleQueryMasterDetail()) {
			mdxQuery.setSingleQueryMasterDetail(true);
		}
		
        // This call dereferences cube, so it is skipped for a null cube; it must come before the local
        // processing check below, which reads the capabilities it sets up.
        if (cube != null) {
            resolveDataSourceCapabilities(environment, mdxQuery, cube);
        }
        
        // OLAP queries ALWAYS use local query processing,
        //  unless this is a relational query.
        if (cube != null && mdxQuery.getPropertyValue("useLocalQueryProcessing") == null) {
            // Cube wrappers and queries that are not remote OLAP always use local processing; only
            // remote OLAP sources are asked.
            if (cube instanceof CubeWrapper || !mdxQuery.isRemoteDatasourceOLAP()) {
                mdxQuery.setUseLocalQueryProcessing(true);
            }
            else {
        		// Check if a skipLocalQueryProcessing query hint matches the provider
        		//
        		String providerCode = MetadataUtil.getProviderCode(cube);
        		String queryProcessing = (String) v5Query.getPropertyValue(V5Query.QueryHint.QUERY_PROCESSING
        																	.getPropertyName());
        		boolean usesLocalEngine = true;

        		if (DataSourceTypeEnum.isTM1(providerCode) && (queryProcessing != null)) {
        			// For TM1, minimizeLocal is rewritten on the v5 query itself to limitedLocal,
        			// so later steps see the new value.
        			if (queryProcessing.equals("minimizeLocal")) {
        				v5Query.setPropertyValue(V5Query.QueryHint.QUERY_PROCESSING.getPropertyName(), "limitedLocal");
        			}
        
        			XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        			// compatibility mode is off by default.  If it is on, a query processing
        			// setting of databaseOnly for TM1 skips the local engine.
        			usesLocalEngine = !config.getBooleanProperty("queryPlanning.enableTM1_101CompatibilityMode[@value]", false) || 
        								!queryProcessing.equals("databaseOnly");
        		}
        
        		if (usesLocalEngine) {
        			/*
        			 * Ask providers if they want thier queries planned locally
        			 */
        			IDataSourceCapabilities capabilities = mdxQuery.getCapabilities();
        			// The provider capability v5.useLocalOLAP decides this, so false is stored
        			// explicitly when it is not supported.
        			mdxQuery.setUseLocalQueryProcessing(capabilities.isSupported("v5.useLocalOLAP"));
        		}
            }
        }
	
		// Checked after the exchange, so this searches the children moved in from the QRD.
		IXQEQueryNode[] v5MemberSetReferences = mdxQuery.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBERSET_REFERENCE, false);
		if(v5MemberSetReferences.length > 0) {
			mdxQuery.setPropertyValue("hasMemberSetReference", Boolean.TRUE);
		}
		
	}


    /*
     * Update the capabilities and execution environment in order to futher the query transformations. 
     * @param environment
     * @param mdxQuery
     * @param cube
     */
    private void resolveDataSourceCapabilities(PlanningEnvironment environment, MDXQuery mdxQuery, ICube cube) {
        
        // Kept to use as the data source type when none has been resolved, and to pick the
        // provider for capability resolution.
        String queryDataSource = mdxQuery.getDataSourceType();

        // check if we need to resolve the query capabilites
        IModelDataSource modelDS = cube.getModelDataSource();
        // A dummy model data source skips connection and locale lookup; its capabilities come from
        // ConnectionUtil directly.
        if (!modelDS.isDummy()) {
           
            MetadataConnection c = cube.getModelDataSource().getConnection();
            // Falls back to the planning environment's metadata connection when the model data
            // source has none.
            if (c == null) {
                c = environment.getMetadataConnection();
            }
            Locale locale = c.getContentLocale();

            RequestEnvironment requestEnv = environment.getRequestEnvironment();
            ExecutionEnvironment executionEnv = requestEnv.getExecutionEnvironment();

            IDataSource dataSource = executionEnv.getOrAddDataSource(modelDS); 
            if (dataSource instanceof AbstractDataSource) {
                
                // Only cube wrappers used for DMR or relational style queries get a type taken
                // from the query.
                if (cube instanceof CubeWrapper && 
                        (mdxQuery.isDMR() || mdxQuery.isRelationalStyleQuery()||mdxQuery.isRelationaCrosstab())) {
                    try {
                        // getType throws if no data source type has been resolved yet
                        dataSource.getType();
                    } catch (Exception e) {
                        // There is no connection resolved datasource type for the data source,
                        // so assume that the data source is the same as from the query.
                        ((AbstractDataSource)dataSource).setType(queryDataSource);
                    }
                }
            }

            IDataSourceCapabilities capabilities = null;
            // JDBC sources read capabilities from the connection; if that fails they are left
            // unset to resolve later.
            if (DataSourceTypeEnum.isJDBC(dataSource.getType())) {
                try {
                    capabilities = ConnectionUtil.getCapabilitiesFromJDBCConnection(executionEnv, dataSource);
                }
                catch (Exception e) {
                    // will attempt to resolve it later.
                }
            } else {
                capabilities = ProviderCapabilites.getInstance().getOrAddDatasourceCapabilities(dataSource);
                
                // When no cached capabilities exist, the provider for the query's type resolves
                // them itself, and nothing is set here.
                if(capabilities == null){
                    
                    IDataProvider provider = ProviderManager.getInstance().getProvider(queryDataSource);
                    
                    provider.resolveDataSourceCapabilities(
                                                executionEnv, 
                                                dataSource, 
                                                locale);
                }
            }

            if (capabilities != null) {
                dataSource.setCapabilities(capabilities);
            }

        } else {
            RequestEnvironment requestEnv = environment.getRequestEnvironment();
            ExecutionEnvironment executionEnv = requestEnv.getExecutionEnvironment();
            IDataSource dataSource = executionEnv.getOrAddDataSource(modelDS); 
            ConnectionUtil.getCapabilitiesFromDummyDataSource(dataSource);
        }        
    }
    
	/**
	 * check the query condition
	 * these are the conditions that need to be met before this transform can be applied
	 * @param node
	 * @param environment
	 * @return <code> true </code> if the condition was met, false otherwise
	 */
	public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		boolean status = false;
		String refQuery = ((V5QueryResultDefinition) node).getRefQueryProperty();
		
		// Looked up from the root query set, whereas apply uses the nearest 101002 ancestor.
		V5QuerySet v5QuerySet = V5QuerySet.getRootQuerySet(environment, node);
		V5Query v5Query = v5QuerySet.getV5Query(refQuery);
		if (null == v5Query) {
			throw new XQERuntimeException(	XQEMessageKeys.GEN_NotYetSupported_INTERNAL,
											"CreateCogMDXQuery requires v5Query");
		}

		// a QRD with multiple edges is always planned as an MDX query
		if (node.getNumberChildrenOfType(V5NodeTypeEnum.EDGE) > 1) {
			traceQueryCondition(	true,
									"The QRD has more than one edge, planned as MDX query.",
									trace);
			return true;
		}

		// validate if this is an explictly relational data source query
		V5Source source = (V5Source) v5Query.getChildrenOfType(V5NodeTypeEnum.SOURCE)[0];
		Object o = source.getPropertyValue("relational");
		if (o instanceof Boolean && (Boolean) o) {
			traceQueryCondition(false,
							"Query is explicitly marked as being relational.", 
							trace);
			return false;
		}
		
		// a tabular query spans multiple cubes
		if (!v5Query.isTabular()) {
			status = true;
			traceQueryCondition( status, 
								"The MDX Query rely on a single cube, we could plan it.", 
								trace);
		} else {
			traceQueryCondition(	status,
									"The MDX Query belong to multiple cube, we need some query decomposition first or ...",
									trace);
		}
		return status;
	}

    private ICube getCubeFromModelPath(IXQENodeFactory nodeFactory,
                                       IXQEQueryNode olapNode,
                                       PlanningEnvironment environment,
                                       MDXQuery mdxQuery)
    {
        ICube cube = null;
        String refQuery = ((V5QueryResultDefinition) olapNode).getRefQueryProperty();
        V5QuerySet v5QuerySet = (V5QuerySet) olapNode.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        V5Query v5Query = v5QuerySet.getV5Query(refQuery);
        V5Source source = (V5Source)v5Query.getFirstChildByType(V5NodeTypeEnum.SOURCE);
        // Check if we have a cube wrapper in the source already
        Object flag = source.getPropertyValue("needTabularStream");
        // A CubeWrapper stored under needTabularStream is used once and then removed, so a second
        // pass falls through to the normal lookup.
        if (flag != null && flag instanceof CubeWrapper) {
            cube = (ICube)flag;
            mdxQuery.setIsRelationalStyleQuery();
            source.removeProperty("needTabularStream");
        }
        else {
			// Check if the source needs to be queried over a tabular stream
			boolean bUseTabStream = source.needQueryOverTabularStream();
            if (!bUseTabStream) {
                IXQEQueryNode[] identifiers =
                    v5Query.getOriginalV5Query().getDescendantsOfType(
                            V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
                IXQEQueryNode[] members =
                    v5Query.getOriginalV5Query().getDescendantsOfType(
                            V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME, false);
                List<IXQEQueryNode> messageContext = new ArrayList<IXQEQueryNode>();
                List<IMetadata> metadataRef = new LinkedList<IMetadata>();                
                for (IXQEQueryNode identifier : identifiers) {
                    IMetadata metadata = ((V5BoundModelIdentifier)identifier).getMetadata();
                    if (metadata != null) {
                        metadataRef.add(metadata);
                        messageContext.add(identifier);
                    }
                }
                for (IXQEQueryNode member : members) {
                    IMetadata metadata = ((V5BoundMemberUniqueName)member).getMetadata();
                    if (metadata != null) {
                        metadataRef.add(metadata);
                        messageContext.add(member);
                    }
                }
    			// Parameters are consulted only when the query has no bound identifiers or members
    			// at all.
    			if (identifiers.length == 0 && members.length == 0) {
    				// Get parameters
    	            IXQEQueryNode[] parameters =
    	                v5Query.getOriginalV5Query().getDescendantsOfType(
    	                                   V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER, false);
                    for (IXQEQueryNode parameter : parameters) {
                        IMetadata metadata = ((V5BoundParameter)parameter).getMetadata();
                        if (metadata != null) {
                            metadataRef.add(metadata);
                            messageContext.add(parameter);
                        }
                    }
                }
    			// Metadata resolving to no cube is skipped; two different cubes throw, with every
    			// contributing node as message context.
    			for (IMetadata metadata : metadataRef) {
                    ICube metadataCube = MetadataUtil.getCube(metadata);
    				if (metadataCube != null && cube == null) {
    					cube = metadataCube;
    				}
    				else if (metadataCube != null && cube != null && cube != metadataCube)
    				{
                        XQEMessage message = new XQEMessage(XQEMessageKeys.PLN_UnsupportedQueryReferenceMultipleCubes, messageContext);
                        throw new XQERuntimeException(message);
    				}
                    
                }
            }
            else {
                // A constant query over a tabular stream is forced to local processing.
                if (mdxQuery.isConstantQuery()) {
                    mdxQuery.setUseLocalQueryProcessing(true);
                }
            }
            if (cube == null) {
    			// Somehow we still dont have a cube
    			// Check to see if the source indicated that it needed the cubeWrapper
    			String modelPath = null;
    			String modelType = null;
    			
    			IXQEQueryNode src = v5Query.getFirstChildByType(V5NodeTypeEnum.SOURCE);
                //  A cubeWrapper is required by:
                //    - tmt ops (for sorting) that wrap dimension items
                //    - a source that needs a query over a tabular stream
                //    - DMR queries
                boolean forceCreateCubeWrapper = bUseTabStream;
               

                if (!forceCreateCubeWrapper) {
                    int[] opTypes = { V5NodeTypeEnum.QUERYOPERATION, V5NodeTypeEnum.JOINOPERATION };
                    IXQEQueryNode[] ops = source.getChildrenOfTypes(opTypes);
                    forceCreateCubeWrapper = (ops.length > 0);
                }

                if (src != null) {
                    modelPath = (String)src.getPropertyValue("model");
                    if (modelPath != null) {
                        modelPath = modelPath.trim();
                        // A blank model path is treated as absent so the query set's modelPath is
                        // tried.
                        if (modelPath.length() == 0) {
                            modelPath = null;
                        }
                    }
                }

                if (modelPath == null) {
                    // if we still don't have a modelPath, lets look at the querySet
                    modelPath = (String)v5QuerySet.getPropertyValue("modelPath");
                    if (modelPath != null) {
                        modelPath = modelPath.trim();
                        if (modelPath.length() == 0) {
                            modelPath = null;
                        }
                    }
                }

                modelType = (String)v5QuerySet.getPropertyValue("modelType");

    			if (modelPath != null) {
                    ExecutionEnvironment execEnv = environment.getExecutionEnvironment();
                    // Ended only on the normal path; an exception from the metadata connection
                    // leaves the metric started.
                    MetricsService.startCollectingMetric(environment.getRequestEnvironment(),"mfwRequest");
                    MetadataConnection con = MetadataService.getInstance()
						.getConnection(MetadataService.getProviderTypeFromModelPath(modelType, modelPath),
									modelPath, execEnv, true);
    				List<IModelDataSource> datasources = con.getModelDataSources();
                    if (v5Query.isDMR()) {
                      forceCreateCubeWrapper = true;
                    }
                
    				// A cube from the first data source is used only when no wrapper is forced;
    				// otherwise a wrapper is built from that first data source.
    				if (datasources.size() >= 1 && 
                           datasources.get(0).getCube() != null &&
                           !forceCreateCubeWrapper) {
                       
    					cube = datasources.get(0).getCube();
    				}
                    else {
                       // Create a cube wrapper for the querySet based on the first data source
                       cube = new CubeWrapper(con, olapNode.getGovernors());
                       CubeWrapper theCubeWrapper = ((CubeWrapper)cube);
                       // Assumes at least one data source; an empty list throws here.
                       theCubeWrapper.setDataSource(datasources.get(0));
                       mdxQuery.setIsRelationalStyleQuery();
                       if (bUseTabStream) {
                           TabStreamWrapper.updateV5DataItemsToWrapperLevels( 
                                                 environment, 
                                                 nodeFactory,
                                                 v5QuerySet, 
                                                 (V5QueryResultDefinition)olapNode,
                                                 v5Query,
                                                 theCubeWrapper, 
                                                 datasources);
                       }
                   }
                    MetricsService.endCollectingMetric(environment.getRequestEnvironment(), "mfwRequest");
                }
            }
        }
        return cube;
    }
}
