/*
 * Binds a non-explicit MA member query to a level of the model by setting level properties on its
 * member collection. It runs in pass 2 on constraint and collection nodes. It accepts exactly the
 * queries BindMAMemberUniqueName rejects: those that are neither explicit member queries nor
 * member operators against an SAP variable. The hierarchy and dimension names are written by the
 * inherited apply; this class's hook adds either the level unique name or a default level number.
 */
package com.norbevia.xqe.transformation.ma.provider;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MAMetadataQuery;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.maExp.MACollection;
import com.norbevia.xqe.ast.maExp.MASimpleNode;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.ma.MAMetadataItem;

/**
 * Bind meta item to MA query for member query.
 */

public class BindMAMultiPartIdentifier extends BindMAIdentifier {

    public BindMAMultiPartIdentifier() {
        mName = "Bind multi-part identifier to the model for MA member query.";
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
            traceNodeCondition(false,
                    "The MAMetadataQuery is an explicit member query or an explicit member operation against an SAP variable.",
                    trace);
            return false;
        }

        traceNodeCondition(true, "Need to bind the meta data reference in the MAMetadataQuery.", trace);
        return true;

    }

    @Override
    void setLevelAndMember(MAMetadataQuery maQuery, PlanningEnvironment env) {

        MAMetadataItem metaItem = maQuery.getReferencedMetaItem();
        MACollection memberCollection = maQuery.getMemberCollection();
        IHierarchy hierarchy = metaItem.getHierarchy();
        ILevel level = metaItem.getLevel();

        // A known level is identified by its unique name; levelNumber is then never set.
        if (level != null) {
            String lun = level.getUniqueName();
            memberCollection.setPropertyValue("levelUniqueName", lun);
        }

        // No level specified: set the level number of the hierarchy's first level
        if (hierarchy != null && null == level) {
            boolean searchWithDescendants = metaItem.searchWithDescendants(maQuery);
            if (!searchWithDescendants) { // Search hierarchy without decendants, search only the top level if level not specified
                // The level number comes from the first level's getIndex(); if that index is 0 the
                // property is the string "0". When searching with descendants, no level property
                // is written at all.
                level = hierarchy.getLevel(0);// Default to level 0...
                memberCollection.setPropertyValue("levelNumber", Integer.toString(level.getIndex()));
            }
        }

    }

}
