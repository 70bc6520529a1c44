/*
 * A hierarchy within a dimension, exposing levels, the default and All members, root members, type
 * codes and cardinality.
 */
package com.ibm.cubeservices.mdx.sapi;

import java.util.ArrayList;

public interface IServerHierarchy {
    String getName();
    String getUniqueName();
    IServerDimension getCSDimension();
    IServerLevel[] getCSLevels();
    /**
     * Picks one level by its int argument, alongside getCSLevels, which returns the whole array.
     */
    IServerLevel getCSLevel(int level);
    IServerMember getDefaultCSMember() throws Exception;
    int getCSValueType();
    int getCSHierarchyType();
    int getCSDimensionType();
    int getCSDeploymentType();
    long getCSCardinality();
    IServerMember getCSAllMember();
    boolean isMeasure();
    /**
     * Both this method and getCSRootMembers take an includeHidden flag.
     */
    ArrayList getCSCalculatedMembers(boolean includeHidden) throws Exception;
    int getDimNumber();
    IServerMember [] getCSRootMembers(boolean includeHidden) throws Exception;
}
