/*
 * Checks a V5 query for member unique names whose binding failed, records each one in the
 * request's missing-member map, and then aborts planning with a MissingMemberException.
 * passesNodeCondition returns true only when the query holds at least one failed MUN and the
 * missing-member map is still empty. apply then walks the same MUN descendants, adds a
 * MissingMember entry and a planning response message for each failure, and throws once at the
 * end.
 */
package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.util.V5MunUtil;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.missingMember.MissingMember;
import com.norbevia.xqe.query.missingMember.MissingMemberException;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Map;

/**
 * To validate the mun binding.
 * If binding is failed, we will add that mun to msising member list, and return proper message to client.
 *
 */
public final class ValidateMUNBinding extends Transformation
{
    public ValidateMUNBinding()
    {
        mName = "Validate whether the mun binding is succesful.";
        // Runs in the binding library's MUN validation pass, numbered right after the
        // embedded-filter pass and before query items are bound.
        mPassNumbers = new int[] { V5BindingTransformationLibrary.VALIDATE_V5_MUN_BINDING_PASS_NUMBER };
        // applies to V5 queries
        mTypes = new int[] { V5NodeTypeEnum.QUERY };
    }

    public void apply( IXQEQueryNode node, PlanningEnvironment planningEnv )
    {
        RequestEnvironment reqEnv = planningEnv.getRequestEnvironment();
        Map<String, MissingMember> missingMemberList = reqEnv.getRequestMissingMembers();

        V5Query query = (V5Query)node;
        // Never changes, so every missing-member response message is sent with severity 0.
        int severity = 0 ;
        // Overwritten on each failure, so after the loop it holds the native name of the last
        // failed MUN. Only that name goes into the exception, although every failure is recorded.
        String munToThrow = null;

        // all V5 member unique names in the query
        IXQEQueryNode[] muns = query.getDescendantsOfType( V5ExpNodeTypeEnum.V5_EXP_MEMBER_UNIQUE_NAME , false );
        for(int idx =0; idx < muns.length; idx++)
        {
            V5MemberUniqueName v5Mun = (V5MemberUniqueName)muns[idx];
            if(V5MunUtil.isMunBindingFailed(v5Mun))
            {
                // the data item holding the mun
                IXQEQueryNode dataItem = v5Mun.getAncestorOfType( V5NodeTypeEnum.DATAITEM );
                MissingMember tNodeMM = new MissingMember();
                String queryName = (String) query.getPropertyValue( "name" );
                // A MUN that sits outside any data item is recorded under the data item name
                // "unknown".
                String dataItemName = dataItem != null ? (String) dataItem.getPropertyValue( "name" ): "unknown";
                tNodeMM.setQueryName( queryName );
                tNodeMM.setRefDataItem( dataItemName );
                String mun = v5Mun.getNativeName();
                munToThrow = mun;
                // Keyed by native name, so the same MUN failing in data items A and B leaves one
                // entry, pointing at B, but two response messages.
                missingMemberList.put( mun, tNodeMM );
                ResponseMessage thisMessage = new ResponseMessage( severity, ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, XQEMessageKeys.PLN_MissingMembers, mun );
                planningEnv.getResponseMessageFolder().appendPlanningResponseMessage( thisMessage );
            }
        }

        if(munToThrow != null)
        {
            // Thrown only after the loop, so every failed MUN is already in the map and the
            // message folder when planning stops.
            throw new MissingMemberException( reqEnv, munToThrow );
        }
    }

    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment planningEnv )
    {
        // Stays false for both early returns below: no failed MUN, or missing members already
        // recorded.
        boolean status = false;
        boolean hasInvalidMunModelRef = false;

        XQETrace trace = planningEnv.getTrace();
        V5Query query = (V5Query) node;
        
        IXQEQueryNode[] muns = query.getDescendantsOfType( V5ExpNodeTypeEnum.V5_EXP_MEMBER_UNIQUE_NAME, false );
        // Does not stop at the first failure; the flag only needs one hit, but the loop still
        // visits every MUN.
        for ( int idx = 0; idx < muns.length; idx++ )
        {
            V5MemberUniqueName v5Mun = (V5MemberUniqueName) muns[idx];
            if ( V5MunUtil.isMunBindingFailed( v5Mun ))
            {
                hasInvalidMunModelRef = true;
            }
        }
        
        if ( hasInvalidMunModelRef == false )
        {
        	traceNodeCondition( status, "The members in the query are valid mun.", trace );
            return status;
        }
        
        RequestEnvironment reqEnv = planningEnv.getRequestEnvironment();
        Map<String, MissingMember> missingMemberList = reqEnv.getRequestMissingMembers();
        
        // if the missing member list already holds muns, they were validated before;
        // avoid appending the response messages twice
        if(missingMemberList.size() > 0 )
        {
        	traceNodeCondition( status, "Muns already validated.", trace );
        	return status;
        }
        
        status = true;
        traceNodeCondition( status, "The query has invalid mun, need to add it to missing member list.", trace );
        return status;
    }
}
