package com.norbevia.xqe.runtree.olap.mdx.metadata;

import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.util.OrderedMap;

/**
 * <p>
 * This class is used to represent the Null member of a hierarchy. To get the
 * Null member for a dimension, use the NullMember.getNullMember(IDimension)
 * static method.
 * </p>
 * <ul>
 * <li><p>
 * <b>Lifecycle: </b>
 * See the NullMember.getNullMember(hierarchy) method for a way to obtain the 
 * null member for a given hierarchy.
 * </p></li>
 * </ul>
 */
public class NullMember extends Member
{
    /**
     * A NullMember has no level of its own, so it is resolved through its hierarchy; any other
     * member goes through its level, which must not be null.
     */
    public static IMember getNullMember(IMember member)
    {
        if (member instanceof NullMember)
        {
            return getNullMember(member.getHierarchy());
        }
        else
        {
            return getNullMember(member.getLevel().getHierarchy());
        }
    }

    public static synchronized IMember getNullMember(IDimension dim)
    {
        IMember result = null;
        // Only the concrete Dimension holds a null member; any other IDimension yields null.
        if (dim instanceof Dimension)
            result = ((Dimension)dim).getNullMember();
        return result;
    }

    public static synchronized IMember getNullMember(IHierarchy hier)
    {
        IMember result = null;
        if (hier instanceof Hierarchy)
            result = ((Hierarchy)hier).getNullMember();
        return result;
    }
    


    @Override
    public IMember getNextMember() throws MetadataException
    {
        // Navigation from the null member never leaves it, so walking next or previous ends here
        // rather than failing.
        return this;
    }

    @Override
    public IMember getPreviousMember() throws MetadataException
    {
        return this;
    }

    @Override
    public ILevel getLevel()
    {
        // The level is always the first level of the hierarchy, not the level given to the
        // constructor.
        return getHierarchy().getLevel(0);
    }

    @Override
    public OrderedMap<IMember> fetchChildMembers() throws MetadataException, ProviderException
    {
        // Unlike getChildMembers, this returns null rather than an empty map, so callers must
        // check for null.
        return null;
    }

    @Override
    public IMember[] getChildMembers() throws MetadataException
    { return new Member[]{ this };}

    @Override
    public IMember[] getSiblings(boolean includeSelf)
    { return new Member[]{ this };}

    /**
     * Cousin implemented to supply API required by interface, but since this member is
     * intended to represent NULL, we always return a NullMember.
     */
    @Override
    public IMember cousin(IMember ancestor)
    {
        return this;
    }

    @Override
    public long getMemberId()
    {
        // Fixed id shared by every null member; ProviderDefaultMember uses -998 and
        // VirtualMember's index is -997.
        return -999;
    }
    
    public NullMember(ILevel l) 
    {
        super("", l);
    }

}
