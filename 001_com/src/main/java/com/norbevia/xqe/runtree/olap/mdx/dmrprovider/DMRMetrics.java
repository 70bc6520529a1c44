/*
 * Gathers debug figures about DMR member storages and can write them out as XML.
 * collectDMRStatistics fetches member storages with a wildcard for each of three selectors and
 * keeps only DMRMemberStorage instances. For each one it builds a DMRMemberStorageStatistics node
 * that holds a deep memory figure and one child node per level. Each level's memory figure leaves
 * out the parent storage, the level name and the level's temporary objects.
 * dumpDMRStatisticsToXMLFile then writes the tree to a file through nested writeToXML calls, each
 * of which closes the element it opened.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider;

import com.norbevia.xqe.data.providers.olap.securecache.DMRMemberStorage;
import com.norbevia.xqe.data.providers.olap.securecache.DMRMemberStoragePerLevel;
import com.norbevia.xqe.data.providers.olap.securecache.MemberStorage;
import com.norbevia.xqe.util.FileHandler;
import com.norbevia.xqe.util.MemoryWalker;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects dmrprovider statistics.
 * 
 * This is used for debugging.
 * 
 */

public class DMRMetrics {
  /**
   * Passed as each of the three selector arguments in collectDMRStatistics.
   */
  protected static final String WILD_CARD = "*";
  
  protected static final String DMRSTATISTICS = "dmrStatistics"; // top level
  /**
   * The output nests as dmrStatistics, then dmrMemberStorage with MemoryStatistics, then an
   * optional dmrMemberStorageLevels wrapper around the dmrMemberStoragePerLevel entries.
   */
  protected static final String DMRMEMBERSTORAGE = "dmrMemberStorage";
  protected static final String DMRMEMBERSTORAGELEVEL = "dmrMemberStorageLevels";
  protected static final String DMRMEMBERSTORAGEPERLEVEL = "dmrMemberStoragePerLevel";
  
  /**
   * Holds the storage identifier string on a storage element and the level unique name on a level
   * element.
   */
  protected static final String KEY_ATTR = "KEY";  
  protected static final String MEMORY_STATISTICS = "MemoryStatistics";
  protected static final String NMEMBER_ATTR = "NUMBER_OF_MEMBERS";
  
  public static class DMRStatistics {
    public List<DMRMemberStorageStatistics> allMemberStorages;
    public List<DMRCubeStatistics> allCubes;
    
    public DMRStatistics() {
      allMemberStorages = new ArrayList<DMRMemberStorageStatistics>();
      allCubes = new ArrayList<DMRCubeStatistics>();
    }
    
    /**
     * Only allMemberStorages is written; each child opens and closes its own element inside this
     * root.
     */
    public void writeToXML(XMLWriter writer) {
      writer.beginElement(DMRSTATISTICS, -1);
      for (DMRMemberStorageStatistics st : allMemberStorages) {
        st.writeToXML(writer);
      }
      writer.endElement(); 
    }
  } // end of static class DMRStatistics
  
  public static class DMRCubeStatistics {}
  
  public static class DMRMemberStorageStatistics {
    
    public DMRMemberStorageStatistics() {
      key = null;
      levelStorages = new ArrayList<DMRMemberStoragePerLevelStatistics>();
      memoryStatistics = null;
      nMembers = 0;
    }
    
    /**
     * memoryStatistics must be set before this runs, because summaryToString is called on it and
     * the constructor leaves it null.
     */
    public void writeToXML(XMLWriter writer) {
      writer.beginElement(DMRMEMBERSTORAGE, -1);
      writer.attribute(KEY_ATTR, key);
      writer.attribute(NMEMBER_ATTR, nMembers);
      
      // memory stats
      writer.beginElement(MEMORY_STATISTICS, -1);
      writer.data(memoryStatistics.summaryToString());
      writer.endElement();  // end memory statistics
      
      // level statistics
      if (!levelStorages.isEmpty()) {
        writer.beginElement(DMRMEMBERSTORAGELEVEL, -1);
      }
      for (DMRMemberStoragePerLevelStatistics st : levelStorages) {
        st.writeToXML(writer);
      }
      if (!levelStorages.isEmpty()) {
        writer.endElement();  // end DMRMEMBERSTORAGELEVEL
      }
      writer.endElement();  // end DMRMEMBERSTORAGE
    }
    
    public String key;     
    public List<DMRMemberStoragePerLevelStatistics> levelStorages;
    public MemoryWalker.MemoryStatistics memoryStatistics;
    /**
     * Not counted directly; collectDMRStatistics sums the per-level counts into it.
     */
    public int nMembers;
  } // end of static class DMRMemberStorageStatistics
  
  public static class DMRMemberStoragePerLevelStatistics {
    public int nMembers;
    public String levelUniqueName;
    public MemoryWalker.MemoryStatistics memoryStatistics;
    
    public DMRMemberStoragePerLevelStatistics() {
      nMembers = 0;
      levelUniqueName = null;
      memoryStatistics = null;
    }
    
    /**
     * As with the storage node, memoryStatistics must already be filled or summaryToString fails
     * on null.
     */
    public void writeToXML(XMLWriter writer) {      
      writer.beginElement(DMRMEMBERSTORAGEPERLEVEL, -1);
      writer.attribute(KEY_ATTR, levelUniqueName);
      writer.attribute(NMEMBER_ATTR, nMembers);      
      // stats
      writer.beginElement(MEMORY_STATISTICS, -1);
      writer.data(memoryStatistics.summaryToString());
      writer.endElement(); // end stats
      writer.endElement(); // end levels
    }
  }; // end of static class DMRMemberStoragePerLevelStatistics
  
  
  /**
   * Dump statistics to a XML file
   * @param fileName
   */
  public static void dumpDMRStatisticsToXMLFile(String fileName) {
    // Statistics are collected in full before the file is opened, so nothing is written while the
    // storages are walked.
    DMRMetrics.DMRStatistics r = collectDMRStatistics();
    XMLWriter xmlWriter = FileHandler.createOrAppendXMLWriterToFile(fileName);
    r.writeToXML(xmlWriter);
    // The writer is flushed before it is closed so the buffered XML reaches the file.
    xmlWriter.flush();
    xmlWriter.close();
  }

  /**
   * Debugging method: for the population statistics.
   */
  public static DMRMetrics.DMRStatistics collectDMRStatistics() {
    DMRMetrics.DMRStatistics r = new DMRMetrics.DMRStatistics();
    List<MemberStorage> storages = MemberStorage.getMemberStorageInstances(WILD_CARD, WILD_CARD, WILD_CARD);
    for (MemberStorage st : storages) {
      if (st instanceof DMRMemberStorage) {
        DMRMemberStorage dmrStorage = (DMRMemberStorage)st;
        DMRMemberStorage.DMRMemberStorageIdentifier id = dmrStorage.getIdentifier();
        DMRMetrics.DMRMemberStorageStatistics memberStorageSt = new DMRMetrics.DMRMemberStorageStatistics();
        // The node joins the result first, and its fields are filled in afterwards.
        r.allMemberStorages.add(memberStorageSt);
        memberStorageSt.key = id.toString();       
        // Walks the whole storage object to produce its memory figure.
        memberStorageSt.memoryStatistics = MemoryWalker.deepStatistics(dmrStorage);
        List<DMRMemberStoragePerLevel> levelStorages = dmrStorage.getDMRMemberStoragePerLevels();             
        for (DMRMemberStoragePerLevel lvlStorage : levelStorages) {
          DMRMetrics.DMRMemberStoragePerLevelStatistics l_st = new DMRMetrics.DMRMemberStoragePerLevelStatistics();
          memberStorageSt.levelStorages.add(l_st);                      
          l_st.levelUniqueName = lvlStorage.getLevelUniqueName();
          l_st.nMembers = lvlStorage.getNumberOfMembers();    
          
          // A fresh statistics object is used so that skip entries apply to this level alone.
          l_st.memoryStatistics = new MemoryWalker.MemoryStatistics();
          // Marks objects the walk must not count, so the level figure does not take in the parent
          // storage, the name string or temporary objects if it reaches them.
          l_st.memoryStatistics.skip(st); // skip the storage itself
          l_st.memoryStatistics.skip(l_st.levelUniqueName);
          // skip the temporary objects held by the level storage
          Object[] objSkip = lvlStorage.getTempObjects();
          for (Object o : objSkip) {
            l_st.memoryStatistics.skip(o);
          }
          // Fills l_st.memoryStatistics in place rather than returning a new object.
          MemoryWalker.deepSizeof(lvlStorage, l_st.memoryStatistics);
          // Adds up the level counts; for example, levels with 3 and 10 members give the storage
          // 13.
          memberStorageSt.nMembers += l_st.nMembers;
        }
      }
    }
    return r;
  }  

  
}
