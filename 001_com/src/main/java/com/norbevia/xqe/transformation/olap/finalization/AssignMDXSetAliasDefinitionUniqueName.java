/*
 * Gives each MDXSetAliasDefinition that has no unique name one generated by its enclosing MDX
 * query. passesNodeCondition rejects definitions that already carry a name, so each definition is
 * named at most once. apply looks up the ancestor MDX_QUERY and stores the result of its
 * createSetAliasUniqueName, called with an empty string.
 */
package com.norbevia.xqe.transformation.olap.finalization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSetAliasDefinition;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transformation makes sure that all 
 * <code>MDXSetAliasDefinition</code> nodes 
 * have unique name defined.
 * 
 */
public final class AssignMDXSetAliasDefinitionUniqueName extends Transformation
{
    /**
     * Default constructor.
     */
    public AssignMDXSetAliasDefinitionUniqueName()
    {
        mName = "Replace all calculated member defintions with the calculated member name.";
        mPassNumbers = new int[]{46};
        // Registered for pass 46 on set alias definition nodes, so apply and the condition can
        // cast the target directly.
        mTypes = new int[]{OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION};
    }
    
    /**
     * Apply the transformation.
     * 
     * @param target
     *            the set alias definition to transform
     * @param planEnv
     *            the planning environment
     */
    @Override
    public void apply(final IXQEQueryNode target,
            final PlanningEnvironment planEnv)
    {
        // The name comes from the ancestor query's generator rather than from the definition, so
        // the definition must sit below an MDX_QUERY node.
        MDXQuery query = (MDXQuery) target.getAncestorOfType(
                OLAPNodeTypeEnum.MDX_QUERY);
        MDXSetAliasDefinition setAliasDef = (MDXSetAliasDefinition) target;
        setAliasDef.setUniqueName(query.createSetAliasUniqueName(""));
    }
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode target,
            PlanningEnvironment planEnv) 
    {
        XQETrace trace = planEnv.getTrace();
        
        MDXSetAliasDefinition setAliasDef = (MDXSetAliasDefinition) target;
        
        // An existing name is never replaced by this rule, which is what stops it from applying
        // twice to the same node.
        if (setAliasDef.getUniqueName() != null)
        {
            traceQueryCondition(false,
                    "The target MDXSetAliasDefinition node already has a unique name assigned." , 
                    trace);
            return false;
        }
        traceQueryCondition(true,
                "The target MDXSetAliasDefinition node does not have a unique name assigned." , 
                trace);
        return true;
    }
}
