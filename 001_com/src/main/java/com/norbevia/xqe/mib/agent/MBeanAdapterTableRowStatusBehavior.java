package com.norbevia.xqe.mib.agent;

import com.syrerio.snmp.data.OID;
import com.syrerio.virtagent.behaviors.IMibObjectBehavior;

/**
 * Table Row Status behavior for an adapter table. This class is mostly a
 * dummy and in the case of an SNMP set of a row status for a row it simply
 * passes off handling of the set operation to the table.
 */
public class MBeanAdapterTableRowStatusBehavior implements IMibObjectBehavior {

  /**
   * A null table is not checked, so set would then throw NullPointerException.
   */
  SnmpTable mTable = null;

  /**
   * MBeanAdapterTableRowStatusBehavior - Create a new row status behavior and associate it
   * with the table.
   * 
   * @param table Table to distribute the row status behavior set operation to.
   */
  MBeanAdapterTableRowStatusBehavior(SnmpTable table) {
    mTable = table;
  }

  /**
   * get - Mandatory, always returns null.
   */
  public Object get ()  {
    // A get of the row status always returns null. Only sets carry meaning.
    return null;
  }

  /**
   * getDescription - Mandatory, no description is provided.
   */
  public String getDescription()   {
    return null;
  }

  /**
   * initialize - Mandatory, nothing to initialize.
   */
  public void initialize(String params)   {
  }

  /**
   * set - Mandatory, passes the row status set on to the table to create the row.
   *
   * @param oid OID of the SNMP set request.
   * @param obj Row status value the set will be applied to.
   */
  public void set(OID oid, Object obj)   {
    // Every set, whatever its OID or value, is handed to the table to create a row. The value must
    // be an Integer for the table to accept it.
    mTable.createTableRow(oid, obj);
    return;
  }
}
