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

import java.util.LinkedHashMap;
import java.util.Map;

public final class StandInApplication implements IEssOlapApplication {
    final StandInServer server;
    private final String name;
    String description = "";
    final Map<String, StandInCube> cubes = new LinkedHashMap<>();
    final Map<String, String> variables = new LinkedHashMap<>();

    StandInApplication(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    public StandInCube cube(String cubeName) {
        return cubes.computeIfAbsent(cubeName, n -> new StandInCube(this, n));
    }

    public StandInApplication variable(String variable, String value) {
        variables.put(variable, value);
        return this;
    }

    StandInCube cubeOrFail(String cubeName) throws EssException {
        StandInCube cube = cubeName == null ? null : cubes.get(cubeName);
        if (cube == null) {
            throw StandInServer.notFound("Cube " + name + "." + cubeName);
        }
        return cube;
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
    public IEssIterator getCubes() {
        return new StandInIterator(cubes.values());
    }

    @Override
    public IEssCube getCube(String cubeName) throws EssException {
        return cubeOrFail(cubeName);
    }

    @Override
    public String getSubstitutionVariableValue(String variable) throws EssException {
        String value = variables.get(variable);
        if (value == null) {
            value = server.variables.get(variable);
        }
        if (value == null) {
            throw StandInServer.notFound("Substitution variable " + variable);
        }
        return value;
    }
}
