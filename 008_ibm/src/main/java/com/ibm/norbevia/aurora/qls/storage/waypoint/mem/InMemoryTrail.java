/*
 * Keeps a trail's waypoints in the order they were added, together with root and current pointers,
 * and converts the whole trail into a TrailRecord. addWaypoint sets the first waypoint added as
 * root and makes each new one current. setCurrent can later move that pointer. All mutable state
 * is guarded by the instance lock. getWaypoints and makeRecord build fresh arrays, so callers
 * never hold the internal list.
 */
package com.ibm.norbevia.aurora.qls.storage.waypoint.mem;

import com.ibm.cognos.aurora.api.storage.waypoint.TrailRecord;
import com.ibm.cognos.aurora.api.storage.waypoint.WaypointRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * in-memory implementation of Trail storage objects.
 * 
 */
public final class InMemoryTrail
{
  private final String mId;
  private String mName;
  private final List<InMemoryWaypoint> mWaypoints = new ArrayList<>();
  
  private InMemoryWaypoint mRoot;
  private InMemoryWaypoint mCurrent;
  
  public InMemoryTrail(String id, String name)
  {
    mId = id;
    mName = name;
  }
  
  public String getId()
  {
    return mId;
  }
  
  public synchronized String getName()
  {
    return mName;
  }
  
  public synchronized void setName(String name)
  {
    mName = name;
  }
  
  public synchronized InMemoryWaypoint getRoot()
  {
    return mRoot;
  }
  
  public synchronized InMemoryWaypoint getCurrent()
  {
    return mCurrent;
  }
  
  public synchronized void setCurrent(InMemoryWaypoint current)
  {
    mCurrent = current;
  }
  
  public synchronized InMemoryWaypoint[] getWaypoints()
  {
    return mWaypoints.toArray(new InMemoryWaypoint[0]);
  }
  
  public synchronized void addWaypoint(InMemoryWaypoint waypoint)
  {
    mWaypoints.add(waypoint);
    
    // Root is set once, by the first waypoint added; later additions leave it unchanged.
    if (null == mRoot)
      mRoot = waypoint;
    
    mCurrent = waypoint;
  }
  
  @Override
  public String toString()
  {
    return makeRecord().toString();
  }
  
  public synchronized TrailRecord makeRecord()
  {
    WaypointRecord[] wpRecs = new WaypointRecord[mWaypoints.size()];
    // Each waypoint record is built under that waypoint's lock while this trail's lock is held, so
    // locks are taken trail first, then waypoint.
    for (int i = 0; i < wpRecs.length; i++)
      wpRecs[i] = mWaypoints.get(i).makeRecord();
    
    // Root and current go into the record as ids, and are null when unset, for example on an empty
    // trail.
    return new TrailRecord(mId, mName,
      (null == mRoot) ? null : mRoot.getId(),
      (null == mCurrent) ? null : mCurrent.getId(),
      wpRecs);
  }
  
}
