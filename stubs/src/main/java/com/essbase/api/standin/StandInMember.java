/*
 * Part of the stand-in for the Essbase Java API (com.essbase.api): a plain in-memory Essbase
 * server (outline and cell values held in memory) that lets the Essbase data provider run where no
 * Essbase server can. Tests or a start-up script fill it through StandInServer.define(...).
 */
package com.essbase.api.standin;

import com.essbase.api.metadata.IEssMember;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public final class StandInMember implements IEssMember {
    public static final int ADD = 0;
    public static final int SUBTRACT = 1;
    public static final int MULTIPLY = 2;
    public static final int DIVIDE = 3;
    public static final int IGNORE = 5;
    static final int SHARED = 3;

    final StandInDimension dimension;
    final String name;
    final StandInMember parent;
    final List<StandInMember> children = new ArrayList<>();
    /** The stored member this one shares, or null. */
    StandInMember sharedFrom;
    final Map<String, String> aliases = new LinkedHashMap<>();
    final List<String> udas = new ArrayList<>();
    String formula;
    String comment;
    int consolidation = ADD;
    int timeBalance;

    StandInMember(StandInDimension dimension, String name, StandInMember parent) {
        this.dimension = dimension;
        this.name = name;
        this.parent = parent;
    }

    public StandInMember alias(String table, String alias) {
        dimension.cube.aliasTable(table);
        aliases.put(table, alias);
        return this;
    }

    public StandInMember uda(String uda) {
        udas.add(uda);
        return this;
    }

    public StandInMember formula(String text) {
        formula = text;
        return this;
    }

    public StandInMember comment(String text) {
        comment = text;
        return this;
    }

    /** One of ADD, SUBTRACT, MULTIPLY, DIVIDE, IGNORE. */
    public StandInMember consolidation(int operator) {
        consolidation = operator;
        return this;
    }

    /** 0 none, 1 first, 2 last, 3 average. */
    public StandInMember timeBalance(int option) {
        timeBalance = option;
        return this;
    }

    void collect(List<StandInMember> out, Predicate<StandInMember> test) {
        if (test.test(this)) {
            out.add(this);
        }
        for (StandInMember child : children) {
            child.collect(out, test);
        }
    }

    /** Ancestors from the dimension root down to the parent. */
    List<StandInMember> ancestors() {
        List<StandInMember> out = new ArrayList<>();
        for (StandInMember p = parent; p != null; p = p.parent) {
            out.add(0, p);
        }
        return out;
    }

    boolean isDescendantOf(StandInMember other) {
        for (StandInMember p = parent; p != null; p = p.parent) {
            if (p == other) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return comment;
    }

    @Override
    public String getParentMemberName() {
        return parent == null ? null : parent.name;
    }

    @Override
    public int getChildCount() {
        return children.size();
    }

    @Override
    public int getGenerationNumber() {
        return parent == null ? 1 : parent.getGenerationNumber() + 1;
    }

    @Override
    public int getLevelNumber() {
        int level = 0;
        for (StandInMember child : children) {
            level = Math.max(level, child.getLevelNumber() + 1);
        }
        return level;
    }

    @Override
    public String getDimensionName() {
        return dimension.name;
    }

    @Override
    public EEssOption getTimeBalanceOption() {
        return new EEssOption(timeBalance);
    }

    @Override
    public String getFormula() {
        return formula;
    }

    @Override
    public String getAlias(String aliasTableName) {
        return aliases.get(aliasTableName);
    }

    @Override
    public String[] getUDAs() {
        return udas.toArray(new String[0]);
    }

    @Override
    public EEssOption getConsolidationType() {
        return new EEssOption(consolidation);
    }

    @Override
    public EEssOption getShareOption() {
        return new EEssOption(sharedFrom != null ? SHARED : 0);
    }

    @Override
    public String toString() {
        return name;
    }
}
