/*
 * Base result page that keeps a JSON result and a modification date in protected fields for
 * subclasses to set; it reports no next or previous page.
 */
package com.ibm.bi.qs.service;

import java.util.Date;

import org.apache.commons.json.OrderedJSONObject;

public class AbstractResultPage implements IResultPage {

    protected OrderedJSONObject finalResult;
    
    protected Date lastModified;

    @Override
    public Date getLastModified() {
        return lastModified;
    }

    @Override
    public OrderedJSONObject getFinalResult() {
        return finalResult;
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public boolean hasPrev() {
        return false;
    }
}
