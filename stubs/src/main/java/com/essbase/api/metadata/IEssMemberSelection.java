/*
 * Stand-in for the Essbase Java API (com.essbase.api), a vendor client library that no public
 * repository serves. Only the members the Essbase data provider calls are here; they are served by
 * the in-memory stand-in server in com.essbase.api.standin (the Essbase server itself cannot run
 * here).
 */
package com.essbase.api.metadata;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssIterator;

public interface IEssMemberSelection {
    int QUERY_TYPE_CHILDREN = 1;
    int QUERY_TYPE_DESCENDANTS = 2;
    int QUERY_TYPE_PARENT = 7;
    int QUERY_TYPE_SEARCH = 11;
    int QUERY_TYPE_WILDSEARCH = 12;

    void executeQuery(String member, int queryType, int option, String dimension, String input1, String input2)
            throws EssException;
    void executeQuery(String member, int queryType, int option, String dimension, String input1, String input2,
            long from, long size) throws EssException;
    void executeQuery(String fieldSelection, String memberSelection) throws EssException;
    void executeQuery(String fieldSelection, String memberSelection, long size) throws EssException;
    IEssIterator getMembers() throws EssException;
    IEssIterator getDimensionGenerations(String dimension) throws EssException;
    boolean isNonUniqueMemberNameEnabled() throws EssException;
    void close() throws EssException;
}
