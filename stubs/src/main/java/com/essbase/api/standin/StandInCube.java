/*
 * Part of the stand-in for the Essbase Java API (com.essbase.api): a plain in-memory Essbase
 * server (outline and cell values held in memory) that lets the Essbase data provider run where no
 * Essbase server can. Tests or a start-up script fill it through StandInServer.define(...).
 */
package com.essbase.api.standin;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssIterator;
import com.essbase.api.datasource.IEssCube;
import com.essbase.api.datasource.IEssOlapApplication;
import com.essbase.api.metadata.IEssMemberSelection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A cube: its outline (dimensions in order), alias tables, variables and stored cell values. */
public final class StandInCube implements IEssCube {
    final StandInApplication application;
    private final String name;
    String description = "";
    final Map<String, StandInDimension> dimensions = new LinkedHashMap<>();
    final List<String> aliasTables = new ArrayList<>(List.of("Default"));
    final Map<String, String> variables = new LinkedHashMap<>();
    /** Attribute dimensions associated with a base dimension. */
    private final Map<String, List<String>> attributeDimensions = new HashMap<>();
    /** Stored values keyed by one level-0 member name per dimension, in dimension order. */
    private final Map<List<String>, Double> cells = new HashMap<>();
    boolean duplicateMemberNames;

    StandInCube(StandInApplication application, String name) {
        this.application = application;
        this.name = name;
    }

    /** Adds a dimension whose root member carries the dimension's name. */
    public StandInDimension dimension(String dimensionName, int tag) {
        return dimensions.computeIfAbsent(dimensionName,
                n -> new StandInDimension(this, n, tag, dimensions.size() + 1));
    }

    public StandInCube aliasTable(String table) {
        if (!aliasTables.contains(table)) {
            aliasTables.add(table);
        }
        return this;
    }

    public StandInCube variable(String variable, String value) {
        variables.put(variable, value);
        return this;
    }

    public StandInCube attributeDimension(String baseDimension, String attributeDimension) {
        attributeDimensions.computeIfAbsent(baseDimension, d -> new ArrayList<>()).add(attributeDimension);
        return this;
    }

    /** Stores a value at the cell named by one level-0 member per dimension, in dimension order. */
    public StandInCube cell(double value, String... members) {
        if (members.length != dimensions.size()) {
            throw new IllegalArgumentException("One member per dimension expected: " + dimensions.keySet());
        }
        cells.put(Arrays.asList(members), value);
        return this;
    }

    StandInMember findMember(String memberName) {
        for (StandInDimension dimension : dimensions.values()) {
            StandInMember member = dimension.find(memberName);
            if (member != null) {
                return member;
            }
        }
        return null;
    }

    StandInMember memberOrFail(String memberName) throws EssException {
        StandInMember member = findMember(memberName);
        if (member == null) {
            throw StandInServer.notFound("Member " + memberName);
        }
        return member;
    }

    /**
     * The value of a cell: the dimensions not named take their root member; an upper-level member
     * is consolidated from its children with their operators (+ - * / and ~ for none), as the
     * server does. Null is #Missing.
     */
    Double value(Map<StandInDimension, StandInMember> coordinates) {
        StandInMember[] point = new StandInMember[dimensions.size()];
        int i = 0;
        for (StandInDimension dimension : dimensions.values()) {
            StandInMember member = coordinates.get(dimension);
            point[i++] = member != null ? member : dimension.root;
        }
        return value(point);
    }

    private Double value(StandInMember[] point) {
        for (int i = 0; i < point.length; i++) {
            StandInMember member = point[i].sharedFrom != null ? point[i].sharedFrom : point[i];
            if (!member.children.isEmpty()) {
                Double result = null;
                for (StandInMember child : member.children) {
                    StandInMember[] next = point.clone();
                    next[i] = child;
                    Double v = value(next);
                    if (v == null || child.consolidation == StandInMember.IGNORE) {
                        continue;
                    }
                    double r = result == null ? 0 : result;
                    switch (child.consolidation) {
                        case StandInMember.SUBTRACT: result = r - v; break;
                        case StandInMember.MULTIPLY: result = r * v; break;
                        case StandInMember.DIVIDE: result = r / v; break;
                        default: result = r + v; break;
                    }
                }
                return result;
            }
        }
        List<String> key = new ArrayList<>(point.length);
        for (StandInMember member : point) {
            key.add(member.sharedFrom != null ? member.sharedFrom.name : member.name);
        }
        return cells.get(key);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public IEssOlapApplication getApplication() {
        return application;
    }

    @Override
    public String[][] getSubstitutionVariables() {
        Map<String, String> all = new LinkedHashMap<>(application.server.variables);
        all.putAll(application.variables);
        all.putAll(variables);
        String[][] rows = new String[all.size()][];
        int i = 0;
        for (Map.Entry<String, String> e : all.entrySet()) {
            rows[i++] = new String[] {e.getKey(), e.getValue()};
        }
        return rows;
    }

    @Override
    public String getSubstitutionVariableValue(String variable) throws EssException {
        String value = variables.get(variable);
        return value != null ? value : application.getSubstitutionVariableValue(variable);
    }

    @Override
    public IEssMemberSelection openMemberSelection(String selectionName) {
        return new StandInMemberSelection(this);
    }

    @Override
    public String[] getAliasTableNames() {
        return aliasTables.toArray(new String[0]);
    }

    @Override
    public String[][] getAssociatedAttributes(String memberName, String attributeDimension) throws EssException {
        StandInMember member = memberOrFail(memberName);
        List<String[]> rows = new ArrayList<>();
        for (String attribute : attributeDimensions.getOrDefault(member.dimension.name, List.of())) {
            if (attributeDimension == null || attributeDimension.isEmpty() || attributeDimension.equals(attribute)) {
                rows.add(new String[] {memberName, attribute});
            }
        }
        return rows.toArray(new String[0][]);
    }

    @Override
    public IEssIterator getDimensions() {
        return new StandInIterator(dimensions.values());
    }
}
