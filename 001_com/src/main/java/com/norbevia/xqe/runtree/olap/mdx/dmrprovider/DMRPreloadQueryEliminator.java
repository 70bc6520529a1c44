package com.norbevia.xqe.runtree.olap.mdx.dmrprovider;

import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.V5QueryGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Eliminates preload queries that will not change preload data.
 * A preload query should not change preload data (preload cache)
 * if all the measures in the preload query are already handled in 
 * another preload query.
 */
public class DMRPreloadQueryEliminator {
  
  /** 
   * Eliminates preload queries that will not change preload data.
   * @param cjsPreloaders
   * @return a new list of CJS preloaders
   */
  public static List<CJSPreloader> eliminatesUnnecesaryPreloadQueries(List<CJSPreloader> cjsPreloaders){
    
    // The first preloader is always kept; each later one is compared only against those already
    // kept, so input order decides which duplicates survive.
    List<CJSPreloader> subqueriesToDB = new ArrayList<CJSPreloader>();
    for (CJSPreloader cjSworker : cjsPreloaders) {
      if (subqueriesToDB.size() == 0) {
        // add : the list is empty.
        subqueriesToDB.add(cjSworker);
      }
      else if (setsRequiredPreloadQuery(cjSworker, subqueriesToDB)){
        // add : the new subquery set the preload/cache data.
        subqueriesToDB.add(cjSworker);
      }
      else {
        // do not add:
        // the new subquery does not set the preload/cache data
      }
    }
    return subqueriesToDB;
  }
  
  /**
   * Has a side effect: strips from the preloader every query group already covered by a kept
   * preloader, and reports whether any group remains.
   */
  private static boolean setsRequiredPreloadQuery(CJSPreloader cjsPreloader, 
      List<CJSPreloader> cjsPreloadersToDB){
    
    List<V5QueryGroup> v5QueryGroupsToDB = new ArrayList<V5QueryGroup>();
    List<V5QueryGroup> v5QueryGroups = cjsPreloader.getV5QueryGroups();
    List<List<V5QueryGroup>> listV5QueryGroups = new ArrayList<List<V5QueryGroup>>();
    for (CJSPreloader preloaderToDB : cjsPreloadersToDB) {
      listV5QueryGroups.add(preloaderToDB.getV5QueryGroups());
    }
    for (V5QueryGroup v5QueryGroup : v5QueryGroups) {
      boolean v5QueryGroupIsHandled = false;
      for (List<V5QueryGroup> listV5QueryGroup : listV5QueryGroups) {
        if (v5QueryGroupMeasuresAreAlreadyHandled(v5QueryGroup, listV5QueryGroup)) {
          v5QueryGroupIsHandled = true;
          break;
        }
      }
      if (!v5QueryGroupIsHandled) {
        v5QueryGroupsToDB.add(v5QueryGroup);
      }
    }
    // The preloader is changed even when it is then dropped, so callers must not reuse the input
    // list expecting untouched preloaders.
    cjsPreloader.setV5QueryGroups(v5QueryGroupsToDB);

    return cjsPreloader.getV5QueryGroups().size() > 0;
  }
  
  
  /**
   * A group counts as handled when every one of its measure maps is covered by some group of a
   * single kept preloader.
   */
  private static boolean v5QueryGroupMeasuresAreAlreadyHandled(V5QueryGroup v5QueryGroup, 
      List<V5QueryGroup> listV5QueryGroupToDB){
    
    boolean isV5QueryGroupHandled = false;
    
    for (V5QueryGroup v5QueryGroupToDB : listV5QueryGroupToDB) {
      if (allMeasuresHandled(v5QueryGroup.getListOfMeasures(), 
                               v5QueryGroupToDB.getListOfMeasures())) {
        isV5QueryGroupHandled = true;
        break;
      }
    }
    
    return isV5QueryGroupHandled;
  }
  
  private static boolean allMeasuresHandled(List<Map<IMember, List<ILevel>>> listMeasures1, 
      List<Map<IMember, List<ILevel>>> listMeasures2){
    boolean allMeasuresFound = true;
    // An empty measure list counts as fully handled, so a group with no measures is always
    // eliminated once any preloader is kept.
    for (Map<IMember, List<ILevel>> x : listMeasures1) {
      if (!measuresFoundInList(x, listMeasures2)) {
        allMeasuresFound = false;
        break;
      }
    }
    return allMeasuresFound;
  }
  
  private static boolean measuresFoundInList(Map<IMember, List<ILevel>> measure,
                                             List<Map<IMember, List<ILevel>>> measuresToDB){

    boolean found = false;
    for (Map<IMember, List<ILevel>> measureToDB : measuresToDB) {
      if (allMeasuresFound(measure, measureToDB)) {
        found = true;
        break;
      }
    }
    return found;
  }
  
  /**
   * Each measure of the first map must match some entry of the second with an equal member and a
   * covering level list.
   */
  private static boolean allMeasuresFound(Map<IMember, List<ILevel>> measures1, 
      Map<IMember, List<ILevel>> measures2) {
    boolean allMeasuresFound = true;
    for (IMember measure1 : measures1.keySet()) {
      boolean measureFound = false;
      List<ILevel> levels1 = measures1.get(measure1);
      for (IMember measure2 : measures2.keySet()) {
        List<ILevel> levels2 = measures2.get(measure2);
        if ( preloadMeasureEquals(measure1, levels1, measure2, levels2)) {
          measureFound = true;
          break;
        }
      }
      if (!measureFound) {
        allMeasuresFound = false;
        break;
      }
    }
    return allMeasuresFound;
  }
  
  
  /**
   * Checks if two preload measures are equal.
   * @param measure1 m1
   * @param levels1 l1
   * @param measure2 m2
   * @param levels2 l2
   * @return true if two preload measures are equal; false otherwise.
   */
  private static boolean preloadMeasureEquals(IMember measure1, List<ILevel> levels1, 
                                               IMember measure2, List<ILevel> levels2) {

    return  measure1.equals(measure2)  &&  
            preloadAreLevelsEqual(levels1, levels2);
  }
  
  
  /**
   * Checks containment, not equality: true when every level of the first list occurs in the
   * second. For example [Year] against [Year, Month] is true, the reverse is false, and an empty
   * first list always matches.
   */
  private static boolean preloadAreLevelsEqual(List<ILevel> levels1, List<ILevel> levels2) {
    boolean hasAllLevels = true;
    for (ILevel level1 : levels1) {
      boolean hasLevel = false;
      for (ILevel level2 : levels2) {
        if (level1.equals(level2)) {
          hasLevel = true;
          break;
        }
      }
      if (!hasLevel) {
        hasAllLevels = false;
        break;
      }

    }
    return hasAllLevels;
  }
  
}
