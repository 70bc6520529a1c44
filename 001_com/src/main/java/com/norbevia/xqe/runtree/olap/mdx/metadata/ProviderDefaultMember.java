package com.norbevia.xqe.runtree.olap.mdx.metadata;

import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.util.OrderedMap;

/**
 * <p>
 * This class is used to represent the Default member of a hierarchy. To get the
 * Default member for a dimension, use the ProviderDefaultMember.getProviderDefaultMember(IDimension)
 * static method.
 * </p>
 * <ul>
 * <li><p>
 * <b>Lifecycle: </b>
 * See the ProviderDefaultMember.getProviderDefaultMember(IHierarchy) method for a way to obtain the 
 * default member for a given hierarchy.
 * </p></li>
 * </ul>
 */
public class ProviderDefaultMember extends Member
{
  public ProviderDefaultMember(ILevel l)
    {
        super("NOMEMBER", l);
    }

  /**
   * A provider default member is resolved through its hierarchy; any other member goes through its
   * level, which must not be null.
   */
  public static IMember getProviderDefaultMember(IMember member)
    {
        if (member instanceof ProviderDefaultMember)
        {
            return getProviderDefaultMember(member.getHierarchy());
        }
        else
        {
            return getProviderDefaultMember(member.getLevel().getHierarchy());
        }
    }

  public static synchronized IMember getProviderDefaultMember(IDimension dim)
    {
        IMember result = null;
        if (dim instanceof Dimension)
            result = ((Dimension)dim).getProviderDefaultMember();
        return result;
    }

  public static synchronized IMember getProviderDefaultMember(IHierarchy hier)
    {
        IMember result = null;
        if (hier instanceof Hierarchy)
            result = ((Hierarchy)hier).getProviderDefaultMember();
        return result;
    }

  @Override
  public IMember getNextMember() throws MetadataException
    {
       // Navigation from the provider default member always leads to the null member of the same
       // hierarchy.
       return NullMember.getNullMember(this);
    }

  @Override
  public IMember getPreviousMember() throws MetadataException
    {
        return NullMember.getNullMember(this);
    }

  @Override
  public OrderedMap<IMember> fetchChildMembers() throws MetadataException, ProviderException
  {
      // Returns an empty map rather than null, unlike NullMember, so callers can iterate without a
      // check.
      return new OrderedMap<IMember>();
  }

    @Override
    public IMember[] getChildMembers() throws MetadataException
    {
        return new Member[] {};
    }

    @Override
    public IMember[] getSiblings(boolean includeSelf)
    {
        // Has no siblings, not even itself, whatever includeSelf says.
        return new Member[] {};
    }


    @Override
    public long getMemberId()
    {
        // Fixed id shared by every provider default member, distinct from the null member's -999.
        return -998;
    }

    @Override
    public IMember cousin(IMember ancestor) {
     return  NullMember.getNullMember(this);
    }

    @Override
    public boolean isProviderDefaultMember()
    {
        return true;
    }

}
