/*
 * Holds the fixed solve-order values used for OLAP calculations, and reads, writes, sorts and
 * infers solve orders on query nodes. Only calculated member definitions and report summary
 * expressions carry a solve order. getSolveOrder, isAbsoluteSolveOrder and setSolveOrder branch on
 * those two node types and call throwInternalError for any other. findSolveOrderOfGroup derives a
 * single solve order for a group from the calculations it projects. findSolveOrderOfAncestorCalc
 * climbs through the enclosing groups until one of them yields a defined value.
 */
package com.norbevia.xqe.transformation.olap.util;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.CogMDXReportSummaryExpr;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.Arrays;

public final class SolveOrderUtil {
        
    private static final int PROP_INT_MAX_MDX_SOLVE_ORDER            =  65535;
    private static final int PROP_INT_MAX_V5_SOLVE_ORDER             =  65535;
    private static final int PROP_INT_CUBE_CALC_SOLVE_ORDER          =  0;
    private static final int PROP_INT_SLICER_CALC_SOLVE_ORDER        =  1;
    /**
     * The fixed values form a strict ladder: cube calc 0, slicer calc 1, member and summary 2, and
     * unreferenced 3, so every fixed calculation sorts below the normalized range.
     */
    private static final int PROP_INT_MEMBER_SOLVE_ORDER             =  2;
    private static final int PROP_INT_SUMMARY_CALC_SOLVE_ORDER       =  PROP_INT_MEMBER_SOLVE_ORDER;
    private static final int PROP_INT_RELATIVE_TIME_PTD_CHANGE_OR_GROWTH_SOLVE_ORDER = 0;
    private static final int PROP_INT_UNREFERENCED_SOLVE_ORDER       =  PROP_INT_MEMBER_SOLVE_ORDER + 1;
    /**
     * The minimum and the increment of normalized solve orders are both 4, which is the
     * unreferenced value 3 plus one, so normalized values start above every fixed value.
     */
    private static final int PROP_INT_MIN_NORMALIZED_SOLVE_ORDER     =  PROP_INT_UNREFERENCED_SOLVE_ORDER + 1;
    private static final int PROP_INT_INCREMENT_NORMALIZED_SOLVE_ORDER = PROP_INT_MIN_NORMALIZED_SOLVE_ORDER;

    /**
     * The undefined MDX value is negative, so it lies below every fixed solve order here;
     * findSolveOrderOfGroup and findSolveOrderOfAncestorCalc use it as their "nothing found"
     * result.
     */
    private static final int PROP_INT_UNDEFINED_MDX_SOLVE_ORDER      =  -8192;
    /**
     * The undefined V5 value is 0, the same number as the cube calculation solve order.
     */
    private static final int PROP_INT_UNDEFINED_V5_SOLVE_ORDER       =  0;
        
    /*
     * Private constructor to prevent instantiation.
     */
    private SolveOrderUtil() {};
    
    public static int getMaxMDXSolveOrder() {
        return PROP_INT_MAX_MDX_SOLVE_ORDER;
    }
    
    public static int getMaxV5SolveOrder() {
        return PROP_INT_MAX_V5_SOLVE_ORDER;
    }
    
    /**
     * Returns the solve order to be stored as a property of a user defined cube calculation.
     */
    public static int getCubeCalcSolveOrder() {
        return PROP_INT_CUBE_CALC_SOLVE_ORDER;
    }

    /**
     * Returns the solve order to be stored as a property of a user defined slicer calculation.
     */
    public static int getSlicerCalcSolveOrder() {
        return PROP_INT_SLICER_CALC_SOLVE_ORDER;
    }

    /**
     * Returns the solve order to be stored as a property of a MDX Member or Tuple.
     */
    public static int getMemberSolveOrder() {
        return PROP_INT_MEMBER_SOLVE_ORDER;
    }

    /**
     * Returns the solve order used for unreferenced calculations.
     */
    public static int getUnreferencedSolveOrder() {
        return PROP_INT_UNREFERENCED_SOLVE_ORDER;
    }

    /**
     * Returns the solve order for summary type calculations.
     * This is the same as the member solve order.
     */
    public static int getSummaryCalcSolveOrder() {
        return PROP_INT_SUMMARY_CALC_SOLVE_ORDER;
    }

    public static int getMinNormalizedSolveOrder() {
        return PROP_INT_MIN_NORMALIZED_SOLVE_ORDER;
    }

    public static int getIncNormalizedSolveOrder() {
        return PROP_INT_INCREMENT_NORMALIZED_SOLVE_ORDER;
    }

    public static int getUndefinedMDXSolveOrder() {
        return PROP_INT_UNDEFINED_MDX_SOLVE_ORDER;
    }

    public static int getUndefinedV5DataItemRefSolveOrder() {
        return PROP_INT_UNDEFINED_V5_SOLVE_ORDER;
    }
    
    public static int getRelativeTimePTDChangeOrGrowthSolveOrder() {
        return PROP_INT_RELATIVE_TIME_PTD_CHANGE_OR_GROWTH_SOLVE_ORDER;
    }    
    
    /**
     * Sorts Calculations by solve order.
     * 
     * @param definitions The IXQEQueryNode objects to be sorted; the array is sorted in place.
     * @return IXQEQueryNode[] The list sorted by solve order.
     */
    public static IXQEQueryNode[] sortCMBySolveOrder(IXQEQueryNode[] definitions) {
        
    	// The array passed in is reordered and then returned itself rather than a copy.
    	// Arrays.sort on objects is stable, so calculations that compare as equal keep their input
    	// order.
    	CMSolveOrderComparator bySO = new CMSolveOrderComparator();
        Arrays.sort(definitions, bySO);
        return definitions;
    }

    public static int getSolveOrder(IXQEQueryNode node) {
        // Definitions and summary expressions each read their own stored value; any other node
        // type falls through to throwInternalError.
        if (node.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION) {
            return ((MDXCalculatedMemberDefinition)node).getSolveOrder();
        } else if (node.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARYEXPR) {
            return ((CogMDXReportSummaryExpr)node).getSolveOrder();
        } else {
            node.throwInternalError("Invalid node type, no solve order defined.");
            // This return only gives the compiler a value on this path.
            return 0;
        }
    }
        
    public static Boolean isAbsoluteSolveOrder(IXQEQueryNode node) {
        if (node.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION) {
            return ((MDXCalculatedMemberDefinition)node).isAbsoluteSolveOrder();
        } else if (node.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARYEXPR) {
        	// Summary expressions always report no absolute solve order.
        	return Boolean.FALSE;
        } else {
            node.throwInternalError("Invalid node type, no absolute solve order property.");
            return Boolean.FALSE;
        }
    }

    public static int findSolveOrderOfGroup(CogMDXGroup groupNode) {
        int solveOrder = SolveOrderUtil.getUndefinedMDXSolveOrder();
        // A report summary group takes the solve order of the first summary expression among its
        // descendants; if there is none, the result stays undefined.
        if (groupNode.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY) {
                IXQEQueryNode[] childrenOfType = groupNode.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARYEXPR, false);
                if (childrenOfType.length > 0) {
                        solveOrder = SolveOrderUtil.getSolveOrder(childrenOfType[0]);
                }
        } else {
            // Any other kind of group looks at the calculated member references among its
            // descendants.
            IXQEQueryNode[] childrenOfType = groupNode.getDescendantsOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, false);
            for (IXQEQueryNode child : childrenOfType) {
            	MDXCalculatedMemberReference calcRef = (MDXCalculatedMemberReference)child;
            	// A reference counts only if this group projects it and this group is its nearest
            	// enclosing group, so calculations inside nested groups are left to those groups.
            	if ( groupNode.isProjectedDescendant(calcRef) &&
            	     child.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP) == groupNode) {
            		// conflicting solve orders within the same group leave it undefined
            		if (solveOrder == SolveOrderUtil.getUndefinedMDXSolveOrder() || solveOrder == SolveOrderUtil.getSolveOrder(calcRef.getDefinition())) {
            			// The first counted reference sets the value, and later references must
            			// match it; for example, definitions with 5 and then 5 give 5.
            			solveOrder = SolveOrderUtil.getSolveOrder(calcRef.getDefinition());
            		} else {
            			// A mismatch, such as 5 followed by 7, resets the result to undefined and
            			// ends the scan at once.
            			solveOrder = SolveOrderUtil.getUndefinedMDXSolveOrder();
            			break;
            		}
            	}
            	
            }
        }
        return solveOrder;
    }

    public static int findSolveOrderOfAncestorCalc(IXQEQueryNode node) {
        int solveOrder = SolveOrderUtil.getUndefinedMDXSolveOrder();
        CogMDXGroup ancestor = (CogMDXGroup)node.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
        // Groups are tried from the innermost outward, and the first defined result stops the
        // walk; if no enclosing group gives one, the result stays undefined.
        while (ancestor != null && solveOrder == SolveOrderUtil.getUndefinedMDXSolveOrder()) {
            solveOrder =  findSolveOrderOfGroup(ancestor);
            ancestor = (CogMDXGroup)ancestor.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
        }
        return solveOrder;
    }

    public static void setSolveOrder(IXQEQueryNode node, int solveOrder) {
        if (node.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION) {
            ((MDXCalculatedMemberDefinition)node).setSolveOrder(solveOrder);
        } else if (node.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARYEXPR) {
            ((CogMDXReportSummaryExpr)node).setSolveOrder(XQEIntegerPool.getInteger(solveOrder));
        } else {
            node.throwInternalError("Invalid node type.");
        }
    }

}
