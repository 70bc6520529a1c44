/*
 * Standard MBean interface for XqeTrace: three read-write attributes (random seed, randomize flag
 * and compressed flag), each a get and set pair that may throw SnmpException.
 */
package com.norbevia.xqe.mib;

import com.syrerio.virtagent.SnmpException;

public interface XqeTraceMBean
{

    public Integer getXqeTraceRandomSeed() throws SnmpException;

    public void setXqeTraceRandomSeed(Integer x) throws SnmpException;

    public Boolean getXqeTraceRandomizeEnabled() throws SnmpException;

    public void setXqeTraceRandomizeEnabled(Boolean x) throws SnmpException;

    public Boolean getXqeTraceCompressed() throws SnmpException;
    
    public void setXqeTraceCompressed(Boolean x) throws SnmpException;
}
