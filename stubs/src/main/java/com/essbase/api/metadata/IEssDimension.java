/*
 * Stand-in for the Essbase Java API (com.essbase.api), a vendor client library that no public
 * repository serves. Only the members the Essbase data provider calls are here; they are served by
 * the in-memory stand-in server in com.essbase.api.standin (the Essbase server itself cannot run
 * here).
 */
package com.essbase.api.metadata;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssBaseObject;

public interface IEssDimension extends IEssBaseObject {
    /** Dimension category: 0 none, 1 accounts (measures), 2 time, 6 attribute. */
    final class EEssDimensionTag {
        public static final EEssDimensionTag NONE = new EEssDimensionTag(0);
        public static final EEssDimensionTag ACCOUNTS = new EEssDimensionTag(1);
        public static final EEssDimensionTag TIME = new EEssDimensionTag(2);
        public static final EEssDimensionTag ATTRIBUTE = new EEssDimensionTag(6);

        private final int value;

        private EEssDimensionTag(int value) { this.value = value; }

        public int intValue() throws EssException { return value; }
    }

    String getName() throws EssException;
    int getActualSize() throws EssException;
    EEssDimensionTag getTag() throws EssException;
    int getDimensionNumber() throws EssException;
}
