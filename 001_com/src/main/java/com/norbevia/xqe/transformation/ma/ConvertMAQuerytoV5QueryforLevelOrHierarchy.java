/*
 * Handles member queries that are neither explicit nor member search, building members() over the
 * start-at reference. When the referenced item's metadata is a hierarchy, the reference is first
 * wrapped in levels(ref, LEVEL_INDEX); otherwise members() takes the reference directly. It shares
 * pass 2 and the MA_COLLECTION node type with the explicit member transformation, and
 * isExplicitMemberQuery decides which of the two accepts a query.
 */
package com.norbevia.xqe.transformation.ma;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MAMetadataQuery;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.AbstractV5Set;
import com.norbevia.xqe.ast.v5Exp.V5MembersFunction;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

public class ConvertMAQuerytoV5QueryforLevelOrHierarchy extends WithSingleStartAt
{

    public ConvertMAQuerytoV5QueryforLevelOrHierarchy()
    {
        mName = "Convert MAMetadataQuery to V5QuerySet."; //$NON-NLS-1$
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
        
        // All explicit member query/ search member query will be handled by different 
        // transformations
        if ( maMetadataQuery.isExplicitMemberQuery() )
        {
            traceNodeCondition(false, "The MA Query is an explicit member query.", trace);
            return false;
        }

        if (maMetadataQuery.isMemberSearchMAQuery())
        {
            traceNodeCondition(false, "The MA Query is a member search query.", trace);
            return false;
        }
        
        traceNodeCondition(true, "The MAMetadataQuery is a member query, need to generate XSAPBWMemberMetadata.", trace);
        return true;
    }
    
    @Override
    public AbstractV5Set buildFilterOrOtherSetExpr(IXQEQueryNode node, String refItem, IXQENodeFactory factory, 
                                                         MAMetadataQuery maMetadataQuery)
    {
        // The referenced item must be non-null here, since getMetadata is called on it directly.
        MAMetadataItem metaItem = maMetadataQuery.getReferencedMetaItem();
        IMetadata metadata = metaItem.getMetadata();
        // Example: a hierarchy reference H gives members(levels(H, 0)), and any other metadata
        // reference R gives members(R); the result is never null.
        boolean withLevelFunction = metadata instanceof IHierarchy;
        V5MembersFunction v5Members = buildV5MemberFunction(refItem, withLevelFunction, factory);
        return v5Members;
    }
}
