package com.norbevia.xqe.query.planner;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.IXRunnableTree;

public final class PlanValidationUtil {

  /**
   * Private constructor for static utility class
   */
  private PlanValidationUtil() {
  }
  
  /**
   * Validate that the plan query does not contain any nodes that are not supported
   * @param plannedQuery
   * @return type of invalid node or -1 if valid
   */
  public static int isValidPlannedQuery(IXQEQueryNode plannedQuery) {
    // -1 means valid, so a null query counts as valid.
    int status = -1;
    if (plannedQuery != null) {
      status = plannedQuery.isValidPlannedQuery();
    }    
    
    return status;
  }
  

  /**
   * Validate that the plan query does contain only supported RSAPI nodes
   * @param plannedQuery 
   * @return type of invalid node or -1 if valid
   */
  public static int isRSAPISupportedQuery(RSAPIDataset plannedQuery) {
  
    int status = -1;
    // Only direct children are checked here; each child checks its own subtree.
    for (int i= 0; i < plannedQuery.getNumberChildren(); i++) {
      IXRunnableTree child = (IXRunnableTree) plannedQuery.getChild(i);
      status = child.isValidPlannedQuery();
      // The first invalid child stops the loop and its node type is returned as is.
      if (status != -1) return status;
      
      // RSAPI support is checked only after the general plan check has passed.
      status = child.isRSAPISupportedQuery();
      if (status != -1) return status;
    }
    return -1;

  }
}
