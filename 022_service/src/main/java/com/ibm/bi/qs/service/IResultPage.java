/*
 * One page of query output: JSON result, modification date and flags for neighbouring pages.
 */
package com.ibm.bi.qs.service;

import java.util.Date;

import org.apache.commons.json.OrderedJSONObject;

public interface IResultPage {

    Date getLastModified();

    OrderedJSONObject getFinalResult();

    boolean hasNext();

    boolean hasPrev();
}
