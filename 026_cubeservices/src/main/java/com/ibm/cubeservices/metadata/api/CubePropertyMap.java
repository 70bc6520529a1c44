package com.ibm.cubeservices.metadata.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * A simple map used to map a property name to a property value. 
 * The property name is a string and the property value is a string.
 * For each property the following can be performed:
 * <li> 
 * <ul> Put an Int: by steps of String by converting to a String value
 * <ul> Put an Long: by steps of String by converting to a String value
 * <ul> Put an String 
 * <ul> Put an boolean: by steps of String by converting to a "true" or "false" String value
 * <ul> Remove a property. 
 */
public class CubePropertyMap
{
  //---------------------------------------------------------------------------
  // Members
  //---------------------------------------------------------------------------

  private HashMap mProperties;


  //---------------------------------------------------------------------------
  // Methods
  //---------------------------------------------------------------------------

  /**
   * Creates a property map from a Map.
   * The keys are converted to lower case strings; the values are copied as they are.
   */
  public static CubePropertyMap fromMap
  ( Map map
  )
  {
    CubePropertyMap result = new CubePropertyMap();

    Iterator it = map.entrySet().iterator();
    while (it.hasNext())
    {
      Entry entry = (Entry) it.next();    
      Object key = entry.getKey();
      Object value = entry.getValue();
      
      // Keys are lower-cased on the way in so that every getter, put and remove, which also
      // lower-case their argument, finds them; values are stored without conversion, so a
      // non-String value here makes getProperty throw ClassCastException. A null key or map throws
      // NullPointerException.
      result.mProperties.put(key.toString().toLowerCase(), value);
    }
    return result;
  }  
  
  
  /**
   * Creates an empty property map.
   */
  public CubePropertyMap()
  {
    mProperties = new HashMap();
  }


  /**
   * Creates the full properties map.
   */
  CubePropertyMap( Map properties )
  {
    // Package-private and copies the map as given, without lower-casing keys; keys that are not
    // already lower case cannot be reached through getProperty.
    mProperties = new HashMap( properties );
  }


  /**
   * Returns the property value by the given property name.
   * This method is equivalent to getProperty( propName, null );
   */
  public String getProperty( String propName )
  {
    // A null propName throws NullPointerException; a missing property returns null.
    return (String)mProperties.get( propName.toLowerCase() );
  }


  /**
   * Adds a string value to the property.
   */
  public void put( String propName, String value )
  {
    mProperties.put( propName.toLowerCase(), value );
  }


  /**
   * Returns the property value by the given property name or a default value
   * if the property is not present.
   */
  public String getProperty( String propName, String defaultValue )
  {
    String result = getProperty( propName );
    if ( result == null )
      result = defaultValue;
    return result;
  }


  /**
   * Returns the property value by the given property name as an int, or the
   * default value if the property is not present or not a valid number.
   */
  public int getPropertyAsInt( String propName, int defaultValue )
  {
    // The long result is narrowed to int without a range check, so a stored "4294967297" comes
    // back as 1 instead of the default.
    return (int)getPropertyAsLong( propName, (long)defaultValue );
  }


  /**
   * Returns the property value by the given property name. If the stored value is 
   * not a valid long then the defaultValue is returned.
   */
  public long getPropertyAsLong( String propName, long defaultValue )
  {
    String value = getProperty( propName );
    if ( value == null )
      return defaultValue;
    // Parsing failures fall back to the default rather than throw; for example "12x" or "" both
    // yield defaultValue.
    long result = defaultValue;
    try
    {
      result = Long.parseLong( value );
    }
    catch ( NumberFormatException nfe )
    {
      // The get methods do not throw an error if the value is not valid.
      result = defaultValue;
    }
    return result;
  }


  /**
   * Adds a long value to the property.  
   */
  public void put( String propName, long value )
  {
    // Lower-casing here is repeated by put(String, String) and has no further effect.
    put( propName.toLowerCase(), Long.toString( value ) );
  }

 
  /**
   * Adds an int value to the property.  
   */
  public void put( String propName, int value )
  {
    put( propName, ( long ) value );
  }


  /**
   * Returns the property value by the given property name or a default value
   * if the property is not present.
   */
  public boolean getPropertyAsBoolean( String propName, boolean defaultValue )
  {
    String value = getProperty( propName );
    // Only the exact strings "true" and "false" match; "TRUE", "yes" or a missing property return
    // defaultValue.
    if ( Boolean.TRUE.toString().equals( value ) )
      return true;
    else if ( Boolean.FALSE.toString().equals( value ) )
      return false;
    else
      return defaultValue;
  }


  /**
   * Adds the boolean value to the property map by the given property name. 
   */
  public void put( String propName, boolean value )
  {
    put( propName, value ? Boolean.TRUE.toString() : Boolean.FALSE.toString() );
  }


  /**
   * Returns an iterator for the keys
   */
  public Iterator keyIterator()
  {
    return mProperties.keySet().iterator();
  }


  /**
   * Returns an iterator for the Map.Entry instances.
   * Only the immutable Map is iterated, and so the properties can not be changed using the Map.Entry interface.
   * To change or remove the property the method put or remove must be used.
   */
  public Iterator entryIterator()
  {
    // Return an Iterator on the immutable Map that doesn't support the remove method
    return getImmutableMap().entrySet().iterator();
  }


  /**
   * Adds each property of the given CubePropertyMap to this map, with the supplied
   * key prefix put in front of each key.
   */
  public void putPropertyMapWithPrefix( String keyPrefix, CubePropertyMap propsMap )
  {
    // Iterates the other map's read-only view; passing this map itself would modify it during
    // iteration and throw ConcurrentModificationException.
    Iterator it = propsMap.entryIterator();
    keyPrefix = keyPrefix.toLowerCase();

    while ( it.hasNext() )
    {
      Entry entry = ( Entry )it.next();
      // Stored keys are already lower case, so only the prefix needs lower-casing; for example
      // prefix "Dim." and key "name" give "dim.name".
      String propName = keyPrefix + entry.getKey();
      String value = ( String )entry.getValue();
      put( propName, value );
    }
  }


  /**
   * Returns a CubePropertyMap containing the properties whose keys start with the
   * given prefix, with the prefix removed from the keys.
   */
  public CubePropertyMap getPropertyPrefixSet( String keyPrefix )
  {
    Iterator it = entryIterator();
    CubePropertyMap result = new CubePropertyMap();
    keyPrefix = keyPrefix.toLowerCase();

    // An empty prefix matches every key and copies the whole map.
    int prefixLength = keyPrefix.length();

    while ( it.hasNext() )
    {
      Entry entry = ( Entry )it.next();
      String key = ( String )entry.getKey();

      if ( key.startsWith( keyPrefix ) )
      {
        // For example prefix "db." on key "db.user" stores "user" in the result.
        key = key.substring( prefixLength );
        String value = ( String )entry.getValue();
        result.put( key, value );
      }
    }

    return result;
  }


  /**
   * Removes the requested property.
   */
  public void remove( String propName )
  {
    mProperties.remove( propName.toLowerCase() );
  }


  /**
   * Returns an immutable version of the Map that should be used for retrieval
   * only.
   */
  public Map getImmutableMap()
  {
    return Collections.unmodifiableMap( mProperties );
  }


  /**
   * Removes all properties starting with the supplied prefix.
   */
  public void removeWithPrefix( String keyPrefix )
  {
    // Removal goes through the live iterator, the only way to delete entries from a HashMap while
    // looping without ConcurrentModificationException.
    Iterator it = mProperties.entrySet().iterator();
    keyPrefix = keyPrefix.toLowerCase();

    while ( it.hasNext() )
    {
      Entry e = ( Entry )it.next();
      String key = ( String )e.getKey();

      if ( key.startsWith( keyPrefix ) )
      {
        it.remove();
      }
    }
  }


  /**
   * The name is lower-cased like every stored key, so the lookup ignores case.
   */
  public boolean contains(String name)
  {
    String lcName = name.toLowerCase();
    return mProperties.containsKey(lcName);
  }
  
  /**
   * Clones a CubePropertyMap
   */
  protected Object clone() throws CloneNotSupportedException
  {
    // The HashMap copy is shallow: keys and values are shared, which is harmless for String
    // contents. The copy constructor copies it once more.
    CubePropertyMap copy = new CubePropertyMap((HashMap)mProperties.clone());
    return copy;
  }


} // EOC CubePropertyMap
