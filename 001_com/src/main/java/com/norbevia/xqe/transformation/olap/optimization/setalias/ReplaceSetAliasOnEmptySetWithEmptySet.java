/*
 * Replaces a set alias definition whose set is empty with a concrete empty set, both at the
 * definition and at every reference to it. passesNodeCondition first requires valid child
 * categories. It then rejects definitions inside a calculated member flagged as already adjusted
 * for nesting context, or as a slicer intersecting several projection calcs. Otherwise it accepts
 * only when isEmpty() holds for the definition. apply picks or builds one empty set, gives each
 * reference its own deep copy, and puts the original in place of the definition.
 */
package com.norbevia.xqe.transformation.olap.optimization.setalias;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXSetAliasDefinition;
import com.norbevia.xqe.ast.olap.MDXSetAliasReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqeqte.QTESharedPassNumbers;

import java.util.Iterator;
import java.util.List;

public final class ReplaceSetAliasOnEmptySetWithEmptySet extends Transformation
{
    public ReplaceSetAliasOnEmptySetWithEmptySet( QTESharedPassNumbers tc )
    {
        super( tc );
        mName = "Replace Set Alias On Empty Set With Empty Set";
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION };    
    }

    @Override
    public void apply( IXQEQueryNode node, PlanningEnvironment env )
    {
    	
        IXQENodeFactory nf = env.getNodeFactory();
        AbstractMDXSet emptySet = null; 
        // The cast of child 0 to AbstractMDXSet relies on the child categories validated in
        // passesNodeCondition.
        AbstractMDXSet firstChild = ( AbstractMDXSet ) node.getChild( 0 );
        
        // An empty MDXSet or an empty set node can be copied as is
        if( ( ( firstChild.getType() == OLAPNodeTypeEnum.MDX_SET ) && ( firstChild.getNumberChildren() == 0 ) ) || ( firstChild.getType() == OLAPNodeTypeEnum.COGMDX_EMPTYSET ) )
        {
        	// An MDXSet with zero children, or a COGMDX_EMPTYSET node, is already an empty set, so
        	// a deep copy of it is used as is.
        	emptySet = ( AbstractMDXSet ) nf.deepCopyNode( node.getChild( 0 ) );
        }
        else
        {
        	// Any other child gets a new empty set from MDXBuilder.buildEmptySet, which takes the
        	// child as its input.
        	emptySet=MDXBuilder.buildEmptySet( nf, ( AbstractMDXSet ) node.getChild( 0 ) );
        }
  
    	// The reference list is read from the definition before that node is exchanged away at the
    	// end of the method.
    	List<MDXSetAliasReference> saRefs = ( ( MDXSetAliasDefinition ) node ).getSetAliasRefs();		
		for( Iterator<MDXSetAliasReference> it = saRefs.iterator(); it.hasNext(); ) 
		{ 
		    // Each reference gets its own deep copy, so no single node sits at two places in the
		    // tree; emptySet itself is kept for the definition.
		    it.next().exchange( nf.deepCopyNode( emptySet ) ); 
		}
        // The definition is exchanged last, after every reference has been replaced.
        node.exchange( emptySet );
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();
        if( !node.validateChildCategories())
        {
            traceNodeCondition( false, "The operands of the target node are invalid.", trace );
            return false;
        }
        // The nearest calculated member definition above this node, if there is one, can veto the
        // rewrite; with none, only the emptiness check decides.
        MDXCalculatedMemberDefinition calc = ( MDXCalculatedMemberDefinition ) node.getAncestorOfType( OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION );	
        if( calc != null )
        {
            // Don't execute if node is in the definition of a calculated member already ajusted for context
	    	if( calc.isAdjustedForIncompatibleNestingContext() )
	    	{
	            traceNodeCondition( false, "The target node is in the definition of a calculated member already ajusted for context", trace );
	            return false;
	    	}
        	
	    	// Don't execute if node is in the definition of a calculated member used as slicer on the measure edge
	    	if( calc.isSlicerCalcIntersectingWithSeveralProjCalc() )
	    	{
	            traceNodeCondition( false, "The target node is in the definition of a calculated member used as slicer on the measure edge", trace );
	            return false;
	    	}
        }
        
        // isEmpty is asked of the definition node itself, cast to AbstractMDXSet, rather than of
        // its child.
        if( (( AbstractMDXSet )node ).isEmpty() )
        {
            traceNodeCondition( true , "The target returns an empty set.", trace );
            return true;
        }
        traceNodeCondition( false , "The target node does not return an empty set.", trace );
        return false;
    }
}
