/*
 * Handles explicit member queries. It builds either the start-at member alone or its children,
 * capped by head, and then puts a union with the start-at member in front. It also records the
 * start-at member as the single requested member on the response. It runs only after the shared
 * checks of its parent pass, and it rejects member search queries before accepting explicit ones.
 */
package com.norbevia.xqe.transformation.ma;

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
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.ma.member.response.XMAGenerateMemberResponse;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;

public class ConvertMAQuerytoV5QueryforExplicitMember extends WithSingleStartAt
{

    public ConvertMAQuerytoV5QueryforExplicitMember()
    {
        // The pass number and node type match those of the level-or-hierarchy transformation;
        // passesNodeCondition tells the two apart by isExplicitMemberQuery.
        mName = "Convert Explicit Member MAMetadataQuery to V5QuerySet."; //$NON-NLS-1$
        mPassNumbers = new int[] { 2 };
        mTypes = new int[] {
            MANodeTypeEnum.MA_COLLECTION
        };
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        if (!super.passesNodeCondition(node, environment))
        {
            return false;
        }

        XQETrace trace = environment.getTrace();

        MAMetadataQuery maMetadataQuery = getMAMetadataQuery(node);

        // Search is checked first, so a query that is both a member search and explicit is
        // rejected here.
        if (maMetadataQuery.isMemberSearchMAQuery())
        {
            traceNodeCondition(false,
                "The MAMetadataQuery is a member search query. Other transformation should apply.", trace); //$NON-NLS-1$
            return false;
        }

        if (maMetadataQuery.isExplicitMemberQuery())
        {
            traceNodeCondition(true, "The MA Query is explicit member query.", trace); //$NON-NLS-1$
            return true;
        }
        else
        {
            traceNodeCondition(false,
                "The MAMetadataQuery is NOT a explicit member query. Other transformation will apply.", trace); //$NON-NLS-1$
            return false;
        }
    }

    @Override
    public AbstractV5Set buildFilterOrOtherSetExpr(IXQEQueryNode node, String startAtRef, IXQENodeFactory factory, 
                                                         MAMetadataQuery maMetadataQuery)
    {
        AbstractV5Set v5Set = null;
        // a depth of at most one gives the member itself, otherwise its children
        String stringDepth = (String) maMetadataQuery.getPropertyValue("Depth");
        // A null or empty Depth falls to the children branch, and a non-numeric Depth throws
        // NumberFormatException. Example: Depth "1" gives set(startAt), and Depth "3" gives
        // children(startAt).
        if (stringDepth != null && !stringDepth.equals("") && Integer.valueOf(stringDepth) <= 1) //$NON-NLS-1$
        {
            v5Set = (V5SetFunction) factory.createNode(V5ExpNodeTypeEnum.V5_EXP_SET_FCN);
            V5Expression munExpr = (V5Expression) factory.createNode(V5NodeTypeEnum.EXPRESSION);
            munExpr.setExpression(startAtRef);
            v5Set.addChild(munExpr);
        }
        else
        {
            // Neither branch returns null, so buildV5Expression never marks the query invalid for
            // this subclass.
            v5Set = (V5ChildrenFunction) factory.createNode(V5ExpNodeTypeEnum.V5_EXP_CHILDREN_FCN);
            V5Expression munExpr = (V5Expression) factory.createNode(V5NodeTypeEnum.EXPRESSION);
            munExpr.setExpression(startAtRef);
            v5Set.addChild(munExpr);
        }
        return v5Set;
    }

    @Override
    protected void buildV5Query(IXQEQueryNode node, V5Query v5Query, PlanningEnvironment environment,
                                MAMetadataQuery maMetadataQuery, MACollection memberCollection)
    {
        // The super call must come first because addRootMemberToV5Query rewraps the head function
        // it adds. With Depth "2" and start-at X the expression becomes union(set(X),
        // head(children(X), n)).
        super.buildV5Query(node, v5Query, environment, maMetadataQuery, memberCollection);
        
        // Add the root member
        addRootMemberToV5Query(v5Query, environment.getNodeFactory(), maMetadataQuery);
        

    }
    
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // super.apply attaches the response to the collection, so it is looked up there by type
        // afterwards.
        super.apply( node, environment );

        // Record the start-at member as the requested member on the response
        MACollection collection = getMemberCollection(node);
        XMAGenerateMemberResponse xMemberResponse =
            (XMAGenerateMemberResponse) collection.getFirstChildByType(XNodeTypeEnum.XMAGENERATEMEMBERRESPONSE);

        // requestedMuns is a one-element list holding the start-at reference; the null check skips
        // it when the collection has no response.
        ArrayList<String> startAtRefSingleton = new ArrayList<String>();
        startAtRefSingleton.add(getMAMetadataQuery(node).getStartAtRefValue());
        if (xMemberResponse != null)
        {
            xMemberResponse.setPropertyValue("requestedMuns", startAtRefSingleton);

        }
        
    }
}
