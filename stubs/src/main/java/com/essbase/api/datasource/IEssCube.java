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
import com.essbase.api.metadata.IEssMemberSelection;

public interface IEssCube extends IEssBaseObject {
    String getName() throws EssException;
    String getDescription() throws EssException;
    IEssOlapApplication getApplication() throws EssException;
    /** Rows of {name, value}. */
    String[][] getSubstitutionVariables() throws EssException;
    String getSubstitutionVariableValue(String name) throws EssException;
    IEssMemberSelection openMemberSelection(String name) throws EssException;
    String[] getAliasTableNames() throws EssException;
    /** Rows of {member name, attribute dimension name}. */
    String[][] getAssociatedAttributes(String memberName, String attributeDimension) throws EssException;
    IEssIterator getDimensions() throws EssException;
}
