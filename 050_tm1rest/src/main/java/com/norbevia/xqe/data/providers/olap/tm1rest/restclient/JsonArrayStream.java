package com.norbevia.xqe.data.providers.olap.tm1rest.restclient;

import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonArray;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonArrayStream;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonObject;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;

import java.util.Iterator;
import java.util.Locale;

/**
 * Enables handling large JSON arrays one chunk (segment) at a time (up to 16,384)
 * by paging with the $skip and $top query options.
 * <br><br>
 */
public class JsonArrayStream implements IJsonArrayStream {
    /**
     * Current cached / in-memory JSON array chunk <br>
     * Up to 16384 items
     */
    private IJsonArray mJsonArrayChunk;
    /** Number of items */
    private long mCardinality = -1;
    /**  Ordinal position of this array's segment / chunk */
    private long mChunkOrdinal = 0;
    /** URI of the OData resource */
    private final String mResourceUri;
    /** RESTClient */
    private final RESTClient mRestClient;
    /** ExecutionEnvironment */
    private final ExecutionEnvironment mExecEnv;
    /** Locale */
    private final Locale mLocale;

    /** Number of items per chunk */
    private final int mChunkSize = 16384;

    /**
     * Constructor
     */
    public JsonArrayStream(
            final RESTClient restClient,
            final ExecutionEnvironment execEnv,
            final String resourceUri,
            final long cardinality,
            final Locale locale) {
        mRestClient = restClient;
        mExecEnv = execEnv;
        mResourceUri = resourceUri;
        mCardinality = cardinality;
        mLocale = locale;
        // Loads the first chunk at once; with a cardinality of -1 this also fetches the count.
        mJsonArrayChunk = this.getChunkArray(0);
    }

    /** {@inheritDoc} */
    @Override
    public long size() {
        // Returns the size of the entire list of elements across all chunks
        return mCardinality;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEmpty() {
        return (size() == 0);
    }

    /** {@inheritDoc} */
    @Override
    public IJsonObject get(final int index) throws IndexOutOfBoundsException {
        this.checkBounds(index);
        // Example: index 20000 gives chunk 1, and 20000 - 16384 = 3616 within it.
        long chunkOrdinal = (index / mChunkSize);
        // Only one chunk is cached, so jumping back and forth across a boundary refetches each
        // time.
        if (chunkOrdinal != this.mChunkOrdinal) {
            // Retrieve chunk as JSON array from TM1 REST API
            this.mJsonArrayChunk = this.getChunkArray(chunkOrdinal);
        }
        // Figure out the index of the item within its given chunk
        long chunkIndex = index - (this.mChunkOrdinal * mChunkSize);
        return (IJsonObject) mJsonArrayChunk.get((int) chunkIndex);
    }

    /** Return an iterator over all elements in this JSON array stream, loading chunks as needed */
    @Override
    public Iterator<IJsonObject> iterator() {
        Iter iter = new Iter();
        return iter;
    }

    /**
     * Return a JSON array representing the Nth chunk of data
     * @param ordinal - Ordinal position of the chunk
     * @return IJsonArray
     */
    private IJsonArray getChunkArray(final long ordinal) {
        this.mChunkOrdinal = ordinal;
        String textResource = null;

        // -1 means the size is unknown and is fetched from the $count path before any paging.
        if (-1 == this.mCardinality) {
            // Count of ALL items will be split into chunks by the caller / user of this code
            // 1) Remove query string from resource URI
            int qPos = this.mResourceUri.lastIndexOf('?');
            StringBuilder countUri = new StringBuilder();
            if (-1 == qPos) {
                countUri.append(this.mResourceUri);
            }
            else {
                countUri.append(this.mResourceUri.substring(0, qPos));
            }
            countUri.append("/$count");
            textResource = this.mRestClient.getTextResource(countUri.toString());
            // Example count response: "192416"
            this.mCardinality = Long.parseLong(textResource);
        }

        // Set up '$skip' and '$top' parameters for the paging
        StringBuilder chunkUri = new StringBuilder(this.mResourceUri);
        // Always appended with '&', so the resource URI must already hold a query string. Example:
        // chunk 2 gives $skip=32768.
        chunkUri.append("&$skip=").append(ordinal * this.mChunkSize);
        chunkUri.append("&$top=").append(this.mChunkSize);

        // Retrieve chunk as JSON object from TM1 REST API
        IJsonObject jsonChunk =
                mRestClient.getJsonResource(chunkUri.toString(), this.mExecEnv, this.mLocale,
                        "application/json;odata.metadata=none");
        // Paging relies on the response's "value" array holding at most $top items in server
        // order.
        return jsonChunk.getArray("value");
    }

    /**
     * Checks to see if an index is within the bounds of an array.
     * @param index int to check bounds with
     * @throws IndexOutOfBoundsException - if index < 0 or >= size of array
     */
    protected void checkBounds(final int index) throws IndexOutOfBoundsException {
        // Compares against the cardinality, which after the constructor is never -1.
        if (index < 0 || index >= this.size()) {
            throw new IndexOutOfBoundsException("index = " + index);
        }
    }

    /** Iterator for this class */
    private final class Iter implements Iterator<IJsonObject> {
        /** Next index to call.  If the current index >= the array size, will return null */
        private int nextIndex = 0;

        /** {@inheritDoc} */
        @Override
        public boolean hasNext() {
            return this.nextIndex < size();
        }

        /** {@inheritDoc} */
        @Override
        public IJsonObject next() {
            // Returns null rather than throwing NoSuchElementException when exhausted.
            if (!this.hasNext()) {
                return null;
            }
            return get(this.nextIndex++);
        }

        /** {@inheritDoc} */
        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
