/*
 * Serves the result of a query-service executor as a GET entity. A subclass constructor stores the
 * executor in the shared protected field. The caller then reads the last-modified date and entity
 * tag from that executor, and finally calls build, which runs it through the query service as JSON
 * and closes it. The entity tag comes from the executor's data set plus its last-modified date, so
 * both need the executor to be set first. close lets a caller release the executor when build is
 * never reached.
 */
package com.ibm.bi.qs.rest.response;

import com.ibm.bi.qs.model.marshal.ModelFactory;
import com.ibm.bi.qs.service.IQSExecutor;
import com.ibm.bi.qs.service.QueryService;
import com.ibm.bi.qs.service.ServletRequestContext;
import com.ibm.bi.qs.utils.EtagUtils;
import com.ibm.bi.rs.GETEntityBuilder;

import java.io.Closeable;
import java.util.Date;

import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.EntityTag;

/**
 * Base builder for results produced by an executor created by the query service.
 */
public abstract class AbstractResultBuilder implements GETEntityBuilder, Closeable {

    protected final QueryService datasetService;
    protected final ServletRequestContext servletRequestContext;
    protected final ModelFactory modelFactory;
    /**
     * Each subclass constructor assigns this, not the base class. Every method here except close
     * dereferences it without a null check.
     */
    protected IQSExecutor executor;

    protected AbstractResultBuilder(final QueryService datasetService,
            final ServletRequestContext servletRequestContext,
            final ModelFactory modelFactory) {
        this.datasetService = datasetService;
        this.servletRequestContext = servletRequestContext;
        this.modelFactory = modelFactory;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ibm.bi.rs.GETEntityBuilder#getLastModifiedFromResource()
     */
    @Override
    public Date getLastModifiedFromResource() throws Exception {
        // The assertion is checked only when assertions are enabled. Otherwise a null executor
        // shows up as a NullPointerException on the next line.
        assert null != executor;
        return executor.getLastModified();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.bi.rs.GETEntityBuilder#getCacheControl()
     */
    @Override
    public CacheControl getCacheControl() {
        // No cache-control header is supplied, so callers always get null.
        CacheControl cacheControl = null;

        return cacheControl;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.bi.rs.GETEntityBuilder#build()
     */
    @Override
    public Object build() throws Exception {
        assert null != executor;

        try {
            return datasetService.executeJSONResult(executor);
        } finally {
            // Closing in finally releases the executor even when execution throws.
            executor.close();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.io.Closeable#close()
     */
    @Override
    public void close()  {
    	if (executor != null) {
    		executor.close();
    	}
    }
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ibm.bi.rs.GETEntityBuilder#getEtagFromResource()
     */
    @Override
    public EntityTag getEtagFromResource() throws Exception {
        Date lastModified = getLastModifiedFromResource();
        // A null date yields a null tag, so a tag is never produced without a date.
        if (null == lastModified) {
            return null;
        } else {

            EntityTag eTag = new EntityTag(EtagUtils.createRequestEtag( executor.getDataSet(),
                    lastModified));

            return eTag;
        }
    }

	public IQSExecutor getExecutor() {
		return executor;
	}
}
