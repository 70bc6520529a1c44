/*
 * Assigns each distinct member object a dense index in first-seen order and maps indexes back to
 * members; object identity, not equals, decides whether a member is already known.
 */
package com.norbevia.xqe.runtree.olap.mdx.data.cache;

import com.norbevia.xqe.metadata.IMember;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

public final class MemberIndex
{
  private Map<IMember, Integer> mMemberToIndexMap = new IdentityHashMap<IMember, Integer>();
  private final ArrayList<IMember> mMemberList = new ArrayList<IMember>();

  public int map(IMember member)
  {
    Integer index = mMemberToIndexMap.get(member);
    if (null == index)
    {
      // The next index is the current list size, so indexes run 0, 1, 2 with no gaps.
      index = mMemberList.size();
      mMemberList.add(member);
      mMemberToIndexMap.put(member, index);
    }
    return index.intValue();
  }

  public IMember forIndex(int index)
  {
    return mMemberList.get(index);
  }

  /**
   * Drops only the member-to-index map and keeps the list, so forIndex still works but all map
   * calls must come before this.
   */
  public void clearMapping()
  {
    if (null != mMemberToIndexMap)
    {
      mMemberToIndexMap.clear();
      mMemberToIndexMap = null;
    }
  }
}
