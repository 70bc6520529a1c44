package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.util.Pair;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Caches V5 unique names per (cube name, locale) pair; readers take a snapshot map without
 * locking.
 */
public class SharedDimNameCache implements INameCache {

  private final AtomicReference<HashMap<Pair, String>> v5UniqueNames = new AtomicReference<HashMap<Pair, String>>();
  private final NameCacheNameProvider nameProvider;

  public SharedDimNameCache(final NameCacheNameProvider aNameProvider) {

    this.nameProvider = aNameProvider;
    this.v5UniqueNames.set(new HashMap<Pair, String>());
  }

  /**
   * Gets a V5 unique name for the specified locale
   *
   * @param locale
   *          the V5 locale to be used
   * @return String the V5 unique name
   */
  @Override
  public String getV5UniqueName(final String locale) {
    return getV5UniqueName(null, locale);
  }

  /**
   * Gets a V5 unique name for the specified cube and locale
   *
   * @param cubeName
   *          the name of the cube, may be null
   * @param locale
   *          the V5 locale to be used
   * @return String the V5 unique name
   */
  @Override
  public String getV5UniqueName(final String cubeName, final String locale) {
    final HashMap<Pair, String> currentNames = this.v5UniqueNames.get();
    final Pair key = new Pair(cubeName, locale);
    String name = currentNames.get(key);
    if (name == null){
      // Tells a missing key from one cached as null, so a null name is computed only once.
      if(!currentNames.containsKey(key)){
        // Two threads can both compute the same name here; the later write replaces the earlier.
        name = this.nameProvider.createV5UniqueName(cubeName, locale);
        addNameTo(this.v5UniqueNames, locale, cubeName, name);
      }
    }

    return name;
  }

  private void addNameTo(final AtomicReference<HashMap<Pair, String>> hashMapReference, final String locale, final String cubeName, final String name) {

    HashMap<Pair, String> origMap, newMap;

    // copy-on-write update, retried until no other thread replaced the map meanwhile
    do {
      origMap = hashMapReference.get();
      newMap = new HashMap<Pair, String>(origMap);
      final Pair key = new Pair(cubeName, locale);
      newMap.put(key, name);
    } while (!hashMapReference.compareAndSet(origMap, newMap));
  }
}
