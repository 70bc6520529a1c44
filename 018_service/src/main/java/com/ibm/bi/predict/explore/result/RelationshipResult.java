/*
 * Pairs a field identifier with its relationship list, stored as given. ExploreService sorts the
 * list strongest first and trims it before building this.
 */
package com.ibm.bi.predict.explore.result;

import java.util.List;

/**
 * The relationships of one field with the others, strongest first.
 */
public class RelationshipResult {
    private final String id;
    private final List<RelationshipStrength> relationships;

    public RelationshipResult(String id, List<RelationshipStrength> relationships) {
        this.id = id;
        this.relationships = relationships;
    }

    public String getId() {
        return id;
    }

    public List<RelationshipStrength> getRelationships() {
        return relationships;
    }
}
