/*
 * Stand-in for the Essbase Java API (com.essbase.api), a vendor client library that no public
 * repository serves. Only the members the Essbase data provider calls are here; they are served by
 * the in-memory stand-in server in com.essbase.api.standin (the Essbase server itself cannot run
 * here).
 */
package com.essbase.api.dataquery;

import com.essbase.api.base.EssException;

public interface IEssOpMdxQuery {
    final class EEssMemberIdentifierType {
        public static final EEssMemberIdentifierType NAME = new EEssMemberIdentifierType(0);
        public static final EEssMemberIdentifierType ALIAS = new EEssMemberIdentifierType(1);

        private final int value;

        private EEssMemberIdentifierType(int value) { this.value = value; }

        public int intValue() { return value; }
    }

    void setQuery(boolean isDataless, boolean isHideRestrictedData, String mdx, boolean needCellAttributes,
            EEssMemberIdentifierType memberIdentifierType) throws EssException;

    String getQuery();
}
