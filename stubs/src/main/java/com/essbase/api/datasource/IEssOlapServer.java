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

public interface IEssOlapServer extends IEssBaseObject {
    void connect() throws EssException;
    void disconnect() throws EssException;
    boolean isConnected();
    String getName() throws EssException;
    String getOlapServerVersion() throws EssException;
    IEssIterator getApplications() throws EssException;
    String getSubstitutionVariableValue(String name) throws EssException;
}
