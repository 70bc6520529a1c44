/*
 * Builds, for a DMR or relational-over-DMR MDX query, a tabular V5 pre-plan query whose selection
 * lists every data item needed to decide which tables must be joined: level keys and captions,
 * level properties, measures, join-hint expressions and keys of hierarchies referenced only by
 * filters. passesNodeCondition decides whether apply runs, and the APPLIED flag that apply sets
 * first stops it running twice. apply either hands an externally supplied RQP pre-plan to the
 * cube, reuses a cached pre-plan result when canUseCachedPrePlanResult allows it, or builds a
 * V5PrePlan holding a V5Query with a bound source and a selection. The finished pre-plan becomes
 * the first child of the MDX query. All the add helpers skip an item by checking dataItemExist on
 * its V5 unique name, so the first helper to add a name keeps it.
 */
package com.norbevia.xqe.transformation.v5tocogsql.prePlan;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.ast.olap.MDXFromCube;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPPrePlan;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5PrePlan;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.metadata.IAggregateRule;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IScopeRelationship;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.metadata.wrapper.LevelWrapper;
import com.norbevia.xqe.metadata.wrapper.MeasureWrapper;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.V5DataItemToLevelAttributeWrapper;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.V5DataItemToLevelWrapper;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.V5DataItemToMeasureWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRLevel;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.CubeContextManager;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.SecurityContext;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.dmr.DMRUtilities;
import com.norbevia.xqe.transformation.v5.binding.BindV5Source;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPNameGenerator;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.metadataContext.MetadataContext;
import com.norbevia.xqe.util.LocaleConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Creates a special V5Query as a query prePlan, to gather all the data items required to determine 
 * the tables we must join together. Cached pre-plan results are reused when possible.
 *
 */
public class CreateTabularRelationalQueryForPrePlanning extends Transformation {
	
	/**
	 * Property name set to Boolean.TRUE on the MDX query at the start of apply;
	 * passesNodeCondition rejects any query that carries it.
	 */
	private final static String APPLIED = "V5PrePlanApplied";
	
	/**
	 * Marker searched for in a level description; applyJoinHint treats the text between it and the
	 * next closing brace as comma-separated join expressions.
	 */
	private final static String KW = "JOINHINT={";
	
	/**
	 * Prefix for generated join data item names; a running counter is appended, giving
	 * dataItem4Join_MC_0, dataItem4Join_MC_1 and so on.
	 */
	private final static String JOINDATAITEMNAME = "dataItem4Join_MC_";
	

    /**
     * Value stored in the "name" property of the generated pre-plan V5Query.
     */
    public final static String PRE_PLAN_QUERY_NAME = "_prePlanV5Query";

    /**
     * Registers the transformation for MDX_QUERY nodes only, in the pass numbers the caller
     * supplies.
     */
    public CreateTabularRelationalQueryForPrePlanning(int[] passNumbers)
    {
        mName = "CreateTabularRelationalQueryForPrePlanning";
        mPassNumbers = passNumbers;
        mTypes = new int[]{ OLAPNodeTypeEnum.MDX_QUERY };
    }

	/**
	 * Either attaches an existing pre-plan to the cube and returns early, or fills a new
	 * V5Selection and inserts the pre-plan at child index 0 of the MDX query. The APPLIED flag is
	 * set before any branch, so even the early returns mark the query as handled.
	 */
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        IXQENodeFactory nodeFactory = environment.getNodeFactory(); 
        MDXQuery mdxQuery = (MDXQuery)node;
        // set the property to indicate that we have applied the optimization on a query.
        mdxQuery.setPropertyValue(APPLIED, Boolean.TRUE);
        
        // An externally supplied pre-plan takes priority: it is attached to the cube,
        // ExternalPreplan is flagged, and no selection is built and no cache is consulted.
        if (environment.getRequestEnvironment().getPreplanQuery() != null) { 
        	RQPPrePlan prePlan = (RQPPrePlan) environment.getRequestEnvironment().getPreplanQuery();
        	MDXFromCube fromCube = mdxQuery.getMDXFrom();
     		CubeWrapper cube = (CubeWrapper)fromCube.getCube();
     		cube.setRQPPrePlanQuery(prePlan);	
     		mdxQuery.setPropertyValue("ExternalPreplan", Boolean.TRUE);
     		return;
        }
        
        V5PrePlan prePlan = null;        
        // Out parameters filled by canUseCachedPrePlanResult: unique names of level key and
        // caption items map to TRUE and measures map to FALSE, requiredDims collects dimension
        // unique names, and the one-element array returns the query name used in the cache key.
        HashMap<String, Boolean> requiredTables = new HashMap<String, Boolean>(); 
        HashSet<String> requiredDims = new HashSet<String>(); 
        String requredQRDName[] = new String[1];
        boolean bReuse = canUseCachedPrePlanResult(environment, mdxQuery, requiredTables, requiredDims, requredQRDName);
        // a cached pre-plan result may be reused.
        if (bReuse) {
     		CubeWrapper modelCube = (CubeWrapper)mdxQuery.getMDXFrom().getCube();
     		RequestEnvironment reqEnv = environment.getRequestEnvironment();
     		MetadataConnection connection = modelCube.getConnection();
     		String passport = reqEnv.getCAMPassport();
     		BIBusEnvelope envelope = reqEnv.getRequestEnvelope();
     		// The model modification time is fetched again here because the cache key includes it;
     		// canUseCachedPrePlanResult has already rejected the value -1.
     		long lastmod = CubeContextManager.getCubeContextManager().getModelModificationTime(connection, passport,  envelope);
     		SecurityContext sec  = new SecurityContext(reqEnv, connection, new ArrayList<>(), mdxQuery.getGovernors());
     		// The cache key combines the required item names, the model cube, a security context
     		// built from the request and governors, the run locale as a string, the modification
     		// time and the query name.
     		PrePlanKey key = new PrePlanKey(requiredTables, modelCube, sec, 
     										LocaleConverter.localeToStr(reqEnv.getRunLocale()), lastmod, requredQRDName[0]); 
        	PrePlanResult.PrePlanResultState preplanState = PrePlanResult.PrePlanResultState.PREPLAN_STATE_NOT_REUSABLE;
     		PrePlanResult cachedResult = CubeContextManager.getCubeContextManager()
     			.getOrCreatePrePlanResult(environment, key);
     		
     		// CACHED returns at once with an RQPPrePlan that carries the cached result.
     		// PLANNING_INPROGRESS builds the pre-plan as usual, but the V5PrePlan carries the
     		// result under "cachingResult". Any other state falls through to a plain uncached
     		// pre-plan.
     		preplanState = cachedResult.startCaching(environment, requiredTables, requiredDims);       			     		
     		if (preplanState == PrePlanResult.PrePlanResultState.PREPLAN_STATE_CACHED) {
            	RQPPrePlan rqpPrePlan = (RQPPrePlan) environment.getNodeFactory().createNode(RQPNodeTypeEnum.RQPPREPLAN);
            	rqpPrePlan.setPropertyValue("cachedResult", cachedResult);
            	modelCube.setRQPPrePlanQuery(rqpPrePlan);
            	return;
        	} else if (preplanState == PrePlanResult.PrePlanResultState.PREPLAN_STATE_PLANNING_INPROGRESS) {
        		// V5PRePlan with cachingResult already stored.
        		prePlan = (V5PrePlan) nodeFactory.createNode(V5NodeTypeEnum.V5PREPLAN); 
        		prePlan.setPropertyValue("cachingResult", cachedResult);
        	}
        }
        
        // Reached when reuse was not allowed or the cache state was neither CACHED nor
        // PLANNING_INPROGRESS.
        if (prePlan == null) {
        	prePlan = (V5PrePlan) nodeFactory.createNode(V5NodeTypeEnum.V5PREPLAN);
        }
        
        // The pre-plan is a tabular V5Query named PRE_PLAN_QUERY_NAME, holding a source and a
        // selection.
        V5Query prePlanV5Query = (V5Query)nodeFactory.createNode(V5NodeTypeEnum.QUERY);
        prePlan.addChild(prePlanV5Query);
        prePlanV5Query.setPropertyValue("name", PRE_PLAN_QUERY_NAME);
        prePlanV5Query.setPropertyValue("isTabular", true);

        V5Source prePlanSource = (V5Source)nodeFactory.createNode(V5NodeTypeEnum.SOURCE);
        prePlanV5Query.addChild(prePlanSource);
        
        // bind data source onto the prePlanV5query.
        Transformation transformation = new BindV5Source();
        // BindV5Source runs after the source has been added under the query, so the binding sees
        // the source in its final place in the tree.
        transformation.apply(prePlanSource, environment);

        V5Selection v5Selection = (V5Selection) nodeFactory.createNode(V5NodeTypeEnum.SELECTION);
        prePlanV5Query.addChild(v5Selection);
        
        List<IQueryItem> levelProperties = mdxQuery.getInvolvedLevelPropertyQueryItems();
        // Shared by every call to addDataItemsForLevelProperties to record, per level, the key and
        // caption items it has already added, so revisiting a level adds nothing.
        Map<ILevel, List<IQueryItem>> levelToProps = new HashMap<ILevel, List<IQueryItem>>();
        
        // Hierarchies referenced by custom-value measures are merged into levelInfo before the
        // lowest projected levels are read below.
        MDXLevelInfo levelInfo = mdxQuery.getLowestReferencedLevelInfo(null);
        addLevelsFromCustomValueFactDriven(levelInfo, (CubeWrapper)mdxQuery.getMDXFrom().getCube());
        MDXHierInfo hierarchyInfo = levelInfo.getHierarchyInfo();
        Set<IHierarchy> allHierarchies = mdxQuery.getReferencedHierarchiesOnEdgesAndDimLine(); 
        List<IHierarchy> projectedHierarchies = hierarchyInfo.getProjectedHierarchies(); 
       
        // A single counter is threaded through applyJoinHint and
        // addMacroDrivenHierarchyInDetailFilter so that join data item names do not repeat across
        // hierarchies.
        int joinDINr = 0;
        
        for (IHierarchy hierarchy:allHierarchies){
            
        	// skip the pseudo hierarchy for scalar measures
            if ( hierarchy.isShell() ) {
                continue;
            }
            if (hierarchy.getDimension().getName().equals("tagDimension")) {
            	//DMR tag dimension, we skip since it is independent of source data.
            	continue;
            }
            // Metadata-context hierarchies keep every level and also get join hints; other
            // hierarchies stop at their lowest projected level.
            boolean bIsFromMetadataConetxt = MetadataContext.isMetadataContextWrapper(hierarchy);
            ILevel lowestLevel = null;
            // Hierarchies that are not projected leave lowestLevel null, so every non-root level
            // of the hierarchy is walked.
            if (projectedHierarchies.contains(hierarchy)) {
            	lowestLevel = levelInfo.getLowestProjectedLevelsSkipCalculation(hierarchy);
            }
            List<ILevel> levelsOfHierachy = hierarchy.getLevels();

            // Levels are walked in the order getLevels returns them. For example, with levels
            // Year, Quarter and Month and Quarter as the lowest projected level, Year and Quarter
            // are added and the loop breaks before Month.
            for (ILevel level:levelsOfHierachy){
                if (level.isRootLevel()) {
                    continue;
                }

                // A level defined by a data item expression contributes that expression rather
                // than key and caption items.
                if(level instanceof V5DataItemToLevelWrapper) {
         
                    if (!dataItemExist(level, v5Selection)) {
                    	String dataItemName = level.getV5UniqueName();
                        IXQEQueryNode exp = ((V5DataItemToLevelWrapper)level).getBinaryExpression();
                    	if (exp != null) {
	                    	// When the expression is itself a data item, each bound model
	                    	// identifier inside it is examined. A level identifier adds its key
	                    	// and caption; any other metadata adds the whole expression under a
	                    	// name made unique against the selection.
	                    	if ((exp.getType() == V5NodeTypeEnum.DATAITEM)) {
	                    		IXQEQueryNode[] v5BoundIdentifiers= exp.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
	                    		for (IXQEQueryNode q:v5BoundIdentifiers) {
	                    			V5BoundModelIdentifier v5Identifier = (V5BoundModelIdentifier) q;
	                    			IMetadata md = v5Identifier.getMetadata();
	                    			if (!dataItemExist(md, v5Selection)) {
	                    				if (md instanceof ILevel) {
	                    					ILevel mfwLevel = (ILevel)md;
	                    					addDataItemsForLevelProperties(mfwLevel, levelToProps, v5Selection, nodeFactory);
	                    				} else {
	                    					addToV5Selection(nodeFactory, v5Selection, dataItemName, exp);
	                    				}
	                    			}
	                    		}
	                    	} else {
	                    		// Any other non-null expression is copied whole under the level's
	                    		// unique name, made unique if that name is taken.
	                    		addToV5Selection(nodeFactory, v5Selection, dataItemName, exp);
	                    	}
                    	}
                    }
                } else {
                    // An ordinary level contributes its business key item and its member caption
                    // item.
                    addDataItemsForLevelProperties(level, levelToProps, v5Selection, nodeFactory);
                    
                    // fact-driven level can have dataItem which provides join keys to sub-query, 
                    if (bIsFromMetadataConetxt) {
                    	joinDINr = applyJoinHint(level, joinDINr, environment, hierarchy,
								nodeFactory, v5Selection);
                    }
                    
                }

                // when level is from metadata context, we include all levels from the hierarchy since they join with metadata.
                if (!bIsFromMetadataConetxt) {
                	// Name comparison on V5 unique names identifies the lowest projected level;
                	// levels below it are not needed for the join.
                	if (lowestLevel != null) {
                		if (level.getV5UniqueName().equals(lowestLevel.getV5UniqueName())) {
                			//when is not faked level and we have seen the lowest level, we will skip the rest.
                			break;
                		}
                	}
                }
            }
        }
        
        // Three kinds of level property are handled. Attribute wrappers copy their expression,
        // dynamic property wrappers add keys and captions up the level chain, and all others add a
        // bound identifier.
        for (IQueryItem property:levelProperties){
            if(property instanceof V5DataItemToLevelAttributeWrapper) {
                if (!dataItemExist(property, v5Selection)) {
                	String dataItemName = property.getV5UniqueName();
                	// The name is not made unique here; the dataItemExist check on the same name
                	// above prevents duplicates.
                	V5DataItem dataItem = (V5DataItem)nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);
                	dataItem.setNameProperty(dataItemName);
                	dataItem.setPropertyValue("originalMetadataIdentifier", dataItemName);
		        	IXQEQueryNode exp = ((V5DataItemToLevelAttributeWrapper)property).getBinaryExpression();
		        	dataItem.addChild(nodeFactory.deepCopyNode(exp));
		        	v5Selection.addChild(dataItem);
                }
        	} else if (property instanceof LevelWrapper.DynamicPropertyWrapper) {
				// Keys and captions are added for the wrapped level and for each of its ancestors.
				addSecondaryLevel((LevelWrapper.DynamicPropertyWrapper) property,
						levelToProps, v5Selection, nodeFactory);
        	} else {
                if (!dataItemExist(property, v5Selection)) {
                    V5DataItem dataItem = createDataItem(property, nodeFactory);
                    v5Selection.addChild(dataItem);
                }
        	}
        }

        // Involved measures are extended in place with measures used by custom-value expressions
        // before the loop reads them.
        List<IMeasure> measures = mdxQuery.getInvolvedMeasures();
    	addMeasuresFromCustomValueFactDriven(measures, (CubeWrapper)mdxQuery.getMDXFrom().getCube());

        for (IMeasure measure : measures){
        	
	        // For each aggregate rule that binds to a dimension, levels of that dimension's
	        // default hierarchy are added down to the scope's lowest level.
	        IAggregateRule[] rules = measure.getAggregateRules();
	        for (IAggregateRule rule : rules) {
	        	String dimension = rule.getDimensionRef();
	        	IMetadata dim = environment.getMetadataConnection().bindMetadataReference(dimension);
	        	if (dim instanceof IDimension) {
	        		IDimension mfwDimension = (IDimension)dim;
	                IHierarchy hierarchy = mfwDimension.getDefaultHierarchy();
	                IScopeRelationship scopeRel = null;
	        		IMeasure m = null;
                    // The scope relationship is asked of the wrapped measure when the measure is a
                    // MeasureWrapper.
                    if (measure instanceof MeasureWrapper) {
                        m = ((MeasureWrapper) measure).getWrapped();
                    } else {
                    	m = measure;
                    }
                     scopeRel = m.getScopeRelationship(dim);  
                     ILevel lowestLevel = null;
                     if (scopeRel != null) {
                    	 // Without a scope relationship lowestLevel stays null, and every non-root
                    	 // level of the hierarchy is added.
                    	 lowestLevel = scopeRel.getLowestLevel(m, hierarchy.getLevels().get(0));
                     }

                     List<ILevel> levels = hierarchy.getLevels();
                     // Unlike the hierarchy loop, each level is added here as a bound identifier
                     // under the level's own unique name rather than as key and caption items, and
                     // the lowest level is matched with equals.
                     for (ILevel level:levels){
                         if (level.isRootLevel()) {
                             continue;
                         }
                         if (!dataItemExist(level, v5Selection)) {
                             V5DataItem dataItem = createDataItem(level, nodeFactory);
                             v5Selection.addChild(dataItem);
                         }
                         
                         if (lowestLevel != null) {                        	
                        	 if (lowestLevel.equals(level)) {  //when we have seen  the lowest level
                        		//when is not faked level and we have seen the lowest level, we will skip the rest.
        	                	 break;                        		 
                        	 }
                         }
                     }
	            }
	        }

	        // A data-item measure contributes only its referenced model identifiers when its
	        // expression is a data item; otherwise it contributes the whole expression. A null
	        // expression adds nothing.
	        if(measure instanceof V5DataItemToMeasureWrapper) {
		        if (!dataItemExist(measure, v5Selection)) {
                	String dataItemName = measure.getV5UniqueName();
                	V5DataItem dataItem = (V5DataItem)nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);
                	dataItem.setNameProperty(dataItemName);
                	dataItem.setPropertyValue("originalMetadataIdentifier", dataItemName);
		        	IXQEQueryNode exp = ((V5DataItemToMeasureWrapper)measure).getBinaryExpression();
		        	if(exp != null){
		        		if (exp.getType() == V5NodeTypeEnum.DATAITEM) {
			        		// In this branch the dataItem created above is not added to the
			        		// selection; only the identifiers found in the expression are.
			        		addUniqueMeasures(exp, v5Selection, nodeFactory);
			        	} else {
		        			//measure expressions are not allowed, add the whole expression
		        			dataItem.addChild(nodeFactory.deepCopyNode(exp));
				        	v5Selection.addChild(dataItem);
			        	}
		        	}
		        }
		    }else{
	        	// Add any uses of model measure in this measure's expression
	        	// Used binary-expression temp fake-hierarchy unique-members/count etc
	        	if (measure instanceof MeasureWrapper && ((MeasureWrapper)measure).getBinaryExpression() != null) {
	        		// A measure built from a binary expression contributes every bound model
	        		// identifier the expression references, not its own name.
	        		IXQEQueryNode  binaryExpression = ((MeasureWrapper)measure).getBinaryExpression();
	        		addUniqueMeasures(binaryExpression, v5Selection, nodeFactory);
	        	}else{
		            // A plain measure is added as a bound identifier under its unique name.
		            if (!dataItemExist(measure, v5Selection)) {
		                V5DataItem dataItem = createDataItem(measure, nodeFactory);
		                v5Selection.addChild(dataItem);
		            }
	            }
	        }
        }
        
        //look at detailFilter for model filter and append any filter related hier.
        addMacroDrivenHierarchyInDetailFilter(nodeFactory, allHierarchies, v5Selection, 
        			((CubeWrapper)mdxQuery.getMDXFrom().getCube()).getDetailFilters(), joinDINr, environment);
        
        // Index 0 puts the pre-plan ahead of the query's other children.
        mdxQuery.addChild(prePlan, 0);
    }

	// When create pre-plan query, find the lowest (fact-driven) level used in the custom value with source from other hier. 
	// Then add those levels to the level info. 
	private void addLevelsFromCustomValueFactDriven(MDXLevelInfo levelInfo, CubeWrapper cube) {
        // Each custom-value measure is cast to MeasureWrapper, and the first child of its binary
        // expression is read as the MDX node whose lowest referenced levels are merged.
        List<IMeasure> customValueMeasures = cube.getMeasuresForCustomValues();
        MDXHierInfo hierarchyInfo = levelInfo.getHierarchyInfo();
		for (IMeasure m : customValueMeasures) {
	        MeasureWrapper tmp = (MeasureWrapper)m;
	        IXQEQueryNode expr = tmp.getBinaryExpression();
	        AbstractMDXNode mdxNode = (AbstractMDXNode)expr.getChild(0);
	        MDXLevelInfo lInfo = mdxNode.getLowestReferencedLevelInfo(null); 
	        MDXHierInfo hInfo = lInfo.getHierarchyInfo();
	        List<IHierarchy> projectedHierarchies = hInfo.getProjectedHierarchies();  	        
	        for (IHierarchy hierarchy:projectedHierarchies) {
	            // skip the pseudo hierarchy for scalar measures
	            if ( hierarchy.isShell() ) {
	                continue;
	            }  
	            IDimension dim = hierarchy.getDimension();
	            
	            // Measures and dummy dimensions carry no source levels and are skipped.
	            if (dim.isMeasuresDimension() || CubeWrapper.isDummyDimension(dim)) {
	            	continue;
	            }
	            ILevel lvl = lInfo.getLowestProjectedLevelsSkipCalculation(hierarchy);
	            //Check to see if the hierarchy is also used outside the custom-value
	            List<IHierarchy> existingHiers = hierarchyInfo.getProjectedHierarchies();
	            // A hierarchy not yet projected takes the custom value's lowest level; one already
	            // projected has its projected levels unioned with those of the custom value.
	            if (!existingHiers.contains(hierarchy)) {
	            	//Add to level info based on custom-value level
	            	levelInfo.addProjectedHierarchy(lvl);
	            } else {
	            	//Union the level info from custom-value 
	            	levelInfo.unionProjectedLevels(lInfo, hierarchy); 
	            }
	            
	        }
		}
	}
	
	/**
	 * Mutates the caller's list. A base member that is a measure is appended only when indexOf
	 * does not find it, so measures already involved are not duplicated.
	 */
	private void addMeasuresFromCustomValueFactDriven(List<IMeasure> measures, CubeWrapper cube) {
        List<IMeasure> customValueMeasures = cube.getMeasuresForCustomValues();
		for (IMeasure m : customValueMeasures) {
	        MeasureWrapper tmp = (MeasureWrapper)m;
	        IXQEQueryNode expr = tmp.getBinaryExpression();
	        // Base members are collected from each custom-value measure's binary expression, which
	        // is read through a MeasureWrapper cast.
	        List<IXQEQueryNode> baseMembers = expr.getDescendantsOfTypeOrdered(OLAPNodeTypeEnum.MDX_BASE_MEMBER, false);
	        for (IXQEQueryNode n:baseMembers) {
	        	 BaseMember baseMember = (BaseMember) n;
	        	 if (baseMember.isMeasure()) {
		        	 IMeasure measure = (IMeasure)baseMember.getMember();
		        	 if (measures.indexOf(measure) == -1) {
		        		 measures.add(measure);
		        	 }	        		 
	        	 }
	        }
		}	        
	}

	/**
	 * Returns the next free counter value. For a description containing JOINHINT={a,b} with
	 * joinDINr 3, items dataItem4Join_MC_3 and dataItem4Join_MC_4 are added and 5 is returned. A
	 * null or empty description, a missing marker or a missing closing brace returns the counter
	 * unchanged.
	 */
	protected int applyJoinHint(ILevel level, int joinDINr, PlanningEnvironment environment, IHierarchy hierarchy,
			IXQENodeFactory nodeFactory, V5Selection v5Selection) {
		String desc = level.getDescription();
		if (desc != null && !desc.isEmpty()) {
			int idx = desc.indexOf(KW);
			if (idx == -1) {
				return joinDINr;
			}
			String s = desc.substring(idx + KW.length());
			idx = s.indexOf("}");
			if (idx == -1) {
				return joinDINr;
			}
			s = s.substring(0, idx);
			// Parts are used as split, without trimming. Each part is parsed against the wrapped
			// hierarchy and flagged through MetadataContext for the hierarchy's dimension.
			String[] parts = s.split(",");
			//TODO:  These hints need to be validated first
			for (String part : parts) {			
				IXQEQueryNode exprQI = RQPUtilities.createV5ValueExpressionMetadata(part, environment, null,
						DMRUtilities.getWrapped(hierarchy));
				MetadataContext.flagMetadataObjectIfRequired(hierarchy.getDimension(), exprQI);
				String dataItemNameForJoin = JOINDATAITEMNAME + joinDINr++;
				V5DataItem dataItemForJoin = (V5DataItem)nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);
				dataItemForJoin.setNameProperty(dataItemNameForJoin);
				dataItemForJoin.addChild(exprQI);
			    v5Selection.addChild(dataItemForJoin);
			}
			return joinDINr;
		}
		return joinDINr;
	}
	
	/**
	 * 
	 * Macro driven metadata should be updated since it is tagged as MetadataContextReal and thus their keyitem will be chosen as 
	 * join keys like metadata-context wrapper level.
	 * 
	 * Let's find the macro driven metadata from detailFilter and add the hier not already in detailHier list.
	 * 
	 * @param nodeFactory
	 * @param seenHierarchy
	 * @param v5Selection
	 * @param filters
	 */
	private void addMacroDrivenHierarchyInDetailFilter(IXQENodeFactory nodeFactory, Set<IHierarchy> seenHierarchy,
				V5Selection v5Selection, List<CogMDXDetailFilter> filters, int joinDINr, PlanningEnvironment environment) {
		
		// A set, so a hierarchy referenced several times in filters is processed once.
		HashSet<IHierarchy> extraHierInFilters = new HashSet<IHierarchy>();
		
		// add additional hiers to the back of the list
		for (CogMDXDetailFilter f:filters) {
			// Each multi-part identifier carries its level metadata in the "dmrLevelMetadata"
			// property, and the hierarchy is derived from that metadata.
			IXQEQueryNode[] objs = f.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER, false);
			for (IXQEQueryNode obj:objs) {
				IHierarchy hier = null;
				V5MultiPartIdentifier id = ((V5MultiPartIdentifier)obj);
	            IMetadata metadata = (IMetadata) id.getPropertyValue("dmrLevelMetadata");
	            hier = V5BoundModelIdentifier.getHierarchyFromIMetadata(metadata);
	            if (hier != null) {
	            	// Only non-measures hierarchies that were not on the edges, not already
	            	// collected, and are metadata-context wrappers that are neither shell nor the
	            	// tag dimension are kept.
	            	if (!hier.getDimension().isMeasuresDimension()) { //besides returning measures, this method also returns *-hier *-dim, which we don't need to check
	            		if (seenHierarchy.contains(hier)) {
	            			//this one is used, no need to find in below.
	            			continue;
	            		}
	            		if (extraHierInFilters.contains(hier)) {
	            			continue;
	            		}
	            		if (MetadataContext.isMetadataContextWrapper(hier)) {
	            			if (hier.isShell()) {
	            				continue;
	            			}
            				if (hier.getDimension().getName().equals("tagDimension")) {
                				//DMR tag dimension, we skip since it is independent of source data.
                				continue;
                			}
	            			//add to the set
	            			extraHierInFilters.add(hier);
	            		}
	            	}
	            }
			}
		}
		
		// For each kept hierarchy, each non-root level adds its business key, renamed with the
		// join prefix, followed by any join hints in the level's description.
		for (IHierarchy hierarchy:extraHierInFilters){
			List<ILevel> levelsOfHierachy = hierarchy.getLevels();

	        for (ILevel level:levelsOfHierachy){
	            if (level.isRootLevel()) {
	                continue;
	            }
	            IQueryItem keyItem = DMRLevel.getQueryItemWithRole(level, RoleTypeEnum.BUSINESS_KEY.toV5Keyword(), true);
	            if (keyItem != null) {
	                V5DataItem dataItem = createDataItem(keyItem, nodeFactory);
	                v5Selection.addChild(dataItem);
	                String dataItemNameForJoin = JOINDATAITEMNAME + joinDINr++;
	                // The rename happens after the item is added, so the item ends up in the
	                // selection under the join name rather than its unique name.
	                dataItem.setNameProperty(dataItemNameForJoin);
	            }
	            // joinDINr is a parameter, so the advanced counter stays local to this method and
	            // is not returned to apply.
	            joinDINr = applyJoinHint(level, joinDINr, environment, hierarchy, nodeFactory, v5Selection);
	        }
		}
	}
	
	/**
	 * Walks from the wrapped level toward the top through getPreviousLevel, stopping at null or at
	 * the root level, which is never added.
	 */
	private void addSecondaryLevel(LevelWrapper.DynamicPropertyWrapper property,
			Map<ILevel, List<IQueryItem>> levelToProps, V5Selection v5Selection,
			IXQENodeFactory nodeFactory) {
		ILevel currentLevel;
		currentLevel = property.getWrappedLevel();
		while (currentLevel != null && !currentLevel.isRootLevel()) {
			addDataItemsForLevelProperties(currentLevel, levelToProps, v5Selection, nodeFactory);
			currentLevel = currentLevel.getPreviousLevel();
		}
	}

	private static void addToV5Selection(IXQENodeFactory nodeFactory,
			V5Selection v5Selection, String dataItemName, IXQEQueryNode exp) {
		V5DataItem dataItem = (V5DataItem)nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);

		// The name is made unique against the current selection first, and that final name is also
		// stored as originalMetadataIdentifier.
		dataItemName = RQPNameGenerator.generateUniqueDataItemName(v5Selection, dataItemName);
		
		dataItem.setNameProperty(dataItemName);
		dataItem.setPropertyValue("originalMetadataIdentifier", dataItemName);
		dataItem.addChild(nodeFactory.deepCopyNode(exp));
		v5Selection.addChild(dataItem);
	}
    
    /**
     * Each bound model identifier found under the expression adds its metadata once, keyed by
     * unique name; RQPQUERY is passed as the extra type argument to the search.
     */
    void addUniqueMeasures(IXQEQueryNode exp, V5Selection v5Selection, IXQENodeFactory nodeFactory) {
        IXQEQueryNode[] v5BoundIdentifiers = exp.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false, RQPNodeTypeEnum.RQPQUERY);
        for (IXQEQueryNode q:v5BoundIdentifiers){
            V5BoundModelIdentifier v5Identifier = ((V5BoundModelIdentifier)q);
            if (!dataItemExist(v5Identifier.getMetadata(), v5Selection)) {
            	V5DataItem dataItem = createDataItem(v5Identifier.getMetadata(), nodeFactory);
                v5Selection.addChild(dataItem);
            }
        }
    }

    /**
     * The levelToProps entry is created on first visit. Key and caption are each added only if
     * they are absent from that entry and absent from the selection by name. Either may be null,
     * in which case it is skipped.
     */
    void addDataItemsForLevelProperties(ILevel level, Map<ILevel, List<IQueryItem>> levelToProps, V5Selection v5Selection, IXQENodeFactory nodeFactory) {
        V5DataItem dataItem = null;
        List<IQueryItem> currentProperties = null;
        if (levelToProps.containsKey(level)) {
            currentProperties = levelToProps.get(level);
        } else {
            currentProperties = new ArrayList<IQueryItem>();
            levelToProps.put(level, currentProperties);
        }
        IQueryItem keyItem = DMRLevel.getQueryItemWithRole(level, RoleTypeEnum.BUSINESS_KEY.toV5Keyword(), true);
        
        if (keyItem != null && !currentProperties.contains(keyItem) && !dataItemExist(keyItem, v5Selection)) {
            currentProperties.add(keyItem);
            dataItem = createDataItem(keyItem, nodeFactory);
            v5Selection.addChild(dataItem);
        }
        
        IQueryItem captionItem = DMRLevel.getQueryItemWithRole(level, RoleTypeEnum.MEMBER_CAPTION.toV5Keyword(), false);
        if (captionItem != null && !currentProperties.contains(captionItem) && !dataItemExist(captionItem, v5Selection)) {        	
            currentProperties.add(captionItem);
            dataItem = createDataItem(captionItem, nodeFactory);
            v5Selection.addChild(dataItem);
        }
    }

	/**
	 * The checks run in order: already applied, pre-plan child present, cube built from a tabular
	 * result or V5 query set, then DMR or relational-over-DMR with a non-empty result.
	 */
	@Override 
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
        MDXQuery mdxQuery = (MDXQuery)node;
        Object flag = mdxQuery.getPropertyValue(APPLIED);

		// Check to see if the V5 pre-planning optimization has already been applied. If so, we return false in order to avoid applying again.
		if (flag != null) {
			// Identity comparison with Boolean.TRUE matches the value apply stores.
			if ((flag == Boolean.TRUE)){
				traceNodeCondition(false, "V5PrePlanning has already been applied.", trace);
				return false;
			}
		}
		
		// It is looking for a V5PrePlan in the MDX query node, if it does not have it, we can apply on this query node.
		V5PrePlan prePlan = (V5PrePlan) mdxQuery.getFirstChildByType(V5NodeTypeEnum.V5PREPLAN);
		if (prePlan != null) {
			traceNodeCondition(false, "The V5PrePlan has already been created", trace);
			return false;
		}

		ICube cube = mdxQuery.getMDXFrom().getCube();
		// Cubes that carry a tabular result set name or a V5 query set are rejected.
		if(cube != null && cube instanceof CubeWrapper && 
				( ((CubeWrapper)cube).getTabularResultSetName() != null ||
				  ((CubeWrapper)cube).getV5QuerySetForV5Source() != null )  
				){
			traceNodeCondition(false, "Can't preplan rel-xtab or temporary DMR cube on sub-queries.", trace);
			return false;
		}
		

        // if  it is a dmr cube 
		if(mdxQuery.isDMR() && !isEmptySet(mdxQuery)) {
			traceNodeCondition(true, "MDX is DMR.", trace);
			return true;
		}
		// Only Boolean.TRUE in REL_OVER_DMR, together with a non-empty set, accepts a non-DMR
		// query.
		Object obj = mdxQuery.getPropertyValue("REL_OVER_DMR");
		// if it's a rel-over-dmr and not an empty set 
		if(obj != null && (obj == Boolean.TRUE) 
				&& !isEmptySet(mdxQuery)) {
			traceNodeCondition(true, "MDX is REL over DMR.", trace);
			return true;
		}
		traceNodeCondition(false, "Not a DMR query.", trace);
		return false;
	}
	

	/**
	 * True only when every edge has exactly one child of type COGMDX_EMPTYSET; a query with no
	 * edges also returns true. Two edges, one empty set and one real set, give false.
	 */
	private boolean isEmptySet(MDXQuery mdxQuery) {
		IXQEQueryNode[] edges = mdxQuery.getChildrenOfType(OLAPNodeTypeEnum.MDX_EDGE);
		for (IXQEQueryNode edge:edges){
			if (edge.getNumberChildren() == 1 &&
				edge.getChild(0).getType() == OLAPNodeTypeEnum.COGMDX_EMPTYSET) {
				//this is empty set[]
				;
			} else {
				return false;
			}
		}

		return true;
	}

    /**
     * The data item is named by the metadata's unique name and holds one bound model identifier
     * carrying that same name and the metadata itself.
     */
    private V5DataItem createDataItem(IMetadata metadata, IXQENodeFactory nodeFactory){
        V5DataItem dataItem = null;
        String dataItemName = metadata.getV5UniqueName();
        
        dataItem = (V5DataItem)nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);
        dataItem.setNameProperty(dataItemName);

        //create the v5BoundIdentifier
        V5BoundModelIdentifier v5BoundId = (V5BoundModelIdentifier) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
        v5BoundId.setIdentifier(metadata.getV5UniqueName());
        v5BoundId.setMetadata(metadata);
        dataItem.addChild(v5BoundId);
        return dataItem;
    }

    /**
     * A linear scan comparing names with the metadata's unique name; every child of the selection
     * is cast to V5DataItem.
     */
    private boolean dataItemExist(IMetadata metadata, V5Selection v5Selection) {
    	IXQEQueryNode[] existingDataItems = v5Selection.getChildren();
    	for (IXQEQueryNode di :existingDataItems){
    		V5DataItem dataItem = (V5DataItem) di;
    		if (dataItem.getNameProperty().equals(metadata.getV5UniqueName())) {
    			return true;
    		}
    	}
    	return false;
    }

	/**
	 * Returns false at the first blocker: no data source, missing
	 * "blockingPrePlanSameMetaDataObjects" capability, design mode, an operation other than
	 * execute, an unset modification time, or any level properties. rtMap and dimMap may be partly
	 * filled when false is returned; apply reads them only on true.
	 */
	protected boolean canUseCachedPrePlanResult(PlanningEnvironment environment, MDXQuery mdxQuery, HashMap<String, Boolean> rtMap, 
													HashSet<String> dimMap, String mdxname[]) {
		MDXFromCube fromCube = mdxQuery.getMDXFrom();
		IDataSource dataSource = fromCube.getCMDataSource();
		if (dataSource == null) {
			return false;
		}
		IDataSourceCapabilities capabilities = dataSource.getCapabilities();
		if (!capabilities.isSupported("blockingPrePlanSameMetaDataObjects")) {
			return false;
		}
		CubeWrapper modelCube = (CubeWrapper)fromCube.getCube();
		if (modelCube.isDesignMode()) {
			return false;
		}
		
		// only the execute command is allowed.
		RequestEnvironment reqEnv = environment.getRequestEnvironment();
		String cmd = reqEnv.getOperationName();
		if (! "execute".equals(cmd)) {
			return false;
		}
		MetadataConnection connection = modelCube.getConnection();
		String passport = reqEnv.getCAMPassport();
		BIBusEnvelope envelope = reqEnv.getRequestEnvelope();
		long lastmod = CubeContextManager.getCubeContextManager().getModelModificationTime(connection, passport,  envelope);
		if (lastmod == -1) {
			//Model Modification Time not set.
			return false;
		}
		//Check hasLevelProperties. 
		List<IQueryItem> levelProperties = mdxQuery.getInvolvedLevelPropertyQueryItems();
		if (!levelProperties.isEmpty()) {
			return false;
		}
		String v5UniName = null;
		MDXLevelInfo levelInfo = mdxQuery.getLowestReferencedLevelInfo(null);
		MDXHierInfo hierarchyInfo = levelInfo.getHierarchyInfo();
		Set<IHierarchy> allHierarchies = mdxQuery.getReferencedHierarchiesOnEdgesAndDimLine(); 
        List<IHierarchy> projectedHierarchies = hierarchyInfo.getProjectedHierarchies();          
		// Mirrors apply's hierarchy walk, skipping shell and tag hierarchies and stopping at the
		// lowest projected level. Here it records key and caption names instead of building data
		// items, and any fact-driven dimension or level prevents reuse.
		for (IHierarchy hierarchy:allHierarchies){
			if (hierarchy.isShell() ) {
                continue;
            }
			if (hierarchy.getDimension().getName().equals("tagDimension")) {
				//DMR tag dimension, we skip since it is independent of source data.
            	continue;
			}
            if (MetadataContext.isMetadataContextWrapper(hierarchy.getDimension())) {
            	//Fact-driven metadata.
            	return false;
            }
            dimMap.add(hierarchy.getDimension().getV5UniqueName());
            ILevel lowestLevel = null;
            if (projectedHierarchies.contains(hierarchy)) {
            	lowestLevel = levelInfo.getLowestProjectedLevelsSkipCalculation(hierarchy);
            }
            List<ILevel> levelsOfHierachy = hierarchy.getLevels();
			for (ILevel level : levelsOfHierachy) {
	            if (level.isRootLevel()) {
	                continue;
	            }
                if(level instanceof V5DataItemToLevelWrapper) {
                	//Fact-driven metadata.
                	return false;
                }
                IQueryItem keyItem = DMRLevel.getQueryItemWithRole(level, RoleTypeEnum.BUSINESS_KEY.toV5Keyword(), true);
                if (keyItem != null) {
                    v5UniName = keyItem.getV5UniqueName();
                    rtMap.put(v5UniName, Boolean.TRUE);
                }
                IQueryItem captionItem = DMRLevel.getQueryItemWithRole(level, RoleTypeEnum.MEMBER_CAPTION.toV5Keyword(), false);
                if (captionItem != null) {        	
                    v5UniName = captionItem.getV5UniqueName();
                    rtMap.put(v5UniName, Boolean.TRUE);
                }
	            if (lowestLevel != null) {                        	
                	 if (level.getV5UniqueName().equals(lowestLevel.getV5UniqueName())) {  
                		//when is not faked level and we have seen the lowest level, we will skip the rest.
	                	 break;                        		 
                	 }
	            }
            }
        }
		//Check to see if measure has special aggregate rule or from fact-driven.
		List<IMeasure> measures = mdxQuery.getInvolvedMeasures();
		// Any aggregate rule, data-item measure or binary-expression measure prevents reuse; every
		// other measure is recorded as FALSE in rtMap.
		for (IMeasure measure : measures) {
			IAggregateRule[] rules = measure.getAggregateRules();
			if (rules.length > 0) {
				//Explicit aggregate rule
				return false;
			}
			if(measure instanceof V5DataItemToMeasureWrapper) {
				//Fact-driven
				return false;
			}
			if (measure instanceof MeasureWrapper && ((MeasureWrapper)measure).getBinaryExpression() != null) {
				//tempfake dim, other functions need cogsql.
				return false;
			}
			v5UniName =measure.getV5UniqueName(); 
			rtMap.put(v5UniName, Boolean.FALSE);
		}
		// Reuse is refused when nothing was recorded in rtMap, since there would be nothing to key
		// the cached result on.
		if (rtMap.isEmpty()) {
			//Nothing to key the cached result on.
			return false;
		}
        
		// model filters or filters with bound parameters prevent reuse. 
		List<CogMDXDetailFilter> dfs = modelCube.getDetailFilters();
		// Any model filter, or any filter containing a bound parameter, prevents reuse.
		for (IXQEQueryNode df : dfs) {
			CogMDXDetailFilter filter = (CogMDXDetailFilter)df;
			if (filter.isModelFilter()) {
				return false;
			}
			IXQEQueryNode[] listOfV5BoundParameter = filter.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER, false);
			if (listOfV5BoundParameter.length > 0) {
				return false;
			}
			 
		}
		
		// when the query set holds several MDX queries, the query name becomes part of the key; sub-queries are not reused.
		mdxname[0] = "";
		IXQEQueryNode v5queryset  = mdxQuery.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
		if (v5queryset == null) {
			return false;
		}
		IXQEQueryNode[] mdxs = v5queryset.getDescendantsOfType(OLAPNodeTypeEnum.MDX_QUERY, false);
		if (mdxs.length > 1) {
			mdxname[0] = mdxQuery.getV5NameProperty();
			if (mdxname[0].equals("_subQueryQrd")) {
				return false; 
			}
		}
		
		return true;
	}
}
