package com.norbevia.xqe.transformation.olap.slicer_detailfilter.application;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXDefaultMember;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;

/**
 * Static helpers shared by the detail filter application transformations.
 */
public class DFSLApplicationUtil {

    /**
     * Return true if the passed set is a set made up of no memebers only
     * 
     * @param mdxSet The set to be checked
     * @return True if the set is a set made up of no memebers only
     */
    public static boolean isSetANoMemberOnly(AbstractMDXSet mdxSet) {
        // Return if the set is not a MDXSet
        if(mdxSet.getType() != OLAPNodeTypeEnum.MDX_SET)
            return false;
        
        // Return if there are no members in the set
        if(mdxSet.getNumberChildren() == 0)
            return false;
        
        // Return if not all members are default members
        if(mdxSet.getNumberChildren() != mdxSet.getNumberChildrenOfType(OLAPNodeTypeEnum.MDX_DEFAULTMEMBER))
            return false;
        
        // Return if not all default members are the "none" member
        for(IXQEQueryNode child : mdxSet.getChildren()) {
            // The cast is valid because the count check above guarantees every child is of type
            // 1077.
            if(!((MDXDefaultMember)child).getPropertyIsNoMember())
                return false;
        }
            
        return true;
    }

}
