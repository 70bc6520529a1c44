/*
 * Applies when the Essbase query is not served by local OLAP: for a three-argument TOPCOUNT whose
 * third argument is a value built on a tuple, each DefaultMember node in that argument is replaced
 * by a base member bound to its hierarchy's root member. passesNodeCondition checks the
 * capability, the function shape and that at least one DefaultMember is present; apply then walks
 * the same descendants of child 2 and swaps each one. No flag is set, since once every
 * DefaultMember has been exchanged the same search finds none and the condition fails.
 */
package com.norbevia.xqe.transformation.olap.provider.essbase;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.BaseHierarchy;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXTopBottomFunction;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

// Replaces DefaultMember references in a TOPCOUNT value expression with the hierarchy's root member.
public class ResolveDefaultMemberInTopcountVE extends EssbaseTransformation
{
    public ResolveDefaultMemberInTopcountVE()
    {
        mName = "Resolve DefaultMember in a TOPCOUNT function value expression.";

        mPassNumbers = new int[] { 41 };
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION };
    }

    @Override
    public void apply( IXQEQueryNode node, PlanningEnvironment environment )
    {
        IXQENodeFactory factory = environment.getNodeFactory();

        // Child 2 is the value expression; the condition has already required exactly three
        // children, so this index exists.
        IXQEQueryNode child = node.getChild( 2 );

        IXQEQueryNode[] dms = child.getDescendantsOfType( OLAPNodeTypeEnum.MDX_DEFAULTMEMBER, false );

        for ( IXQEQueryNode dm : dms )
        {
            // The first child of each DefaultMember is read as the hierarchy node whose metadata
            // supplies the root member.
            BaseHierarchy hierarchy = (BaseHierarchy) dm.getChild( 0 );
            IHierarchy metaHierarchy = hierarchy.getHierarchy();
            IMember metaRoot = metaHierarchy.getRootMember();

            // A new base member node is created for each occurrence and bound to the metadata
            // root, then put in the DefaultMember's place.
            IXQEQueryNode rm = factory.createNode( OLAPNodeTypeEnum.MDX_BASE_MEMBER );
            ( (BaseMember) rm ).bind( metaRoot );
            dm.exchange( rm, false );
        }
    }

    @Override
    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment )
    {
        XQETrace trace = environment.getTrace();
        // This starting false is kept unless a default member is found in a qualifying value
        // expression below.
        boolean status = false;

        if ( !super.passesNodeCondition( node, environment ) )
        {
            return false;
        }

        IXQEQueryNode cogMDXQueryNode = node.getAncestorOfType( OLAPNodeTypeEnum.MDX_QUERY );
        IDataSourceCapabilities capabilities = ( (MDXQuery) cogMDXQueryNode ).getCapabilities();

        // The reverse of the local OLAP test in ResolveDateComparison: here the rewrite is skipped
        // when local OLAP is supported and remote processing is not forced.
        if ( capabilities.isSupported( "v5.useLocalOLAP" ) && !( (MDXQuery) cogMDXQueryNode ).getForceRemoteQueryProcessing() )
        {
            traceNodeCondition( false, "Essbase default member transformation not required. ", trace ); //$NON-NLS-1$
            return false;
        }

        // Both the TOPCOUNT operator and exactly three children are required; any other operator
        // type or child count sets status false.
        if ( ( (MDXTopBottomFunction) node ).getOperatorType() == MDXTopBottomFunction.TOPCOUNT && node.getNumberChildren() == 3 )
        {
            IXQEQueryNode child = node.getChild( 2 );
            if ( child.getType() == OLAPNodeTypeEnum.MDX_VALUE && child.getChild( 0 ).getType() == OLAPNodeTypeEnum.MDX_TUPLE )
            {
                IXQEQueryNode[] dms = child.getDescendantsOfType( OLAPNodeTypeEnum.MDX_DEFAULTMEMBER, false );

                if ( dms.length > 0 )
                {
                    status = true;
                    traceNodeCondition( status, "The DefaultMember exists.", trace );
                }
                else
                {
                    status = false;
                    traceNodeCondition( status, "The DefaultMember doesn't exists.", trace );
                }
            }
        }
        else
        {
            status = false;
        }

        return status;
    }
}
