/*
 * Builds the edge-mapping rows and columns for a report summary whose child set is made of tuples
 * spanning several hierarchies, in planning pass 35. passesQueryCondition checks that the summary
 * sits under an MDXEdge that already has an XOLAPEdgeMapping, has data items, has no columns yet,
 * is projected, is not a ragged contributor, and that its detail group was mapped first. It
 * accepts the node only when the summary projects a multi-hierarchy tuple. passesNodeCondition
 * rejects an empty child set. apply then turns each tuple into one OLAPRow, with one column per
 * member up to and including the summary's own calculated member, and registers that column and
 * row on the summary.
 */
package com.norbevia.xqe.transformation.olap.edgemapping;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.CogMDXReportSummary;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXCrossjoin;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPRow;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.ActionFactory;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.ActionTypeEnum;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.RelocateNestedLevelCalculation;
import com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory.EdgeElementFactory;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Builds an OLAPRow node for an innermost CogMDXReportSummary 
 * projecting a tuple of multiple hierarchies. 
 *
 */
public class BuildOLAPRowForInnermostReportSummaryWithMultiHierTuple extends Transformation {
	
	/**
	 * The casts to CogMDXReportSummary in the methods below match the single node type listed
	 * here.
	 */
	public BuildOLAPRowForInnermostReportSummaryWithMultiHierTuple() {
		mName = "Builds an OLAPRow node for an innermost CogMDXReportSummary projecting a tuple of multiple hierarchies.";
        mPassNumbers = new int[] {35};
        mTypes = new int[] {OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY};
	}

	/**
     * Node Condition:
     *  - the report summary does not project an empty set
     *     
     * Query Condition:
     *  - the target report summary has RSAPIDataItem info
     *  - the target report summary is under an MDXEdge with an associated XOLAPEdgeMapping
     *  - the transformation was not applied already
     *  - the target report summary is not nesting a set
     *  - the target report summary is projected by its ancestor MDXEdge
     *  - the target report summary is not within a ragged compensation
     *  - the target report summary projects a tuple of multiple hierarchies
     * 
     * @see Transformation#passesQueryCondition(IXQEQueryNode, PlanningEnvironment)
     */
		@Override
		public boolean passesQueryCondition(IXQEQueryNode queryNode,
				PlanningEnvironment env) {
			
			XQETrace trace = env.getTrace();
	
			CogMDXReportSummary summary = (CogMDXReportSummary)queryNode;
	
            // apply pairs the i-th tuple of the child set with the i-th entry of this list, so a
            // null list rejects the node before any other check.
            List<RSAPIDataItem> rsapiDataItemList = summary.getRSAPIDataItemList();		
    
            if(rsapiDataItemList == null) {                
                traceNodeCondition(false, "This transformation is not applicable.", trace);
                return false;         
            }
            
            // The edge supplies the projected hierarchy index and the report hierarchies that
            // apply uses for every column's tuple position and report-hierarchy flag.
            MDXEdge ancestorEdge = (MDXEdge) summary.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);		
			
			if(ancestorEdge == null) {                           
				traceQueryCondition(false, "The target CogMDXReportSummary is not under a MDXEdge node.", trace);
				return false;
			}
	        if (ancestorEdge.getXOLAPEdgeMapping() == null) {                    
	            traceQueryCondition(false, "The target's ancestor MDXEdge has not yet an associated XOLAPEdgeMapping.", trace);
	            return false;            	
	        }
			// A column list that already exists on the summary is taken as the sign that this
			// transformation has run, which keeps it from building a second set of rows for the
			// same node.
			if (summary.getAbstractOLAPColumnList() != null) {                          
				traceNodeCondition(false, "This transformation was applied already.", trace);
				return false;
			}		
	        
			/*
			 * This transformation does not process a report summary whose parent is an MDXCrossjoin
			 * with groups as its first two children.
			 */
			if (   summary.getParent().getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN 
			    && summary.getParent().getChild(0).getType()  == OLAPNodeTypeEnum.COGMDX_GROUP 
			    && summary.getParent().getChild(1).getType()  == OLAPNodeTypeEnum.COGMDX_GROUP) {                    			
				traceQueryCondition(false, "The target CogMDXReportSummary is the first child of an MDXCrossjoin.", trace);
                return false;
            }			

            if (BuildXOLAPEdgeMappingUtilities.isOrderedNestingMeasures(summary)) {					
				traceQueryCondition(false, "The target CogMDXReportSummary is withing an MDXOrder nesting measures.", trace);
	            return false;
            }        
			
            // we don't support a CogMDXReportSummary nesting a set
            if (summary.getNumberChildren() > 1) {
                // apply only reads child 0 and its tuples, so a summary with more than one child,
                // meaning a nested set, is left to other transformations.
                traceQueryCondition(false, "The target CogMDXReportSummary is nesting a set.", trace);
                return false;
            }      			
               					          					
			if(ancestorEdge != null && !ancestorEdge.isProjectedDescendant(summary)){                    
				traceQueryCondition(false, "The target CogMDXReportSummary is not projected by its ancestor MDXEdge node.", trace);
                return false;
			}
			
    		// A ragged-compensation summary is rejected only when the first child of its nearest
    		// MDXCrossjoin ancestor projects it. A summary in a later crossjoin operand, or one
    		// with no crossjoin ancestor, still passes.
    		if (summary.isRaggedCompensation()) {
            	MDXCrossjoin mdxCrossjoin = (MDXCrossjoin) summary.getAncestorOfType(OLAPNodeTypeEnum.MDX_CROSSJOIN);
            	if (mdxCrossjoin != null) {
                	AbstractMDXSet aContributor = (AbstractMDXSet)mdxCrossjoin.getChild(0);
                	if (aContributor.isProjectedDescendant(summary)) {
        				traceQueryCondition(false, "The target CogMDXReportSummary is within a ragged compensation.", trace);                    																														
                	    return false;
                	}
            	}
        	}
    		
            // The detail group must already own a column with a parent row. If the group has no
            // column of its own, the first projected nested group on the same hierarchy whose
            // first column has a GENERATE_CONTEXT_TYPE action is used instead. A null detail
            // expression, or one that is not a group, skips this check.
            String traceMsg1 = "The detail set for this CogMDXReportSummary has not an AbstractOLAPColumn and an AbstractOLAPRow.";                    
            if (summary.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY) {                        
                IXQEQueryNode detailExpr = summary.getDetailExpr();
                if (detailExpr != null && detailExpr.getType() == OLAPNodeTypeEnum.COGMDX_GROUP) {
                    CogMDXGroup detailGroup = (CogMDXGroup)summary.getDetailExpr();
                    if (detailGroup != null) {                                                                               	
                    	AbstractOLAPColumn detailGroupColumn = detailGroup.getFirstAbstractOLAPColumn();
						if (detailGroupColumn == null) {
							IHierarchy detailExprHierarchy = detailGroup.getFirstSetHierarchy();							
							List<IXQEQueryNode> nestedGroups = detailGroup.getDescendantsOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP, false);
							for (IXQEQueryNode nestedGroup:nestedGroups) {
								CogMDXGroup nGroup = (CogMDXGroup) nestedGroup;
								// For example, with nested groups A on another hierarchy, B on the
								// same hierarchy but without the context action, and C qualifying,
								// A is skipped, B is tried and dropped, and C's column is taken.
								if (detailExprHierarchy.equals(nGroup.getFirstSetHierarchy()) && detailGroup.isProjectedDescendant(nGroup)) {
									detailGroupColumn = nGroup.getFirstAbstractOLAPColumn();
									if (detailGroupColumn != null && detailGroupColumn.doesActionTypeApplies(ActionTypeEnum.GENERATE_CONTEXT_TYPE)) {
										break;
									}
									// The candidate is reset here so that, if no nested group
									// qualifies, the loop ends with a null column and the check
									// below fails instead of accepting a column without the
									// context action.
									detailGroupColumn = null;
								}
							}
						}							                             					                        
                        if ((detailGroupColumn == null) || (detailGroupColumn.getParentRow() == null)) {                   
                            traceQueryCondition(false, traceMsg1, trace);                    
                            return false;                   
                        }
                    }
                }
            }		
						
			// Every gate above has passed; the node is accepted only if the summary projects a
			// tuple of several hierarchies.
			if (BuildOLAPRowForInnermost.isSummaryProjectingMultiHierarchyTuple(summary)){
				// Tuple of multiple hierarchies (belonging to a report summary) 
				traceNodeCondition(true, "This transformation is applicable.", trace);
				return true;
			}
			traceQueryCondition(false, "Target CogMDXReportSummary doesn not project a tuple of multiple hierarchies", trace);
            return false;							                     
		}
		
		/**
		 * @see Transformation#passesNodeCondition(IXQEQueryNode, PlanningEnvironment)
		 */
		@Override
		public boolean passesNodeCondition(IXQEQueryNode queryNode, PlanningEnvironment env) {
	        XQETrace trace = env.getTrace();
	        CogMDXReportSummary summary = (CogMDXReportSummary) queryNode;
        	// This is the same child set whose tuples apply walks.
        	AbstractMDXSet groupSet = (AbstractMDXSet)summary.getChild(0);		                        
			if (groupSet.getType() == OLAPNodeTypeEnum.COGMDX_EMPTYSET) {
        		traceNodeCondition(false, "The target CogMDXReportSummary projects an empty set.", trace);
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
			
	        CogMDXReportSummary summary = (CogMDXReportSummary) queryNode;
	        MDXEdge ancestorEdge = (MDXEdge) summary.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
	        EdgeElementFactory edgeElementFactory = environment.getEdgeElementFactory();    	                
	        List<RSAPIDataItem> rsapiDataItemList = summary.getRSAPIDataItemList();
	        List<AbstractOLAPColumn> abstractOLAPColumnList = new ArrayList<AbstractOLAPColumn>();
	        ActionFactory actionFactory = edgeElementFactory.getActionFactory();
	        
	        // the group child set must be MDXTuple (process all the MDXTuple children where multiple hierarchies are present) 
            for (int i = 0; i < summary.getChild(0).getNumberChildren(); i++) {

                // Tuple of multiple hierarchies
                MDXTuple projectedTuple = (MDXTuple) summary.getChild(0).getChild(i);                    
                // Each tuple gets its own row; the cast relies on the factory returning an OLAPRow
                // for type code 0.
                OLAPRow row = (OLAPRow) edgeElementFactory.createEdgeElementByType(0);                                					
                

                // The index i of the tuple selects its data item, so the list needs at least as
                // many entries as there are tuples, or get throws IndexOutOfBoundsException.
                RSAPIDataItem rsapiDataItem = rsapiDataItemList.get(i);                    
                
                IXQEQueryNode tupleMembers[] = projectedTuple.getChildren();
                // members after the summary are not processed
                boolean foundSummary = false;
               
                for (IXQEQueryNode member:tupleMembers){                    
                    AbstractMDXMember mdxMember = (AbstractMDXMember) member;
                    
                    AbstractOLAPColumn column = (AbstractOLAPColumn) edgeElementFactory.createEdgeElementByType(2);
                    // The column position comes from where the member's hierarchy sits among the
                    // edge's projected hierarchies, not from the member's place in the tuple. For
                    // example, if the edge projects [Time, Product], the tuple (Product.x, Time.y)
                    // puts its first column at position 1.
                    int tuplePosition = ancestorEdge.getHierarchyInfo().getProjectedHierarchyIndex(mdxMember.getHierarchy());                    	 
                    column.setTuplePosition(tuplePosition);
                    column.setAbstractMDXSetProperties(summary);
                    column.setRaggedCompensation(summary.isRaggedCompensation());
                    Set<IHierarchy> reportHierarchies = ancestorEdge.getReportHierarchies();
                    // This flag is read again further down to decide whether a nested-level
                    // calculation column also gets a remove action.
                    column.getRules().setReportHierarchy(reportHierarchies.contains(mdxMember.getHierarchy()));
                    
                    column.setHierarchy(mdxMember.getHierarchy());
                    
                    // Current and default members get only a hierarchy-level rule, and only
                    // current members also mark the column for hierarchy normalization. Every
                    // other member gets a rule built from the member itself.
                    if (mdxMember.getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER) {
                        column.addRule(mdxMember.getHierarchy(), 4);
                        column.setHierarchyNormalization(true);
                    } else if (mdxMember.getType() == OLAPNodeTypeEnum.MDX_DEFAULTMEMBER) {                                            
                        column.addRule(mdxMember.getHierarchy(), 3);
                    
                    } else {   
                        column.addRule(mdxMember);                         
                        if (mdxMember.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE) {
                            MDXCalculatedMemberReference calc = (MDXCalculatedMemberReference) mdxMember;
                            // Only the summary's own calculated member receives the summary
                            // rowset, its data item and the indexes of items projecting the same
                            // set. That column is registered on the summary, and foundSummary ends
                            // the member loop once the column is in the row.
                            if (calc.isReportSummary()) {
                                column.setRowset(summary.getRSAPIEdgeRowset());
                                column.setDataItemIndex(rsapiDataItem);
                                column.setDataitemIndixesProjectingSameSet(summary.getDataItemIndexesProjectingSameSet());                        
                                foundSummary = true;                                                
                                abstractOLAPColumnList.add(column);                                                                                    
                                summary.setAbstractOLAPColumn(column);	
                            }
                            
                            // A nested-level calculation is moved from the tuple position of its
                            // current hierarchy to the position of its "originalHierarchy"
                            // property. For example, current index 0 and original index 2 give a
                            // move from 0 to 2. A member can be both the summary and such a
                            // calculation, in which case its column gets both sets of settings.
                            if (calc.isNestedLevelCalcRef()) {  
                                RelocateNestedLevelCalculation relocateNLC = (RelocateNestedLevelCalculation)actionFactory.createActionByType(ActionTypeEnum.RELOCATE_NESTED_LEVEL_CALCULATION_TYPE);
                                IHierarchy originalHierarchy = (IHierarchy)calc.getPropertyValue("originalHierarchy");
                                int originalTuplePosition = ancestorEdge.getHierarchyInfo().getProjectedHierarchyIndex(originalHierarchy);
                                relocateNLC.setTo(originalTuplePosition); 
                                IHierarchy currentHierarchy = calc.getHierarchy();
                                int currentTuplePosition = ancestorEdge.getHierarchyInfo().getProjectedHierarchyIndex(currentHierarchy);
                                relocateNLC.setFrom(currentTuplePosition); 
                                
                                column.addAction(relocateNLC);
                                          
                                // The member is also removed unless its hierarchy belongs to the
                                // measures dimension or is a report hierarchy of the edge.
                                if (!column.getHierarchy().getDimension().isMeasuresDimension() && !column.getRules().isReportHierarchy()) {                            
                                    column.addRemoveAction(edgeElementFactory);
                                }                                                                
                            }
                            // add the rename actions for the calculated member
                            BuildXOLAPEdgeMappingUtilities.createRenameActions(summary, column, actionFactory, calc);                                                                                                
                        }
                    }                                                                                
                    // The column is added before the loop can stop, so the summary column is the
                    // last one in the row. For example, the tuple (A, Summary, B) yields columns
                    // for A and Summary only.
                    row.addColumn(column, true);
                    if (foundSummary) {                                                                                    
                        // The report-summary actions are built only on the summary column, and
                        // only after that column has been added to the row.
                        BuildXOLAPEdgeMappingUtilities.buildActionsForReportSummary(summary, column, actionFactory);                            
                        break;
                    }
                }                    
                // create back reference in case other groups will be merged into this one
                summary.setAbstractOLAPRow(row);                          
            }
		}
}
