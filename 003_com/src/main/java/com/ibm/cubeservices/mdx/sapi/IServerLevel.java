/*
 * A level within a hierarchy that exposes its members, property names and types, cardinality, and
 * the column info used for member names.
 */
package com.ibm.cubeservices.mdx.sapi;

import com.zalnenex.mdx.sql.ColumnInfo;

import java.util.ArrayList;

public interface IServerLevel {
    String getName();
    String getUniqueName();
    IServerMember [] getCSMembers(boolean doExpansion) throws Exception;

    int getType();
    
    IServerHierarchy getCSHierarchy();
    IServerDimension getCSDimension();
    
    int getCSLevelNumber();
    int getCSCardinality();
    /**
     * Overload whose forceRefresh flag sets the refresh behaviour; the no-argument form takes no
     * such choice.
     */
    int getCSCardinality(boolean forceRefresh);
    IServerPropertyName[] getPropertyNames();
    String getMemberKeyPropertyName();
    int[] getPropertyTypes();
    
    int getCSGeneration();
    boolean isAllLevel();
    
    /**
     * Stores the ColumnInfo that getMemberNameColumnInfo later returns.
     */
    void setMemberNameColumnInfo(ColumnInfo colInfo);
    ColumnInfo getMemberNameColumnInfo();
    ArrayList getCSCalculatedMembers(boolean implicit);
    
}
