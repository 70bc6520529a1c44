package com.norbevia.xqe.transformation.olap.validate;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.CogMDXSlicer;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Validates that the CogMDX Slicer is valid.
 */
public final class ValidateCogMDXSlicer extends AbstractV5ToCogMDXTransformation {

	public ValidateCogMDXSlicer() {
		mName = "Validate parameters to see if they have been resolved.";
		mPassNumbers = new int[] { 0 };
		mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_SLICER };
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		// Assumes the slicer always lies under an MDXQuery; a null here would fail on getEdges.
		MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfCategory(OLAPNodeTypeEnum.MDX_QUERY);
		
		Set<IHierarchy> referencedHierarchies = new LinkedHashSet<IHierarchy>();
		
		// The hierarchies of every edge are collected; with no edges the set stays empty and
		// nothing is thrown.
		for( MDXEdge edge : mdxQuery.getEdges()) {
			referencedHierarchies.addAll(edge.getReferencedHierarchies());
		}
		
		IXQEQueryNode[] calcMemRefs = node.getDescendantsOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, false);
		
		for( IXQEQueryNode calcMemRef : calcMemRefs) {
			MDXCalculatedMemberReference mdxCalcRef = (MDXCalculatedMemberReference)calcMemRef;
			for( IHierarchy hierarchy : referencedHierarchies) {
				if( !hierarchy.getDimension().isMeasuresDimension() && ( mdxCalcRef.getHierarchyInfo().projectsHierarchy(hierarchy))) {
					
					//skip calculations under a set operation whose first operand
					//does not project this hierarchy.
					IXQEQueryNode ancestorMDXSetOp = mdxCalcRef.getAncestorOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET_OPERATOR);
					// A calculation under a set operation counts only when the first operand
					// projects the hierarchy.
					if( ancestorMDXSetOp == null || ((AbstractMDXNode)ancestorMDXSetOp.getChild(0)).getHierarchyInfo().projectsHierarchy(hierarchy)) {
						throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_UnsupportedQuerySlicerOnCalculation2, ((CogMDXSlicer)node).getOriginalExpression(), mdxQuery.getV5NameProperty(), hierarchy.getV5UniqueName());
					}
				}
			}
		}	
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfCategory(OLAPNodeTypeEnum.MDX_QUERY);
		
		Set<IHierarchy> referencedHierarchies = new LinkedHashSet<IHierarchy>();
		MDXHierInfo projectedHier = null;
		
		for( MDXEdge edge : mdxQuery.getEdges()) {
			// As in apply, referenced hierarchies are collected from every edge, and projected
			// hierarchy info is merged across all edges.
			referencedHierarchies.addAll(edge.getReferencedHierarchies());
			
			if (projectedHier==null) {	
				projectedHier = edge.getHierarchyInfo();
			} else {
				// appendProjectedHierarchies changes the info object of the first edge in place.
				projectedHier.appendProjectedHierarchies(edge.getHierarchyInfo());
			}
		}
				
		IXQEQueryNode[] calcMemRefs = node.getDescendantsOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, false);
		
		for( IXQEQueryNode calcMemRef : calcMemRefs) {
			MDXCalculatedMemberReference mdxCalcRef = (MDXCalculatedMemberReference)calcMemRef;
			for( IHierarchy hierarchy : referencedHierarchies) {
				if( !hierarchy.getDimension().isMeasuresDimension() && ( mdxCalcRef.getHierarchyInfo().projectsHierarchy(hierarchy))) {
					
					//skip calculations under a set operation whose first operand
					//does not project this hierarchy.
					IXQEQueryNode ancestorMDXSetOp = mdxCalcRef.getAncestorOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET_OPERATOR);
					if( ancestorMDXSetOp == null || ((AbstractMDXNode)ancestorMDXSetOp.getChild(0)).getHierarchyInfo().projectsHierarchy(hierarchy)) {
						
						traceNodeCondition(true, "Slicer on user defined calculation uses a hierarchy that is referenced elsewhere in the report.", trace);
						// Returning true lets apply throw the unsupported-query exception; the
						// warnings below are then skipped.
						return true;	
					}
				}
			}
		}
		
		//warn when the slicer overlaps what is projected on the edges.
		MDXHierInfo hierInfo = ((CogMDXSlicer)node).getHierarchyInfo();
		
		//only slicers that project a single hierarchy are checked
		if(hierInfo.getNumProjectedHierarchies() == 1) {
			
			int aSeverity = 1;
			
			//get the string for the slicer as entered by the user
			String slicerExpr = ((CogMDXSlicer)node).getOriginalExpression();
			
			// projectedHier is null when the query has no edges.
			if(projectedHier.projectedHierarchiesOverlap(hierInfo)) {
							
				//we found a case
				environment.getResponseMessageFolder().appendPlanningResponseMessage(
						new ResponseMessage( aSeverity, 
								             ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, 
								             XQEMessageKeys.WRN_SlicerWithOverlappingProjectedLevels, 
								             mdxQuery.getRefQueryProperty(),
								             slicerExpr));			
		
			}
			
			//for Yukon sources, warn when the slicer set references more than one level
			IXQEQueryNode setNode = node.getFirstChildByType(OLAPNodeTypeEnum.MDX_SET);
			// The level check applies only when the slicer set has more than one child.
			if(setNode != null && setNode.getNumberChildren() > 1) {
				IHierarchy hier = hierInfo.getProjectedHierarchy(0);
						
		    	ICube cube = hier.getDimension().getCube();
		    	String providerCode = cube.getModelDataSource().getInterface();		    	
				if( DataSourceTypeEnum.isYukon( providerCode)) {
					
					//use the set to determine low and high referenced
					ILevel lowLevel = ((MDXSet)setNode).getLowestReferencedLevel(hier);
					ILevel highLevel = ((MDXSet)setNode).getHighestReferencedLevel(hier);
					
					// Different lowest and highest levels mean the slicer set mixes levels of one
					// hierarchy.
					if(!lowLevel.equals(highLevel)) {
					
						//we found a case
						environment.getResponseMessageFolder().appendPlanningResponseMessage(
								new ResponseMessage( aSeverity, 
										             ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, 
										             XQEMessageKeys.WRN_SlicerWithOverlappingLevels, 
										             mdxQuery.getRefQueryProperty(),
										             slicerExpr));			
					
					}
				}
			}
		}

		traceNodeCondition(false, "Slicer on user defined calculations is valid.", trace);
		// Warnings were already appended here; returning false keeps apply from running.
		return false;
	}

}
