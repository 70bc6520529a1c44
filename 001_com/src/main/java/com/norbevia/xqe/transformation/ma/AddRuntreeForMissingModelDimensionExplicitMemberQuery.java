package com.norbevia.xqe.transformation.ma;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MAMetadataQuery;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.maExp.MACollection;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.ma.member.response.XMAExplicitMemberResponse;
import com.norbevia.xqe.runtree.ma.member.response.XMAMemberMetadata;
import com.norbevia.xqe.trace.XQETrace;

/**
 * <p>
 * The start_at attribute of explicitMember function could refer to missing model dimension.<br/>
 * In this case, explicitMember function doesn't have MAMDSQuery child. However, exec phase
 * requires run tree for the explicitMember function.<br/>
 * </p>
 */
public class AddRuntreeForMissingModelDimensionExplicitMemberQuery extends Transformation
{
    public AddRuntreeForMissingModelDimensionExplicitMemberQuery() 
    {
        mName = "Add empty run tree to the executable MA metadata query node.";
        mPassNumbers = new int[] { 2 };
        // Only nodes of this one type are offered to this transformation, and only in pass 2,
        // after BindMAMetadataItem in pass 1 has had the chance to attach the referenced meta
        // item.
        mTypes = new int[] { MANodeTypeEnum.MA_METADATA_QUERY };
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        // 1. Run tree has not been generated.
        IXQEQueryNode[] generateMemberResponse = node.getDescendantsOfType(XNodeTypeEnum.XMAEXPLICITMEMBERRESPONSE, false);
        if ( ( generateMemberResponse != null ) && ( generateMemberResponse.length != 0 ) ) {
            traceNodeCondition(false, "XMAGenerateMemberResponse is already generated.", trace);
            return false;
        }

        // 2. The explicitMember function refers to MissingModelDimension.
        // If and only if the startAt does not have a data source after bind in model,
        // can we say that it refers to MissingModelDimension.
        // The MissingModelDimension scenario is the unique exception:
        // For all other scenarios, the run tree has been added together with the executable MA Query.
        MAMetadataQuery maNode = (MAMetadataQuery)node;
        MAMetadataItem metaItem = maNode.getReferencedMetaItem();
        // All three conditions are needed: no meta item means binding never ran, a data source
        // means normal binding succeeded, and a null member unique name would leave apply nothing
        // to restrict on.
        if ( ( metaItem != null ) && ( metaItem.getDatasource() == null ) && ( metaItem.getMemberUniqueName() != null ) )
        {
            traceNodeCondition(true, "The start_at ref could not be bound in model. The member unique name is extracted from start_at ref directly.", trace);
            return true;

        }
        traceNodeCondition(false, "Skip for all the rest cases.", trace);
        return false;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // The run tree carries only a member-unique-name restriction, because without a bound
        // dimension there is nothing else to constrain the lookup.
        MetadataRestriction maRestriction = new MetadataRestriction();
        
        // unbound startAt String
        MAMetadataQuery maMetadataQuery = (MAMetadataQuery)node;
        MAMetadataItem metaItem = maMetadataQuery.getReferencedMetaItem();
        // The meta item is non-null here only because passesNodeCondition checked it first;
        // calling apply without that check would throw.
        maRestriction.add(RestrictionType.MEMBER_UNIQUE_NAME, metaItem.getMemberUniqueName());
        
        // runtree
        IXQENodeFactory xFactory = environment.getNodeFactory();
        XMAExplicitMemberResponse xmaExplicitMemberResponse = (XMAExplicitMemberResponse)xFactory.createNode(XNodeTypeEnum.XMAEXPLICITMEMBERRESPONSE);
        // Marked false so the response is not treated as a normal explicitMember result with a
        // bound MDS query.
        xmaExplicitMemberResponse.setPropertyValue("explicitMember", Boolean.FALSE);
        
        XMAMemberMetadata xMemberMANode = (XMAMemberMetadata)xFactory.createXNode(XNodeTypeEnum.XMAMEMBERMETADATA);
        xMemberMANode.setRestrictions(maRestriction);
        xmaExplicitMemberResponse.addChild(xMemberMANode); // add the member restriction information to xmaExplicitMemberResponse.
        
        MACollection memberCollection = maMetadataQuery.getMemberCollection();
        // Attaching under the member collection is what makes the next passesNodeCondition find
        // the response and return false.
        memberCollection.addChild(xmaExplicitMemberResponse);
    }

}
