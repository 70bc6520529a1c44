/*
 * Plain result page that stores the given JSON result and modification date for the inherited
 * getters.
 */
package com.ibm.bi.qs.service;

import java.util.Date;

import org.apache.commons.json.OrderedJSONObject;

public class ValidateResultPage extends AbstractResultPage {

    public ValidateResultPage(OrderedJSONObject result, Date lastModified) {
        finalResult = result;
        this.lastModified = lastModified;
    }

}
