package com.norbevia.xqe.transformation.ma.convertMAQuery;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MAMetadataQuery;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.maExp.MACollection;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Expression;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.AbstractV5Set;
import com.norbevia.xqe.ast.v5Exp.V5ChildrenFunction;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SetFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Converts an explicit member MAMetadataQuery to a V5QuerySet.
 */
public class MAQuerytoV5QueryforExplicitMember extends WithSingleStartAt
{

    public MAQuerytoV5QueryforExplicitMember()
    {
        mName = "Convert Explicit Member MAMetadataQuery to V5QuerySet."; //$NON-NLS-1$ 
        mPassNumbers = new int[]
        { 2 };
        mTypes = new int[]
        { MANodeTypeEnum.MA_COLLECTION };
    }

    /**
     * Check if the given node is suitable for the transformation. It must be a
     * simple node and a it must be a member query.
     * 
     * @param node
     *            the node to check
     * @return true if the node is the correct node and it is a member query. false
     *         otherwise.
     */
    @Override
    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment)
    {

        if ( !super.passesNodeCondition( node, environment ))
        {
            return false;
        }
        XQETrace trace = environment.getTrace( );
        MAMetadataQuery maQuery = getMAMetadataQuery( node );
        
        // Member search is checked before explicit members, so a query that is both is rejected
        // here.
        if ( maQuery.isMemberSearchMAQuery() )
        {
        	traceNodeCondition( false, "The MAMetadataQuery is a member search query. Other transformation should apply.", trace ); //$NON-NLS-1$
            return false;
        }
        
        if ( maQuery.isExplicitMemberQuery() )
        {
        	traceNodeCondition( true, "The MA Query is explicit member query.", trace ); //$NON-NLS-1$
            return true;
        }
        traceNodeCondition( false, "The MAMetadataQuery is NOT a explicit member query. Other transformation will apply.", trace ); //$NON-NLS-1$
        return false;
    }
    /**
     * @param node
     * @param startAtRef
     * @param factory
     * @param maQuery 
     */
    @Override
    public AbstractV5Set buildFilterOrOtherSetExpr(IXQEQueryNode node, String startAtRef, IXQENodeFactory factory, MAMetadataQuery maQuery)
    {
        AbstractV5Set setExpr = null;
        String value = null;
        
        value = (String) maQuery.getPropertyValue("Depth");
        // An empty Depth, or none at all, counts as unlimited and gives the children. A Depth that
        // is not numeric throws NumberFormatException.
        if ( value != null && !value.equals("") && Integer.valueOf(value) <= 1) {
            // Depth 0 or 1: the start member itself
            setExpr = (V5SetFunction) factory.createNode( V5ExpNodeTypeEnum.V5_EXP_SET_FCN );
            V5Expression v5Expression = (V5Expression) factory.createNode( V5NodeTypeEnum.EXPRESSION );
            v5Expression.setExpression( startAtRef );
            setExpr.addChild( v5Expression );
        } else {
            // otherwise the children of the start member
            setExpr = (V5ChildrenFunction) factory.createNode( V5ExpNodeTypeEnum.V5_EXP_CHILDREN_FCN );
            V5Expression v5Expression = (V5Expression) factory.createNode( V5NodeTypeEnum.EXPRESSION );
            v5Expression.setExpression( startAtRef );

            setExpr.addChild( v5Expression );
        
        }

        return setExpr;
    }
    
    /**
     * @param node
     * @param v5Query
     * @param environment
     * @param maQuery
     * @param memberCollection
     */
    @Override
    protected void buildV5Query(IXQEQueryNode node, V5Query v5Query,
            PlanningEnvironment environment, MAMetadataQuery maQuery, MACollection memberCollection)
    {
        super.buildV5Query(node, v5Query, environment, maQuery, memberCollection);
        //add the root
        addRootMemberToV5Query(v5Query, environment.getNodeFactory(), maQuery);
    }
    
}
