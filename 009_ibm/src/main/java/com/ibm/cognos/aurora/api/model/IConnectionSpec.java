package com.ibm.cognos.aurora.api.model;

import com.ibm.cognos.aurora.api.util.IBinaryEncodable;
import com.ibm.cognos.aurora.api.util.IXMLEncodable;

/**
 * The named parameters a provider connects to a data source with (server, user, password, ...).
 */
public interface IConnectionSpec extends IBinaryEncodable, IXMLEncodable
{
    boolean containsParameter(String key);

    String[] getParameterKeys();

    void setParameterValue(String key, Object value);

    Object getParameterValue(String key);

    /**
     * The typed getters read values stored by setParameterValue under the same key.
     */
    String getParameterStringValue(String key);

    Integer getParameterIntegerValue(String key);

    Boolean getParameterBooleanValue(String key);

    void removeParameter(String key);

    /**
     * @return a copy that can be changed without changing this one.
     */
    IConnectionSpec duplicate();
}
