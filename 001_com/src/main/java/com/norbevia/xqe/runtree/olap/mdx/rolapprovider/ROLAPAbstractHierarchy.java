package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.i18n.NumericFormat;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MemberOperations;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.NullMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.IROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.IROLAPVirtualCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCustomBaseRelativeTimeMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCustomPTDRelativeTimeMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCustomRollingTotalRelativeTimeMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCustomSimpleRelativeTimeMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaObject;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util.V5ExpressionUtils;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual.DummyVirtualCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual.ROLAPVirtualCalculatedMeasure;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual.ROLAPVirtualCalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual.ROLAPVirtualCalculatedMemberDef;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual.ROLAPVirtualLevel;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;
import com.norbevia.xqe.util.primitive.HashMapObjectInt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * This abstract class provides shared functionality between
 * different variants of ROLAPHierarchy, such as relative time
 * members and calculated members.
*/
public abstract class ROLAPAbstractHierarchy extends Hierarchy implements IROLAPHierarchy
{

    public static final String SPACE = " ";
    private static final String COMMA = ",";
    public static final String DOT_LEFT_BRACKET = ".[";
    public static final String RIGHT_BRACKET = "]";
    public static final String LEFT_PARENTHESIS = "(";
    public static final String RIGHT_PARENTHESIS = ")";
    public static final String TO_SPACE_DATE = "to Date";
    public static final String ZERO = "0";
    public static final String RIGHT_PAREN_MINUS_LEFT_PARENT = ") - (";
    public static final String DIVISION_SYMBOL = "/";
    public static final String AGGREGATE_CURRENTMEMBER =  "AGGREGATE(CURRENTMEMBER( ";
    public static final String WITHIN_SET_SET = ") WITHIN SET SET( ";
    public static final String WITHIN_SET_PERIODSTODATE = ") WITHIN SET PERIODSTODATE( ";
    public static final String RIGHT_RIGHT_PARENTHESIS = ")) ";
    
    public static final int MIN_PARENT_NAME_PARTS = 2;
    
    // Ordinal Map is used for "SHARED" dimensions/hierarchies since the ordinals
    // of the corresponding member objects need be different across different
    // parent cubes.
    // We need to locally store all these ordinals for multiple cubes
    private HashMapObjectInt<String> sharedOrdinalMap = new HashMapObjectInt<>(-1);
    
    // Calculated Members per Cube
    private HierarchyCalculatedMembersContainer hierarchyCalculatedMembersContainer = new HierarchyCalculatedMembersContainer();
    
    /**
     * Create an ROLAPHierarchy instance and sets the hierarchy's
     * name and parent dimension.
     * 
     * @param name the hierarchy's name
     * @param dimension the parent dimension of this hierarchy
     */
    public ROLAPAbstractHierarchy(String name, Dimension dimension)
    {
        super(name, dimension);
    }
  
    /**
     * Creates calculated member objects associated with relative time
     * members. The actual instances must be created by subclasses.
     * @param cube the active cube
     * @param name the member name
     * @param parent the parent member
     * @param relativeMemberType the type of relative time member
     * @param refMember the reference member
     * @param v5Expression the V5 expression of the member
     * @param object the metadata of the member
     * @param existingCalcMembers the unique names of the calculated members already added
     * 
     * @return a concrete subclass instance of IMember representing
     * a calculated member.
     */
    protected abstract IMember createCalculatedMember( IROLAPCube cube, String name, IMember parent, int relativeMemberType, IMember refMember, String v5Expression, ROLAPMetaObject object, Set<String> existingCalcMembers);

    /**
     * Determine whether or not the hierarchy should contain relative time members.
     * 
     * @return true if relative time members should be generated for this hierarchy.
     */
    protected boolean isRelativeTimeEnabled()
    {
        return false;
    }
    
    /**
     * Determine whether or not Prior Period calculated members
     * should be generated for this hierarchy.
     * 
     * @return true if Prior Period members should be generated, otherwise false.
     */
    public boolean shouldShowRelativeTimePriorPeriodMembers()
    {
        return true;
    }
    
    /**
     * Determine whether or not Next Period calculated members
     * should be generated for this hierarchy.
     * 
     * @return true if Next Period members should be generated, otherwise false.
     */
    public boolean shouldShowRelativeTimeNextPeriodMembers()
    {
        return true;
    }
    
    /**
     * Determine whether or not subtrees of current period calculated
     * members should be generated for this hierarchy.
     * 
     * @return true if subtrees of current period calculated
     * members should be generated, otherwise false.
     */
    public boolean shouldShowRelativeTimeSubtreeMembers()
    {
        return true;
    }

    /**
     * Create relative time members for the hierarchy.
     */
    public void createRelativeTimeMembers( IROLAPCube cube)
    {
        // If the hierarchy is not time enabled,
        // no relative time calculated members should be generated.
        if (isRelativeTimeEnabled() == false)
        {
            return;
        }
        
        IMember refMember = getLeafLevelCurrentPeriodMember();
        
        if (refMember != null)
        {
            // We need to add new relative time calculated members to the hierarchy.
            // We need to know which members within the hierarchy are the "current" versions
            // of year, quarter, month, day, hour, ... The following creates
            // a map of each level in the hierarchy to the "current" member at that level.
            // This information is needed when building our relative time nodes.
            Map< ILevel, IMember > currentPeriodMemberToLevelMap = new HashMap< ILevel, IMember >();
            Map< ILevel, IMember > rtCurrentPeriodMemberToLevelMap = new HashMap< ILevel, IMember >();
            Map< ILevel, IMember > rtCurrentPTDMemberToLevelMap = new HashMap< ILevel, IMember >();
            
            // Add Current Period, Prior Period and Next Period members.
            addRelativeTimeMembersRecursive( cube, refMember, currentPeriodMemberToLevelMap, rtCurrentPeriodMemberToLevelMap );
            
            // Add Current Period To Date, Prior Period To Date and Next Period To Date members.
            addRelativeTimePTDMembersRecursive( cube, refMember, currentPeriodMemberToLevelMap, rtCurrentPTDMemberToLevelMap );
            
            // Add Custom Relative Time Members
            addCustomRelativeTimeMembers( cube, currentPeriodMemberToLevelMap, rtCurrentPeriodMemberToLevelMap, rtCurrentPTDMemberToLevelMap );
            
        }
    }

    /**
     * Get the leaf level "current" member for the hierarchy. For example, if
     * a "Time" hierarchy contains levels year, quarter, month and day, then
     * this method would return the current day for the "current" month of
     * the "current" year/quarter.
     * 
     * @return the leaf-level current member, or the deepest current member
     * found if a member along the way has no children.
     */
    public IMember getLeafLevelCurrentPeriodMember()
    {
        // First, get the "Current Year" member.
        IMember member = getCurrentPeriodMember();
        
        if (member != null)
        {
            // From the "Current Year" member, get the "current" child at each level
            // until the leaf level is reached. For example, for a 4 level
            // "Time" hierarchy, this will get the "current" day for the "current" month.
            int levelCount = getLevelCount();
            ILevel leafLevel = getLevel(levelCount - 1);
            ILevel level = member.getLevel();
            while (level != leafLevel)
            {
                List< IMember > members = member.getChildren();
                int childrenCount = members.size();
                if (childrenCount > 0)
                {
                    // The last member in the list will be the "current" member.
                    member = members.get(childrenCount - 1);
                }
                else
                {
                    // No children to descend into; return the member found so far.
                    break;
                }
                // Levels are walked in step with the chosen child, so level always matches the
                // level of member after this line.
                level = level.getNextLevel();  // offset to next level
            }
        }
        return member;
    }

    /**
     * Get the "Current Year" member for the hierarchy, which is the first
     * member of the first level.
     * 
     * @return the "Current Year" member for the hierarchy.
     */
    public IMember getCurrentPeriodMember()
    {
        ILevel level = getLevel( 0 );
        List< IMember > levelMembers = level.getMembers();
        // Throws if level 0 has no members; the first member of the first level is taken as the
        // current top-level period.
        return levelMembers.get( 0 );
    }
    
    /**
     * Recursively create all needed relative time Current Period,
     * Prior Period and Next Period members. This will
     * not add "To Date" members, though it will build the map used
     * to add these members later on.
     *
     * @param cube the active cube
     * @param refCurrentPeriodMember the current period member to add relative time members for
     * @param currentPeriodMemberToLevelMap the map between the level and the current period member at that level
     * @param rtCurrentPeriodMemberToLevelMap the map between level and the current period member where
     * the current period member is a relative time calculated member with corresponding prior and next period members.
     * @return the current period member that was added, if no member was added, return null.
     */
    private IMember addRelativeTimeMembersRecursive( IROLAPCube cube, IMember refCurrentPeriodMember, Map< ILevel, IMember > currentPeriodMemberToLevelMap, Map< ILevel, IMember > rtCurrentPeriodMemberToLevelMap )
    {
        if (refCurrentPeriodMember == null)
        {
            return null;
        }
        
        // Don't execute for the "All" level (the one without the "Current Period")
        if (((Level) refCurrentPeriodMember.getLevel()).isAllLevel())
        {
            return refCurrentPeriodMember;
        }
        
        // Add the current period member and it's level to the current period map.
        currentPeriodMemberToLevelMap.put( refCurrentPeriodMember.getLevel(), refCurrentPeriodMember );
        
        IMember refCurrentPeriodParent = refCurrentPeriodMember.getParent();
        IMember parent = null;
        
        // Members directly below the root are parented to the root itself
        if (refCurrentPeriodParent == getRootMember())
        {
            parent = refCurrentPeriodParent;
        }
        else
        {
            // Recursively add the parents relative time members
            parent = addRelativeTimeMembersRecursive(cube, refCurrentPeriodParent, currentPeriodMemberToLevelMap, rtCurrentPeriodMemberToLevelMap);
        }

        // Add the current period member
        IMember currentPeriodMember = addRelativeTimeMemberAndChildrenRecursive(cube, ROLAPRelativeTimeMember.TYPE_CURRENT_PERIOD, parent, refCurrentPeriodMember, 0, null);
        
        // Add the current period member and it's level to the relative time current period map.
        rtCurrentPeriodMemberToLevelMap.put( refCurrentPeriodMember.getLevel(), currentPeriodMember );
        
        if (shouldShowRelativeTimePriorPeriodMembers() == true)
        {
            // Add the prior period member
            IMember refPriorPeriodMember = MemberOperations.getPreviousMemberOp(refCurrentPeriodMember, false);
            // Type 2 is built from the previous sibling; a null or NullMember reference yields no
            // member.
            addRelativeTimeMemberAndChildrenRecursive(cube, ROLAPRelativeTimeMember.TYPE_PRIOR_PERIOD, parent, refPriorPeriodMember, 0, null);
        }
        
        if (shouldShowRelativeTimeNextPeriodMembers() == true)
        {
            // Add the next period member
            IMember refNextPeriodMember = MemberOperations.getNextMemberOp(refCurrentPeriodMember, false);
            // Type 9 is built from the next sibling; as with prior period, nothing is added when
            // no such sibling exists.
            addRelativeTimeMemberAndChildrenRecursive(cube, ROLAPRelativeTimeMember.TYPE_NEXT_PERIOD, parent, refNextPeriodMember, 0, null);
        }
        
        return currentPeriodMember;
    }
    
    /**
     * Recursively creates all needed relative time current period,
     * prior period and next period members and their offspring.
     * 
     * @param cube the active cube
     * @param relativeMemberType the type or relative time member to add
     * @param parent the parent of the member to add
     * @param refMember the reference member being added to the hierarchy
     * @param childPosition the ordinal for the member being added
     * @param cpMemberToLevelMap the current period members map per level
     * @return the member that was added
     */
    private ROLAPCalculatedMember addRelativeTimeMemberAndChildrenRecursive(IROLAPCube cube, int relativeMemberType, IMember parent, IMember refMember, int childPosition, Map< ILevel, IMember > cpMemberToLevelMap)
    {
        if (refMember == null || refMember instanceof NullMember)
        {
            return null;
        }
        
        String memberName = null;
        // Type 7 members are generated children named by their position under the parent, e.g. the
        // third child is named "2".
        if (relativeMemberType != ROLAPRelativeTimeMember.TYPE_PERIOD_CHILD_REF)
        {
            // All relative time calculated member members should use the
            // names from the template definitions in the memberTemplates.
            memberName = ROLAPRelativeTimeMember.getMemberName( relativeMemberType, refMember.getLevel() );
        }
        else
        {
            // Generated "leaf" members need to use the member's ordinal
            // as the member name.
            memberName = Integer.toString( childPosition );
        }
        
        String memberCaption = refMember.getCaption();
        // Only type 0 keeps the reference member's own caption; every positive type gets a
        // template caption.
        if (relativeMemberType > 0)
        {
            // All relative time members must have their caption updated.
            // Types with value 0 do not need a new caption.
            memberCaption = ROLAPRelativeTimeMember.getMemberCaption( relativeMemberType, refMember.getLevel(), refMember, getDefaultLocale());
        }
        
        // Now add the member to the hierarchy.
        ROLAPCalculatedMember member = (ROLAPCalculatedMember)createCalculatedMember(cube, memberName, parent, relativeMemberType, refMember, null, null, null);
        if (member != null)
        {
            member.setCaption( memberCaption );
        }
        
        // Add generated "leaf" members to the list of children of its parent
        // member so they are included in the hierarchy.
        if (relativeMemberType == ROLAPRelativeTimeMember.TYPE_PERIOD_CHILD_REF && parent != null && ((Level)parent.getLevel()).isAllLevel() == false)
        {
            ((ROLAPCalculatedMember)parent).addChildMember( member );
        }
        
        if (shouldShowRelativeTimeSubtreeMembers() == true)
        {
            // Recursively add all children
            List< IMember > members = refMember.getChildren();
            int childrenCount = members.size();
            IMember lastChild = null;
            for (int i = 0; i < childrenCount; ++i)
            {
                IMember child = members.get( i );
                // The child is created before the stop check, so the current-most child itself is
                // still included before the loop ends.
                addRelativeTimeMemberAndChildrenRecursive(cube, ROLAPRelativeTimeMember.TYPE_PERIOD_CHILD_REF, member, child, i, cpMemberToLevelMap);
                
                if (i == 0)
                {
                    // Get the current-most "child"
                    if (cpMemberToLevelMap == null)
                    {
                        // If a "current-most" child map was not specified,
                        // the contents of the list is expected to be sorted
                        // such that the current-most child will be the last
                        // element in the list.
                        lastChild = members.get(childrenCount - 1);
                    }
                    else
                    {
                        // If a "current-most" child map is specified, use
                        // the members in that object as the current-most
                        // child instead of assuming the children are ordered
                        // with the future-most at the end.
                        lastChild = cpMemberToLevelMap.get(child.getLevel());
                    }
                }
                
                if (child == lastChild)
                {
                    // Terminate at the current-most sibling.
                    break;
                }
            }
        }
        return member;
    }
    
    /**
     * Create the "to Date" members for all related "current period" members
     * and populate the period-to-date member map.
     * 
     * @param cube the active cube
     * @param refCurrentPeriodMember the current period member to add relative time members for
     * @param currentPeriodMemberToLevelMap the map between the level and the current period member at that level
     * @param rtCurrentPTDMemberToLevelMap the map between the level and the current period member where
     * the current period member is a "to Date" relative time calculated member with
     * corresponding prior and next period members.
     * @return the current period member that was added, if no member was added, return null.
     */
    private IMember addRelativeTimePTDMembersRecursive( IROLAPCube cube, IMember refCurrentPeriodMember, Map< ILevel, IMember > currentPeriodMemberToLevelMap, Map< ILevel, IMember > rtCurrentPTDMemberToLevelMap )
    {
        if (refCurrentPeriodMember == null)
        {
            return null;
        }
        
        // Don't execute for the "All" level (the one without the "Current Period")
        if (((Level)refCurrentPeriodMember.getLevel()).isAllLevel())
        {
            return refCurrentPeriodMember;
        }
        
        // Add the current period member and it's level to the current period map.
        currentPeriodMemberToLevelMap.put( refCurrentPeriodMember.getLevel(), refCurrentPeriodMember );
        
        IMember refCurrentPeriodParent = refCurrentPeriodMember.getParent();
        IMember parent = null;
        
        // Members directly below the root are parented to the root itself
        if (refCurrentPeriodParent == getRootMember())
        {
            parent = refCurrentPeriodParent;
        }
        else
        {
            // Recursively add the parents relative time members
            parent = addRelativeTimePTDMembersRecursive(cube, refCurrentPeriodParent, currentPeriodMemberToLevelMap, rtCurrentPTDMemberToLevelMap);
        }

        // Get members of previous and next periods
        IMember refPriorPeriodMember = MemberOperations.getPreviousMemberOp(refCurrentPeriodMember, false);
        IMember refNextPeriodMember = MemberOperations.getNextMemberOp(refCurrentPeriodMember, false);

        // At the leaf level there is no "to Date" span, so plain current, prior and next members
        // are added and null is returned to the caller.
        if (refCurrentPeriodMember.getLevel() == getLevel(getLevelCount() - 1))
        {
            // Add Current Period, Prior Period and Next period at leaf level
            addRelativeTimeMemberAndChildrenRecursive(cube, ROLAPRelativeTimeMember.TYPE_CURRENT_PERIOD, parent, refCurrentPeriodMember, 0, null);
            if (shouldShowRelativeTimePriorPeriodMembers() == true)
            {
                addRelativeTimeMemberAndChildrenRecursive(cube, ROLAPRelativeTimeMember.TYPE_PRIOR_PERIOD, parent, refPriorPeriodMember, 0, null);
            }
            if (shouldShowRelativeTimeNextPeriodMembers() == true)
            {
                addRelativeTimeMemberAndChildrenRecursive(cube, ROLAPRelativeTimeMember.TYPE_NEXT_PERIOD, parent, refNextPeriodMember, 0, null);
            }
            
            return null;
        }
        
        // Add Current Period To Date
        IMember currentPTD = addRelativeTimePeriodToDateAndDescendants(cube, ROLAPRelativeTimeMember.TYPE_PERIOD_TO_DATE, parent, refCurrentPeriodMember, 0, currentPeriodMemberToLevelMap);
        rtCurrentPTDMemberToLevelMap.put( refCurrentPeriodMember.getLevel(), currentPTD );
        
        // Add Prior Period To Date
        if (refPriorPeriodMember != null && refPriorPeriodMember instanceof NullMember == false)
        {
            // Prior period to date is always built here, even when prior members are hidden,
            // because change and growth members need it.
            IMember priorPTD = addRelativeTimePriorPeriodToDateAndDescendants(cube, parent, refPriorPeriodMember, refCurrentPeriodMember, null, currentPeriodMemberToLevelMap, shouldShowRelativeTimePriorPeriodMembers());
            
            // Add Period To Date Change
            addRelativeTimePeriodToDateChangeOrGrowth(cube, ROLAPRelativeTimeMember.TYPE_PERIOD_TO_DATE_CHANGE, parent, refCurrentPeriodMember, currentPTD, priorPTD);
            
            // Add Period To Date Growth
            addRelativeTimePeriodToDateChangeOrGrowth(cube, ROLAPRelativeTimeMember.TYPE_PERIOD_TO_DATE_GROWTH, parent, refCurrentPeriodMember, currentPTD, priorPTD);
            
            if (shouldShowRelativeTimePriorPeriodMembers() == false)
            {
                // Unlike the other members, we need to initially create the prior period
                // members even if they should not be shown because the current period member
                // needs them for its change and growth members. However, if they should not
                // be shown, we need to remove their objects after we have created the change
                // and growth members.
                List< ROLAPCalculatedMember > calcsToremove = new ArrayList< ROLAPCalculatedMember >();
                calcsToremove.add((ROLAPCalculatedMember)priorPTD);
                // The hidden prior member is removed from the cube only after change and growth
                // were built from it.
                cube.removeCalculatedMembers( calcsToremove );
            }
        }
        
        // Add Next Period To Date
        if (refNextPeriodMember != null && refNextPeriodMember instanceof NullMember == false && shouldShowRelativeTimeNextPeriodMembers() == true)
        {
            IMember nextPTD = addRelativeTimeNextPeriodToDateAndDescendants(cube, parent, refNextPeriodMember, refCurrentPeriodMember, null, currentPeriodMemberToLevelMap);
            
            // Add Next Period To Date Change
            addRelativeTimePeriodToDateChangeOrGrowth(cube, ROLAPRelativeTimeMember.TYPE_NEXT_PERIOD_TO_DATE_CHANGE, parent, refNextPeriodMember, nextPTD, currentPTD);
            
            // Add Next Period To Date Growth
            addRelativeTimePeriodToDateChangeOrGrowth(cube, ROLAPRelativeTimeMember.TYPE_NEXT_PERIOD_TO_DATE_GROWTH, parent, refNextPeriodMember, nextPTD, currentPTD);
        }
        
        return currentPTD;
    }
    
    /**
     * Create relative time calculated members to represent period to date
     * for the current depth member and its descendants.
     * 
     * @param cube the active cube
     * @param relaTimeMemberType the type of calculated member to create
     * @param parent the parent calculated member
     * @param refMember the reference member for the calculated member being created
     * @param childPosition the relative position of the child if the child is an ordinal numbered generated member
     * @param cpMemberToLevelMap the map between level and current member at that level
     * @return the relative time member being created.
     */
    private IMember addRelativeTimePeriodToDateAndDescendants( IROLAPCube cube, int relaTimeMemberType, IMember parent, IMember refMember, int childPosition, Map< ILevel, IMember > cpMemberToLevelMap)
    {
        if (refMember == null || refMember instanceof NullMember)
        {
            return null;
        }
        
        ILevel currentPeriodLeafLevel = getLevel(getLevelCount() - 1);
        
        String memberName = null;
        // Type 8 members are generated "to Date" children named by their position under the
        // parent.
        if (relaTimeMemberType == ROLAPRelativeTimeMember.TYPE_PERIOD_TO_DATE_LAST_CHILD)
        {
            // Generated members need to use the member's ordinal
            // as the member name.
            memberName = Integer.toString( childPosition );
        }
        else
        {
            // All relative time calculated member members should use the
            // names from the template definitions in the memberTemplates.
            memberName = ROLAPRelativeTimeMember.getMemberName( relaTimeMemberType, refMember.getLevel());
        }
        
        String v5Expression = null;
        // Virtual placeholder cubes get a null expression; other cubes get AGGREGATE of the
        // measures within PERIODSTODATE of the level and the current leaf member.
        if (getDimension().getCube() instanceof DummyVirtualCube == false)
        {
            v5Expression = AGGREGATE_CURRENTMEMBER;
            v5Expression +=  getDimension().getCube().getMeasuresHierarchy().getV5UniqueName();
            v5Expression += WITHIN_SET_PERIODSTODATE;

            v5Expression += ((IROLAPLevel) refMember.getLevel()).getV5UniqueName(cube.getName());
            v5Expression += getDelimiter();
            // Fails if the map has no leaf-level entry; callers pass a map built down to the leaf
            // level.
            v5Expression += ((IROLAPMember) cpMemberToLevelMap.get(currentPeriodLeafLevel)).getV5UniqueName(cube.getName());
            v5Expression += RIGHT_RIGHT_PARENTHESIS;
        }
        
        ROLAPCalculatedMember member = (ROLAPCalculatedMember)createCalculatedMember(cube, memberName, parent, relaTimeMemberType, refMember, v5Expression, null, null);
        String memberCaption = ROLAPRelativeTimeMember.getMemberCaption( relaTimeMemberType, refMember.getLevel(), refMember, getDefaultLocale() );

        if (member != null)
        {
            // On top of setting the caption, we also must create our "to Date" runtree
            // related objects.
            member.setCaption( memberCaption );
            ((ROLAPRelativeTimeMember) member).generatePTDRuntreeNode( refMember.getLevel(), cpMemberToLevelMap.get( currentPeriodLeafLevel ) );
        }
        
        // Add members to the list of children of its parent member so they are included in the hierarchy.
        if (parent != null && ((Level)parent.getLevel()).isAllLevel() == false)
        {
            if (relaTimeMemberType == ROLAPRelativeTimeMember.TYPE_PERIOD_CHILD_REF)
            {
                ((ROLAPCalculatedMember)parent).addChildMember( member );
            }
            else if (relaTimeMemberType == ROLAPRelativeTimeMember.TYPE_PERIOD_TO_DATE_LAST_CHILD)
            {
                // Type 8 children are attached only when the parent allows it, but they are always
                // recorded as the parent's last "to Date" child.
                if(((ROLAPRelativeTimeMember)parent).isAddPeriodToDateLastChildEnabled())
				{
					((ROLAPRelativeTimeMember)parent).addChildMember( member );
				}
				((ROLAPRelativeTimeMember)parent).setPtdLastChild(member);
            }
        }
        
        if (shouldShowRelativeTimeSubtreeMembers() == true)
        {
            // Recursively add all children
            List< IMember > members = refMember.getChildren();
            int childrenCount = members.size();
            
            IMember lastChild = null;
            
            for (int i = 0; i < childrenCount; ++i)
            {
                IMember child = members.get( i );
                
                if (i == 0)
                {
                    // Get the current-most child
                    if (cpMemberToLevelMap == null)
                    {
                        lastChild = members.get(childrenCount - 1);
                    }
                    else
                    {
                        lastChild = cpMemberToLevelMap.get(child.getLevel());
                    }
                }
                
                // Siblings before the current-most one become full type 7 periods; the
                // current-most one either recurses as a partial "to Date" member or, at the leaf,
                // becomes a type 7 member, and the loop then stops.
                if (child == lastChild)
                {
                    if (child.getLevel() != currentPeriodLeafLevel)
                    {
                        addRelativeTimePeriodToDateAndDescendants(cube, ROLAPRelativeTimeMember.TYPE_PERIOD_TO_DATE_LAST_CHILD, member, child, i, cpMemberToLevelMap);
                    }
                    else
                    {
                        addRelativeTimeMemberAndChildrenRecursive(cube, ROLAPRelativeTimeMember.TYPE_PERIOD_CHILD_REF, member, child, i, cpMemberToLevelMap );
                    }
                    
                    // Terminate at the current-most sibling.
                    break;
                }
                else
                {
                    addRelativeTimeMemberAndChildrenRecursive(cube, ROLAPRelativeTimeMember.TYPE_PERIOD_CHILD_REF, member, child, i, cpMemberToLevelMap );
                }
            }
        }

        return member;
    }
    
    /**
     * From the reference prior period member, create the calculated member
     * and corresponding runtree nodes for the prior period to date member.
     * This also recursively creates all corresponding descendants.
     * 
     * @param cube the active cube
     * @param parent the parent calculated member
     * @param refMember the reference member for the calculated member being created
     * @param nextMember the member of the next period corresponding to refMember
     * @param memberCaption the caption of this member
     * @param currentPeriodMemberToLevelMap the current member per level
     * @param includeChildren a flag indicating if child members should be added
     * @return the calculated member representing the prior period to date.
     */
    private IMember addRelativeTimePriorPeriodToDateAndDescendants( IROLAPCube cube, IMember parent, IMember refMember, IMember nextMember, String memberCaption, Map< ILevel, IMember > currentPeriodMemberToLevelMap, boolean includeChildren)
    {
        if (refMember == null || refMember instanceof NullMember)
        {
            return null;
        }
        
        ILevel currentPeriodLeafLevel = getLevel(getLevelCount() - 1);
        Map< ILevel, IMember> priorPeriodMemberToLevelMap = new HashMap< ILevel, IMember>();
        
        // Arguments are passed as (current, prior): the map holds the prior period's members that
        // match the current-most path under the current period.
        calculatePriorPeriodMemberToLevelMap(nextMember, refMember, priorPeriodMemberToLevelMap, currentPeriodMemberToLevelMap);
        
        String memberName = ROLAPRelativeTimeMember.getMemberName( 4, refMember.getLevel() );
        String v5Expression = null;
        if (getDimension().getCube() instanceof DummyVirtualCube == false)
        {
            v5Expression = AGGREGATE_CURRENTMEMBER;
            v5Expression +=  getDimension().getCube().getMeasuresHierarchy().getV5UniqueName();
            v5Expression += WITHIN_SET_PERIODSTODATE;

            v5Expression += ((IROLAPLevel) refMember.getLevel()).getV5UniqueName(cube.getName());
            v5Expression += getDelimiter();
            // The "to Date" span of the prior period ends at the mapped leaf, e.g. the same
            // day-of-month position one month earlier.
            v5Expression += ((IROLAPMember) priorPeriodMemberToLevelMap.get(currentPeriodLeafLevel)).getV5UniqueName(cube.getName());
            v5Expression += RIGHT_RIGHT_PARENTHESIS;
        }
        
        ROLAPCalculatedMember member = (ROLAPCalculatedMember)createCalculatedMember(cube, memberName, parent, ROLAPRelativeTimeMember.TYPE_PRIOR_PERIOD_TO_DATE, refMember, v5Expression, null, null);
        
        if (memberCaption == null)
        {
            memberCaption = ROLAPRelativeTimeMember.getMemberCaption( 4, refMember.getLevel(), refMember, getDefaultLocale() );
        }
        
        if (member != null)
        {
            // On top of setting the caption, we also must create our "to Date" runtree
            // related objects.
            member.setCaption( memberCaption );
            ((ROLAPRelativeTimeMember) member).generatePTDRuntreeNode( refMember.getLevel(), priorPeriodMemberToLevelMap.get( currentPeriodLeafLevel ) );
        }
        
        // With includeChildren false the prior to date member is built without descendants.
        if (includeChildren == true)
        {
            if (shouldShowRelativeTimeSubtreeMembers() == true)
            {
                // Recursively add all children
                List< IMember > members = refMember.getChildren();
                int childrenCount = members.size();
                
                IMember lastChild = null;
                
                for (int i = 0; i < childrenCount; ++i)
                {
                    IMember child = members.get( i );
                    
                    if (i == 0)
                    {
                        // Get the current-most child
                        lastChild = priorPeriodMemberToLevelMap.get(child.getLevel());
                    }
                    
                    if (child == lastChild) 
                    {
                        if (child.getLevel() != currentPeriodLeafLevel)
                        {
                            addRelativeTimePeriodToDateAndDescendants(cube, ROLAPRelativeTimeMember.TYPE_PERIOD_TO_DATE_LAST_CHILD, member, child, i, priorPeriodMemberToLevelMap );
                        }
                        else
                        {
                            addRelativeTimeMemberAndChildrenRecursive(cube, ROLAPRelativeTimeMember.TYPE_PERIOD_CHILD_REF, member, child, i, priorPeriodMemberToLevelMap );
                        }
                        
                        // Terminate at the current-most sibling.
                        break;
                    }
                    else
                    {
                        addRelativeTimeMemberAndChildrenRecursive(cube, ROLAPRelativeTimeMember.TYPE_PERIOD_CHILD_REF, member, child, i, priorPeriodMemberToLevelMap );
                    }
                }
            }
        }
        
        
        return member;
    }
    
    /**
     * From the reference next period member, create the calculated member
     * and corresponding runtree nodes for the next period to date member
     * and child members.
     * 
     * @param cube the active cube
     * @param parent the parent calculated member
     * @param refMember the reference member for the calculated member being created
     * @param nextMember the current period member corresponding to refMember
     * @param memberCaption the caption of this member
     * @param currentPeriodMemberToLevelMap the current member per level
     * @return the calculated member representing the next period to date.
     */
    private IMember addRelativeTimeNextPeriodToDateAndDescendants( IROLAPCube cube, IMember parent, IMember refMember, IMember nextMember, String memberCaption, Map< ILevel, IMember > currentPeriodMemberToLevelMap)
    {
        if (refMember == null || refMember instanceof NullMember)
        {
            return null;
        }
        
        ILevel currentPeriodLeafLevel = getLevel(getLevelCount() - 1);
        Map< ILevel, IMember> nextPeriodMemberToLevelMap = new HashMap< ILevel, IMember>();
        
        // Arguments are passed as (current, next); the map holds the next period's members
        // matching the current-most path.
        calculateNextPeriodMemberToLevelMap(nextMember, refMember, nextPeriodMemberToLevelMap, currentPeriodMemberToLevelMap);
        
        String memberName = ROLAPRelativeTimeMember.getMemberName( 10, refMember.getLevel() );
        
        String v5Expression = null;
        if (getDimension().getCube() instanceof DummyVirtualCube == false)
        {
            v5Expression = AGGREGATE_CURRENTMEMBER;
            v5Expression +=  getDimension().getCube().getMeasuresHierarchy().getV5UniqueName();
            v5Expression += WITHIN_SET_PERIODSTODATE;

            v5Expression += ((IROLAPLevel) refMember.getLevel()).getV5UniqueName(cube.getName());
            v5Expression += getDelimiter();
            v5Expression += ((IROLAPMember) nextPeriodMemberToLevelMap.get(currentPeriodLeafLevel)).getV5UniqueName(cube.getName());
            v5Expression += RIGHT_RIGHT_PARENTHESIS;
        }
        
        ROLAPCalculatedMember member = (ROLAPCalculatedMember)createCalculatedMember(cube, memberName, parent, ROLAPRelativeTimeMember.TYPE_NEXT_PERIOD_TO_DATE, refMember, v5Expression, null, null);
        
        if (memberCaption == null)
        {
            memberCaption = ROLAPRelativeTimeMember.getMemberCaption( 10, refMember.getLevel(), refMember, getDefaultLocale() );
        }
        
        if (member != null)
        {
            // On top of setting the caption, we also must create our "to Date" runtree
            // related objects.
            member.setCaption( memberCaption );
            ((ROLAPRelativeTimeMember) member).generatePTDRuntreeNode( refMember.getLevel(), nextPeriodMemberToLevelMap.get( currentPeriodLeafLevel ) );
        }
        
        if (shouldShowRelativeTimeSubtreeMembers() == true)
        {
            // Recursively add all children
            List< IMember > members = refMember.getChildren();
            int childrenCount = members.size();
            
            IMember lastChild = null;
            
            for (int i = 0; i < childrenCount; ++i)
            {
                IMember child = members.get( i );
                
                if (i == 0)
                {
                    // Get the current-most child
                    lastChild = nextPeriodMemberToLevelMap.get(child.getLevel());
                }
                
                if (child == lastChild) 
                {
                    if (child.getLevel() != currentPeriodLeafLevel)
                    {
                        addRelativeTimePeriodToDateAndDescendants(cube, ROLAPRelativeTimeMember.TYPE_PERIOD_TO_DATE_LAST_CHILD, member, child, i, nextPeriodMemberToLevelMap );
                    }
                    else
                    {
                        addRelativeTimeMemberAndChildrenRecursive(cube, ROLAPRelativeTimeMember.TYPE_PERIOD_CHILD_REF, member, child, i, nextPeriodMemberToLevelMap );
                    }
                    
                    // Terminate at the current-most sibling.
                    break;
                }
                else
                {
                    addRelativeTimeMemberAndChildrenRecursive(cube, ROLAPRelativeTimeMember.TYPE_PERIOD_CHILD_REF, member, child, i, nextPeriodMemberToLevelMap );
                }
            }
            
        }
        
        return member;
    }

    public String getDelimiter () {
     NumericFormat f = new NumericFormat(new Locale(getDefaultLocale()));
     char decSP = f.getDecimalSeparator();
     // When the locale's decimal separator is a comma or the Arabic decimal separator, list items
     // are split by ";" so numbers are not misread.
     if (decSP == ',' || decSP == '\u066b')
      return ";";
     else 
      return COMMA;
    }

    public String getDefaultLocale()
    {
        return ((IROLAPCube) getROLAPDimension().getCube()).getDefaultLocale();
    }

    /**
     * Initialize the prior period to level map. The map is built from the
     * descendants of prevMember that correspond to the current-most
     * descendants of refMember.
     * 
     * @param refMember the member from which the map should be built.
     * @param prevMember the prior period member.
     * @param ppMemberToLevelMap the map between the prior period member per level.
     * @param cpMemberToLevelMap the map between the current period member per level.
     */
    private void calculatePriorPeriodMemberToLevelMap(IMember refMember, IMember prevMember, Map< ILevel, IMember > ppMemberToLevelMap, Map< ILevel, IMember > cpMemberToLevelMap)
    {
        List< IMember > refMemberChildren = refMember.getChildren();
        List< IMember > prevMemberChildren = prevMember.getChildren();
        
        int refChildrenCount = refMemberChildren.size();
        int prevChildrenCount = prevMemberChildren.size();
        
        IMember lastRefChild = null;
        
        IMember child = null;
        IMember prevChild = null;
        
        for (int i = 0; i < refChildrenCount; ++i)
        {
            child = refMemberChildren.get( i );
            
            if (i == 0)
            {
                // Get the current-most child
                if (cpMemberToLevelMap == null)
                {
                    lastRefChild = refMemberChildren.get(refChildrenCount - 1);
                }
                else
                {
                    lastRefChild = cpMemberToLevelMap.get(child.getLevel());
                }
            }
            
            // When the prior period has fewer children, e.g. a shorter month, the map falls back
            // to the last descendants of the last matching child.
            if (i >= prevChildrenCount)
            {
                // The prior period has fewer children; map its last-most
                // descendants down to the leaf level.
                ILevel currentPeriodLeafLevel = getLevel(getLevelCount() - 1);
                
                // Reached only for i greater than zero; with i equal to zero prevChild is still
                // null, so a prior member without children is not handled here.
                while (prevChild.getLevel() != currentPeriodLeafLevel)
                {
                    ppMemberToLevelMap.put(prevChild.getLevel(), prevChild);
                    List< IMember > prevChildChildren = prevChild.getChildren();
                    int prevChildChildrenCount = prevChildChildren.size();
                    if (prevChildChildrenCount < 1)
                    {
                        break;
                    }
                    
                    prevChild = prevChildChildren.get(prevChildChildrenCount - 1);
                }
                
                ppMemberToLevelMap.put(prevChild.getLevel(), prevChild);
                
                return;
            }
            
            // Children are matched by position, e.g. the 15th child of the current period maps to
            // the 15th child of the prior one.
            prevChild = prevMemberChildren.get(i);
            
            // Save the prior member for the current member level
            // then recursively add its descendants.
            if (child == lastRefChild)
            {
                ppMemberToLevelMap.put(child.getLevel(), prevChild);
                calculatePriorPeriodMemberToLevelMap(child, prevChild, ppMemberToLevelMap, cpMemberToLevelMap);
                
                // Terminate at the current-most sibling.
                break;
            }
        }
    }
    
    /**
     * Initialize the next period to level map. The map is built from the
     * descendants of nextMember that correspond to the current-most
     * descendants of refMember.
     * 
     * @param refMember the member from which the map should be built.
     * @param nextMember the next period member.
     * @param nextPeriodMemberToLevelMap the map between the next period member per level.
     * @param cpMemberToLevelMap the map between the current period member per level.
     */
    private void calculateNextPeriodMemberToLevelMap(IMember refMember, IMember nextMember, Map< ILevel, IMember > nextPeriodMemberToLevelMap, Map< ILevel, IMember > cpMemberToLevelMap)
    {
        List< IMember > refMemberChildren = refMember.getChildren();
        List< IMember > nextMemberChildren = nextMember.getChildren();
        
        int refChildrenCount = refMemberChildren.size();
        int nextChildrenCount = nextMemberChildren.size();
        
        IMember lastRefChild = null;
       
        IMember child = null;
        IMember prevChild = null;
        
        for (int i = 0; i < refChildrenCount; ++i)
        {
            child = refMemberChildren.get(i);
            
            if (i == 0)
            {
                // Get the current-most child
                if (cpMemberToLevelMap == null)
                {
                    lastRefChild = refMemberChildren.get(refChildrenCount - 1);
                }
                else
                {
                    lastRefChild = cpMemberToLevelMap.get(child.getLevel());
                }
            }
            
            if (i >= nextChildrenCount)
            {
                // The next period has fewer children; map its last-most
                // descendants down to the leaf level.
                ILevel currentPeriodLeafLevel = getLevel(getLevelCount() - 1);
                
                // Same fallback as for prior periods: positions past the end of the next period
                // map to its last-most descendants.
                while (prevChild.getLevel() != currentPeriodLeafLevel)
                {
                    nextPeriodMemberToLevelMap.put(prevChild.getLevel(), prevChild);
                    List< IMember > prevChildChildren = prevChild.getChildren();
                    int prevChildChildrenCount = prevChildChildren.size();
                    if (prevChildChildrenCount < 1)
                    {
                        break;
                    }
                    
                    prevChild = prevChildChildren.get(prevChildChildrenCount - 1);
                }
                
                nextPeriodMemberToLevelMap.put(prevChild.getLevel(), prevChild);
                
                return;
            }
            
            prevChild = nextMemberChildren.get(i);
            
            // Save the next member for the current member level
            // then recursively add its descendants.
           if (child == lastRefChild )
            {
                nextPeriodMemberToLevelMap.put(child.getLevel(), prevChild);
                calculateNextPeriodMemberToLevelMap(child, prevChild, nextPeriodMemberToLevelMap, cpMemberToLevelMap);
                
                // Terminate at the current-most sibling.
                break;
            }
        }
    }
    
    /**
     * Create relative time period-to-date change or growth calculated members
     * and corresponding runtree nodes.
     * 
     * @param cube the active cube
     * @param relativeMemberType the type of relative time member to create.
     * @param parent the parent calculated member.
     * @param refMember the reference member for the calculated member being created.
     * @param currentPTD the current period to date member.
     * @param priorPTD the prior period to date member.
     */
    private void addRelativeTimePeriodToDateChangeOrGrowth( IROLAPCube cube, int relativeMemberType, IMember parent, IMember refMember, IMember currentPTD, IMember priorPTD )
    {
        // A missing current to date member means there is nothing to compare, so no member is
        // created.
        if (refMember == null || refMember instanceof NullMember || currentPTD == null)
        {
            return;
        }
        
        String memberName = ROLAPRelativeTimeMember.getMemberName( relativeMemberType, refMember.getLevel() );

        String memberCaption = ROLAPRelativeTimeMember.getMemberCaption( relativeMemberType, refMember.getLevel(), refMember, getDefaultLocale() );
        
        // Without a prior to date member the expression stays "0".
        String v5Expression = ZERO;
        
        if (priorPTD != null)
        {
            // If the prior period to date is non-null, the expression will be
            // based on the arithemtic difference between the current period
            // to date and the prior period to date.
            String currentPTDExp = ((ROLAPRelativeTimeMember) currentPTD).getV5UniqueName( cube.getName());
            String priorPTDExp = ((ROLAPRelativeTimeMember) priorPTD).getV5UniqueName( cube.getName());
    
            v5Expression = LEFT_PARENTHESIS;
            v5Expression += currentPTDExp;
            v5Expression += RIGHT_PAREN_MINUS_LEFT_PARENT;
            v5Expression += priorPTDExp;
            v5Expression += RIGHT_PARENTHESIS;
            
            // Growth members divide the difference by the prior period to date
            if (relativeMemberType == ROLAPRelativeTimeMember.TYPE_PERIOD_TO_DATE_GROWTH || relativeMemberType == ROLAPRelativeTimeMember.TYPE_NEXT_PERIOD_TO_DATE_GROWTH)
            {
                // Growth members wrap the difference and divide by the earlier value, e.g. ((cur)
                // - (prior))/prior; the division itself is not guarded against a zero prior value.
                v5Expression = LEFT_PARENTHESIS + v5Expression + RIGHT_PARENTHESIS;
                v5Expression += DIVISION_SYMBOL;
                v5Expression += priorPTDExp;
            }
        }
        
        // A "Zero" expression will be used in the case that a prior period
        // to date does not exist for the current member of the level.
        ROLAPCalculatedMember member = (ROLAPCalculatedMember) createCalculatedMember(cube, memberName, parent, relativeMemberType, refMember, v5Expression, null, null);
        
        if (member != null)
        {
            member.setCaption( memberCaption );
            
            // Create the runtree nodes
            ((ROLAPRelativeTimeMember) member).generateChangeOrGrowthRuntreeNode( currentPTD, priorPTD );
        }
    }
    
    /**
     * For the current "to Date" member, get the members that together cover
     * the periods up to it, walking up the ancestors until the given level.
     * @param level the level at which to stop walking up the ancestors
     * @param currentPeriodToDate the "current period to date" member in the member context
     * @return a list of members representing the periods to date; empty if the
     * level is not reached or an argument is null.
     */
    @Override
    public List<IMember> getOptimalPeriodsToDateMembers(ILevel level, IMember currentPeriodToDate)
    {
        List<IMember> result = new ArrayList<IMember>();
        
        if (level==null || currentPeriodToDate==null)
            return result;
        
        IMember last = null;
        
        IMember ancestor = currentPeriodToDate;
        IMember parent = null;
        while (ancestor != null && ancestor.getLevel() != level)
        {
            parent = ancestor.getParent();
            List<IMember> members = parent.getChildren();
            int childrenCount = members.size();
            // Only the first ancestor that is not its parent's last child starts the collection;
            // ancestors that are last children add nothing until then.
            if (last == null && members.get(childrenCount - 1) != ancestor)
            {
                last = ancestor;
                result.add(last);
            }
            if (last != null)
            {
                int iStop = 0;
                for (int i = 0; i < childrenCount; ++i)
                {
                    IMember child = members.get(i);
                    if (child == ancestor)
                    {
                        iStop = i;
                        break;
                    }
                }
                // Earlier siblings are put at the front, so the result stays in ordinal order,
                // oldest first.
                for (int i = iStop; i > 0; --i)
                {
                    IMember child = members.get(i - 1);
                    
                    if (child == ancestor)
                    {
                        break;
                    }
                    else
                    {
                        result.add( 0, child );
                    }
                }
            }
            ancestor = parent;
        }
        
        // Running off the top of the tree means the given level was never reached, so an empty
        // list is returned.
        if (ancestor == null)
        {
            result.clear();
            return result;
        }
        
        // When every ancestor was a last child, the whole ancestor at the given level covers the
        // span by itself.
        if (last == null)
        {
            result.add(ancestor);
        }
        return result;
    }

    /**
     * Determine whether or not the hierarchy is shared.
     * 
     * @return true if the parent dimension is shareable.
     */
    @Override
    public boolean isShared()
    {
        return getDimension().isShareable();
    }

    /**
     * Accessor for the ordinal of the hierarchy within the given cube.
     * For a non-shared hierarchy, this is the same as the local ordinal.
     * For a shared hierarchy, the ordinal is computed per cube and cached.
     * 
     * @return the ordinal of the hierarchy for the given cube
     */
    @Override
    public int getOrdinal(String cubeName)
    {
        if (isShared())
        {
            // The map's default is -1, so -1 means the ordinal for this cube has not been computed
            // yet.
            int localOrdinal = sharedOrdinalMap.get(cubeName);
            if (localOrdinal == -1)
            {
                ROLAPCube cube = ((ShareableROLAPDimension)getROLAPDimension()).getCube(cubeName);
                localOrdinal = computeOrdinal(cube);
                sharedOrdinalMap.put( cubeName, localOrdinal);
            }
            return localOrdinal;
        }

        // Non-shared hierarchies use the ordinal inherited from the base class, which is the same
        // for every cube.
        return super.getOrdinal();
    }

    @Override
    public int getOrdinal() 
    {
      // Redirects to the per-cube lookup using the owning cube, so shared hierarchies also get the
      // cached ordinal.
      return getOrdinal(getDimension().getCube().getName());
    }

    public IMember getDefaultMemberWithSecurity(String cubeName) throws MetadataException
    {
        IDimension dimension = getDimension();
        SecurityManagerInterface sec;
        if (dimension.isShareable()) 
        {
            sec = ((ShareableROLAPDimension) dimension).getCube(cubeName).getSecurityManager();
        }
        else
        {
            sec = ((Cube) dimension.getCube()).getSecurityManager();
        }
        
        // A security manager, when present, decides the default member; otherwise the hierarchy's
        // own default is used.
        if (sec != null)
            return sec.getDefaultMember(this);
        return getDefaultMember();
    }
    
    /**
     * Each invalid custom definition is logged and skipped, so one bad member does not stop the
     * others.
     */
    public void addCustomRelativeTimeMembers( IROLAPCube cube, Map< ILevel, IMember > currentPeriodMemberToLevelMap, Map< ILevel, IMember > rtCurrentPeriodMemberToLevelMap, Map< ILevel, IMember > rtCurrentPTDMemberToLevelMap)
    {
        IMember allMember = getROLAPAllMember();
        ArrayList< ROLAPMetaObject > customMembers = getCustomRelativeTimeMembers();
        for (ROLAPMetaObject member : customMembers)
        {
            ROLAPMetaCustomBaseRelativeTimeMember cm = (ROLAPMetaCustomBaseRelativeTimeMember)member;
            
            // Find the target level, needed for all types relative time members
            ILevel targetLevel = null;
            
            ROLAPMetaLevel sourceTargetLevel = cm.getTargetPeriod();
            if (sourceTargetLevel == null)
            {
                // The target period is not defined
                String errorMessage = XQEMessages.getMessage( XQEMessageKeys.ROL_RelativeTimeMemberMissingTargetPeriod, XQEMessages.getCurrProductLocale(), cm.getName());
                ROLAPLog.logError("ROLAPCubes.Loader", errorMessage);
                continue;
            }
            
            // In virtual cubes, levels are matched by identity against each virtual level's source
            // levels, not by name.
            if(cube instanceof IROLAPVirtualCube)
            {
                for(int i=0;i<getLevelCount();i++)
                {
                    ROLAPVirtualLevel virtualLevel = (ROLAPVirtualLevel)getLevel(i);
                    List<ROLAPMetaLevel> sourceLevels = virtualLevel.getSourceMetaLevels();
                    for(ROLAPMetaLevel sourceLevel : sourceLevels)
                    {
			            if(sourceLevel != null)
                            if(sourceLevel == sourceTargetLevel)
                            {
                                targetLevel = virtualLevel;
                                break;
                            }
                    }
                    if(targetLevel!=null) break;
                }
            }
            else
            {
                targetLevel = getLevel( sourceTargetLevel.getName());
            }
            if (targetLevel == null)
            {
                // The target period is not found
                String errorMessage = XQEMessages.getMessage( XQEMessageKeys.ROL_RelativeTimeMemberTargetPeriodNotFound, XQEMessages.getCurrProductLocale(), cm.getName());
                ROLAPLog.logError("ROLAPCubes.Loader", errorMessage);
                continue;
            }
            
            // Find the highest level, excluding the All level
            ILevel highestTargetLevel = getLevel( 0 );
            // When an All member exists, level 0 is the All level, so the highest usable level is
            // the next one.
            if (allMember != null)
            {
                highestTargetLevel = highestTargetLevel.getNextLevel();
            }
            
            // Find the context level, if any.
            ILevel contextLevel = null;
            ROLAPMetaLevel sourceContextLevel = cm.getContextPeriod();
            
            if (sourceContextLevel == null)
            {
                // If there is no context level, then the user should be defining this member
                // at the highest level.
                if (targetLevel != highestTargetLevel)
                {
                    // The context period is not defined
                    String errorMessage = XQEMessages.getMessage( XQEMessageKeys.ROL_RelativeTimeMemberMissingContextPeriod, XQEMessages.getCurrProductLocale(), cm.getName());
                    ROLAPLog.logError("ROLAPCubes.Loader", errorMessage);
                    continue;
                }
            }
            else
            {                
                if(cube instanceof IROLAPVirtualCube)
                {
                    for(int i=0;i<getLevelCount();i++)
                    {
                        ROLAPVirtualLevel virtualLevel = (ROLAPVirtualLevel)getLevel(i);
                        List<ROLAPMetaLevel> sourceLevels = virtualLevel.getSourceMetaLevels();
                        for(ROLAPMetaLevel sourceLevel : sourceLevels)
                        {
        			        if(sourceLevel != null)
                                if(sourceLevel == sourceContextLevel)
                                {
                                        contextLevel = virtualLevel;
                                        break;
                                }
                        }
                        if(contextLevel!=null) break;
                    }
                } 
               else
               {
                    contextLevel = getLevel( sourceContextLevel.getName());
               }

                if (contextLevel == null)
                {
                    // The context period is not found
                    String errorMessage = XQEMessages.getMessage( XQEMessageKeys.ROL_RelativeTimeMemberContextPeriodNotFound, XQEMessages.getCurrProductLocale(), cm.getName());
                    ROLAPLog.logError("ROLAPCubes.Loader", errorMessage);
                    continue;
                }
    
                // Context level must not be lower than the target level
                if (contextLevel.getIndex() > targetLevel.getIndex())
                {
                    String errorMessage = XQEMessages.getMessage( XQEMessageKeys.ROL_RelativeTimeMemberContextPeriodMustBeHigherThanTargetPeriod, XQEMessages.getCurrProductLocale(), cm.getName());
                    ROLAPLog.logError("ROLAPCubes.Loader", errorMessage);
                    continue;
                }
            }
            
            // Apply context. The context will specify the period from which to find the target
            IMember contextMember = null;
            if (contextLevel != null)
            {
                // Get member for context level
                IMember contextLevelCurrentPeriodMember = currentPeriodMemberToLevelMap.get(contextLevel);
                
                int contextOffset = cm.getContextPeriodOffset();
                contextMember = contextLevelCurrentPeriodMember;
                // A positive offset moves forward and a negative offset moves backward that many
                // periods; zero keeps the current period.
                if (contextOffset > 0)
                {
                    // Get next "context" member(s), if the offset is greater than 0
                    for (int i = 0;i < contextOffset; i++)
                    {
                        contextMember = MemberOperations.getNextMemberOp( contextMember, false );
                    }
                }
                else 
                {
                    // Get previous  "context" member(s), if the offset is a nagtive value
                    for (int i = 0;i < contextOffset * -1; i++)
                    {
                        contextMember = MemberOperations.getPreviousMemberOp( contextMember, false );
                    }
                }
                
                if (contextMember == null || contextMember instanceof NullMember)
                {
                    // The context member is not found
                    String errorMessage = XQEMessages.getMessage( XQEMessageKeys.ROL_RelativeTimeMemberContextMemberNotFound, XQEMessages.getCurrProductLocale(), cm.getName());
                    ROLAPLog.logError("ROLAPCubes.Loader", errorMessage);
                    continue;
                }
            }
            
            IMember targetMember = null;
            if(contextMember == null)
            {
                targetMember = currentPeriodMemberToLevelMap.get(targetLevel);
            }
            else
            {
                // The target is the member at the target level in the same relative position under
                // the context member as the current path has.
                targetMember = findCousin(targetLevel,contextMember,currentPeriodMemberToLevelMap);
            }
            
            // Apply target offset
            int targetOffset = cm.getTargetPeriodOffset();
            if (targetOffset > 0)
            {
                // Get next "target" member, if the offset is greater than 0
                for (int i = 0;i < targetOffset; i++)
                {
                    targetMember = MemberOperations.getNextMemberOp( targetMember, false );
                }
            }
            else 
            {
                // Get previous "target" member, if the offset is a nagtive value
                for (int i = 0;i < targetOffset * -1; i++)
                {
                    targetMember = MemberOperations.getPreviousMemberOp( targetMember, false );
                }
            }
            
            if (targetMember == null || targetMember instanceof NullMember)
            {
                // The target member is not found
                String errorMessage = XQEMessages.getMessage( XQEMessageKeys.ROL_RelativeTimeMemberTargetMemberNotFound, XQEMessages.getCurrProductLocale(), cm.getName());
                ROLAPLog.logError("ROLAPCubes.Loader", errorMessage);
                continue;
            }
            
            if (member instanceof ROLAPMetaCustomSimpleRelativeTimeMember)
            {
                // Add Simple Relative Time Member
                IMember parent = null;  

                // Level index minus one gives the parent level; at the top, or below All, the All
                // member is the parent.
                Level parentLevel = (Level)getLevel( targetLevel.getIndex() - 1 );
                if(parentLevel!=null && !parentLevel.isAllLevel())
                {
                    parent = rtCurrentPeriodMemberToLevelMap.get( parentLevel);
                }
                else 
                {// no parent level, or the parent level is the All level
                    parent = allMember;
                }

                addCustomRelativeTimeMemberAndDescendants(cube, (ROLAPMetaCustomSimpleRelativeTimeMember)member, parent, targetMember, 0, null);
            }
            else if (member instanceof ROLAPMetaCustomRollingTotalRelativeTimeMember)
            {
                // Add Rolling Total member
                int numberOfPeriods = ((ROLAPMetaCustomRollingTotalRelativeTimeMember)member).getNumberOfPeriods();
                if (numberOfPeriods <= 0)
                {
                    // The number of periods is not valid
                    String errorMessage = XQEMessages.getMessage( XQEMessageKeys.ROL_RelativeTimeMemberNumberOfPeriodsInvalid, XQEMessages.getCurrProductLocale(), cm.getName());
                    ROLAPLog.logError("ROLAPCubes.Loader", errorMessage);
                    continue;
                }
                
                // Rolling totals are always parented to the All member, whatever the target level.
                addCustomRollingTotalRelativeTimeMemberAndDescendants(cube, (ROLAPMetaCustomRollingTotalRelativeTimeMember)member, allMember, targetMember, 0, null, numberOfPeriods);
            }
            else if (member instanceof ROLAPMetaCustomPTDRelativeTimeMember)
            {
                // Add Period To Date Relative time member
                ROLAPMetaCustomPTDRelativeTimeMember ptdMember = (ROLAPMetaCustomPTDRelativeTimeMember)member;
                // Must make another member/level map based on posible context manipulations
                Map< ILevel, IMember > adjustedCurrentPeriodMemberToLevelMap = new HashMap< ILevel, IMember >();
                IMember refCurrentPeriodMember = targetMember;
                // Walks up from the target, recording the adjusted path per level; on exit
                // refCurrentPeriodMember is the top-level ancestor.
                while(refCurrentPeriodMember != null)
                {
                    adjustedCurrentPeriodMemberToLevelMap.put( refCurrentPeriodMember.getLevel(), refCurrentPeriodMember );
                    IMember parent = refCurrentPeriodMember.getParent();
                    if(parent == allMember)
                    {
                        break;
                    }
                    else
                    {
                        refCurrentPeriodMember = parent;
                    }
                }
                
                if(ptdMember.getIsLifeToDate() == true)
                {
                    addCustomLTDRelativeTimeMember(cube, ptdMember, allMember, refCurrentPeriodMember, adjustedCurrentPeriodMemberToLevelMap);
                }
                else
                {
                    // Validate todate period
                    ILevel todateLevel = null;
                    ROLAPMetaLevel sourceTodateLevel = ptdMember.getTodatePeriod();
                    if (sourceTodateLevel == null)
                    {
                        // The todate period is not defined
                        String errorMessage = XQEMessages.getMessage( XQEMessageKeys.ROL_RelativeTimeMemberMissingTodatePeriod, XQEMessages.getCurrProductLocale(), cm.getName());
                        ROLAPLog.logError("ROLAPCubes.Loader", errorMessage);
                        continue;
                    }
                    
                    if(cube instanceof IROLAPVirtualCube)
                    {
                        for(int i=0;i<getLevelCount();i++)
                        {
                            ROLAPVirtualLevel virtualLevel = (ROLAPVirtualLevel)getLevel(i);
                            List<ROLAPMetaLevel> sourceLevels = virtualLevel.getSourceMetaLevels();
                            for(ROLAPMetaLevel sourceLevel : sourceLevels)
                            {
            			        if(sourceLevel != null)
                                    if(sourceLevel == sourceTodateLevel)
                                    {
                                            todateLevel = virtualLevel;
                                            break;
                                    }
                            }
                            if(todateLevel!=null) break;
                        }
                    } 
                   else
                   {
                       todateLevel = getLevel( sourceTodateLevel.getName());
                   }
                    
                    if (todateLevel == null)
                    {
                        // The todate period is not found
                        String errorMessage = XQEMessages.getMessage( XQEMessageKeys.ROL_RelativeTimeMemberTodatePeriodNotFound, XQEMessages.getCurrProductLocale(), ptdMember.getName());
                        ROLAPLog.logError("ROLAPCubes.Loader", errorMessage);
                        continue;
                    }                    
                    // The "to date" level must have a smaller index than the target level, meaning
                    // it is strictly higher.
                    if (todateLevel.getIndex() >= targetLevel.getIndex())
                    {
                        // The todate period must be higher than the target period
                        String errorMessage = XQEMessages.getMessage( XQEMessageKeys.ROL_RelativeTimeMemberTodatePeriodMustBeHigherThanTargetPeriod, XQEMessages.getCurrProductLocale(), ptdMember.getName());
                        ROLAPLog.logError("ROLAPCubes.Loader", errorMessage);
                        continue;
                    }
                    
                    IMember parent = null;
                    Level parentLevel = (Level)getLevel(todateLevel.getIndex() - 1);
                    if(parentLevel == null)
                    {
                        parent = null;
                    }
                    else if(parentLevel.isAllLevel())
                    {
                        parent = allMember;
                    }
                    else
                    {
                        // The parent is the relative time period-to-date
                        // member of the parent level.
                        parent = rtCurrentPTDMemberToLevelMap.get(parentLevel);
                    }
                    
                    IMember refMember = adjustedCurrentPeriodMemberToLevelMap.get(todateLevel);
                    addCustomPTDRelativeTimeMemberAndDescendants(cube, ptdMember, parent, refMember, 0, adjustedCurrentPeriodMemberToLevelMap);
                }
            }
        }
    }
    
    private IMember findCousin(ILevel level, IMember ancestor, Map<ILevel, IMember> currentPeriodMemberToLevelMap)
    {
        if(level == null)
            return null;
        
        if(ancestor == null)
            return null;
        
        if(ancestor instanceof NullMember)
            return null;
        
        ILevel ancestorLevel = ancestor.getLevel();
        if(ancestorLevel == level)
            return ancestor;
        
        // A larger index means the ancestor is already below the requested level, so no cousin
        // exists.
        if(ancestorLevel.getIndex() > level.getIndex())
            return null;
        
        IMember refAncestor = currentPeriodMemberToLevelMap.get(ancestorLevel);
        ILevel childrenLevel = ancestorLevel.getNextLevel();
        IMember refChild = currentPeriodMemberToLevelMap.get(childrenLevel);
        
        // Position of the current period child under its parent
        int index = 0;
        // Finds the current child's position under the current ancestor; if it is not found, index
        // ends at the child count.
        for (IMember child : refAncestor.getChildren())
        {
            if (refChild == child)
                break;
            index++;
        }
        
        List<IMember> children = ancestor.getChildren();
        
        // If the cousin parent has fewer children, the position is clamped to its last child; an
        // empty child list throws.
        if(index >= children.size())
        {
            index = children.size() -1;
        }
        
        IMember child = children.get(index);
        if (childrenLevel!=level)
            return findCousin(level, child, currentPeriodMemberToLevelMap);
        else
            return child;
    }
    
    public ArrayList< ROLAPMetaObject > getCustomRelativeTimeMembers()
    {
        // The base class returns an empty list, so no custom members are created unless a subclass
        // provides them.
        return new ArrayList< ROLAPMetaObject >();
    }
    
    /**
     * Create and populate a custom simple relative time calculated member and its descendants.
     * 
     * @param cube the active cube
     * @param metaMember the metadata for the member being created
     * @param parent the parent calculated member.
     * @param refMember the reference member based on which the new calculated member is populated.
     * @param childPosition the relative position of the child if the child is an ordinal numbered generated member
     * @param cpMemberToLevelMap the map between the current period member and level
     * @return the calculated member that has been created.
     */
    private ROLAPCalculatedMember addCustomRelativeTimeMemberAndDescendants(IROLAPCube cube, ROLAPMetaCustomSimpleRelativeTimeMember metaMember, IMember parent, IMember refMember, int childPosition, Map< ILevel, IMember > cpMemberToLevelMap)
    {
        if (refMember == null || refMember instanceof NullMember)
        {
            return null;
        }
        
        // Type 13 marks a custom simple member; the type 7 attach check below therefore never
        // matches in this method.
        int relativeMemberType = ROLAPRelativeTimeMember.TYPE_CUSTOM_SIMPLE;
        
        String locale = getDefaultLocale();
        String memberName = metaMember.getName();
        String memberCaption = metaMember.getCaption(locale);
        if (memberCaption == null)
        {
            memberCaption = memberName;
        }
        // Captions carry the reference period, e.g. "Sales Window (2)" for caption "Sales Window"
        // and reference caption "2".
        memberCaption += " (" + refMember.getCaption() + ")";
        ROLAPCalculatedMember member = (ROLAPCalculatedMember)createCalculatedMember(cube, memberName, parent, relativeMemberType, refMember, null, metaMember, null);
        if (member != null)
        {
            member.setCaption( memberCaption );
        }
        
        // Add generated "leaf" members to the list of children of its parent
        // member so they are included in the hierarchy.
        if (relativeMemberType == ROLAPRelativeTimeMember.TYPE_PERIOD_CHILD_REF && parent != null && ((Level)parent.getLevel()).isAllLevel() == false)
        {
            ((ROLAPCalculatedMember)parent).addChildMember( member );
        }
        
        if (member != null && shouldShowRelativeTimeSubtreeMembers() == true)
        {
            // Recursively add all children
            List< IMember > members = refMember.getChildren();
            int childrenCount = members.size();
            IMember lastChild = null;
            for (int i = 0; i < childrenCount; ++i)
            {
                IMember child = members.get( i );
                addRelativeTimeMemberAndChildrenRecursive(cube, ROLAPRelativeTimeMember.TYPE_PERIOD_CHILD_REF, member, child, i, cpMemberToLevelMap);
                
                if (i == 0)
                {
                    // Get the current-most "child"
                    if (cpMemberToLevelMap == null)
                    {
                        // If a "current-most" child map was not specified,
                        // the contents of the list is expected to be sorted
                        // such that the current-most child will be the last
                        // element in the list.
                        lastChild = members.get(childrenCount - 1);
                    }
                    else
                    {
                        // If a "current-most" child map is specified, use
                        // the members in that object as the current-most
                        // child instead of assuming the children are ordered
                        // with the future-most at the end.
                        lastChild = cpMemberToLevelMap.get(child.getLevel());
                    }
                }
                
                if (child == lastChild)
                {
                    // Terminate at the current-most sibling.
                    break;
                }
            }
        }
        
        return member;
    }
    
    public void initializeCalculatedMembers(List<ROLAPVirtualCalculatedMemberDef> defs)
    {
        if (defs != null)
        {
            // Keep track of the calculated member names added
            Set<String> existingCalcMembers = new HashSet<String>();
            
            for (ROLAPVirtualCalculatedMemberDef def : defs)
            {
                // If the member could not be added, we treat this member as non-existent.
                addROLAPVirtualCalculatedMember(def, null, existingCalcMembers, ROLAPRelativeTimeMember.TYPE_NOT_RELATIVE_TIME, null, null);
            }
        }
    }
    
    protected IMember addROLAPVirtualCalculatedMember(ROLAPVirtualCalculatedMemberDef def, IMember parentMember, Set<String> existingCalcMembers, int relaTimeMemberType, IMember relaTimeRefMember, ROLAPMetaObject metaMember)
    {
        IROLAPVirtualCube rolapCube = (IROLAPVirtualCube)getDimension().getCube();
        
        // Validate V5 Expression definition
        if (relaTimeMemberType == ROLAPRelativeTimeMember.TYPE_NOT_RELATIVE_TIME)    // Just do this on user-defined calc members
        {
            try
            {
                V5ExpressionUtils.checkV5ExpressionSyntax(def.getV5Expression());
            }
            catch(XQERuntimeException e)
            {
                String errorMessage = XQEMessages.getMessage( XQEMessageKeys.ROL_InvalidCalculatedMemberDefinition, XQEMessages.getCurrProductLocale(), def.getName(), getUniqueName());
                ROLAPLog.logError("ROLAPCubes.Loader", errorMessage, e);
                rolapCube.addInvalidCalculatedMember(this, def.getName());
                return null;
            }
        }
        
        
        String[] identifiers = null;
        ILevel calcLevel = null;
        IMember calcParent = null;
        String parent =  def.getParentUniqueName();
        String parentName = def.getParentUniqueName();
        IMember allMember = getROLAPAllMember();
        // This branch is entered when a parent is given or an All member exists; the else branch
        // covers neither.
        if ((parent != null) || (allMember != null))
        {
            // A calculated member without a parent is rejected when
            // the hierarchy has an "All" member.
            if (def.getParentUniqueName() == null && allMember != null)
            {
                ROLAPHierarchyMemberLoader.logInvalidCalculatedMemberError( rolapCube, this, def.getName(), parent, XQEMessageKeys.ROL_InvalidRootCalculatedMember);
                return null;
            }
            
            // The 1st part of the parent unique name may be the cube name.
            // When it names this cube, strip it so parentName starts at the dimension part.
            int cubeLastIdx = parent.indexOf(ROLAPAbstractHierarchy.DOT_LEFT_BRACKET);
            if(cubeLastIdx==-1)
            {
                ROLAPHierarchyMemberLoader.logInvalidCalculatedMemberError( rolapCube, this, def.getName(), parent, XQEMessageKeys.ROL_CalculatedMemberParentInvalidCubeNamePart);
                return null;
            }
            else
            {
                // For "[Cube].[Dim]..." the text between the first bracket and the ".[" is
                // compared with the cube name and, when equal, removed.
                if (parent.substring(1, cubeLastIdx - 1).equals(rolapCube.getName()))
                {
                    parentName = parent.substring(cubeLastIdx + 1);
                }
            }
            try
            {
                identifiers = UniqueNameParser.parse(parentName);
            }
            catch (UniqueNameParserException e1)
            {
                String errorMessage = XQEMessages.getMessage( XQEMessageKeys.ROL_InvalidCalculatedMemberDefinition, XQEMessages.getCurrProductLocale(), def.getName(), getUniqueName());
                ROLAPLog.logError("ROLAPCubes.Loader", errorMessage, new XQERuntimeException( XQEMessageKeys.ROL_CalculatedMemberParentInvalidIdentifier, e1, parent));
                rolapCube.addInvalidCalculatedMember(this, def.getName());
                return null;
            }
            
            // At least a dimension part and one more name part are required.
            if (identifiers.length < MIN_PARENT_NAME_PARTS)
            {
                
                ROLAPHierarchyMemberLoader.logInvalidCalculatedMemberError( rolapCube, this, def.getName(), parent, XQEMessageKeys.ROL_CalculatedMemberParentInvalidIdentifier);
                return null;
            }

            try
            {
                
                if(relaTimeMemberType == ROLAPRelativeTimeMember.TYPE_NOT_RELATIVE_TIME)
                {      
                    try
                    {
                        // Lookup failures become a runtime error rather than a logged invalid
                        // member.
                        calcParent = findMember(parentName);
                    }
                    catch (Exception e)
                    {
                        throw new XQERuntimeException( XQEMessageKeys.ROL_UnexpectedException, e, e.toString());    
                    }
                    
                    if (calcParent == null)
                    {
                        ROLAPHierarchyMemberLoader.logInvalidCalculatedMemberError( rolapCube, this, def.getName(), parent, XQEMessageKeys.ROL_CalculatedMemberParentNotExist);
                        return null;
                    }
                    // Data members cannot parent calculated members, so only calculated members or
                    // the All member are accepted.
                    if (calcParent instanceof ROLAPDataMember)
                    {
                        ROLAPHierarchyMemberLoader.logInvalidCalculatedMemberError( rolapCube, this, def.getName(), parent, XQEMessageKeys.ROL_DataMemberCannotBeCalculatedMemberParent);
                        return null;
                    }
                }
                else
                {
                    calcParent = parentMember;
                }
                
                // The level for the calc member is one level lower than that of parent
                calcLevel = calcParent.getLevel().getNextLevel();
                if (calcLevel == null)
                {
                    ROLAPHierarchyMemberLoader.logInvalidCalculatedMemberError( rolapCube, this, def.getName(), calcParent.getUniqueName(), XQEMessageKeys.ROL_CalculatedMemberParentInvalidLevel);
                    return null;
                }    
            }
            catch (MetadataException e)
            {
                String errorMessage = XQEMessages.getMessage( XQEMessageKeys.ROL_InvalidCalculatedMemberDefinition, XQEMessages.getCurrProductLocale(), def.getName(), getUniqueName());
                ROLAPLog.logError("ROLAPCubes.Loader", errorMessage, e);
                rolapCube.addInvalidCalculatedMember(this, def.getName());
                return null;
            }
        }
        else 
        {
            // No parent and no "All" member: the calculated member is placed at the first level
            calcLevel = getLevel( 0 );
        }
        
        ROLAPCalculatedMember calcMem = null;
        try
        {        
            if(relaTimeMemberType != ROLAPRelativeTimeMember.TYPE_NOT_RELATIVE_TIME)
            {
                calcMem = new ROLAPRelativeTimeMember(def.getName(), calcLevel, def.getV5Expression(), identifiers, relaTimeMemberType, relaTimeRefMember, metaMember);
            }
            else 
            {
                if (calcLevel.getDimension().isMeasuresDimension())
                {
                    calcMem = new ROLAPVirtualCalculatedMeasure(def.getName(), calcLevel, def.getV5Expression(), identifiers, def);
                }
                else
                {
                    calcMem = new ROLAPVirtualCalculatedMember(def.getName(), calcLevel, def.getV5Expression(), identifiers, def);
                }
            }
            
            // A helper function used for defaulting unique names 
            if (!addCalculatedMemberToHierarchy(def, existingCalcMembers, rolapCube, calcMem, calcParent, parentName))
                calcMem = null;
        }
        catch (MetadataException e)
        {
            throw new RuntimeException("Error creating " + def.getName() + " Calculated Member.", e);
        }
        
        return calcMem;
    }
    
    private boolean addCalculatedMemberToHierarchy(ROLAPVirtualCalculatedMemberDef def, Set<String> existingCalcMembers, IROLAPVirtualCube rolapCube, ROLAPCalculatedMember calcMem, IMember calcParent, String parentName)
    {    
        if (calcParent != null)
        {
            calcMem.setParentMember(calcParent);
            calcMem.setParentLevelNumber(calcParent.getLevel().getIndex());
            //saves the definitions unique name
            StringBuilder givenName = new StringBuilder(parentName);
            givenName.append(ROLAPAbstractHierarchy.DOT_LEFT_BRACKET).append(def.getName()).append(ROLAPAbstractHierarchy.RIGHT_BRACKET);
            
            // Keeps the unique name as written in the definition, e.g. "[Dim].[P].[Calc]",
            // separately from the resolved unique name.
            calcMem.setProperty("DefinitionUniqueName", givenName.toString());
            
            // Build the unique name for the calculated member
            calcMem.setUniqueName(calcParent.getUniqueName() + ROLAPAbstractHierarchy.DOT_LEFT_BRACKET + def.getName() + ROLAPAbstractHierarchy.RIGHT_BRACKET);
        }
        else
        {
            // Without a parent, the calculated member uses the hierarchy unique name
            calcMem.setUniqueName(getUniqueName() + ROLAPAbstractHierarchy.DOT_LEFT_BRACKET + def.getName() + ROLAPAbstractHierarchy.RIGHT_BRACKET);
        }
        // Create the v5 unique name for the calculated member
        // V5 uses the level in the V5 unique name
        calcMem.setType(MemberTypeEnum.GLOBAL_CALCULATION);
        String v5Name = UniqueNameGenerator.createMemberV5UniqueName(calcMem.getLevel(), calcMem.getUniqueName());
        calcMem.setV5UniqueName(v5Name);
        
        // Verify that the calculated member does not have the same
        // name at the same level as any other non-calculated member
        if(calcMem instanceof ROLAPRelativeTimeMember == false && findMember(calcMem.getUniqueName()) != null)
        {
            String errorMessage = XQEMessages.getMessage( XQEMessageKeys.ROL_DuplicateCalculatedMemberNameWithNonCalcMember, XQEMessages.getCurrProductLocale(), calcMem.getName(), getUniqueName());
            ROLAPLog.getLogger("ROLAPCubes.Loader").log( LogLevel.ERROR, errorMessage);
            return false;
        }
        // Use HashSet to manage list of calculated members names per hierachy
        // to avoid duplicate names
        if(existingCalcMembers != null && false == existingCalcMembers.add(calcMem.getUniqueName()))
        {
            // Calc member with the same name, at the same level for the same hierachy
            String errorMessage = XQEMessages.getMessage( XQEMessageKeys.ROL_DuplicateCalculatedMemberName, XQEMessages.getCurrProductLocale(), calcMem.getUniqueName());
            ROLAPLog.getLogger("ROLAPCubes.Loader").log( LogLevel.ERROR, errorMessage);
            return false;
        }

        // The id is assigned only after all checks pass, so rejected members do not use an id.
        calcMem.setMemberId(rolapCube.getNextSessionCalculatedMemberID());
        rolapCube.addCalculatedMemberToMemberCacheInContent(calcMem);
        addROLAPCalculatedMembers(rolapCube, calcMem);
        return true;
    }
    
    public void addROLAPCalculatedMembers( IROLAPCube cube, ROLAPCalculatedMember calculatedMember )
    {
        hierarchyCalculatedMembersContainer.addROLAPCalculatedMembers(cube, calculatedMember);
    }
    
    @Override
    public List< ROLAPCalculatedMember > getROLAPCalculatedMembers( String cubeName )
    {
        return hierarchyCalculatedMembersContainer.getROLAPCalculatedMembers( cubeName );
    }
    
    public void validateCalculatedMembers(ROLAPCube cube)
    {
        // Verify and remove incorrectly defined calculated members
        ListIterator<ROLAPCalculatedMember> iterator = hierarchyCalculatedMembersContainer.getROLAPCalculatedMembers( cube.getName() ).listIterator();
        List<ROLAPCalculatedMember> calcsToRemove = new ArrayList<ROLAPCalculatedMember>();
        while (iterator.hasNext())
        {
            ROLAPCalculatedMember calcMember = iterator.next();
            // Extended calculated members are not validated here.
            if(!calcMember.isExtendedCalculatedMember())
            {
                String calcMemberName = calcMember.getUniqueName();
                IMember m = findMember(calcMemberName);
                if(m==null)
                {
                    if(!V5ExpressionUtils.validateCalculatedMemberDefinition(this, cube, calcMember, calcMember.getName()))
                    {
                        calcsToRemove.add(calcMember);
                        // Removing through the iterator keeps the per-cube list in step while it
                        // is walked.
                        iterator.remove();
                    }
                }
                else
                {
                    String errorMessage = XQEMessages.getMessage( XQEMessageKeys.ROL_DuplicateCalculatedMemberNameWithNonCalcMember, XQEMessages.getCurrProductLocale(), calcMember.getName(), getUniqueName());
                    ROLAPLog.getLogger("ROLAPCubes.Loader").log( LogLevel.ERROR, errorMessage);
                    cube.addInvalidCalculatedMember( this, calcMember.getName());
                    calcsToRemove.add(calcMember);
                    iterator.remove();
                }
            }
        }           
        
        // Remove all incorrect calculated members from the
        // current live cube
        cube.removeCalculatedMembers( calcsToRemove );
        
        // The schema date changes only when something was removed, marking the loaded schema as
        // changed.
        if (calcsToRemove.size() > 0)
        {
            DateTimeValue t = DataValueFactory.createTimestampValue();
            t.set(System.currentTimeMillis());
            cube.setSchemaUpdatedDate(t);
        }
    }
    
    public void validateCalculatedMembers(IROLAPVirtualCube cube)
    {
        // Verify and remove incorrectly defined calculated members
        ListIterator<ROLAPCalculatedMember> iterator = hierarchyCalculatedMembersContainer.getROLAPCalculatedMembers( cube.getName()).listIterator();
        List<ROLAPCalculatedMember> calcsToRemove = new ArrayList<ROLAPCalculatedMember>();
        while (iterator.hasNext())
        {
            ROLAPCalculatedMember calcMember = iterator.next();
            // Relative time members are generated and exempt from validation.
            if(calcMember instanceof ROLAPRelativeTimeMember)
            {
                continue;
            }
            
            String calcMemberName = calcMember.getUniqueName();
            IMember m = findMember(calcMemberName);
            if(m==null)
            {
                if(!V5ExpressionUtils.validateCalculatedMemberDefinition(this, cube, calcMember,calcMember.getName()))
                {
                    calcsToRemove.add(calcMember);
                    iterator.remove();
                }
            }
            else
            {
                String errorMessage = XQEMessages.getMessage( XQEMessageKeys.ROL_DuplicateCalculatedMemberNameWithNonCalcMember, XQEMessages.getCurrProductLocale(), calcMember.getName(), getUniqueName());
                ROLAPLog.getLogger("ROLAPCubes.Loader").log( LogLevel.ERROR, errorMessage);
                cube.addInvalidCalculatedMember( this, calcMember.getName());
                calcsToRemove.add(calcMember);
                iterator.remove();
            }
        }           
        
        // Remove all incorrect calculated members from the
        // current live cube
        cube.removeCalculatedMembers( calcsToRemove );
    }

    // Calculated Member Cache per Cube
    class HierarchyCalculatedMembersContainer
    {
        Map<String, List<ROLAPCalculatedMember>> calculatedMembersByCubeMap = new HashMap<String, List<ROLAPCalculatedMember>>();
        
        public void addROLAPCalculatedMembers( IROLAPCube cube, ROLAPCalculatedMember calculatedMember)
        {
            String cubeName = cube.getName();
            List<ROLAPCalculatedMember> list = calculatedMembersByCubeMap.get(cubeName);
            if (list == null)
            {
                list = new ArrayList<ROLAPCalculatedMember>();
                calculatedMembersByCubeMap.put(cubeName, list);
            }
            
            list.add(calculatedMember);
        }
        
        public List<ROLAPCalculatedMember> getROLAPCalculatedMembers(String cubeName)
        {
            List<ROLAPCalculatedMember> list = calculatedMembersByCubeMap.get(cubeName);
            if (list == null)
            {
                // A missing cube gets an empty list that is also stored, so callers can change the
                // returned list in place.
                list = new ArrayList<ROLAPCalculatedMember>();
                calculatedMembersByCubeMap.put(cubeName, list);
            }
            return list;
        }
    }

    private IMember addCustomLTDRelativeTimeMember( IROLAPCube cube, ROLAPMetaCustomPTDRelativeTimeMember metaMember, IMember parent, IMember refMember, Map< ILevel, IMember > currentPeriodMemberToLevelMap)
    {
        if (refMember == null || refMember instanceof NullMember)
        {
            return null;
        }

        // The map size minus one is used as a level index, so the map must hold one entry per
        // level from the top.
        ILevel currentPeriodTargetLevel = getLevel( currentPeriodMemberToLevelMap.size() - 1 );
        if (parent != null)
        {
            // The level we need to get the current member for "Current Period" 
            // is 1 level below the highest to::date level.
            currentPeriodTargetLevel = currentPeriodTargetLevel.getNextLevel();
        }
        IMember targetMember = currentPeriodMemberToLevelMap.get(currentPeriodTargetLevel);
        
        int relativeMemberType = ROLAPRelativeTimeMember.TYPE_CUSTOM_PERIOD_TO_DATE;

        String locale = getDefaultLocale();
        String memberName = metaMember.getName();
        String memberCaption = metaMember.getCaption(locale);
        if (memberCaption == null)
        {
            memberCaption = memberName;
        }
        memberCaption += " (" + targetMember.getCaption() + ")";
        
        // Collect the siblings that precede the reference member
        IMember[] siblings = refMember.getSiblings( true );
        StringBuilder prevMembersSetStr = new StringBuilder();
        for(IMember mem : siblings)
        {
            if(mem == refMember)
                break;
            
            if(prevMembersSetStr.length() > 0)
                prevMembersSetStr.append(getDelimiter());
            
            prevMembersSetStr.append(mem.getV5UniqueName());
        }

        String v5Expression = null;
        if (getDimension().getCube() instanceof DummyVirtualCube == false)
        {
            v5Expression = AGGREGATE_CURRENTMEMBER;
            v5Expression +=  getDimension().getCube().getMeasuresHierarchy().getV5UniqueName();
            v5Expression += ") WITHIN SET ";
            if(prevMembersSetStr.length() > 0)
            {
                // With earlier siblings the set is UNION(SET(earlier...), PERIODSTODATE(...)); the
                // extra closing parenthesis below matches this.
                v5Expression += "UNION( SET( " + prevMembersSetStr + ")" + COMMA;
            }
            v5Expression +="PERIODSTODATE(";
            v5Expression += ((IROLAPLevel) refMember.getLevel()).getV5UniqueName(cube.getName());
            v5Expression += getDelimiter();
            v5Expression += ((IROLAPMember) targetMember).getV5UniqueName(cube.getName());
            v5Expression += RIGHT_PARENTHESIS;

            if(prevMembersSetStr.length() > 0)
            {
                v5Expression += RIGHT_PARENTHESIS;
            }
            v5Expression += RIGHT_PARENTHESIS;
        }
        
        ROLAPCalculatedMember member = (ROLAPCalculatedMember)createCalculatedMember(cube, memberName, parent, relativeMemberType, targetMember, v5Expression, metaMember, null);
        if (member != null)
        {
            member.setCaption( memberCaption );
            ((ROLAPRelativeTimeMember) member).generateLTDRuntreeNode( refMember, targetMember, siblings );
        }
        
        return member;
    }
    
    private IMember addCustomPTDRelativeTimeMemberAndDescendants( IROLAPCube cube, ROLAPMetaCustomPTDRelativeTimeMember metaMember, IMember parent, IMember refMember, int childPosition, Map< ILevel, IMember > currentPeriodMemberToLevelMap)
    {
        if (refMember == null || refMember instanceof NullMember)
        {
            return null;
        }
        
        ILevel currentPeriodTargetLevel = getLevel( currentPeriodMemberToLevelMap.size() - 1 );
        if (getROLAPAllMember() != null)
        {
            // The level we need to get the current member for "Current Period" 
            // is 1 level below the highest to::date level.
            currentPeriodTargetLevel = currentPeriodTargetLevel.getNextLevel();
        }
        
        int relativeMemberType = ROLAPRelativeTimeMember.TYPE_CUSTOM_PERIOD_TO_DATE;
        String locale = getDefaultLocale();
        String memberName = null;
        String memberCaption = null;
        if (metaMember == null)
        {   
            // This ia auto-generated compounded (recursive) member,
            // used to link target and source periods
            relativeMemberType = ROLAPRelativeTimeMember.TYPE_PERIOD_TO_DATE_LAST_CHILD;

            memberName = Integer.toString( childPosition );
            memberCaption = ROLAPRelativeTimeMember.getMemberCaption( relativeMemberType, refMember.getLevel(), refMember, locale );
        }
        else
        {   // This is source member - the one defined in the customMember
            memberName = metaMember.getName();
            memberCaption = metaMember.getCaption(locale);
            if (memberCaption == null)
            {
                memberCaption = memberName;
            }
            memberCaption += " (" + refMember.getCaption() + ")";
        }
        
        String v5Expression = null;
        if (getDimension().getCube() instanceof DummyVirtualCube == false)
        {
            v5Expression = AGGREGATE_CURRENTMEMBER;
            v5Expression +=  getDimension().getCube().getMeasuresHierarchy().getV5UniqueName();
            v5Expression += WITHIN_SET_PERIODSTODATE;

            v5Expression += ((IROLAPLevel) refMember.getLevel()).getV5UniqueName(cube.getName());
            v5Expression += getDelimiter();
            v5Expression += ((IROLAPMember) currentPeriodMemberToLevelMap.get(currentPeriodTargetLevel)).getV5UniqueName(cube.getName());
            v5Expression += RIGHT_RIGHT_PARENTHESIS;
        }
        
        ROLAPCalculatedMember member = (ROLAPCalculatedMember)createCalculatedMember(cube, memberName, parent, relativeMemberType, refMember, v5Expression, metaMember, null);

        if (member != null)
        {
            // On top of setting the caption, we also must create our "to Date" runtree
            // related objects.
            member.setCaption( memberCaption );

            ((ROLAPRelativeTimeMember) member).generatePTDRuntreeNode( refMember.getLevel(), currentPeriodMemberToLevelMap.get( currentPeriodTargetLevel ) );
        }
        
        // Add members to the list of children of its parent member so they are included in the hierarchy.
        if (parent != null && ((Level)parent.getLevel()).isAllLevel() == false)
        {
            if (relativeMemberType == ROLAPRelativeTimeMember.TYPE_PERIOD_CHILD_REF)
            {
                ((ROLAPCalculatedMember)parent).addChildMember( member );
            }
            else if (relativeMemberType == ROLAPRelativeTimeMember.TYPE_PERIOD_TO_DATE_LAST_CHILD)
            {
                if(((ROLAPRelativeTimeMember)parent).isAddPeriodToDateLastChildEnabled())
				{
					((ROLAPRelativeTimeMember)parent).addChildMember( member );
				}
				((ROLAPRelativeTimeMember)parent).setPtdLastChild(member);
            }
        }
        
        if (member != null && shouldShowRelativeTimeSubtreeMembers() == true)
        {
            // Recursively add all children
            List< IMember > members = refMember.getChildren();
            int childrenCount = members.size();
            
            IMember lastChild = null;
            
            for (int i = 0; i < childrenCount; ++i)
            {
                IMember child = members.get( i );
                
                if (i == 0)
                {
                    // Get the current-most child
                    if (currentPeriodMemberToLevelMap == null)
                    {
                        lastChild = members.get(childrenCount - 1);
                    }
                    else
                    {
                        lastChild = currentPeriodMemberToLevelMap.get(child.getLevel());
                    }
                }
                
                if (child == lastChild)
                {
                    if (child.getLevel() != currentPeriodTargetLevel)
                    {
                        addCustomPTDRelativeTimeMemberAndDescendants(cube, null, member, child, i, currentPeriodMemberToLevelMap);
                    }
                    else
                    {
                        addRelativeTimeMemberAndChildrenRecursive(cube, ROLAPRelativeTimeMember.TYPE_PERIOD_CHILD_REF, member, child, i, currentPeriodMemberToLevelMap );
                    }
                    
                    // Terminate at the current-most sibling.
                    break;
                }
                else
                {
                    addRelativeTimeMemberAndChildrenRecursive(cube, ROLAPRelativeTimeMember.TYPE_PERIOD_CHILD_REF, member, child, i, currentPeriodMemberToLevelMap );
                }
            }
        }
        
        return member;
    }    
    
    private ROLAPCalculatedMember addCustomRollingTotalRelativeTimeMemberAndDescendants( IROLAPCube cube, ROLAPMetaCustomRollingTotalRelativeTimeMember metaMember, IMember parent, IMember refMember, int childPosition, Map< ILevel, IMember > cpMemberToLevelMap, int numberOfPeriods)
    {
        if (refMember == null || refMember instanceof NullMember)
        {
            return null;
        }
        
        int relativeMemberType = ROLAPRelativeTimeMember.TYPE_CUSTOM_ROLLING_TOTAL;
        
        String locale = getDefaultLocale();
        String memberName = metaMember.getName();
        String memberCaption = metaMember.getCaption(locale);
        if (memberCaption == null)
        {
            memberCaption = memberName;
        }
        memberCaption += " (" + refMember.getCaption() + ")";
        
        List<IMember> members = new ArrayList<IMember>();
        // Collects up to numberOfPeriods members ending at the reference, oldest first; fewer when
        // earlier periods run out.
        addRollingPeriodsMembersRecursive( refMember, numberOfPeriods, members );
        
        String v5Expression = null;
        if (getDimension().getCube() instanceof DummyVirtualCube == false)
        {
            v5Expression = AGGREGATE_CURRENTMEMBER;
            v5Expression +=  getDimension().getCube().getMeasuresHierarchy().getV5UniqueName();
            v5Expression += WITHIN_SET_SET;
            
            for (IMember mem : members)
            {
                v5Expression += mem.getV5UniqueName();
                // The reference member is last in the list, so no separator follows it.
                if (mem != refMember)
                {
                    v5Expression += getDelimiter() + SPACE;
                }
            }
            v5Expression +=  RIGHT_RIGHT_PARENTHESIS;
        }
        
        ROLAPCalculatedMember member = (ROLAPCalculatedMember)createCalculatedMember(cube, memberName, parent, relativeMemberType, refMember, v5Expression, metaMember, null);
        
        if (member != null)
        {
            member.setCaption( memberCaption );
            ((ROLAPRelativeTimeMember)member).generateRollingTotalRuntreeNode( members );
        }
        
        if (relativeMemberType == ROLAPRelativeTimeMember.TYPE_PERIOD_CHILD_REF && parent != null && ((Level)parent.getLevel()).isAllLevel() == false)
        {
            ((ROLAPCalculatedMember)parent).addChildMember( member );
        }
        
        if (member != null && shouldShowRelativeTimeSubtreeMembers() == true)
        {   
            int childrenCount = members.size();
            IMember lastChild = null;
            ROLAPCalculatedMember parentMember = null;
            for (int i = 0; i < childrenCount; ++i)
            {
                IMember child = members.get( i );
                // A gap of more than one level means filler members are needed between the custom
                // member and the periods.
                if(member.getLevel().getNextLevel() != child.getLevel())
                {
                    if (i == 0)
                    {
                        // add the intermediate calculated members to form the custom member tree,
                        // based on the first member
                        parentMember = addCalculatedMemberParentAndChildrenRecursive(cube, metaMember, member, child, cpMemberToLevelMap);
                    }
                    else
                    {
                        addRelativeTimeMemberAndChildrenRecursive(cube, ROLAPRelativeTimeMember.TYPE_PERIOD_CHILD_REF, parentMember, child, i, cpMemberToLevelMap );
                    }
                }
                else
                {
                    addRelativeTimeMemberAndChildrenRecursive(cube, ROLAPRelativeTimeMember.TYPE_PERIOD_CHILD_REF, member, child, i, cpMemberToLevelMap );
                }
                
                if (i == 0)
                {
                    // Get the current-most "child"
                    if (cpMemberToLevelMap == null)
                    {
                        // If a "current-most" child map was not specified,
                        // the contents of the list is expected to be sorted
                        // such that the current-most child will be the last
                        // element in the list.
                        lastChild = members.get(childrenCount - 1);
                    }
                    else
                    {
                        // If a "current-most" child map is specified, use
                        // the members in that object as the current-most
                        // child instead of assuming the children are ordered
                        // with the future-most at the end.
                        lastChild = cpMemberToLevelMap.get(child.getLevel());
                    }
                }
                
                if (child == lastChild)
                {
                    break;
                }
            }
        }
        
        return member;
    }    
    
    private void addRollingPeriodsMembersRecursive( IMember refMember, int numberOfPeriods, List<IMember> rollingPeriodsMembers)
    {
        if (refMember == null || refMember instanceof NullMember || numberOfPeriods <= 0)
        {
            return;
        }
        IMember prevMember = MemberOperations.getPreviousMemberOp( refMember, false );
        // Recursing before the add puts older periods first, e.g. 3 periods ending at M give [M-2,
        // M-1, M].
        addRollingPeriodsMembersRecursive( prevMember, numberOfPeriods - 1, rollingPeriodsMembers );
        rollingPeriodsMembers.add( refMember );
    }
    
    private ROLAPCalculatedMember addCalculatedMemberParentAndChildrenRecursive(IROLAPCube cube, ROLAPMetaObject metaMember, IMember member, IMember child, Map< ILevel, IMember > cpMemberToLevelMap )
    {
        ROLAPCalculatedMember parentMember = null;
        
        // creates filler calculated members for the levels between member and child
        if(member.getLevel().getNextLevel().getIndex() < child.getLevel().getIndex())
        {
            parentMember = (ROLAPCalculatedMember)createCalculatedMember(cube, metaMember.getName(), member, ROLAPRelativeTimeMember.TYPE_PERIOD_CHILD_REF, child.getParent(), null, metaMember, null);
            ((ROLAPCalculatedMember)member).addChildMember(parentMember);
            // Marks the member as a filler so it only bridges levels in the custom member tree.
            parentMember.setFillerMember(true); 
            if(parentMember.getLevel().getNextLevel().getIndex() != child.getLevel().getIndex())
            {
                return addCalculatedMemberParentAndChildrenRecursive(cube, metaMember, parentMember, child, cpMemberToLevelMap);
            }
            else
            {
                addRelativeTimeMemberAndChildrenRecursive(cube, ROLAPRelativeTimeMember.TYPE_PERIOD_CHILD_REF, parentMember, child, 0, cpMemberToLevelMap );
            }
        }
        return parentMember;
    }
}
