/*
 * A pass-6 transformation on V5 query-set nodes that switches the metadata connection for a query
 * set. passesNodeCondition first rejects a set that already carries the SWITCH_METADATA_CONNECTION
 * property. It then asks a helper whether a switch is needed: the mod-query helper when the set
 * has any MODQUERY descendant, and the multi-model helper otherwise. apply marks the set and then
 * calls the same helper's switch method, chosen by the same descendant test.
 */
package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.moser.util.ConvertModQueryToV5QueryUtil;
import com.norbevia.xqe.transformation.v5.util.V5MultiModelsUtil;

public final class SwitchMetadataConnectionforExecuteValidateCommand
    extends Transformation
{
    
    public SwitchMetadataConnectionforExecuteValidateCommand()
    {
        super();
        mName = "Switch the metadata connection fro execute and validate command";
        mPassNumbers = new int[] { 6 };
        // V5 query set node type
        mTypes = new int[] { V5NodeTypeEnum.QUERYSET };
    }
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();
        V5QuerySet v5QuerySet = (V5QuerySet)node;
        // This is null until apply has run on this set. apply stores the Boolean.TRUE constant, so
        // the identity test below matches only a set that apply has already marked.
        Boolean isTransformation = (Boolean)v5QuerySet.getPropertyValue(SWITCH_METADATA_CONNECTION);
        if(isTransformation == Boolean.TRUE)
        {
            traceNodeCondition(false, "Switching MetadataConnection is applied.", trace);
            return false;
        }      
        boolean needToswitch=false;
        // 101079: mod query node type
        IXQEQueryNode[] modQuerys = v5QuerySet.getDescendantsOfType(V5NodeTypeEnum.MODQUERY,false);
        // The helper chosen here must agree with the one chosen in apply. Otherwise the
        // need-to-switch decision and the actual switch would follow different rules.
        if(modQuerys.length>0)
        {
            needToswitch= ConvertModQueryToV5QueryUtil.needToSwitchMetadataConnection(env, v5QuerySet);
        }
        else
        {
        	needToswitch=V5MultiModelsUtil.needToSwitchMetadataConnection(env, v5QuerySet);
        }
        if (needToswitch)
            
        {
            traceNodeCondition(true, "need to switch MetadataConnection.", trace);
            return true;
        } else
        {
            traceNodeCondition(false, "no need to switch MetadataConnection.", trace);
            return false;
        }
    }
    
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env)
    {
        V5QuerySet v5QuerySet = (V5QuerySet)node;
        // The set is marked before the switch, so any later passesNodeCondition call on this node
        // returns false at the first check.
        v5QuerySet.setPropertyValue(SWITCH_METADATA_CONNECTION, Boolean.TRUE );
        IXQEQueryNode[] modQuerys = v5QuerySet.getDescendantsOfType(V5NodeTypeEnum.MODQUERY,false);
        if(modQuerys.length>0)
        {
        	ConvertModQueryToV5QueryUtil.switchMetadataConnection(env, v5QuerySet);
        }
        else
        	V5MultiModelsUtil.switchMetadataConnection(env, v5QuerySet);

    }
    
    /**
     * This property key is shared by passesNodeCondition and apply.
     */
    public static final String SWITCH_METADATA_CONNECTION = "switchMetadataConnectionApplied";
}
