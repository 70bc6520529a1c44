package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.PlannedV5QuerySet;

public class RolapQueryHelper {

  /**
   * Retrieves the dataset that refers to the specified queryName. If no dataset matches,
   * the last dataset of the query set is returned, or null if there is none.
   * 
   * @param queryName name of the referenced query
   * @param v5QuerySet query set whose datasets are searched
   * @return the matching dataset
   */
  public static RSAPIDataset getDataset(final String queryName, final PlannedV5QuerySet v5QuerySet) {
    // Only children of this numeric type are taken as datasets.
    IXQEQueryNode[] datasets = v5QuerySet.getChildrenOfType(RSAPINodeTypeEnum.DATASET);
    RSAPIDataset dataset = null;
    for (IXQEQueryNode aDataset : datasets) {
      dataset = (RSAPIDataset) aDataset;
      // Exact match on name; a dataset with a null ref name throws here.
      if (dataset.getRefQueryName().compareTo(queryName) == 0) {
        break;
      }
    }
    // Without a match this is the last dataset looked at, or null when there are none.
    return dataset;
  }

}
