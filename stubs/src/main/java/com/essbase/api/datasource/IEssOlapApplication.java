/*
 * Stand-in for the Essbase Java API (com.essbase.api), a vendor client library that no public
 * repository serves. Only the members the Essbase data provider calls are here; they are served by
 * the in-memory stand-in server in com.essbase.api.standin (the Essbase server itself cannot run
 * here).
 */
package com.essbase.api.datasource;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssBaseObject;
import com.essbase.api.base.IEssIterator;

public interface IEssOlapApplication extends IEssBaseObject {
    String getName() throws EssException;
    String getDescription() throws EssException;
    IEssIterator getCubes() throws EssException;
    IEssCube getCube(String name) throws EssException;
    String getSubstitutionVariableValue(String name) throws EssException;
}
