package com.norbevia.xqe.function.collection;

/** 	
 *  This abstract class defines the group of collection functions. The
 *  CLASSES variable contains a list of all classes that implement
 *  collection functions.
*/
@SuppressWarnings("javadoc")
public abstract class CollectionFunctions {

  /**
   * Every function class in this group goes in this list, so a new collection function must be
   * added here as well.
   */
  public static final Class<?>[] CLASSES = {
    Cardinality.class,
    ElementRef.class,
    Map.class,
    TrimArray.class,
    Unnest.class      
  };
}
