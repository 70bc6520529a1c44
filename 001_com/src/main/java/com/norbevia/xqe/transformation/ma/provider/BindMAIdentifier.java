/*
 * Binds an MA member query to the model by writing unique names onto its member collection.
 * passesNodeCondition adds to the MemberTransformation checks: the node must be a member query,
 * its collection must not yet carry dimensionUniqueName, and it must not be an SAP variable query.
 * apply then writes the hierarchy and dimension unique names, calls the subclass hook
 * setLevelAndMember, and sets the key date for BW. Once apply has stored dimensionUniqueName, the
 * same collection fails the condition on a later check, so binding happens once.
 */
package com.norbevia.xqe.transformation.ma.provider;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MAMetadataQuery;
import com.norbevia.xqe.ast.maExp.MACollection;
import com.norbevia.xqe.ast.maExp.MASimpleNode;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.ma.MAMetadataItem;

/**
 * Bind meta item to MA query for member query.
 */

public abstract class BindMAIdentifier extends MemberTransformation {
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env) {
        if (!super.passesNodeCondition(node, env))
            return false;

        XQETrace trace = env.getTrace();
        // The cast assumes every node this rule is offered is an MASimpleNode.
        MASimpleNode simpleNode = (MASimpleNode) node;
        if (!(simpleNode.isMemberQuery())) {
            traceNodeCondition(false, "The MACollection is not a member MACollection.", trace);
            return false;
        }

        MAMetadataQuery maQuery = simpleNode.getMAMetadataQuery();

        // For a collection node the node itself is used; otherwise the query's own member
        // collection is used.
        MACollection memberCollection = getMAMemberCollection(node, maQuery);

        // if dimensionUniqueName is already set, then the binding is done
        if (null != memberCollection.getPropertyValue("dimensionUniqueName")) {
            traceNodeCondition(false, "Binding is already done.", trace);
            return false;
        }

        if (maQuery.isSAPVariableMAQuery()) {
            traceNodeCondition(false, "The MAMetadataQuery is SAP variable query.", trace);
            return false;
        }

        return true;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env) {

        MASimpleNode simpleNode = (MASimpleNode) node;
        MAMetadataQuery maQuery = simpleNode.getMAMetadataQuery();
        MAMetadataItem metaItem = maQuery.getReferencedMetaItem();
        MACollection memberCollection = getMAMemberCollection(node, maQuery);
        String type = getMADatasourceType(env);

        // set hierarchy and dimension unique name
        IHierarchy hierarchy = metaItem.getHierarchy();

        // Without a hierarchy neither name is written, so the "already done" check will not stop a
        // later evaluation of the same collection.
        if (hierarchy != null) {
            String hun = hierarchy.getUniqueName();
            String dun = hierarchy.getDimension().getUniqueName();
            memberCollection.setPropertyValue("hierarchyUniqueName", hun);
            memberCollection.setPropertyValue("dimensionUniqueName", dun);
        }

        // The subclass hook runs whether or not a hierarchy was found.
        setLevelAndMember(maQuery, env);

        //If SAP BW, set the key date in metaItem
        if (type.equals("BW")) {
            metaItem.setKeyDate(env);
        }

    }

    abstract void setLevelAndMember(MAMetadataQuery maQuery, PlanningEnvironment env);
}
