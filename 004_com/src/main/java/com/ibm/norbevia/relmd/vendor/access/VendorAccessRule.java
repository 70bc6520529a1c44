package com.ibm.norbevia.relmd.vendor.access;

/**
 * High level 'rule' interfaced for the (v)endor access
 *
 */
public interface VendorAccessRule {
  
  /**
   * Shows whether a rule runs SQL text or calls the JDBC API.
   */
  public enum EAccessType {
    sql, 
    jdbc
  }
  /**
   * The level at which a rule's queries are issued: plain SQL, or grained by catalog, schema or
   * object.
   */
  public enum EGranularity {
    sql, 
    catalogGrainSql,
    schemaGrainSql,
    objectGrainSql;
  }

  /**
   * Get the type of access 'rule' the implementation provides
   */
  public EAccessType getAccessType();
  
  /**
   * Get the granularity of the 'rule' being implemented 
   */
  public EGranularity getGranularity();
  
}
