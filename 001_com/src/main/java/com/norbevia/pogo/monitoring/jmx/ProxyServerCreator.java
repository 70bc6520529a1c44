package com.norbevia.pogo.monitoring.jmx;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Sets up the monitoring proxy of this dispatcher: its type and the dispatchers it reads.
 */
public class ProxyServerCreator {

    private final ProxyType mType;
    private final List<JMXDispatcher> mDispatchers = new ArrayList<JMXDispatcher>();

    public ProxyServerCreator(ProxyType type, Collection<JMXDispatcher> dispatchers) {
        mType = type;
        if (dispatchers != null) {
            // The dispatchers are copied into this list, so later changes to the caller's
            // collection don't reach it. A null collection gives no dispatchers.
            mDispatchers.addAll(dispatchers);
        }
    }

    public ProxyType getType() {
        return mType;
    }

    public Collection<JMXDispatcher> getDispatchers() {
        // Each call returns a new list; changing it leaves the creator unchanged.
        return new ArrayList<JMXDispatcher>(mDispatchers);
    }
}
