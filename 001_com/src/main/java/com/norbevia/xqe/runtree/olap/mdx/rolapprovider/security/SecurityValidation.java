package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 *
 *
 * A security rule may apply to only a subset of the nodes in a hierarchy, resulting in the creation of new leaf level nodes.
 * However, if the MO model specifies a level whose nodes are supposed to have children, but after computing the nodes have no children,
 * then we have an inconsistency.
 *
 * To prevent this problem, we now need to check the hierarchy to make sure all leaf nodes (including manually created ones) are on the same levels.
 * If all the leaf nodes are on the same level as in the original un-secured hierarchy, then we are good, otherwise we flag an exception and exit.
 *
 */
public class SecurityValidation
{
    /*
     * All the new leaf nodes should be on the original leaf level. If some members from non leaf levels become leaf nodes, then the hierarchy in not balanced.
     */
    public static void validateHierarchyBalancedAtOriginalLevel(IHierarchy hierarchy, Set<IMember> deniedMembers)
            throws XQERuntimeException
    {

        // Parents already found to still have visible children are recorded here so they are not
        // checked twice.
        Set<IMember> visitedMembers = new HashSet<IMember>();

        for (IMember deniedMember : deniedMembers)
        {
            IMember member = deniedMember.getParent();

            if (null == member) // "All" member
            {
                continue;
            }

            // A parent that is itself denied is skipped; it is reached through its own parent
            // instead.
            if (deniedMembers.contains(member)) // member itself has been excluded
            {
                continue;
            }

            if (visitedMembers.contains(member)) // member has been visited before
            {
                continue;
            }

            // When all of a parent's children are denied, the parent becomes a leaf above the
            // original leaf level, which is rejected.
            if (isLeaf(member, deniedMembers))
            {
                ILevel origLeafLevel = hierarchy.getLevel(hierarchy.getLevelCount() - 1);
                throw new XQERuntimeException(
                        XQEMessageKeys.ROL_NewLeafMemberCreatedBySecurityRulesAtNewLevel, hierarchy.getName(),
                        member.getUniqueName(), origLeafLevel.getUniqueName());
            }
            else
            {
                visitedMembers.add(member);
            }
        }
    }

    /**
     * A member with null or no children counts as a leaf.
     */
    private static boolean isLeaf(IMember member, Set<IMember> deniedMembers)
    {
        boolean leaf = true;

        List<IMember> children = member.getChildren();

        if (children != null)
        {
            for (IMember child : children)
            {
                if (!deniedMembers.contains(child))
                {
                    leaf = false;
                    break;
                }
            }
        }

        return leaf;
    }
}
