package com.norbevia.xqe.mib.agent;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.syrerio.snmp.data.OID;
import com.syrerio.snmp.metadata.MibObject;
import com.syrerio.virtagent.SnmpException;
import com.syrerio.virtagent.common.MibTranslator;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Used to simplify list management of SNMP managed objects. Derive from this class
 * to add list behavior to an MBean.
 * <p>
 * Derived types require three things:
 * <ul>
 * <li> getIndex method
 * <li> getObjectName method
 * <li> Row Status Behavior
 * </ul>
 */
public abstract class SnmpTable {
    protected MBeanServer mbeanServer = null;

    public SnmpTable(MBeanServer server) {
        mbeanServer = server;
        
        // Ensure that SNMP is enabled, that the agent is running, and the subclass supports snmp...
        if ((XqeAgent.getXqeAgent().isSnmpEnabled() == true) && (getRowStatusObjectName() != null) &&  (XqeAgent.getXqeAgent().getAgent() != null)) {
            // Assert that the object name is valid
            MibObject obj = XqeAgent.getXqeAgent().getAgent().getMetaData().getObject(getRowStatusObjectName());
            // A row status name that is missing from the loaded MIB metadata fails construction
            // outright.
            if (obj == null) {
        	throw new MibRuntimeException(XQEMessageKeys.DAT_RowStatusValueNotFound);
            }
            OID oid = new OID(obj.id.toString());
            // Register with the SNMP agent
            XqeAgent.getXqeAgent().addTable(oid, this);
        }
    }

    /**
     * Get the MBean Server that manages registered MBeans.
     * 
     * @return Registered MBean Server
     */
    protected MBeanServer getMbeanServer() {
      return mbeanServer;
    }

    /**
     * getRowStatusObjectName - Get the OID of the RowStatus associated with this Adapter table.
     * This OID is used to route all the set operations to this table, making it the de-facto
     * row status behavior for this table.  <p>
     * This method should be <b>overridden</b> by the subclass to return the name of the RowStatus OID.
     * @return the OID
     */
    protected String getRowStatusObjectName() {
      return null;
    }

    /**
     * Helper method to add MBean to table.
     * This method will register the object as an Mbean and add association with this
     * SNMP table. If there is an existing MBean in the registry, this method will replace
     * the object with the new object. 
     * 
     * @param entry Instance to register as a MBean.
     */
    public void addEntry(Object entry) {
    	// Only needed if snmp is enabled
        if (XqeAgent.getXqeAgent().isSnmpEnabled() == true) {
        	// Only needed if agent has been started
            if (XqeAgent.getXqeAgent().isStarted() == true) {

		try {
                    ObjectName name = new ObjectName(getObjectName(entry));
                    try {
                        getMbeanServer().registerMBean(entry, name);
                    } catch (InstanceAlreadyExistsException e) {
                        getMbeanServer().unregisterMBean(name);
                        getMbeanServer().registerMBean(entry, name);
                    }
                    // The table entry is recorded only after the MBean registration succeeds.
                    XqeAgent.getXqeAgent().addMBeanTableEntry(name, getIndex(entry));
                } catch (Exception e) {
                    throw new MibRuntimeException(XQEMessageKeys.DAT_FailToAddEntry, e);
              }
            }
        }
    }

    /**
     * Helper method to remove an oject from the internal map and de-register it as a
     * MBean at the same time.
     * 
     * @param entry Instance to remove.
     */
    public void removeEntry(Object entry) {
        if (XqeAgent.getXqeAgent().isSnmpEnabled() == true) {
            try {
                ObjectName name = new ObjectName(getObjectName(entry));
                // The table entry is removed before the MBean is unregistered. If unregistering
                // fails, the table entry is already gone.
                if (getMbeanServer().isRegistered(name)) {
                    XqeAgent.getXqeAgent().removeMBeanTableEntry(name, getIndex(entry));
                    getMbeanServer().unregisterMBean(name);
                }
            } catch (Exception e) {
        	throw new MibRuntimeException(XQEMessageKeys.DAT_FailToRemoveEntry, e);
            }
        }
    }

    /**
     * On Set Row status message from SNMP. Create a Mbean.
     *
     * @param index Array of indexes for this new Mbean
     * @param rowStatus The row status action requested by the caller.
     *
     * @return the new Mbean Object Instance
     */
    abstract protected Object createMBean(Integer[] index, Integer rowStatus);

    /**
     * Process the Row Status state change.  This method does not handle create, that is done
     * in a child class of this.
     */
    public Integer processRowStatus(int rowStatus, Object mbean) {
	XqeAgent.getXqeAgent().getAgent().log("Processing RowStatus change");
    	// The RowStatus values follow SNMPv2 numbering. Each create action maps to its resulting
    	// state: 4 (createAndGo) gives 1 (active), and 5 (createAndWait) gives 2 (notInService).
    	switch(rowStatus) {
	case XqeAgent.ROWSTATUS_ACTIVE: return new Integer(XqeAgent.ROWSTATUS_ACTIVE); // Active
	case XqeAgent.ROWSTATUS_NOTINSERVICE: return new Integer(XqeAgent.ROWSTATUS_NOTINSERVICE); // Not in service
	case XqeAgent.ROWSTATUS_NOTREADY: return new Integer(XqeAgent.ROWSTATUS_NOTREADY); // Not ready
	case XqeAgent.ROWSTATUS_CREATEANDGO: return new Integer(XqeAgent.ROWSTATUS_ACTIVE); // createAndGo, same as Active
	case XqeAgent.ROWSTATUS_CREATEANDWAIT: return new Integer(XqeAgent.ROWSTATUS_NOTINSERVICE); // createAndWait, same as Not in service
	case XqeAgent.ROWSTATUS_DESTROY: // Destroy Entry
		removeEntry(mbean);
		// After destroy, 2 is still returned, even though the entry has been removed.
		return new Integer(XqeAgent.ROWSTATUS_NOTINSERVICE);
	default:
		// Any value outside 1 to 6, including 0, is rejected.
		throw new MibRuntimeException(XQEMessageKeys.DAT_UnknownRowStatusValue);
	}
    }

    public Integer processRowStatus(Integer rowStatus, Object mbean) {
	// Passing a null rowStatus throws NullPointerException.
	return processRowStatus(rowStatus.intValue(),mbean);
    }

    /**
     * Return the fully qualified MBean object name used to register the MBean with MBean server.
     */
    abstract public String getObjectName(Object entry)  throws SnmpException;

    /**
     * Returns a unique index for the specified entry in order to identify the SNMP oid.
     */
    abstract public int [] getIndex(Object entry) throws SnmpException;

    /**
     * Create a new table row, called in response to a row status set.
     * 
     * @param oid OID of the requested row status operation.
     * @param obj Row status being set.
     */
    public void createTableRow(OID oid, Object obj) {
	/* Extract the count of indexes from the meta data */
        MibObject mibObj = MibTranslator.getMibObject(XqeAgent.getXqeAgent().getAgent().getMetaData(), oid.toString());
        OID unindexedOid = new OID(mibObj.id.toString());

	MibObject parent = MibTranslator.getParent(XqeAgent.getXqeAgent().getAgent().getMetaData(), mibObj);
	// The number of index parts comes from the parent entry's INDEX clause.
	int numIndexes = parent.indexList.size();
	// The index parts follow the column OID directly. For example, column 1.3.6.1.4.1.9.2.1 with
	// two indexes at 5.7 gives indexes {5, 7}.
	int indexLoc = unindexedOid.value.length;

	/* Convert the OID indexes into the Integer format needed by the
	 * createMbean method. */
	Integer [] indexes = new Integer[numIndexes];
	for (int i = 0; i < numIndexes; i++) {
		// Each index part is narrowed to an int. This assumes the request OID has at least
		// numIndexes parts after the column.
		indexes[i] = new Integer((int)oid.value[indexLoc+i]);
	}

        // Only RowStatus-typed columns may create rows. The index extraction above still runs
        // first, so it can fail before this check is reached.
        if (mibObj.type.toString().startsWith("RowStatus") == true) {
            addEntry(createMBean(indexes, (Integer)obj));
        } else {
            throw new MibRuntimeException(XQEMessageKeys.DAT_BeanUnsupported);
        }
    }
}
