/*
 * Selects set alias references whose definition's first child is a base set node, and undoes the
 * alias by calling RollbackMDXSetAlias.rollbackSetAliasNode in pass 52 with top-down mode.
 * passesNodeCondition runs the base provider check first and only then inspects the definition.
 * apply does nothing but delegate.
 */
package com.norbevia.xqe.transformation.olap.provider.msas;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXSetAliasReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.finalization.RollbackMDXSetAlias;
import com.norbevia.xqe.transformation.olap.provider.ProviderTransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Rolls back set alias references whose definition is a single cube named set reference.
 *
 */
public class RollbackMDXSetAliasOnMSASNamedSet extends ProviderTransformation
{
    /**
     * Provider codes passed to the base constructor; unlike the renaming transformations this list
     * has no MAZ entry.
     */
    private final static String[] PROVIDER_TYPES =
    {
        "YK", "M8", "M12", "M14", "M16",
        "M17", "M19", "XO", "X8", "X5"
    };
    
    public RollbackMDXSetAliasOnMSASNamedSet()
    {
        super(PROVIDER_TYPES);
        mName = "Rollback Set Alias on Named Sets for MSAS.";
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_SET_ALIAS_REFERENCE };
        mPassNumbers = new int[] { 52 };
        mMode = QTEAbstractTransformation.Mode.TOP_DOWN;
    }
    
    public void apply(IXQEQueryNode targetNode, PlanningEnvironment environment)
    {        
        // All rollback work is delegated; this class only decides which aliases qualify.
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
        
        // Only the first child of the alias definition is examined: a base set there qualifies the
        // alias, and any other node type there leads to rejection.
        IXQEQueryNode definition = aliasRef.getDefinition();
        IXQEQueryNode definitionExpr = definition.getChild(0);
               
        // 1148: single cube named set reference
        if (definitionExpr.getType() == OLAPNodeTypeEnum.MDX_BASE_SET)
        {
            traceNodeCondition(true, "The set alias references a single cube named set.", trace);
            return true;
        }
        else
        {
            traceNodeCondition(false, "The set alias does not reference a single cube named set.", trace);
            return false;
        }
    }
}
