/*
 * Removes a V5 value set node in pass 3 once its body has become a CogMDX nest or sort node, or
 * when it has no body at all. The query and node conditions gate apply: isReportSummary() must
 * return null, and the node must have no group header, group footer or sort item children and no
 * refDataItem property. apply then moves report summary references to the first child before
 * extracting the value set.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXReportSummary;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

public final class DropV5ValueSetOnCogMDXNest extends AbstractV5ToCogMDXTransformation
{

    public DropV5ValueSetOnCogMDXNest()
    {
        mName = "Drop the V5 Value Set node when not referencing any data item and his group body converted to CogMDXNest."; //$NON-NLS-1$
        mPassNumbers = new int[] { 3 };
        // Only VALUESET nodes are offered to this rule, so the cast in passesQueryCondition always
        // receives a V5ValueSet.
        mTypes = new int[] { V5NodeTypeEnum.VALUESET };
    }

    public void apply(IXQEQueryNode node, PlanningEnvironment env)
    {
        // With no children the nest stays null, and updateRefSummary is still called with that
        // null before the node is removed.
        IXQEQueryNode nestNode = null;
        if ( node.getNumberChildren() > 0 )
        {
            nestNode = node.getChild( 0 );
        }
        CogMDXReportSummary.updateRefSummary( node, nestNode );
        node.extract();
    }

    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        if ( !super.passesQueryCondition( node, env ) )
        {
            return false;
        }
        V5ValueSet valueSet = (V5ValueSet)node;
        // The query condition passes only when isReportSummary() returns null; any non-null value
        // rejects the node.
        if ( valueSet.isReportSummary() == null )
        {
            traceQueryCondition( true, "The V5ValueSet node 'isReportSummary' property has been set.", env.getTrace() );//$NON-NLS-1$
            return true;
        }
        traceQueryCondition( false, "The V5ValueSet node 'isReportSummary' property has not been set.", env.getTrace() );//$NON-NLS-1$
        return false;
    }

    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();

        // Header, footer, refDataItem and sort item checks run before the body check, so an empty
        // value set still fails if it has any of them.
        if ( node.getChildrenOfType( V5NodeTypeEnum.GROUPFOOTER ).length != 0 )
        {
            traceNodeCondition( false, "The V5ValueSet node has a V5GroupFooter child node.", trace ); //$NON-NLS-1$
            return false;
        }

        if ( node.getChildrenOfType( V5NodeTypeEnum.GROUPHEADER ).length != 0 )
        {
            traceNodeCondition( false, "The V5ValueSet node has a V5GrougHeader child node.", trace ); //$NON-NLS-1$
            return false;
        }

        if ( node.getPropertyValue( "refDataItem" ) != null ) //$NON-NLS-1$
        {
            traceNodeCondition( false, "The V5ValueSet node has a refDataItem property.", trace ); //$NON-NLS-1$
            return false;
        }

        if ( node.getChildrenOfType( V5NodeTypeEnum.SORTITEM ).length > 0 )
        {
            traceNodeCondition( false, "The V5ValueSet node has unresolved V5SortItem nodes.", trace );//$NON-NLS-1$
            return false;
        }

        // A value set with no children passes at once and is simply extracted.
        if ( node.getNumberChildren() == 0 )
        {
            traceNodeCondition( true, "The V5ValueSet does not have a body.", trace );//$NON-NLS-1$
            return true;
        }

        // Only the first child is examined, and it must already be either a CogMDX nest or a sort
        // node.
        IXQEQueryNode cogMDXNest = node.getChild( 0 );
        if ( cogMDXNest.getType() != OLAPNodeTypeEnum.COGMDX_NEST
            && cogMDXNest.getType() != OLAPNodeTypeEnum.TNODE_SORT
            )
        {
            traceNodeCondition( false, "The V5 Group body still not processed into CogMDX Nest node.", trace ); //$NON-NLS-1$
            return false;
        }
        traceNodeCondition( true, "The V5 Group body already processed into CogMDX Nest node.", trace ); //$NON-NLS-1$
        return true;
    }

}
