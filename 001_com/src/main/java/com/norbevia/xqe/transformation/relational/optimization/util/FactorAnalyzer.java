package com.norbevia.xqe.transformation.relational.optimization.util;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLFilter;
import com.norbevia.xqe.ast.sql.SQLIsDistinctFrom;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryNode;

/**
 * 
 * Factor analysis utility class.  This class analyzes each filter to see what kind of factor it is.
 *
 */
public final class FactorAnalyzer {
	// enumeration of factor types
	public enum FactorType {
		EQUIJOIN(), EQUIEXPRESSION(), LESSEXPRESSION(), GREATEREXPRESSION(), THETAJOIN(), COMPLEX(), 
		LEFT_OR_RIGHT_COL();
		FactorType() {
		}
	}

	/**
	 * Analyze a filter and store the factor type, source numbers, selectivity
	 * and correlation on it.
	 * 
	 * @param factor filter to be analyzed
	 */
	public static void analyze(SQLFilter factor) {
		final SQLQueryNode join = factor.getPredicate();
		// Source numbers stay -1 unless a column side is found, so a COMPLEX factor carries -1 on
		// both sides.
		int lSourceNo = -1;
		int rSourceNo = -1;
		// Default selectivity 1.0 means the factor filters nothing when no estimate applies.
		double selectivity = 1.0;
		factor.setIncidence(join.incidence(new BitMask()));
		
		// make the default FactorType COMPLEX
		FactorType type = FactorType.COMPLEX;
		boolean isCorrelated = false;
		// only comparisons and negated IS DISTINCT FROM predicates are classified further
		if (join.getType() == SQLNodeTypeEnum.SQLCOMPARISON || 
				(join.getType() == SQLNodeTypeEnum.SQLISDISTINCTFROM && ((SQLIsDistinctFrom)join).isNegated())) {
			final IXQEQueryNode left = join.getChild(0);
			final IXQEQueryNode right = join.getChild(1);
			SQLComparison.SubType subType;
			// A negated IS DISTINCT FROM is classified as an equality comparison.
			if (join.getType() == SQLNodeTypeEnum.SQLISDISTINCTFROM) {
				subType = SQLComparison.SubType.EQUAL;
			} else {
				subType = ((SQLComparison) join).getSubType();
			}
			// a node of type 301082 on either side makes the factor correlated
			isCorrelated = left.getType() == SQLNodeTypeEnum.SQLXID || right.getType() == SQLNodeTypeEnum.SQLXID;
			switch (subType) {
				case EQUAL:
					IXQEQueryNode aaSide = null;
					IXQEQueryNode bbSide = null;
					// The left side is preferred as the first side when both qualify; only the
					// first side's source number is always recorded.
					if (left.getType() == SQLNodeTypeEnum.SQLFID || left.getType() == SQLNodeTypeEnum.SQLXID) {
						aaSide = left;
						bbSide = right;
					} else if (right.getType() == SQLNodeTypeEnum.SQLFID || right.getType() == SQLNodeTypeEnum.SQLXID) {
						aaSide = right;
						bbSide = left;
					}
					if (aaSide != null) {
						lSourceNo = ((SQLFid)aaSide).getSourceNo();
						if (bbSide.getType() == SQLNodeTypeEnum.SQLFID || bbSide.getType() == SQLNodeTypeEnum.SQLXID) {
							rSourceNo = ((SQLFid)bbSide).getSourceNo();
							// Two plain columns from the same source filter one source rather than
							// join two, so they are classified as a single-source factor.
							if (aaSide.getType() == SQLNodeTypeEnum.SQLFID && bbSide.getType() == SQLNodeTypeEnum.SQLFID && lSourceNo == rSourceNo) {
								type = FactorType.LEFT_OR_RIGHT_COL;
								selectivity = SelectivityEstimator.equalColumn((SQLFid)aaSide, (SQLFid)bbSide);
							} else {
								type = FactorType.EQUIJOIN;
								// Equijoin selectivity is estimated from the first side only.
								selectivity = SelectivityEstimator.equalExpression((SQLFid)aaSide);
							}
						} else {
							type = FactorType.EQUIEXPRESSION;
							selectivity = SelectivityEstimator.equalExpression((SQLFid)aaSide);
						}
					}
					break;
				case LESS:
				case LESSEQUAL:
				case GREATER:
				case GREATEREQUAL:
					SQLFid aSide = null;
					IXQEQueryNode bSide = null;
					// Range comparisons only consider nodes of type 301032; type 301082 sides
					// leave the factor COMPLEX.
					if (left.getType() == SQLNodeTypeEnum.SQLFID) {
						aSide = (SQLFid)left;
						bSide = right;
					} else if (right.getType() == SQLNodeTypeEnum.SQLFID) {
						aSide = (SQLFid)right;
						bSide = left;
					}
					if (aSide != null) {
						lSourceNo = aSide.getSourceNo();
						if (bSide.getType() == SQLNodeTypeEnum.SQLFID) {
							rSourceNo = ((SQLFid)bSide).getSourceNo();
							if (lSourceNo == rSourceNo) {
								type = FactorType.LEFT_OR_RIGHT_COL;
								selectivity = SelectivityEstimator.equalColumn(aSide, (SQLFid)bSide);
							} else {
								type = FactorType.THETAJOIN;
								selectivity = SelectivityEstimator.equalExpression(aSide);
							}
						} else {
							// The operator is taken as written, so a column on the right of LESS
							// still yields LESSEXPRESSION.
							if (subType == SQLComparison.SubType.LESS || 
									subType == SQLComparison.SubType.LESSEQUAL) {
								type = FactorType.LESSEXPRESSION;
							} else {
								type = FactorType.GREATEREXPRESSION;
							}
							selectivity = SelectivityEstimator.getSelectivity(join);
						}
					}
					break;
				default:
					break;
			}
		}
		factor.setFactorType(type);
		factor.setLeftSourceNo(lSourceNo);
		factor.setRightSourceNo(rSourceNo);
		factor.setSelectivity(selectivity);
		factor.setCorrelated(isCorrelated);
	}

	/**
	 * Analyze a filter and set the sub type.
	 * 
	 * @param factor filter to be analyzed
	 * @param subType sub type of filter set by caller
	 */
	public static void analyze(SQLFilter factor, int subType) {
		// The sub type is set after analysis, so it is never overwritten by it.
		analyze(factor);
		factor.setSubType(subType);
	}
}
