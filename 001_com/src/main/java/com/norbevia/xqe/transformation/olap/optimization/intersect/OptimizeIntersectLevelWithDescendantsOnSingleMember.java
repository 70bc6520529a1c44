/*
 * Replaces INTERSECT(L.MEMBERS, DESCENDANTS(m, L, SELF)) by its DESCENDANTS operand alone, where
 * both L are base levels that compare equal. passesNodeCondition checks that exact shape, operand
 * order included: members first, descendants second. apply swaps the intersect in its parent for
 * its second child.
 */
package com.norbevia.xqe.transformation.olap.optimization.intersect;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.BaseLevel;
import com.norbevia.xqe.ast.olap.MDXDescendants;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.DescendantsRangeFlagEnum;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqeqte.QTESharedPassNumbers;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/** 
 * Only applies when the range flag of the MDXDescendants is 0.
 */
public final class OptimizeIntersectLevelWithDescendantsOnSingleMember extends Transformation
{
    public OptimizeIntersectLevelWithDescendantsOnSingleMember( QTESharedPassNumbers sharedPassNumbers )
    { 
        super( sharedPassNumbers );
        mName = "Replace INTERSECT( Level1.MEMBERS, DESCENDANTS( member1, Level1 ) ) by DESCENDANTS( member1, Level1 )";
        // MDXIntersect
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_INTERSECT };  
    }
    
    @Override
    public void apply(IXQEQueryNode myNode, PlanningEnvironment planningEnvironment)
    {
        // Child 1 is the DESCENDANTS node, as fixed by passesNodeCondition; the MDXMembers operand
        // is dropped along with the intersect node.
        IXQEQueryNode myDescendants=myNode.getChild(1);
        // This reaches through getParent(), so the intersect must not be the root of the tree.
        myNode.getParent().exchangeChildNode( myNode,myDescendants, false );
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode myNode, PlanningEnvironment planningEnvironment)
    {
        XQETrace trace = planningEnvironment.getTrace(); 
        boolean flag = false;
        if( myNode.getNumberChildren() == 2 )
        {
            IXQEQueryNode myMembers=myNode.getChild(0);
            IXQEQueryNode myDescendants=myNode.getChild(1);
            if (myMembers.getType()==OLAPNodeTypeEnum.MDX_MEMBERS &&
                myMembers.getNumberChildren()==1 &&
                myDescendants.getType()==OLAPNodeTypeEnum.MDX_DESCENDANTS)
            {
                IXQEQueryNode myMembersChild=myMembers.getChild(0);
                // With SELF on the same level, every DESCENDANTS result is a member of L and so
                // already in L.MEMBERS, making the intersect redundant; other flags are rejected.
                if (((MDXDescendants)myDescendants).getRangeFlag()==DescendantsRangeFlagEnum.SELF &&
                    myMembersChild.getType()==OLAPNodeTypeEnum.MDX_BASE_LEVEL &&
                    myDescendants.getNumberChildren()==2)
                {
                    IXQEQueryNode desChild = myDescendants.getChild(1);
                    if (desChild.getType()==OLAPNodeTypeEnum.MDX_BASE_LEVEL)
                    {
                        ILevel myMembersLevel = ((BaseLevel)myMembersChild).getLevel();
                        ILevel myDesLevel = ((BaseLevel)desChild).getLevel();
                        // compareTo returning 0 is the equality test for the two ILevel objects;
                        // they need not be the same instance.
                        if (myMembersLevel.compareTo(myDesLevel)==0)
                        {
                            flag=true;
                            traceNodeCondition( flag, "Intersect a level with the descendant of a member to this level...", trace );
                        }
                    }
                }
            }
        }
        // One failure trace covers every rejected shape, so it does not say which check failed.
        if ( flag == false )
            traceNodeCondition( flag, "The expression is not a valid one to optimize.",trace );     
        
        return flag;
    }

}
