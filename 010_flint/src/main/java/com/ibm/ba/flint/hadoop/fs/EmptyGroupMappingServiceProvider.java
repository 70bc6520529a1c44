/*
 * Gives every user an empty group list and ignores refresh and cache requests, so Hadoop sees no
 * groups for anyone.
 */
package com.ibm.ba.flint.hadoop.fs;

import java.util.Collections;
import java.util.List;

import org.apache.hadoop.security.GroupMappingServiceProvider;

public class EmptyGroupMappingServiceProvider implements GroupMappingServiceProvider {
    @Override
    public void cacheGroupsRefresh() {
        // nothing to do here
    }

    @Override
    public void cacheGroupsAdd(List<String> groups) {
        // nothing to do here
    }

    @Override
    public List<String> getGroups(String user) {
        return Collections.emptyList();
    }
}
