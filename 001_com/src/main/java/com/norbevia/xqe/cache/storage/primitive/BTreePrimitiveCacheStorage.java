/*
 * Maps cache keys to long values in a Xindice BTree file on disk. The constructor makes the cache
 * directory, optionally deletes an earlier store file, and attaches a Xindice configuration parsed
 * from an inline XML string. It then creates the BTree file if it is missing and opens it, so get
 * and put always run against an open tree. get turns the tree's not-found exception into
 * CacheValueNotFound and wraps other failures as runtime exceptions, while close reports its
 * failure as a checked CacheException.
 */
package com.norbevia.xqe.cache.storage.primitive;

import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xindice.core.DBException;
import org.apache.xindice.core.data.Value;
import org.apache.xindice.core.filer.BTree;
import org.apache.xindice.core.filer.BTreeException;
import org.apache.xindice.core.filer.BTreeNotFoundException;
import org.apache.xindice.util.Configuration;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * 
 * File based Cache Storage using Xindice BTree
 *
 */
public class BTreePrimitiveCacheStorage 
implements IPrimitiveCacheStorage {

	BTree store;
	
	/**
	 * Defaults replace to true, so any existing store file for this cache name is deleted and the
	 * cache starts empty.
	 */
	public BTreePrimitiveCacheStorage(String cacheDirName, String cacheName){
		this(cacheDirName, cacheName, true);
	}
	
	public BTreePrimitiveCacheStorage(String cacheDirName, String cacheName, boolean replace){
		File cacheDir = new File(cacheDirName);
		if (!cacheDir.exists()){
			// mkdir creates only the last path element, not missing parent directories.
			cacheDir.mkdir();
		}
		// The file name is the cache name with "BTreeCacheStorage" appended, so directory "cache"
		// and name "q1" give "cache/q1BTreeCacheStorage".
		File storeFile = new File(cacheDir.getPath()+File.separator+cacheName+"BTreeCacheStorage");
		//check if we needed to delete the file
		if (replace && storeFile.exists()){
			// A file that cannot be deleted stops construction instead of letting the tree reuse
			// old entries.
			if (!storeFile.delete())
				throw new XQERuntimeException(new CacheException.FileRemovalFailure(storeFile.getAbsolutePath()));
		}
		store = new BTree(storeFile);
		
		Document document = null;
		try 
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder parser = factory.newDocumentBuilder();
			// fixed Xindice configuration required by the BTree
			InputSource src = new InputSource(new StringReader("<xindice>"+
						"    <root-collection dbroot='./db/' name='db'>"+
						"        <queryengine>"+
						"            <resolver autoindex='false' class='org.apache.xindice.core.query.XPathQueryResolver'/>"+
						"            <resolver class='org.apache.xindice.core.xupdate.XUpdateQueryResolver'/>"+
						"        </queryengine>"+
						"    </root-collection>"+
						"    <xml-rpc>"+
						"        <driver name='xerces'/>"+
						"    </xml-rpc>"+
						"</xindice>"));
			document = parser.parse(src);
		}
		catch (Exception e){
			throw XQERuntimeException.wrap(e);
		}
    
    
		// The configuration is attached before the exists, create and open calls below.
		Configuration btreeConfig = new Configuration (document,false);
		store.setConfig(btreeConfig);

		try {
			// When replace is false and the file survived, its entries are kept; otherwise a new
			// empty tree is created.
			if (!store.exists()){ 
				store.create();
			}
			store.open();
		} catch (DBException e) {
			throw new XQERuntimeException(e);
		}
		
    
	}
	
	public long get(ICacheKey key) throws CacheValueNotFound{
		try {
			// The key's bytes are the tree key and the long stored with them is returned directly,
			// so a miss can only be signalled by the exception below.
			return store.findValue(new Value(key.getBytes()));
		} catch (BTreeNotFoundException e) {
			throw new CacheValueNotFound();
		} catch (BTreeException e){
			throw new XQERuntimeException(e);
		} catch (IOException e){
			throw new XQERuntimeException(e);
		}
	}
	

	public void put(ICacheKey key, long value){
		try {
			// The long is stored against the key's bytes as they are, so two keys with equal bytes
			// share one entry.
			store.addValue(new Value(key.getBytes()), value);
		} catch (BTreeException e){
			throw new XQERuntimeException(e);
		} catch (IOException e){
			throw new XQERuntimeException(e);
		}
	}
	
	public void close() throws CacheException{
		try {
		store.close();
		}
		catch (DBException de){
			throw new CacheException(de);
		}	
	}
}
