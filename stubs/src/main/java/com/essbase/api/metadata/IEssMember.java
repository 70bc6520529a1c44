/*
 * Stand-in for the Essbase Java API (com.essbase.api), a vendor client library that no public
 * repository serves. Only the members the Essbase data provider calls are here; they are served by
 * the in-memory stand-in server in com.essbase.api.standin (the Essbase server itself cannot run
 * here).
 */
package com.essbase.api.metadata;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssBaseObject;

public interface IEssMember extends IEssBaseObject {
    /** An option code of the outline (consolidation, share, time balance), read by its number. */
    final class EEssOption {
        private final int value;

        public EEssOption(int value) { this.value = value; }

        public int intValue() { return value; }
    }

    String getName() throws EssException;
    String getDescription() throws EssException;
    String getParentMemberName() throws EssException;
    int getChildCount() throws EssException;
    int getGenerationNumber() throws EssException;
    int getLevelNumber() throws EssException;
    String getDimensionName() throws EssException;
    /** 0 none, 1 first, 2 last, 3 average. */
    EEssOption getTimeBalanceOption() throws EssException;
    String getFormula() throws EssException;
    String getAlias(String aliasTableName) throws EssException;
    String[] getUDAs() throws EssException;
    /** 0 is the "+" consolidation. */
    EEssOption getConsolidationType() throws EssException;
    /** 3 is a shared member. */
    EEssOption getShareOption() throws EssException;
}
