/*
 * Collects the members related to one member according to a bit-flag tree operation, then filters
 * them through the cube's security manager. getRelationsOf checks the flags in a fixed order
 * (ancestors, parent, siblings, self, children, then either after-descendants or leaves) and
 * appends to one insertion-ordered set, so the result order follows that sequence and a member
 * found twice appears once. addParent and addChildren step past members that security hides,
 * recursing to the nearest visible relatives. recursiveAddDescendants walks the hierarchy
 * depth-first and loads children on demand.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.IOrderedMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.set.ListOrderedSet;

/**
 * ROLAPMemberOperations
 *
 * Utility class for ROLAPMember operations
 */
public final class ROLAPMemberOperations
{

    /**
     * Descendant modes for recursiveAddDescendants
     */
    private static final String AFTER = "AFTER"; //$NON-NLS-1$
    /**
     * Both modes are compared case-insensitively in recursiveAddDescendants; AFTER outputs every
     * member below the start, LEAVES only childless members or those at the target depth.
     */
    private static final String LEAVES = "LEAVES"; //$NON-NLS-1$
    


    /**
     * get the relations of a member.
     * 
     * @param theMember -- the member whose relations are retrieved.
     * @param treeOp -- a tree enumeration property defining the type of relation to retrieve.
     * @param includeCalcMembers -- whether calculated member should be included (if applicable)
     * @param relationList -- the list of retrieved members.
     */
    public static void getRelationsOf(IMember theMember, int treeOp, boolean includeCalcMembers,
            ArrayList<IMember> relationList)
    {
        // The caller's list is emptied first, so it ends up holding only this call's result.
        relationList.clear();

        Cube cube = (Cube) theMember.getLevel().getDimension().getCube();
        // The manager may be null; isRestricted then reports nothing as restricted and the final
        // applySecurity step is skipped.
        SecurityManagerInterface securityManager = cube.getSecurityManager(null);
        // ListOrderedSet gives set semantics with insertion order: adding a member already present
        // is ignored, so overlaps between flags, such as self returned again among siblings,
        // appear once.
        Collection<IMember> inputList = CollectionCast.uncheckedCast(ListOrderedSet
                .decorate(new ArrayList()));
        Collection<IMember> runningList = CollectionCast.uncheckedCast(ListOrderedSet
                .decorate(new ArrayList()));

        // inputList only ever holds theMember, so each loop over it below runs exactly once.
        inputList.add(theMember);

        // A treeOp of zero or below gathers nothing, and the result is empty.
        if (treeOp > 0)
        {
            // handle modifiers: ancestors (0x20)
            if ((treeOp & 0x20) == 0x20)
            {
                for (Iterator iter = inputList.iterator(); iter.hasNext();)
                {
                    IMember currentMember = (IMember) iter.next();
                    ArrayList<IMember> ancestorList = new ArrayList<IMember>();
                    // With the parent bit also set, the walk starts one level up so the direct
                    // parent is left to the parent block below; for C under B under A, 0x20|4
                    // yields A here and B from addParent, giving A, B.
                    if ((treeOp & 4) == 4)
                    {
                        // we need to fetch the parent and continue up the chain
                        currentMember = currentMember.getParent();
                    }

                    // Ancestors are gathered bottom-up; with 0x20 alone, C under B under A gives
                    // [B, A].
                    while (currentMember != null)
                    {
                        // get this members parent
                        currentMember = currentMember.getParent();
                        // add parent to array
                        if (currentMember != null)
                        {
                            ancestorList.add(currentMember);
                        }
                    }
                    // reverse the order of the returned array so that [All] is
                    // first
                    for (int ancestorIdx = ancestorList.size() - 1; ancestorIdx >= 0; ancestorIdx--)
                    {
                        // Walking the list backwards adds the topmost ancestor first, so [B, A]
                        // becomes A, B.
                        runningList.add(ancestorList.get(ancestorIdx));
                    }
                }
            }

            // parent (4)
            if ((treeOp & 4) == 4)
            {
                for (Iterator iter = inputList.iterator(); iter.hasNext();)
                {
                    // addParent may skip a hidden parent and add the nearest visible ancestor
                    // instead.
                    addParent((IMember) iter.next(), runningList, securityManager);
                }
            }

            // siblings (2)
            if ((treeOp & 2) == 2)
            {
                for (Iterator iter = inputList.iterator(); iter.hasNext();)
                {
                    boolean includeSelf=false;
                    IMember member = (IMember) iter.next();

                    // self (8) is consumed here so it is not added again below
                    if ((treeOp & 8) == 8)
                    {
                        includeSelf = true;
                        // Clearing the self bit here stops the self block below from running,
                        // since getSiblings already includes the member when asked.
                        treeOp ^= 8;
                    }

                    try
                    {
                        // Any MetadataException from getSiblings is rethrown unchecked, so it
                        // escapes getRelationsOf.
                        IMember[] a = member.getSiblings(includeSelf);
                        for (int i = 0; i < a.length; i++)
                        {
                            runningList.add(a[i]);
                        }
                    }
                    catch (MetadataException e)
                    {
                        throw new XQERuntimeException(e);
                    }
                    
                    if(includeCalcMembers)
                    {
                        // Calculated siblings come from the parent's calculations; a member with
                        // no parent falls back to its level's calculated members.
                        IMember parentMember = member.getParent();

                        if ( parentMember == null )
                        {
                            ILevel level = member.getLevel();
                            List<ROLAPCalculatedMember> calcMembers = ((ROLAPLevel)level).getROLAPCalculatedMembers(true);
                            
                            // Without self requested, a calculated member must not list itself
                            // among its calculated siblings.
                            if ( member.isCalculatedMember() && includeSelf == false ) {
                                calcMembers.remove(member);
                            }
                                                        
                            // On the first level every level calculation is a sibling; on deeper
                            // levels only parentless calculated members are added.
                            if ( level.getIndex() == 0 ){
                                runningList.addAll(calcMembers);
                            } else{
                                for ( CalculatedMember calcMember : calcMembers ){
                                    if ( calcMember.getParent() == null ){
                                        runningList.add(calcMember);
                                    }
                                }
                            }                            
                        }
                        else
                        {
                            List<ROLAPCalculatedMember> calcMembers = ((IROLAPMember)parentMember).getROLAPCalculatedMembers(true);
                            
                            if ( member.isCalculatedMember() && includeSelf == false ) {
                                calcMembers.remove(member);
                            }
                            
                            runningList.addAll( calcMembers );
                        }
                    }
                }
            }

            // self (8)
            if ((treeOp & 8) == 8)
            {
                // Runs only when the siblings block has not consumed the self bit.
                for (Iterator iter = inputList.iterator(); iter.hasNext();)
                {
                    IMember member = (IMember) iter.next();
                    runningList.add(member);
                }
            }

            // children (1), unless after descendants (0x10) is requested
            if ((treeOp & 1) == 1)
            {
                // Children are skipped when after-descendants is requested, because that walk
                // already outputs the children.
                if ((treeOp & 0x10) != 0x10)
                {
                    for (Iterator iter = inputList.iterator(); iter.hasNext();)
                    {
                        IMember member = (IMember) iter.next();
                        addChildren(member, runningList, includeCalcMembers, securityManager);
                    }
                }
            }

            // after descendants (0x10)
            if ((treeOp & 0x10) == 0x10)
            {
                for (Iterator iter = inputList.iterator(); iter.hasNext();)
                {
                    IMember member = (IMember) iter.next();
                    ArrayList descendants = new ArrayList();
                    // Starting at depth 0 in AFTER mode, the member itself is not output, and each
                    // non-filler level lowers the depth, so M (0) gives child C (-1) and
                    // grandchild G (-2), all output.
                    recursiveAddDescendants((IMemberCubics) member,
                                            0,
                                            AFTER,
                                            false,
                                            includeCalcMembers,
                                            descendants);
                    for (int k = 0; k < descendants.size(); k++)
                    {
                        IMember desc = (IMember) descendants.get(k);
                        runningList.add(desc);
                    }
                }
            }
            // leaf members (0x200)
            else if ((treeOp & 0x200) == 0x200)
            {
                for (Iterator iter = inputList.iterator(); iter.hasNext();)
                {
                    IMember member = (IMember) iter.next();
                    ArrayList descendants = new ArrayList();
                    // Depth -1 in LEAVES mode never reaches zero, so only members without real or
                    // included calculated children are output.
                    recursiveAddDescendants((IMemberCubics) member,
                                            -1,
                                            LEAVES,
                                            false,
                                            includeCalcMembers,
                                            descendants);
                    // A childless member is its own leaf, so it is removed to keep only
                    // descendants.
                    descendants.remove(member);
                    for (int k = 0; k < descendants.size(); k++)
                    {
                        IMember desc = (IMember) descendants.get(k);
                        runningList.add(desc);
                    }
                }
            }
        }

        // apply security to the collected members
        IMember[] cubicsResult = runningList.toArray(new IMember[0]);
        if (securityManager != null)
        {
            // Security is applied once more to the whole collected set, against the starting
            // member's hierarchy.
            cubicsResult = securityManager.applySecurity(cubicsResult, theMember.getHierarchy());
        }
        for (int j = 0; j < cubicsResult.length; j++)
        {
            relationList.add(cubicsResult[j]);
        }
    }

    /**
     * Adds the child's parent, or, if security hides it, keeps climbing until a visible ancestor
     * is found; nothing is added when the chain reaches the root.
     */
    private static void addParent(IMember child, Collection<IMember> runningList,
            SecurityManagerInterface securityManager)
    {
        IMember parent = child.getParent();
        if (parent != null)
        {
            if (isRestricted(parent, securityManager))
            {
                addParent(parent, runningList, securityManager);
            }
            else
            {
                runningList.add(parent);
            }
        }
    }

    /**
     * Adds the parent's children, replacing each hidden child by its own visible children
     * recursively, so visible grandchildren take its place.
     */
    private static void addChildren(IMember parent, Collection<IMember> runningList,
            boolean includeCalculatedMembers, SecurityManagerInterface securityManager)
    {
        IMember[] children = parent.getChildMembers();
        for (int i = 0; i < children.length; i++)
        {
            IMember child = children[i];
            if (isRestricted(child, securityManager))
            {
                addChildren(child, runningList, includeCalculatedMembers, securityManager);
            }
            else
            {
                runningList.add(child);
            }
        }

        if ( includeCalculatedMembers )
        {
            // The parent must implement IROLAPMember here; hidden calculated children are dropped
            // without descending into them.
            List<ROLAPCalculatedMember> calculatedChildren = ((IROLAPMember) parent).getROLAPCalculatedMembers(true);
            for ( IMember child : calculatedChildren )
            {
                if (!isRestricted(child, securityManager))
                {
                    runningList.add(child);
                }
            }
        }
    }

    /**
     * A member is restricted when applying security to a one-element array leaves nothing.
     */
    private static boolean isRestricted(IMember member, SecurityManagerInterface securityManager)
    {
        if (securityManager != null)
        {
            IMember[] members = new IMember[] { member };
            IHierarchy hier = null;
            if (member != null)
            {
                hier = member.getHierarchy();
            }
            members = securityManager.applySecurity(members, hier);
            return members.length == 0;
        }

        return false;
    }

    /**
     * Depth counts down per non-filler level: in LEAVES mode a member is output when depth reaches
     * 0 or it has no children; in AFTER mode every member below the start is output.
     */
    private static void recursiveAddDescendants(IMemberCubics member, int depth, String flags,
            boolean includeFillerMembers, boolean includeCalcMembers, ArrayList<IMember> output)
    {
        // Cleared once a member is output as a leaf so its subtree is not walked.
        boolean recurse = true;

        if (flags.equalsIgnoreCase(LEAVES))
        {
            // At the target depth the member is output whatever children it has, ending descent on
            // that branch.
            if (depth == 0)
            {
                if (!member.isFillerMember() && !member.isHidden())
                {
                    output.add(member);
                    recurse = false;
                }
            }
            else if (depth < 0)
            {
                if(!member.hasGotAllChildren())
                {
                    // Children are loaded lazily before they are counted.
                    member.getChildMembers();
                }
                IOrderedMap<IMember> children = member.getChildrenOrderedMap();
                int childrenCount = children == null ? 0 : children.size();
                List<ROLAPCalculatedMember> calcMembers = null;
                if ( includeCalcMembers )
                {
                    calcMembers = ((IROLAPMember) member).getROLAPCalculatedMembers(true);
                    // Calculated members count as children, so a member with only calculated
                    // children is not a leaf.
                    childrenCount += calcMembers.size();
                }

                if (childrenCount == 0)
                {
                    // A filler or hidden leaf is not output, and recursion continues into its
                    // nonexistent children harmlessly.
                    if (!member.isFillerMember() && !member.isHidden())
                    {
                        output.add(member);
                        recurse = false;
                    }
                }
            }
            else if (depth > 0)
            {
                // Same leaf test as the negative-depth case, for members above the target depth
                // that run out of children early.
                if(!member.hasGotAllChildren())
                {
                    member.getChildMembers();
                }
                IOrderedMap<IMember> children = member.getChildrenOrderedMap();
                int childrenCount = children == null ? 0 : children.size();
                List<ROLAPCalculatedMember> calcMembers = null;
                if ( includeCalcMembers )
                {
                    calcMembers = ((IROLAPMember) member).getROLAPCalculatedMembers(true);
                    childrenCount += calcMembers.size();
                }

                if (childrenCount == 0)
                {
                    if (!member.isFillerMember() && !member.isHidden())
                    {
                        output.add(member);
                        recurse = false;
                    }
                }
            }
        }
        else if (flags.equalsIgnoreCase(AFTER))
        {
            // Only members strictly below the start are output, since the start is at depth 0.
            if (depth < 0)
            {
                if (!member.isFillerMember() && !member.isHidden())
                {
                    output.add(member);
                }
            }
        }

        if (recurse)
        {
            // Filler members do not use up a level unless includeFillerMembers is set, so depth
            // counts only real levels.
            if (!member.isFillerMember() || includeFillerMembers)
            {
                depth = depth - 1;
            }

            // Children are fetched if not yet all loaded, so the ordered map read next is
            // complete.
            if (!member.hasGotAllChildren())
            {
                member.getChildMembers();
            }
            IOrderedMap<IMember> children = member.getChildrenOrderedMap();

            if (children != null)
            {
                for (IMember child : children)
                {
                    recursiveAddDescendants((IMemberCubics) child, depth, flags,
                            includeFillerMembers, includeCalcMembers, output);
                }
            }
            if ( includeCalcMembers )
            {// add the calc members too
                // Calculated members are appended after this member's real descendants, with no
                // filler, hidden or depth check, in both modes.
                output.addAll(((IROLAPMember) member).getROLAPCalculatedMembers(true));
            }
        }
    }
}
