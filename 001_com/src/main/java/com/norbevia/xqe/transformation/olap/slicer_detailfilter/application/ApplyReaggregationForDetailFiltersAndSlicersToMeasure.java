package com.norbevia.xqe.transformation.olap.slicer_detailfilter.application;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXBooleanExpression;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNumericValueExpression;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXComparisonOperator;
import com.norbevia.xqe.ast.olap.MDXCount;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXNumericIIF;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSetAliasReference;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.MDXSummaryFunctionTypeEnum;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeAbstractMDXNode;
import com.norbevia.xqe.ast.olap.TNodeApplyReaggregationToMeasure;
import com.norbevia.xqe.ast.olap.TNodeValueDetailFilter;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.olap.util.SolveOrderUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Application of the re-aggregation for detail filters and slicers to measures.
 * This transformation is triggered by a TNodeApplyReaggregationToMeasure node
 * and replaces the measures of the query with calculations re-aggregating them
 * over the registered value detail filter, member detail filters and slicers.
 */
public class ApplyReaggregationForDetailFiltersAndSlicersToMeasure extends Transformation 
{
    /**
     * Constructor
     */
	public ApplyReaggregationForDetailFiltersAndSlicersToMeasure() 
	{
		mName = "Apply Re-aggregation for Detail Filters and Slicers to Measures On Edge.";
        mPassNumbers = new int[]{18};
        mTypes = new int[]{OLAPNodeTypeEnum.TNODE_APPLY_REAGGREGATION_TO_MEASURE};
	}
    
    /**
     * Apply the present transformation to the passed-in node.
     * @param node the non-null IXQEQueryNode to which to apply the transformation.  
     * @param environment the non-null PlanningEnvironment for the given planning
     *                    context.  
     */
	public void apply (IXQEQueryNode node, PlanningEnvironment environment) 
    {
		IXQENodeFactory factory = environment.getNodeFactory();
		MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		//Consolidate measures on edge and slicer context
		List<BaseMember> measures = mdxQuery.collectBaseMeasures();
		//Remove detail filter measures from the consolidated list
		List<TNodeAbstractMDXNode> dfList = ((TNodeApplyReaggregationToMeasure)node).getRegisteredDetailFilters();
		// Registered detail filter children from index 1 onward are scanned. Their measures are
		// removed, so the filter's own measures are not reaggregated by the edge loop.
		IXQEQueryNode[] baseMembers = null;
		for(TNodeAbstractMDXNode filterTNode : dfList){
			for(int i=1; i<filterTNode.getNumberChildren(); i++){
				baseMembers = filterTNode.getChild(i).getDescendantsOfType(OLAPNodeTypeEnum.MDX_BASE_MEMBER, false);
				measures.removeAll(Arrays.asList(baseMembers));
			}
		}
		
		//Create a List containing the registered slicers
		List<TNodeAbstractMDXNode> slList = new ArrayList<TNodeAbstractMDXNode>();
		slList.addAll(getRegisteredTNodeByType((TNodeApplyReaggregationToMeasure)node, OLAPNodeTypeEnum.TNODE_SLICER_ON_PROJECTED_HIERARCHY));
		slList.addAll(getRegisteredTNodeByType((TNodeApplyReaggregationToMeasure)node, OLAPNodeTypeEnum.TNODE_SLICER_ON_UNREFERENCED_HIERARCHY));
		slList.addAll(getRegisteredTNodeByType((TNodeApplyReaggregationToMeasure)node, OLAPNodeTypeEnum.TNODE_SLICER_ON_REFERENCED_HIERARCHY));
		
		//Create a List containing the MDFs built on a single hierarchy
		List<TNodeAbstractMDXNode> singleHierarchyMDFList = new ArrayList<TNodeAbstractMDXNode>();
		singleHierarchyMDFList.addAll(getRegisteredTNodeByType((TNodeApplyReaggregationToMeasure)node, OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_HIERARCHY));
		singleHierarchyMDFList.addAll(getRegisteredTNodeByType((TNodeApplyReaggregationToMeasure)node, OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_REF_HIERARCHY));
		singleHierarchyMDFList.addAll(getRegisteredTNodeByType((TNodeApplyReaggregationToMeasure)node, OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_UNREF_HIERARCHY));

		//Get a Map <hierarchy, reaggregation set> containing the reaggregation sets of all MDFs and SL on hierarchies.
		Map<IHierarchy, AbstractMDXSet> reaggregationSetMap = buildHierarchyToReaggregationSetMapForMDFAndSL(singleHierarchyMDFList, slList, mdxQuery, factory);
		
		List<TNodeAbstractMDXNode> vdfList = getRegisteredTNodeByType((TNodeApplyReaggregationToMeasure)node, OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER);
		// Exactly zero or one VDF is supported. More than one is treated as an internal error, not
		// merged here.
		if(vdfList.size()>1){
			//The value detail filters are expected to be consolidated before this transformation
			node.throwInternalError("Value detail filters were not consolidated before being applied.");
		}
        TNodeValueDetailFilter vdfNode = null;
		if(vdfList.size()==1){
			vdfNode = (TNodeValueDetailFilter) vdfList.get(0);
			
	        // apply MDF/SL's Reaggregation to measures
			if (!reaggregationSetMap.isEmpty()) {
				//Get list of measures on the aggregation expression and condition of the current VDF
				List<IXQEQueryNode> measuresInVDF = new ArrayList<IXQEQueryNode>();
				measuresInVDF.addAll(Arrays.asList(vdfNode.getAggregationExpression().getDescendantsOfType(OLAPNodeTypeEnum.MDX_BASE_MEMBER, false)));
				measuresInVDF.addAll(Arrays.asList(vdfNode.getSingleVDFCondition().getDescendantsOfType(OLAPNodeTypeEnum.MDX_BASE_MEMBER, false)));
				
				// This cache is local to the VDF measures. The main loop below starts with fresh
				// caches.
				Map<BaseMember, AbstractMDXMember> measureToCalc = new HashMap<BaseMember, AbstractMDXMember>();
		        for (IXQEQueryNode measure : measuresInVDF)  
		        {
		            // check if measure has been calculated already
		        	if((!((BaseMember) measure).isMeasure()) || replaceMeasureWithPreviousDefinition((BaseMember)measure, measureToCalc, factory, mdxQuery)){
		                continue;
		            }
		            // create new calc with reaggregation set
		            AbstractMDXMember postMDFCalculatedMeasure = applyReaggregationForMDFAndSLToMeasure(reaggregationSetMap, (AbstractMDXMember) factory.deepCopyNode(measure), mdxQuery, factory);
		            measureToCalc.put((BaseMember)measure, postMDFCalculatedMeasure);
		            ((MDXCalculatedMemberReference)postMDFCalculatedMeasure).setCopyDefinition(false);

		            // replace measure with calc
		            measure.exchange(postMDFCalculatedMeasure, true);
		        }
			}
		}

		//A measure should be used only once to construct a calculation; same measures reuse the previous definition
		Map<BaseMember, AbstractMDXMember> measureToCalc = new HashMap<BaseMember, AbstractMDXMember>();
		//measureToCalc for measures to which the VDF is not applied but one or more MDF/SL were visited
		Map<BaseMember, AbstractMDXMember> measureToCalcForVDFMeasure = new HashMap<BaseMember, AbstractMDXMember>();
		// This loop covers measures collected on the edges and slicer context, minus those inside
		// registered detail filters. Measures already rewritten by the VDF loop above were
		// exchanged out of the tree.
		for (BaseMember measure : measures) 
        {
            // ignore measures whose parent is of type 1099
            if (measure.getParent().getType() == OLAPNodeTypeEnum.COGMDX_COMPLETE_TUPLE) 
            {
                continue;
            }
            // "applyVDFToTargetMeasure" will be set to false when the current measure
            // is used in a condition matching the VDF condition
            boolean applyVDFToTargetMeasure = false;

            //Check if VDF should be applied to target measure
            if(vdfNode != null){
            	  // The VDF applies by default. It is switched off only when this exact measure
            	  // instance appears in a condition, under one of the VDF's set nodes, that
            	  // matches the VDF condition. This stops a measure from being filtered by a
            	  // condition built on itself.
            	  applyVDFToTargetMeasure = true;
  				//Check if a measure was previously used in a filter condition
  				//by comparing the structure of VDF condition with the condition
            	//from the pre-filter set 
  				AbstractMDXBooleanExpression vdfCond = vdfNode.getSingleVDFCondition();
  	            List<Integer> tnIds = vdfNode.getTNodeApplyVDFSetIds();
            	Iterator<Integer> it = tnIds.iterator();
            	boolean includeSelf = false;
            	while(it.hasNext() && applyVDFToTargetMeasure){
            		//Retrieve the set node from the TNodeApplyVDF node
            		Integer tnId = it.next();
            		IXQEQueryNode tNodeApplyVDFToSet = factory.getNodeIndex().getNodeByID(tnId);
            		List<IXQEQueryNode> conditions = tNodeApplyVDFToSet.getDescendantsOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_BOOLEAN_EXPRESSION, includeSelf);
            		Iterator<IXQEQueryNode> itCond = conditions.iterator();
            		while(itCond.hasNext() && applyVDFToTargetMeasure){                		
            			AbstractMDXBooleanExpression cond = (AbstractMDXBooleanExpression)itCond.next();
            			//Check if current condition matches the current VDF condition
            			if(cond.isSameExpression(vdfCond, false)){
            				//The target measure should not present already in the VDF condition
            				baseMembers = cond.getDescendantsOfType (OLAPNodeTypeEnum.MDX_BASE_MEMBER, false);
            				for(int i=0; i<baseMembers.length; i++){
            					// Identity, not structural equality, is compared here: only the
            					// very same node instance in the matching condition turns the VDF
            					// off.
            					if(measure == baseMembers[i]){
            						applyVDFToTargetMeasure = false;
            						break;
            					}
            				}
            			}
            		}
            	}
            }
            AbstractMDXMember postFilterCalculatedMeasure = null;
			//Create calculation reaggregating measures in VDF
            if(applyVDFToTargetMeasure){
				// A structurally equal measure that was already converted reuses that calculation
				// instead of building a second one.
				if(replaceMeasureWithPreviousDefinition(measure, measureToCalc, factory, mdxQuery)){
					continue;
				}
				// The measure is deep-copied, so the new calculation's definition does not contain
				// the node that is about to be replaced.
				postFilterCalculatedMeasure = applyReaggregationForVDFToMeasure(vdfNode, (AbstractMDXMember)factory.deepCopyNode(measure), reaggregationSetMap, mdxQuery, factory);
				//Store the resulting calc corresponding to the current measure
				measureToCalc.put(measure, postFilterCalculatedMeasure);
            }
			//Create calculation reaggregating measures with MDF/SL's Reaggregation if applied
			else if(!reaggregationSetMap.isEmpty()){
				//Check if calc reaggregating measures in MDF/SL Alone already exists
				if(replaceMeasureWithPreviousDefinition(measure, measureToCalcForVDFMeasure, factory, mdxQuery)){
					continue;
				}
				postFilterCalculatedMeasure = applyReaggregationForMDFAndSLToMeasure(reaggregationSetMap, (AbstractMDXMember) factory.deepCopyNode(measure), mdxQuery, factory);
				//Store measures when no VDFs were applied
				measureToCalcForVDFMeasure.put(measure, postFilterCalculatedMeasure);
			}
			
			// This stays null when there is no VDF for the measure and the reaggregation map is
			// empty. The measure is then left as it is.
			if (postFilterCalculatedMeasure != null) {
				//Set the calculation as a V5 calculated member
				((MDXCalculatedMemberReference)postFilterCalculatedMeasure).setIsV5CalculatedMember();
				//Set the copy definition flag to false
				((MDXCalculatedMemberReference)postFilterCalculatedMeasure).setCopyDefinition(false);
				// replace measure with calculation (the new reaggregation measure)
				DFSLAggrUtil.replaceBaseMeasureWithReaggregationCalculatedMeasure(measure, (MDXCalculatedMemberReference)postFilterCalculatedMeasure, factory);
	        }
		}

        /*
         * detach and remove unwanted nodes
         */
		//MDF/SL ALONE
		TNodeAbstractMDXNode sl = null; 
        Iterator<TNodeAbstractMDXNode> slIt = slList.iterator();
        while(slIt.hasNext()){
    		sl = slIt.next();
    		sl.detach();
    	}
    	List<TNodeAbstractMDXNode> tNodes = null;

		//Flag the unprocessed MDFs on the hierarchies of the single hierarchy MDFs
		TNodeAbstractMDXNode mdfNode = null;
		Iterator<TNodeAbstractMDXNode> mdfIt = singleHierarchyMDFList.iterator();
    	while(mdfIt.hasNext()){                			
            mdfNode = mdfIt.next();
    		MDXHierInfo dfHierInfo = ((AbstractMDXSet) mdfNode.getChild (0).getChild(0)).getHierarchyInfo();
    		//Get the projected hierarchy when resolving the MDF
    		IHierarchy dfHierarchy = dfHierInfo.getProjectedHierarchy (0);
            
    		tNodes = DFSLAggrUtil.getUnprocessedMDFsOnHierarchy(mdxQuery,dfHierarchy);
    		DFSLAggrUtil.flagNodesWithAggregationApplied(tNodes);
		}    
	   
        //VDF
		tNodes = DFSLAggrUtil.getUnprocessedVDFs(mdxQuery);
		DFSLAggrUtil.flagNodesWithAggregationApplied(tNodes);

        // remove registration node
        node.extract();
	}
    
    /**
     * Check if previously reaggregated measures can be replaced by a previous definition
     * @param measure The target measure for which the definition could be replaced
     * @param measureToCalc The mapping between measures and their definition have been replaced
     * @param factory the XQE Node factory
     * @param mdxQuery The query containing the target measure
     * @return true if measure was replaced by a previous definition
     */
    private boolean replaceMeasureWithPreviousDefinition(BaseMember measure, Map<BaseMember, AbstractMDXMember> measureToCalc, IXQENodeFactory factory, MDXQuery mdxQuery){
    	boolean isProjectedMeasure = false;
    	MDXEdge edge = (MDXEdge)measure.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
    	//Check if measure is projected
    	if(edge != null && edge.isProjectedDescendant(measure)){
			isProjectedMeasure = true;
		}
    	//Check if measure has been calculated already   
    	BaseMember previousMeasure = null;
        Iterator<BaseMember> baseMeasureIt = measureToCalc.keySet().iterator();
        while(baseMeasureIt.hasNext()){
        	previousMeasure = baseMeasureIt.next();
        	MDXCalculatedMemberReference newCalcMeasure = null;
        	//if corresponding resulting calc found, append it to the removed measure with a
            //reference to it.
            if (previousMeasure.isSameExpression(measure, false)) {
            	MDXCalculatedMemberReference calcMeasure = (MDXCalculatedMemberReference) measureToCalc.get(previousMeasure);
            	
 		        //Measure on edge should not be replaced directly by the calculation
 		        if(isProjectedMeasure)
 		        {
					AbstractMDXNode definition = (AbstractMDXNode)calcMeasure.getDefinition().getChild(0);
					definition = (AbstractMDXNode) factory.deepCopyNode(definition);
					newCalcMeasure = MDXBuilder.buildMDXCalculatedMemberReference(factory, mdxQuery, mdxQuery.getMeasuresHierarchy(), calcMeasure.getDefinition().getPrefix(), definition, SolveOrderUtil.getCubeCalcSolveOrder());
					//If the measure replacing the previous reaggregated calculation is also a projected measure
					//make the same decision as the original calculation
					if(calcMeasure.isSlicerCalcIntersectingWithSeveralProjCalc())
					{
						newCalcMeasure.setSlicerCalcIntersectingWithSeveralProjCalc(true);
					}
				}
 		        //Otherwise reuse the same calculated member definition
 		        else
 		        {
 		        	newCalcMeasure = (MDXCalculatedMemberReference) factory.createNode(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE);
 		        	newCalcMeasure.bind(calcMeasure.getDefinition());
 		        }
            	newCalcMeasure.setIsV5CalculatedMember();
            	DFSLAggrUtil.replaceBaseMeasureWithReaggregationCalculatedMeasure(measure, newCalcMeasure, factory);
            	//Set the copy definition flag to false
				newCalcMeasure.setCopyDefinition(false);
            	return true;
            }
        }
        return false;
    }
    
    /**
     * Returns the TNode nodes that were added to the visitor by the TNodeApplyReaggregationToMeasure transformation
     * of the specified type
     * @param applyReaggregationNode The special TNode that contains the TNode nodes added to the visitor
     * @param nodeType The node type to be returned
     * @return A list of TNode nodes of the specified type that were added to the visitor
     */
    private List<TNodeAbstractMDXNode> getRegisteredTNodeByType(TNodeApplyReaggregationToMeasure applyReaggregationNode, int nodeType) {
    	List<TNodeAbstractMDXNode> result = new ArrayList<TNodeAbstractMDXNode>();
    	List<TNodeAbstractMDXNode> detailFilterList = applyReaggregationNode.getRegisteredDetailFilters();
    	for(TNodeAbstractMDXNode tnode : detailFilterList){
    		if(tnode.getType()==nodeType){
    			result.add(tnode);
    		}
    	}
    	return result;
    }
    
    /**
     * Build an aggregation set consisting of a crossjoin of the reaggregation sets
     * of all hierarchies.
     * @param setMap A map containing the filters to aggregate for each hierachy
     */
    private AbstractMDXSet buildSingleAggregationSetForAllMDFAndSL(Map<IHierarchy, AbstractMDXSet> setMap, IXQENodeFactory factory){
 		//Crossjoin the sets of all hierachies
		AbstractMDXSet aggrSet = null;
		if(setMap.isEmpty()) return null;
		Iterator<Map.Entry<IHierarchy, AbstractMDXSet>> iter = setMap.entrySet().iterator();
        while(iter.hasNext())
        {
        	Map.Entry<IHierarchy, AbstractMDXSet> reaggregationSetEntry = iter.next();
        	AbstractMDXSet reaggregationSet = (AbstractMDXSet) factory.deepCopyNode(reaggregationSetEntry.getValue());
        	if(aggrSet==null){
           		aggrSet = reaggregationSet;
        	}
        	else{
           		aggrSet = MDXBuilder.buildMDXCrossjoinExpr(factory, aggrSet, reaggregationSet);
          	}
        }
		return aggrSet;
    }
    
    /**
     * Build a Map containing the mdf restriction set generated from 
     * all MDFs on a single hierachy, slicers with the same hierarchy. 
     * @param mdfList The list containing the MDFs
     * @param slList The list containing the slicers
     * @return A map containing the mdf restriction set for each hierachy
     */
    private Map<IHierarchy, AbstractMDXSet> buildHierarchyToReaggregationSetMapForMDFAndSL(List<TNodeAbstractMDXNode> mdfList, List<TNodeAbstractMDXNode> slList, MDXQuery mdxQuery, IXQENodeFactory factory){
		//Map of hierachies and corresponding aggregation sets if present
		HashMap<IHierarchy, AbstractMDXSet> resultMap = new HashMap<IHierarchy, AbstractMDXSet>();
		//Set of hierachies on unreferenced slicers or MDFs
		HashSet<IHierarchy> unrefHierSet = new HashSet<IHierarchy>();
		
		boolean slOrMDFOnhigherLevel = false;
		int[] typeUnrefHierTNode = {OLAPNodeTypeEnum.TNODE_SLICER_ON_UNREFERENCED_HIERARCHY, OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_UNREF_HIERARCHY};

		//Consolidate sets from slicers on the same hierarchy
        Iterator<TNodeAbstractMDXNode> slIt = slList.iterator();
		TNodeAbstractMDXNode sl = null; 
    	while(slIt.hasNext()){
            sl = slIt.next();
            
            // A slicer child that is not already a set is wrapped in a new parent node so that it
            // can be cast to AbstractMDXSet on the next line.
            if(!sl.getChild (0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)) {
                sl.getChild(0).insertParent(factory.createNode(OLAPNodeTypeEnum.MDX_SET));
            }
            AbstractMDXSet slicerSet = (AbstractMDXSet)sl.getChild(0);
    		MDXHierInfo slicerSetHierInfo = slicerSet.getHierarchyInfo();
    		IHierarchy slicerHierarchy = slicerSetHierInfo.getProjectedHierarchy (0);
    		//Check if current slicer is unreferenced - this information will be 
    		//used after consolidating to not register unrefenced set
    		if(sl.isOfTypes(typeUnrefHierTNode)){
                unrefHierSet.add(slicerHierarchy);		
    		}
    		ILevel lowestReferencedLevel = mdxQuery.getLowestReferencedLevel(slicerHierarchy);
    		//Regenerate the leaf members on the "lowest referenced level by the query" 
    		slicerSet = MDXBuilder.generateLeafMembersToLevel(factory, mdxQuery, slicerSet, lowestReferencedLevel);
			// This flag is overwritten on every slicer, so only the last slicer visited decides
			// whether every hierarchy's set is later intersected with the ancestors of the current
			// member.
			slOrMDFOnhigherLevel = slicerSet.slicerOrMDFOnHigherlevelOnly();
			slicerSet.setPropertyValue("DFSLAggrSet", Boolean.TRUE);
			//Wrap the slicer set in a named set unless it already is of type 1014
			if(slicerSet.getType() != OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE){
    			slicerSet = MDXBuilder.buildMDXNamedSet(factory, mdxQuery, "", slicerSet);
    		}
			resultMap.put(slicerHierarchy, slicerSet);
    	}
		//Consolidate sets from filters on the same hierarchy (including slicers)
		TNodeAbstractMDXNode mdf = null;
        Iterator<TNodeAbstractMDXNode> mdfIt = mdfList.iterator();
    	while(mdfIt.hasNext()){
            mdf = mdfIt.next();
            // This is a copy, so building intersections on it leaves the MDF's own tree untouched.
            AbstractMDXSet mdfAggregationSet = (AbstractMDXSet) factory.deepCopyNode(DFSLAggrUtil.getSingleMDFAggregationSet(mdf));
            IHierarchy mdfHier = mdfAggregationSet.getHierarchyInfo().getProjectedHierarchy (0);
            //Check if current mdf is unreferenced - this information will be 
    		//used after consolidating to not register unrefenced set
    		if(mdf.isOfTypes(typeUnrefHierTNode)){
                unrefHierSet.add(mdfHier);		
    		}
            //Check if a slicer or a previously visited mdf is already present on the same hierarchy
            AbstractMDXSet existingSetForTheHierarchy =  resultMap.get(mdfHier);
            //If a set for this hierarchy exists already, then take the intersection, as it is
            //one of the cases for this hierarchy
            if(existingSetForTheHierarchy != null){
	            mdfAggregationSet = MDXBuilder.buildMDXIntersectExpr(factory, mdfAggregationSet, existingSetForTheHierarchy, false);
            }
            resultMap.put(mdfHier, mdfAggregationSet);
    	}

		//Refine the final result to only current member or leaf members (as required)
		for (Iterator iter = resultMap.entrySet().iterator(); iter.hasNext();) {
        	Map.Entry<IHierarchy, AbstractMDXSet> reaggregationSetEntry = (Map.Entry<IHierarchy, AbstractMDXSet>) iter.next();
			//Don't register the new reaggregation sets if current hierarchy is marked as having
			//at least one unreferenced set.
    		if(unrefHierSet.contains(reaggregationSetEntry.getKey())){
    			continue;
    		}
        	AbstractMDXSet reaggregationSet = reaggregationSetEntry.getValue();
	      	//Check if current slicer or mdf is on a higher level only
			if(slOrMDFOnhigherLevel){
                //Intersect with the ancestors of the current member
                reaggregationSet = MDXBuilder.intersectSetWithAncestorsOfCurrentMember(factory, reaggregationSet);
				reaggregationSet.setSLOrMDFOnHigherlevelProperty(slOrMDFOnhigherLevel);
			}
			//else the set is built using the lowest level referenced by the query, unless it's not there
			else{
				IHierarchy hierarchy = reaggregationSet.getHierarchyInfo().getProjectedHierarchy (0);
                ILevel lowestReferencedLevel = mdxQuery.getLowestReferencedLevel(hierarchy);
                MDXLevelInfo levelInfo = mdxQuery.getSlicerContextLevelInfo(hierarchy);

                // Since the set is built using the lowest level referenced by the query, if the highest projected level
                // is that level then reaggregation for that particular hierarchy has to be restricted to current member.
                ILevel highestProjectedLevel = levelInfo.getHighestProjectedLevel(hierarchy);
                // When the highest projected level equals the lowest referenced level, each cell
                // already sits on that level, so reaggregation shrinks to the current member.
                // Otherwise the set is limited to the current member's descendants, after checking
                // that the hierarchy can roll up.
                if(null != highestProjectedLevel && highestProjectedLevel.equals(lowestReferencedLevel)) {
                    //Intersect with current member
                    AbstractMDXSet currentMemberSetExpr = MDXBuilder.buildMDXSetExpr(factory, MDXBuilder.buildMDXCurrentMemberExpr(factory, hierarchy));
                    reaggregationSet = MDXBuilder.buildMDXIntersectExpr(factory, currentMemberSetExpr, reaggregationSet,false);
                    // The higher-level property is set here too, so that later code, such as the
                    // empty-set branch of applyReaggregationForMDFAndSLToMeasure, aggregates over
                    // the current member rather than the whole set.
                    reaggregationSet.setSLOrMDFOnHigherlevelProperty(Boolean.TRUE);
                }
                else{
                    DFSLAggrUtil.checkHierarchyRollup(hierarchy);
                    //Intersect with current member DESCENDANTS
                    reaggregationSet = MDXBuilder.intersectSetWithDescendantsOfCurrentMember(factory, reaggregationSet);
                }
			}
			reaggregationSetEntry.setValue(reaggregationSet);
		}

		return resultMap;
    }
    
    /**
     * Build the resulting re-aggregated calculation based on the Map containing reaggregation sets
     * per hierachy. The measure is aggregated over the crossjoin of the reaggregation sets; when that
     * set could resolve to an empty set, the aggregation is wrapped in an iif returning null
     * for an empty set.
     *    
     * @param setMap The map containing aggregation sets
     * @param measure The measure to be re-aggregated
     * @param mdxQuery The query containing the measure being re-aggregated
     * @return The MDXMember that represents the aggregation
	 */
    public AbstractMDXMember applyReaggregationForMDFAndSLToMeasure(Map<IHierarchy, AbstractMDXSet> setMap, 
    			AbstractMDXMember measure, MDXQuery mdxQuery, IXQENodeFactory factory) {

    	// With nothing to reaggregate, the passed copy of the measure itself is returned, so the
    	// main loop only reaches here with a non-empty map.
    	if(setMap.isEmpty()) return measure;
    	
        //Count the edges before building the aggregation set
        int numEdgesWithCalcs = findHowManyEdgesHaveProjectedCalcsWithHigherSolveOrder(mdxQuery);
        
    	AbstractMDXNode cmExpr = null;
        AbstractMDXSet mdfAggregationSet = buildSingleAggregationSetForAllMDFAndSL(setMap,factory);
        // When the set cannot be empty, a plain Aggregate is enough. Otherwise the Aggregate is
        // guarded by Count(set) > 0 and yields null when the set is empty.
        if(!mdfAggregationSet.couldResolveToEmptySet(false, false, false)){
            cmExpr = MDXBuilder.buildMDXSummaryFunctionExpr(factory, MDXSummaryFunctionTypeEnum.AGGREGATE, (AbstractMDXSet) factory.deepCopyNode(mdfAggregationSet), null);
        	//Include slicer measures in context of the calculation if any (for all calculated measure)
        	cmExpr.addMemberToContext(factory, measure,true);
        }
        //The aggregation set could resolve to an empty set
        else{
            //Check that the aggregation set is not empty
            MDXCount mdxCount = MDXBuilder.buildMDXCountExpr(factory, mdfAggregationSet, true);
            // Comparison operator code 3 is used with the constant 0 to test that the count is
            // positive.
            MDXComparisonOperator gtExpr = MDXBuilder.buildMDXComparisonExpr(factory, 3, mdxCount, MDXBuilder.buildMDXNumericConstant(factory,0));
        	MDXSummaryFunction aggrExpr =  null;
			// If the level of the slicers or mdfs is at a higher level than the level referenced in the query, wrap expression with Aggregate(currentMember)
			boolean slOrMDFOnhigherLevel = mdfAggregationSet.slicerOrMDFOnHigherlevelOnly();
			if(slOrMDFOnhigherLevel){
				AbstractMDXSet currentMemberSet = MDXBuilder.buildMDXSetExpr(factory, MDXBuilder.buildMDXCurrentMemberExpr(factory, mdfAggregationSet.getHierarchyInfo().getProjectedHierarchy (0)));
				aggrExpr = MDXBuilder.buildMDXSummaryFunctionExpr(factory, MDXSummaryFunctionTypeEnum.AGGREGATE, currentMemberSet, null);
           }	
			else{
				aggrExpr = MDXBuilder.buildMDXSummaryFunctionExpr(factory, MDXSummaryFunctionTypeEnum.AGGREGATE, (AbstractMDXSet) factory.deepCopyNode(mdfAggregationSet), null);
			}
            // When more than one edge has a projected calculation, flag the aggregation
            // as a slicer calculation intersecting with several projected calculations.
            if( numEdgesWithCalcs > 1)
            {
                aggrExpr.setSlicerCalcIntersectingWithSeveralProjCalc(true);
            }
        	MDXNumericIIF iifExpr = MDXBuilder.buildMDXNumericIIFExprWithNull(factory, gtExpr, aggrExpr);
            iifExpr.setPropertyValue("DFSLAggrIIF", Boolean.TRUE);
            //Include slicer measures in context of the calculation if any (for all calculated measure)
        	iifExpr.addMemberToContext(factory, measure, true);
        	//Set aliases should be exchanged with their define expressions if present 
            //for numercity resolution
            IXQEQueryNode[] setAliasRefs = iifExpr.getDescendantsOfType(OLAPNodeTypeEnum.MDX_SET_ALIAS_REFERENCE, false);
            for(int i=0; i<setAliasRefs.length; i++){
           		MDXSetAliasReference ref = (MDXSetAliasReference) setAliasRefs[i];                		
           		ref.exchange(factory.deepCopyNode(ref.getDefinition().getChild(0)));
            }  
            cmExpr = iifExpr;
        }
   
        // create calculation
        MDXCalculatedMemberReference cm = MDXBuilder.buildMDXCalculatedMemberReference(factory, mdxQuery, mdxQuery.getMeasuresHierarchy(), "_MDF_SL", cmExpr, SolveOrderUtil.getCubeCalcSolveOrder());
        
        // If more than one edge has a projected calculation, set the flag on the calc to indicate that.
        if( numEdgesWithCalcs > 1)
        {
            cm.setSlicerCalcIntersectingWithSeveralProjCalc(true);
        }
		return cm;
    }

    /**
     * Find out how many query edges have projected calculations with solve order higher than that of the slicer calc.
     */
    private int findHowManyEdgesHaveProjectedCalcsWithHigherSolveOrder(MDXQuery mdxQuery)
    {
        int numEdgesWithCalcs = 0;
        MDXEdge[] edges = mdxQuery.getEdges();
        for (int edgeNum = 0; edgeNum < edges.length; edgeNum++)
        {
            MDXEdge edge = edges[edgeNum];
            
            //Find all calc descendents of this edge
            IXQEQueryNode[] calcs = edge.getDescendantsOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, false);

            boolean edgeHasCalc = false;            
            for(int i=0; i<calcs.length; i++)
            {
                //Check if the calc is projected, and if it's solveOrder is higher than ours.
                if(edge.isProjectedDescendant((AbstractMDXNode)calcs[i]) && 
                   ((MDXCalculatedMemberReference)calcs[i]).getSolveOrder() > SolveOrderUtil.getCubeCalcSolveOrder())
                {
                    edgeHasCalc = true;
                    break;
                }
            }
            
            if(edgeHasCalc)
            {
                numEdgesWithCalcs++;
            }
        }
        return numEdgesWithCalcs;
    }
    
    /**
     * Apply reaggregation expression for the VDF condition to a measure.
     * When the aggregation expression of the VDF is a single current member set, the measure
     * is only conditioned by the VDF condition; otherwise the VDF reaggregation expression
     * is built together with the MDF/SL aggregation set.
     * @param vdfNode The value detail filter node
     * @param postFilterMeasure The measure to be re-aggregated
     * @param mdfslSetMap The map containing the MDF/SL aggregation sets
     * @param mdxQuery The query containing the measure
     * @param factory the XQE Node factory
     */
    public AbstractMDXMember applyReaggregationForVDFToMeasure(
    			TNodeValueDetailFilter vdfNode, 
    			AbstractMDXMember postFilterMeasure, 
    			Map<IHierarchy, AbstractMDXSet> mdfslSetMap,
    			MDXQuery mdxQuery, 
    			IXQENodeFactory factory) {
    	// Build the aggregation expression
        AbstractMDXSet aggrSet = (AbstractMDXSet) factory.deepCopyNode(vdfNode.getAggregationExpression());
        // build boolean condition
        AbstractMDXBooleanExpression copyCond = (AbstractMDXBooleanExpression) factory.deepCopyNode(vdfNode.getSingleVDFCondition());
       	MDXNumericIIF iifExpr = null;
       	
       	//No re-aggregation when the aggregation set is a single current member expression
        if(aggrSet.getType() == OLAPNodeTypeEnum.MDX_SET 
        		&& aggrSet.getNumberChildren() == 1 
        		&& aggrSet.getChild(0).getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER){
            iifExpr = MDXBuilder.buildMDXNumericIIFExprWithNull(factory, copyCond, (AbstractMDXNumericValueExpression)MDXBuilder.coerceToValueExpression(postFilterMeasure, factory));
        }
		else{
			// Build the aggregation expression for reaggregating MDF and SL
            AbstractMDXSet mdfAggregationSet = buildSingleAggregationSetForAllMDFAndSL(mdfslSetMap,factory);
	        iifExpr = DFSLAggrUtil.buildVDFReaggregationExpression(factory, mdxQuery, aggrSet, copyCond, mdfAggregationSet, false);
	        iifExpr.addMemberToContext(factory, postFilterMeasure, true);
		}  

		//Set aliases should be exchanged with their define expressions if present 
        //for numercity resolution
        IXQEQueryNode[] setAliasRefs = iifExpr.getDescendantsOfType(OLAPNodeTypeEnum.MDX_SET_ALIAS_REFERENCE, false);
        for(int i=0; i<setAliasRefs.length; i++){
       		MDXSetAliasReference ref = (MDXSetAliasReference) setAliasRefs[i];                		
       		ref.exchange(factory.deepCopyNode(ref.getDefinition().getChild(0)));
        }	
        
        // create calculation
        MDXCalculatedMemberReference cm = MDXBuilder.buildMDXCalculatedMemberReference(factory, mdxQuery, mdxQuery.getMeasuresHierarchy(), "_VDF", iifExpr, SolveOrderUtil.getCubeCalcSolveOrder());
		return cm;
    }
    
    /**
     * Verifies that the transformation can be applied.
     * The method verifies that:
     * - reaggregation host on all filters has been set
     * - each registered VDF is ready to be applied to measures on edge
     * - each registered MDF on a single hierarchy is ready to be applied to measures on edge
     * 
     * @param node the non-null IXQEQueryNode to which to apply the transformation.  
     * @param environment the non-null PlanningEnvironment for the given planning
     *                    context.  
     *                        
     */
    public boolean passesNodeCondition (IXQEQueryNode node, PlanningEnvironment environment) 
    {

    	XQETrace trace = environment.getTrace();
        MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        
    	//Verify that the reaggregation host was set on all detail filters and slicers
		int[] dfTnodeTypes= {OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER, OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_HIERARCHY, OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_REF_HIERARCHY, OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_UNREF_HIERARCHY, OLAPNodeTypeEnum.TNODE_SLICER_ON_PROJECTED_HIERARCHY, OLAPNodeTypeEnum.TNODE_SLICER_ON_UNREFERENCED_HIERARCHY, OLAPNodeTypeEnum.TNODE_SLICER_ON_REFERENCED_HIERARCHY};
		IXQEQueryNode[] df = mdxQuery.getDescendantsOfTypes(dfTnodeTypes, false);
		for(int i=0; i<df.length; i++){
			if(DFSLAggrUtil.getReaggregationHostName((TNodeAbstractMDXNode) df[i]) == null){
		        traceNodeCondition(false, "Reaggregation host property has not been set for value detail filter.", trace);
				return false;
			}
		}

    	//Verify if all visited VDF nodes are ready to be applied
		List<TNodeAbstractMDXNode> vdfList = getRegisteredTNodeByType((TNodeApplyReaggregationToMeasure)node, OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER);
    	Iterator<TNodeAbstractMDXNode> vdfIt = vdfList.iterator();
    	while(vdfIt.hasNext()){
        	TNodeValueDetailFilter vdfTNode = (TNodeValueDetailFilter) vdfIt.next();
	        if(!isVDFReadyToBeApplied(vdfTNode, trace)){
	    		return false;
	    	}
    	}

    	//Verify if all visited MDF on single hierarchy nodes are ready to be applied
		List<TNodeAbstractMDXNode> singleHierarchyMDFList = new ArrayList<TNodeAbstractMDXNode>();
		singleHierarchyMDFList.addAll(getRegisteredTNodeByType((TNodeApplyReaggregationToMeasure)node, OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_HIERARCHY));
		singleHierarchyMDFList.addAll(getRegisteredTNodeByType((TNodeApplyReaggregationToMeasure)node, OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_REF_HIERARCHY));
		singleHierarchyMDFList.addAll(getRegisteredTNodeByType((TNodeApplyReaggregationToMeasure)node, OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_UNREF_HIERARCHY));
    	Iterator<TNodeAbstractMDXNode> singleHierarchyMDFIt = singleHierarchyMDFList.iterator();
    	while(singleHierarchyMDFIt.hasNext()){
        	TNodeAbstractMDXNode mdfTNode = singleHierarchyMDFIt.next();
	        if(!isMDFReadyToBeApplied(mdfTNode, trace)){
	    		return false;
	    	}
    	}
       
        traceNodeCondition(true, "Reaggregation triggered by  detail filters can be applied to measures in query.", trace);
        return true;
	}

    /**
     * Verify if a target VDF TNode node is ready to be applied
     * @param vdfTNode VDF TNode node to be verified
     * @return true if the vdf TNode node can be processed
     */
    private boolean isVDFReadyToBeApplied(TNodeValueDetailFilter vdfTNode, XQETrace trace){
        // The identity comparison works because this code stores Boolean.TRUE itself, through the
        // flagging helper.
        if(vdfTNode.getPropertyValue("AggregationApplied") == Boolean.TRUE) {
            traceNodeCondition(false, "Aggregation has already been applied for the target TNodeValueDetailFilter node.", trace);
            return false;
        }
    	if(!vdfTNode.isReadyToBeApplied()){
            traceNodeCondition(false, "The value detail filter does not have required information. BuildAggrForVDF and SetReaggregationHostProperty need to be applied first.", trace);
			return false;
		}
    	// Only VDFs aimed at the measure host are handled by this transformation.
    	if(vdfTNode.getReaggregationHostName().compareTo("reaggregationHostMeasure")!=0){
            traceNodeCondition(false, "The value detail filter is not set to be applied to measures on edge.", trace);
			return false;
		}
    	if(!vdfTNode.validateChildCategories()){
            traceNodeCondition(false, "The child categories of the target TNodeValueDetailFilter node are invalid.", trace);
			return false;
		}
    	return true;
    }

    /**
     * Verify if a target MDF on single hierarchy, MDF on hierarchies from filter TNode node or
     * SL TNODE node is ready to be applied
     * @param mdfTNode MDF TNode node to be verified
     * @return true if the MDF TNode node can be processed
     */
    private boolean isMDFReadyToBeApplied(TNodeAbstractMDXNode mdfTNode, XQETrace trace){
    	// A null host is rejected before compareTo is called on the same value below.
    	if(DFSLAggrUtil.getReaggregationHostName(mdfTNode) == null){
            traceNodeCondition(false, "The member detail filter does not have required information. SetReaggregationHostProperty need to be applied first.", trace);
			return false;
		}
    	if(DFSLAggrUtil.getReaggregationHostName(mdfTNode).compareTo("reaggregationHostMeasure")!=0){
            traceNodeCondition(false, "The member detail filter is not set to be applied to measures on edge.", trace);
			return false;
		}
    	if(!mdfTNode.validateChildCategories()){
            traceNodeCondition(false, "The child categories of the target TNodeMDFOnSingleHierarchy node are invalid.", trace);
			return false;
		}
    	return true;
    }
}
