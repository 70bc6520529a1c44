/*
 * Removes a set alias defined as nothing but a reference to another alias, as in set b = a, and
 * makes every use of b refer to a directly. passesNodeCondition accepts a definition with valid
 * child categories whose child 0 is an MDX_SET_ALIAS_REFERENCE. apply reads the target definition
 * from that reference and replaces each reference to this node with a new reference bound to that
 * target. It then extracts the node.
 */
package com.norbevia.xqe.transformation.olap.optimization.setalias;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXSetAliasDefinition;
import com.norbevia.xqe.ast.olap.MDXSetAliasReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTESharedPassNumbers;

import java.util.Iterator;
import java.util.List;

/*
distilled:
with(
    set a = {[d1].[h1].[m1],[d1].[h1].[m2]},
    set b = a
)
{b}
*/

public final class ReplaceSetAliasReferencingSetAlias extends Transformation
{
    public ReplaceSetAliasReferencingSetAlias( QTESharedPassNumbers tc )
    {
        super( tc );
        mName = "Replace set alias it's definition when it is defined as a set alias reference";
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env)
    {
        IXQENodeFactory nf = env.getNodeFactory();
        // In the example above, this is the reference to a inside b's definition; the next line
        // gets the definition of a from it.
        MDXSetAliasReference nodeDefinition = ( MDXSetAliasReference ) node.getChild( 0 );	
        MDXSetAliasDefinition aliasDef = nodeDefinition.getDefinition();	
    	
    	List<MDXSetAliasReference> saRefs = ( ( MDXSetAliasDefinition ) node ).getSetAliasRefs();		
		for( Iterator<MDXSetAliasReference> it = saRefs.iterator(); it.hasNext(); ) 
		{ 
			// A new reference node is created for each use rather than reusing one, so every
			// position in the tree holds a distinct node.
			MDXSetAliasReference newAliasRef = ( MDXSetAliasReference ) nf.createNode( OLAPNodeTypeEnum.MDX_SET_ALIAS_REFERENCE );
			newAliasRef.setDefinition( aliasDef );
			it.next().exchange( newAliasRef ); 
		}
    	
        // The node is extracted only after all of its references have been swapped, since the
        // reference list is read from this node.
        node.extract();
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();
        if( !node.validateChildCategories() )
        {
            traceNodeCondition( false, "The operands of the target node are invalid.", trace );
            return false;
        }
        
        // An exact type check: only a set alias reference child triggers the rewrite, not other
        // set nodes.
        if( node.getChild( 0 ).getType() == OLAPNodeTypeEnum.MDX_SET_ALIAS_REFERENCE )
        {
            traceNodeCondition( true, "The set alias definition is a set alias reference.", trace );
            return true;
        }
        traceNodeCondition( false , "The set alias definition is NOT a set alias reference.", trace );
        return false;
    }
}
