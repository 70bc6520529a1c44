/*
 * MIB object behavior that holds one value in memory: get returns the constructor value until a
 * set replaces it.
 */
package com.norbevia.xqe.mib.agent;

import com.syrerio.snmp.data.OID;
import com.syrerio.virtagent.SnmpException;
import com.syrerio.virtagent.behaviors.IMibObjectBehavior;

public class StaticValueBehavior implements IMibObjectBehavior {

	Object value = null;

	public StaticValueBehavior(Object objValue) {
		value=objValue;
	}

	public Object get () throws SnmpException {
		return value;
	}

	public String getDescription() {
		return null;
	}

	public void initialize(String params) {
	}

	/**
	 * Stores the new value unconverted; the oid argument is not used.
	 */
	public void set(OID oid, Object obj) throws SnmpException {
		value=obj;
	}
}
