/*
 * A level or hierarchy property name that carries settable column info.
 */
package com.ibm.cubeservices.mdx.sapi;

import com.zalnenex.mdx.sql.ColumnInfo;

public interface IServerPropertyName {
    IServerHierarchy getCSHierarchy();
    IServerLevel getCSLevel();
    String getName();
    void setCSColumnInfo(ColumnInfo colInfo);
    ColumnInfo getCSColumnInfo();
}
