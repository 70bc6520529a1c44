/*
 * Lifts an MDXExcept that sits under an MDXIntersect to above it, so the intersect works on the
 * except's first operand and the excluded set is removed afterwards. passesNodeCondition finds the
 * except among the two operands. It accepts when the intersect's other operand is the same
 * expression as the except's first operand, or when one of those two is an MDXMembers set
 * projecting the same hierarchy or level as the other. apply rewires the tree in four linked moves
 * and sets the except's ALL flag from the intersect.
 */
package com.norbevia.xqe.transformation.olap.optimization.intersect;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXExcept;
import com.norbevia.xqe.ast.olap.MDXIntersect;
import com.norbevia.xqe.ast.olap.MDXMembers;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqeqte.QTESharedPassNumbers;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

public final class OptimizeIntersectOnExcept extends Transformation
{
    public OptimizeIntersectOnExcept( QTESharedPassNumbers sharedPassNumbers )
    {
        super( sharedPassNumbers );
        mName = "Optimize Intersect On Except.";
        // MDXIntersect
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_INTERSECT };
    }

    /**
     * This transformation moves MDX EXCEPT above MDX INTERSECT
     * <p>
     * <code>
     * Intersect 
     * |-- Other MDX Expression
     * '-- Except
     *   |-- MDX Expression
     *   '-- Excluded Set
     * </code>
     * <p>
     * Convert the above expression to
     * <p>
     * <code>
     * Except
     * |-- Intersect
     * |   |--Other MDX Expression
     * |   '--MDX Expression
     * '-- Excluded Set
     * </code>
     */
    public void apply( IXQEQueryNode myNode, PlanningEnvironment planningEnvironment )
    {
        // Found by type, so the except may sit at either operand position of the intersect.
        MDXExcept except = (MDXExcept) myNode.getFirstChildByType( OLAPNodeTypeEnum.MDX_EXCEPT );

        // the except keeps duplicates only when the first intersect operand projects duplicates
        // and the intersect is ALL
        boolean all = false;
        // Child 0 is read before any rewiring, so if it is the except itself, the except's own
        // duplicate projection decides. For example, an ALL intersect whose first operand projects
        // no duplicates still gives a non-ALL except.
        if ( ( (AbstractMDXSet) myNode.getChild( 0 ) ).projectsDuplicates() && ( (MDXIntersect)myNode ).getAll() )    
        {
            all = true;
        }

        except.setAll( all );

        // Trace for Intersect(O, Except(E, X)): detaching gives E and leaves Except(X). The next
        // line makes Intersect(O, E), the parent then holds Except(X) where the intersect was, and
        // addChild at 0 gives Except(Intersect(O, E), X).
        IXQEQueryNode child = except.detachChild( 0 );
        myNode.exchangeChildNode( except, child, false );
        // The intersect must leave its parent before it is added under the except, and the except
        // takes over the intersect's slot in the parent.
        myNode.getParent().exchangeChildNode( myNode, except, false );
        // Index 0 puts the intersect before the excluded set, so it becomes the set that the
        // exclusion applies to.
        except.addChild( myNode, 0 );
    }

    /**
     * @see com.norbevia.xqe.query.engine.QTETransformation#passesNodeCondition(IXQEQueryNode, PlanningEnvironment)
     */
    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment planningEnvironment )
    {
        XQETrace trace = planningEnvironment.getTrace();

        if ( !node.validateChildCategories() )
        {
            traceNodeCondition( false, "The operands of the MDXIntersect node are invalid.", trace );
            return ( false );
        }

        // Child 0 is assumed to be the except unless child 1 is one; when both are excepts, child
        // 1 is used.
        IXQEQueryNode exceptNode = node.getChild( 0 );
        IXQEQueryNode otherNode = node.getChild( 1 );
        if ( node.getChild( 1 ).getType() == OLAPNodeTypeEnum.MDX_EXCEPT )
        {
            IXQEQueryNode tmp = exceptNode;
            exceptNode = otherNode;
            otherNode = tmp;
        }

        // Only reached as a failure when child 1 is not an except and child 0, assumed to be one,
        // is not either.
        if ( exceptNode.getType() != OLAPNodeTypeEnum.MDX_EXCEPT )
        {
            traceNodeCondition( false, "No operand of the MDXIntersect node is a MDXExcept node.", trace );
            return ( false );
        }

        if ( !exceptNode.validateChildCategories() )
        {
            traceNodeCondition( false, "The operands of the MDXExcept node are invalid.", trace );
            return ( false );
        }

        // Check if the other intersect operand is the same as the first except operand
        if ( otherNode.isSameExpression( exceptNode.getChild( 0 ) ) )
        {
            traceNodeCondition( true, "The first child of the MDXExcept node is same with the other child from the MDXIntersect node.", trace );
            return ( true );
        }
        else if ( exceptNode.getChild( 0 ).getType() == OLAPNodeTypeEnum.MDX_MEMBERS )
        {
            // Make sure otherNode and the MDXMembers project the same level or hierarchy 
            MDXMembers members = (MDXMembers) exceptNode.getChild( 0 );
            // Members on a hierarchy are compared by projected hierarchies; members on anything
            // else are compared by projected levels.
            if ( members.getChild( 0 ).isOfCategory( OLAPNodeTypeEnum.ABSTRACT_MDX_HIERARCHY ) )
            {
                MDXHierInfo arg1 = ( (AbstractMDXSet) otherNode ).getHierarchyInfo();
                MDXHierInfo arg2 = members.getHierarchyInfo();
                if ( !arg1.compareProjectedHierarchies( arg2 ) )
                {
                    traceNodeCondition( false, "The first operand of the MDXExcept node and the other operand ofthe MDXIntersect node do not project that same single hierarchy.",
                            trace );
                    return ( false );
                }
            }
            else
            {
                MDXLevelInfo arg1 = ( (AbstractMDXSet) otherNode ).getLevelInfo();
                MDXLevelInfo arg2 = members.getLevelInfo();

                if ( !arg1.compareProjectedLevels( arg2 ) )
                {
                    traceNodeCondition( false, "The first operand of the MDXExcept node and the other operand of the MDXIntersect node do not project that same single level.",
                            trace );
                    return ( false );
                }
            }
        }
        else if ( otherNode.getType() == OLAPNodeTypeEnum.MDX_MEMBERS )
        {
            MDXMembers members = (MDXMembers) otherNode;
            // otherNode is reused to hold the except's first operand, so the comparison below
            // mirrors the branch above with the roles swapped.
            otherNode = exceptNode.getChild( 0 );
            if ( members.getChild( 0 ).isOfCategory( OLAPNodeTypeEnum.ABSTRACT_MDX_HIERARCHY ) )
            {
                MDXHierInfo arg1 = ( (AbstractMDXSet) otherNode ).getHierarchyInfo();
                MDXHierInfo arg2 = members.getHierarchyInfo();
                if ( !arg1.compareProjectedHierarchies( arg2 ) )
                {
                    traceNodeCondition( false, "The first operand of the MDXExcept node and the other operand ofthe MDXIntersect node do not project that same single hierarchy.",
                            trace );
                    return ( false );
                }
            }
            else
            {
                MDXLevelInfo arg1 = ( (AbstractMDXSet) otherNode ).getLevelInfo();
                MDXLevelInfo arg2 = members.getLevelInfo();

                if ( !arg1.compareProjectedLevels( arg2 ) )
                {
                    traceNodeCondition( false, "The first operand of the MDXExcept node and the other operand of the MDXIntersect node do not project that same single level.",
                            trace );
                    return ( false );
                }
            }
        }
        else
        {
            // Neither side is the same expression as the other or an MDXMembers set, so there is
            // no projection to compare.
            traceNodeCondition( false, "The first operand of the MDXExcept node or the other operand of" +
                    "the MDXIntersect node is not a MDXMembers node.", trace );
            return ( false );
        }

        traceNodeCondition( true, "The first child of the MDXExcept node or the other child of the MDXIntersect node is a MDXMembers node and" +
                " both project the same single hierarchy or level.", trace );
        return ( true );
    }
}
