/*
 * Part of the stand-in for the Essbase Java API (com.essbase.api): a plain in-memory Essbase
 * server (outline and cell values held in memory) that lets the Essbase data provider run where no
 * Essbase server can. Tests or a start-up script fill it through StandInServer.define(...).
 */
package com.essbase.api.standin;

import com.essbase.api.metadata.IEssDimension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StandInDimension implements IEssDimension {
    public static final int NONE = 0;
    public static final int ACCOUNTS = 1;
    public static final int TIME = 2;
    public static final int ATTRIBUTE = 6;

    final StandInCube cube;
    final String name;
    private final int tag;
    private final int number;
    final StandInMember root;
    /** Members by upper-cased name, in outline order (a shared member is kept apart). */
    final Map<String, StandInMember> members = new LinkedHashMap<>();
    /** Generation names given in the outline, by generation number. */
    final Map<Integer, String> generationNames = new HashMap<>();

    StandInDimension(StandInCube cube, String name, int tag, int number) {
        this.cube = cube;
        this.name = name;
        this.tag = tag;
        this.number = number;
        this.root = new StandInMember(this, name, null);
        members.put(name.toUpperCase(), root);
    }

    /** Adds a member under a parent of this dimension (the dimension's name for the root). */
    public StandInMember member(String memberName, String parentName) {
        StandInMember parent = find(parentName);
        if (parent == null) {
            throw new IllegalArgumentException("No parent " + parentName + " in " + name);
        }
        StandInMember member = new StandInMember(this, memberName, parent);
        StandInMember stored = find(memberName);
        if (stored != null) {
            member.sharedFrom = stored;
        } else {
            members.put(memberName.toUpperCase(), member);
        }
        parent.children.add(member);
        return member;
    }

    public StandInDimension generationName(int generation, String generationName) {
        generationNames.put(generation, generationName);
        return this;
    }

    StandInMember find(String memberName) {
        return memberName == null ? null : members.get(memberName.toUpperCase());
    }

    List<StandInMember> generation(int generation) {
        List<StandInMember> out = new ArrayList<>();
        root.collect(out, m -> m.getGenerationNumber() == generation);
        return out;
    }

    int depth() {
        return root.getLevelNumber() + 1;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getActualSize() {
        return members.size();
    }

    @Override
    public EEssDimensionTag getTag() {
        switch (tag) {
            case ACCOUNTS: return EEssDimensionTag.ACCOUNTS;
            case TIME: return EEssDimensionTag.TIME;
            case ATTRIBUTE: return EEssDimensionTag.ATTRIBUTE;
            default: return EEssDimensionTag.NONE;
        }
    }

    @Override
    public int getDimensionNumber() {
        return number;
    }
}
