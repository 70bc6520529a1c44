package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqeqte.QTESharedPassNumbers;

/**
 * Replace Set Operator On Empty Set With Empty Set
 * 
 * Replaces set operator nodes (AbstractMDXSet) that return an empty set with
 * an empty set.
 * 
 */
public final class ReplaceSetOperatorOnEmptySetWithEmptySet
        extends Transformation
{

    /**
     * 
     * Constructor
     * 
     * @param sharedPassNumbers
     */
    public ReplaceSetOperatorOnEmptySetWithEmptySet(
            QTESharedPassNumbers sharedPassNumbers )
    {
        super( sharedPassNumbers );
        mName = "Replace Set Operator On Empty Set With Empty Set";

        // If any new set operator are added to the QTE, they should be added
        // here.
        mTypes = new int[]
        { OLAPNodeTypeEnum.MDX_CHILDREN, OLAPNodeTypeEnum.MDX_CROSSJOIN, OLAPNodeTypeEnum.MDX_DESCENDANTS, OLAPNodeTypeEnum.MDX_DISTINCT, OLAPNodeTypeEnum.MDX_EXCEPT, OLAPNodeTypeEnum.MDX_EXISTS, OLAPNodeTypeEnum.MDX_EXTRACT, OLAPNodeTypeEnum.MDX_FILTER, OLAPNodeTypeEnum.MDX_GENERATE, OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION, OLAPNodeTypeEnum.MDX_HIERARCHIZE,
          OLAPNodeTypeEnum.MDX_INTERSECT, OLAPNodeTypeEnum.MDX_LASTPERIODS, OLAPNodeTypeEnum.MDX_MEMBERS, OLAPNodeTypeEnum.MDX_ORDER, OLAPNodeTypeEnum.MDX_PERIODSTODATE, OLAPNodeTypeEnum.MDX_RANGE_SET, OLAPNodeTypeEnum.MDX_SET, OLAPNodeTypeEnum.MDX_SIBLINGS, OLAPNodeTypeEnum.MDX_SUBSET, OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION, OLAPNodeTypeEnum.MDX_UNIQUE
        };
    }

    /**
     * 
     * Replaces the target node with an empty set.
     * 
     * @param node
     * @param environment
     */
    @Override
    public void apply( IXQEQueryNode node, PlanningEnvironment environment )
    {
        IXQENodeFactory nodeFactory = environment.getNodeFactory( );
        // The empty set is built from the node being replaced.
        AbstractMDXSet emptySet = MDXBuilder.buildEmptySet( nodeFactory,
                (AbstractMDXSet) node );

        node.getParent( ).exchangeChildNode( node, emptySet, false );
    }

    /**
     * Passes Node Condition
     * 
     * The transformation does not apply to nodes that contain set alias
     * definitions. It does not apply if children are operators that should
     * be replaced with an empty set first. It applies if the node is really
     * EMPTY.
     */
    @Override
    public boolean passesNodeCondition( IXQEQueryNode node,
            PlanningEnvironment environment )
    {
        XQETrace trace = environment.getTrace( );

        /*
         * The operands must be valid and the node must not contain set alias
         * definitions.
         */
        if ( !node.validateChildCategories( ) )
        {
            String msgStr = "The operands of the target node are invalid.";
            traceNodeCondition( false, msgStr, trace );
            return false;
        }
        // A set alias definition below this node would be lost if the subtree were swapped out, so
        // such nodes are never emptied.
        if ( node.getDescendantsOfType( OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION, false ).length > 0 )
        {
            String msgStr = "The target node has a descendant which is a set alias definition.";
            traceNodeCondition( false, msgStr, trace );
            return false;
        }

        // make sure we are NOT in a calculated member already adjusted for
        // context or used as a slicer that intersects several calculated
        // members.
        MDXCalculatedMemberDefinition calc 
            = (MDXCalculatedMemberDefinition) node
              .getAncestorOfType( OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION );
        
        // A calculated member that was already adjusted for nesting context, or that is used as a
        // slicer crossing several projected calculations, is left alone because emptying part of
        // it could change that adjustment.
        if(calc != null && calc.isAdjustedForIncompatibleNestingContext())
        {
            String msgStr = "The target node is in the definition of a calculated member already ajusted for context";
            traceNodeCondition( false, msgStr, trace );
            return false;
        }

        if ( calc != null && calc.isSlicerCalcIntersectingWithSeveralProjCalc() )
        {
           String msgStr = "The target node is in the definition of a calculated member used as slicer " +
                        "on the measure edge";
            traceNodeCondition( false, msgStr, trace );
            return false;
        }
          
        
        switch ( node.getType( ) )
        {
            /*
             * Binary set operators: not both sides may be replaceable.
             */
            case OLAPNodeTypeEnum.MDX_CROSSJOIN:
            case OLAPNodeTypeEnum.MDX_GENERATE:
            {
                // When both operands may still become empty sets, they are emptied first,
                // bottom-up, before the parent is judged.
                if ( node.getChild( 0 ).isOfTypes( mTypes )
                        && node.getChild( 1 ).isOfTypes( mTypes ) )
                {
                    String msgStr = "Both children are set operators that can be repalced with an empty set first.";
                    traceNodeCondition( false, msgStr, trace );
                    return false;
                }
                break;
            }

            /*
             * Binary set operators where the first child has to be handled
             * first.
             */
            case OLAPNodeTypeEnum.MDX_EXCEPT:
            case OLAPNodeTypeEnum.MDX_EXTRACT:
            {
                // Only the first operand has to be handled first for these operators.
                if ( node.getChild( 0 ).isOfTypes( mTypes ) )
                {
                    String msgStr = "Check to see if the first child can be repalced with an empty set first.";
                    traceNodeCondition( false, msgStr, trace );
                    return false;
                }
                break;
            }

            /*
             * Apply transformation only if none of the set children can be
             * replaced with an empty set first.
             */
            case OLAPNodeTypeEnum.MDX_DISTINCT:
            case OLAPNodeTypeEnum.MDX_HIERARCHIZE:
            case OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION:
            case OLAPNodeTypeEnum.MDX_FILTER:
            case OLAPNodeTypeEnum.MDX_ORDER:
            case OLAPNodeTypeEnum.MDX_SUBSET:
            case OLAPNodeTypeEnum.MDX_EXISTS:
            {
                // Only set children, those of category 1021, are checked; other operands do not
                // block the rewrite.
                for ( IXQEQueryNode child : node.getChildren( ) )
                {
                    if ( child.isOfCategory( OLAPNodeTypeEnum.ABSTRACT_MDX_SET ) )
                    {
                        if ( child.isOfTypes( mTypes ) )
                        {
                            String msgStr = "One of the child AbstractMDXSet nodes should be replaced with an empty set first.";
                            traceNodeCondition( false, msgStr, trace );
                            return false;
                        }
                    }
                }
                break;
            }

            /*
             * Apply transformation only if all of the children are sets that
             * cannot be replaced with an empty set themselves.
             */
            case OLAPNodeTypeEnum.MDX_SET:
            {
                for ( IXQEQueryNode child : node.getChildren( ) )
                {
                    // For this type, every child must be a set that this rule cannot empty; any
                    // other child stops the rewrite.
                    if ( !child.isOfCategory( OLAPNodeTypeEnum.ABSTRACT_MDX_SET ) || child.isOfTypes( mTypes ) )
                    {
                        String msgStr = "One child is not an AbstractMDXSet node or this transformation should be called on a child first.";
                        traceNodeCondition( false, msgStr, trace );
                        return false;
                    }
                }
                break;
            }

            default:
                break;
        }

        /*
         * If the target node is EMPTY, it is really empty.
         */
        if ( ( (AbstractMDXSet) node ).isEmpty( ) )
        {
            String msgStr = "The target returns an empty set.";
            traceNodeCondition( true, msgStr, trace );
            return true;
        }
        else
        {
            String msgStr = "The target node does not return an empty set.";
            traceNodeCondition( false, msgStr, trace );
            return false;
        }
    }

}
