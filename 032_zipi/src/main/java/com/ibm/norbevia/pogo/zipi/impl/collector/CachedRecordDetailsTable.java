package com.ibm.norbevia.pogo.zipi.impl.collector;

import com.norbevia.pogo.util.PogoLogger;
import com.ibm.norbevia.pogo.zipi.ZipiEvent;
import com.ibm.norbevia.pogo.zipi.impl.ZipiDatabase;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Provides API to add records to this object.  On flush, all the records are flushed to the database.
 */
public class CachedRecordDetailsTable {

  private static final int UNASSIGNED_MAP_SIZE = 128;
  private static final PogoLogger log = PogoLogger.getLogger();
 
  private static class UnassignedEntry {
    String passport;
    ZipiEvent zipiEvent;
    int threshold;
  }
  
  private static final int LRU_CACHE_SIZE = 1000000;

  protected final ZipiDatabase zipiDB;
  private final LRUCache<String,Long> userCache;
  private final Map<String,UnassignedEntry> unassigned;
  private RecordDetailsBatchPreparedStatement recordDetailsBatch;

  public CachedRecordDetailsTable(ZipiDatabase zipiDB) {
    this.zipiDB = zipiDB;
    this.userCache = new LRUCache<String,Long>(LRU_CACHE_SIZE);
    this.unassigned = new HashMap<String,UnassignedEntry>(UNASSIGNED_MAP_SIZE);
  }

  /**
   * Caches the user ID for the zipi ID, or keeps the entry as unassigned
   * when the user ID is 0.
   */
  public void save(String zipiID, User user, long userID, int threshold) {
    
    // A userID of 0 means the user is not known yet; such entries are held back until
    // writeUnassigned.
    if ( userID == 0 ) {
      //The user ID is not known yet; writeUnassigned resolves it later.
      saveUnasigned(user, zipiID.toString(), threshold);
    } else {
      userCache.put(zipiID, Long.valueOf(userID));
      // Once a real user is known, any pending unassigned entry for this ID is dropped.
      unassigned.remove(zipiID);
    }
  }
  
  //Keep the entry until writeUnassigned can resolve the user
  //from the passport.
  private void saveUnasigned(User user, String zipiId, int threshold) {
    UnassignedEntry entry = new UnassignedEntry();
    entry.passport = user.getPassport();
    entry.threshold = threshold;
    unassigned.put( zipiId, entry);
  }
  
  /**
   * Writes the record details for this zipiID, or keeps the event with the
   * unassigned entry until its user is resolved.
   * 
   * @param zipiID
   * @param event
   * @param threshold the threshold passed on with the record
   * @throws SQLException
   */
  public void writeRecordDetails(String zipiID, ZipiEvent event, int threshold) throws SQLException {
    
    UnassignedEntry entry = unassigned.get(zipiID);
    if(entry == null) {
      this.writeRecordDetailsImpl(zipiID, event, threshold);
    } else {
      // The event is parked with the pending entry; a later event for the same ID replaces the
      // earlier one.
      entry.zipiEvent = event;
      entry.threshold = threshold;
    }
  }

  private void writeRecordDetailsImpl(String zipiID, ZipiEvent event, int threshold) throws SQLException {
    if (event == null)
    {
      return;
    }
    // userID may be null if no user was cached for this ID.
    Long userID = userCache.get(zipiID);
    recordDetailsBatch.createBatch(zipiID, userID, event.getStartClockTime(), 
                                   event.getElapsedClockTime(), threshold);

    // After writing the query, remove the entry from the cache.
    userCache.remove(zipiID);
  }

  public void writeUnassigned(Users users) {
 
    Iterator<Map.Entry<String,UnassignedEntry>> it = unassigned.entrySet().iterator();

    while(it.hasNext()) {
      
      Map.Entry<String,UnassignedEntry> entrySet = it.next();
      String zipiID = entrySet.getKey();
      UnassignedEntry unassignedEntry = entrySet.getValue();
      
      // The passport cache maps each passport to a user ID, where 0 means the user is not yet
      // known.
      Long userId = users.getPassportCache().get(unassignedEntry.passport);

      if ( userId == null ) {
        log.warn("Passport not found.  Username cannot be assigned.");

        if ( unassignedEntry.passport == null ) {
          log.warn("Passport was null");
        }
  
      } else if ( userId == 0 ) {
        // a user ID of 0 means no user is known, so use the anonymous user
        try {
          userId = users.getOrCreateAnonymousUser(unassignedEntry.passport);
        } catch (SQLException e) {
          log.error("Failed getting anonymous user id.");
          // The entry is skipped, and it is still discarded by the clear() below.
          continue;
        }
      }
      
      // put userid to cache and write record details
      userCache.put(zipiID, userId);
      try {
        writeRecordDetailsImpl(zipiID, unassignedEntry.zipiEvent, unassignedEntry.threshold);
      } catch (SQLException e) {
        log.error("Failed writing record details.");
      }      
  
    }


    // Every pending entry is discarded after one pass, whether it was resolved or not.
    unassigned.clear();
  }

  /**
   * Write any remaining events to the database.
   * @throws SQLException
   */
  public void flushEvents() throws SQLException {
    // Before prepareBatch is called there is no batch, so nothing is flushed.
    if (recordDetailsBatch != null) {
      recordDetailsBatch.flushBatch();
    }
  }
    
  public void prepareBatch(LookupBatchPreparedStatement usersBatchPreparedStatement) throws SQLException {
    recordDetailsBatch = new RecordDetailsBatchPreparedStatement(zipiDB);
    // Users are written before the record details, so the user IDs those rows refer to already
    // exist.
    recordDetailsBatch.addLookupBatchPreparedStatement(usersBatchPreparedStatement);
  }
}
