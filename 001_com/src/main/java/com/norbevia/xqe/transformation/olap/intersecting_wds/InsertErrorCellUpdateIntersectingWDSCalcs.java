/*
 * Flags result cells where a projected within-detail calculated member meets a lower solve order
 * within-detail calculation on another edge that IntersectingWDSUtil selects with check type 2,
 * the unsupported kind. passesNodeCondition admits a reference only if it is projected on its
 * edge, is a within-detail calc and has at least one such intersecting calc. apply then adds, for
 * each of those calcs, an error-marking cell update rule to the dataset's V5ResultCellUpdate node
 * and appends a warning naming both calculations. That node is created when the dataset has none
 * and reused otherwise, so rules from repeated calls collect on one node.
 */
package com.norbevia.xqe.transformation.olap.intersecting_wds;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.v5.V5ResultCellUpdate;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultsets.ContextValue;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.v5.cellupdate.AbstractXV5CellUpdateRule;
import com.norbevia.xqe.runtree.v5.cellupdate.XV5CellSpec;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.List;

/**
 * If an intersecting lower SO WDS summary is NOT simple :
 *   put an error on the intersecting cells and add a warning 
 */
public final class InsertErrorCellUpdateIntersectingWDSCalcs extends Transformation {

	/**
	 * Registers for planning pass 23, only for calculated member references, and only in the
	 * initial iteration.
	 */
	public InsertErrorCellUpdateIntersectingWDSCalcs() {

		mName = "Insert Error cell decoration for intersecting within details calcs when lower solve order calc is"
				+ " complex.";
		mPassNumbers = new int[] { 23 };
		mTypes = new int[] { OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE };
		mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
	}

	@Override
	public void apply(IXQEQueryNode aNode, PlanningEnvironment aEnv) {

		MDXCalculatedMemberReference theCalcRef = (MDXCalculatedMemberReference) aNode;
		MDXCalculatedMemberDefinition theCalcDef = theCalcRef.getDefinition();
		
		// Each intersecting calc gets its own error decoration and warning, so two such calcs on
		// other edges yield two rules and two messages.
		List<MDXCalculatedMemberReference> intWDSCalcs = 
				IntersectingWDSUtil.getUnsupportedProjectedLowerSOWDSCalcsOnOtherEdge(theCalcRef);
		for (int i = 0; i < intWDSCalcs.size(); i++) {
			MDXCalculatedMemberReference interCalcRef = intWDSCalcs.get(i);
			createIntersectingSOWDSErrorCellDecoration(theCalcRef, interCalcRef, aEnv);
			MDXCalculatedMemberDefinition interCalcDef = interCalcRef.getDefinition();
			int aSeverity = 1;
			// The message key receives the intersecting calc's caption first and the current
			// calc's caption second.
			aEnv.getResponseMessageFolder().appendPlanningResponseMessage(
					new ResponseMessage(aSeverity, ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
							XQEMessageKeys.WRN_IntersectingWithinDetailCalc, interCalcDef.getV5Caption(),
							theCalcDef.getV5Caption()));
		}
	}

	/**
	 * Expects aCalcRef to lie under an MDX query inside an RSAPI dataset, and both references to
	 * lie under an MDX edge and a CogMDX group that has an edge rowset; the dereferences below
	 * rely on this. The rule's primary cell spec names the intersecting calc's edge, rowset and
	 * data item, and the added intersecting spec names the current calc's, so the rule addresses
	 * the cells where the two meet.
	 */
	public static void createIntersectingSOWDSErrorCellDecoration(
			MDXCalculatedMemberReference aCalcRef,
			MDXCalculatedMemberReference aInterCalcRef,
			PlanningEnvironment aEnv) {

		IXQENodeFactory theNodeFactory = aEnv.getNodeFactory();

		MDXQuery mdxQuery = (MDXQuery) aCalcRef.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		RSAPIDataset rsapiDataset = (RSAPIDataset) mdxQuery.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
		V5ResultCellUpdate cellUpdateNode = null;
		
		// Only the first V5ResultCellUpdate found under the dataset is used.
		IXQEQueryNode[] nodeCellUpdate = rsapiDataset.getDescendantsOfType(LocalProcessingNodeTypeEnum.V5_RESULT_CELL_UPDATE, false);
		// create a new V5ResultCellUpdate node if under the RSAPIDAtaset the V5ResultCellUpdate does not exist
		if (nodeCellUpdate.length == 0) {
			// The new node becomes the parent of the dataset's first child, so it wraps the
			// dataset's existing content.
			cellUpdateNode = (V5ResultCellUpdate) theNodeFactory.createNode(LocalProcessingNodeTypeEnum.V5_RESULT_CELL_UPDATE);
			rsapiDataset.getChild(0).insertParent(cellUpdateNode);
		} else {
			cellUpdateNode = (V5ResultCellUpdate) nodeCellUpdate[0];
			aEnv.setTreeHasBeenModified();
		}
		
		// Add cell update intersecting calculations:
		// Create a cell update rule. This cell update rule is put on the result cell:

		// cell spec:
		MDXEdge mdEdge = (MDXEdge)aInterCalcRef.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);

		// These variables are reused further down for the current calc's spec.
		int currentEdgeOrdinal = mdxQuery.getEdgeOrdinal(mdEdge);

		CogMDXGroup interCalcGroup = (CogMDXGroup) aInterCalcRef.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);

		RSAPIEdgeRowset rowset = interCalcGroup.getRSAPIEdgeRowset();
		int rowSetId = rowset.getRowsetId();
		// The position of the group's first RSAPI data item within its rowset selects the data
		// item for the cell spec.
		int dataItemOrdinal = rowset.getDataItemOrdinal(interCalcGroup.getFirstRSAPIDataItem());

		final XV5CellSpec cm1CellSpec = new XV5CellSpec(currentEdgeOrdinal, rowSetId, dataItemOrdinal, null);

		// cell update rule
		// set the error state on a copy of the cell value
		AbstractXV5CellUpdateRule cellUpdateRule = new AbstractXV5CellUpdateRule(cm1CellSpec) {
			@Override
			public boolean apply(ICell aCell) {
				// Whether the cell holds a ContextValue or a plain value, the current value is
				// copied and the copy takes its place, so the ERROR state is set on a new object
				// rather than on the one previously held.
				Value newValue = null;
				IValue cellValue = aCell.getValue();
				if (cellValue instanceof ContextValue) {
					ContextValue contextValue = (ContextValue) cellValue;
					newValue = (Value) contextValue.getValue().copy();
					contextValue.setValue(newValue);
				} else {
					newValue = (Value) cellValue.copy();
					aCell.setValue(newValue);
				}
				newValue.setState(ValueState.ERROR);
				return true;
			}
		};

		// Create the CellSpec for the current calc:
		CogMDXGroup calcRefGroup = (CogMDXGroup) aCalcRef.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
		// Overwriting the shared variables here is only correct because the first spec was already
		// built from the intersecting calc's values.
		mdEdge = (MDXEdge)aCalcRef.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
		currentEdgeOrdinal = mdxQuery.getEdgeOrdinal(mdEdge);

		rowset = calcRefGroup.getRSAPIEdgeRowset();
		rowSetId = rowset.getRowsetId();
		dataItemOrdinal = rowset.getDataItemOrdinal(calcRefGroup.getFirstRSAPIDataItem());

		final XV5CellSpec cm2CellSpec = new XV5CellSpec(currentEdgeOrdinal, rowSetId, dataItemOrdinal, null);

		// add the second cellspec to the cellupdate rule
		cellUpdateRule.addIntersectingCellSpec(cm2CellSpec);

		// add the updaterule to the cellupdatenode
		cellUpdateNode.addCellUpdateRule(cellUpdateRule);
	}

	/**
	 * Each failed check is traced with its reason before returning false. Unlike
	 * FindIntersectingWDSCalcs, alternate measures are not excluded here and no merge filtering is
	 * applied.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode aNode, PlanningEnvironment aEnv) {

		XQETrace theTrace = aEnv.getTrace();
		MDXCalculatedMemberReference theCalcRef = (MDXCalculatedMemberReference) aNode;
		MDXEdge edge = (MDXEdge) aNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
		// If calc is not projected
		if (edge == null || !((AbstractMDXSet) edge.getChild(0)).isProjectedDescendant(theCalcRef)) {
			traceNodeCondition(false, "The calculated member is not projected on the edge.", theTrace);
			return false;
		}

		// uses within details summary
		if (!IntersectingWDSUtil.isWithinDetailCalc(theCalcRef)) {
			traceNodeCondition(false, "The calculated member is not a within detail calc.", theTrace);
			return false;
		}
		
		// The same check type 2 lookup that apply iterates, so a passing node always has at least
		// one calc to decorate at this point.
		List<MDXCalculatedMemberReference> intWDSCalcs = 
				IntersectingWDSUtil.getUnsupportedProjectedLowerSOWDSCalcsOnOtherEdge(theCalcRef);
		if (intWDSCalcs.isEmpty()) {
			traceNodeCondition(false,
					"There is no complex intersecting within detail summary on another edge with a lower solve order.",
					theTrace);
			return false;
		}

		// validate child categories
		theCalcRef.getDefinition().throwOnInvalidChildCategories();
		// Reached only when throwOnInvalidChildCategories returned normally, so an invalid
		// definition ends the check with an exception rather than true.
		traceNodeCondition(true,
				"There exists an intersecting complex within detail summary on another edge with a lower solve order.",
				theTrace);
		return true;
	}
}
