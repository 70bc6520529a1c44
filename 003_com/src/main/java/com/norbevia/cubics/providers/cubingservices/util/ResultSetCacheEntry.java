/*
 * Stores one query result as a file under the cube's resultsetcache directory and decodes it back
 * on demand. writeResultSetToCache creates the directory, makes it owner-writable, creates a
 * uniquely named file and writes the encoded ResultSetCacheMessage bytes into it, recording the
 * directory path and file name in fields. getResultSet and getCacheFile read those fields, so they
 * return null until a write has set both. The cube passed in must be a CSCube, because the
 * directory comes from its cube path.
 */
package com.norbevia.cubics.providers.cubingservices.util;

import com.norbevia.cubics.providers.cubingservices.CSCube;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IStatementResult;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.ibm.cubeservices.mdx.logger.LogCommon;
import com.ibm.cubeservices.mdx.protocol.DecodeResultSetCacheMessage;
import com.ibm.cubeservices.mdx.protocol.ResultSetCacheMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

public class ResultSetCacheEntry implements IResultSetCacheEntry {
	
	public static final String RESULTSETCACHE_DIR = "resultsetcache";
	public static final String EXT = ".data";
	private static final String UNDERSCORE ="_";
	
	
	/**
	 * cubeResultSetCachePath is set by createCacheDirectory and cacheEntryName by createCacheFile;
	 * both stay null before the first write.
	 */
	protected String cubeResultSetCachePath;
	protected String cacheEntryName;
	
	private QueryId queryId;
	
	public ResultSetCacheEntry(QueryId qId) {
		queryId = qId;
	}
	
	public long getSessionId()
	{
		return queryId.getSessionId();
	}
	
	public long getStatementId()
	{
		return queryId.getStatementId();
	}
	
	/**
	 * Returns null when no write has set the path and name or the file no longer exists; otherwise
	 * it decodes the whole file against the given cube.
	 */
	public IStatementResult getResultSet(Cube cube){
		if (cubeResultSetCachePath!=null && cacheEntryName!=null){
			File cacheEntryFile = new File(cubeResultSetCachePath,cacheEntryName);
			if (cacheEntryFile.exists()){
				DecodeResultSetCacheMessage decodeResultSetStream = new DecodeResultSetCacheMessage(cacheEntryFile);
				return decodeResultSetStream.getResultSet(cube);	
			}
		}
		return null;
	}
	
	public void writeResultSetToCache(Cube cube, IStatementResult result){
		try{
			createResultSetCacheDirectory(cube);
			File cacheEntryFile = createCacheFile(cube, result);
			writeResultToCache(result, cacheEntryFile);
		} catch(IOException io){
			LogCommon.logStackTrace(io);
		}
	}

	private File createCacheFile(Cube cube, IStatementResult result) throws IOException {
		// The name joins the cube name, current millis and the result's hash code with
		// underscores, e.g. cube Sales, millis 1000 and hash 42 give Sales_1000_42.data; the name
		// field is set before the file exists.
		cacheEntryName = cube.getName()+UNDERSCORE+System.currentTimeMillis()+UNDERSCORE+result.hashCode()+EXT;
		File cacheEntryFile = new File(cubeResultSetCachePath,cacheEntryName);
		cacheEntryFile.createNewFile();
		return cacheEntryFile;
	}

	public File getCacheFile() {
		if (cubeResultSetCachePath!=null && cacheEntryName!=null){
			return new File(cubeResultSetCachePath,cacheEntryName);	
		}
		return null;
	}
	
	private void writeResultToCache(IStatementResult result,
			File cacheEntryFile) throws IOException {
		// Fills the empty file created just before with the whole encoded result in a single
		// write.
		FileOutputStream fos = new FileOutputStream(cacheEntryFile);
		ResultSetCacheMessage resultSetStream = new ResultSetCacheMessage(result);
		fos.write(resultSetStream.toByteArray());
		fos.close();
	}
	
	protected void createResultSetCacheDirectory(Cube cube) {
		File cubeResultSetCachePathDir = createCacheDirectory(cube);
		changeCachePermissions(cubeResultSetCachePathDir);
	}

	private File createCacheDirectory(Cube cube) {
		((CSCube)cube).createCubeDirectory();
		String dataCacheCubePath = ((CSCube)cube).getCubePath();
		// The path is the cube path plus a resultsetcache subdirectory; mkdir creates only that
		// last level.
		cubeResultSetCachePath = dataCacheCubePath+File.separator+RESULTSETCACHE_DIR;
		File cubeResultSetCachePathDir = new File(cubeResultSetCachePath);
		if (!cubeResultSetCachePathDir.exists()) {
			cubeResultSetCachePathDir.mkdir();
		}
		return cubeResultSetCachePathDir;
	}

	private void changeCachePermissions(File cubeResultSetCachePathDir) {
		Method setWritableMethod  = null;
		// Arguments to setWritable(writable=true, ownerOnly=true), making the directory writable
		// by its owner.
		Object[] setWritableMethodArguments = new Object[] {Boolean.TRUE , Boolean.TRUE};
		try {
			setWritableMethod = cubeResultSetCachePathDir.getClass().getMethod("setWritable",new Class[]{boolean.class,boolean.class});
			if (setWritableMethod != null) {
				setWritableMethod.invoke(cubeResultSetCachePathDir, setWritableMethodArguments);
			}
		} catch (Exception e) {
			// Ignored: File.setWritable(boolean, boolean) may not be available
		}
	}
	
}
