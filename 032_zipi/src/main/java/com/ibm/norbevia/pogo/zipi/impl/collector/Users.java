/*
 * Resolves a User's username and passport to a numeric user id, using two LRU caches of 1000
 * entries each and a lookup table keyed on USERNAME. When both are present, the username's id wins
 * and the passport cache is made to point at it. A passport alone resolves through its cache or
 * else to UNASSIGNED (0), which is then cached; with no passport the result is -1.
 * createLookupSQLBuilder must be called before any database lookup, and close releases that
 * builder.
 */
package com.ibm.norbevia.pogo.zipi.impl.collector;

import com.norbevia.pogo.util.PogoLogger;
import com.ibm.norbevia.pogo.zipi.impl.ZipiDatabase;
import com.ibm.norbevia.pogo.zipi.impl.tables.UsersTable;

import java.sql.SQLException;

public class Users {
	
	private static final PogoLogger log = PogoLogger.getLogger();
	
	/**
	 * This name shares the username cache with real usernames.
	 */
	private static final String ANONYMOUS = "anonymous";

	public static final long UNASSIGNED = 0L;

	private static final int LRU_CACHE_SIZE = 1000;
	
	private final ZipiDatabase zipiDB;
	
	private final LRUCache<String, Long> passportCache;
	
	private final LRUCache<String, Long> usernameCache;
	
	private LookupSQLBuilder lsb;
	
	public Users(ZipiDatabase zipiDB) {
		this.zipiDB = zipiDB;
		
		passportCache = new LRUCache<String, Long>(LRU_CACHE_SIZE);
		usernameCache = new LRUCache<String, Long>(LRU_CACHE_SIZE);
	}

	public long lookupOrCreate(User user) throws SQLException {
		if(user.hasUsername() && user.hasPassport()) {
			long userIdForUserName = getUserByName(user);
			
			String passport = user.getPassport();
			Long userId = getPassportCache().get(passport) ;
			// Example: a passport cached as 0 by an earlier passport-only event, now seen with a
			// username resolving to 42, has its entry replaced by 42, so later passport-only
			// events return 42.
			if( userId == null||userId.longValue() != userIdForUserName)
			{
				getPassportCache().put(passport, userIdForUserName);
			}
			return userIdForUserName;
		} else if(user.hasPassport()) {
			return getUserByPassport(user);
		} else {
			if(user.hasUsername()) {
				log.error("Username has no passport");
			}
			return -1;
		}
	}

	private long getUserByName(User user) throws SQLException {
		Long id = getCachedUserId(user.getUsername());
		
		return id != null ? id.longValue() : getOrCreateUserId(user);
	}

	public Long getCachedUserId(String userName) {
		return getUsernameCache().get(userName);
	}

	public Long getCachedPassportId(String passport) {
		return getPassportCache().get(passport);
	}
	
	private long getUserByPassport(User user) throws SQLException {
		String passport = user.getPassport();
		
		Long id = getCachedPassportId(passport);		
		return id != null ? id.longValue() : getUnassigned(passport);
	}
	
	/**
	 * Caching 0 means later passport-only lookups for this passport skip the database until a
	 * username event reassigns it.
	 */
	private long getUnassigned(String passport) {
		getPassportCache().put(passport, Users.UNASSIGNED);
		return Users.UNASSIGNED;
	}

	public long getOrCreateAnonymousUser(String passport) throws SQLException {
		Long id = getCachedUserId(ANONYMOUS);
		
		return id == null ?
				lookupOrCreateAnonymousUser(passport) : id.longValue();
	}

	private long lookupOrCreateAnonymousUser(String passport) throws SQLException {
		long id = lookupUserId(ANONYMOUS);
		
		// A result of -1 is handled as not found, so a row is inserted for the anonymous name.
		if(id == -1) {
			id = createUserId(ANONYMOUS, passport);
		} else {
			updateCache(ANONYMOUS, passport, id);
		}
		
		return id;
	}

	private long getOrCreateUserId(User user) throws SQLException {
		long id = lookupUserId(user.getUsername());
		
		// A found id still refreshes both caches, so the passport is linked to it too.
		return id == -1 ? createUserId(user) : updateCache(user, id);
	}

	private long lookupUserId(String userName) throws SQLException {
		// The value set here stays in the builder, and createUserId relies on it: the insert
		// writes the name just looked up, so an insert must follow its lookup.
		lsb.setValue(userName);
		
		return zipiDB.lookup(lsb);
	}

	/**
	 * Updates both caches and returns the identity value passed in.
	 * 
	 * @return the	id passed in
	 */
	private long updateCache(User user, long id) {
		return updateCache(user.getUsername(), user.getPassport(), id);
	}

	private long updateCache(String username, String passport, long id) {
		getPassportCache().put(passport, id);
		getUsernameCache().put(username, id);
		return id;
	}

	private long createUserId(User user) throws SQLException {
		return createUserId(user.getUsername(), user.getPassport());
	}

	private long createUserId(String username, String passport) throws SQLException {
		long id = zipiDB.insertIntoLookupTable(lsb);
		updateCache(username, passport, id);
		return id;
	}

	public LRUCache<String, Long> getPassportCache() {
		return passportCache;
	}

	public LRUCache<String, Long> getUsernameCache() {
		return usernameCache;
	}

	public void close() {
		if(lsb != null) {
			lsb.close();
		}
	}

	public void createLookupSQLBuilder() throws SQLException {
		lsb = new LookupSQLBuilder(UsersTable.TABLE_NAME, "USERNAME", zipiDB);		
	}

	public LookupBatchPreparedStatement getLookupBatchPreparedStatement() {
		return lsb.getLookupBatchPreparedStatement();
	}
	
	/**
	 * Both caches are emptied together, so no passport keeps pointing at an id its username no
	 * longer has cached.
	 */
	public void clearCache(){
		getPassportCache().clear();
		getUsernameCache().clear();
	}
}
