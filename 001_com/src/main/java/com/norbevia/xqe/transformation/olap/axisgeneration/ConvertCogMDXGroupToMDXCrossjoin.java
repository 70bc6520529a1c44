/*
 * Replaces a two-operand CogMDXGroup node with an MDXCrossjoin during planning pass 39, once
 * passesNodeCondition has accepted it. The condition requires that any enclosing group projecting
 * this one has been marked as prepared, that the tag type is recognized, and that the second
 * operand no longer contains unplanned groups or nests. It also requires that the first operand
 * projects exactly one hierarchy, that this hierarchy neither overlaps nor drives the context of
 * the second operand, and that any enclosing edge does not ask for non-empty suppression. When
 * tags apply, apply wraps the crossjoin in an MDX set that leads with a tag-building node, and it
 * may add head suppression that reaches the crossjoin through a set alias.
 */
package com.norbevia.xqe.transformation.olap.axisgeneration;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCrossjoin;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSetAliasReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeApplyHeadSuppression;
import com.norbevia.xqe.ast.olap.TNodeBuildTagTuple;
import com.norbevia.xqe.ast.olap.TNodeHeadCount;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

public final class ConvertCogMDXGroupToMDXCrossjoin extends Transformation
{
    public ConvertCogMDXGroupToMDXCrossjoin()
    {
        mName = "Convert CogMDXGroup To MDXCrossjoin.";
        mPassNumbers = new int[] { 39 };
        mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_GROUP };
    }

    public void apply( IXQEQueryNode node, PlanningEnvironment env )
    {
        IXQENodeFactory nodeFactory = env.getNodeFactory();

        CogMDXGroup targetCogMDXGroup =  (CogMDXGroup)node;

        MDXCrossjoin mdxCrossjoin = (MDXCrossjoin)nodeFactory.createNode( OLAPNodeTypeEnum.MDX_CROSSJOIN );

        // Tags are injected only when the group projects both details and non-details and is not
        // empty; a group that projects only one kind, or nothing, gets a bare crossjoin.
        boolean injectTags = !targetCogMDXGroup.projectDetailsOnly() && !targetCogMDXGroup.projectNonDetailsOnly() && !targetCogMDXGroup.isEmpty();

        // The crossjoin takes the group's place first, because the nodes built below are attached
        // around it and the MDX query lookup further down needs it to be in the tree.
        node.getParent().exchangeChildNode( node, mdxCrossjoin, true );

        if(injectTags && targetCogMDXGroup.getTagType()!=null)
        {
            MDXHierInfo hierInfo = mdxCrossjoin.getHierarchyInfo();

            TNodeBuildTagTuple tNodeBuildTagTuple = (TNodeBuildTagTuple)nodeFactory.createNode( OLAPNodeTypeEnum.TNODE_BUILD_TAG_TUPLE );
            tNodeBuildTagTuple.setTagType( targetCogMDXGroup.getTagType() );

            // The tag tuple receives every hierarchy projected by the crossjoin, added in
            // projection order from index 0.
            for( int i=0; i< hierInfo.getNumProjectedHierarchies(); i++ )
                tNodeBuildTagTuple.addHierarchy( hierInfo.getProjectedHierarchy( i ) );
            tNodeBuildTagTuple.setCogMDXGroup( targetCogMDXGroup );

            IXQEQueryNode mdxSet = nodeFactory.createNode( OLAPNodeTypeEnum.MDX_SET );

            mdxCrossjoin.insertParent( mdxSet );
            // Index 0 puts the tag builder ahead of the crossjoin inside the new set.
            mdxSet.addChild( tNodeBuildTagTuple, 0 );

            // Suppression is added only when the group asks for it and the crossjoin could resolve
            // to an empty set.
            if( targetCogMDXGroup.getSuppressWhenNoNestedDetails() && mdxCrossjoin.couldResolveToEmptySet( true, false, false ) )
            {
                IXQEQueryNode tNodeApplyHeadSuppression = nodeFactory.createNode( OLAPNodeTypeEnum.TNODE_APPLY_HEAD_SUPPRESSION );
                TNodeHeadCount tCount = (TNodeHeadCount)nodeFactory.createNode( OLAPNodeTypeEnum.TNODE_HEAD_COUNT );
                ((TNodeApplyHeadSuppression)tNodeApplyHeadSuppression).setTNodeHeadCount(tCount);

                // This builds a chain of set, then suppression operator, then tag builder, where
                // the tag builder alone stood before.
                tNodeBuildTagTuple.insertParent( tNodeApplyHeadSuppression );

                //Insert the new set above the suppression operator
                tNodeBuildTagTuple.insertParent( nodeFactory.createNode( OLAPNodeTypeEnum.MDX_SET ) );

                // After the crossjoin moves under the suppression operator, it is no longer a
                // direct child of the outer set.
                mdxCrossjoin.move( tNodeApplyHeadSuppression );

                // Put an alias on the crossjoin and reference that.
                MDXQuery mdxQuery = (MDXQuery)mdxCrossjoin.getAncestorOfType( OLAPNodeTypeEnum.MDX_QUERY );
                // The outer set therefore refers to the moved crossjoin through an alias
                // registered on the enclosing MDX query.
                MDXSetAliasReference aliasRef = MDXBuilder.buildMDXSetAlias(nodeFactory,mdxQuery, mdxCrossjoin);
                mdxSet.addChild(aliasRef);
            }
        }
    }

    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment env )
    {
        XQETrace trace = env.getTrace();
        IXQEQueryNode[] cogMDXGroups = node.getAncestorsOfType( OLAPNodeTypeEnum.COGMDX_GROUP );

        for( int i = 0; i < cogMDXGroups.length; i++)
        {
            // An enclosing group that projects this group as a descendant must have one of the two
            // prepare properties set to Boolean.TRUE; until then the conversion waits.
            if(((CogMDXGroup)cogMDXGroups[i]).isProjectedDescendant((CogMDXGroup)node) &&
                (cogMDXGroups[i].getPropertyValue(
                    "PrepareOuterNestedGroupDiffHierarchyApplied") != Boolean.TRUE &&
                cogMDXGroups[i].getPropertyValue(
                    "PrepareOuterNestedGroupSameHierarchyApplied") != Boolean.TRUE))
            {
                traceNodeCondition(false, "The target CogMDXGroup node is nested under a CogMDXGroup node that has not yet been " +
                    "transformed by PrepareNestedGroupDifferentHierarchy or PrepareNestedGroupSameHierarchy.", trace );
                return false;
            }
        }

        // Besides null, only the tag types firstTuple and eachTuple are accepted.
        if(((CogMDXGroup)node).getTagType() != null
            && ((CogMDXGroup)node).getTagType() != "firstTuple"
                && ((CogMDXGroup)node).getTagType() != "eachTuple")
        {
            traceNodeCondition(false, "The target CogMDXGroup node has an unrecognized CogMDXGroup." +
                "PROPERTY_TAG_TYPE_REQ property value.", trace );
            return false;
        }
        // Everything below casts both operands to AbstractMDXSet, so exactly two valid operands
        // are required first.
        if(node.getNumberChildren() != 2 || !((CogMDXGroup)node).validateChildCategories())
        {
            traceNodeCondition(false,
                "The target CogMDXGroup node either does not have 2 operands or the operands are not AbstractMDXSet instances.",
                trace );
            return false;
        }
        // If either search finds a CogMDXGroup or CogMDXNest inside the second operand, the
        // operand still needs planning, and the else branch rejects the node.
        if(((AbstractMDXSet)node.getChild( 1 )).getDescendantsOfType( OLAPNodeTypeEnum.COGMDX_GROUP, true).length <= 0
            && ((AbstractMDXSet)node.getChild( 1 )).getDescendantsOfType( OLAPNodeTypeEnum.COGMDX_NEST, true).length <= 0  )
        {

            MDXHierInfo firstSetInfo = ((AbstractMDXSet)node.getChild( 0 )).getHierarchyInfo();
            // The context check and the crossjoin's tagging rely on hierarchy 0 of the first
            // operand, so it must project exactly one hierarchy.
            if(firstSetInfo.getNumProjectedHierarchies() != 1)
            {
                traceNodeCondition(false, "The first AbstractMDXSet operand of the target CogMDXGroup node projects more " +
                    "than one hierarchy.", trace );
                return false;
            }
            MDXHierInfo secondSetInfo = ((AbstractMDXSet)node.getChild( 1 )).getHierarchyInfo();
            if(firstSetInfo.projectedHierarchiesOverlap( secondSetInfo))
            {
                traceNodeCondition(false, "The projected hierarchies of the first and second AbstractMDXSet operands overlap.", trace );
                return false;
            }
            // The second operand is rejected when it depends on the current context of the first
            // operand's single hierarchy.
            if(((AbstractMDXSet)node.getChild( 1 ) ).isContextDependent( firstSetInfo.getProjectedHierarchy( 0 ) ))
            {
                traceNodeCondition(false, "The second AbstractMDXSet operand is context dependent on the hierarchy projected " +
                    "by the first AbstractMDXSet operand.", trace );
                return false;
            }

            MDXEdge edge =
                (MDXEdge)node.getAncestorOfType( OLAPNodeTypeEnum.MDX_EDGE );

            // When there is no enclosing edge, the non-empty check is skipped and the node passes.
            if( edge != null ){
                boolean suppressOnNonEmpty = edge.applyExcludeEmptyHeadSuppression();
                if( suppressOnNonEmpty ){
                    traceNodeCondition( false, "MDX Non Empty specified on the edge..", trace );
                    return false;
                }
            }

            traceNodeCondition(true, "The second AbstractMDXSet operand is not context dependent on the hierarchy projected " +
                "by the first AbstractMDXSet operand.", trace );
            return true;
        }
        else
        {
            traceNodeCondition(false, "The second operand of the target CogMDXGroup node has not been planned yet.", trace );
            return false;
        }
    }
}
