package com.norbevia.xqe.transformation.olap.edgemapping;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.CogMDXReportSummary;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPEdgeMappingException;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPRow;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPRowCycle;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.ActionTypeEnum;
import com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory.EdgeElementFactory;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;

/**
 * This transformation builds an OLAPRow node for an innermost CogMDXGroup  
 * projecting a nested level calculation.
 *
 */
public class BuildOLAPRowForInnermostNestedLevelCalc extends Transformation {

    /**
     * Registered for pass 35 only, and matched against node types 1027 and 1080; the query
     * condition casts 1080 nodes to CogMDXReportSummary, so both types must be CogMDXGroup
     * subclasses.
     */
    public BuildOLAPRowForInnermostNestedLevelCalc() {
        mName = "This transformation builds an OLAPRow node for an innermost CogMDXGroup projecting a nested level calculation.";
        mPassNumbers = new int[] {35};
        mTypes = new int[] {OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY};
    }

    /**
     * Node Condition:
     *  - the target group is projecting exactly one nested level calculation
     *  - the original group of the nested level calculation has RSAPIDataItem info and a rowset
     *  - the target group is projected
     *     
     * Query Condition:
     *  - the target group is under an MDXEdge with an associated XOLAPEdgeMapping
     *  - the transformation was not applied already
     *  - the target group is not nesting a set
     *  - the target group is projected by its ancestor MDXEdge
     *  - for report summaries, the detail set has an AbstractOLAPColumn and an AbstractOLAPRow
     *  - the target group does not project a tuple of multiple hierarchies
     * 
     * @see Transformation#passesQueryCondition(IXQEQueryNode, PlanningEnvironment)
     */
	@Override
	public boolean passesQueryCondition(IXQEQueryNode queryNode, PlanningEnvironment env) {
	
		XQETrace trace = env.getTrace();
		
		CogMDXGroup cGroup = (CogMDXGroup)queryNode;

		// Type 1006 is the MDXEdge; apply() repeats this lookup and depends on this check having
		// returned a non-null edge with an XOLAPEdgeMapping.
		MDXEdge ancestorEdge = (MDXEdge) cGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
		if(ancestorEdge == null) {                           
			traceQueryCondition(false, "The target CogMDXGroup is not under a MDXEdge node.", trace);
			return false;
		}
		if (ancestorEdge.getXOLAPEdgeMapping() == null) {                    
			traceQueryCondition(false, "The target MDXEdge has not yet an associated XOLAPEdgeMapping.", trace);
			return false;            	
		}
		// A non-null column list means apply() already ran on this group, so returning false stops
		// the group from getting a second row.
		if(cGroup.getAbstractOLAPColumnList() != null) {                            
			traceNodeCondition(false, "This trasformation was applied already.", trace);
			return false;
		}   
		
		// this transformation does not support nested sets 
		if (cGroup.getNumberChildren() > 1) {
			traceQueryCondition(false, "The target CogMDXGroup is nesting a set.", trace);
			return false;
		}					
		// Only groups that the edge actually projects get a row; a group reached only through a
		// filter or another function is rejected here.
		if(!ancestorEdge.isProjectedDescendant(cGroup)){                    
			traceQueryCondition(false, "The target CogMDXGroup is not projected by its ancestor MDXEdge node.", trace);
			return false;
		}    

		/*
		 * For report summaries, the rowsets, AbstractOLAPColumns and AbstractOLAPRows, are created for the detail set/expr. Check that they exist. 
		 * Otherwise return false. This should not happen, since this transformation is applied after the transformation to process the detail set/expr.
		 */
		String traceMsg1 = "The detail set for this CogMDXReportSummary has not an AbstractOLAPColumn and an AbstractOLAPRow.";                    
		// A report summary's row hangs off the columns built for its detail group, so the detail
		// side must already hold a column with a parent row.
		if (cGroup.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY) {                        
			IXQEQueryNode detailExpr = ((CogMDXReportSummary)cGroup).getDetailExpr();
			if (detailExpr != null && detailExpr.getType() == OLAPNodeTypeEnum.COGMDX_GROUP) {
				CogMDXGroup detailGroup = (CogMDXGroup)((CogMDXReportSummary)cGroup).getDetailExpr();
				if (detailGroup != null) {                                                                               	
					AbstractOLAPColumn detailGroupColumn = detailGroup.getFirstAbstractOLAPColumn();
					// When the detail group has no column of its own, fall back to the first
					// projected nested group whose column carries action type 2; any other
					// candidate is reset to null so it is never used.
					if (detailGroupColumn == null) {
						List<IXQEQueryNode> nestedGroups = detailGroup.getDescendantsOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP, false);
						for (IXQEQueryNode nestedGroup:nestedGroups) {
							CogMDXGroup nGroup = (CogMDXGroup) nestedGroup;
							if (detailGroup.isProjectedDescendant(nGroup)) {
								detailGroupColumn = nGroup.getFirstAbstractOLAPColumn();
								if (detailGroupColumn != null && detailGroupColumn.doesActionTypeApplies(ActionTypeEnum.GENERATE_CONTEXT_TYPE)) {
									break;
								}
								detailGroupColumn = null;
							}
						}
					}
					// A column with no parent row cannot be linked to, so this is treated the same
					// as having no column at all.
					if (detailGroupColumn == null || (detailGroupColumn.getParentRow() == null)) {                   
						traceQueryCondition(false, traceMsg1, trace);                    
						return false;                   
					}
				}
			}
		}		
		
		
		// Summaries projecting a tuple of several hierarchies are left to
		// BuildOLAPRowForInnermostReportSummaryWithMultiHierTuple; without this check both
		// transformations would accept the same node.
		if (BuildOLAPRowForInnermost.isSummaryProjectingMultiHierarchyTuple(cGroup)){
			// MultiHierTuple (belonging to a report summary) will be handled by another transformation
			traceQueryCondition(false, "Target CogMDXGroup projects a tuple of multiple hierarchies", trace);
			return false;
		}
		
		
		traceNodeCondition(true, "This transformation is applicable.", trace);
		return true;
		
	}

    /**
     * @see Transformation#passesNodeCondition(IXQEQueryNode, PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode queryNode, PlanningEnvironment env) {
        
        XQETrace trace = env.getTrace();

        CogMDXGroup cGroup = (CogMDXGroup) queryNode;
        
        AbstractMDXSet groupSet = (AbstractMDXSet) cGroup.getChild(0);        
        List<MDXCalculatedMemberReference> nestedLevelCalculations = new ArrayList<MDXCalculatedMemberReference>();

        // Only the first projected hierarchy is searched, so calculations on other hierarchies of
        // the group are not counted.
        IHierarchy hierarchy = cGroup.getHierarchyInfo().getProjectedHierarchy(0);
        int foundNLC = BuildXOLAPEdgeMappingUtilities.findNestedLevelCalculations(groupSet, nestedLevelCalculations, hierarchy);
        
        // support only one nested level calculation
        if (foundNLC != 1) {            	
        	traceNodeCondition(false, "The transformation is not applicable.", trace);
        	return false;            	
        }
        
        CogMDXGroup originalCogMDXGroup = nestedLevelCalculations.get(0).getOriginalGroupForNLC();
        
        // A nested level calculation with no original group breaks the planner's invariants, so
        // this throws instead of quietly declining.
        if (originalCogMDXGroup == null) {
            throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "originalCogMDXGroup == null");
        }
 
        // The data items and rowset are read from the calculation's original group, not from
        // cGroup, because the values come back through that group's rowset.
        List<RSAPIDataItem> rsapiDataItemList = originalCogMDXGroup.getRSAPIDataItemList();
        RSAPIEdgeRowset edgeRowset = originalCogMDXGroup.getRSAPIEdgeRowset();

        if(rsapiDataItemList == null) {                
            traceNodeCondition(false, "The target CogMDXGroup  has no RSAPIRefDataItemList.", trace);
            return false;            	
        }
        if(edgeRowset == null) {                 
            traceNodeCondition(false, "The target CogMDXGroup  has no aRowset.", trace);
            return false;           	
        }                
                
        /* 
         * This transformation does not process filtered functions/filtered sets. For this reasons we 
         * check if this CogMDXGroup is projected
         */
        if (BuildOLAPRowForInnermost.isNotProjectedWithinHeadSuppression(cGroup)) {                
            traceNodeCondition(false, "The target CogMDXGroup is not projected.", trace);                
            return false;                	
        }                
      
        traceNodeCondition(true, "The transformation is applicable.", trace);
        return true;
        
    }         
        
   
    /**
     * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public void apply(IXQEQueryNode queryNode, PlanningEnvironment environment) {
        
        CogMDXGroup cGroup = (CogMDXGroup) queryNode;

        MDXEdge ancestorEdge = (MDXEdge) cGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
        EdgeElementFactory edgeElementFactory = environment.getEdgeElementFactory();
        // grab the nearest ancestor within the same axis
        CogMDXGroup ancestorGroup = (CogMDXGroup)cGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);

        /* iterate using the number of nested Level calculations */       
        List<MDXCalculatedMemberReference> nestedLevelCalculations = new ArrayList<MDXCalculatedMemberReference>();
        
        // iterate the group child set to find the nested Level calculations
        AbstractMDXSet groupSet = (AbstractMDXSet) cGroup.getChild(0);        
        IHierarchy hierarchy = cGroup.getHierarchyInfo().getProjectedHierarchy(0);
        // The count is ignored here because the node condition has already guaranteed it is
        // exactly one.
        BuildXOLAPEdgeMappingUtilities.findNestedLevelCalculations(groupSet, nestedLevelCalculations, hierarchy);

        CogMDXGroup originalCogMDXGroup = nestedLevelCalculations.get(0).getOriginalGroupForNLC();
        
        List<RSAPIDataItem> rsapiDataItemList = originalCogMDXGroup.getRSAPIDataItemList();
        RSAPIEdgeRowset edgeRowset = originalCogMDXGroup.getRSAPIEdgeRowset();  
        
        // The index starts at -1 and is bumped before use, so the first calculation reads data
        // item 0 and the next reads item 1.
        int rsapiDataItemIdx = -1;
        for (MDXCalculatedMemberReference nestedLevelCalcRef:nestedLevelCalculations) {

            // Every calculation must share the one original group, since all of them read from the
            // single rowset and data item list fetched above.
            if(originalCogMDXGroup != nestedLevelCalcRef.getOriginalGroupForNLC()) {
                throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, 
                        "originalCogMDXGroup != nestedLevelCalcRef.getOriginalGroupForNLC()");
            }
            
            rsapiDataItemIdx++;
            RSAPIDataItem rsapiDataItem = rsapiDataItemList.get(rsapiDataItemIdx);
                                 
            OLAPRow row = (OLAPRow) edgeElementFactory.createEdgeElementByType(0);
            
            AbstractMDXMember member ;
            AbstractMDXNode nestedLevelCalcRefParent = (AbstractMDXNode)nestedLevelCalcRef.getParent();                         
            // Type 1069 is MDXTuple. A calculation standing alone gets one column, while one
            // inside a tuple also gets normalization columns for the tuple's other members.
            if(nestedLevelCalcRefParent.getType() != OLAPNodeTypeEnum.MDX_TUPLE) {
                
                // the parent is not an MDXTuple 
                
                BuildXOLAPEdgeMappingUtilities.createAbstractOLAPColumn(cGroup, ancestorEdge, edgeElementFactory, 
                        edgeRowset, nestedLevelCalcRef, rsapiDataItem, row);  
                
            } else {
                
                // the parent is an MDXTuple
                
                IXQEQueryNode[] tupleMembers = nestedLevelCalcRefParent.getChildren();
                for (IXQEQueryNode tupleMember : tupleMembers) {
                    
                    // process all the CalculatedMemberReference in the Tuple where this group is nested 
                    if(tupleMember.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE) {                                                                    
                        MDXCalculatedMemberReference mdxCalcRef = (MDXCalculatedMemberReference)tupleMember;
                        
                        // Every calculated member reference in the tuple must be a nested level
                        // calculation; anything else here is an internal error.
                        if(mdxCalcRef.isNestedLevelCalcRef() == false) {
                            throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, 
                            "!mdxCalcRef.isNestedLevelCalcRef()");
                        } 
                        
                        // Each calculated member reference in the tuple gets a column of its own.
                        BuildXOLAPEdgeMappingUtilities.createAbstractOLAPColumn(cGroup, ancestorEdge, edgeElementFactory, 
                                edgeRowset, mdxCalcRef, rsapiDataItem, row);                                            
                    }
                                        
                    // Types 1076 and 1077 are member kinds that get only a hierarchy normalization
                    // column, not a data column.
                    if(tupleMember.getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER || tupleMember.getType() == OLAPNodeTypeEnum.MDX_DEFAULTMEMBER) {                                                                    
                        member = (AbstractMDXMember) tupleMember;

                        // create a hierarchy normalization column for this tuple member
                        AbstractOLAPColumn hierNormalizationColumn = 
                            BuildXOLAPEdgeMappingUtilities.createHierarchyNormalizationOLAPColumn(member, ancestorEdge, edgeElementFactory);             
                        row.addColumn(hierNormalizationColumn, true);         
                    }                      
                }             
            }            

            // Add this row to the ancestor group's row cycle, or add a column of current members
            if (ancestorGroup != null) {
                AbstractOLAPColumn ancestorColumn = ancestorGroup.getFirstAbstractOLAPColumn();
                if (ancestorColumn != null) {                      
                    // The ancestor's column must sit in a row cycle, because this row is added as
                    // one of that cycle's iterations; any other parent row is an internal error.
                    if (!ancestorColumn.getParentRow().isCycle()) {
                        throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "!ancestorColumn.getParentRow().isCycle()");
                    }                    
                    OLAPRowCycle ancestorRowCycle = (OLAPRowCycle)ancestorColumn.getParentRow();
                    ancestorRowCycle.addRow(row, false);                                         
                } else {                    
                    // add a hierarchy normalization column for the ancestor group's current member
                    if (BuildXOLAPEdgeMappingUtilities.isCurrentMemberHierNormalizationGroup(ancestorGroup)) {                                                     
                        ancestorColumn = BuildXOLAPEdgeMappingUtilities.
                            createHierarchyNormalizationOLAPColumn(ancestorGroup, ancestorEdge, edgeElementFactory);                    
                        row.addColumn(ancestorColumn, false);                                                                                                                                                                          
                    }
                }                    
            }         
        }
    }    
}
