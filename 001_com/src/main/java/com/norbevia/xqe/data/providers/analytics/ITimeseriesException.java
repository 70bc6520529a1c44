/*
 * Exposes a time-series error's message identifier and its parameter strings.
 */
package com.norbevia.xqe.data.providers.analytics;

import java.util.Vector;

public interface ITimeseriesException
{
    String getMessageID();
    Vector<String> getMessageParameters();
    
}
