/*
 * Callbacks that a QueryBase raises, through its QueryListenerList, around execution, cancellation
 * and reported errors.
 */
package com.norbevia.xqe.data.providers.olap.xmla.query;

public interface IQueryListener {

    void onExecuteBegin(QueryBase theQuery);

    void onExecuteEnd(QueryBase theQuery);

    void onCancelBegin(QueryBase theQuery);

    void onCancelEnd(QueryBase theQuery);
    
    void onError(QueryBase theQuery, Throwable theError);
}
