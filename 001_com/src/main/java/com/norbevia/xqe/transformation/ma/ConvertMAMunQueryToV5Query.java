package com.norbevia.xqe.transformation.ma;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MAMetadataQuery;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.ma.MARequestedPropertiesEnum;
import com.norbevia.xqe.ast.maExp.MACollection;
import com.norbevia.xqe.ast.maExp.MASimpleNode;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.ma.member.response.XMAGenerateMemberResponse;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.ma.provider.SetRestricationsForMAQuery;

import java.util.HashSet;
import java.util.Set;

/**
 * A XQE transformation which converts a metadata wrapping (ma) query for a mun to a
 * V5 query block.
 * 
 * Subclasses decide how the query block for the member response is built.
 * 
 * */
public abstract class ConvertMAMunQueryToV5Query extends  Transformation {
	
    /**
     * Constructor for ConvertMAMunQueryToV5Query, sets the aspects of this transformation.
     * 
     */
    public ConvertMAMunQueryToV5Query() {
        mName = "Convert MUN query to V5QuerySet.";
        // The transformation runs only in planning pass 2 and only on nodes of type 1101019, which
        // getMemberCollection also treats as the member collection itself.
        mPassNumbers = new int[] { 2 };
        mTypes = new int[] { MANodeTypeEnum.MA_COLLECTION };
    }

    /**
     * Determines whether or not we can process the mun query.
     * @param node The <code>QTE Node</code> to be modified.
     * @param environment A <code>PlanningEnvironment</code>.
     * @return true if the node is a member query with a mun query that has not been generated yet.
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();

        // The cast assumes every node of the registered type is an MASimpleNode; any other type
        // would throw ClassCastException here.
        if (!((MASimpleNode) node).isMemberQuery()) {
            traceNodeCondition(false, "The metadata query is not a member query.", trace);
            return false;
        }

        MAMetadataQuery maMetadataQuery = getMAMetadataQuery(node);

        if (null == maMetadataQuery) {
            traceNodeCondition(false, "This is not an MA Query .", trace);
            return false;
        }

        if (null == maMetadataQuery.getMunQuery()) {
            traceNodeCondition(false, "The MA Query is not a MUN query.", trace);
            return false;
        }

        // A MUN query with no referenced metadata item falls through to the final rejection.
        MAMetadataItem mdi = maMetadataQuery.getReferencedMetaItem();
        if (null != mdi) {
            // Query items are left to other transformations; only references to non query-item
            // metadata are converted here.
            if (mdi.getMetadata() instanceof IQueryItem) {
                traceNodeCondition(false, "The start_at ref is a query item", trace);
                return false;
            } else if (maMetadataQuery.getDescendantsOfType(XNodeTypeEnum.XMDX, false).length != 0) {
                traceNodeCondition(false, "The MDX node has already been generated.", trace);
                return false;
            } else if (maMetadataQuery.getDescendantsOfType(XNodeTypeEnum.XMAGENERATEMEMBERRESPONSE, false).length != 0) {
                traceNodeCondition(false, "The Query has already been generated.", trace);
                return false;
            } else {
                traceNodeCondition(true, "The MAMetadataQuery is a MUN query.", trace);
                return true;
            }
        }
        
        traceNodeCondition(false, "Not a member query.", trace);
        return false;
    }
    
    /**
     * Helper method to get the <code>MAMetadataQuery</code> 
     * @param node The IXQEQueryNode to extract this information from.
     * @return MAMetadataQuery the <code>MAMetadataQuery</code>
     */
    protected MAMetadataQuery getMAMetadataQuery(IXQEQueryNode node) {
        return ((MASimpleNode) node).getMAMetadataQuery();
    }

    /**
     * Get the <code>MemberCollection</code> for this query.
     * @param node The IXQEQueyNode to extract the member collection from.
     * @return MACollection A <code>MACollection</code> representing the member collection for this query.
     */
    protected MACollection getMemberCollection(IXQEQueryNode node) {
        // When the node is itself the collection it is returned directly; otherwise the collection
        // is taken from the metadata query.
        if (node.getType() == MANodeTypeEnum.MA_COLLECTION) {
            return (MACollection) node;
        }
        return getMAMetadataQuery(node).getMemberCollection();
    }

    /**
     * Initializes the member response that will be rendered as the XQuery block.
     * @param xMemberResponse A reference to the member response. 
     * @param environment A <code>PlanningEnvironment</code>.
     * @param maMetadataQuery A <code>MAMetadataQuery</code> to extract information from.
     * @param memberCollection A <code>memberCollection</code> of the members.
     */
    protected void initializeMemberResponse(XMAGenerateMemberResponse xMemberResponse,
            PlanningEnvironment environment,
            MAMetadataQuery maMetadataQuery,
            MACollection memberCollection)             
    {
        Set<MARequestedPropertiesEnum> requiredProperties = new HashSet<MARequestedPropertiesEnum>();
        // The requested properties are collected from the collection before the response is
        // attached and then given to the response.
        SetRestricationsForMAQuery.addMemberProperties(memberCollection,requiredProperties);        
        memberCollection.addChild(xMemberResponse);        
        xMemberResponse.setMemberProperties(requiredProperties);
        // The response is flagged as a MUN query result rather than an explicit member list.
        xMemberResponse.setPropertyValue("explicitMember", false);
        xMemberResponse.setPropertyValue("munQuery", true);
    }
    
    /**
     * Converts the MUN query to a V5Query.
     * @param node The <code>QTE Node</code> to be modified.
     * @param environment A <code>PlanningEnvironment</code>.
     */
    public abstract void apply(IXQEQueryNode node, PlanningEnvironment environment);
    
}
