/*
 * Collapses a chain in which a set alias definition's child is itself a set alias definition.
 * passesNodeCondition requires valid child categories and a child 0 of type
 * MDX_SET_ALIAS_DEFINITION. apply re-points every reference to the outer definition at that inner
 * one, then extracts the outer node. Elsewhere in this package the same extract call collapses
 * nested sets into their parent.
 */
package com.norbevia.xqe.transformation.olap.optimization.setalias;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXSetAliasDefinition;
import com.norbevia.xqe.ast.olap.MDXSetAliasReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;
import java.util.List;

/**
 * Removes a set alias definition whose child is itself a set alias definition,
 * pointing its references at the inner definition.
 */
public final class RemoveSetAliasDefinedAsSetAlias extends Transformation
{
    public RemoveSetAliasDefinedAsSetAlias()
    {
        super();
        mName = "Remove set alias defined as a set alias.";
        // Runs in the fixed pass 41 rather than a pass taken from a shared pass numbers table.
        mPassNumbers = new int[] { 41 };
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION };
    }

    @Override
    public void apply( IXQEQueryNode node, PlanningEnvironment env )
    {
    	// References are re-pointed only when an MDX_QUERY ancestor exists; without one the loop
    	// is skipped, but the node is still extracted below.
    	IXQEQueryNode mdxQuery = node.getAncestorOfType( OLAPNodeTypeEnum.MDX_QUERY );
    	if( mdxQuery != null )
    	{
    			List<MDXSetAliasReference> saRefs = (( MDXSetAliasDefinition )node).getSetAliasRefs();
    			for( Iterator<MDXSetAliasReference> it = saRefs.iterator(); it.hasNext(); ) 
    			{
    				MDXSetAliasReference saRef = it.next();
    				// Binds each reference to child 0, which passesNodeCondition has already
    				// confirmed is an MDXSetAliasDefinition, so the cast holds once the condition
    				// has passed.
    				saRef.setDefinition( ( MDXSetAliasDefinition ) node.getChild( 0 ) );
    			}
    	}    	
        node.extract();
    }

    @Override
    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment env )
    {
        XQETrace trace = env.getTrace();

        if ( !node.validateChildCategories() )
        {
        	traceNodeCondition( false, "The child of the node is not an MDXSetAliasDefinition.", trace );
            return false;   
        }
        // This is an exact type comparison, not a category test, so only a real
        // MDX_SET_ALIAS_DEFINITION child qualifies.
        if( node.getChild( 0 ).getType() == OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION )
        {
        	traceNodeCondition( true, "The child of the node is an MDXSetAliasDefinition.", trace );
        	return true;
        }
    	
    	traceNodeCondition( false, "The child of the node is not an MDXSetAliasDefinition.", trace );
        return false;
    }
}
