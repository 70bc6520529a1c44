/*
 * Base result type, with flags that tell MD, DDL and V5 results apart.
 */
package com.ibm.cubeservices.mdx.sapi;

public interface IServerResultSet {
    boolean isMDResultSet();
    boolean isDDLResult();
    boolean isV5Result();
}
