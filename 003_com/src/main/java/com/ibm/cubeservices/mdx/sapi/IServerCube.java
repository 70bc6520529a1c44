/*
 * Declares a cube view that stands apart from ICSCube and extends no other type. It offers
 * measure, calculated member, dimension and hierarchy listings; name lookups; start and stop; and
 * date accessors. Most metadata calls declare Exception.
 */
package com.ibm.cubeservices.mdx.sapi;

import java.util.Date;

public interface IServerCube {
    String getName();
    String getVersion();
    IServerMeasure[] getCSMeasures() throws Exception;
    IServerMeasure getCSMeasure(String name) throws Exception;
    IServerMeasure getDefaultCSMeasure() throws Exception;
    IServerCalcMember[] getCSCalculatedMeasures(boolean includeShared) throws Exception;
    IServerCalcMember[] getCSCalculatedMembers(boolean includeShared) throws Exception;
    IServerDimension[] getCSDimensions() throws Exception;
    String getDesc();
    int getStatus();

    void start() throws Exception;
    void stop() throws Exception;
    
    IServerDimension lookupDimension(String dimToFind) throws Exception;
    IServerHierarchy lookupHierarchy(String hierToFind) throws Exception;
    IServerLevel lookupLevel(String levelToFind) throws Exception;
    IServerMember lookupMember(String memberToFind) throws Exception;
    IServerMeasure lookupMeasure(String measureToFind) throws Exception;
    /**
     * Returns Object, so callers must test the runtime type of whatever name matched.
     */
    Object lookupName(String name) throws Exception;
    
    Date getStartDate();
    Date getStopDate();
    Date getCreateDate();
    
    IServerHierarchy[] getCSHierarchies() throws Exception;
    
    Date getLastSchemaUpdate();
    Date getLastDataUpdate();
    
    /**
     * Refresh time is set and read through this pair, not through ICSCube's refresh-date methods.
     */
    void setRefreshTime(Date refreshTime);
    Date getLastRefreshTime();
    
}
