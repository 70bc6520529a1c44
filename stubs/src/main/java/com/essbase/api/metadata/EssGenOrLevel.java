/*
 * Stand-in for the Essbase Java API (com.essbase.api), a vendor client library that no public
 * repository serves. Only the members the Essbase data provider calls are here; they are served by
 * the in-memory stand-in server in com.essbase.api.standin (the Essbase server itself cannot run
 * here).
 */
package com.essbase.api.metadata;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssBaseObject;

public class EssGenOrLevel implements IEssBaseObject {
    private final String name;
    private final String actualName;

    public EssGenOrLevel(String name, String actualName) {
        this.name = name;
        this.actualName = actualName;
    }

    /** The name given in the outline, or the default name when none was given. */
    public String getName() throws EssException { return name; }

    /** The name given in the outline; null when none was given. */
    public String getActualName() throws EssException { return actualName; }
}
