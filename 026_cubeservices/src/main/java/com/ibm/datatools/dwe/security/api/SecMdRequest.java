package com.ibm.datatools.dwe.security.api;

import com.ibm.datatools.dwe.security.impl.Columns;
import com.ibm.datatools.dwe.security.impl.Tables;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A request on the security metadata. The global request (from {@link CSSecRepoFactory#getRequest()})
 * reads all security tables into memory on {@link #open()} and writes the changed ones back on
 * {@link #save()}; {@link #getRequest(String)} gives the request of one table, which finds, adds
 * and deletes rows. A row is a String array in the column order of the table; in a query, a null
 * cell matches any value. Each call leaves its outcome in the status getters.
 */
public class SecMdRequest {

	private final CSSecRepoFactory repository;
	private final SecMdRequest global;
	private final Tables table;
	private final String[] labels;
	/**
	 * Index of the column named exactly "surr", or -1.
	 */
	private final int surrogateIdx;

	private Map<String, SecMdRequest> maps;
	private List<String[]> rows;
	private boolean dirty;

	private ReqOp lastRequestOperation = ReqOp.NONE;
	private ReqCodes lastRequestError = ReqCodes.FLAG_OK;
	private ApiOp lastAPIOperation = ApiOp.NONE;
	private ApiCodes lastAPIError = ApiCodes.OK;
	private MapCodes lastMapError = MapCodes.OK;
	private MapCodes1 lastMapExtendedError = MapCodes1.OK;
	private RepoCode lastRepositoryCode = RepoCode.OK;
	private String failedMapName = "";

	SecMdRequest(CSSecRepoFactory repository) {
		this.repository = repository;
		this.global = null;
		this.table = null;
		// No columns: row calls on the global request fail in fits() or bySurrogate().
		this.labels = new String[0];
		this.surrogateIdx = -1;
	}

	private SecMdRequest(SecMdRequest global, Tables table, List<String[]> rows) {
		this.repository = global.repository;
		this.global = global;
		this.table = table;
		// The loaded list itself, so changes made here are what save() stores.
		this.rows = rows;
		List<Columns> cols = table.getColumns();
		labels = new String[cols.size()];
		int surr = -1;
		for (int i = 0; i < labels.length; i++) {
			labels[i] = cols.get(i).getName();
			if (labels[i].equals("surr"))
				surr = i;
		}
		surrogateIdx = surr;
	}

	// ----------------------------------------------------------------- global requests

	/** Reads the security tables; a table request is always open. */
	public synchronized boolean open() {
		// Status is reset even for table requests, which return at once.
		start(ReqOp.OPEN, ApiOp.LOAD);
		if (global != null)
			return true;
		Map<String, SecMdRequest> loaded = new LinkedHashMap<String, SecMdRequest>();
		try (Connection con = repository.connect()) {
			for (Tables t : Tables.values()) {
				// Set before each load, so on SQLException it names the table being read.
				failedMapName = t.getName();
				loaded.put(t.getName(), new SecMdRequest(this, t, repository.load(con, t)));
			}
		} catch (SQLException e) {
			lastRepositoryCode = RepoCode.SQL_ERROR;
			return fail(ReqCodes.FLAG_REPOSITORY_FAILURE);
		}
		failedMapName = "";
		// Replaced only once every table has loaded; a failed open leaves the previous tables in
		// place.
		maps = loaded;
		return true;
	}

	/** Writes the changed tables back to the repository in one transaction. */
	public synchronized void save() {
		start(ReqOp.SAVE, ApiOp.STORE);
		if (maps == null) {
			lastMapError = MapCodes.NOT_LOADED;
			fail(ReqCodes.FLAG_MAP_FAILURE);
			return;
		}
		try (Connection con = repository.connect()) {
			boolean auto = con.getAutoCommit();
			// All dirty tables commit or roll back together; the old auto-commit mode is restored
			// in finally.
			con.setAutoCommit(false);
			try {
				for (SecMdRequest map : maps.values()) {
					// Each table is locked while stored, since its own row calls lock on it.
					synchronized (map) {
						if (map.dirty) {
							failedMapName = map.getName();
							repository.store(con, map.table, map.rows);
						}
					}
				}
				con.commit();
			} catch (SQLException e) {
				con.rollback();
				throw e;
			} finally {
				con.setAutoCommit(auto);
			}
		} catch (SQLException e) {
			lastRepositoryCode = RepoCode.SQL_ERROR;
			fail(ReqCodes.FLAG_REPOSITORY_FAILURE);
			return;
		}
		failedMapName = "";
		// Cleared only after the commit, so a failed save leaves the tables dirty for the next
		// one.
		for (SecMdRequest map : maps.values())
			synchronized (map) {
				map.dirty = false;
			}
	}

	public synchronized void close() {
		start(ReqOp.CLOSE, ApiOp.NONE);
		maps = null;
	}

	public boolean lock() {
		start(ReqOp.LOCK, ApiOp.NONE);
		// fail() returns false, so a refused lock returns false with FLAG_LOCKED set.
		return repository.lock() || fail(ReqCodes.FLAG_LOCKED);
	}

	public boolean unlock() {
		start(ReqOp.UNLOCK, ApiOp.NONE);
		return repository.unlock();
	}

	public CSSecRepoFactory getRepository() {
		return repository;
	}

	/** The names of the tables read by open(). */
	public String[] getMapNames() {
		// Table requests defer to the global request and its lock.
		if (global != null)
			return global.getMapNames();
		synchronized (this) {
			return maps == null ? new String[0] : maps.keySet().toArray(new String[maps.size()]);
		}
	}

	/** The request of the named table, or null if the table is unknown or not read yet. */
	public SecMdRequest getRequest(String mapName) {
		if (global != null)
			return global.getRequest(mapName);
		synchronized (this) {
			start(ReqOp.GET, ApiOp.NONE);
			Tables t = Tables.forName(mapName);
			if (maps == null || t == null) {
				failedMapName = mapName;
				lastMapError = maps == null ? MapCodes.NOT_LOADED : MapCodes.NO_MAP;
				fail(ReqCodes.FLAG_MAP_FAILURE);
				return null;
			}
			// Keyed by the table's own name, whatever spelling forName accepted.
			return maps.get(t.getName());
		}
	}

	// ----------------------------------------------------------------- table requests

	public String getName() {
		return table == null ? "" : table.getName();
	}

	public int getNumColumns() {
		return labels.length;
	}

	/** The position of the named column in a row, or -1. */
	public int getLabelIdx(String label) {
		// Case-insensitive, unlike the exact "surr" and audit column matches.
		for (int i = 0; i < labels.length; i++)
			if (labels[i].equalsIgnoreCase(label))
				return i;
		lastMapExtendedError = MapCodes1.NO_COLUMN;
		return -1;
	}

	/** The position of the surrogate key column, or -1 if the table has none. */
	public int getSurrogateColumnIdx() {
		return surrogateIdx;
	}

	/**
	 * The rows matching every non-null cell of the query (none: an empty array, not a failure), or
	 * null if the query does not fit the table.
	 */
	public synchronized String[][] get(String[] query) {
		start(ReqOp.GET, ApiOp.FIND);
		if (!fits(query))
			return null;
		List<String[]> found = new ArrayList<String[]>();
		for (String[] row : rows)
			if (matches(row, query))
				found.add(row.clone());
		return found.toArray(new String[found.size()][]);
	}

	/** The row with the given surrogate key, or null. */
	public synchronized String[] get(String surrogate) {
		start(ReqOp.GET, ApiOp.FIND_KEY);
		String[] row = bySurrogate(surrogate);
		if (row == null)
			return null;
		return row.clone();
	}

	public String[] get(int surrogate) {
		return get(String.valueOf(surrogate));
	}

	/**
	 * Adds a row. An empty surrogate cell gets the next free key; empty audit cells get the time
	 * and the audit user. Fails with DUP_KEY if a row has the same key.
	 */
	public synchronized boolean add(String[] row) {
		start(ReqOp.ADD, ApiOp.INSERT);
		if (!fits(row))
			return false;
		String[] copy = new String[row.length];
		for (int i = 0; i < row.length; i++)
			copy[i] = row[i] == null ? "" : row[i];
		if (surrogateIdx >= 0 && copy[surrogateIdx].length() == 0)
			copy[surrogateIdx] = String.valueOf(nextSurrogate());
		String now = new Timestamp(System.currentTimeMillis()).toString();
		String who = repository.getAuditUID() == null ? "" : repository.getAuditUID();
		// fill only sets empty cells, so audit values the caller gave stay.
		fill(copy, "audit_since", now);
		fill(copy, "audit_last", now);
		fill(copy, "audit_creator", who);
		fill(copy, "audit_who", who);
		List<Columns> cols = table.getColumns();
		for (String[] existing : rows) {
			boolean sameKey = true;
			for (int i = 0; i < cols.size() && sameKey; i++)
				if (cols.get(i).isKey())
					sameKey = existing[i].equals(copy[i]);
			// Duplicate when every key column matches, or when the surrogate matches.
			if (sameKey || (surrogateIdx >= 0 && existing[surrogateIdx].equals(copy[surrogateIdx]))) {
				lastAPIError = ApiCodes.DUP_KEY;
				return fail(ReqCodes.FLAG_API_FAILURE);
			}
		}
		rows.add(copy);
		dirty = true;
		return true;
	}

	/** Deletes the rows matching the query; fails with NOT_FOUND if none matches. */
	public synchronized boolean delete(String[] query) {
		start(ReqOp.DELETE, ApiOp.REMOVE);
		if (!fits(query))
			return false;
		boolean removed = false;
		for (Iterator<String[]> it = rows.iterator(); it.hasNext();) {
			if (matches(it.next(), query)) {
				it.remove();
				removed = true;
			}
		}
		if (!removed)
			return notFound();
		dirty = true;
		return true;
	}

	/** Deletes the row with the given surrogate key. */
	public synchronized boolean delete(String surrogate) {
		start(ReqOp.DELETE, ApiOp.REMOVE);
		String[] row = bySurrogate(surrogate);
		if (row == null)
			return false;
		// Arrays compare by identity, so this removes exactly the row found.
		rows.remove(row);
		dirty = true;
		return true;
	}

	/** Replaces the row with the same surrogate key (or, without one, the same key) by the given row. */
	public synchronized boolean update(String[] row) {
		start(ReqOp.ADD, ApiOp.INSERT);
		if (!fits(row))
			return false;
		List<Columns> cols = table.getColumns();
		for (int r = 0; r < rows.size(); r++) {
			String[] existing = rows.get(r);
			boolean same = true;
			if (surrogateIdx >= 0)
				same = existing[surrogateIdx].equals(row[surrogateIdx]);
			else
				for (int i = 0; i < cols.size() && same; i++)
					if (cols.get(i).isKey())
						same = existing[i].equals(row[i]);
			if (same) {
				String[] copy = row.clone();
				// Null cells keep the stored value; audit_last is blanked so fill always stamps
				// the new time.
				for (int i = 0; i < copy.length; i++)
					if (labels[i].equals("audit_last"))
						copy[i] = "";
					else if (copy[i] == null)
						copy[i] = existing[i];
				fill(copy, "audit_last", new Timestamp(System.currentTimeMillis()).toString());
				rows.set(r, copy);
				dirty = true;
				return true;
			}
		}
		return notFound();
	}

	// ----------------------------------------------------------------- status

	public SecMdObjStatus getStatusObj() {
		return new SecMdObjStatus(lastRequestError);
	}

	public ReqOp getLastRequestOperation() {
		return lastRequestOperation;
	}

	public ReqCodes getLastRequestError() {
		return lastRequestError;
	}

	public ApiOp getLastAPIOperation() {
		return lastAPIOperation;
	}

	public ApiCodes getLastAPIError() {
		return lastAPIError;
	}

	public MapCodes getLastMapError() {
		return lastMapError;
	}

	public MapCodes1 getLastMapExtendedError() {
		return lastMapExtendedError;
	}

	public RepoCode getLastRepositoryCode() {
		return lastRepositoryCode;
	}

	public String getFailedMapName() {
		return failedMapName;
	}

	// ----------------------------------------------------------------- helpers

	private void start(ReqOp reqOp, ApiOp apiOp) {
		lastRequestOperation = reqOp;
		lastAPIOperation = apiOp;
		lastRequestError = ReqCodes.FLAG_OK;
		lastAPIError = ApiCodes.OK;
		lastMapError = MapCodes.OK;
		lastMapExtendedError = MapCodes1.OK;
		lastRepositoryCode = RepoCode.OK;
	}

	private boolean fail(ReqCodes code) {
		lastRequestError = code;
		// An already set name (from open or save) is kept; otherwise this table's name, "" on the
		// global request.
		if (failedMapName.length() == 0)
			failedMapName = getName();
		return false;
	}

	private boolean notFound() {
		lastAPIError = ApiCodes.NOT_FOUND;
		return fail(ReqCodes.FLAG_API_FAILURE);
	}

	private boolean fits(String[] row) {
		if (table == null) {
			lastMapError = MapCodes.NO_MAP;
			return fail(ReqCodes.FLAG_MAP_FAILURE);
		}
		if (row == null || row.length != labels.length) {
			lastAPIError = ApiCodes.BAD_ROW;
			return fail(ReqCodes.FLAG_API_FAILURE);
		}
		return true;
	}

	private static boolean matches(String[] row, String[] query) {
		for (int i = 0; i < query.length; i++)
			if (query[i] != null && !query[i].equals(row[i]))
				return false;
		return true;
	}

	private String[] bySurrogate(String surrogate) {
		if (table == null || surrogateIdx < 0) {
			lastMapExtendedError = MapCodes1.NO_COLUMN;
			fail(ReqCodes.FLAG_MAP_FAILURE);
			return null;
		}
		for (String[] row : rows)
			if (row[surrogateIdx].equals(surrogate))
				return row;
		notFound();
		return null;
	}

	private long nextSurrogate() {
		long max = 0;
		for (String[] row : rows) {
			try {
				max = Math.max(max, Long.parseLong(row[surrogateIdx].trim()));
			} catch (NumberFormatException e) {
				// keys not made here
			}
		}
		return max + 1;
	}

	private void fill(String[] row, String label, String value) {
		for (int i = 0; i < labels.length; i++)
			if (labels[i].equals(label) && row[i].length() == 0)
				row[i] = value;
	}
}
