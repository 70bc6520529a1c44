/*
 * Binds an explicit member reference by writing the meta item's member unique name onto the MA
 * member collection, so a metadata call can use it directly. It runs in pass 2 on constraint and
 * collection nodes. It accepts only explicit member queries and member operators against an SAP
 * variable. That test is the exact opposite of the one in BindMAMultiPartIdentifier, so a node
 * that passes the shared checks is taken by exactly one of the two binders. For Essbase the level
 * unique name is also written.
 */
package com.norbevia.xqe.transformation.ma.provider;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MAMetadataQuery;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.maExp.MACollection;
import com.norbevia.xqe.ast.maExp.MASimpleNode;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.ma.MAMetadataItem;

/**
 * Set Member Unique Name for MA query to use generate metadata call directly.
 */
public class BindMAMemberUniqueName extends BindMAIdentifier {

    public BindMAMemberUniqueName() {
        mName = "Bind Member Unique Name for SAP or Essbase.";
        mPassNumbers = new int[] { 2 };
        mTypes = new int[] { MANodeTypeEnum.MA_CONSTRAINT, MANodeTypeEnum.MA_COLLECTION };
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env) {

        if (!super.passesNodeCondition(node, env))
            return false;

        XQETrace trace = env.getTrace();
        MAMetadataQuery maQuery = ((MASimpleNode) node).getMAMetadataQuery();

        if (maQuery.isExplicitMemberQuery() || maQuery.isSAPVariableMemberOperator()) {
            traceNodeCondition(true, "This Norbevia MUN need to be resolved.", trace);
            return true;
        }

        traceNodeCondition(false,
                "The MAMetadataQuery is NOT an explicit member query or an explicit member operation against an SAP variable.",
                trace);
        return false;
    }

    @Override
    void setLevelAndMember(MAMetadataQuery maQuery, PlanningEnvironment env) {

        MACollection memberCollection = maQuery.getMemberCollection();
        MAMetadataItem metaItem = maQuery.getReferencedMetaItem();

        //Set memberUniqueName for MA query to use generate metadata call directly
        String mun = metaItem.getMemberUniqueName();
        memberCollection.setPropertyValue("memberUniqueName", mun);
        String type = getMADatasourceType(env);

        // Only Essbase gets levelUniqueName; every other type stops after the member unique name.
        if (!DataSourceTypeEnum.isEssbase(type)) {
            return;
        }

        //Set levelUniqueName for Essbase.
        String lun = null;
        ILevel level = metaItem.getLevel();
        if (level != null) {
            lun = level.getUniqueName();
        }
        // When the meta item has no level, levelUniqueName is still written, with a null value.
        memberCollection.setPropertyValue("levelUniqueName", lun);

    }

}
