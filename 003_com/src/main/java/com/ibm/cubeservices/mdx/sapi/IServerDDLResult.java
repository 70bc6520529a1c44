/*
 * A DDL statement result that names the affected cube, member or set, with an operation code.
 */
package com.ibm.cubeservices.mdx.sapi;

public interface IServerDDLResult extends IServerResultSet {
    /**
     * -1 marks an unset code; 1 to 4 pair create and drop for session members and sets.
     */
    static final int DDL_UNINITIALIZED = -1;
    static final int DDL_CREATE_SESSION_MEMBER = 1;
    static final int DDL_DROP_SESSION_MEMBER = 2;
    static final int DDL_CREATE_SESSION_SET = 3;
    static final int DDL_DROP_SESSION_SET = 4;

    String getDDLType();
    String getCSCubeName();
    String getCSMemberName();
    String getSetName();
    int getCSOperationType();

}
