/*
 * Builds the edge-mapping OLAP column for the group that encloses a CogMDXGroup or report summary
 * nested on a different hierarchy. passesQueryCondition checks that the target already sits on a
 * mapped edge with its own column in a non-cycle row. passesNodeCondition finds the ancestor set
 * or sets and accepts only ancestors that have no column yet and whose path does not split. apply
 * repeats the same ancestor search and, per ancestor, builds either a hierarchy normalization
 * column or a regular column. A normalization column may then be pointed at the grand-ancestor's
 * rowset.
 */
package com.norbevia.xqe.transformation.olap.edgemapping;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.CogMDXReportSummary;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPEdgeMappingException;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPRow;
import com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory.EdgeElementFactory;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.CalcMemberReferencePrefixes;

import java.util.ArrayList;
import java.util.List;

public class BuildOLAPColumnForDiffHierNested extends Transformation
{

	public BuildOLAPColumnForDiffHierNested() { 
		this.mName = "This transformation builds an OLAPColumn node for a CogMDXGroup "
				+ "nesting a different hierarchy."; 

		// The transformation is registered for the single pass 35.
		int[] passNumbers = {35};
		this.mPassNumbers = passNumbers; 

		// CogMDXGroup and CogMDXReportSummary node types
		int[] typesApplied = {
				OLAPNodeTypeEnum.COGMDX_GROUP,
				OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY
		};
		this.mTypes = typesApplied;

	}

	@Override
	public void apply(final IXQEQueryNode node, final PlanningEnvironment planningEnv) {

		// The ancestor search mirrors passesNodeCondition: the innermost ordered group when the
		// target is nested under an order, else the ragged compensation ancestor, else the nearest
		// enclosing group. Keeping the two searches identical makes apply work on the ancestors
		// the condition accepted.
		final CogMDXGroup cogMDXGroup = (CogMDXGroup) node;
		List<AbstractMDXSet> ancestorGroups = null;

		if (BuildXOLAPEdgeMappingUtilities.isGroupNestedUnderOrder(cogMDXGroup)){
			ancestorGroups = BuildXOLAPEdgeMappingUtilities.getInnerMostOrderedGroup(cogMDXGroup);
		}
		if (ancestorGroups == null){
			CogMDXGroup ancestorGroup = BuildXOLAPEdgeMappingUtilities.getRaggedCompensationAncestorGroup(cogMDXGroup);

			if (ancestorGroup == null){
				ancestorGroup = (CogMDXGroup) cogMDXGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
			}

			if (ancestorGroup != null){
				ancestorGroups  = new ArrayList<AbstractMDXSet>();
				ancestorGroups.add(ancestorGroup);
			}

		}

		EdgeElementFactory edgeElementFactory = planningEnv.getEdgeElementFactory();


		MDXEdge mdxEdge = (MDXEdge) cogMDXGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
		MDXQuery mdxQuery = (MDXQuery) mdxEdge.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		// The spacer flag is computed once per edge and later decides whether a current-member
		// normalization column may be redirected to the grand-ancestor.
		boolean hasSpacersOnThisEdge = mdxQuery.containsCrosstabSpacersOnEdge(mdxEdge.getEdgeID());

		for (AbstractMDXSet ancestorGroup : ancestorGroups){
			final CogMDXGroup currAncestor = (CogMDXGroup)ancestorGroup;
			CogMDXGroup ancestor = currAncestor;
			IHierarchy ancestorHierarchy = ancestor.getHierarchyInfo().getProjectedHierarchy(0);
			// Climbing happens only for ancestors that need runtime context and are not custom
			// member queries. It stops at the first ancestor whose first projected hierarchy
			// differs from the target's first set hierarchy.
			if (ancestor.isGenerateContextRequired() && !ancestor.isCustomMemberQuery()){
				// climb past ancestors projecting the same hierarchy as the target group
				while(cogMDXGroup.getFirstSetHierarchy().equals(ancestorHierarchy)){
					ancestor = (CogMDXGroup)ancestor.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
					ancestorHierarchy = ancestor.getHierarchyInfo().getProjectedHierarchy(0);
				}

			}

			// The normalization path needs all of these: no firstCurrentMemberOfCalc flag, no
			// RSAPI data items, no context generation, and one of four normalization or group-body
			// kinds. The normalization-measure test reads the first child of the ancestor before
			// any climbing, not of the climbed ancestor.
			if ( ancestor.getPropertyValue("firstCurrentMemberOfCalc") != Boolean.TRUE &&
					ancestor.getRSAPIDataItemList() == null  && !ancestor.isGenerateContextRequired() &&
					(BuildXOLAPEdgeMappingUtilities.isDefaultMemberHierNormalizationGroup(ancestor) || 
							BuildXOLAPEdgeMappingUtilities.isCurrentMemberHierNormalizationGroup(ancestor) || 
							ancestor.isNonDetailGroupBodyValue() ||
							CalcMemberReferencePrefixes.isNormalizationMeasure(currAncestor.getChild(0)))){

				BuildXOLAPEdgeMappingUtilities.createHierarchyNormalizationOLAPColumn(
						ancestor, 
						mdxEdge, 
						edgeElementFactory);
				
				// Redirection needs all of these: no spacers on the edge, a current-member
				// normalization ancestor, a grand-ancestor projecting the same hierarchy, and
				// neither of the two generating a projected current member.
				if (!hasSpacersOnThisEdge && 
						BuildXOLAPEdgeMappingUtilities.isCurrentMemberHierNormalizationGroup(ancestor)){

					final CogMDXGroup grandAncestor = (CogMDXGroup)ancestor.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);

					if (grandAncestor != null && 
							grandAncestor.getFirstSetHierarchy().equals(ancestorHierarchy) &&
							!grandAncestor.getGenerateProjCurrentMember() &&
							!ancestor.getGenerateProjCurrentMember()){
						turnOffHierNormalizationSetRowsetInfo(cogMDXGroup, ancestor, grandAncestor);
					}
				}
				// Returning here ends apply after the first ancestor that takes the normalization
				// path, so later entries in the list get no column from this call.
				return;
			}

			// The regular column is created without a row and uses the ancestor's first RSAPI data
			// item as its data item.
			OLAPRow row = null;

			BuildXOLAPEdgeMappingUtilities.createAbstractOLAPColumn(
					2, 
					ancestor, 
					mdxEdge,
					edgeElementFactory, 
					-1 ,
					ancestor.getFirstRSAPIDataItem(),
					row );
			// An ancestor flagged as the first current member of a calculation has its fresh
			// column redirected to the grand-ancestor's rowset in the same way.
			if (ancestor.getPropertyValue("firstCurrentMemberOfCalc") == Boolean.TRUE){

				final CogMDXGroup grandAncestor = (CogMDXGroup)ancestor.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
				turnOffHierNormalizationSetRowsetInfo(cogMDXGroup, ancestor, grandAncestor);

			}

		}

	}

	/**
	 * Turns the ancestor's first column from a normalization column into one reading the
	 * grand-ancestor's edge rowset and first data item. It also copies the target group's indexes
	 * that project the same set. Both callers invoke it right after a create call, so the first
	 * column exists by then.
	 */
	private void turnOffHierNormalizationSetRowsetInfo(final CogMDXGroup cogMDXGroup, final CogMDXGroup ancestor,
			final CogMDXGroup grandAncestor) {
		ancestor.getFirstAbstractOLAPColumn().setHierarchyNormalization(false);
		ancestor.getFirstAbstractOLAPColumn().setRowset(grandAncestor.getRSAPIEdgeRowset());
		ancestor.getFirstAbstractOLAPColumn().setDataItemIndex(grandAncestor.getFirstRSAPIDataItem());
		ancestor.getFirstAbstractOLAPColumn().setDataitemIndixesProjectingSameSet(
				cogMDXGroup.getDataItemIndexesProjectingSameSet()
		);
	}

	/**
	 * Checks run in dependency order. The column list must be non-null before the first column is
	 * read, and that column needs a parent row before the row's cycle flag is tested.
	 */
	@Override
	public boolean passesQueryCondition(final IXQEQueryNode node, final PlanningEnvironment planningEnv) {

		final XQETrace trace = planningEnv.getTrace();

		final CogMDXGroup cogMDXGroup = (CogMDXGroup)node;


		final MDXEdge mdxEdge = (MDXEdge) cogMDXGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
		if (mdxEdge == null){
			traceQueryCondition(false, "The target CogMDXGroup is not under a MDXEdge node.", trace);
			return false;		
		}

		if (mdxEdge.getXOLAPEdgeMapping() == null){
			traceQueryCondition(false, "The target MDXEdge has not yet an associated XOLAPEdgeMapping.", trace);
			return false;
		}

		// The child-count test guards the child(1) cast. For example, a context-generated group
		// with two children whose second child projects the group's own hierarchy is rejected.
		if(cogMDXGroup.isGenerateContextRequired() && cogMDXGroup.getNumberChildren() > 1 &&
				((AbstractMDXSet)cogMDXGroup.getChild(1)).getHierarchyInfo(). getProjectedHierarchy(0).equals(cogMDXGroup.getFirstSetHierarchy())){

			traceQueryCondition(false, "The target CogMDXGroup is context generated at run time.", trace);
			return false;
		}

		if (cogMDXGroup.getAbstractOLAPColumnList() == null){
			traceQueryCondition(false, "The target CogMDXGroup has not an associated AbstractOLAPColumn.", trace);
			return false;
		}

		if (cogMDXGroup.getFirstAbstractOLAPColumn().getParentRow() == null){
			traceQueryCondition(false, "The target CogMDXGroup has not an associated AbstractOLAPRow.", trace);
			return false;		
		}

		if (cogMDXGroup.getFirstAbstractOLAPColumn().getParentRow().isCycle()){
			traceQueryCondition(false, "The target CogMDXGroup has an associated OLAPRowCycle.", trace);
			return false;		
		}

		// A target whose direct parent is an MDXSet is rejected. The ancestor climb in
		// passesNodeCondition applies the same rule to each ancestor it passes.
		if (cogMDXGroup.getParent().getType() == OLAPNodeTypeEnum.MDX_SET){
			traceQueryCondition(false, "The target CogMDXGroup is within an MDXSet.", trace);
			return false;
		}


		traceNodeCondition(true, "This transformation is applicable.", trace);

		return true;
	}

	/**
	 * Rejects targets that project an unbalanced compensation node or an empty set, and targets on
	 * top of an unbalanced compensation crossjoin. It then checks each ancestor found by the same
	 * search that apply uses.
	 */
	@Override
	public boolean passesNodeCondition(final IXQEQueryNode node, final PlanningEnvironment planningEnv) { 

		final XQETrace trace = planningEnv.getTrace();

		final CogMDXGroup cogMDXGroup = (CogMDXGroup) node;

		if(cogMDXGroup.getChild(0).getType() == OLAPNodeTypeEnum.TNODE_UNB_COMPENSATION){
			traceNodeCondition(false, "The target cogMDXGroup projects a TNodeUnbCompensation node.", trace);
			return false;
		}

		// Report summaries may have no first set hierarchy, so their first projected hierarchy is
		// used instead for the comparisons below.
		IHierarchy cogMDXGroupHierarchy = cogMDXGroup.getFirstSetHierarchy();
		if (cogMDXGroupHierarchy == null && cogMDXGroup.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY)
			cogMDXGroupHierarchy = cogMDXGroup.getHierarchyInfo().getProjectedHierarchy(0);


		if (cogMDXGroup.isTopWithinUnbCompCrossjoin()){
			traceNodeCondition(false, "The target cogMDXGroup is under a TNodeUnbCompensation's crossjoin.", trace);
			return false;
		}


		if (cogMDXGroup.getChild(0).getType() == OLAPNodeTypeEnum.COGMDX_EMPTYSET){
			traceNodeCondition(false, "The target CogMDXGroup projects an empty set.", trace);
			return false;
		}

		List<AbstractMDXSet> ancestorSets = null;
		boolean sortCase = false;
		if (BuildXOLAPEdgeMappingUtilities.isGroupNestedUnderOrder(cogMDXGroup)){
			ancestorSets = BuildXOLAPEdgeMappingUtilities.getInnerMostOrderedGroup(cogMDXGroup);
			// Unlike apply, a group nested under an order with no innermost ordered group is
			// treated as an internal error rather than falling through to the other searches.
			if (ancestorSets == null){
				throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "ancestorGroup?");
			}

		}
		if (ancestorSets == null){
			CogMDXGroup ancestorGroup = BuildXOLAPEdgeMappingUtilities.getRaggedCompensationAncestorGroup(cogMDXGroup);

			if (ancestorGroup == null){
				ancestorGroup = (CogMDXGroup) cogMDXGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
			}

			if (ancestorGroup != null){
				ancestorSets  = new ArrayList<AbstractMDXSet>();
				ancestorSets.add(ancestorGroup);
			}

		}
		String noAncestors = "The required ancestor CogMDXGroup could not be found.";
		// With no ancestor at all there is nothing to build a column for.
		if (ancestorSets == null){
			traceQueryCondition(false, noAncestors, trace);
			return false;
		}

		for (AbstractMDXSet ancestorSet: ancestorSets){ 

			// An ancestor that already has a column is refused. This keeps a second run of the
			// transformation from building another column for the same ancestor.
			AbstractOLAPColumn ancestorColumn = ancestorSet.getFirstAbstractOLAPColumn();
			if (ancestorColumn != null){
				traceNodeCondition(false, "The ancestor CogMDXGroup has an associated AbstractOLAPColumn.", trace);
				return false;	
			}

			if (!ancestorSet.isOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP)){
				throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "!CogMDXGroup");	
			}
			CogMDXGroup currAncestor = (CogMDXGroup)ancestorSet;

			if (ancestorSet.getChild(0).getType() == OLAPNodeTypeEnum.COGMDX_EMPTYSET){
				traceNodeCondition(false, "The ancestor CogMDXGroup projects an empty set.", trace);
				return false;
			}

			// An ancestor without RSAPI data items is accepted only as one of the special kinds
			// below. Accepting it returns immediately, skipping the remaining checks and any
			// remaining ancestors in the list.
			if (currAncestor.getRSAPIDataItemList() == null){
				String property = "nestingDepthOfContextForProperty";
				if (currAncestor.getPropertyValue(property) != null){
					traceNodeCondition(true, "The ancestor CogMDXGroup was created by RemoveAndPropagateMDXPropertiesScopeSet.", trace);
					return true; 
				}

				// A normalization ancestor counts only if its hierarchy differs from the target's.
				// For example, a current-member normalization group on the target's own hierarchy
				// falls through to the later tests.
				if ((BuildXOLAPEdgeMappingUtilities.isDefaultMemberHierNormalizationGroup(currAncestor) || 
						BuildXOLAPEdgeMappingUtilities.isCurrentMemberHierNormalizationGroup(currAncestor))
						&&
						!(cogMDXGroupHierarchy.equals(currAncestor.getFirstSetHierarchy())))  {
					traceNodeCondition(true, "The ancestor CogMDXGroup is a hierarchy normalization set.", trace);
					return true; 
				}else if (currAncestor.isNonDetailGroupBodyValue() || currAncestor.isNonDetailGroupBodyTag() ){
					traceNodeCondition(true, "The ancestor CogMDXGroup is a groupbody measure group.", trace);
					return true;
				}else if (CalcMemberReferencePrefixes.isNormalizationMeasure(currAncestor.getChild(0))){
					traceNodeCondition(true, "The ancestor CogMDXGroup is a normalization measure set.", trace);
					return true; 
				}

				traceNodeCondition(false, "The ancestor CogMDXGroup has not RSAPI information.", trace);
				return false; 

			}

			boolean doesPathSplitsUnderCurrAncestor  = false;

			if (!sortCase){
				IHierarchy currAncestorHier = currAncestor.getFirstSetHierarchy();
				if (currAncestorHier == null && currAncestor.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY)
					currAncestorHier = currAncestor.getHierarchyInfo().getProjectedHierarchy(0);

				if (cogMDXGroupHierarchy.equals(currAncestorHier) ){

					// Because && binds tighter than ||, a same-hierarchy ancestor is rejected
					// unless it needs context generation and either has exactly one child or has a
					// second child projecting the target's hierarchy. For example, a
					// context-generated ancestor with two children whose second child projects the
					// target hierarchy climbs instead of failing.
					if (!currAncestor.isGenerateContextRequired() || 
							currAncestor.getNumberChildren() != 1 && 
							!((AbstractMDXSet)currAncestor.getChild(1)).getHierarchyInfo().
							getProjectedHierarchy(0).equals(cogMDXGroupHierarchy)){

						traceNodeCondition(false, "Target CogMDXGroup projects the same hierarchy as the ancestor CogMDXGroup.",trace);
						return false;

					}else{
						// move up to the first ancestor group projecting a different hierarchy
						CogMDXGroup prevAncestor = currAncestor;
						// Each step up fails if no enclosing group remains, or if the group just
						// left sits directly in an MDXSet.
						while(cogMDXGroup.getFirstSetHierarchy().equals(currAncestor.getFirstSetHierarchy())){
							currAncestor = (CogMDXGroup)currAncestor.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
							if (currAncestor == null){
								traceQueryCondition(false, noAncestors, trace);
								return false;
							}
							if (prevAncestor.getParent() != null && 
									prevAncestor.getParent().getType() == OLAPNodeTypeEnum.MDX_SET){
								traceQueryCondition(false, noAncestors, trace);
								return false;
							}
							prevAncestor = currAncestor;

						}

					}					
				}

			}
			AbstractOLAPColumn detailGroupFirstColumn = null;

			// For a report summary ancestor, its detail set must already have columns placed in
			// rows. A detail group needing runtime context is skipped. For a non-group detail set,
			// only groups that are the detail set itself or whose nearest enclosing group is the
			// detail set are checked.
			if (currAncestor.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY){
				AbstractMDXSet detailExpr = (AbstractMDXSet)((CogMDXReportSummary)currAncestor).getDetailExpr();
				String reason = "The detail set for the ancestor CogMDXReportSummary has not an AbstractOLAPColumn.";
				if (detailExpr.getType() == OLAPNodeTypeEnum.COGMDX_GROUP){
					CogMDXGroup detailGroup = (CogMDXGroup)detailExpr;

					if(!detailGroup.isGenerateContextRequired()){
						detailGroupFirstColumn = detailGroup.getFirstAbstractOLAPColumn();
						if (detailGroupFirstColumn == null  || detailGroupFirstColumn.getParentRow() == null){
							traceQueryCondition(false, reason, trace);
							return false;
						}
					}
				}else{
					AbstractMDXSet detailSet = (AbstractMDXSet)((CogMDXReportSummary)currAncestor).getDetailExpr();
					List<IXQEQueryNode> groups = detailSet.getDescendantsOfCategoryOrdered(OLAPNodeTypeEnum.COGMDX_GROUP, false);
					for(IXQEQueryNode group: groups){
						CogMDXGroup currGroup = (CogMDXGroup)group;
						if (currGroup != detailSet && 
								currGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP) != detailSet ){
							continue;
						}
						detailGroupFirstColumn = currGroup.getFirstAbstractOLAPColumn();
						if (detailGroupFirstColumn == null  || detailGroupFirstColumn.getParentRow() == null){
							traceQueryCondition(false, reason, trace);
							return false;
						}
					}

				}	

			}

			if(currAncestor.getChild(0).getType() == OLAPNodeTypeEnum.TNODE_UNB_COMPENSATION){

				traceNodeCondition(false, "The ancestor set projects a TNodeUnbCompensation node.", trace); 
				return false;
			}

			if (currAncestor.getFirstAbstractOLAPColumn() != null){
				traceNodeCondition(false, "The ancestor CogMDXGroup has an associated AbstractOLAPColumn..", trace);
				return false;
			}

			// A second child wrapped in a set alias definition is unwrapped before the split test,
			// so the test sees the aliased set.
			if (currAncestor.getNumberChildren() > 1){

				AbstractMDXSet currAncestorSecondChild = 
					(AbstractMDXSet)currAncestor.getChild(1);
				if (currAncestorSecondChild.getType() == OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION){
					currAncestorSecondChild = (AbstractMDXSet)currAncestorSecondChild.getChild(0);
				}

				doesPathSplitsUnderCurrAncestor = doesPathSplitsOnThisSet(currAncestorSecondChild);

			}

			// A splitting path is rejected here, and the trace message names the row-cycle
			// transformation.
			if (doesPathSplitsUnderCurrAncestor){

				traceNodeCondition(false, "BuildOLAPRowCycleForDiffHierNested should be applied instead.", trace);
				return false;

			}



		}


		traceNodeCondition(true, "The ancestor CogMDXGroup has not an associated AbstractOLAPColumn.", trace);
		return true; 
	}

	/**
	 * Follows first children through crossjoins and orders. A group means no split, and any other
	 * kind of set means a split. For example, an order over a crossjoin whose first child is a
	 * group yields false, while a crossjoin whose first child is neither a group, crossjoin nor
	 * order yields true.
	 */
	private static boolean doesPathSplitsOnThisSet(final AbstractMDXSet set){
		boolean doesPathSplitsUnderCurrAncestor  = false;

		if (!set.isOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP)){
			if (set.isOfCategory(OLAPNodeTypeEnum.MDX_CROSSJOIN) ||
					set.isOfCategory(OLAPNodeTypeEnum.MDX_ORDER)){
				doesPathSplitsUnderCurrAncestor = doesPathSplitsOnThisSet((AbstractMDXSet)set.getChild(0));	
			}else{
				doesPathSplitsUnderCurrAncestor = true;
			}
		}
		return doesPathSplitsUnderCurrAncestor;
	}

}
