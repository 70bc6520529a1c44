/*
 * Translates object-model isolation level names into java.sql.Connection isolation constants and
 * picks the nearest level a data source's capabilities support. Each lookup table is ordered from
 * weakest to strongest, and the search depends on that order. getIsolationLevel reports whether
 * the level actually chosen differs from the one asked for. getIsolationLevelName maps a JDBC
 * constant back to a name.
 */
package com.norbevia.xqe.data.providers.relational.jdbc;

import com.norbevia.xqe.data.model.IDataSourceCapabilities;

import java.sql.Connection;

public class JDBCIsolationLevel
{
    // Enum class for isolation level object model
    public enum ObjectModelIsolationLevelInfo
    {
        // exact match
        RU("readUncommitted", Connection.TRANSACTION_READ_UNCOMMITTED, false), 
        RC("readCommitted", Connection.TRANSACTION_READ_COMMITTED, false), 
        // CURSOR STABILITY
        // mapped to repeatable read and reported as bumped up
        CS("cursorStability", Connection.TRANSACTION_REPEATABLE_READ, true),
        // REPRODUCIBLE READ
        RR("reproducableRead", Connection.TRANSACTION_REPEATABLE_READ, false),
        // PHANTOM PROTECTION
        // the way to say this in JDBC is serializable but bumped up
        PP("phantomProtection", Connection.TRANSACTION_SERIALIZABLE, true),
        // exact match
        SE("serializable", Connection.TRANSACTION_SERIALIZABLE, false);

        final String isoName;
        final int jdbcIsolationLevel;
        final boolean bumpedUp;

        ObjectModelIsolationLevelInfo(String label, int isolationLevel, boolean bumped)
        {
            isoName = label;
            jdbcIsolationLevel = isolationLevel;
            bumpedUp = bumped;
        }
    }

    /**
     * Order matters to getIsolationLevelName, which scans from the end, so the later entry of two
     * sharing a JDBC level wins.
     */
    static ObjectModelIsolationLevelInfo[] allObjectModelIsolationInfo = { ObjectModelIsolationLevelInfo.RU,
        ObjectModelIsolationLevelInfo.RC, ObjectModelIsolationLevelInfo.CS, ObjectModelIsolationLevelInfo.RR,
        ObjectModelIsolationLevelInfo.PP, ObjectModelIsolationLevelInfo.SE };

    public enum JisolationLevelInfo
    {
        jRU("supports.isolationLevelReadUncommitted", Connection.TRANSACTION_READ_UNCOMMITTED),
        jRC("supports.isolationLevelReadCommitted", Connection.TRANSACTION_READ_COMMITTED),
        jRR("supports.isolationLevelRepeatableRead", Connection.TRANSACTION_REPEATABLE_READ),
        jSE("supports.isolationLevelSerializable", Connection.TRANSACTION_SERIALIZABLE);
        
        public final String capabilityName;
        public final int jdbcIsolationLevel;
        
        JisolationLevelInfo(String cap, int isoLevel)
        {
            capabilityName = cap;
            jdbcIsolationLevel = isoLevel;
        }
    }

    /**
     * Ordered from weakest to strongest; the search in getIsolationLevel relies on this order to
     * try stronger levels first.
     */
    static JisolationLevelInfo[] allJInfo = { JisolationLevelInfo.jRU, JisolationLevelInfo.jRC,
                                              JisolationLevelInfo.jRR, JisolationLevelInfo.jSE };

    public static int getIsolationLevel(String portalIsolationLevelStr, IDataSourceCapabilities capabilities, Object[] response)
    {
        // -1 means "no level", since the JDBC isolation constants are all non-negative.
        int isoLevel = -1;
        boolean bumped = false;
        // An unknown name leaves isoLevel at -1 and bumped false, so the result is -1.
        for (int i = 0; i < allObjectModelIsolationInfo.length; i++)
        {
            if (portalIsolationLevelStr.equals(allObjectModelIsolationInfo[i].isoName))
            {
                isoLevel = allObjectModelIsolationInfo[i].jdbcIsolationLevel;
                bumped = allObjectModelIsolationInfo[i].bumpedUp;
            }
        }

        int isolationLevelToSet = -1;
        if (isoLevel != -1)
        {
            for (int i = 0; i < allJInfo.length && isolationLevelToSet == -1; i++)
            {
                if (allJInfo[i].jdbcIsolationLevel == isoLevel)
                {
                    // first try to find a higher supported level for a
                    // match
                    for (int j = i; j < allJInfo.length; j++)
                    {
                        String cap = allJInfo[j].capabilityName;
                        if (capabilities.getBooleanValue(cap))
                        {
                            isolationLevelToSet = allJInfo[j].jdbcIsolationLevel;
                            break;
                        }
                    }
                    // otherwise fall back to a lower supported level
                    if (isolationLevelToSet == -1)
                    {
                        // Reached only when no equal or stronger level is supported; for example,
                        // with only readUncommitted supported, a REPEATABLE_READ request checks
                        // jRC and then settles on jRU.
                        for (int j = i - 1; j >= 0; j--)
                        {
                            String cap = allJInfo[j].capabilityName;
                            if (capabilities.getBooleanValue(cap))
                            {
                                isolationLevelToSet = allJInfo[j].jdbcIsolationLevel;
                                break;
                            }
                        }
                    }
                }
            }
            // Also true when nothing is supported at all, because -1 then differs from the
            // requested level.
            bumped |= isoLevel != isolationLevelToSet;
        }
        if (response != null)
        {
            // response must have room for two entries: the bumped flag as a Boolean and the chosen
            // level as an Integer.
            response[0] = bumped;
            response[1] = isolationLevelToSet;
        }
        return isolationLevelToSet;
    }
 
  
    public static String getIsolationLevelName(int isoLevel)
    {
        // Scanning backwards makes REPEATABLE_READ yield "reproducableRead" and SERIALIZABLE yield
        // "serializable", not their bumped-up aliases.
        for (int i = allObjectModelIsolationInfo.length -1; i >= 0; i--)
        {
            if (allObjectModelIsolationInfo[i].jdbcIsolationLevel == isoLevel)
            {
                return allObjectModelIsolationInfo[i].isoName;
            }
        }
        return "";
    }
 }
