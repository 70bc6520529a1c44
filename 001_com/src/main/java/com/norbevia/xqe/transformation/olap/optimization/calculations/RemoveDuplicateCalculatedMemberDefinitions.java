package com.norbevia.xqe.transformation.olap.optimization.calculations;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSetAliasReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTESharedPassNumbers;

import java.util.Iterator;
import java.util.List;

/**
 * Removes any duplicate calculated member definitions that have the same definition and the same solve order.
 */
final public class RemoveDuplicateCalculatedMemberDefinitions extends Transformation
{
    /**
     * Creates the transformation to remove duplicate calculated member definitions.
     * 
     * @param sharedPassNumbers The set of shared passes the transformation participates in.
     */
    public RemoveDuplicateCalculatedMemberDefinitions(final QTESharedPassNumbers sharedPassNumbers)
    {
        super(sharedPassNumbers);
        mName = "Removes duplicate calculated member defintions.";
        // Runs on definitions (1005); passesNodeCondition must hold the same matching rules as
        // apply.
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION };
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public void apply(final IXQEQueryNode node, PlanningEnvironment environment)
    {
        final MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        final String dataSource = mdxQuery.getDataSourceType();

        // Rebind the calc member references that point to this CM Definition to another definition
        // whose Solve order, Hierarchy and expression (and Prefix for ROLAP) are the same.
        final IXQEQueryNode[] cmDefs = mdxQuery.getCalcMemberDefinitions();
        final MDXCalculatedMemberDefinition thisDef = (MDXCalculatedMemberDefinition) node; // this calc member definition

        for (int i = 0; i < cmDefs.length; ++i)
        {
            // Get the solve order and hierarchy.
            final MDXCalculatedMemberDefinition compareDef = (MDXCalculatedMemberDefinition) cmDefs[i]; // another calc member definition

            // skip itself and any definition that does not match
            if (thisDef != compareDef
                && thisDef.getSolveOrder() == compareDef.getSolveOrder()
                && ((thisDef.isTag() || compareDef.isTag()) == false)
                && thisDef.getHierarchy() == compareDef.getHierarchy()
                && thisDef.getChild(0).isSameExpression(compareDef.getChild(0), false)
                && (DataSourceTypeEnum.isROLAP(dataSource) == false || thisDef.getPrefix().equals(compareDef.getPrefix())))
            // do the prefix check only for ROLAP.
            {
                final List<MDXCalculatedMemberReference> cmRefs = thisDef.getCalcMemberRefs();
                for (MDXCalculatedMemberReference cmRef : cmRefs)
                {
                    cmRef.bind(compareDef);
                }
                // The references are rebound to the first match only; this definition is then
                // removed.
                break;
            }
        }
        
        // Unbind references from the CMRefs to the children of the calc members definition. 
        IXQEQueryNode nestedCalcRefs[] = thisDef.getDescendantsOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, false);
        for (IXQEQueryNode nestedCalcRef : nestedCalcRefs)
        {
            ((MDXCalculatedMemberReference)nestedCalcRef).getDefinition().getCalcMemberRefs().remove(nestedCalcRef);
        }
        
        // Unbind references from the SetAliasRefs to the children of the calc members definition. 
        IXQEQueryNode setAliasReferences[] = thisDef.getDescendantsOfType(OLAPNodeTypeEnum.MDX_SET_ALIAS_REFERENCE, false);
        for (IXQEQueryNode setAliasReference : setAliasReferences)
        {
            ((MDXSetAliasReference)setAliasReference).getDefinition().getSetAliasRefs().remove(setAliasReference);
        }

        // remove the entire node.
        node.detach();
    }
    
    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(final IXQEQueryNode node, final PlanningEnvironment environment)
    {
        final XQETrace trace = environment.getTrace();

        final MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        
        // do not remove it if it has calcmember references that are projected.
        final MDXCalculatedMemberDefinition calcDef = (MDXCalculatedMemberDefinition) node;
        final List<MDXCalculatedMemberReference> calcRef = calcDef.getCalcMemberRefs();
        Iterator<MDXCalculatedMemberReference> it = calcRef.iterator();
        while(it.hasNext())
        {
            MDXCalculatedMemberReference cmRef = it.next();
            // Checks the definition of each reference, which is this node, for the filler tag.
            if(cmRef.getDefinition().isFillerTag())
            {
                traceQueryCondition(false, "The target MDXCalculatedMemberDefinition node is a tag.", trace);
                return false;
            }
            
            MDXEdge mdxEdge = (MDXEdge) cmRef.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);

            // Null means the reference is within a slicer.  Since a slicer can't have projections, there
            // is nothing to check.
            if (mdxEdge != null && mdxEdge.isProjectedDescendant(cmRef))
            {
                traceQueryCondition(false, "The target MDXCalculatedMemberDefinition node is projected.", trace);
                return false;
            }
        }

        // Remove if another definition has the same solve order, hierarchy and expression; for ROLAP the prefix must match as well.
        final String dataSource = mdxQuery.getDataSourceType();
        final MDXCalculatedMemberDefinition[] cmDefs = mdxQuery.getCalcMemberDefinitions();
        final MDXCalculatedMemberDefinition thisDef = (MDXCalculatedMemberDefinition) node; // this calc member definition
        
        for (int i = 0; i < cmDefs.length; ++i)
        {
            // Get the solve order and hierarchy.
            final MDXCalculatedMemberDefinition compareDef = cmDefs[i]; // another calc member definition

            // skip itself and any definition that does not match
            if (thisDef != compareDef
                && thisDef.getSolveOrder() == compareDef.getSolveOrder()
                && ((thisDef.isTag() || compareDef.isTag()) == false)
                && thisDef.getHierarchy() == compareDef.getHierarchy()
                && thisDef.getChild(0).isSameExpression(compareDef.getChild(0), false)
                && (DataSourceTypeEnum.isROLAP(dataSource) == false || thisDef.getPrefix().equals(compareDef.getPrefix())))
            // do the prefix check only for ROLAP.
            {
                traceQueryCondition(true, "The target MDXCalculatedMemberDefinition node is a duplicate of another.", trace);
                return true;
            }                
        }
        
        traceQueryCondition(false, "The target MDXCalculatedMemberDefinition node is not a duplicate of another.", trace);
        return false;
    }
}
