package com.norbevia.xqe.transformation.olap.decoration;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPNullCellDecoration;
import com.norbevia.xqe.ast.localprocessing.v5.V5ResultCellUpdate;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXRank;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.EdgeMappingRules;
import com.norbevia.xqe.runtree.olap.edgemapping.XOLAPEdgeMapping;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.ActionTypeEnum;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.RelocateNestedLevelCalculation;
import com.norbevia.xqe.runtree.v5.cellupdate.AbstractXV5CellUpdateRule;
import com.norbevia.xqe.runtree.v5.cellupdate.XV5CellSpec;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/* This transformation takes a OLAPNullCellDecoration node
 * and converts it into one or more delete rule entries
 * in the appropriate XCellUpdate node. */
public class ConvertNullCellDecoToCellUpdateDeco extends Transformation
{
    /**
     * Diagnostics are sent at ERROR level so they show up whatever the logger threshold is; they
     * only appear when LOG_LEVEL is raised to 1 or 2.
     */
    private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR );
    /**
     * Not read anywhere in this class.
     */
    static final boolean USE_OLD = false;
    /**
     * With 0, neither doLog1 nor doLog2 writes anything and no dumps are made; 1 gives the
     * decision trace and 2 gives the details of the rule built.
     */
    static final int LOG_LEVEL = 0;
    
    public ConvertNullCellDecoToCellUpdateDeco()
    {
        super();
        mName = "Converts a NullCell decoration into corresponding entries in CELLUPDATE node.";
        mPassNumbers = new int[] {36};
        mTypes = new int[] {LocalProcessingNodeTypeEnum.OLAP_DECORATION_NULLCELL};
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env)
    {
        IXQENodeFactory nodeFactory = env.getNodeFactory();
        OLAPNullCellDecoration nullCellDecoration = (OLAPNullCellDecoration)node;
        int rankEdgeOrdinal = nullCellDecoration.getEdgeOrdinalProperty();        
        
        // The cell update node is searched for and created under this dataset; passesNodeCondition
        // checks beforehand that the dataset exists.
        RSAPIDataset rsapiDataset = (RSAPIDataset)node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
                
        // This can be null for visual totals, and then the same-edge skip below never applies.
        RSAPIEdgeRowset rankRowset = (RSAPIEdgeRowset)nullCellDecoration.getRSAPIRowsetProperty();
        
        int logLevel = LOG_LEVEL;
        
        MDXRank rank =  nullCellDecoration.getRankExpression();
        // If there is no rank expression there is nothing to convert, so the decoration is just
        // removed.
        if (rank==null)
        {
          node.extract();
          return;
        }
        
        if(logLevel > 0)
        rank.dumpToXQELogger("<<===ConvertNullCellDecoToCellUpdateDeco===>>"); 
        
        // SolveOrder of the rank definition (the context of the rank function)
        int rankSolveOrder = ((MDXCalculatedMemberDefinition) rank.getAncestorOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION)).getSolveOrder();
        
        doLog1(logLevel, "definitionSolveOrder="+XQEIntegerPool.getInteger(rankSolveOrder).toString());

        // Child 1 of the rank is taken to be the set being ranked; its projected levels decide
        // which intersecting groups need a rule.
        AbstractMDXSet rankSet = (AbstractMDXSet)rank.getChild(1);

        MDXLevelInfo rankSetLevelInfo = rankSet.getLevelInfo();
        
        // All edges and groups share a single rule. It is created lazily on the first group that
        // needs a check, so if no group needs one, no cell update node is added.
        AbstractXV5CellUpdateRule cellUpdateRule = null;
        
        doLog1(logLevel, "<<===NEW===>>>");
        
        // Goes through every edge of the dataset, the rank's own edge included; rank-edge groups
        // are skipped further down by comparing rowset edge ordinals.
        IXQEQueryNode[] edges = rsapiDataset.getDescendantsOfType(OLAPNodeTypeEnum.MDX_EDGE, false);
        for (IXQEQueryNode edge : edges)
        {
            MDXEdge mdxEdge = (MDXEdge)edge;
            XOLAPEdgeMapping xOLAPEdgeMapping = mdxEdge.getXOLAPEdgeMapping();
            
            doLog1(logLevel, "###EdgeOrdinal="+XQEIntegerPool.getInteger(xOLAPEdgeMapping.getEdgeOrdinal()).toString());
            
            List<IXQEQueryNode> groups = mdxEdge.getDescendantsOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP, false);
            for (IXQEQueryNode group : groups)
            {
                CogMDXGroup intersectingGroup = (CogMDXGroup)group;
                
                if(logLevel > 0)
                intersectingGroup.dumpToXQELogger("###group");
                
                // Groups without a rowset are not projected into the result, so no cell spec can
                // point at them.
                if (intersectingGroup.getRSAPIEdgeRowset() == null)
                {
                    doLog1(logLevel, "RSAPIEdgeRowset=null");
                    continue;
                }
                
                if ((intersectingGroup.isNestedLevels()) &&
                    (intersectingGroup.isGenerateContextRequired()) &&
                    (intersectingGroup.getNumberChildren() == 1))
                {
                    // If the group is a NestedLevels, the only setExpression exposed in the pseudo-set (context)
                    // two setExpressions within a NestedLevel is illegal, the second is hidden in a RankTupleSet
                    // for processing the second level of the NestedLevels method.                    

                    // Nested levels RankTupleSet always has only 1 childExpression.
                    doLog1(logLevel, "isNestedLevels() && isGenerateContextRequired && NumberChildren == 1");
                    continue;
                }

                //rankRowset: null for visual total
                RSAPIEdgeRowset intersectingRowset = intersectingGroup.getRSAPIEdgeRowset();
                // Compares the edges of the rowsets, not rankEdgeOrdinal, which is read only for
                // the cell spec of the rule.
                if(intersectingRowset != null && rankRowset != null && rankRowset.getEdge().getOrdinal() == intersectingRowset.getEdge().getOrdinal())
                {
                    // If rank source is on the same edge as the null cell, no check should be performed.
                        doLog1(logLevel, "rankEdgeOrdinal == xOLAPEdgeMapping.getEdgeOrdinal()");
                  continue;
                }
                
                String intersectingName = null;
                IHierarchy intersectingHierarchy = intersectingGroup.getFirstSetHierarchy();
                
                doLog1(logLevel, "intersectingHierarchy="+intersectingHierarchy.toString());
                
                boolean intersectingColumnProjCalc = false;
                boolean intersectingNLCReplacement = false;
                
                //find the first projected CalculatedMemberReference in intersectingGroup
                MDXCalculatedMemberReference calcReference = getFirstProjectedCalculatedMember(intersectingGroup);
                
                if (calcReference != null && logLevel > 0){
                    calcReference.dumpToXQELogger("calcReference");
                }
                
                boolean hasSingleCalcMUN = false;
                // Column information is examined only when the group does not generate a context;
                // otherwise the only evidence of a calculation is calcReference.
                if (!intersectingGroup.isGenerateContextRequired())
                {       
                    doLog1(logLevel, "!intersectingGroup.isGenerateContextRequired()");
                    AbstractOLAPColumn intersectingColumn = intersectingGroup.getFirstAbstractOLAPColumn();
                    
                    // The razzle and dazzle below is for visual totals 
                    // with or without rank cond in the same group
                    if (intersectingColumn == null)
                    {
                        doLog1(logLevel, "intersectingColumn == null");
                        continue;
                    }
                        
                    // If the intersecting column's hierarchy is receiving normalization,
                    // shouldn't need check since the column will end up projecting as result.
                    if (intersectingColumn.isHierarchyNormalization())
                    {
                        doLog1(logLevel, "intersectingColumn.isHierarchyNormalization()");
                        continue;
                    }
                    
                    RelocateNestedLevelCalculation rnlCalc = 
                        (RelocateNestedLevelCalculation) intersectingColumn.getActionOfTypeForMUN(
                            ActionTypeEnum.RELOCATE_NESTED_LEVEL_CALCULATION_TYPE, null);
                    if (rnlCalc != null)
                    {
                        doLog1(logLevel, "rnlCalc != null");
                    }
            
                    // For conditional visual totals, a nested group is used whose column (set) is measures.
                    // If the original column has an RelocateNestedLevelCalculation, then the obvious thing
                    // to do would be to check against its original hierarchy. There is a cheat where you 
                    // actually set intersectingHierarchy to the original measures hierarchy, but the 
                    // dependency model doesn't support us trying measures for any other reason.
                    if (!intersectingHierarchy.getDimension().isMeasuresDimension() && rnlCalc != null && calcReference != null)
                    {
                        // May assign null if the reference has no "originalHierarchy" property,
                        // and the toString on the next line would then throw.
                        intersectingHierarchy = (IHierarchy) calcReference.getPropertyValue("originalHierarchy");
                        doLog1(logLevel, "original intersectingHierarchy="+intersectingHierarchy.toString());
                    }
            
                    // If the column is empty, it surely doesn't project a calculation.
                    hasSingleCalcMUN = intersectingColumn.getRules().isRulesForCalculations() && intersectingColumn.getRules().hasSingleMUN();
                            
                    intersectingColumnProjCalc = hasSingleCalcMUN;
                  
                    // Rules of type 7 count as an NLC replacement, which keeps the group in play
                    // even when no calculation is projected.
                    intersectingNLCReplacement = intersectingColumn.getRules().getType() == EdgeMappingRules.NLC_REPLACEMENT_TYPE;
                    if (intersectingNLCReplacement)
                    {
                        doLog1(logLevel, "intersectingNLCReplacement1");
                    }
                }
          
                
                if (!intersectingColumnProjCalc)
                {    
                    doLog1(logLevel, "!intersectingColumnProjCalc2");
                    // Falls back to the reference found in the group, so a projected calculation
                    // anywhere in it counts.
                    intersectingColumnProjCalc = (calcReference != null);
                    doLog1(logLevel, "!intersectingColumnProjCalc3");
                }                
                                
                // check for overlap in projected levels, or if one set of
                // projected levels contains the other.
                if (!rankSetLevelInfo.getHierarchyInfo().projectsHierarchy(intersectingHierarchy))
                {
                    doLog1(logLevel, "!rankSetLevelInfo.getHierarchyInfo().projectsHierarchy(intersectingHierarchy)");
                    // If the intersecting column is a measure or the rank is rank(), 
                    // then it isn't a concern.
                    if ((intersectingHierarchy.getDimension().isMeasuresDimension()) || (!intersectingColumnProjCalc && !intersectingNLCReplacement))
                    {
                        doLog1(logLevel, "isMeasuresDimension || (!intersectingColumnProjCalc && !intersectingNLCReplacement)");
                        continue;
                    }
                    
                   // Otherwise, if the intersecting column is a calculation, then it is a concern.
                    if (intersectingColumnProjCalc)
                    {
                        doLog1(logLevel, "intersectingColumnProjCalc");

                       // If this group, whether it is a column or row, does a post order
                        // then if the group calc solveOrder < definition solveOrder then
                        // don't apply ScopedAggregateRule.
                        if (calcReference != null &&
                            intersectingGroup.getFirstRSAPIDataItem().getSolveOrder() < rankSolveOrder)
                        {
                            doLog1(logLevel, "calcReference != null && calcReference.getSolveOrder() < definitionSolveOrder");
                            continue;  
                        }                     
                                    
                        // For some reason, we could not find the name of the calculation (perhaps the columnRules don't do this).
                        intersectingName = "AnyIntersectingCalculationName";
                        doLog1(logLevel, "newXV5CellSpec.ANYCALC1");
                    }
                }
                else
                {
                    MDXLevelInfo intersectingLevelInfo = new MDXLevelInfo();
                    // Remains -1 when the rank set projects no level of this hierarchy, so an
                    // equality test against a real level index fails.
                    int rankSetLowestLevel= -1;
              
                    
                    if ((rankSetLevelInfo.getNumProjectedLevels(intersectingHierarchy) > 0))
                    {
                        rankSetLowestLevel = rankSetLevelInfo.getLowestProjectedLevel(intersectingHierarchy).getIndex();
                        doLog1(logLevel, "rankSetLevelInfo.getNumProjectedLevels(intersectingHierarchy) > 0");
                    }
                    List<ILevel> projectedLevelList = new ArrayList<ILevel>();
                    MDXLevelInfo intersectingCogMDXGroupLevelInfo = null;
                    
                    // hasSingleCalcMUN can only be true on the column path, and calcReference need
                    // not be non-null there, in which case the group's first set is used.
                    if (!hasSingleCalcMUN || calcReference == null)
                    {
                        //In one-pass case, projected levels is only in the first setExpression of the group
                        intersectingCogMDXGroupLevelInfo = ((AbstractMDXSet)intersectingGroup.getChild(0)).getLevelInfo();
                        
                        projectedLevelList.addAll(intersectingCogMDXGroupLevelInfo.getProjectedLevels(intersectingHierarchy));
                    }
                    else
                    {
                         intersectingCogMDXGroupLevelInfo = calcReference.getLevelInfo();
                         projectedLevelList.addAll(intersectingCogMDXGroupLevelInfo.getProjectedLevels(calcReference.getHierarchy()));
                    }
                        
                    intersectingLevelInfo.addProjectedLevels(projectedLevelList);
                    if (rankSetLevelInfo.projectedLevelsOverlap(intersectingLevelInfo, intersectingHierarchy))
                    {
                        doLog1(logLevel, "rankSetLevelInfo.projectedLevelsOverlap(intersectingLevelInfo, intersectingHierarchy)");
                        boolean intersectingProjectsCurrMember = false;
                        if (intersectingColumnProjCalc && calcReference != null)
                        {
                            intersectingProjectsCurrMember = projectsCurrentMember(calcReference.getDefinition().getChild(0));
                        }
					    else
                        {    
                            intersectingProjectsCurrMember = projectsCurrentMember(intersectingGroup);
                        }
                                
                        if (intersectingProjectsCurrMember)
                        {
                            doLog1(logLevel, "intersectingProjectsCurrMember");
                        }
                        
                        // When the projected levels match, no rule is needed, unless the hierarchy
                        // is ragged and the current member is projected.
                        if (rankSetLevelInfo.compareProjectedLevels(intersectingLevelInfo, intersectingHierarchy))
                        {
                            doLog1(logLevel, "rankSetLevelInfo.compareProjectedLevels(intersectingLevelInfo, intersectingHierarchy)");
                            if (!(intersectingHierarchy.isRagged() && intersectingProjectsCurrMember))
                            {
                                doLog1(logLevel, "!(intersectingHierarchy.isRagged() && intersectingProjectsCurrMember)");
                                continue;
                            }
                        }             
                        else
                        {
                            int intersectingLowestLevel = intersectingLevelInfo.getLowestProjectedLevel(intersectingHierarchy).getIndex();
                            
                            if (!intersectingColumnProjCalc && !intersectingProjectsCurrMember)
                            {                               
                                doLog1(logLevel, "!intersectingColumnProjCalc && !intersectingProjectsCurrMember");
                                // If both lowest projected levels are equal and nothing calculated
                                // or current-member is projected, the cells line up one to one.
                                if (rankSetLowestLevel == intersectingLowestLevel) // intersecting column does not project any calculations
                                {                                    
                                    doLog1(logLevel, "rankSetLowestLevel == intersectingLowestLevel");
                                    continue; // don't need any scoped aggregate rule
                                }

                                // if group nesting contains the same hierarchy 
                                // and we're not projecting the current member or a 
                                // calculation
                                if (isNestingSameHierarchy(intersectingGroup) && (rankSetLowestLevel > intersectingLowestLevel))
                                {
                                    doLog1(logLevel, "isNestingSameHierarchy && rankSetLowestLevel > intersectingLowestLevel");
                                    continue;
                                }                         
                            }
                
                            // was a calculation whose name we could not find, or level projects current member
                            if (intersectingColumnProjCalc)
                            {
                                intersectingName = "AnyIntersectingCalculationName";
                                doLog1(logLevel, "newXV5CellSpec.ANYCALC2");
                            }
                        }
                     }
                     else if (intersectingColumnProjCalc)
                     {
                         intersectingName = "AnyIntersectingCalculationName";
                         doLog1(logLevel, "newXV5CellSpec.ANYCALC3");
                        // was a calculation whos name we could not find.         
                     }
                     else if (isNestingSameHierarchy(intersectingGroup) || (rankSetLowestLevel < intersectingLevelInfo.getHighestProjectedLevel(intersectingHierarchy).getIndex()))
                     {
                         doLog1(logLevel, "new bottom continue");
                         continue;
                     }
                }

                if (cellUpdateRule == null)
                { 
                    V5ResultCellUpdate cellUpdateNode = null;
                    int descendantType = LocalProcessingNodeTypeEnum.V5_RESULT_CELL_UPDATE;                    
                    IXQEQueryNode[] nodeCellUpdate = rsapiDataset.getDescendantsOfType( descendantType, false );
                    // At most one cell update node is used: the first one found is reused, and
                    // otherwise one is created as the parent of the dataset's first child.
                    if( nodeCellUpdate.length == 0 )
                    { 
                        cellUpdateNode = (V5ResultCellUpdate) nodeFactory.createNode(LocalProcessingNodeTypeEnum.V5_RESULT_CELL_UPDATE);
                        rsapiDataset.getChild(0).insertParent(cellUpdateNode);
                    }
                    else 
                    {
                        cellUpdateNode = (V5ResultCellUpdate)nodeCellUpdate[0]; 
                    }

                    int nullCellRowSetId = nullCellDecoration.getRSAPIRowsetProperty().getRowsetId();
                    String nullCellV5Name = nullCellDecoration.getV5NameProperty();                
                    // A null name tells the spec not to match on a V5 name for query calculations.
                    if (nullCellDecoration.isQueryCalculation())
                    {
                        // If the null cell decoration name corresponds to a query calculation name.
                        // There should be no need to call getQualifiedName, but for now the v5 rules use it.
                        nullCellV5Name = null;
                    }
                
                    doLog2(logLevel, "new create cellUpdateRule");                    
                    doLog2(logLevel, "new rankEdgeOrdinal1="+XQEIntegerPool.getInteger(rankEdgeOrdinal));
                    doLog2(logLevel, "new nullCellRowSetId1="+XQEIntegerPool.getInteger(nullCellRowSetId));
                    doLog2(logLevel, "new nullCellDecoration.DataItemOrdinal1="+XQEIntegerPool.getInteger(nullCellDecoration.getDataItemOrdinal()));
                    doLog2(logLevel, "new nullCellV5Name1="+nullCellV5Name);
                    
                    XV5CellSpec nodeCellSpec = new XV5CellSpec(rankEdgeOrdinal, nullCellRowSetId, nullCellDecoration.getDataItemOrdinal(), nullCellV5Name);
                    // The spec for the rank's null cell is built once from the decoration; every
                    // intersecting group that needs a check adds one intersecting spec to it.
                    cellUpdateRule = new AbstractXV5CellUpdateRule(nodeCellSpec) 
                    {
                        public boolean apply(ICell cell)
                        {
                            //ICell -> XSSACell
                            IValue value = (IValue)(cell.getValue()).copy();
                            cell.setValue(value);
                            value.setNull();
                            return true;
                        }                            
                    };              
                    cellUpdateNode.addCellUpdateRule(cellUpdateRule);
                }
              
                // The ordinal and rowset id come from the intersecting group's first data item on
                // its own edge.
                int intersectingOrdinal = intersectingRowset.getDataItemOrdinal(intersectingGroup.getFirstRSAPIDataItem());
                                    
                doLog2(logLevel, "new append to cellUpdateRule");
                doLog2(logLevel, "new rankEdgeOrdinal2="+XQEIntegerPool.getInteger(xOLAPEdgeMapping.getEdgeOrdinal()));
                doLog2(logLevel, "new nullCellRowSetId2="+XQEIntegerPool.getInteger(intersectingRowset.getRowsetId()));
                doLog2(logLevel, "new nullCellDecoration.DataItemOrdinal2="+XQEIntegerPool.getInteger(intersectingOrdinal));
                doLog2(logLevel, "new nullCellV5Name2="+intersectingName);
                
                XV5CellSpec currentCellSpec = new XV5CellSpec(xOLAPEdgeMapping.getEdgeOrdinal(), intersectingRowset.getRowsetId(), intersectingOrdinal, intersectingName);
                cellUpdateRule.addIntersectingCellSpec(currentCellSpec);
            }
        }       
        // The decoration is always removed, whether or not any rule was added.
        node.extract(); 
    }
  
    public void doLog1(int logLevel, String logMessage){
      if (logLevel ==1)
      {
        mErrorLogger.log(LogLevel.ERROR, logMessage);
      }
    }

    public void doLog2(int logLevel, String logMessage){
      if (logLevel ==2)
      {
        mErrorLogger.log(LogLevel.ERROR, logMessage);
      }
    }
  
    private boolean isNestingSameHierarchy( CogMDXGroup group )
    {
        boolean result = false;
        // A group with a single child has no nested set to compare with.
        if (group.getNumberChildren() == 1)
        {
            // a trivial group
            // we don't want group expressions that can't project multiple levels
            return false;
        }
        
        IHierarchy targetHierarchy = group.getFirstSetHierarchy();

        // We only need to check if the root sets of the nested levels RankTupleSets
        // project the hierarchy (every other set is basically a context link, which doesn't project
        // anything)
        AbstractMDXSet xSet = (AbstractMDXSet)group.getChild(1);
        if (xSet.getHierarchyInfo().projectsHierarchy(targetHierarchy))
        {
            doLog1(LOG_LEVEL, "isNestingSameHierarchy1");
            return true;
        }
                
        return result;
            
    }

    /**
     * Returns true when a direct set child (category 1039) of the expression has a direct child of
     * type 1076; deeper levels are not searched.
     */
    public boolean projectsCurrentMember(IXQEQueryNode expression)
    {
        boolean result = false;

        Iterator<IXQEQueryNode> it1 = expression.getChildrenIterator();
        while (it1.hasNext())
        {
            IXQEQueryNode child1 = it1.next();
            
            if (child1.isOfCategory(OLAPNodeTypeEnum.MDX_SET))
            {
                Iterator<IXQEQueryNode> it2 = ((AbstractMDXSet)child1).getChildrenIterator();
                while (it2.hasNext())
                {
                    IXQEQueryNode child2 = it2.next();
                    
                    if (child2.getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER)
                    {
                        return true;
                    }
                }
            }
        }

        return result;
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
                XQETrace trace = env.getTrace();

        boolean result = true;

        // Find the MDXQuery node (and make sure this is an OLAP query).
        IXQEQueryNode decoNode = node;
        // Climbs until some ancestor has a descendant of type 1002, which confirms the decoration
        // is part of an OLAP query.
        while (decoNode != null && (decoNode.getDescendantsOfType(OLAPNodeTypeEnum.MDX_QUERY, false).length <= 0))
        {
            decoNode = decoNode.getParent();
        }

        if (decoNode == null)
        {
                        traceNodeCondition(false, "Unable to find the MDXQuery node for this decoration.", trace);
            return false;
        }
            
        RSAPIDataset rsapiDataset = (RSAPIDataset)node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
        if (rsapiDataset == null)
        {
                        traceNodeCondition(false, "Unable to find the ancestor DataSet node.", trace);
            return false;
        }

                traceNodeCondition(true, "The decoration node is converted into XCELLUPDATE entries.", trace);
        return result;
    }

    private MDXCalculatedMemberReference getFirstProjectedCalculatedMember(CogMDXGroup intersectingCogMDXGroup)
    {
        IHierarchy intersectingHierarchy =  intersectingCogMDXGroup.getFirstSetHierarchy();
        IXQEQueryNode[] calcReferences = intersectingCogMDXGroup.getDescendantsOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, false);
        for (IXQEQueryNode calcReference :  calcReferences)
        {
            // Only references that the group projects are considered.
            if (intersectingCogMDXGroup.isProjectedDescendant((MDXCalculatedMemberReference)calcReference))
            {
                // For type 1080 groups the first reference found is returned and no hierarchy
                // check is made.
                if (intersectingCogMDXGroup.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY)
                {
                    // don't compare hierarchy when we are using a calculated member set (e.g. useColumnSet False/MUN Off
                    return (MDXCalculatedMemberReference)calcReference;
                }
                else if(((MDXCalculatedMemberReference)calcReference).getHierarchy().equals(intersectingHierarchy))
                {
                    return (MDXCalculatedMemberReference)calcReference;
                
                }
            }

        }

        return null;
    }

}
