/*
 * Puts every ParameterAccessCoordinator operation behind one ReentrantReadWriteLock. Methods that
 * change state (adding coordinators or maps, setPriority, setDefault) take the write lock; the
 * getters and toString take the read lock. Many readers may then run together, while a writer runs
 * alone. The lock covers only the call itself: any list, map or array handed back is used by the
 * caller after it has been released.
 */
package com.norbevia.xqe.util;

import com.norbevia.xqe.exception.XQERuntimeException;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ConcurrentParameterAccessCoordinator extends ParameterAccessCoordinator {

  /**
   * Both fields come from the same lock object; read and write locks taken from separate objects
   * would not exclude each other.
   */
  private final ReentrantReadWriteLock.ReadLock readLock;
  private final ReentrantReadWriteLock.WriteLock writeLock;

  public ConcurrentParameterAccessCoordinator() {
    super();
    // A thread holding the write lock may also take the read lock, so if a super mutator calls one
    // of the overridden getters it does not block itself; the reverse, taking the write lock while
    // holding the read lock, would block.
    ReentrantReadWriteLock reentrantReadWriteLock = new ReentrantReadWriteLock();
    this.readLock = reentrantReadWriteLock.readLock();
    this.writeLock = reentrantReadWriteLock.writeLock();
  }

  @Override
  public void addParameterAccessCoordinator(ParameterAccessCoordinator aPAC)
  {
    // lock() comes before try so that unlock never runs for a lock that was not acquired.
    this.writeLock.lock();
    try {
      super.addParameterAccessCoordinator(aPAC);
    }
    finally
    {
      this.writeLock.unlock();
    }
  }
  
  @Override
  public void addParameterMap(IParameterMaps parameterMap)
   {
    this.writeLock.lock();
    try {
      super.addParameterMap(parameterMap);
    }
    finally
    {
      this.writeLock.unlock();
    }
   }

  @Override
  public ArrayList<IParameterMaps> getMaps()
  {
    // The list is returned after the read lock is released, so later use of it is not covered by
    // the lock.
    this.readLock.lock();
    try {
     return super.getMaps();
    }
    finally
    {
      this.readLock.unlock();
    }
  }
  
  @Override
  public ArrayList<IParameterMaps> getAllMaps()
  {
    this.readLock.lock();
    try {
     return super.getAllMaps();
    }
    finally
    {
      this.readLock.unlock();
    }
  }
  
  @Override
  public ArrayList<IParameterMaps> getAllMapsWithMapName( String mapName)
  {
    this.readLock.lock();
    try {
     return super.getAllMapsWithMapName(mapName);
    }
    finally
    {
      this.readLock.unlock();
    }
  }
  
  @Override
  public String get(String nameOfMap, String key)
  {
    // Several threads can hold the read lock at once, so lookups do not wait for each other, only
    // for writers.
    this.readLock.lock();
    try {
     return super.get(nameOfMap, key);
    }
    finally
    {
      this.readLock.unlock();
    }
  }
  
  @Override
  public String get(String nameOfMap, String key, boolean useDefaultValue)
  {
    this.readLock.lock();
    try {
     return super.get(nameOfMap, key, useDefaultValue);
    }
    finally
    {
      this.readLock.unlock();
    }
  }

  @Override
  public String get(String key)
  {
    this.readLock.lock();
    try {
     return super.get(key);
    }
    finally
    {
      this.readLock.unlock();
    }
  }
  
  @Override
  public Map<String, String> getAllEntries(String nameOfMap)
  {
    this.readLock.lock();
    try {
     return super.getAllEntries(nameOfMap);
    }
    finally
    {
      this.readLock.unlock();
    }
  }
  
  @Override
  public String[] getMapNames()
  {
    this.readLock.lock();
    try {
     return super.getMapNames();
    }
    finally
    {
      this.readLock.unlock();
    }
  }
  
  @Override
  public String getDefault(String nameOfMap)
  {
    this.readLock.lock();
    try {
     return super.getDefault(nameOfMap);
    }
    finally
    {
      this.readLock.unlock();
    }
  }

  @Override
  public ArrayList<String> getArray(String nameOfMap, String key) throws XQERuntimeException
  {
    // If super throws XQERuntimeException, the finally block still releases the read lock.
    this.readLock.lock();
    try {
     return super.getArray(nameOfMap, key);
    }
    finally
    {
      this.readLock.unlock();
    }
  }

  @Override
  public ArrayList<String> getArray(String key) throws XQERuntimeException
  {
    this.readLock.lock();
    try {
     return super.getArray(key);
    }
    finally
    {
      this.readLock.unlock();
    }
  }

  @Override
  public Map<String, ArrayList<String>> getArrayAllEntries(String nameOfMap)
  {
    this.readLock.lock();
    try {
     return super.getArrayAllEntries(nameOfMap);
    }
    finally
    {
      this.readLock.unlock();
    }
  }

  @Override
  public void setPriority(int newPriority)
   {
    // Waits until every current reader has released the read lock before the priority changes.
    this.writeLock.lock();
    try {
     super.setPriority(newPriority);
    }
    finally
    {
      this.writeLock.unlock();
    }
   }

  @Override
  public int getPriority()
  {
    // Taking the read lock makes this see the value from the most recently completed setPriority.
    this.readLock.lock();
    try {
     return super.getPriority();
    }
    finally
    {
      this.readLock.unlock();
    }
  }

  @Override
  public void setDefault(String mapName, String value)
  {
    // Like the other writes, this waits for readers to finish and blocks new ones until it is
    // done.
    this.writeLock.lock();
    try {
      super.setDefault(mapName, value);
    }
    finally
    {
      this.writeLock.unlock();
    }
  }

  @Override
  public String toString()
  {
    // Building the text under the read lock keeps writers from changing the maps while it is
    // assembled.
    this.readLock.lock();
    try {
     return super.toString();
    }
    finally
    {
      this.readLock.unlock();
    }
  }

}
