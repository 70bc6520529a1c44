package com.norbevia.xqe.transformation.olap.alternatemeasure;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.v5.V5AlternateMeasureCellUpdate;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNumericValueFunction;
import com.norbevia.xqe.ast.olap.AbstractMDXValueExpression;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeAlternateMeasure;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.v5.cellupdate.XV5AlternateMeasureCellUpdate;
import com.norbevia.xqe.runtree.v5.cellupdate.XV5CellSpec;
import com.norbevia.xqe.transformation.olap.intersecting_wds.CheckLowerSOWDS;
import com.norbevia.xqe.transformation.olap.intersecting_wds.IntersectingWDSUtil;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Transformation that turns the nested level calculation and its intersecting calculations into a
 * chain of alternate measure calculated members.
 */
public final class BuildAlternateMeasureCalculations extends Transformation {
    
    public BuildAlternateMeasureCalculations() { 
        mName = "Builds Alternate Measure Calculations.";
        mPassNumbers = new int[] {25};
        mTypes = new int[] {OLAPNodeTypeEnum.TNODE_ALTERNATE_MEASURE};
    }

    /**
     * Sorts the nested level calculation and the intersecting calculations by solve order,
     * merges two intersecting within detail calculations into a single calculation, builds
     * an alternate measure calculation for each remaining calculation and decorates the
     * dataset with a V5 alternate measure cell update rule for the projected alternate measure.
     *
     * @see Transformation#apply
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        TNodeAlternateMeasure tNodeAltMeasure = (TNodeAlternateMeasure) node;
        
        // get the true alternate measure from the node
        // and the nested level calc.
        AbstractMDXMember measure = tNodeAltMeasure.getMeasure();
        MDXCalculatedMemberReference nlCalcReference = tNodeAltMeasure.getNLCalcReference();
        List<MDXCalculatedMemberReference> calcsSortedBySolveOrder = 
            new ArrayList<MDXCalculatedMemberReference>();
        List<MDXCalculatedMemberReference> intersectingCalcs =
            tNodeAltMeasure.getIntersectingCalcs();
        
        // add the NL calculation to the list
        calcsSortedBySolveOrder.add(nlCalcReference);
        
        // sort the remaining intersecting calculations according
        // to their solve order
        if (intersectingCalcs != null) {
            // Insertion sort: each calc goes before the first sorted calc with a strictly higher
            // solve order, so equal solve orders keep their arrival order after earlier entries.
            // Example: solve orders 5, then 3 and 7 give 3, 5, 7.
            for (MDXCalculatedMemberReference intersectingCalc:  
                 tNodeAltMeasure.getIntersectingCalcs()) {
                boolean calcAdded = false;
            
                for (MDXCalculatedMemberReference sortedCalc : 
                     calcsSortedBySolveOrder) {
                    if (intersectingCalc.getSolveOrder() 
                        < sortedCalc.getSolveOrder()) {
                        // Inserting into the list being iterated is safe only because the loop
                        // breaks right after.
                        calcsSortedBySolveOrder.add(calcsSortedBySolveOrder.indexOf(sortedCalc), 
                                                    intersectingCalc);
                        calcAdded = true;
                        break;
                    }
                }
                
                if (!calcAdded) {
                    calcsSortedBySolveOrder.add(intersectingCalc);
                }
            }
        }
        
        List<MDXCalculatedMemberReference> alternateMeasures = 
            new ArrayList<MDXCalculatedMemberReference>();
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // Starts as a copy of the sorted list and loses the two merged calcs, so the sorted list
        // can still be iterated unchanged.
        List<MDXCalculatedMemberReference> postIntWDSCalcs = new ArrayList<MDXCalculatedMemberReference>();
        postIntWDSCalcs.addAll(calcsSortedBySolveOrder);
        
        // if the nested calc reference is a within detailed 
        // calculation (i.e. a calc with a member expression)
        // it might intersect with another within detail calc
        if (IntersectingWDSUtil.isWithinDetailCalc(nlCalcReference)) {
            for (int i = 0; i < calcsSortedBySolveOrder.size(); i++) {
                MDXCalculatedMemberReference sortedCalc = calcsSortedBySolveOrder.get(i);
            
                // skip the nl calc
                if (sortedCalc == nlCalcReference) continue;
                
                // The nested level calc has the higher solve order here, and sortedCalc is the one
                // merged inside.
                if (sortedCalc.getSolveOrder() < nlCalcReference.getSolveOrder() 
                    && CheckLowerSOWDS.isSimpleWithinDetailCalc(sortedCalc)) {
                    // A merge only works when the two intersecting within detail calcs are the
                    // only calcs left.
                    if (postIntWDSCalcs.size() > 2) {
                        nlCalcReference.throwInternalError("The intersection of two within detail calculations intersects "+
                            "with another calculation. Cannot create alternate measure.");
                    }
                    // in this case the lower SO calc is sortedCalc
                    // and the higher SO calc is the nlCalcReference
                    buildTNodeMergeIntersectingWDS(sortedCalc, nlCalcReference, nodeFactory, measure, mdxQuery, 
                        alternateMeasures);
                    // Both calcs are now covered by the merged alternate measure and must not get
                    // their own.
                    postIntWDSCalcs.remove(sortedCalc);
                    postIntWDSCalcs.remove(nlCalcReference);
                } else {
                    // Mirror case: the nested level calc becomes the lower solve order calc of the
                    // merge.
                    if (IntersectingWDSUtil.isWithinDetailCalc(sortedCalc) &&
                        CheckLowerSOWDS.isSimpleWithinDetailCalc(nlCalcReference)) {
                        if (postIntWDSCalcs.size() > 2) {
                            nlCalcReference.throwInternalError("The intersection of two within detail calculations intersects "+
                                "with another calculation. Cannot create alternate measure.");
                        }
                        // in this case the lower SO calc is the nlCalcReference
                        // and the higher SO calc is sortedCalc
                        buildTNodeMergeIntersectingWDS(nlCalcReference, sortedCalc, nodeFactory, measure, mdxQuery, 
                            alternateMeasures);
                        postIntWDSCalcs.remove(sortedCalc);
                        postIntWDSCalcs.remove(nlCalcReference);
                    } 
                }
            }
        }
        
        // now action for each intersecting calculation separately.
        for (MDXCalculatedMemberReference postIntWDSCalc: postIntWDSCalcs) {
            int solveOrder = postIntWDSCalc.getSolveOrder();
            MDXCalculatedMemberReference alternateMeasure = null;
            
            // copy the calculation definition and add the current alternate measure
            // to the context of the copy
            AbstractMDXNode calcDef = (AbstractMDXNode)postIntWDSCalc.getDefinition().getChild(0);
            // A copy is changed so that the original definition stays untouched.
            AbstractMDXNode calcDefCopy = (AbstractMDXNode) nodeFactory.deepCopyNode(calcDef);                
            AbstractMDXMember measureForContext = null;
            
            // in case there are no alternate measures set the to-be-added member to the measure
            // in case there are already some, the to be added measure is the current top measure
            if (alternateMeasures.size() == 0) {
                measureForContext = measure;
            } else {
                // After a merge the merged member is the base that the next calc wraps.
                measureForContext = alternateMeasures.get(alternateMeasures.size() - 1);
            }
            
            // the new calcref is placed in the hierarchy of the measure
            IHierarchy calculatedMemberHierarchy = measure.getHierarchy();
            calcDefCopy.addMemberToContext(nodeFactory, measureForContext, true);
            
            // create the Alternate Measure reference node
            alternateMeasure = MDXBuilder.buildMDXCalculatedMemberReference(nodeFactory,
                                                                        mdxQuery,
                                                                        calculatedMemberHierarchy,
                                                                        "_AM",
                                                                        calcDefCopy,
                                                                        solveOrder + 2);
            alternateMeasure.setIsAlternateMeasureRef(true);
            alternateMeasures.add(alternateMeasure);
        }
        
        // the last alternate measure is the projected one; the measure group
        // is the group that contains the alternate measure node
        MDXCalculatedMemberReference projectedAltMeasureRef = 
            alternateMeasures.get(alternateMeasures.size() - 1);
        CogMDXGroup measureGroup = (CogMDXGroup) tNodeAltMeasure.getAncestorOfType(
            OLAPNodeTypeEnum.COGMDX_GROUP);   
        
        // the V5 name of the projected alternate measure is its unique name
        MDXCalculatedMemberDefinition projectedAltMeasureDef = 
                projectedAltMeasureRef.getDefinition(); 
        // The projected definition gets a v5Name here, before the cell update decoration reads it.
        projectedAltMeasureDef.setPropertyValue("v5Name", projectedAltMeasureDef.getUniqueName());
        
        // add the projected alternate measure to the parent
        node.getParent().addChild(projectedAltMeasureRef);

        // build the decoration and extract the TNodeAlternateMeasureObject
        buildV5AlternateMeasureCellUpdateDeco(nodeFactory, tNodeAltMeasure, measureGroup, projectedAltMeasureDef);
        
        // Removed last, because the decoration still walks up its ancestors to find the dataset.
        node.extract();
    }

    /**
     * Builds a TNodeMerge node for the merge of the intersection of the lower so calculated member
     * and the higher so calculation, building a single calculated member alternate measure.
     *
     * @param lowerSOCalc, the calculation with the lower solve order
     * @param higherSOCalc, the calculation with the higher solve order (to use the value expression argument of the alt-measure)
     * @param nodeFactory, the TNodeMerge tnode must be instantiated through the nodefactory to create a new node
     * @param measure, the current measure that is added to the context of the copy of the higher so calculation
     * @param mdxQuery, factory function for the calculated member references requires an mdxquery parameter
     * @param alternateMeasures, return parameter for the merged calculated member.
     */
    private void buildTNodeMergeIntersectingWDS(MDXCalculatedMemberReference lowerSOCalc, MDXCalculatedMemberReference higherSOCalc,
        IXQENodeFactory nodeFactory, AbstractMDXMember measure, MDXQuery mdxQuery, List<MDXCalculatedMemberReference> alternateMeasures) {
        
        // the two calculations intersect with each other, these are combined into a single calculation
        AbstractMDXValueExpression sortedCalcDefCopy = (AbstractMDXValueExpression) nodeFactory.deepCopyNode(
            higherSOCalc.getDefinition().getChild(0));
        
        // the intersecting calc is a value function based on the
        // within detail calculation analysis
        AbstractMDXNumericValueFunction interCalcDefCopy = 
            (AbstractMDXNumericValueFunction)
            nodeFactory.deepCopyNode(lowerSOCalc.getDefinition().getChild(0));
        
        // build the merge node
        AbstractMDXNode tNodeMerge = null;
        // Type 1121 is the merge node. Its child order, higher solve order value expression first
        // and lower solve order function second, is the order the merge relies on.
        tNodeMerge = (AbstractMDXNode) nodeFactory.createNode(
            OLAPNodeTypeEnum.TNODE_MERGE_INTERSECTING_WDS);
        
        // add the intersections of the two calculations as children.
        tNodeMerge.addChild(sortedCalcDefCopy);
        tNodeMerge.addChild(interCalcDefCopy);
        
        // the alternate measure context that defines this calculation copy must
        // encompass the original alternate measure.
        IHierarchy calculatedMemberHierarchy = measure.getHierarchy();
        // Only the higher solve order copy gets the measure in its context. The lower solve order
        // function is used as it is.
        sortedCalcDefCopy.addMemberToContext(nodeFactory, measure, true);
        
        // create the Alternate Measure reference node
        MDXCalculatedMemberReference alternateMeasure = 
            MDXBuilder.buildMDXCalculatedMemberReference(nodeFactory,
                                                         mdxQuery,
                                                         calculatedMemberHierarchy,
                                                         "_AM",
                                                         tNodeMerge, 
                                                         higherSOCalc.getSolveOrder() + 2);
        // The solve order is based on the higher solve order calc, so the merged member is solved
        // after both inputs.
        alternateMeasures.add(alternateMeasure);
        alternateMeasure.setIsAlternateMeasureRef(true);
    }

    /**
     * Adds a V5 alternate measure cell update rule for the alternate measure node to the
     * alternate measure cell update node of the dataset, creating that node when missing.
     */
    private void 
    buildV5AlternateMeasureCellUpdateDeco(
        IXQENodeFactory nodeFactory,
        TNodeAlternateMeasure tNodeAltMeasure, 
        CogMDXGroup measureGroup,
        MDXCalculatedMemberDefinition projectedAltMeasureDef) {
        
        RSAPIDataset rsapiDataset = (RSAPIDataset) tNodeAltMeasure.getAncestorOfType(
            RSAPINodeTypeEnum.DATASET);
        // reuse an existing alternate measure cell update node, otherwise create one
        // above the first child of the dataset
        V5AlternateMeasureCellUpdate cellUpdateNode = null;
        // There is at most one cell update node per dataset. Later alternate measures add rules to
        // it.
        IXQEQueryNode[] nodeCellUpdate = rsapiDataset.getDescendantsOfType(LocalProcessingNodeTypeEnum.V5_ALTERNATE_MEASURE_CELL_UPDATE,
            false);
            
        if (nodeCellUpdate.length == 0) {
            cellUpdateNode = (V5AlternateMeasureCellUpdate) nodeFactory.createNode(
                LocalProcessingNodeTypeEnum.V5_ALTERNATE_MEASURE_CELL_UPDATE);
            // A new cell update node wraps the dataset's first child, which puts it above the
            // existing subtree.
            rsapiDataset.getChild(0).insertParent(cellUpdateNode);
        } else {
            cellUpdateNode = (V5AlternateMeasureCellUpdate) nodeCellUpdate[0];
        }

        // the first data item of the measure group determines the cell address.
        RSAPIEdgeRowset measureRowset = measureGroup.getRSAPIEdgeRowset();
        int rowsetId = measureRowset.getRowsetId();
        int edgeNumber = measureRowset.getEdge().getPositionalOrdinal();
        int dataItemOrdinal = measureRowset.getDataItemOrdinal(measureGroup.getFirstRSAPIDataItem());
        String v5Name = null;
        
        // the primary cell spec addresses the true alternate measure
        AbstractMDXMember measure = tNodeAltMeasure.getMeasure();

        // Base members (1067) use the v5 unique name of their member. Only V5 calculated members
        // (1013) have a stored v5Name. Anything else gets a null name.
        if (measure.getType() == OLAPNodeTypeEnum.MDX_BASE_MEMBER) {
            BaseMember baseMeasure = (BaseMember) measure;
            v5Name = baseMeasure.getMember().getV5UniqueName();
        } else if (measure.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE && 
                   ((MDXCalculatedMemberReference)measure).isV5CalculatedMember()) {
            MDXCalculatedMemberReference calcMeasureRef = 
                (MDXCalculatedMemberReference)measure;
            v5Name = (String) calcMeasureRef.getDefinition().getPropertyValue("v5Name");
        } else {
            v5Name = null;
        }
        
        // The primary and alternate cell specs share the measure group's address and differ only
        // in the v5 name.
        XV5CellSpec primaryCellSpec = new XV5CellSpec(edgeNumber, rowsetId, dataItemOrdinal, v5Name);
        XV5AlternateMeasureCellUpdate.XV5AlternateMeasureCellUpdateRule updateRule = 
            new XV5AlternateMeasureCellUpdate.XV5AlternateMeasureCellUpdateRule(primaryCellSpec);
            
        // now set the alternate measure
        v5Name = (String) projectedAltMeasureDef.getPropertyValue("v5Name");
        XV5CellSpec altMeasureCellSpec = 
            new XV5CellSpec(edgeNumber, rowsetId, dataItemOrdinal, v5Name);
        updateRule.setAlternateMeasureCellSpec(altMeasureCellSpec);
        
        // then set the nested level reference as intersection (well the group that it belongs to at least)
        MDXCalculatedMemberReference nlcCalcRef = tNodeAltMeasure.getNLCalcReference();
        // Unlike the other lookups, this one searches by ancestor category, not by ancestor type.
        CogMDXGroup cogMDXGroup = (CogMDXGroup) nlcCalcRef.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
        RSAPIEdgeRowset rowset = cogMDXGroup.getRSAPIEdgeRowset();
        edgeNumber = rowset.getEdge().getPositionalOrdinal();
        rowsetId = rowset.getRowsetId();
        dataItemOrdinal = rowset.getDataItemOrdinal(cogMDXGroup.getFirstRSAPIDataItem());
        
        if (nlcCalcRef.isV5CalculatedMember()) {
            v5Name = (String) nlcCalcRef.getDefinition().getPropertyValue("v5Name");
        } else {
            v5Name = null;
        }
        
        XV5CellSpec nlcCellSpec = new XV5CellSpec(edgeNumber, rowsetId, dataItemOrdinal, v5Name);
        updateRule.addIntersectingCellSpec(nlcCellSpec);
        
        // and now add the intersecting calculations to the list that determine the projected measure
        List<MDXCalculatedMemberReference> intersectingCalcs = tNodeAltMeasure.getIntersectingCalcs();
        
        if (intersectingCalcs != null) {
            for (MDXCalculatedMemberReference intersectingCalcRef: intersectingCalcs) {
                CogMDXGroup parentGroup = (CogMDXGroup) intersectingCalcRef.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP); 
                rowset = parentGroup.getRSAPIEdgeRowset();
                edgeNumber = rowset.getEdge().getPositionalOrdinal();
                rowsetId = rowset.getRowsetId();
                // The ordinal comes from this group's own rowset.
                dataItemOrdinal = rowset.getDataItemOrdinal(parentGroup.getFirstRSAPIDataItem());
                
                if (intersectingCalcRef.isV5CalculatedMember()) {
                    v5Name = (String) intersectingCalcRef.getDefinition().getPropertyValue("v5Name");
                } else {
                    v5Name = null;
                }

                XV5CellSpec calcCellSpec = new XV5CellSpec(edgeNumber, rowsetId, dataItemOrdinal, v5Name);
                updateRule.addIntersectingCellSpec(calcCellSpec);
            }
        }

        cellUpdateNode.addCellUpdateRule(updateRule);
    }
}
