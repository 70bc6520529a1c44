/*
 * Holds one annotation's id, owning waypoint and editable body, and turns them into an
 * AnnotationRecord snapshot. Only the body can change, so only its accessors and the snapshot lock
 * on the instance.
 */
package com.ibm.norbevia.aurora.qls.storage.waypoint.mem;

import com.ibm.cognos.aurora.api.storage.waypoint.AnnotationRecord;

/**
 * in-memory implementation of Annotation storage objects.
 * 
 */
public final class InMemoryAnnotation
{
  private final String mId;
  private final InMemoryWaypoint mWaypoint;
  
  private String mBody;
  
  public InMemoryAnnotation(String id, InMemoryWaypoint waypoint, String body)
  {
    mId = id;
    mWaypoint = waypoint;
    mBody = body;
  }
  
  public String getId()
  {
    return mId;
  }
  
  public InMemoryWaypoint getWaypoint()
  {
    return mWaypoint;
  }
  
  public synchronized String getBody()
  {
    return mBody;
  }
  
  public synchronized void setBody(String body)
  {
    mBody = body;
  }
  
  @Override
  public String toString()
  {
    return makeRecord().toString();
  }
  
  public synchronized AnnotationRecord makeRecord()
  {
    // The record names the waypoint by id only, so mWaypoint must be non-null here.
    return new AnnotationRecord(mId, mWaypoint.getId(), mBody);
  }
  
}
