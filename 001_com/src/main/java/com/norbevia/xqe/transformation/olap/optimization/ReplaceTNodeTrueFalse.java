package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.BaseHierarchy;
import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.ast.olap.CogMDXSummaryFilter;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXFilter;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

/**
 * ReplaceTNodeTrueFalse
 * 
 * Replaces a constant boolean node and its parent by the simplified
 * expression.
 */
public final class ReplaceTNodeTrueFalse
    extends Transformation
{
    
    public final static String  UNEXPECTED_TYPE = "parentType?";
    
    /**
     * ReplaceTNodeTrueFalse
     */
    public ReplaceTNodeTrueFalse()
    {
        mName = "Replace TNodeTrueFalse";
        // Registered for two passes, 0 and 41.
        mPassNumbers = new int[]{0, 41};
        mTypes = new int[] {OLAPNodeTypeEnum.TNODE_TRUE_FALSE};
    }

    /**
     * Apply the transformation
     * 
     * @param node The IXQEQueryNode to be transformed
     * @param environment The PlanningEnvironment (Query)
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {

        IXQENodeFactory factory = environment.getNodeFactory();

        // If this is a true node, apply the true transformation.
        // the false check takes care for the case in which 
        // it is not a true and neither a false node (if this
        // case would arise).
        if( node.getBooleanPropertyValue( "equalsTrue" ) )
        {
            replaceTrueNode( node, factory, environment );
        }
        else
        {
            replaceFalseNode( node, factory, environment );
        }
    }
    
    /**
     * Passes the node condition for this transformation 
     * 
     * The only condition is to have the node of the certain type
     * on which this transformation is registered.
     * 
     * @param node The IXQEQueryNode to be transformed
     * @param environment The PlanningEnvironment (Query)
     * @return boolean - Passes the node condition
     */
    @Override
    public boolean passesNodeCondition(
        IXQEQueryNode node,
        PlanningEnvironment environment)
    {

        XQETrace trace = environment.getTrace();

        // Return the final node condition
        String msgStr = "The boolean node will be replaced.";
        traceNodeCondition(true, msgStr, trace);
        return true;
    }
    
    private void replaceTrueNode( 
            IXQEQueryNode tNodeTrueFalse,
            IXQENodeFactory factory, 
            PlanningEnvironment environment )
    {
        String originalExpression = null;
        
        IXQEQueryNode parent = tNodeTrueFalse.getParent();

        switch( parent.getType() )  
        {
            case OLAPNodeTypeEnum.COGMDX_DETAILFILTER:
            {
                // For a filter that is always true, the node and its filter are simply detached,
                // so the filter is dropped.
                tNodeTrueFalse.detach();
                parent.detach();
                CogMDXDetailFilter f = (CogMDXDetailFilter) parent;
                originalExpression = f.getOriginalExpression();
                break;
            }
            case OLAPNodeTypeEnum.COGMDX_SUMMARYFILTER:
            {
                tNodeTrueFalse.detach();
                parent.detach();
                CogMDXSummaryFilter f = (CogMDXSummaryFilter) parent;
                originalExpression = f.getOriginalExpression();
                break;
            }

            case OLAPNodeTypeEnum.MDX_FILTER:
            {
                // A filter on a true condition keeps its whole set.
                parent.getParent().exchangeChildNode(
                        parent, parent.getChild( 0 ).detach() );
                break;
            }
            
            case OLAPNodeTypeEnum.MDX_NUMERIC_IIF:
            case OLAPNodeTypeEnum.MDX_STRING_IIF:
            case OLAPNodeTypeEnum.MDX_DATETIME_IIF:
            {
                // conditional: take the first operand
                IXQEQueryNode op1 = parent.getChild( 1 ).detach();
                parent.getParent().exchangeChildNode( parent, op1 );
                break;
            }
            case OLAPNodeTypeEnum.MDX_NOT:
            {
                // "not 1" ==> 0 (invert/equalsTrue)
                tNodeTrueFalse.setPropertyValue( "equalsTrue", false );
                parent.getParent().exchangeChildNode( 
                        parent, tNodeTrueFalse.detach(), false );
                break;
            }
            case OLAPNodeTypeEnum.MDX_AND:
            {
                // "1 and op2" ==> op2
                replaceParentWithOtherChild( 
                        tNodeTrueFalse.getParent(), tNodeTrueFalse );
                break;
            }
            case OLAPNodeTypeEnum.MDX_OR:
            {
                // "1 or op2" ==> 1
                tNodeTrueFalse.setPropertyValue( "equalsTrue", true );
                parent.getParent().exchangeChildNode( 
                        parent, tNodeTrueFalse.detach(), false );
                break;
            }
            default:
            {
                // throwInternalError is expected to stop processing, because there is no break
                // after it.
                parent.throwInternalError( UNEXPECTED_TYPE );
            }
        }

        // The warning is added only when the parent was a detail or summary filter, since
        // originalExpression stays null for every other case.
        constantFilteringExpressionWarning( environment, originalExpression, 
                                            true /*flagValue*/ );
    } // replaceTrueNode

    
    private void replaceFalseNode( 
            IXQEQueryNode tNodeTrueFalse,
            IXQENodeFactory factory, 
            PlanningEnvironment environment )
    {
        String originalExpression = null;
        
        IXQEQueryNode parent = tNodeTrueFalse.getParent();

        switch( parent.getType() )  
        {
            case OLAPNodeTypeEnum.COGMDX_DETAILFILTER:
            {
                MDXQuery query = 
                    (MDXQuery) tNodeTrueFalse.getAncestorOfCategory( OLAPNodeTypeEnum.MDX_QUERY );
                // A detail filter that is always false means no row can pass, so the whole query
                // is reduced to empty edges.
                clearQuery( factory, query );
                CogMDXDetailFilter f = (CogMDXDetailFilter) parent;
                originalExpression = f.getOriginalExpression();
                break;
            }

            case OLAPNodeTypeEnum.COGMDX_SUMMARYFILTER:
            {
                // For an always-false summary filter, the tree is left unchanged and only the
                // warning is recorded.
                CogMDXSummaryFilter f = (CogMDXSummaryFilter) parent;
                originalExpression = f.getOriginalExpression();
                break;
            }
            case OLAPNodeTypeEnum.MDX_FILTER:
            {
                MDXFilter mdxFilter = (MDXFilter)parent;
                AbstractMDXSet emptySet = MDXBuilder.buildEmptySet(factory, mdxFilter );
                
                parent.getParent( ).exchangeChildNode( parent, emptySet );
                break;
            }
            case OLAPNodeTypeEnum.MDX_NUMERIC_IIF:
            case OLAPNodeTypeEnum.MDX_STRING_IIF:
            case OLAPNodeTypeEnum.MDX_DATETIME_IIF:
            {
                // conditional: take the second operand
                IXQEQueryNode op2 = parent.getChild( 2 ).detach();
                parent.getParent().exchangeChildNode( parent, op2 );
                break;
            }
            case OLAPNodeTypeEnum.MDX_NOT:
            {
                // "not 0" ==> 1 (invert/equalsTrue)
                tNodeTrueFalse.setPropertyValue( "equalsTrue", true );
                parent.getParent().exchangeChildNode( 
                        parent, tNodeTrueFalse.detach(), false );
                break;
            }
            case OLAPNodeTypeEnum.MDX_AND:
            {
                // "0 and op2" ==> 0
                tNodeTrueFalse.setPropertyValue( "equalsTrue", false );
                parent.getParent().exchangeChildNode( 
                        parent, tNodeTrueFalse.detach(), false );
                break;
            }
            case OLAPNodeTypeEnum.MDX_OR:
            {
                // "0 or op2" ==> op2
                replaceParentWithOtherChild( 
                        tNodeTrueFalse.getParent(), tNodeTrueFalse );
                break;
            }
            default:
            {
                parent.throwInternalError( UNEXPECTED_TYPE );
            }
        }
        
        constantFilteringExpressionWarning( environment, originalExpression, 
                                            false /*flagValue*/ );
        
    } // replaceFalseNode

    
    /**
     *  Constructs a message on constant filtering expressions
     *  and adds it to the planning response messages.
     *  
     *  @param environment
     *  @param originalExpression
     *  @param flagValue
     */
    public static void constantFilteringExpressionWarning(
            PlanningEnvironment environment,
            String originalExpression, 
            boolean flagValue )
    {
        String displayValue = null;
        if( flagValue )
        {
            displayValue = "true";
        }
        else
        {
            displayValue = "false";
        }
        // A null expression means the constant did not come from a user filter, so no message is
        // added.
        if( originalExpression != null )
        {
            //insert messages into the ResponseMessageFolder
            // we need to accumulate planning messages
            
            int aSeverity = 1;

            environment.getResponseMessageFolder( )
                .appendPlanningResponseMessage(
                    new ResponseMessage( aSeverity,
                        ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
                        XQEMessageKeys.WRN_ConstantFilteringExpression,
                        originalExpression,
                        displayValue ) );
        }
    }

    /**
     * Clears a query in case the filter expression was evaluated
     * as "FALSE".
     * Each edge gets a set on its projected hierarchy; all other
     * children except the FROM are dropped.
     */
    public static void clearQuery( IXQENodeFactory factory, MDXQuery query )
    {
        // Edges and the FROM clause are read before detachChildren, because they cannot be found
        // after the query is cleared.
        MDXEdge[] edges = query.getEdges( );
        IXQEQueryNode from = query.getMDXFrom( );
        query.detachChildren( );

        // rebuild every edge on its projected hierarchy
        if ( edges.length != 0 )
        {
            for ( MDXEdge edge : edges )
            {
                IHierarchy hierarchy = edge.getHierarchyInfo( )
                                        .getProjectedHierarchy( 0 );
                edge.detachChildren( );
                // Each edge keeps only a set node of type 1145 over its hierarchy, so the edge
                // count and the hierarchies are kept.
                AbstractMDXSet set = (AbstractMDXSet) factory.createNode( OLAPNodeTypeEnum.COGMDX_EMPTYSET );
                BaseHierarchy baseHierarchy = (BaseHierarchy) factory.createNode( OLAPNodeTypeEnum.MDX_BASE_HIERARCHY );
                baseHierarchy.bind( hierarchy );
                set.addChild( baseHierarchy );
                edge.addChild( set );
                query.addChild( edge );
            }
        }

        // FROM is added after the edges, so it always ends up as the last child.
        query.addChild( from );
    }

    private void replaceParentWithOtherChild( 
            IXQEQueryNode parent, IXQEQueryNode child )
    {
        if( parent.getNumberChildren() != 2 )
        {
           parent.throwInternalError( "getNumberChildren() != 2" );
        }
        IXQEQueryNode otherChild;
        // The other child of the two is kept; for example, when the constant is at position 1,
        // child 0 takes the parent's place.
        if( parent.getPositionOfChild( child ) == 1 )
        {
            otherChild = parent.getChild( 0 );
        }
        else
        {
            otherChild = parent.getChild( 1 );
        }
        
        parent.exchange( otherChild, false );
    }
}
