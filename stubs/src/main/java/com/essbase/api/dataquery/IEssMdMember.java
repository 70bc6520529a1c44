/*
 * Stand-in for the Essbase Java API (com.essbase.api), a vendor client library that no public
 * repository serves. Only the members the Essbase data provider calls are here; they are served by
 * the in-memory stand-in server in com.essbase.api.standin (the Essbase server itself cannot run
 * here).
 */
package com.essbase.api.dataquery;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssValueAny;

public interface IEssMdMember {
    String getName() throws EssException;
    /** The dimension's member; its property names are the axis' DIMENSION PROPERTIES. */
    IEssMdMember getDimension() throws EssException;
    String[] getPropertyNames() throws EssException;
    IEssValueAny getPropertyValueAny(int index) throws EssException;
    IEssValueAny getPropertyValueAny(String name) throws EssException;
    IEssValueAny.EEssDataType getPropertyDataType(int index) throws EssException;
    boolean isCalced() throws EssException;
    boolean isDimension() throws EssException;
}
