/*
 * Wraps one string identifier whose equality and hash depend only on that string. A null or empty
 * input is replaced by a random UUID, prefixed with "ODX-" when on-demand was requested. Whether
 * the ID is logged depends on the IPA setting and the ID's prefix.
 */
package com.ibm.norbevia.pogo.zipi.impl;

import com.norbevia.pogo.pdk.MessageContextValue;
import com.norbevia.pogo.util.StringUtils;
import com.ibm.norbevia.pogo.zipi.ZipiFactory;
import com.ibm.norbevia.pogo.zipi.ZipiID;

import java.io.Serializable;
import java.util.UUID;

public class ZipiMBeanID implements ZipiID,MessageContextValue,Serializable {
    private static final long serialVersionUID = 5284183545334923334L;
    private final String uuid;

    public ZipiMBeanID() {
        this(null, false);
    }

    public ZipiMBeanID(String uuid) {
        this(uuid, false);
    }

    /**
     * Only an empty input with on-demand requested gets the "ODX-" prefix; a given non-empty value
     * is kept unchanged even when on-demand is requested.
     */
    public ZipiMBeanID(String uuid, boolean ondemandRequested) {
        final boolean isUUIDEmpty = StringUtils.isEmpty(uuid);
        if (isUUIDEmpty && ondemandRequested) {
            this.uuid = "ODX-" + getRandomUuid();
        } else {
            this.uuid = isUUIDEmpty ? getRandomUuid() : uuid;
        }
    }

    private String getRandomUuid() {
        return UUID.randomUUID().toString();
    }

    @Override
    public String toString() {
        return uuid;
    }

    @Override
	public int hashCode() {
		return uuid.hashCode();
	}

    @Override
	public boolean equals(Object o) {
    	ZipiMBeanID other = o instanceof ZipiMBeanID ? (ZipiMBeanID) o : null;
		return other != null && uuid.equals(other.uuid);
    }

    @Override
    public boolean shouldLog() {
        if ( ! ZipiFactory.getConfig().isIPAEnabled() ) {
            return true;
        }
        return uuid.startsWith("OD-") || uuid.startsWith("ODX-");
    }
}
