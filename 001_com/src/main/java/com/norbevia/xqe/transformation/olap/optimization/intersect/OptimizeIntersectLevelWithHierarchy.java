package com.norbevia.xqe.transformation.olap.optimization.intersect;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXIntersect;
import com.norbevia.xqe.ast.olap.MDXMembers;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqeqte.QTESharedPassNumbers;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

public final class OptimizeIntersectLevelWithHierarchy extends Transformation
{
    public OptimizeIntersectLevelWithHierarchy(QTESharedPassNumbers sharedPassNumbers) 
    {
        super( sharedPassNumbers );
        mName = "Optimize Intersect Level With Hierarchy.";
        // MDXIntersect
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_INTERSECT }; 
    }

    @Override
    public void apply(IXQEQueryNode myNode, PlanningEnvironment planningEnvironment)
    {
        // check if the operands are in the right order or not
        MDXMembers myMembers = (MDXMembers)myNode.getChild(0);
        // Operands may come in either order; the level-based MDXMembers is the one picked, as
        // confirmed by passesNodeCondition.
        if (myMembers.getChild(0).getType()!=OLAPNodeTypeEnum.MDX_BASE_LEVEL)
        {
            myMembers = (MDXMembers)myNode.getChild(1);
        }
        // remove the operand which is a member of a level
        myNode.detachChild( myMembers );
        // Replace this intersect with the operand on the level
        myNode.getParent().exchangeChildNode( myNode, myMembers, false ); 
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
        
        // Both operands must be MDXMembers; an MDXMembers on a level and one on the same hierarchy
        // intersect to the level's members.
        IXQEQueryNode [] children = myNode.getChildrenOfType( OLAPNodeTypeEnum.MDX_MEMBERS );
        if (children.length!=2)
        {
            traceNodeCondition( false, "At least one of the operands is not an MDXMembers expression.", trace );
            return( false );
        }
        
        // check if both MDXMembers project the same hierarchies
        MDXHierInfo info1 = ( (MDXMembers) myNode.getChild(0) ).getHierarchyInfo();
        MDXHierInfo info2 = ( (MDXMembers) myNode.getChild(1) ).getHierarchyInfo();
        // Different hierarchies would make the intersect narrow the level's members, so no rewrite
        // is possible.
        if (!info1.compareProjectedHierarchies(info2))
        {
            traceNodeCondition( false, "The operands project different hierarchies.", trace );
            return( false );
        }
        

        // check if the operands are in the right order or not
        MDXMembers myMembers1 = (MDXMembers)myNode.getChild(0);
        MDXMembers myMembers2 = (MDXMembers)myNode.getChild(1);
        // In either order, the other operand must be on a BaseHierarchy; two levels of one
        // hierarchy do not intersect to the first level's members.
        if ( myMembers1.getChild( 0 ).getType() != OLAPNodeTypeEnum.MDX_BASE_LEVEL )
        {
            myMembers1 = (MDXMembers) myNode.getChild( 1 );
            myMembers2 = (MDXMembers) myNode.getChild( 0 );
            if (myMembers1.getChild(0).getType()!=OLAPNodeTypeEnum.MDX_BASE_LEVEL)
            {
                traceNodeCondition( false, "Neither of the operands is an MDXMember expression on a BaseLevel.", trace );
                return( false );
            }
        }
        // Make sure the other operand is on a BaseHierarchy.
        if (myMembers2.getChild(0).getType()!=OLAPNodeTypeEnum.MDX_BASE_HIERARCHY)
        {
            traceNodeCondition( false, "Neither of the operands is an MDXMember expression on a BaseHierarchy.", trace );
            return( false );
        }

        traceNodeCondition( true, "The MDXIntersect node has an MDXMember expression on a level and an MDXMember expression on a hierarchy as operands.", trace );
        return( true );
    }
}
