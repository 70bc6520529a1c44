package com.norbevia.xqe.transformation.olap.summary;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.CogMDXReportSummary;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * AddRaggedCompensationToReportSummaryDetailSet moves the detail set of a report summary
 * and its sibling sets under a new set used for ragged compensation, and binds the
 * report summary to that new set.
 */

public final class AddRaggedCompensationToReportSummaryDetailSet extends Transformation
{

    /**
     * All transformations have these fields set:
     * 1. mName - a description of the transformation.
     * 2. mPassNumbers - the passes the transformation runs in.
     * 3. mTypes - the node types the transformation is applied to.
     */
    public AddRaggedCompensationToReportSummaryDetailSet()
    {
        // name of transformation
        mName = "Convert Repost Summary to final set expression when context independent.";

        // pass for transformation to run in
        mPassNumbers = new int[] { 22 };
        // node type to watch for
        mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY };
    }

    /**
     * Method used to complete the transformation.
     */
    @Override
    public void apply( IXQEQueryNode node, PlanningEnvironment env )
    {
        IXQENodeFactory nodeFactory = env.getNodeFactory();
        CogMDXReportSummary reportSummary = (CogMDXReportSummary) node;
        AbstractMDXSet projectedSet = (AbstractMDXSet) reportSummary.getDetailExpr();
        MDXSet newSet = null; // this is the set that we will add all the required node(s) to.
        List<AbstractMDXSet> setsUnderCompensation = new ArrayList<AbstractMDXSet>(); // list of all the sets that need to be under compensation
        IXQEQueryNode parentNode = projectedSet.getParent();
        // The position is taken before anything is detached so the new set takes the projected
        // set's place among its siblings.
        int projectedSetPos = parentNode.getPositionOfChild( (IXQEQueryNode) projectedSet );

        //1. find all the nodes that must be under compensation.
        //1a. search the children of the parent of the projected set
        for ( int i = 0; i < parentNode.getNumberChildren(); i++ )
        {
            // Every sibling is cast to AbstractMDXSet, so the parent must hold only sets.
            AbstractMDXSet currChild = (AbstractMDXSet) parentNode.getChild( i );

            // The report summary itself (type 1080) and the projected set are skipped; the
            // projected set is added separately so it comes first.
            if ( ( currChild != projectedSet ) && ( currChild.getType() != mTypes[0] ) )
            {
                // don't add the compensation nodes if it's already done!
                if ( ( currChild.getType() == OLAPNodeTypeEnum.TNODE_APPLY_HEAD_SUPPRESSION ) &&
                        ( currChild.getChild( 0 ).getType() == OLAPNodeTypeEnum.MDX_SET ) &&
                        ( ( currChild.getChild( 0 ).getNumberChildren() ) == 1 ) &&
                        ( currChild.getChild( 0 ).getChild( 0 ).getType() == OLAPNodeTypeEnum.MDX_TUPLE ) )
                {
                    IXQEQueryNode[] calcs = currChild.getChild( 0 ).getChild( 0 ).getChildrenOfType( OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE );
                    // The prefix is compared by reference with ==, so it matches only when both
                    // strings are the same instance.
                    if ( ( calcs.length == 1 ) && ( ( (MDXCalculatedMemberReference) calcs[0] ).getDefinition().getPrefix() == "_RS" ) )
                    {
                        //this node is already compensated, continue
                        continue;
                    }
                }
                // Set alias definitions stay where they are and are not moved under compensation.
                if ( currChild.getPropertyValue( "isSetAliasDefinition" ) == null )
                {
                    // The projected set is added only once, ahead of the first sibling, so it
                    // stays first in the new set.
                    if ( setsUnderCompensation.isEmpty() == true )
                    {
                        // need to add the original projectedSet, its a set that must be under compensation.
                        setsUnderCompensation.add( projectedSet );
                    }
                    setsUnderCompensation.add( currChild );
                }

            }
        }

        // With no qualifying sibling nothing is wrapped and the summary stays bound to its detail
        // set.
        if ( setsUnderCompensation.isEmpty() == false )
        {
            // put the projected set and the sets found above under a new set
            newSet = (MDXSet) nodeFactory.createNode( OLAPNodeTypeEnum.MDX_SET );
            // Marks the new set the same way nodeCondition tests the projected group, tagged as
            // already processed.
            newSet.setRaggedNLevelProperty( "processedRaggedNested" );
            // The wrapper must survive set flattening or the grouping under compensation would be
            // lost.
            newSet.setDoNotOptimizeMDXSetWithinMDXSet( true ); // do not optimize this set.
            // The new set is added before the detaches, so later positions shift but detachChild
            // finds each node itself.
            parentNode.addChild( newSet, projectedSetPos );
            for ( Iterator<AbstractMDXSet> iter = setsUnderCompensation.iterator(); iter.hasNext(); )
            {
                AbstractMDXSet curSet = iter.next();
                IXQEQueryNode detachedNode = parentNode.detachChild( (AbstractMDXNode) curSet );
                newSet.addChild( detachedNode );
            }
            // Rebinding makes the new wrapper the detail expression, so nodeCondition no longer
            // sees a type 1027 group and does not fire again.
            reportSummary.bindSummaryToDetailExpr( newSet );
        }

    }

    /**
     * Method used to verify that the transformation can be applied to a node that
     * is a supported type as defined by the registration of the transformation.
     */
    @Override
    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment env )
    {

        XQETrace trace = env.getTrace();
        boolean status = nodeCondition( node );
        if ( status )
        {
            traceNodeCondition( status, "The detail set of the report summary does need the addition of the ragged compensation set(s)", trace );
        }
        else
        {
            traceNodeCondition( status, "The detail set of the report summary does not need the addition of the ragged compensation set(s)", trace );
        }

        return status;

    }

    /**
     * True only for a report summary without ragged compensation whose detail is a group marked
     * processedRaggedNested and which has a sibling other than an already compensated set or
     * another report summary.
     */
    public static boolean nodeCondition( IXQEQueryNode node )
    {
        boolean status = false;
        CogMDXReportSummary reportSummary = (CogMDXReportSummary) node;
        AbstractMDXSet projectedSet = (AbstractMDXSet) reportSummary.getDetailExpr();
        // A summary with no detail set never needs compensation.
        if ( projectedSet == null )
        {
            return status;
        }
        IXQEQueryNode parentNode;

        // The property is compared by reference with ==, so only the same string instance matches.
        if ( ( reportSummary.isRaggedCompensation() == false ) && ( projectedSet.getType() == OLAPNodeTypeEnum.COGMDX_GROUP ) && ( ( (CogMDXGroup) projectedSet ).getRaggedNLevelProperty() == "processedRaggedNested" ) )
        {
            // the siblings of the projected group must all be under compensation
            parentNode = projectedSet.getParent();
            //1. look for all nodes that are not under compensation
            for ( int i = 0; i < parentNode.getNumberChildren(); i++ )
            {
                IXQEQueryNode currChild = parentNode.getChild( i );

                if ( ( currChild != projectedSet ) && ( currChild != reportSummary ) )
                {
                    // don't add the compensation nodes if it's already done!
                    if ( ( currChild.getType() == OLAPNodeTypeEnum.TNODE_APPLY_HEAD_SUPPRESSION ) &&
                            ( currChild.getChild( 0 ).getType() == OLAPNodeTypeEnum.MDX_SET ) &&
                            ( ( currChild.getChild( 0 ).getNumberChildren() ) == 1 ) &&
                            ( currChild.getChild( 0 ).getChild( 0 ).getType() == OLAPNodeTypeEnum.MDX_TUPLE ) )
                    {
                        IXQEQueryNode[] calcs = currChild.getChild( 0 ).getChild( 0 ).getChildrenOfType( OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE );
                        if ( ( calcs.length == 1 ) && ( ( (MDXCalculatedMemberReference) calcs[0] ).getDefinition().getPrefix() == "_RS" ) )
                        {
                            //this node is already compensated, continue
                            continue;
                        }
                    }
                    // Any remaining sibling that is not a report summary is enough to require
                    // compensation, so the search stops at the first.
                    if ( currChild.getType() != OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY )
                    {
                        status = true;
                        break;
                    }
                }
            }
        }

        return status;

    }

}
