package com.norbevia.xqe.transformation.ma.convertMAQuery;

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
import com.norbevia.xqe.transformation.ma.MAMetadataItem;

/**
 * Converts a member MAMetadataQuery against a level or hierarchy to a V5QuerySet.
 */
public class MAQuerytoV5QueryforLevelOrHierarchy extends WithSingleStartAt
{

    public MAQuerytoV5QueryforLevelOrHierarchy()
    {
        mName = "Convert MAMetadataQuery to V5QuerySet."; //$NON-NLS-1$ 
        mPassNumbers = new int[] { 2 };
        mTypes = new int[] { MANodeTypeEnum.MA_COLLECTION };
    }

    /**
     * Check if the given node is suitable for the transformation. It must be a
     * simple node and a it must be a member query.
     * 
     * @param node
     *            the node to check
     * @return true if the node is the correct node and it is a member query. false
     *         otherwise.
     */
    @Override
    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment )
    {
        if ( !super.passesNodeCondition( node, environment ) )
        {
            return false;
        }

        XQETrace trace = environment.getTrace( );

        MAMetadataQuery maQuery = getMAMetadataQuery( node );

        // Explicit-member and member-search queries go to other transformations; every other query
        // that passes the base checks is accepted here.
        if ( maQuery.isExplicitMemberQuery() )
        {
            traceNodeCondition( false, "The MA Query is an explicit member query.", trace );
            return false;
        }
        else if (maQuery.isMemberSearchMAQuery()) 
        {
            traceNodeCondition( false, "The MA Query is a member search query.", trace );
            return false;
        } else {
            traceNodeCondition( true, "The MA Query is member query against a level or hierarchy.", trace ); //$NON-NLS-1$
            return true;
        }
    }

    /**
     * @param node
     * @param refItem
     * @param factory
     * @param maQuery 
     */
    @Override
    public AbstractV5Set buildFilterOrOtherSetExpr(IXQEQueryNode node, String refItem, IXQENodeFactory factory,
            MAMetadataQuery maQuery)
    {
        // This assumes the query has a referenced meta item; when getReferencedMetaItem returns
        // null, getMetadata throws.
        MAMetadataItem metaItem = maQuery.getReferencedMetaItem();
        IMetadata metadata = metaItem.getMetadata();
        // Only a hierarchy uses levels at LEVEL_INDEX; a level or other reference calls members on
        // the reference directly.
        boolean  isHierarchy = metadata instanceof IHierarchy;
        V5MembersFunction v5Members = buildV5MemberFunction(refItem,isHierarchy, factory);        

        return v5Members;
    }
   
    
}
