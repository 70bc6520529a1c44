package com.norbevia.xqe.olapjapi;

import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.MetadataOperation;

/**
 * Representation of a XQE metadata query.
 */
public final class MetadataQueryArgs  {
  
  /**
   * Both fields may be null until set; toString then prints null for them.
   */
  private MetadataOperation operation = null;
  private IRestrictions restrictions = null;
  
  /**
   * Get the type of operation requested.
   */
  public MetadataOperation getOperation() {
    return operation;
  }

  /**
   * Set the type of operation requested.
   */
  public void setOperation(MetadataOperation theOperation) {
    operation = theOperation;
  }

  /**
   * Get the restrictions that further expand the results of the operation
   * */
  public IRestrictions getRestrictions() {
    return restrictions;
  }

  /**
   * Set the restrictions that further expand the results of the operation
   * */
  public void setRestrictions(IRestrictions theRestrictions) {
    // Stored by reference; later changes to the restrictions object show through this query.
    restrictions = theRestrictions;
  }

  /**
   * Get the string representation of the metadata query
   * @return
   *    String representation of the metadata query
   */
  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder();
    // Relies on the toString of MetadataOperation and IRestrictions for their parts.
    buf.append("MetadataQueryArgs[")
      .append("operation=")
      .append(operation)
      .append(", restrictions=")
      .append(restrictions)
      .append("]");
    return buf.toString();
  }
}
