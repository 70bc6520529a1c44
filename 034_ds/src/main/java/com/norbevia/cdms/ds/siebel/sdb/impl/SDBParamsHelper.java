/*
 * Moves parameter values between string maps and Siebel property sets: input values before a
 * service call and output values after it.
 */
package com.norbevia.cdms.ds.siebel.sdb.impl;

import com.siebel.data.SiebelPropertySet;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

final class SDBParamsHelper {

    /**
     * Copies every map entry into ps as a property and returns the same ps it was given.
     */
    public static SiebelPropertySet getInputParamsAsPropertySet(
            Map<String, String> inParams,
            SiebelPropertySet ps) {
        Iterator<String> iter = inParams.keySet().iterator();
        while (iter.hasNext()) {
            String paramName = iter.next();
            ps.setProperty(paramName, inParams.get(paramName));
        }
        return ps;
    }

    /**
     * Puts every property of ps into outParams, overwriting declared entries and adding names that
     * were never declared.
     */
    public static void setOutParamsFromPropertySet(
            Map<String, String> outParams,
            SiebelPropertySet ps) {
        Enumeration outPropNames = ps.getPropertyNames();
        while (outPropNames.hasMoreElements()) {
            String outPropName = (String) outPropNames.nextElement();
            outParams.put(outPropName, ps.getProperty(outPropName));
        }
    }
}
