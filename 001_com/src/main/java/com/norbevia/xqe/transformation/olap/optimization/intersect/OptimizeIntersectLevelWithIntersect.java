/*
 * Collapses INTERSECT(Members(BaseLevel), INTERSECT(...)) to the inner intersect when both
 * operands project the same levels. Both operands are found by type rather than by position, so
 * either order is accepted. apply detaches the MDXMembers operand, clears the inner intersect's
 * ALL flag and extracts the outer node so the inner one takes its place.
 */
package com.norbevia.xqe.transformation.olap.optimization.intersect;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXIntersect;
import com.norbevia.xqe.ast.olap.MDXMembers;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqeqte.QTESharedPassNumbers;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/** 
 * Removes the MDXMembers operand on a BaseLevel when the other operand is an
 * MDXIntersect projecting the same levels.
 */
public final class OptimizeIntersectLevelWithIntersect extends Transformation
{
    public OptimizeIntersectLevelWithIntersect(QTESharedPassNumbers sharedPassNumbers) 
    {
        super( sharedPassNumbers );
        mName = "Optimize Intersect Level With Intersect.";
        // MDXIntersect
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_INTERSECT }; 
    }

    @Override
    public void apply(IXQEQueryNode myNode, PlanningEnvironment planningEnvironment)
    {
        // detach the members on level operand
        IXQEQueryNode myMembers=(MDXMembers)myNode.getFirstChildByType( OLAPNodeTypeEnum.MDX_MEMBERS );
        // Detaching first leaves the inner intersect as the outer node's only child, so extract
        // below promotes it.
        myMembers.detach();
        MDXIntersect myIntersect = (MDXIntersect) myNode.getFirstChildByType( OLAPNodeTypeEnum.MDX_INTERSECT );
        // The inner intersect ends up non-ALL whatever its flag was before.
        myIntersect.setAll( false );
        myNode.extract();
    }

    @Override
    public boolean passesNodeCondition( IXQEQueryNode myNode, PlanningEnvironment planningEnvironment )
    {
        XQETrace trace = planningEnvironment.getTrace();
        
        if ( !((MDXIntersect) myNode).validateChildCategories() )
        {
            traceNodeCondition( false, "The MDXIntersect node is invalid.", trace );
            return( false );
        }
        
        MDXMembers myMembers=(MDXMembers)myNode.getFirstChildByType( OLAPNodeTypeEnum.MDX_MEMBERS ); 
        // The null test comes first so that the || skips getChild when there is no MDXMembers
        // operand.
        if (myMembers==null || myMembers.getChild( 0 ).getType() != OLAPNodeTypeEnum.MDX_BASE_LEVEL )
        {
            traceNodeCondition( false, "The MDXIntersect node does not have an operand which is MDXMembers on a BaseLevel.", trace );
            return( false );
        }
        MDXIntersect myIntersect = (MDXIntersect) myNode.getFirstChildByType( OLAPNodeTypeEnum.MDX_INTERSECT );
        // A null from the lookup means neither operand is an MDXIntersect node.
        if (myIntersect==null)
        {
            traceNodeCondition( false, "The MDXIntersect node does not have an operand which is an MDXIntersect node.", trace );
            return( false );
        }
        MDXLevelInfo membersLevelInfo = myMembers.getLevelInfo();
        MDXLevelInfo intersectLevelInfo = myIntersect.getLevelInfo();
        // compareProjectedLevels decides the match; the MDXMembers side was already required to be
        // on a BaseLevel.
        if (!membersLevelInfo.compareProjectedLevels(intersectLevelInfo))
        {
            traceNodeCondition( false, "The levels projected by the MDXMembers and MDXIntersect operands do not match.", trace );
            return( false );
        }
        traceNodeCondition( true, "The levels projected by the MDXMembers and MDXIntersect match.", trace );
        return( true );
    }

}
