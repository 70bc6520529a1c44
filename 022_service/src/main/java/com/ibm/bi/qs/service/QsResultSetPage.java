/*
 * Result page for the version 2 JSON layout, keyed by edges and data; the constructor fills the
 * base-class fields, the getters return them unchanged, and hasNext and hasPrev stay false.
 */
package com.ibm.bi.qs.service;

import java.util.Date;

import org.apache.commons.json.OrderedJSONObject;

public class QsResultSetPage extends AbstractResultPage {

    public static final String VERSION_KEY = "version";
    public static final String VERSION_VALUE = "2";

    public static final String EDGES_KEY = "edges";

    public static final String DATA_KEY = "data";
    
    public QsResultSetPage(OrderedJSONObject result, Date lastModified) {
        finalResult = result;
        this.lastModified = lastModified;
    }

    @Override
    public Date getLastModified() {
        return lastModified;
    }

    @Override
    public OrderedJSONObject getFinalResult() {
        return finalResult;
    }
}
