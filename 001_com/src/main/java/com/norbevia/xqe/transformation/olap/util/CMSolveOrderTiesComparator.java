/*
 * Ranks calculated member definitions for tie-breaking by where their references sit in the query.
 * For each definition, compare finds a reference under an edge, following references up through
 * enclosing definitions. It then scores that reference as its count of CogMDXGroup ancestors plus
 * the adjusted edge id times 1000. Edges flagged as report measures have their id divided by ten,
 * which pulls them ahead of higher-numbered plain edges.
 */
package com.norbevia.xqe.transformation.olap.util;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class CMSolveOrderTiesComparator implements Comparator<IXQEQueryNode> 
{

	
	/**
	 * Edge weight: group depth decides order only within one edge while it stays under 1000, e.g.
	 * edge 1 at depth 2 scores 1002 against 5 for edge 0 at depth 5.
	 */
	private static final int EDGE_ID_MULTIPLIER = 1000;
	
	/**
	 * @see Comparator#compare(Object, Object)
	 */
	public int compare(IXQEQueryNode calcDefNode1, IXQEQueryNode calcDefNode2) {

		IXQEQueryNode calcRef1 = findCalcRefOnQRD(calcDefNode1);
		IXQEQueryNode calcRef2 = findCalcRefOnQRD(calcDefNode2);

		MDXEdge parentEdge1 = (MDXEdge) calcRef1.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
		MDXEdge parentEdge2 = (MDXEdge) calcRef2.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);

		int crossJoinDepth1 = calcRef1.getAncestorsOfType(OLAPNodeTypeEnum.COGMDX_GROUP).length;
		int crossJoinDepth2 = calcRef2.getAncestorsOfType(OLAPNodeTypeEnum.COGMDX_GROUP).length;

		// The product is truncated to int, so a report-measure edge 2 gives 0.2 * 1000 = 200 and
		// ranks before plain edge 1 at 1000.
		int so1 = crossJoinDepth1 + (int) (getAdjustedEdgeId(parentEdge1) * EDGE_ID_MULTIPLIER);
		int so2 = crossJoinDepth2 + (int) (getAdjustedEdgeId(parentEdge2) * EDGE_ID_MULTIPLIER);

		
		if (so1 > so2) {
			return 1;
		} else if (so1 < so2) {
			return -1;
		} else {
			return 0;
		}
	}

	protected double getAdjustedEdgeId(MDXEdge pEdge) {
		double edgeId = pEdge.getEdgeID();

		// Place all report measures before everything

		Boolean bReportMeasure = (Boolean) pEdge.getPropertyValue("reportMeasure");
		if (Boolean.TRUE.equals(bReportMeasure)) {
			// Divide by an entire order to place it before all other edges
			edgeId = edgeId / 10;
		}

		return edgeId;
	}
	public static IXQEQueryNode findCalcRefOnQRD(IXQEQueryNode calcDefOriginalInfo) {

		IXQEQueryNode calcDef = calcDefOriginalInfo;
		IXQEQueryNode calcRef = calcDefOriginalInfo;

		if(calcDef.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION) {
			calcRef = findCalcRef((MDXCalculatedMemberDefinition) calcDef);
		}
		// A reference that is not under an edge lies inside another definition, so the loop climbs
		// to that definition and takes its reference, repeating until one sits on an edge or none
		// is found.
		while (calcRef != null && calcRef.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE) == null)
		{
			calcDef = calcRef.getAncestorOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);
			if(calcDef == null) {
				calcRef.throwInternalError("Unable to find the parent calculated member definition.");					
			}
			calcRef = findCalcRef((MDXCalculatedMemberDefinition) calcDef);
		}
		return calcRef;
	}
	
	public static MDXCalculatedMemberReference findCalcRef(MDXCalculatedMemberDefinition calcDef)
	{
		List<MDXCalculatedMemberReference> mdxCMRefs = calcDef.getCalcMemberRefs();

		for( MDXCalculatedMemberReference calcRef: mdxCMRefs)
		{
			// References under neither a definition nor an edge are skipped, and null is returned
			// when none qualifies.
			if(calcRef.getAncestorOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION)!=null ||
					calcRef.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE)!=null)
			{
				return calcRef;
			}
		}
		return null;
	}
}
