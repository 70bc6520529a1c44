/*
 * Query result set that is read into an IResultPage; the default getRows yields null unless an
 * implementation overrides it.
 */
package com.ibm.bi.qs.service;

import com.norbevia.xqe.query.engine.IPlanningEnvironment;

import java.util.Date;

public interface IQSResultSet {

    default Iterable<Object[]> getRows() {
        return null;
    }
    
    Date getLastModified();

    void dispose();

    IResultPage read(IQSResultSet result) ;

    IPlanningEnvironment getPlanningEnvironment();
}
