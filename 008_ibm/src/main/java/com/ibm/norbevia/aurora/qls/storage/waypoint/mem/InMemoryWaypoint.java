/*
 * Stores one waypoint: a fixed id, author, creation date and canvas state, plus a changeable name,
 * parent link, trail link, tag list, metadata map and annotation list. Parent and trail are set
 * after construction, so a new waypoint starts detached and its record shows null for both until
 * setParent and setTrail run. makeRecord captures everything as a WaypointRecord, naming parent
 * and trail by id and building one annotation record per annotation in list order.
 */
package com.ibm.norbevia.aurora.qls.storage.waypoint.mem;

import com.ibm.cognos.aurora.api.storage.waypoint.AnnotationRecord;
import com.ibm.cognos.aurora.api.storage.waypoint.WaypointRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * in-memory implementation of Waypoint storage objects.
 * 
 */
public final class InMemoryWaypoint
{
  private final String mId;
  private InMemoryWaypoint mParent;
  private InMemoryTrail mTrail;
  private String mName;
  private final String mAuthor;
  private final Date mCreationDate;
  private final String mCanvasState;
  
  /**
   * Tags added through addTag behave like an ordered set: duplicates are skipped and the order of
   * first addition is kept.
   */
  private List<String> mTags = new ArrayList<String>();
  private Map<String, String> mMetaInfo = new HashMap<String, String>();
  private final List<InMemoryAnnotation> mAnnotations = new ArrayList<>();
  
  public InMemoryWaypoint(String id, String name, String author, Date creationDate, String canvasState)
  {
    mId = id;
    mName = name;
    mAuthor = author;
    mCreationDate = creationDate;
    mCanvasState = canvasState;
  }
  
  public String getId()
  {
    return mId;
  }
  
  public synchronized InMemoryWaypoint getParent()
  {
    return mParent;
  }
  
  public synchronized void setParent(InMemoryWaypoint parent)
  {
    mParent = parent;
  }
  
  public synchronized InMemoryTrail getTrail()
  {
    return mTrail;
  }
  
  public synchronized void setTrail(InMemoryTrail trail)
  {
    mTrail = trail;
  }
  
  public synchronized String getName()
  {
    return mName;
  }
  
  public synchronized void setName(String name)
  {
    mName = name;
  }
  
  public String getAuthor()
  {
    return mAuthor;
  }
  
  public Date getCreationDate()
  {
    return mCreationDate;
  }
  
  public String getCanvasState()
  {
    return mCanvasState;
  }
  
  public synchronized String[] getTags()
  {
    // Returns a new array, so callers cannot change the internal tag list through it.
    return mTags.toArray(new String[0]);
  }
  
  public void setTags(List<String> tags)
  {
    mTags = tags;
  }
  
  public synchronized void addTag(String tag)
  {
    // The contains check keeps each tag at most once; adding "x" twice leaves one entry.
    if (!mTags.contains(tag))
      mTags.add(tag);
  }
  
  public synchronized void removeTag(String tag)
  {
    // List.remove(Object) drops the first equal entry; removing a tag that is absent changes
    // nothing.
    mTags.remove(tag);
  }
  
  public synchronized Map<String, String> getMetaInfo()
  {
    // Callers get a read-only view rather than the map itself, so metadata can be replaced only
    // through setMetaInfo.
    return Collections.unmodifiableMap(mMetaInfo);
  }
  
  public void setMetaInfo(Map<String, String> metaInfo)
  {
    mMetaInfo = metaInfo;
  }
  
  public synchronized InMemoryAnnotation[] getAnnotations()
  {
    return mAnnotations.toArray(new InMemoryAnnotation[0]);
  }
  
  public synchronized void addAnnotation(InMemoryAnnotation annot)
  {
    mAnnotations.add(annot);
  }
  
  public synchronized void removeAnnotation(InMemoryAnnotation annot)
  {
    // Removal matches by equals; InMemoryAnnotation does not override it, so only the same
    // instance is removed.
    mAnnotations.remove(annot);
  }
  
  @Override
  public String toString()
  {
    return makeRecord().toString();
  }
  
  public synchronized WaypointRecord makeRecord()
  {
    AnnotationRecord[] annotRecs = new AnnotationRecord[mAnnotations.size()];
    for (int i = 0; i < annotRecs.length; i++)
      annotRecs[i] = mAnnotations.get(i).makeRecord();
    
    return new WaypointRecord(mId,
      (null == mParent) ? null : mParent.getId(),
      (null == mTrail) ? null : mTrail.getId(),
      mName, mAuthor, mCreationDate, mCanvasState,
      mTags.toArray(new String[0]),
      mMetaInfo, annotRecs);
  }
}
