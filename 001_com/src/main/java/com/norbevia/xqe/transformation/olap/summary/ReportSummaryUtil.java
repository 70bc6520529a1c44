package com.norbevia.xqe.transformation.olap.summary;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * Report Summary Utility class methods.
 */
public final class ReportSummaryUtil {
    
    /**
     * Indicates if the given CogMDXReportSummary node has a single nested edge group 
     * that contains only single members, (1 and only 1 member per hierarchy on edges).
     * Single members could be members, default members and calculated member references.
     * 
     * @param node
     * @return true if necessary conditions of the above 
     * description performs otherwise false.
     */
    public static boolean oneNestedEdgeGroupThatContainsOnlySingleMembers( IXQEQueryNode node ) {
        boolean status = false;
        
        // Any node that is not a report summary yields false rather than an error.
        status = node.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY;
        if ( !status ) {
            return status;
        }
        
        // a single nested edge group 
        IXQEQueryNode[] childrenOfTypeSet = node.getChildrenOfCategory( OLAPNodeTypeEnum.ABSTRACT_MDX_SET );
        status = childrenOfTypeSet.length > 0;
        if ( !status ) {
            return status;
        }
        // Several set children are treated as an internal error, while none yields false.
        if ( childrenOfTypeSet.length != 1 ) {
            node.throwInternalError("This CogMDXReportSummary has several nested edge groups.");
        }
        
        // get the nested edge group
        IXQEQueryNode nestedEdgeGroup = childrenOfTypeSet[ 0 ]; 
        List<IXQEQueryNode> groups = new ArrayList<IXQEQueryNode>();
        groups.addAll( nestedEdgeGroup.getDescendantsOfTypeOrdered( OLAPNodeTypeEnum.COGMDX_GROUP, true ) );
        
        for (IXQEQueryNode group : groups) {
            // Count all children of type CogMDXGroup and set, 
            // if there is any other type we bail out here.
            // Sets are checked below to have only 1 member
            status = group.getNumberChildren() == group.getNumberChildrenOfTypes( new int[] { OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.MDX_SET } );
            if ( !status ) {
                return status;
            }
        }
        
        boolean hasAllGroupsWithASingleMember = true;
        List<IXQEQueryNode> sets = nestedEdgeGroup.getDescendantsOfTypeOrdered( OLAPNodeTypeEnum.MDX_SET, false );
        for (IXQEQueryNode set : sets) {
            // A set outside a group, or one with other than exactly one child, means the edge is
            // not made of single members.
            if ( set.getParent().getType() != OLAPNodeTypeEnum.COGMDX_GROUP ) {
                hasAllGroupsWithASingleMember = false;
                break;
            }
            if ( set.getNumberChildren() != 1 ) {
                hasAllGroupsWithASingleMember = false;
                break;
            }
            int memberType = set.getChild(0).getType();
            // only single member types are accepted
            if ( memberType != OLAPNodeTypeEnum.MDX_BASE_MEMBER &&
                 memberType != OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE &&
                 memberType != OLAPNodeTypeEnum.MDX_DEFAULTMEMBER ) { 
                hasAllGroupsWithASingleMember = false;
                break;
            }
        }
        return hasAllGroupsWithASingleMember;
    }

}
