package com.norbevia.xqe.transformation.ma.provider;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MAMetadataQuery;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.maExp.MACollection;
import com.norbevia.xqe.ast.maExp.MASimpleNode;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.metadata.TreeOperatorEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.ma.util.MetadataHelper;

import java.util.EnumSet;

/**
 * Builds the provider restriction for a plain member request and hangs the member response under
 * the node; SAP variable and member search queries are left to the sibling transformations.
 */
public class SetRestrictionsForGetMembers extends SetRestrictionsForMAQuery
{
    public SetRestrictionsForGetMembers()
    {
        // Set Constraints for the provider and build XMAMemberMatadata run tree
        mName = "Set constraints for the provider and build XMAMemberMatadata run tree.";
        // Runs in pass 2 only, on nodes of the one type listed in mTypes.
        mPassNumbers = new int[] {2};
        mTypes = new int[] {MANodeTypeEnum.MA_COLLECTION};
    }

    /**
     * This transformation only works on query nodes which that have
     * 1)their MAMetadataQuery
     * object is a member query, ie. MEMBERS node.
     * 2)it is not a SAP variable query.
     * 3)not a search query.
     * 4)the run tree is not generated yet.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // The base check already demands a bound member query whose start_at item is neither
        // measures, a calculation nor a query item, and whose run tree is not built yet.
        if (!(super.passesNodeCondition(node, environment)))
        {
            return false;
        }
        XQETrace trace = environment.getTrace();

        // Get the metadata query object.
        MAMetadataQuery maMetadataQuery = ((MASimpleNode) node).getMAMetadataQuery();
        // SAP variable queries are handled by the variable transformation, so they are turned away
        // here.
        if (maMetadataQuery.isSAPVariableMAQuery())
        {
            this.traceNodeCondition(false, "The MAMetadataQuery is an SAP variable query.", trace);
            return false;
        }
        // Search queries go to SetRestrictionsForMemberSearch; letting them through would give two
        // transformations for one node.
        if (maMetadataQuery.isMemberSearchMAQuery())
        {
            this.traceNodeCondition(false, "The MAMetadataQuery is the member search query.", trace);
            return false;
        }
        this.traceNodeCondition(true, "The MAMetadataQuery is a member query. Need to generate XMAMemberMetadata.",
            trace);
        return true;
    }

    /**
     * Adds the member unique name, path, default dimension, hierarchy and level restrictions and a
     * TreeOp on top of the common restrictions.
     */
    @Override
    public void buildRestriction(IXQEQueryNode node, PlanningEnvironment environment,
        MetadataRestriction restriction)
    {
        // Build the common restrictions in the super class
        super.buildRestriction(node, environment, restriction);

        // Get the metadata query object.
        MAMetadataQuery maMetadataQuery = ((MASimpleNode) node).getMAMetadataQuery();

        // Get the collection object in from the member function.
        MACollection memberCollection = getMAMemberCollection(node, maMetadataQuery);

        // set the memberuniqueName, path and the path type
        MetadataHelper.setRestrictionValues(memberCollection, restriction);

        // set the dum hum restriction values
        MetadataHelper.addDefaultRestriction(memberCollection, restriction,
            RestrictionType.DIMENSION_UNIQUE_NAME);
        MetadataHelper.addDefaultRestriction(memberCollection, restriction,
            RestrictionType.HIERARCHY_UNIQUE_NAME);
        MetadataHelper.addDefaultRestriction(memberCollection, restriction, RestrictionType.LEVEL_NUMBER);

        // Override TreeOp depending on input parameters like munQuery...
        String stringDepth = (String) maMetadataQuery.getPropertyValue("Depth");
        // With no member unique name no TreeOp is set at all, and the provider falls back to its
        // own default.
        String memberUniqueName = (String) memberCollection.getPropertyValue("memberUniqueName");
        if (null != memberUniqueName)
        {
            // The checks run in order and the first match wins: SAP variable member operator, then
            // munQuery, then Depth of 1, then the default.
            if (maMetadataQuery.isSAPVariableMemberOperator())
            {
                restriction.add(RestrictionType.TREEOP,
                    EnumSet.of(TreeOperatorEnum.CHILDREN));
            }
            else if (null != maMetadataQuery.getMunQuery())
            {
                // With a munQuery the member and its ancestors are asked for, never its children.
                restriction.add(RestrictionType.TREEOP,
                    EnumSet.of(TreeOperatorEnum.SELF, TreeOperatorEnum.ANCESTORS));
            }
            else if (stringDepth != null
                && !stringDepth.equals("")
                && (Integer.valueOf(stringDepth)).intValue() == 1)
            {
                restriction.add(RestrictionType.TREEOP,
                    EnumSet.of(TreeOperatorEnum.SELF));
            }
            else
            {
                restriction.add(RestrictionType.TREEOP,
                    EnumSet.of(TreeOperatorEnum.SELF, TreeOperatorEnum.CHILDREN));
            }
        }
    }
}
