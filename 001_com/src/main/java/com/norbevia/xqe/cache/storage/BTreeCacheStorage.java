/*
 * Stores cacheable objects on disk in Xindice B-tree files, one file per key partition, created
 * the first time a partition is used. Each key's long becomes an 8-byte B-tree key, and each
 * object is serialized through its writeToStream into the record value. Reads fill a
 * caller-supplied shell through readFromStream. rwLock orders file reads against writes across all
 * partitions, and mapLock guards the partition and flush-counter maps; whenever both are held,
 * rwLock is taken first. Every write adds to a per-partition counter that forces a file flush
 * every flushFrequency writes.
 */
package com.norbevia.xqe.cache.storage;

import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.cache.ICacheStorage;
import com.norbevia.xqe.cache.ICacheableObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xindice.core.DBException;
import org.apache.xindice.core.data.Key;
import org.apache.xindice.core.data.Record;
import org.apache.xindice.core.data.Value;
import org.apache.xindice.core.filer.BTreeFiler;
import org.apache.xindice.core.filer.Filer;
import org.apache.xindice.util.Configuration;
import org.apache.xindice.util.XindiceException;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class BTreeCacheStorage implements ICacheStorage {

	private static final String UNKNOWN_NAME = "unknown";

	// Tuning values; each can be overridden by a system property (see the static initializer).
	private static final int DEFAULT_PAGE_SIZE = (256);
	private static int pageSize = DEFAULT_PAGE_SIZE;
	
	private static final int DEFAULT_MAX_DESCRIPTORS = (64);
	private static int maxDescriptors = DEFAULT_MAX_DESCRIPTORS;	
	
	private static final int DEFAULT_PAGE_COUNT = (256);
	private static int initialPageCount = DEFAULT_PAGE_COUNT;
	
	// Number of writes to a partition between explicit flushes of its file
	private static final int DEFAULT_FLUSH_FREQUENCY = (100*1000);
	private static int flushFrequency = DEFAULT_FLUSH_FREQUENCY;
	
	private static final String TBL = ".tbl";
	
	static {
		// Properties are read once, at class load; a non-numeric value makes parseInt throw and
		// class initialization fails.
		String pageSizeProperty = System.getProperty("CACHE_PAGE_SIZE");
		if (pageSizeProperty != null) {
			pageSize = Integer.parseInt(pageSizeProperty);
		}
		String maxDescriptorsProperty = System.getProperty("CACHE_MAX_DESCRIPTORS");
		if (maxDescriptorsProperty != null) {
			maxDescriptors = Integer.parseInt(maxDescriptorsProperty);
		}
		
		String initialPageCountProperty = System.getProperty("CACHE_INITIAL_PAGE_COUNT");
		if (initialPageCountProperty != null) {
			initialPageCount = Integer.parseInt(initialPageCountProperty);
		}
		
		// The frequency is used as a modulus, so it must be non-zero; with 0 every write throws
		// ArithmeticException.
		String flushProperty = System.getProperty("CACHE_FLUSH_FREQUENCY");
		if (flushProperty != null) {
			flushFrequency = Integer.parseInt(flushProperty);
		}
	}
	
	private File mCacheDir;
	private String mCacheName;
	/**
	 * When true, an existing partition file is deleted the first time this instance opens that
	 * partition.
	 */
	private boolean mReplace;
	
	/**
	 * Shared by every partition: get and contains take it shared, while put, remove, bulkPut,
	 * flush, close and clear take it exclusively.
	 */
	private ReadWriteLock rwLock = new ReentrantReadWriteLock();
	
	/**
	 * For cache "docs" and partition 3 the file is docs_part_3.tbl in mCacheDir.
	 */
	private Filer createCacheStorage(String cacheName, String cachePartition, boolean replace) 
		throws CacheException 
	{
		try {
			String fileName = cacheName + "_part_" + cachePartition;
			File cacheFile = new File(mCacheDir + File.separator + fileName + TBL);
			// Deleting before the filer opens the file means the partition starts empty; this runs
			// only once per partition, because storageMap holds the filer afterwards.
			if (replace && cacheFile.exists() && (!cacheFile.delete())) {
				throw new CacheException.FileRemovalFailure(cacheFile.getAbsolutePath());
			}

			Filer storage = new BTreeFiler();
			storage.setLocation(mCacheDir, fileName);

			final String cacheConfig =
					"<xindice>" +
					"    <root-collection dbroot='./db/' name='db'>" +
					"        <queryengine>" +
					"            <resolver autoindex='false' class='org.apache.xindice.core.query.XPathQueryResolver'/>" +
					"            <resolver class='org.apache.xindice.core.xupdate.XUpdateQueryResolver'/>" +
					"        </queryengine>" +
					"    </root-collection>" +
					"    <xml-rpc>" +
					"        <driver name='xerces'/>" +
					"    </xml-rpc>" +
					"</xindice>";
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder parser = factory.newDocumentBuilder();
			
			StringReader stringReader = new StringReader(cacheConfig);
			InputSource src = new InputSource(stringReader);
			
			Document document = parser.parse(src);
			
			Configuration btreeConfig = new Configuration(document, false);
			
			// Eight matches the 8-byte keys produced by convertKey.
			btreeConfig.setAttribute("maxkeysize", 8);
			
			btreeConfig.setAttribute("pagesize", pageSize);
			btreeConfig.setAttribute("max-descriptors", maxDescriptors);
			btreeConfig.setAttribute("pagecount", initialPageCount);
			
			storage.setConfig(btreeConfig);
			
			// The file is created only when missing, so with replace false an existing file is
			// reopened with its records intact.
			if (!storage.exists()) {
				storage.create();
			}
			
			storage.open();	
			return storage;
		} catch (org.apache.xindice.util.ReadOnlyException roex) {
			throw new CacheException.UnexpectedError(roex);
		} catch (org.xml.sax.SAXException sax) {
			throw new CacheException.UnexpectedError(sax);
		} catch (java.io.IOException ioex) {
			throw new CacheException.UnexpectedError(ioex);
		} catch (org.apache.xindice.core.DBException db) {
			throw new CacheException.CreationFailed(db);
		} catch (XindiceException xnf) {
			throw new CacheException.UnexpectedError(xnf);
		} catch (Throwable t) {
			throw new CacheException.UnexpectedError(t);
		}
	}
	
	// Storage items by partition
	Map<Object, Filer> storageMap = new HashMap<Object, Filer>(); 
	/**
	 * Guards storageMap and flushMap together, so a partition's filer and its counter appear at
	 * the same time.
	 */
	ReadWriteLock mapLock = new ReentrantReadWriteLock();
	
	/**
	 * Double-checked creation: a shared-lock lookup first, then a re-check under the exclusive
	 * lock before creating the file.
	 */
	private Filer getPartitionedStorage(ICacheKey key) throws CacheException {
		Filer store;

		mapLock.readLock().lock();
		try {
			store = storageMap.get(key.getPartition());
		} finally {
			mapLock.readLock().unlock();
		}
		if (store == null) {
			// A ReentrantReadWriteLock cannot upgrade a read lock, so the read lock is released
			// first and the map is checked again in case another thread created the partition in
			// the gap.
			mapLock.writeLock().lock();
			try {
				store = storageMap.get(key.getPartition());
				if (store == null) {
					store = createCacheStorage(mCacheName, key.getPartition().toString(), mReplace);
					storageMap.put(key.getPartition(), store);
					// The counter is created with the filer so flushStorageForKey finds it;
					// recreating a partition after clear resets it to zero.
					flushMap.put(key.getPartition(), new AtomicInteger(0));
				}
			} finally {
				mapLock.writeLock().unlock();
			}				
		}
		return store;
	}
	
	Map<Object, AtomicInteger> flushMap = new HashMap<Object, AtomicInteger>();
	
	
	/**
	 * With the default of 100000, the 100000th and 200000th writes to a partition flush its file.
	 * The counter must already exist, which holds because every caller reaches findStorage first.
	 */
	private void flushStorageForKey(ICacheKey key) throws CacheException {
		int count = 0;
		
		mapLock.readLock().lock();
		try {
			count = flushMap.get(key.getPartition()).incrementAndGet();
		} finally {
			mapLock.readLock().unlock();
		}
		
		if ((count % flushFrequency) == 0) {
			Filer store = getPartitionedStorage(key);
			try {
				store.flush();
			} catch (org.apache.xindice.core.DBException db) {
				throw new CacheException.FileIOError(store.getName(), db);
			}
		} 
	}
	
	private Filer findStorage(ICacheKey key) throws CacheException 
	{
		Filer storage = null;
		storage = getPartitionedStorage(key);
		return storage;
	}

	/**
	 * byteLocation gets shifts 56, 48, ..., 0 (i=0 gives 7*8, i=7 gives 0). The static convertLong
	 * depends on it, so an instance must be constructed before that method is called.
	 */
	public BTreeCacheStorage(String cacheDirName, String cacheName, boolean replace) throws CacheException {
		super();
		int[] locations = new int[LONG_BYTE_SIZE];
		for (int i = 0; i < LONG_BYTE_SIZE; i++) {
			locations[i] = ((LONG_BYTE_SIZE - 1) - i) * (LONG_BYTE_SIZE);
		}
		byteLocation = locations;
		
		mCacheName = cacheName;
		mReplace = replace;
		mCacheDir = new File(cacheDirName);
		// mkdir creates only the last directory, so the parent must already exist.
		if (!mCacheDir.exists() && (!mCacheDir.mkdir())) {
			throw new CacheException.DirectoryCreationFailure(mCacheDir.getAbsolutePath());
		}
	}
	
	private Key convertKey(ICacheKey cacheKey) {
		return new Key(convertLong(cacheKey.getLong()));
	}
	
	private static final int LONG_BYTE_SIZE = 8;
	
	private static final int BYTE_BITMASK = 0x000000FF;
	// Shift amounts for each byte, most significant first; set up by the constructor
	private static int[] byteLocation;
	
	/**
	 * Produces the bytes most significant first: 0x0102 gives 00 00 00 00 00 00 01 02, and -1
	 * gives eight 0xFF bytes because each shifted value is masked to one byte.
	 */
	public static byte[] convertLong(long value)  {
		byte[] result = new byte[LONG_BYTE_SIZE];
		for (int i = 0; i < LONG_BYTE_SIZE; i++) {
			result[i] = (byte) ((value >> byteLocation[i]) & BYTE_BITMASK);
		}
		return result;
	}
	
	/**
	 * Even a lookup creates the partition file if it does not exist yet; BTreeNotFoundException is
	 * reported as absent.
	 */
	@Override
	public boolean contains(ICacheKey key) throws CacheException {
		Filer filer = null;
		rwLock.readLock().lock();
		try {
			filer = findStorage(key);
			Record record = filer.readRecord(convertKey(key));
			if (record != null) {
				return true;
			} else {
				return false;
			}
		}  catch (org.apache.xindice.core.filer.BTreeNotFoundException nf) {
			return false;
		}  catch (org.apache.xindice.core.DBException db) {
			String name = filer.getName();
			throw new CacheException.FileIOError(name, db);
		} finally {
			rwLock.readLock().unlock();
		}
	}

	@Override
	public ICacheableObject get(ICacheKey key) throws CacheException {
		try {
			// A key that names no class gives null rather than an error.
			if (key.getCacheableObjectClass() == null) {
				return null;
			} else {
				return get(key, (ICacheableObject) key.getCacheableObjectClass().newInstance());
			}
		} catch (IllegalAccessException iae) {
			throw new CacheException.UnexpectedError(iae);
		} catch (InstantiationException ie) {
			throw new InvalidCacheObjectException(ie);
		}
	}
	
	/**
	 * The shell is filled in place and returned as the result; a missing record or
	 * BTreeNotFoundException gives null.
	 */
	@Override
	public ICacheableObject get(ICacheKey key, ICacheableObject shell) throws CacheException {
		Filer filer = null;
		rwLock.readLock().lock();
		try {
			filer = findStorage(key);
			Record record = filer.readRecord(convertKey(key));
			if (record != null) {
				// The bytes are in the ObjectOutputStream format written by createValue, so
				// readFromStream must read fields in the order writeToStream wrote them.
				ByteArrayInputStream byteStream = new ByteArrayInputStream(record.getValue().getData());
				ObjectInputStream in = new ObjectInputStream(byteStream);

				shell.readFromStream(in);
				return shell;
			} else {
				return null;
			}
		}  catch (java.io.IOException ie) {
			throw new CacheException.ObjectCreationException(ie);
		} catch (ClassNotFoundException nf) {
			throw new CacheException.ObjectCreationException(nf);
		}  catch (org.apache.xindice.core.filer.BTreeNotFoundException nf) {
			return null;
		}  catch (org.apache.xindice.core.DBException db) {
			String name = filer.getName();
			throw new CacheException.FileIOError(name, db);
		} finally {
			rwLock.readLock().unlock();
		}		
	}

	@Override
	public void put(ICacheKey key, ICacheableObject obj) throws CacheException {
		Filer filer = null;
		rwLock.writeLock().lock();
		try {
			Value value = createValue(obj);
			Key bKey = convertKey(key);
			filer = findStorage(key);
			filer.writeRecord(bKey, value);
		}  catch (org.apache.xindice.core.DBException db) {
			throw new CacheException.FileIOError(filer.getName(), db);
		} finally {
			rwLock.writeLock().unlock();
		}
		// This runs after the file lock is released and takes only mapLock.
		flushStorageForKey(key);
	}
	
	@Override
	public boolean localReferences() {
		return false;
	}

	/**
	 * Drops every open partition while holding the exclusive lock; the first failure propagates
	 * and the remaining filers are skipped.
	 */
	@Override
	public void close() throws CacheException {
		rwLock.writeLock().lock();
		try {
			for (Filer filer : storageMap.values()) {
				try {
					filer.drop();
				} catch (org.apache.xindice.core.DBException db) {
					throw new CacheException.FileIOError(filer.getName(), db);
				}
			}
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	@Override
	public void flush() throws CacheException {
		rwLock.writeLock().lock();
		try {
			for (Filer filer : storageMap.values()) {
				try {
					filer.flush();
				} catch (org.apache.xindice.core.DBException db) {
					throw new CacheException.FileIOError(filer.getName(), db);
				}
			}
		} finally {
			rwLock.writeLock().unlock();
		}		
	}

	@Override
	public void clear() throws CacheException {
		rwLock.writeLock().lock();
		mapLock.writeLock().lock(); 
		try {
			for (Map.Entry<Object, Filer> entry : storageMap.entrySet()) {
				Filer store = entry.getValue();
				// The write lock is already held; re-acquiring it succeeds because it is
				// reentrant, and each acquisition is released by its own unlock.
				rwLock.writeLock().lock();
				try {
					if (store.isOpened()) {
						store.close();
						store.drop();
					}
				} catch (org.apache.xindice.core.DBException dbEx) {
					throw new CacheException.FileIOError(store.getName(), dbEx);
				} finally {
					rwLock.writeLock().unlock();
				}
			}
			// With the map emptied, the next access calls createCacheStorage again, which
			// recreates the partition file.
			storageMap.clear();
		} finally {
			mapLock.writeLock().unlock();
			rwLock.writeLock().unlock();
		}	
	}
	
	@Override
	public int getFreeSize() {
		return 0;
	}

	/**
	 * The ObjectOutputStream is flushed before toByteArray so that its buffered data reaches
	 * byteStream.
	 */
	private Value createValue(ICacheableObject obj) throws CacheException {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		try {
			ObjectOutputStream out = new ObjectOutputStream(byteStream);
			obj.writeToStream(out);
			out.flush();
		} catch (IOException e) {
			throw new CacheException.ObjectSerializationException(e);
		}
		
		return new Value(byteStream.toByteArray());			
	}
	
	/**
	 * keys and objs are parallel lists and must not be empty. All values are serialized before the
	 * lock is taken, so the exclusive section covers only the file write.
	 */
	@Override
	public void bulkPut(List<ICacheKey> keys, List<ICacheableObject> objs)
			throws CacheException {
		Key[] bKeys = new Key[keys.size()];
		Value[] values = new Value[keys.size()];
		
		for (int i = 0; i < keys.size(); i++) {
			bKeys[i] = convertKey(keys.get(i));
			values[i] = createValue(objs.get(i));
		}
		
		rwLock.writeLock().lock();
		try {
			BTreeFiler filer = (BTreeFiler)findStorage(keys.get(0));
			// Only the first and last keys are compared, by filer identity; a mismatch throws
			// InternalError before anything is written.
			if (filer != findStorage(keys.get(keys.size() - 1))) {
				throw new CacheException.InternalError();
			}
			filer.bulkLoad(bKeys, values);
			// A whole batch advances the flush counter by one, not by the number of records.
			flushStorageForKey(keys.get(0));
		} catch (DBException e) {
			throw new CacheException.UnexpectedError(e);
		} finally {
			rwLock.writeLock().unlock();
		}
	}
	
	private int cacheElements = 0;
	public int getCacheSize() {
		return cacheElements;
	}
	
	private int cacheSizebytes = 0;
	public int getCacheSizeBytes() {
		return cacheSizebytes;
	}

	@Override
	public void remove(ICacheKey key)
	throws CacheException 
	{
		Filer filer = null;
		rwLock.writeLock().lock();
		try {
			Key bKey = convertKey(key);
			filer = findStorage(key);
			filer.deleteRecord(bKey);
		}  catch (org.apache.xindice.core.DBException db) {
			throw new CacheException.FileIOError(filer.getName(), db);
		} finally {
			rwLock.writeLock().unlock();
		}
		// Deletions also count toward the partition's flush threshold.
		flushStorageForKey(key);
	}
}
