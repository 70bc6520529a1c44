/*
 * Disk-backed result set cache that, for ROLAP cubes, expires entries whose increment id is older
 * than the oldest increment the cube can still serve. Each maintenance start fetches that cutoff
 * before running the base maintenance, and validity checks then use the stored cutoff.
 */
package com.norbevia.xqe.runtree.olap.mdx.data.cache;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPResultSetCacheKey;
import com.norbevia.xqe.util.pool.DirectByteBufferPool;

import java.io.File;
import java.io.IOException;

public class IncrementAwareDiskBackedResultSetCache extends DiskBackedCubeResultSetCache
{
  protected int oldestValidIncrementId = 0; 
  public IncrementAwareDiskBackedResultSetCache(ICube cube, IResultSetCacheKeyMaker keyMaker, File cacheDirectory, boolean useEncryption, DirectByteBufferPool bufferPool) throws IOException
  {
    super(cube, keyMaker, cacheDirectory, useEncryption, bufferPool);
  }
  
  protected void maintenanceBegin()
  {
    if(mCube instanceof ROLAPCube)
    {
      try
      {
        oldestValidIncrementId = ((ROLAPCube)mCube).getOldestPossibleIncrementId();
      }
      catch(OperationCanceledException e)
      {
        // A canceled lookup clears the cutoff, so validity reverts to the base class rule.
        oldestValidIncrementId = 0;
      }
    }
    super.maintenanceBegin();
  }
  
  protected boolean isValid(Object cacheKey)
  {
    boolean rc = true;
    
    if(oldestValidIncrementId!=0)
    {
      // Keys must be ROLAPResultSetCacheKey here; e.g. with a cutoff of 5, a key with increment id
      // 4 is invalid and one with id 5 stays valid.
      rc = ((ROLAPResultSetCacheKey)cacheKey).getIncrementId() >= oldestValidIncrementId;
    }
    else
    {
      rc = super.isValid(cacheKey);
    }    
    
    return rc;
  }
}
