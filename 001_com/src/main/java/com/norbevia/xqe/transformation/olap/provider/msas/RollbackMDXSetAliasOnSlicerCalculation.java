/*
 * Rolls back set alias references used inside a calculated member that reaches the slicer,
 * directly or through a chain of other calculated members. passesNodeCondition finds the
 * calculated member definition enclosing the alias, then setAliasUsedInSlicerCalculation follows
 * each reference to that member, both into the definition enclosing the reference and up to a
 * dimension line. apply delegates to RollbackMDXSetAlias.rollbackSetAliasNode in pass 52 with
 * top-down mode.
 */
package com.norbevia.xqe.transformation.olap.provider.msas;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXSetAliasReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.finalization.RollbackMDXSetAlias;
import com.norbevia.xqe.transformation.olap.provider.ProviderTransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.List;

/**
 * Transformation class to rollback set alias reference to resource node
 * when it is used on slicer calculation.
 */
public class RollbackMDXSetAliasOnSlicerCalculation extends ProviderTransformation
{
    
    /**
     * A narrower provider list than the named-set rollback: it has no YK, M8, XO or X5 entries.
     */
    private final static String[] PROVIDER_TYPES = 
        {"M12", "M14", "M16",
        "M17", "M19", "MAZ", "X8"}; 
    
    public RollbackMDXSetAliasOnSlicerCalculation()
    {
        super(PROVIDER_TYPES);
        mName = "Rollback Set Alias on Slicer Calculation for MSAS.";
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_SET_ALIAS_REFERENCE };
        mPassNumbers = new int[] { 52 };
        mMode = QTEAbstractTransformation.Mode.TOP_DOWN;
    }
    
    public void apply(IXQEQueryNode targetNode, PlanningEnvironment environment)
    {        
        RollbackMDXSetAlias.rollbackSetAliasNode((MDXSetAliasReference)targetNode, environment);
    }
    
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        if(!super.passesNodeCondition(node, environment))
        {
            return false;
        }
        
        MDXSetAliasReference aliasRef = (MDXSetAliasReference) node;
        // 1005: calculated member definition
        IXQEQueryNode calcDef = aliasRef.getAncestorOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);
        if (calcDef != null && setAliasUsedInSlicerCalculation((MDXCalculatedMemberDefinition) calcDef))
        {
            traceNodeCondition(true, "The target set alias node is used on slicer calculation.", trace);
            return true;
        }
        
        traceNodeCondition(false, "The set alias is not used under slicer calculation", trace);
        return false;
    }
    
    /**
     * For each reference to the member, first any definition enclosing that reference is searched
     * the same way, then the reference itself is tested for a dimension line ancestor. Example:
     * the alias is inside calc A, A is referenced in calc B, and B is referenced under a dimension
     * line; checking A recurses into B, whose reference passes, so true is returned. A definition
     * with no references returns false.
     */
    private boolean setAliasUsedInSlicerCalculation(MDXCalculatedMemberDefinition calcDef)
    {
        List<MDXCalculatedMemberReference> calcRefs = calcDef.getCalcMemberRefs();
        
        for (IXQEQueryNode calcRef : calcRefs)
        {
            IXQEQueryNode parentCalcDef = calcRef.getAncestorOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);
            // recursive check
            if ( null != parentCalcDef)
            {
                boolean isUsed = setAliasUsedInSlicerCalculation((MDXCalculatedMemberDefinition) parentCalcDef); 
                if (isUsed)
                    return true;
            }

            // the calc member reference is part of the slicer (1008)
            if (calcRef.getAncestorOfType(OLAPNodeTypeEnum.MDX_DIMENSIONLINE) != null)
                return true;
        }
        
        return false;
    }
}
