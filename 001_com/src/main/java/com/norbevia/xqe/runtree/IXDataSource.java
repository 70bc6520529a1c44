/*
 * Declares one accessor that yields a data source's query text.
 */
package com.norbevia.xqe.runtree;

public interface IXDataSource {
    public String getQueryText();
}
