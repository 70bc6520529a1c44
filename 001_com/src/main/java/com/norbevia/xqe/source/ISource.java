/*
 * Read-only view of a stored source: identity fields, type and category, data and metadata tests,
 * live flag and JSON form; it extends Serializable and Comparable of Object, so implementations
 * must compare against any object.
 */
package com.norbevia.xqe.source;

import com.ibm.json.java.JSONObject;

import java.io.Serializable;

/*
 * Implementers of this interface should be immutable.
 */
@SuppressWarnings({ "rawtypes" })
public interface ISource extends Serializable, Comparable<Object>
{

    String getName();

    String getStoreId();

    String getSearchPath();

    AbstractSource.SourceType getType();

    long getLastModified();

    AbstractSource.SourceCategory getCategory();

    boolean isData();

    boolean isMetadata();

    boolean isLive();

    @SuppressWarnings("unchecked")
    JSONObject toJSON();

}
