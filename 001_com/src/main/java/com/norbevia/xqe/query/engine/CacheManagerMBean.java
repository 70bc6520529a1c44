/*
 * Management operations on engine caches: string-array reports on datasets, partial datasets,
 * session and multi-request contexts, plus counting and clearing plan trees.
 */
package com.norbevia.xqe.query.engine;

public abstract interface CacheManagerMBean {
  public abstract String[] getDatasetInfo();
  public abstract String[] getPartialDatasetInfo();
  public abstract String[] getPartialDatasetInfoForDataset(String dataset);
  public abstract int getNumPlanTrees();
  public abstract void clearPlanTrees();
  public abstract String[] getSessionContextInfo();
  public abstract String[] getMultiRequestContextInfo();
}
