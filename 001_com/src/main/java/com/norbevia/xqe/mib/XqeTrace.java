/*
 * Management object for query-planning trace settings. Each getter and setter reads or writes one
 * XqeConfigUtil property by key, converting between the stored strings and Integer or Boolean. The
 * constructor builds the execution and plan trace-level tables on the given MBean server.
 */
package com.norbevia.xqe.mib;

import com.syrerio.virtagent.SnmpException;

import javax.management.MBeanServer;

public class XqeTrace implements XqeTraceMBean
{
    private static final long serialVersionUID = 1L;
    protected XqePlanTraceLevelTableImpl planTraceLevelTable;
    protected XqeExecTraceLevelTableImpl execTraceLevelTable;
    private static final String RANDOMIZE_ENABLED_KEY = "queryPlanning.randomizeTransformations[@enabled]";
    private static final String RANDOMIZE_SEED_KEY = "queryPlanning.randomizeTransformations[@seed]";
    private static final String COMPRESSED_ENABLED_KEY = "queryPlanning[@compressedFile]"; 

    public XqeTrace(MBeanServer server)
    {
        execTraceLevelTable = new XqeExecTraceLevelTableImpl(server);
        planTraceLevelTable = new XqePlanTraceLevelTableImpl(server);
        this.init();
    }

    private void init()
    {
    }

    public Integer getXqeTraceRandomSeed() throws SnmpException
    {
        return XqeConfigUtil.getIntProperty(RANDOMIZE_SEED_KEY);
    }

    /**
     * A null argument throws NullPointerException from toString before anything is stored.
     */
    public void setXqeTraceRandomSeed(Integer x) throws SnmpException
    {
        XqeConfigUtil.setProperty(RANDOMIZE_SEED_KEY, x.toString());
    }

    public Boolean getXqeTraceRandomizeEnabled() throws SnmpException
    {
        // new Boolean(String) is true only for "true" in any letter case, so a missing or other
        // value reads as false.
        return new Boolean(XqeConfigUtil.getProperty(RANDOMIZE_ENABLED_KEY));
    }

    public void setXqeTraceRandomizeEnabled(Boolean x) throws SnmpException
    {
        XqeConfigUtil.setProperty(RANDOMIZE_ENABLED_KEY, x.toString());
    }
    
    public Boolean getXqeTraceCompressed() throws SnmpException
    {
        return new Boolean(XqeConfigUtil.getProperty(COMPRESSED_ENABLED_KEY));
    }
    public void setXqeTraceCompressed(Boolean x) throws SnmpException
    {
        XqeConfigUtil.setProperty(COMPRESSED_ENABLED_KEY, x.toString());

    }

}
