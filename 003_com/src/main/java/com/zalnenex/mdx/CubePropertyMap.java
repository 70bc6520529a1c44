/*
 * Stores string properties under lower-cased keys in an ICubeMap, so every lookup, put, remove and
 * contains ignores case. An explicit null value is stored as a private sentinel object: the key
 * stays present, contains returns true and getProperty returns null. Typed getters parse the
 * stored string and fall back to a caller default. clone, getImmutableMap and entryIterator cast
 * the backing map to ConcurrentCubeMap, so a map installed with setMap must be that type for them
 * to work.
 */
package com.zalnenex.mdx;

import com.norbevia.cubics.providers.cubingservices.model.CSMetaCube;
import com.ibm.cubeservices.mdx.executors.ConcurrentCubeMap;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * A simple map from property names (Strings) to 
 * property values (also Strings). 
 */
public class CubePropertyMap implements Cloneable
{

  /**
   * A unique object that can never equal a real value; nullVal is the same instance.
   */
  private static final Object nullKey = new Object();
  private static final Object nullVal = nullKey;
  private ICubeMap mProperties = null;


public ICubeMap getMap()
{
	return mProperties;	
}
/**
 * Replaces the backing map without copying; keys already in it are not lower-cased.
 */
public void setMap(ICubeMap map)
{
	mProperties = map; 
}


  public CubePropertyMap() 
  {
    mProperties = new ConcurrentCubeMap();
  }
  
  
  private CubePropertyMap(ICubeMap map)
  {
	  mProperties = map;
  }
  
  
  /**
   * The result wraps the map returned by ConcurrentCubeMap.clone, not this instance's map.
   */
  public Object clone() throws CloneNotSupportedException {
	  
	  CubePropertyMap newMap = (CubePropertyMap)super.clone();
	  ConcurrentCubeMap cMap = (ConcurrentCubeMap)mProperties;
	  ConcurrentCubeMap cMapCpy = (ConcurrentCubeMap) cMap.clone();
	  newMap = new CubePropertyMap(cMapCpy);
	  return newMap;
 
  }
  
  /**
   * Keys go through toString and are lower-cased, so "Timeout" and "TIMEOUT" collapse into one
   * entry and the later one iterated wins; null values become the sentinel.
   */
  public static CubePropertyMap fromMap(Map map) 
  {
    CubePropertyMap result = new CubePropertyMap();
    Iterator entries = map.entrySet().iterator();
    while(entries.hasNext())
    {
      Map.Entry entry = (Map.Entry) entries.next();
      Object key = entry.getKey();
      Object value = entry.getValue();
      if(value == null) 
      {
        value = nullVal;
      }
      result.mProperties.put(key.toString().toLowerCase(), value);
    }
    return result;
  }
  

  /**
   * Narrowing cast, e.g. 4294967297 becomes 1.
   */
  public int getPropertyAsInt(String propName, int defaultValue) 
  {
    return (int) getPropertyAsLong(propName, defaultValue);
  }

  public long getPropertyAsLong(String propName, long defaultValue) 
  {
    String value = getProperty(propName);
    if (value == null)
    {
      return defaultValue;
    }
    else
    {
      try 
      {
	      return Long.parseLong(value);
      }
      catch (NumberFormatException e) 
      {
  	    // An unparsable string is passed to CSMetaCube.knowsAboutThisOne; any result other than
  	    // Long.MIN_VALUE is used, and Long.MIN_VALUE means the default applies.
  	    long triesUsingModelCache = CSMetaCube.knowsAboutThisOne(value);
	      if (triesUsingModelCache != Long.MIN_VALUE) {
	    	  return triesUsingModelCache;
	      }
    	return defaultValue;
      }
      
    }
  }

  public String getProperty(String propName, String defaultValue) 
  {
    String result = getProperty(propName);
    if (result == null) 
    {
      result = defaultValue;
    }
    return result;
  }
  
  /**
   * Returns null both for a missing key and for a key stored with a null value; use contains to
   * tell them apart.
   */
  public String getProperty(String propName) 
  {
    Object v = mProperties.get(propName.toLowerCase());
    if (v == nullVal) 
    {
      return null;
    }
    return (String) v;
  }

  public void put(String propName, String s) 
  {
    if(s == null) {
      mProperties.put(propName.toLowerCase(), nullVal);
    } else {
      mProperties.put(propName.toLowerCase(), s);
    }
  }

  /**
   * Stored as the text "true" or "false", which getPropertyAsBoolean reads back.
   */
  public void put(String propName, boolean b) 
  {
    put(propName, b? Boolean.TRUE.toString() : Boolean.FALSE.toString());
  }

  public void put(String propName, int value) 
  {
    put(propName, (long) value);
  }
  
  public void put(String propName, long value) 
  {
    put(propName.toLowerCase(), Long.toString(value));
  }

  /**
   * Matches "true" or "false" ignoring case; null or any other text returns the default.
   */
  public boolean getPropertyAsBoolean(String propName, boolean defaultValue) 
  {
    String value = getProperty(propName);
    if (Boolean.TRUE.toString().equalsIgnoreCase(value)) 
    {
      return true;
    }
    if (Boolean.FALSE.toString().equalsIgnoreCase(value)) 
    {
      return false;
    }
    return defaultValue;
  }
  
  public Iterator keyIterator() 
  {
    return mProperties.keySet().iterator();
  }
  
  /**
   * Values may be the sentinel object rather than strings.
   */
  public Iterator entryIterator() 
  {
    return getImmutableMap().entrySet().iterator();
  }

  public void putPropertyMapWithPrefix(String prefix, CubePropertyMap sourceMap)
  {
    Iterator entries = sourceMap.entryIterator();
    // Source keys are already lower case, so "Cube." plus "timeout" is stored as "cube.timeout".
    prefix = prefix.toLowerCase();
    while (entries.hasNext())
    {
      Map.Entry entry = (Map.Entry) entries.next();
      // The sentinel is converted back to a null put so that it isn't cast to String.
      if (entry.getValue() == nullVal) 
      {
        put(prefix + entry.getKey(), (String)null);
      }
      else
      {
        put(prefix + entry.getKey(), (String) entry.getValue());
      }
    }
  }

  public void remove(String key) 
  {
    mProperties.remove(key.toLowerCase());
  }

  public Map getImmutableMap() {
	  ConcurrentCubeMap m1 = (ConcurrentCubeMap)mProperties;
    return Collections.unmodifiableMap(m1.getMap());
  }
  
  /** 
   * Performs a case-insensitive check for the given key.
   */
  public boolean contains(String name) {
    String lcName = name.toLowerCase();
    return mProperties.containsKey(lcName);
  }

  /**
   * The count includes entries stored with a null value.
   */
  public int getNumProperties() 
  {
    return mProperties.size();
  }
}
