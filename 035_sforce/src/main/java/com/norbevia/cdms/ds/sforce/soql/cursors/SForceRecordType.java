/*
 * Marks a record node as a nested table or a single column.
 */
package com.norbevia.cdms.ds.sforce.soql.cursors;

public enum SForceRecordType {
    TABLE,COLUMN;
   
}
