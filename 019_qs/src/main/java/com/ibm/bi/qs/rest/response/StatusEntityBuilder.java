/*
 * Returns the service status as a JSON object holding the process id and the current status value.
 * Both are read from the ServiceState singleton when the builder is constructed, so build()
 * reports the state captured at construction, not at build time. No ETag, last-modified date or
 * cache control is supplied.
 */
package com.ibm.bi.qs.rest.response;

import com.ibm.bi.qs.rest.service.ServiceState;
import com.ibm.bi.rs.GETEntityBuilder;

import java.util.Date;

import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.EntityTag;

import org.apache.commons.json.JSONObject;

/**
 *  StatusEntityBuilder provides the implementation to return the REST status response
 */
public class StatusEntityBuilder implements GETEntityBuilder {

    final private String status;
    final private long pid;

    public StatusEntityBuilder() {
        this.status = ServiceState.getInstance().getStatus().getValue();
        this.pid = ServiceState.getInstance().getPid();
    }

    @Override
    public Object build() throws Exception {
        JSONObject response = new JSONObject();
        response.put("pid", pid);
        response.put("status", status);
        return response;
    }

    @Override
    public CacheControl getCacheControl() {
        return null;
    }

    @Override
    public EntityTag getEtagFromResource() throws Exception {
        return null;
    }

    @Override
    public Date getLastModifiedFromResource() throws Exception {
        return null;
    }

}
