package com.norbevia.xqe.transformation.mdx;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.mdx.parser.ASTMDXStatement;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.BaseLevel;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXCurrentMember;
import com.norbevia.xqe.ast.olap.MDXDimensionProperties;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXFromCube;
import com.norbevia.xqe.ast.olap.MDXParameterMember;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSAPVariables;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.olap.util.MDXParserUtility;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.XMdxLocal;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRQueryOptimizationInfo;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.tabstream.DMRSetFunctionToExplicitSetUtil;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.NodeConditions.IsProjectedDescendant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * This transformation replaces the MDXQuery node with an XMdxLocal runtree node
 * that holds the generated MDX statement for local execution.
 * 
 */
public final class GenerateXMdxLocalNode extends Transformation {
	private static XQELogger logger = XQELog.getLogger(ServiceEnumeration.XQE,
           "XQE",
		   "QueryProcessing",
		   LogLevel.INFO);
	
	private static XQELogger mdxLogger = XQELog.getLogger(ServiceEnumeration.XQE,
           "XQE",
		   "MDXEngine",
		   LogLevel.INFO);
	
    /**
     * Default Constructor
     */
    public GenerateXMdxLocalNode() {
        mName = "Generate The XMdxLocal node, the runtree node that will perform"
              + " local MDX execution.";

        // The transformation runs in pass 1 and only on MDX query nodes.
        mPassNumbers = new int[] { 1 };
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_QUERY };
    }

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{

		// Get the node factory
		IXQENodeFactory nodeFactory = environment.getNodeFactory();

		MDXFromCube fromCube = (MDXFromCube) node
				.getFirstChildByType(OLAPNodeTypeEnum.MDX_FROM_CUBE);

		boolean hasVariable = false;
		MDXQuery tempNode = null;
		// Create the XMdxLocal node
		IDataSource dataSource = fromCube.getCMDataSource();
		Map<String, Object> properties = dataSource.getMetadataProperties();
		XMdxLocal xNode = (XMdxLocal) nodeFactory
				.createNode(XNodeTypeEnum.XMDXLOCAL);

        ICube cube = fromCube.getCube();

        if( cube != null && cube instanceof CubeWrapper && 
                ((CubeWrapper)cube).getTabularResultSetName() != null )
        {            
            xNode.setTabularResultSetName( ((CubeWrapper)cube).getTabularResultSetName() );
        }
        
        // Format ids are registered only when the cube is a CubeWrapper.
        if( cube!=null && cube instanceof CubeWrapper){
            registerFormatIds(xNode, node);
        }
		
        MDXQuery mdxQuery = (MDXQuery) node;
        boolean isDMR = mdxQuery.isDMR();
        xNode.setIsDMR(isDMR);
        xNode.setIsDMRCubeReuseEnabled(mdxQuery.isDMRCubeReuseEnabled());
        xNode.setIsConstantQuery(mdxQuery.isConstantQuery());
   
        Object valueDetailFilter = mdxQuery.getPropertyValue("queryValueDetailFilter");
        if(valueDetailFilter != null){
            StringBuilder bufQueryContext = new StringBuilder();
            ((IXQEQueryNode) valueDetailFilter).writeFormattedText(bufQueryContext);

            String vdfMDX = bufQueryContext.toString();
            xNode.setVDFilter(vdfMDX);
        }
        Object hasUnresolveDefaultMemberProp = mdxQuery.getPropertyValue("hasUnresolvedDefaultMember");
        // This flag is only ever set to true here, never cleared. It is set only when the property
        // holds Boolean.TRUE.
        if(!xNode.hasUnResolvedDefaultMember() && hasUnresolveDefaultMemberProp != null && hasUnresolveDefaultMemberProp == Boolean.TRUE){
        	xNode.setHasUnResolvedDefaultMember(true);
        }
           
        // Query processing is logged only when the plan root is a query set.
        if(logger.isOn(LogLevel.INFO) && environment.getRoot().getType() == V5NodeTypeEnum.QUERYSET){
        	mdxQuery.logQueryProcessingType(logger);
        }
        
        List<MDXDimensionProperties> aDimensionPropertiesList = new ArrayList <MDXDimensionProperties>();
        for (MDXEdge edge : mdxQuery.getEdges())
        {
				aDimensionPropertiesList.add (edge.getDimensionProperties());
		}
        xNode.setDimPropertiesForAncestorQuery(aDimensionPropertiesList);	

		xNode.setDataSource(dataSource);
		xNode.setCatalog((String) properties.get("catalog"));

		MDXSAPVariables sapVariables = (MDXSAPVariables) mdxQuery
				.getPropertyValue("sapVariables");

		// The deep copy must be taken before the property is removed. The generated MDX string is
		// built without the SAP variables, while the copy that still carries them is put back on
		// the runtree node further down.
		if (sapVariables != null && sapVariables.getSAPVariableCount() > 0){
			// Keep a copy of the query that still carries the SAP variables
			tempNode = (MDXQuery) nodeFactory.deepCopyNode(mdxQuery);
			((MDXQuery) node).removeProperty("sapVariables");
			hasVariable = true;
		}

		xNode.setMDXQuery(mdxQuery);
		// Set the lowest referenced levels of the query on the runtree node.
		xNode.setLevelInfoProperty(mdxQuery.getLowestReferencedLevelInfo(null));
		
		if (isDMR)
		{
			/*
			 * Optimization information groups together the related
			 * information for the purpose of generating optimized MDX
			 * statements for DMR
			 */
			createOptimizationInfo(mdxQuery);
		}

		/*
		 * Map the unique name of each calculated member definition to the part
		 * of its prefix that follows the first "_" after the first character.
		 */
		List <AbstractMDXNode> calculatedMembers = mdxQuery.getDescendantsOfType (OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION, false, false, false, false, false);
		HashMap<String, String> calculatedMembersMap = new HashMap<String, String> (calculatedMembers.size ());
		for (AbstractMDXNode calculatedMember : calculatedMembers)
		{
			String uniqueName = ((MDXCalculatedMemberDefinition) calculatedMember).getUniqueName();
			String originalUniqueName = ((MDXCalculatedMemberDefinition) calculatedMember).getPrefix();
			// The search starts at index 1, so an underscore in the first position is skipped. For
			// example, the prefix "_12_Revenue" finds index 3 and maps to "Revenue". A prefix with
			// no later underscore is left out of the map.
			int beginning = originalUniqueName.indexOf("_", 1);
			if (beginning > 0)
			{
				calculatedMembersMap.put(uniqueName, originalUniqueName.substring(beginning + 1));
			}
		}
		if (!calculatedMembersMap.isEmpty())
		{
			xNode.setCalculatedMemberUniqueNameMap(calculatedMembersMap);
		}
	
   
	    HashMap<String, String> namedSetMap = (HashMap<String, String>) mdxQuery.getPropertyValue("queryNamedSetNameToExpandedDefinition");
        if (namedSetMap != null)
            xNode.setQueryNamedSetNameToExpandedDefinitionMap(namedSetMap);
        
        // Aggregation levels are collected only for DMR queries, and only when the summary
        // optimization level is above 1.
        if(isDMR && mdxQuery.getDMRAggregateSummaryOptimizationLevel() > 1){
        	collectAggregationLevelInfo(mdxQuery);
        }
        
		//Before moving MDXQuery as a child of xMDXLocalNode, make sure that MDX string is generated.
        mdxQuery.generateMDX();
        
        // Parse the generated MDX string and attach the parsed statement's children to the runtree node
        String mdxString = xNode.getMDXQuery().getMDX();
        ASTMDXStatement mdxStatement = (ASTMDXStatement)MDXParserUtility.parseMDX(mdxString, environment, MDXParserUtility.ParseType.STATEMENT);
        mdxLogger.log(mdxString);
        IXQEQueryNode[] children = mdxStatement.getChildren();
        for (int i = 0; i < children.length; ++i) {
            IXQEQueryNode childNode = children[i];
            // Force reset of parent, so children can be reused
            childNode.setParent(null);
            xNode.addChild(childNode);
        }
        
	
		if (hasVariable)
		{
			// This must run after the MDX string has been generated and parsed. The runtree node
			// then holds the copy with the SAP variables, and the string built from the stripped
			// query is left as it is.
			xNode.setMDXQuery(tempNode);
		}

		// Now Replace current node with xNode.
		node.getParent().exchangeChildNode(node, xNode, false);

	}
	
	private void collectAggregationLevelInfo(MDXQuery mdxQuery){
   		/*
   		 * This method finds out information regarding the levels that report summary is aggregated at for the value expressions
   		 * present in the mdx query.
   		 * LevelInfo of summary function node may not be always correct and hence following join logic is applied:
   		 *   - navigation over same dimension on different edges.
   		 *   - Intersecting Calculation contexts are used to generate level info
   		 */
   		List <IXQEQueryNode> valueExpressions = new ArrayList <IXQEQueryNode> ();
   		/*
   		 * Collect summary functions with a single child together with
   		 * tuple expressions as the value expressions.
   		 */
		IXQEQueryNode[] summaryFunctions = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION,false);
		for(int i=0; i<summaryFunctions.length; i++){
			if(summaryFunctions[i].getNumberChildren() == 1){
				valueExpressions.add(summaryFunctions[i]);
			}
		}
		IXQEQueryNode[] tupleExpressions = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.MDX_TUPLE, false);
		valueExpressions.addAll(Arrays.asList(tupleExpressions));
		
		for(IXQEQueryNode aValueExpression:valueExpressions){
			if(!((AbstractMDXNode)aValueExpression).isValueExpressionOperand()){
				continue;
			}
			MDXLevelInfo aggregationLevel = null;
			IXQEQueryNode cmDefinition = aValueExpression.getAncestorOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);
			if(cmDefinition != null){
				MDXLevelInfo aggregationLevelWithInCM = ((AbstractMDXNode)aValueExpression).getValueContextLevelInfo((AbstractMDXNode) cmDefinition, null);
				IXQEQueryNode[] edges = mdxQuery.getEdges();
				IXQEQueryNode dimLine = mdxQuery.getDimensionLine();
				List<MDXCalculatedMemberReference> refs = ((MDXCalculatedMemberDefinition)cmDefinition).getCalcMemberRefs();
				List<MDXCalculatedMemberReference> refsOnEdge = new ArrayList<MDXCalculatedMemberReference>();
				//ignore references on edges that only reference the Measures hierarchy.
				for(MDXCalculatedMemberReference aRef:refs){
					IXQEQueryNode currentEdge = aRef.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
					if(currentEdge != null){
						Set<IHierarchy> refHierarchiesOnEdge = ((MDXEdge)currentEdge).getReferencedHierarchies();
						// Edges whose only referenced hierarchy is Measures add no dimension
						// context, so they are skipped.
						if(refHierarchiesOnEdge.size() == 1 && refHierarchiesOnEdge.contains(mdxQuery.getMeasuresHierarchy())){
							continue;
						}
						refsOnEdge.add(aRef);
					}
				}
				for(MDXCalculatedMemberReference aRef:refsOnEdge){
					//navigate upwards to ancestor edge and replace level info with levels present on other edges.
					aggregationLevel = aRef.getValueContextLevelInfo();
					IXQEQueryNode currentEdge = aRef.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
					for(int i=0; i< edges.length; i++){
						if(edges[i] != currentEdge){
							List<IHierarchy> edgeHierInfo = ((MDXEdge)edges[i]).getHierarchyInfo().getProjectedHierarchies();
							for(IHierarchy aHier:edgeHierInfo){
								MDXLevelInfo projectedLevelsOnEdge = ((MDXEdge)edges[i]).getLevelInfo(aHier);
								// Calculation levels are stripped before the merge, because a
								// calculation can hide the real levels projected inside it.
								projectedLevelsOnEdge.removeCalculationLevels();//calculations are complex and can hide levels in them.
								aggregationLevel.replaceProjectedHierarchies(projectedLevelsOnEdge);
							}
							//project the context of intersecting calculation references on the other edge.
							if ( ((AbstractMDXNode)currentEdge).isProjectedDescendant(aRef))
							{
								IXQEQueryNode[] intersectingCalcs = edges[i].getDescendantsOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE,false);
								for(IXQEQueryNode aCalc:intersectingCalcs){
									MDXCalculatedMemberReference calc = (MDXCalculatedMemberReference)aCalc;
									if(((MDXEdge)edges[i]).isProjectedDescendant(calc)){
										AbstractMDXNode caclDef = calc.getDefinition();
										MDXLevelInfo intersectingCalcLevelInfo = ((AbstractMDXNode)caclDef.getChild(0)).getLevelInfo();
										intersectingCalcLevelInfo.removeCalculationLevels();//calculation levels can actually hide other levels projected in calculation
										aggregationLevel.unionProjectedHierarchies(intersectingCalcLevelInfo);
									}
								}
							}
						}
					}
					//Projects levels resolved from slicer line if hierarchy has not been projected yet.
					if(dimLine != null){
						
						// The slicer's first child is read as a tuple. Only members of hierarchies
						// not yet projected add their levels, so edge context takes precedence
						// over the slicer.
						Iterator <IXQEQueryNode> iter = ((MDXTuple)dimLine.getChild(0)).getChildrenIterator();
						while(iter.hasNext())
						{
							AbstractMDXMember aMember = (AbstractMDXMember)iter.next();
							if(!aggregationLevel.getHierarchyInfo().projectsHierarchy(aMember.getHierarchy())){
								aggregationLevel.unionProjectedHierarchies(aMember.getLevelInfo());
							}
						}
					}
				}
				// When no calculated reference sits on a non-Measures edge, the value context
				// inside the calculation is used on its own. Otherwise that context overrides the
				// hierarchies collected from the other edges.
				if(aggregationLevel == null){
					aggregationLevel = aggregationLevelWithInCM;
				}else{
					aggregationLevel.replaceProjectedHierarchies(aggregationLevelWithInCM);
				}
			}else{	
				aggregationLevel = ((AbstractMDXNode)aValueExpression).getValueContextLevelInfo();
			}
			// Calculation levels are removed before the tuple's own references and children are
			// applied on top. The result is then registered with the query.
			aggregationLevel.removeCalculationLevels();
			updateAggregationLevelInfo(aValueExpression, aggregationLevel);
        	mdxQuery.addReportSummaryAggregationLevelInfo(aValueExpression, aggregationLevel);
		}
		//register the projected levels of the query itself.
		MDXLevelInfo projectedLevels = mdxQuery.getLevelInfo();
		projectedLevels.removeCalculationLevels();
		mdxQuery.addReportSummaryAggregationLevelInfo(mdxQuery, projectedLevels);
   	}

   	private void updateAggregationLevelInfo(IXQEQueryNode aTuple, MDXLevelInfo aggregationLevel){
		/*
		 * Sorts the calculation references by descending solve order.
		 */
		IXQEQueryNode[] calcs = aTuple.getChildrenOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE);
		Arrays.sort(calcs, new Comparator<IXQEQueryNode>() {
			@Override
			public int compare(IXQEQueryNode o1, IXQEQueryNode o2) {
				// This subtracts o1 from o2, so calculations are sorted by descending solve order.
				// The highest solve order then replaces hierarchies first, and lower ones
				// overwrite it afterwards.
				return ((MDXCalculatedMemberReference)o2).getSolveOrder() - ((MDXCalculatedMemberReference)o1).getSolveOrder();
			}
		});
		for(IXQEQueryNode aCalc:calcs){
			// The definition's first child is used. A summary function is unwrapped one level so
			// that the level info of its argument is taken.
			IXQEQueryNode calcDefinition = ((MDXCalculatedMemberReference)aCalc).getDefinition().getChild(0);
			if(calcDefinition.getType() == OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION){
				calcDefinition = calcDefinition.getChild(0);
			}
			MDXLevelInfo calcLevelInfo = ((AbstractMDXNode)calcDefinition).getLevelInfo();
			aggregationLevel.replaceProjectedHierarchies(calcLevelInfo);
		}
		/*
		 * iterates over single children of tuple and contributes level info of those children to aggregation level info.
		 */
		Iterator<IXQEQueryNode> itChildren = aTuple.getChildrenIterator();
		while(itChildren.hasNext()){
			IXQEQueryNode aChild = itChildren.next();
			// Calculated member references were already applied in sorted order above. Current
			// members are skipped as well, so neither overrides the result here.
			if(aChild.isOfTypes(new int[]{OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE,OLAPNodeTypeEnum.MDX_CURRENTMEMBER})){//references are already taken care of above.
				continue;
			}
			MDXLevelInfo childLevelInfo = ((AbstractMDXNode)aChild).getLevelInfo();
			aggregationLevel.replaceProjectedHierarchies(childLevelInfo);
		}
   	}
   	
    private void createOptimizationInfo(MDXQuery mdxQuery) {
        MDXLevelInfo lowestReferencedLevels = mdxQuery.getLowestReferencedLevelInfo(null);

        Map<ILevel, List<BaseMember>> restrictions = new HashMap<ILevel, List<BaseMember>>();
        // One empty restriction list is created for the lowest non-calculated projected level of
        // each hierarchy. Hierarchies without such a level get no entry.
        for (IHierarchy infoHierarchy : lowestReferencedLevels.getHierarchyInfo().getProjectedHierarchies()) {
            ILevel lowestProjLevel = lowestReferencedLevels.getLowestProjectedLevelsSkipCalculation(infoHierarchy);
            if (lowestProjLevel != null) {
               restrictions.put(lowestProjLevel, new ArrayList<BaseMember>());
            }
         }

        /*
         * This method sends optimization hints to DMR provider
         */

        /*
         * Hierarchies excluded from the DMR optimization
         */
        Set<IHierarchy> excludedHierarchies = new HashSet<IHierarchy>();

        // Hierarchies of the arguments of members functions are excluded
        IXQEQueryNode[] membersFunctions = mdxQuery.getDescendantsOfTypes(new int[] {OLAPNodeTypeEnum.MDX_MEMBERS, OLAPNodeTypeEnum.MDX_RANGE_SET}, false);
        // The first child of a Members or range-set function decides which hierarchies are
        // excluded.
        for (IXQEQueryNode aMembersFunction : membersFunctions) {
            AbstractMDXNode child = (AbstractMDXNode) aMembersFunction.getChild(0);
            excludedHierarchies.addAll(child.getHierarchyInfo().getProjectedHierarchies());
        }

        // Hierarchies of children or descendants functions starting at a root level are excluded
        List<AbstractMDXNode> childrenOrDescendants = mdxQuery.getDescendantsOfCategories(new int[] {OLAPNodeTypeEnum.MDX_CHILDREN, OLAPNodeTypeEnum.MDX_DESCENDANTS}, true,
                true, true, false, false);
        for (AbstractMDXNode aFunction : childrenOrDescendants) {
            AbstractMDXMember child = (AbstractMDXMember) aFunction.getChild(0);
            // A non-root base member can never start at a root level, so it is skipped. Only the
            // first projected hierarchy's highest level is checked.
            if (child.getType() == OLAPNodeTypeEnum.MDX_BASE_MEMBER && !((BaseMember) child).isRootMember()) {
                continue;
            }
            MDXLevelInfo levelInfo = child.getLevelInfo();
            ILevel highestProjectedLevel = levelInfo.getHighestProjectedLevel(levelInfo.getHierarchyInfo()
                    .getProjectedHierarchy(0));
            if (highestProjectedLevel != null && highestProjectedLevel.isRootLevel()) {
                excludedHierarchies.addAll(child.getHierarchyInfo().getProjectedHierarchies());
            }
        }

        // Hierarchies used by both ancestors and descendants functions are excluded
        List<IXQEQueryNode> ancestorsFunctions = mdxQuery.getDescendantsOfCategory(OLAPNodeTypeEnum.MDX_ANCESTORS, false);
        List<IXQEQueryNode> descendantsFunctions = mdxQuery.getDescendantsOfCategory(OLAPNodeTypeEnum.MDX_DESCENDANTS, false);
        // Only the ancestors function's hierarchies are added when they overlap a descendants
        // function. This is a pairwise check across all pairs.
        for (IXQEQueryNode anAncestorsFunction : ancestorsFunctions) {
            MDXHierInfo hier = ((AbstractMDXNode) anAncestorsFunction).getHierarchyInfo();
            for (IXQEQueryNode aDescendentsFunction : descendantsFunctions) {
                if (((AbstractMDXNode) aDescendentsFunction).getHierarchyInfo().projectedHierarchiesOverlap(hier)) {
                    excludedHierarchies.addAll(hier.getProjectedHierarchies());
                }
            }
        }
    
		//Approach: if a current member is used inside one of the relative functions then its hierarchy is added to excluded hierarchies.
		int[] relativeTypes = new int[] {OLAPNodeTypeEnum.MDX_RELATIVEMEMBER, OLAPNodeTypeEnum.MDX_TIMETODATE, OLAPNodeTypeEnum.MDX_COUSIN, OLAPNodeTypeEnum.MDX_SIBLINGS, OLAPNodeTypeEnum.MDX_LASTPERIODS,
       									OLAPNodeTypeEnum.MDX_PARALLELPERIOD, OLAPNodeTypeEnum.MDX_OPENINGCLOSINGPERIOD, OLAPNodeTypeEnum.MDX_PERIODSTODATE, OLAPNodeTypeEnum.MDX_FIRSTLASTCHILD, OLAPNodeTypeEnum.MDX_RANGE_SET};
		IXQEQueryNode[] currentMembers = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.MDX_CURRENTMEMBER, false);
		for (IXQEQueryNode aCurrentMember : currentMembers) {
			MDXCurrentMember currentMember = (MDXCurrentMember)aCurrentMember;
			if(currentMember.getParent().isOfCategories(relativeTypes)){
				excludedHierarchies.add(currentMember.getHierarchy());
			}
		}

		//Members used inside relative functions exclude their hierarchy from the DMR optimization
		List<IXQEQueryNode> explicitMembers = mdxQuery.getDescendantsOfCategory(OLAPNodeTypeEnum.MDX_BASE_MEMBER, false);
		for (Iterator<IXQEQueryNode> it = explicitMembers.iterator(); it.hasNext();) {
			// First look upward to confirm if this member is inside a function
			BaseMember member = (BaseMember) it.next();
            int[] ancestorTypesToSkip = new int[] {OLAPNodeTypeEnum.MDX_ANCESTOR, OLAPNodeTypeEnum.MDX_PARENT};
            IXQEQueryNode ancestorNode = member;
            // The climb always starts at the parent and passes over any chain of Ancestor or
            // Parent wrappers. So a member written as Ancestor(Parent(m)) inside a relative
            // function still counts as used by that function.
            do{
                ancestorNode = ancestorNode.getParent();
            }while(ancestorNode.isOfTypes(ancestorTypesToSkip));
			if (ancestorNode.isOfCategories(relativeTypes))
			{
				// The member is used inside a relative function, so the hierarchy of the member is excluded.
				excludedHierarchies.add(member.getHierarchy());
			}
			else if(member.getType() == OLAPNodeTypeEnum.MDX_PARAMETER_MEMBER && DMRSetFunctionToExplicitSetUtil.getDMRNullMemberHierarchyName((((MDXParameterMember)member).getName())) != null){
				// A parameter member whose name resolves to a DMR null-member hierarchy is dropped
				// from the explicit members. It then takes no part in the restrictions built
				// below.
				it.remove();
			}
		}
		//Remove members of excluded hierarchies.
		for (Iterator<IXQEQueryNode> it = explicitMembers.iterator(); it.hasNext();) {
			BaseMember member = (BaseMember) it.next();
			if (excludedHierarchies.contains(member.getHierarchy()))
			{
				it.remove();
			}
		}

		List<AbstractMDXNode> tupleMembers = mdxQuery.getDescendantsOfCategories(new int[] { 
				OLAPNodeTypeEnum.MDX_CURRENTMEMBER,
				OLAPNodeTypeEnum.MDX_DEFAULTMEMBER }, false, false, false, false, false);

        for(Iterator<AbstractMDXNode> iterator = tupleMembers.iterator(); iterator.hasNext();)
        {
            IXQEQueryNode aTupleMember = iterator.next();
            // Current and default members are kept only when their parent or grandparent is a
            // tuple.
            if(!(aTupleMember.getParent().getType() == OLAPNodeTypeEnum.MDX_TUPLE || aTupleMember.getParent().getParent().getType() == OLAPNodeTypeEnum.MDX_TUPLE))
            {
				// Keep only members whose parent or grandparent is a tuple expression.
            	iterator.remove();
            }
        }
		
		DMRQueryOptimizationInfo optimizationInfo = new DMRQueryOptimizationInfo();

		// The following members should not be processed for optimization
		// if the member is a measure
		// or a is Root member
		// or the member is projected neither by the query nor by the slicer.
		List<BaseMember> projectedMembers = new ArrayList<BaseMember>();
		IXQEQueryNode slicer = mdxQuery.getDimensionLine();
		
		for (IXQEQueryNode aMember : explicitMembers) {
			if (((BaseMember)aMember).isMeasure() || ((BaseMember)aMember).isRootMember())
			{
				continue;
			}
			//use the parent node if it is one of the wrapping functions.
			IXQEQueryNode targetNode = aMember;
			// For members wrapped in Children, Descendants, Ancestor, Ancestors or Parent,
			// projection is checked on the wrapper rather than on the member.
			if(aMember.getParent().getType() == OLAPNodeTypeEnum.MDX_CHILDREN || aMember.getParent().getType() == OLAPNodeTypeEnum.MDX_DESCENDANTS ||
					aMember.getParent().getType() == OLAPNodeTypeEnum.MDX_ANCESTOR || aMember.getParent().getType() == OLAPNodeTypeEnum.MDX_ANCESTORS ||
					aMember.getParent().getType() == OLAPNodeTypeEnum.MDX_PARENT) {
				targetNode = aMember.getParent();
			}
			if(mdxQuery.isProjectedDescendant((AbstractMDXNode)targetNode) || (slicer !=null && ((AbstractMDXNode)slicer).isProjectedDescendant((BaseMember)aMember))){
				/*
				 * Don't Optimize member when a different tuple member is used on the same hierarchy
				 */

				boolean ignore = false;
				for (IXQEQueryNode aTupleChildren : tupleMembers) {
					// If another tuple member on the same hierarchy is a different expression,
					// this member is not treated as projected.
					if(((AbstractMDXMember)aMember).getHierarchy().equals(((AbstractMDXMember)aTupleChildren).getHierarchy()) && !(aMember.isSameExpression(aTupleChildren, false)))
					{
						ignore = true;
						break;
					}
				}

				if (!ignore)
				{
					projectedMembers.add((BaseMember)aMember);
				}

			}
		}

		// Add members from the projected calculated member refs to projected members
		
		List <IXQEQueryNode> calcRefs = new ArrayList <IXQEQueryNode> ();
		IsProjectedDescendant isProjCalcRef = new IsProjectedDescendant(mdxQuery);
		int[] nodeTypes = new int[]{OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE};
		isProjCalcRef.setNodeTypes(nodeTypes);
		
		mdxQuery.getDescendantsForCondition(calcRefs, isProjCalcRef, false);
		for (IXQEQueryNode calcRef : calcRefs) {
			MDXCalculatedMemberDefinition def = ((MDXCalculatedMemberReference) calcRef).getDefinition();
			
			// Only a calculation whose single value is a one-member tuple of a non-root,
			// non-measure base member adds a projected member.
			if(def.getNumberChildren() == 1){
				IXQEQueryNode value = def.getChild(0);
				if(value.getType() == OLAPNodeTypeEnum.MDX_VALUE){
					IXQEQueryNode tuple = value.getChild(0);
					if(tuple.getType() == OLAPNodeTypeEnum.MDX_TUPLE && tuple.getNumberChildren() == 1){
						if(tuple.getChild(0).getType() == OLAPNodeTypeEnum.MDX_BASE_MEMBER && 
							!((BaseMember)tuple.getChild(0)).isRootMember() && !((BaseMember)tuple.getChild(0)).isMeasure()){
							BaseMember member = (BaseMember)tuple.getChild(0);
							projectedMembers.add(member);
						}
					}
				}
			}
		}
		
		if (!projectedMembers.isEmpty()) {
            //Remove duplicates
            for (Iterator<BaseMember> itProj = projectedMembers.iterator(); itProj.hasNext();) {
                BaseMember member = itProj.next();

                for (IXQEQueryNode aMember : projectedMembers) {
                    if (aMember != member) {
                        if (member.isSameExpression(aMember, false)) {
                            itProj.remove();
                            break;
                        }
                    }
                }
            }
			optimizationInfo.setProjectedMembers(projectedMembers);
		}

        // Collect members of tuple expressions and remove duplicate explicit members

        for (Iterator<IXQEQueryNode> it = explicitMembers.iterator(); it.hasNext();) {
            BaseMember member = (BaseMember) it.next();

            // Tuple members are collected before the duplicate check. A member that is later
            // removed as a duplicate is still recorded as a tuple member.
            if (member.getParent().getType() == OLAPNodeTypeEnum.MDX_TUPLE)
            {
                tupleMembers.add(member);
            }

            for (IXQEQueryNode aMember : explicitMembers) {
                if (aMember != member) {
                    if (member.isSameExpression(aMember, false)) {
                        it.remove();
                        break;
                    }
                }
            }
        }

		/*
		 *  Member push down will be performed only when
		 *  restricted levels do not intersect across multiple tuples.
		 *  Members being used inside functions are already excluded from opt.
		 */
		List<Set<ILevel>> tupleRestrictionsWithIntersections = new ArrayList<Set<ILevel>>();
		Set<BaseMember> visitedMembers = new HashSet<BaseMember>();
		for (IXQEQueryNode aMember : explicitMembers) {
			BaseMember member = (BaseMember)aMember;
			// Measures, root members, members without an external name and master-detail
			// parameters are never used as restrictions.
			if (member.getLevel().getDimension().isMeasuresDimension() || member.isRootMember() 
					|| (member.getExternalName() == null) || (member.getType() == OLAPNodeTypeEnum.MDX_PARAMETER_MEMBER && ((MDXParameterMember)member).isMasterDetailParameter()))
			{
				continue;
			}
			
			// Once push-down has been switched off it is never switched back on, and these checks
			// stop. visitedMembers makes sure each tuple's level set is recorded only once, even
			// though every base member of that tuple passes through here.
			if (optimizationInfo.getPushMemberRestrictionsToRelationalSubquery() && !visitedMembers.contains(member))
			{
				Set<ILevel> levelSet = new HashSet<ILevel>();
				if(member.getParent().getType() == OLAPNodeTypeEnum.MDX_TUPLE)
				{
					for (IXQEQueryNode child : member.getParent().getChildren())
					{
						if (child.getType() == OLAPNodeTypeEnum.MDX_BASE_MEMBER)
						{
							visitedMembers.add((BaseMember)child);
							levelSet.add(((BaseMember)child).getLevel());
						}
					}
				}
				else
				{
					levelSet.add(member.getLevel());
				}
				
				// A second tuple that reuses a restricted level turns push-down off for the whole
				// query. Otherwise the level set is kept so that later tuples are compared against
				// it.
				if (levelsIntersectInTuples(tupleRestrictionsWithIntersections, levelSet))
				{
					optimizationInfo.setPushMemberRestrictionsToRelationalSubquery(false);
				}
				else
				{
					tupleRestrictionsWithIntersections.add(levelSet);
				}
			}

			ILevel lowestReferencedLevel = lowestReferencedLevels.getLowestProjectedLevelsSkipCalculation(member.getLevel().getHierarchy());
			// The member is filed under the lowest referenced level of its own hierarchy. Those
			// lists were created empty at the start of this method.
			restrictions.get(lowestReferencedLevel).add(member);
		}
		optimizationInfo.setLevelRestrictions(restrictions);
        
        /*
         * Generate set of levels that have Custom set filters applied.
         */
        List<IXQEQueryNode> customSets = mdxQuery.getDescendantsOfCategory(OLAPNodeTypeEnum.MDX_CUSTOM_SET, false);
        HashSet<ILevel> filteredLevels = new HashSet<ILevel>();
        for(IXQEQueryNode aCustomSet : customSets)
        {
            // The level of a custom set is read from its third child, which is cast to BaseLevel.
            filteredLevels.add(((BaseLevel)aCustomSet.getChild(2)).getLevel());
        }
        optimizationInfo.setFilteredLevels(filteredLevels);
        
		mdxQuery.setOptimizationInfo(optimizationInfo);
	}

	/**
	 * Checks whether the levels of the current tuple intersect with the levels of
	 * a different tuple, where at least one of the two tuples has more than one level.
	 *
	 * @param tupleRestrictions
	 * @param currentTuple
	 */
	private boolean levelsIntersectInTuples(List<Set<ILevel>> tupleRestrictions, Set<ILevel> currentTuple)
	{
		for (Set<ILevel> levelRestrictionsInTuple : tupleRestrictions)
		{
			for (ILevel level : currentTuple)
			{
				// Two sets intersect only when they differ and at least one of them holds more
				// than one level. For example, {Year} against {Year, Region} returns true. {Year}
				// against {Year} returns false, and so does {Year} against {Month}.
				boolean differentTuples = !currentTuple.equals(levelRestrictionsInTuple);
				if (differentTuples && (currentTuple.size()>1||levelRestrictionsInTuple.size()>1))
				{
					if (levelRestrictionsInTuple.contains(level))
					{
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Get all Calculation Members and register their format strings as formatIds.
	 * 
	 * @param mdxLocal
	 * @param mdx
	 */
	private void registerFormatIds( XMdxLocal mdxLocal, IXQEQueryNode mdx) 
	{
		HashMap<String,String> mapNameToFormatId = new HashMap<String,String>();
		IXQEQueryNode[] cms = mdx.getDescendantsOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION, false);
		for(IXQEQueryNode cm: cms) {
			MDXCalculatedMemberDefinition cmdef = (MDXCalculatedMemberDefinition)cm;
			String uniqueName = cmdef.getUniqueName();
		    String format = (String)cmdef.getPropertyValue("FORMAT_STRING");
			if ( format != null ) {
		    	// Each calculated member's FORMAT_STRING is registered, and its format id string
		    	// is mapped by unique name. Members without a format string are left out.
		    	FormatId formatId = FormatService.getInstance().registerV5Format(format, null);
		    	String fId = formatId.toString();
		    	mapNameToFormatId.put( uniqueName, fId );
			}
		}
		if ( !mapNameToFormatId.isEmpty() ) {
			mdxLocal.registerFormatIds(mapNameToFormatId);
		}
	}
	
    /**
     * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(
     *com.norbevia.xqe.ast.IXQEQueryNode,
     *com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
                                       PlanningEnvironment environment) {

    	String traceMsg = null;
    	boolean ret = false;
    	XQETrace trace = environment.getTrace();
    	RequestEnvironment requestEnv = environment.getRequestEnvironment();

    	// For DMR, a GetParameters request never produces a local MDX node.
    	if(requestEnv.isGetParametersRequest() && ((MDXQuery)node).isDMR()){
    		traceNodeCondition(false, "Do not execute when doing a GetParameter", trace);
    		return false;
    	}

    	int status = node.isValidPlannedQuery();
        // A status of -1 means the query is valid. Any other value is resolved to a name, trying
        // the node type name first, then the node index, and finally the raw number. An invalid
        // query throws instead of returning false.
        if ( status != -1 ) {
        	traceNodeCondition(false, "The MDX query is not valid. Found issues in node " + status, trace);

            IXQENodeFactory nodeFactory = environment.getNodeFactory();            
            String nodeName = nodeFactory.getNodeTypeName(status);
            
            if(nodeName == null) {
                // Look for a node in the index.
                IXQEQueryNode invalidNode = nodeFactory.getNodeIndex().getNodeByID(new Integer(status));
                if(invalidNode != null) {
                    nodeName = invalidNode.getNodeTypeName();
                }
            }
            
            if(nodeName == null) {
                nodeName = String.valueOf(status); // Worst case scenario just throw the id
            }
            
            throw new XQERuntimeException(XQEMessageKeys.PLN_V5PlanFailed, nodeName);
        }
        
        if (((MDXQuery)node).getUseLocalQueryProcessing()){
        	traceMsg = "GenerateXMdxLocalNode applied because local query processing is using local processing.";
            ret = true;
        }else{
        	traceMsg = "GenerateXMdxLocalNode was not applied because the target data source is not using local processing.";
        	ret = false;
        }
        traceQueryCondition(ret, traceMsg, trace);
        return ret;
    }
}
